package DorreDor;

/**
 * A WHERE condition: a BinaryFilterNode (AND/OR) or a ComparisonNode.
 */
public abstract class FilterNode {
  /** An equivalent condition, written column first and without repeated branches. */
  public abstract FilterNode simplify();
}
