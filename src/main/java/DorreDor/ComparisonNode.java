package DorreDor;

/**
 * A comparison: operator is one of = == >= <> != <= < > IS "IS NOT" LIKE. A side that is a
 * function call is in leftFunction/rightFunction, its operand then an Identifier holding the
 * call's text.
 */
public class ComparisonNode extends FilterNode {
  public String operator;
  public FilterOperand leftOperand;
  public FilterOperand rightOperand;
  public FunctionExpression leftFunction;
  public FunctionExpression rightFunction;

  public ComparisonNode(String operator, Object left, Object right) {
    this.operator = operator;
    if (left instanceof FunctionExpression) leftFunction = (FunctionExpression) left;
    if (right instanceof FunctionExpression) rightFunction = (FunctionExpression) right;
    // A function side takes part as an Identifier named by its alias, so operand readers treat it
    // like a column.
    leftOperand = leftFunction != null ? new FilterOperand(TokenType.Identifier, leftFunction.alias, true) : (FilterOperand) left;
    rightOperand = rightFunction != null ? new FilterOperand(TokenType.Identifier, rightFunction.alias, true) : (FilterOperand) right;
  }

  /** A literal compared with a column is turned round, e.g. 5 < a becomes a > 5. */
  @Override
  public FilterNode simplify() {
    // It is left as it is when the left side is already a column, the right side is not a column,
    // or the operator is LIKE, which cannot be flipped.
    if (leftOperand.tokenType == TokenType.Identifier || rightOperand.tokenType != TokenType.Identifier || operator.equalsIgnoreCase("LIKE")) return this;
    // Only the direction flips: "<=" becomes ">=" and "<" becomes ">"; "<>", "=", "!=" and IS stay
    // as they are.
    String op = operator.startsWith("<") && !operator.equals("<>") ? ">" + operator.substring(1)
        : operator.startsWith(">") ? "<" + operator.substring(1) : operator;
    // The function objects are passed back so that the constructor rebuilds the function sides.
    return new ComparisonNode(op, rightFunction != null ? rightFunction : rightOperand, leftFunction != null ? leftFunction : leftOperand);
  }
}
