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

  /** "a AND a" and "a OR a" become "a". */
  @Override
  public FilterNode simplify() {
    FilterNode l = left.simplify(), r = right.simplify();
    return l.toString().equalsIgnoreCase(r.toString()) ? l : new BinaryFilterNode(operator, l, r);
  }

  @Override
  public String toString() {
    return "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
  }
}
