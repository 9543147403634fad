package DorreDor;

import java.util.Map;
import java.util.regex.Pattern;

/** Reads and evaluates WHERE trees (BinaryFilterNode, ComparisonNode) for the server's own tables. */
public class ConditionUtil {
  /** The value compared with "=" to column in an AND chain, or dflt. */
  public static String findValue(FilterNode condition, String column, String dflt) {
    if (condition instanceof BinaryFilterNode) {
      BinaryFilterNode b = (BinaryFilterNode) condition;
      if (b.operator == LogicalOperator.And) {
        String v = findValue(b.left, column, null);
        return v != null ? v : findValue(b.right, column, dflt);
      }
    } else if (condition instanceof ComparisonNode) {
      ComparisonNode c = (ComparisonNode) condition;
      if ("=".equals(c.operator) || "==".equals(c.operator)) {
        if (isColumn(c.leftOperand, column) && !isIdentifier(c.rightOperand)) return c.rightOperand.value;
        if (isColumn(c.rightOperand, column) && !isIdentifier(c.leftOperand)) {
          return c.leftOperand.value;
        }
      }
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
    if (c == null || c.leftOperand == null || c.rightOperand == null) {
      throw new DataException("1064", Messages.get("The condition is not supported on INFORMATION_SCHEMA."));
    }
    String a = operand(c.leftOperand, row);
    String b = operand(c.rightOperand, row);
    String op = c.operator.toUpperCase();
    if (op.equals("IS")) {
      return a == null;
    } else if (op.equals("IS NOT")) {
      return a != null;
    } else if (a == null || b == null) {
      return false;
    } else if (op.equals("LIKE")) {
      return like(a, b);
    }
    int cmp;
    try {
      cmp = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
    } catch (NumberFormatException e) {
      cmp = a.compareToIgnoreCase(b);
    }
    switch (op) {
    case "=":
    case "==":
      return cmp == 0;
    case "<>":
    case "!=":
      return cmp != 0;
    case "<":
      return cmp < 0;
    case "<=":
      return cmp <= 0;
    case ">":
      return cmp > 0;
    case ">=":
      return cmp >= 0;
    default:
      throw new DataException("1064", Messages.get("The operator '{0}' is not supported.", c.operator));
    }
  }

  /** SQL LIKE (% and _), case-insensitive; a null pattern matches all. */
  static boolean like(String value, String pattern) {
    if (pattern == null) return true;
    StringBuilder re = new StringBuilder();
    for (char ch : pattern.toCharArray()) {
      re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    }
    return value != null && Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
  }

  private static String operand(FilterOperand o, Map<String, String> row) {
    if (o.tokenType == TokenType.Null) return null;
    return isIdentifier(o) ? row.get(name(o.value)) : o.value;
  }

  private static boolean isIdentifier(FilterOperand o) {
    return o != null && o.tokenType == TokenType.Identifier;
  }

  private static boolean isColumn(FilterOperand o, String column) {
    return isIdentifier(o) && name(o.value).equalsIgnoreCase(column);
  }

  /** The column of t.col, `col` or [col]. */
  static String name(String s) {
    String n = s.substring(s.lastIndexOf('.') + 1);
    return n.replaceAll("^[`\\[\"]|[`\\]\"]$", "");
  }
}
