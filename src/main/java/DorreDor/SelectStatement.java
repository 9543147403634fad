package DorreDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * SELECT [TOP n] items [FROM table [[AS] alias]] [WHERE condition] (no joins or grouping)
 * [ORDER BY name [ASC|DESC], ...] [LIMIT n] [OFFSET m].
 * An item is *, t.*, a column, a literal, a parameter or a function call, with [AS] alias.
 */
public class SelectStatement extends DeclarationBase {
  public List<ColumnExpression> columns = new ArrayList<ColumnExpression>();
  /** Table name to its alias. */
  public Hashtable<String, String> aliases = new Hashtable<String, String>();
  /** -1 when there is no limit. */
  public int limit = -1;
  public int offset = 0;

  public SelectStatement(TokenReader in) throws DataException {
    in.expect("select");
    // Before parsing, each FROM table name and the token that may be its alias (after AS when
    // present) go to unqualify. The scan runs up to the end of input or ";".
    for (int i = 0; in.peek(i).tokenType != null && !in.peek(i).is(";"); i++)
      if (in.peek(i).is("from")) in.unqualify(in.peek(i + 1).value, in.peek(i + (in.peek(i + 2).is("as") ? 3 : 2)).value);
    // TOP and LIMIT both set limit, so a later LIMIT overrides TOP.
    if (in.accept("top")) limit = number(in);
    do {
      columns.add(parseColumn(in));
    } while (in.accept(","));
    if (in.accept("from")) {
      setTable(tableName(in));
      // Without AS, an alias is taken only when the next token passes isAlias.
      if (in.accept("as") || isAlias(in.peek())) aliases.put(tableName, alias(in));
    }
    if (in.accept("where")) setWhere(parseCondition(in));
    if (in.accept("order")) {
      in.expect("by");
      orderBy = new OrderByClause();
      do {
        // ORDER BY accepts names only, not expressions or positions.
        if (!isAlias(in.peek())) in.error("Expected a column name.");
        OrderByItem item = new OrderByItem();
        item.name = in.nextToken().value;
        if (in.accept("desc")) item.direction = SortDirection.Desc;
        else in.accept("asc");
        orderBy.items.add(item);
      } while (in.accept(","));
    }
    if (in.accept("limit")) limit = number(in);
    if (in.accept("offset")) offset = number(in);
  }

  /** A SELECT, or several joined by UNION [ALL]. */
  static DeclarationBase parseQuery(TokenReader in) throws DataException {
    SelectStatement first = new SelectStatement(in);
    if (!in.peek().is("union")) return first;
    UnionStatement union = new UnionStatement(first);
    while (in.accept("union")) {
      // Any UNION without ALL sets all to false for the whole union.
      if (!in.accept("all")) union.all = false;
      union.selects.add(new SelectStatement(in));
    }
    return union;
  }

  private static int number(TokenReader in) throws DataException {
    if (!in.peek().text.matches("\\d+")) in.error("Expected a whole number.");
    // Only digits are accepted; a value beyond int range throws NumberFormatException.
    return Integer.parseInt(in.nextToken().text);
  }

  private static String alias(TokenReader in) throws DataException {
    FilterOperand t = in.peek();
    // A quoted string is also accepted as an alias.
    if (!isAlias(t) && t.tokenType != TokenType.Str) in.error("Expected an alias.");
    return in.nextToken().value;
  }

  private static ColumnExpression parseColumn(TokenReader in) throws DataException {
    int start = in.position();
    ColumnExpression c;
    if (in.accept("*")) {
      c = new ColumnExpression(ExpressionKind.Column, "*");
    } else {
      Object o = parseOperand(in);
      if (o instanceof FunctionExpression) {
        c = (FunctionExpression) o;
      } else if (((FilterOperand) o).tokenType == TokenType.Identifier) {
        c = new ColumnExpression(ExpressionKind.Column, ((FilterOperand) o).value);
      } else {
        c = new ColumnExpression(ExpressionKind.Constant, ((FilterOperand) o).value);
        c.operand = (FilterOperand) o;
        // A literal's alias defaults to the text read since the item began; an explicit alias
        // below replaces it.
        c.alias = in.textFrom(start);
      }
    }
    if (in.accept("as") || isAlias(in.peek())) c.alias = alias(in);
    return c;
  }

  @Override
  public SelectStatement getSelect() {
    return this;
  }
}
