package DorreDor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One statement of a client's query. USE, SHOW, SET, SELECT of session values, transaction control
 * and INFORMATION_SCHEMA queries are the server's own; the SQL engine parses the rest.
 */
public class ParsedStatement {
  /**
   * DOTALL lets .+ run across line breaks in multi-line statements.
   */
  private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern USE = Pattern.compile("use\\s+(\\S+)", CI);
  private static final Pattern SHOW = Pattern.compile(
      "show\\s+(full\\s+)?(databases|schemas|tables)(?:\\s+(?:from|in)\\s+(\\S+))?(?:\\s+like\\s+(.+))?", CI);
  private static final Pattern SET = Pattern.compile("set\\s+(.+)", CI);
  private static final Pattern COMMAND = Pattern.compile("(begin|start\\s+transaction|commit|rollback|flush)\\b.*", CI);
  /**
   * The lazy list leaves a trailing LIMIT n to group 2.
   */
  private static final Pattern SELECT = Pattern.compile("select\\s+(.+?)(?:\\s+limit\\s+(\\d+))?", CI);
  /**
   * Groups: 1 select list, 2 table, 3 condition, 4 order, 5 limit. A word after the table is taken
   * as an alias unless it is where, order or limit.
   */
  private static final Pattern INFO = Pattern.compile("select\\s+(.+?)\\s+from\\s+`?information_schema`?\\.`?(\\w+)`?"
      + "(?:\\s+(?:as\\s+)?(?!where\\b|order\\b|limit\\b)\\w+)?(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+(.+?))?"
      + "(?:\\s+limit\\s+(\\d+))?", CI);
  // @@name, DATABASE(), USER()..., a literal; then an alias
  private static final Pattern VALUE = Pattern.compile("(@@(?:session\\.|global\\.|local\\.)?\\w+|(?:database|schema"
      + "|\\w*user|version|connection_id)\\s*\\(\\s*\\)|'[^']*'|-?\\d+(?:\\.\\d+)?)(?:\\s+(?:as\\s+)?(\\S+))?", CI);

  public DeclarationBase statement;
  private final Object catalog;

  private ParsedStatement(DeclarationBase statement, Object catalog) {
    this.statement = statement;
    this.catalog = catalog;
  }

  /** Exactly one statement (the prepare command). */
  public static ParsedStatement parse(String sql, Object catalog, String db) throws Exception {
    ParsedStatement[] all = parseAll(sql, catalog, db);
    if (all.length != 1) {
      throw new DataException("1064", Messages.get("One statement expected, found {0}.", all.length));
    }
    return all[0];
  }

  /** Splits at semicolons outside quotes and parses each statement. */
  public static ParsedStatement[] parseAll(String sql, Object catalog, String db) throws Exception {
    List<ParsedStatement> list = new ArrayList<ParsedStatement>();
    for (String part : split(sql, ';')) {
      String text = part.trim();
      // Leading comments are stripped one at a time because the server's own patterns must match
      // the whole remaining text.
      while (text.matches("(?s)(/\\*.*?\\*/|(--|#)[^\\n]*(\\n|$)).*")) {
        text = text.replaceFirst("(?s)^(/\\*.*?\\*/|(--|#)[^\\n]*(\\n|$))", "").trim();
      }
      DeclarationBase own = recognize(text, db);
      // A statement the server answers itself stands alone; the SQL engine may return several for
      // one part.
      for (DeclarationBase d : own != null ? new DeclarationBase[] {own} : DeclarationBase.parseAll(text)) {
        list.add(new ParsedStatement(d, catalog));
      }
    }
    // A query that yields no statement at all is an error, not an empty array.
    if (list.isEmpty()) throw new DataException("1065", Messages.get("Query was empty"));
    return list.toArray(new ParsedStatement[0]);
  }

  /** The databases the statement was parsed against. */
  public Object getContext() { return catalog; }

  /** The database the statement names, null for the session's. */
  public String getDatabase() {
    return statement instanceof DatabaseAwareStatement ? ((DatabaseAwareStatement) statement).getDatabase() : null;
  }

  private static DeclarationBase recognize(String sql, String db) throws Exception {
    Matcher m;
    // Order matters: INFO must be tried before SELECT, whose pattern also matches
    // information_schema queries.
    if ((m = USE.matcher(sql)).matches()) return new UseStatement(sql, unquote(m.group(1)));
    if ((m = SHOW.matcher(sql)).matches()) {
      // SHOW SCHEMAS is handled as SHOW DATABASES.
      int kind = m.group(2).equalsIgnoreCase("tables") ? ServerStatement.SHOW_TABLES : ServerStatement.SHOW_DATABASES;
      String like = unquote(m.group(4));
      return new ServerStatement(sql, kind, unquote(m.group(3)), null, like, m.group(1) != null, null, -1);
    }
    if ((m = SET.matcher(sql)).matches()) {
      List<String[]> items = new ArrayList<String[]>();
      for (String a : split(m.group(1), ',')) {
        // SESSION x = 1, @@session.x = 1, @@x = 1 and x = 1 set the same variable
        a = a.trim().replaceFirst("(?i)^(@@)?(session|local|global)(\\.|\\s+)|^@@", "")
            .replaceFirst("(?i)^character\\s+set\\s+", "NAMES ");
        // Splits at the first '=' or whitespace: "NAMES utf8" gives NAMES and utf8, "x = 1" gives
        // x and 1; no value gives an empty string.
        String[] kv = a.split("\\s*=\\s*|\\s+", 2);
        items.add(new String[] {kv[0], kv.length > 1 ? kv[1].trim() : ""});
      }
      return new ServerStatement(sql, ServerStatement.SET, null, null, null, false, items, -1);
    }
    if ((m = COMMAND.matcher(sql)).matches()) {
      return new CommandStatement(sql, m.group(1).equalsIgnoreCase("flush") ? 10 : 0);
    }
    if ((m = INFO.matcher(sql)).matches()) {
      ServerStatement s = new ServerStatement(sql, ServerStatement.INFORMATION_SCHEMA, "INFORMATION_SCHEMA",
          m.group(2).toUpperCase(), null, false, items(m.group(1), false), limit(m.group(5)));
      // ORDER BY is kept as raw text.
      s.order = m.group(4);
      // DATABASE() in the condition is the session's database
      String where = m.group(3) == null ? null
          : m.group(3).replaceAll("(?i)\\b(database|schema)\\s*\\(\\s*\\)", db == null ? "NULL" : "'" + db + "'");
      // The condition is parsed by wrapping it in a placeholder SELECT and taking its WHERE.
      if (where != null) s.condition = DeclarationBase.parseAll("SELECT * FROM t WHERE " + where)[0].condition;
      return s;
    }
    // A SELECT that is not made only of session values and literals yields null and goes to the
    // SQL engine.
    List<String[]> items = (m = SELECT.matcher(sql)).matches() ? items(m.group(1), true) : null;
    return items == null ? null
        : new ServerStatement(sql, ServerStatement.SELECT, null, null, null, false, items, limit(m.group(2)));
  }

  /** Expression/label pairs; with values, null unless all are session values or literals, not all literals. */
  private static List<String[]> items(String list, boolean values) {
    List<String[]> items = new ArrayList<String[]>();
    boolean session = false;
    for (String item : split(list, ',')) {
      Matcher m = VALUE.matcher(item.trim());
      // One item that is not a session value or literal sends the whole list to the SQL engine.
      if (values && !m.matches()) return null;
      // Without values, "a AS b" and "a b" split at the first whitespace into expression and
      // label.
      String[] parts = values ? new String[] {m.group(1), m.group(2)} : item.trim().split("(?i)\\s+(as\\s+)?", 2);
      // Only @@ names and calls ending in ')' count as session values, so SELECT 1, 'a' stays with
      // the SQL engine.
      session |= parts[0].startsWith("@") || parts[0].endsWith(")");
      // Without an alias a value is labelled by its own text, an information_schema column by
      // ConditionUtil.name of it.
      String label = parts.length > 1 && parts[1] != null ? parts[1] : values ? parts[0] : ConditionUtil.name(parts[0]);
      items.add(new String[] {unquote(parts[0]), unquote(label)});
    }
    return !values || session ? items : null;
  }

  /**
   * -1 means no LIMIT.
   */
  private static int limit(String n) { return n == null ? -1 : Integer.parseInt(n); }

  /** Removes `...`, '...' and "..." quotes (a doubled quote inside is one). */
  static String unquote(String s) {
    if (s == null) return null;
    s = s.trim();
    String q = s.isEmpty() ? "" : s.substring(0, 1);
    // 'it''s' gives it's; a single quote character or an unmatched pair is returned trimmed as it
    // is.
    return s.length() > 1 && "`'\"".contains(q) && s.endsWith(q) ? s.substring(1, s.length() - 1).replace(q + q, q) : s;
  }

  /** Splits at sep outside quotes and parentheses. */
  static List<String> split(String s, char sep) {
    List<String> out = new ArrayList<String>();
    int depth = 0;
    int start = 0;
    // quote holds the open quote char, or 0; separators, parentheses and other quote kinds inside
    // it are ignored.
    for (int i = 0, quote = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quote != 0 || c == '\'' || c == '"' || c == '`') {
        // A doubled quote closes and reopens, so 'a''b' stays one quoted span.
        quote = quote == 0 ? c : c == quote ? 0 : quote;
      } else if (c == '(' || c == ')') {
        // An unmatched ')' drives depth below 0, after which no separator splits.
        depth += c == '(' ? 1 : -1;
      } else if (c == sep && depth == 0) {
        out.add(s.substring(start, i));
        start = i + 1;
      }
    }
    // The last part is always added: an empty string gives one empty part, a trailing separator a
    // trailing empty part.
    out.add(s.substring(start));
    return out;
  }
}
