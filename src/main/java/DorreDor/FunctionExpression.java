package DorreDor;

import java.util.Vector;

/**
 * A function call; its arguments are FunctionExpressions, ColumnExpressions (columns) or
 * FilterOperands (literals and parameters). The alias defaults to the call's SQL text.
 */
public class FunctionExpression extends ColumnExpression {
  /**
   * Raw Vector, so each element's kind must be checked before use.
   */
  public Vector arguments = new Vector();

  public FunctionExpression(String name) {
    super(ExpressionKind.Formula, name);
  }
}
