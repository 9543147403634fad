package DorreDor;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads and evaluates WHERE trees (BinaryFilterNode, ComparisonNode) for the server's own tables. like and compare
 * are also the engine's rules (QueryEngine) and DatabaseMetaData's name patterns.
 */
public class ConditionUtil {
  /** The value compared with "=" to column in an AND chain, or dflt. */
  public static String findValue(FilterNode condition, String column, String dflt) {
    // Only AND chains are searched; under an OR no single value must hold.
    if (condition instanceof BinaryFilterNode && ((BinaryFilterNode) condition).operator == LogicalOperator.And) {
      String v = findValue(((BinaryFilterNode) condition).left, column, null);
      // When both sides give a value, the left one wins.
      return v != null ? v : findValue(((BinaryFilterNode) condition).right, column, dflt);
    }
    if (condition instanceof ComparisonNode && ((ComparisonNode) condition).operator.matches("==?")) {
      ComparisonNode c = (ComparisonNode) condition;
      // Column = constant matches in either order; column = column gives no value.
      if (isColumn(c.leftOperand, column) && !isColumn(c.rightOperand, null)) return c.rightOperand.value;
      if (isColumn(c.rightOperand, column) && !isColumn(c.leftOperand, null)) return c.leftOperand.value;
    }
    return dflt;
  }

  /** True when the row (column name to value, case-insensitive) meets the condition; null meets all. */
  static boolean matches(FilterNode condition, Map<String, String> row) throws DataException {
    if (condition == null) return true;
    if (condition instanceof BinaryFilterNode) {
      BinaryFilterNode b = (BinaryFilterNode) condition;
      return b.operator == LogicalOperator.And ? matches(b.left, row) && matches(b.right, row)
          : matches(b.left, row) || matches(b.right, row);
    }
    ComparisonNode c = condition instanceof ComparisonNode ? (ComparisonNode) condition : null;
    if (c == null || c.leftFunction != null || c.rightFunction != null) {
      throw new DataException("1064", Messages.get("The condition '{0}' is not supported here.", condition));
    }
    String a = operand(c.leftOperand, row);
    String b = operand(c.rightOperand, row);
    String op = c.operator.toUpperCase();
    // IS and IS NOT test only the left side for NULL.
    if (op.startsWith("IS")) return (a == null) == op.equals("IS");
    // Any other comparison with NULL is false, as in SQL.
    if (a == null || b == null) return false;
    if (op.equals("LIKE")) return like(a, b);
    int cmp = compare(a, b);
    return op.matches("<>|!=") ? cmp != 0
        : op.contains("=") && cmp == 0 || op.startsWith("<") && cmp < 0 || op.startsWith(">") && cmp > 0;
  }

  /** Numbers by value, other text case-insensitive; NULL first. */
  static int compare(String a, String b) {
    if (a == null || b == null) return a == b ? 0 : a == null ? -1 : 1;
    // Values compare by number only when both are numeric: "10" is above "9", but "10" against "a"
    // compares as text.
    if (!StringUtil.isNumeric(a) || !StringUtil.isNumeric(b)) return a.compareToIgnoreCase(b);
    return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
  }

  /** ORDER BY "key [ASC|DESC], ...": a key is a column, a label or a position of items (column, label pairs). */
  static Comparator<Map<String, String>> order(String list, List<String[]> items) {
    // Starting from an all-equal comparator lets every key join through thenComparing, in list
    // order.
    Comparator<Map<String, String>> all = (x, y) -> 0;
    for (String key : ParsedStatement.split(list, ',')) {
      String[] p = key.trim().split("\\s+");
      // A position is 1-based ("2 DESC" sorts by the second item's column) and throws when out of
      // range. A label maps to its column; any other key is used as a column name.
      String col = p[0].matches("\\d+") ? items.get(Integer.parseInt(p[0]) - 1)[0] : items.stream()
          .filter(i -> i[1].equalsIgnoreCase(name(p[0]))).map(i -> i[0]).findFirst().orElse(name(p[0]));
      Comparator<Map<String, String>> c = (x, y) -> compare(x.get(col), y.get(col));
      all = all.thenComparing(p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c);
    }
    return all;
  }

  /** SQL LIKE and JDBC name patterns (% and _), case-insensitive; a null pattern matches all. */
  static boolean like(String value, String pattern) {
    if (pattern == null) return true;
    StringBuilder re = new StringBuilder();
    for (char ch : pattern.toCharArray()) {
      // Other characters are quoted so regex symbols match literally; "a_b%" becomes a, any one
      // character, b, then anything.
      re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    }
    // DOTALL lets % and _ match line breaks too.
    int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL;
    return value != null && Pattern.compile(re.toString(), flags).matcher(value).matches();
  }

  private static String operand(FilterOperand o, Map<String, String> row) {
    // A NULL token gives null; an identifier reads the row by its bare column name.
    return o.tokenType == TokenType.Null ? null : isColumn(o, null) ? row.get(name(o.value)) : o.value;
  }

  /** An identifier naming column (any column when null). */
  private static boolean isColumn(FilterOperand o, String column) {
    return o != null && o.tokenType == TokenType.Identifier
        && (column == null || name(o.value).equalsIgnoreCase(column));
  }

  /** The column of t.col, `col` or [col]. */
  static String name(String s) { return s.substring(s.lastIndexOf('.') + 1).replaceAll("^[`\\[\"]|[`\\]\"]$", ""); }
}
