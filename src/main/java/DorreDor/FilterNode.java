package DorreDor;

/**
 * A WHERE condition: a BinaryFilterNode (AND/OR) or a ComparisonNode.
 */
public abstract class FilterNode {
  /** An equivalent condition with columns written before the values they are compared with. */
  public abstract FilterNode simplify();
}
