// Stand-in for the Dynamics NAV OData web service (the real one can't be had), for tries and tests:
// the $filter language (and the literals of keys and parameters), compiled to a function over a row.
package nav;

import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import nav.NavStandIn.Row;

final class NavFilter {
  static final Pattern TOK = Pattern.compile("\\s*(?:(datetime|datetimeoffset|guid|time)'([^']*)'|'((?:[^']|'')*)'"
      + "|(\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12})"
      + "|(\\d{4}-\\d\\d-\\d\\d(?:T[\\d:.]+(?:Z|[+-]\\d\\d:\\d\\d)?)?)|(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)([mMlLdDfF]?)"
      + "|([A-Za-z_][\\w.]*)|([(),]))");
  static final List<String> OPS = List.of("eq", "ne", "gt", "ge", "lt", "le");

  /** A node: f gives its value on a row; type is the Edm type when known; lit marks a constant. */
  record X(Function<Row, Object> f, String type, boolean lit) {}

  final List<Object[]> toks = new ArrayList<>(); // {kind: L literal, I identifier, P punctuation; value}
  final Map<String, NavStandIn.Prop> props;
  boolean v4;
  int i;

  NavFilter(String s, Map<String, NavStandIn.Prop> props) {
    this.props = props;
    Matcher m = TOK.matcher(s);
    for (int pos = 0; pos < s.length() && !s.substring(pos).isBlank(); pos = m.end()) {
      if (!m.region(pos, s.length()).lookingAt()) throw bad("Syntax error at position " + pos + " in '" + s + "'.");
      if (m.group(1) != null) toks.add(new Object[] {'L', NavStandIn.conv(m.group(1).equals("guid") ? "Guid" : "DateTime", m.group(2))});
      else if (m.group(3) != null) toks.add(new Object[] {'L', m.group(3).replace("''", "'")});
      else if (m.group(4) != null) toks.add(new Object[] {'L', NavStandIn.conv("Guid", m.group(4))});
      else if (m.group(5) != null) toks.add(new Object[] {'L', NavStandIn.conv("DateTime", m.group(5))});
      else if (m.group(6) != null) toks.add(new Object[] {'L', m.group(6).matches(".*[.eE].*")
          || m.group(7).matches("[mMdDfF]") ? new BigDecimal(m.group(6)) : (Object) Long.valueOf(m.group(6))});
      else toks.add(new Object[] {m.group(8) != null ? 'I' : 'P', m.group(8) != null ? m.group(8) : m.group(9)});
    }
  }

  static NavStandIn.Err bad(String msg) { return new NavStandIn.Err(400, msg); }

  /** Parses a whole $filter into a row test; OData 4 has contains, 3 substringof. */
  static java.util.function.Predicate<Row> parse(String s, Map<String, NavStandIn.Prop> props, boolean v4) {
    NavFilter p = new NavFilter(s, props);
    p.v4 = v4;
    X e = p.or();
    if (p.i < p.toks.size()) throw bad("Unexpected '" + p.toks.get(p.i)[1] + "' in the filter '" + s + "'.");
    return r -> t(e, r);
  }

  /** One literal (a key value or a function parameter). */
  static Object literal(String s) {
    NavFilter p = new NavFilter(s, Map.of());
    X e = p.prim();
    if (!e.lit || p.i < p.toks.size()) throw bad("Bad literal " + s + ".");
    return e.f.apply(null);
  }

  static boolean t(X e, Row r) { return Boolean.TRUE.equals(e.f.apply(r)); }
  static X bool(Function<Row, Object> f) { return new X(f, "Boolean", false); }
  static X lit(Object v) { return new X(r -> v, null, true); }

  boolean kw(String w) {
    if (i < toks.size() && w.equals(toks.get(i)[1]) && (char) toks.get(i)[0] != 'L') { i++; return true; }
    return false;
  }

  void expect(String w) { if (!kw(w)) throw bad("Expected '" + w + "' in the filter."); }

  X or() {
    X l = and();
    while (kw("or")) { X a = l, b = and(); l = bool(r -> t(a, r) || t(b, r)); }
    return l;
  }

  X and() {
    X l = not();
    while (kw("and")) { X a = l, b = not(); l = bool(r -> t(a, r) && t(b, r)); }
    return l;
  }

  X not() {
    if (kw("not")) { X a = not(); return bool(r -> !t(a, r)); }
    X l = prim();
    for (String op : OPS) if (kw(op)) return compare(op, l, prim());
    return l;
  }

  /** Compares by the Edm type of the typed side: a literal is converted to it first. */
  static X compare(String op, X a, X b) {
    if (a.lit && b.type != null) a = lit(NavStandIn.conv(b.type, a.f.apply(null)));
    if (b.lit && a.type != null) b = lit(NavStandIn.conv(a.type, b.f.apply(null)));
    X x = a, y = b;
    return bool(r -> {
      Object u = x.f.apply(r), v = y.f.apply(r);
      if (u == null || v == null) return op.equals("eq") ? u == v : op.equals("ne") && u != v;
      int c = NavStandIn.cmp(u, v);
      switch (op) {
        case "eq": return c == 0;
        case "ne": return c != 0;
        case "gt": return c > 0;
        case "ge": return c >= 0;
        case "lt": return c < 0;
        default: return c <= 0;
      }
    });
  }

  X prim() {
    if (i >= toks.size()) throw bad("The filter ends too early.");
    Object[] t = toks.get(i++);
    if ((char) t[0] == 'L') return lit(t[1]);
    if ((char) t[0] == 'P') {
      if (!t[1].equals("(")) throw bad("Unexpected '" + t[1] + "' in the filter.");
      X e = or();
      expect(")");
      return e;
    }
    String n = (String) t[1];
    if (n.equals("true") || n.equals("false")) return lit(Boolean.valueOf(n));
    if (n.equals("null")) return lit(null);
    if (kw("(")) {
      List<X> a = new ArrayList<>();
      do a.add(or()); while (kw(","));
      expect(")");
      return call(n, a);
    }
    NavStandIn.Prop p = props.get(n);
    if (p == null) throw bad("Could not find a property named '" + n + "'.");
    return new X(r -> r.get(n), p.type, false);
  }

  static String s(X e, Row r) { Object v = e.f.apply(r); return v == null ? null : NavStandIn.str(v); }

  X call(String n, List<X> a) {
    int ar = n.matches("tolower|toupper") ? 1 : 2;
    if (a.size() != ar || !n.matches("tolower|toupper|startswith|endswith|" + (v4 ? "contains" : "substringof")))
      throw bad("Unknown function '" + n + "' with " + a.size() + " argument(s).");
    X x = a.get(0), y = ar == 2 ? a.get(1) : x;
    Function<Row, Object> f = r -> {
      String u = s(x, r), v = s(y, r);
      if (u == null || v == null) return null;
      switch (n) {
        case "tolower": return u.toLowerCase();
        case "toupper": return u.toUpperCase();
        case "startswith": return u.startsWith(v);
        case "endswith": return u.endsWith(v);
        case "substringof": return v.contains(u);
        default: return u.contains(v);
      }
    };
    return new X(f, ar == 1 ? "String" : "Boolean", false);
  }
}
