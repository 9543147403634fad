package DorreDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL statement, and the parser's entry point and shared rules (conditions, operands).
 * table/condition and tableName/where are the same values under the names their readers use.
 */
public class DeclarationBase {
  /** The first table named (without brackets or quotes), the WHERE condition and this statement's SQL. */
  public String table;
  public FilterNode condition;
  public String text;
  public String tableName;
  public FilterNode where;
  public OrderByClause orderBy;

  public static class OrderByClause {
    public List<OrderByItem> items = new ArrayList<OrderByItem>();
  }

  /**
   * Each word is padded with spaces on both sides, so contains() matches whole words only: " order
   * " matches, "ord" does not.
   */
  static final String RESERVED = " select distinct from where order group having limit offset union join inner left right cross full on as into values set and or not like in is asc desc by ";

  /** The SELECT this statement reads, or null. */
  public SelectStatement getSelect() {
    return null;
  }

  /** The statement as a source of a table and a condition, or null when it names no table. */
  public DeclarationBase getSource() {
    // Statements without a table give null, so callers can test the result instead of the
    // statement's type.
    return tableName == null ? null : this;
  }

  protected void setTable(String name) {
    table = tableName = name;
  }

  protected void setWhere(FilterNode node) {
    condition = where = node;
  }

  /** Parses one or more statements separated by ';'. */
  public static DeclarationBase[] parseAll(String sql) throws DataException {
    return parseAll(new TokenReader(sql));
  }

  public static DeclarationBase[] parseAll(TokenReader in) throws DataException {
    List<DeclarationBase> list = new ArrayList<DeclarationBase>();
    while (!in.atEnd()) {
      // Empty statements are skipped, so ";;" or a trailing ';' add no entry, and empty input
      // gives an empty array.
      if (in.accept(";")) continue;
      int start = in.position();
      DeclarationBase d = parseStatement(in);
      // Only ';' or the end may follow a statement. The ';' itself is consumed on the next turn of
      // the loop.
      if (!in.atEnd() && !in.peek().is(";")) in.error("Unexpected text after the statement.");
      // Taken after parsing, so the text spans this statement only, without its ';'.
      d.text = in.textFrom(start);
      list.add(d);
    }
    return list.toArray(new DeclarationBase[0]);
  }

  static DeclarationBase parseStatement(TokenReader in) throws DataException {
    FilterOperand t = in.peek();
    if (t.is("select")) return SelectStatement.parseQuery(in);
    if (t.is("insert")) return new InsertStatement(in);
    if (t.is("update")) return new UpdateStatement(in);
    if (t.is("delete")) return new DeleteStatement(in);
    if (t.is("exec") || t.is("execute") || t.is("call") || t.is("{")) return new ExecStatement(in);
    if (t.is("create") || t.is("drop")) return new TableStatement(in);
    if (t.is("declare")) {
      in.nextToken();
      try {
        DeclarationBase d = new VariableDeclaration(in);
        TableStatement.skipSize(in);
        return d;
      } catch (Exception e) {
        // Unchecked errors from the declaration become a DataException with code "SQL", so callers
        // catch one type.
        throw e instanceof DataException ? (DataException) e : new DataException("SQL", e.getMessage());
      }
    }
    in.error("Unsupported statement.");
    return null;
  }

  static String tableName(TokenReader in) throws DataException {
    if (!isAlias(in.peek())) in.error("Expected a table name.");
    return in.nextToken().value;
  }

  /** Whether the token can be an alias: a name that is not a reserved word. */
  static boolean isAlias(FilterOperand t) {
    // A quoted name is never reserved, so a quoted "order" can still name a table or an alias.
    return t.tokenType == TokenType.Identifier && (t.quoted || !RESERVED.contains(" " + t.text.toLowerCase() + " "));
  }

  /** condition: and-condition { OR and-condition } */
  static FilterNode parseCondition(TokenReader in) throws DataException {
    FilterNode n = parseAnd(in);
    while (in.accept("or")) n = new BinaryFilterNode(LogicalOperator.Or, n, parseAnd(in));
    return n;
  }

  static FilterNode parseAnd(TokenReader in) throws DataException {
    FilterNode n = parsePredicate(in);
    while (in.accept("and")) n = new BinaryFilterNode(LogicalOperator.And, n, parsePredicate(in));
    return n;
  }

  /**
   * ( condition ) | operand op operand | operand IS [NOT] NULL | operand LIKE operand |
   * operand IN (list), read as ORs of =.
   */
  static FilterNode parsePredicate(TokenReader in) throws DataException {
    if (in.accept("(")) {
      FilterNode n = parseCondition(in);
      in.expect(")");
      return n;
    }
    Object left = parseOperand(in);
    if (in.accept("is")) {
      String op = in.accept("not") ? "IS NOT" : "IS";
      // Only NULL may follow IS [NOT], so "x IS 5" is rejected.
      if (in.peek().tokenType != TokenType.Null) in.error("Expected NULL.");
      return new ComparisonNode(op, left, in.nextToken());
    }
    if (in.accept("like")) return new ComparisonNode("LIKE", left, parseOperand(in));
    if (in.accept("in")) {
      in.expect("(");
      FilterNode n = null;
      do {
        ComparisonNode c = new ComparisonNode("=", left, parseOperand(in));
        // "x IN (1,2,3)" becomes Or(Or(x=1, x=2), x=3). At least one value is always read.
        n = n == null ? c : new BinaryFilterNode(LogicalOperator.Or, n, c);
      } while (in.accept(","));
      in.expect(")");
      return n;
    }
    FilterOperand op = in.peek();
    // The operator is matched by its whole text, so "=<" is rejected.
    if (op.tokenType != TokenType.Operator || !" = == <> != < > <= >= ".contains(" " + op.text + " ")) in.error("Expected a comparison operator.");
    in.nextToken();
    return new ComparisonNode(op.text, left, parseOperand(in));
  }

  /** A literal, parameter or column (a FilterOperand), or a function call (a FunctionExpression). */
  static Object parseOperand(TokenReader in) throws DataException {
    int start = in.position();
    FilterOperand t = in.peek();
    // A '-' directly before a number is folded into one negative literal, e.g. "-" "5" gives "-5".
    if (t.is("-") && in.peek(1).tokenType == TokenType.Number) {
      in.nextToken();
      return new FilterOperand(TokenType.Number, "-" + in.nextToken().text, false);
    }
    if (t.tokenType == null || t.tokenType == TokenType.Operator || (!isAlias(t) && t.tokenType == TokenType.Identifier)) in.error("Expected a value or a column.");
    in.nextToken();
    // Only an unquoted name followed by '(' is a call; a quoted name before '(' stays a column.
    if (t.tokenType != TokenType.Identifier || t.quoted || !in.peek().is("(")) return t;
    in.nextToken();
    FunctionExpression f = new FunctionExpression(t.value);
    if (!in.accept(")")) {
      do {
        Object arg = parseOperand(in);
        // Name arguments become column expressions; literals and nested calls are added as they
        // are.
        f.arguments.add(arg instanceof FilterOperand && ((FilterOperand) arg).tokenType == TokenType.Identifier
            ? new ColumnExpression(ExpressionKind.Column, ((FilterOperand) arg).value) : arg);
      } while (in.accept(","));
      in.expect(")");
    }
    // The alias is the call's text as read from the input.
    f.alias = in.textFrom(start);
    return f;
  }
}
