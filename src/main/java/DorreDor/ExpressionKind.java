package DorreDor;

/**
 * What a select-list item is: a column, a constant (or parameter), or a function call.
 */
public enum ExpressionKind {
  /**
   * Constant also covers parameters; Formula marks a FunctionExpression.
   */
  Column, Constant, Formula
}
