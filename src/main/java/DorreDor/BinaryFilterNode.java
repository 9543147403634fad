package DorreDor;

/**
 * Two conditions joined by AND or OR.
 */
public class BinaryFilterNode extends FilterNode {
  public LogicalOperator operator;
  public FilterNode left;
  public FilterNode right;

  public BinaryFilterNode(LogicalOperator operator, FilterNode left, FilterNode right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
  }

  @Override
  public FilterNode simplify() {
    // Returns a new node with simplified sides; this node's fields are not changed.
    return new BinaryFilterNode(operator, left.simplify(), right.simplify());
  }
}
