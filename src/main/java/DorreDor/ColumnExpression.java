package DorreDor;

/**
 * A select-list item or function argument. name is the column name (or "*", "t.*"), the
 * constant's text, or the function's name; alias is the label, the column's last name part by
 * default. A constant keeps its token in operand.
 */
public class ColumnExpression {
  public ExpressionKind kind;
  public String name;
  public String alias;
  public FilterOperand operand;

  public ColumnExpression(ExpressionKind kind, String name) {
    this.kind = kind;
    this.name = name;
    // The alias is the text after the last dot: "t.price" gives "price", "t.*" gives "*", and a
    // name without a dot is kept whole.
    this.alias = name.substring(name.lastIndexOf('.') + 1);
  }
}
