package DorreDor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One statement of a client's query text. USE, SHOW, SET, SELECT of session values, transaction
 * control and INFORMATION_SCHEMA queries become the server's own statements; everything else is
 * parsed by the SQL engine and run on the driver.
 */
public class ParsedStatement {
  private static final int CI = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
  private static final Pattern USE = Pattern.compile("use\\s+(\\S+)", CI);
  private static final Pattern SHOW = Pattern.compile(
      "show\\s+(full\\s+)?(databases|schemas|tables|(?:global\\s+|session\\s+|local\\s+)?variables)"
          + "(?:\\s+(?:from|in)\\s+(\\S+))?(?:\\s+like\\s+(.+))?", CI);
  private static final Pattern SET = Pattern.compile("set\\s+(.+)", CI);
  private static final Pattern COMMAND = Pattern.compile("(begin|start\\s+transaction|commit|rollback|flush)\\b.*", CI);
  private static final Pattern SELECT = Pattern.compile("select\\s+(.+?)(?:\\s+limit\\s+(\\d+))?", CI);
  private static final Pattern INFO = Pattern.compile("select\\s+(.+?)\\s+from\\s+`?information_schema`?\\.`?(\\w+)`?"
      + "(?:\\s+(?:as\\s+)?(?!where\\b|order\\b|limit\\b)\\w+)?(?:\\s+where\\s+(.+?))?(?:\\s+order\\s+by\\s+.+?)?"
      + "(?:\\s+limit\\s+(\\d+))?", CI);
  private static final Pattern VALUE = Pattern.compile(
      "(@@(?:session\\.|global\\.|local\\.)?\\w+|(?:database|schema|user|current_user|session_user|system_user"
          + "|version|connection_id)\\s*\\(\\s*\\)|'[^']*'|-?\\d+(?:\\.\\d+)?)(?:\\s+(?:as\\s+)?(\\S+))?", CI);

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
      throw new DataException("1064", Messages.get("One statement expected, found {0}.", Integer.valueOf(all.length)));
    }
    return all[0];
  }

  /** Splits at semicolons outside quotes and parses each statement. */
  public static ParsedStatement[] parseAll(String sql, Object catalog, String db) throws Exception {
    List<ParsedStatement> list = new ArrayList<ParsedStatement>();
    for (String part : split(sql, ';')) {
      String text = stripComments(part);
      if (text.length() == 0) {
        continue;
      }
      DeclarationBase own = recognize(text);
      if (own != null) {
        list.add(new ParsedStatement(own, catalog));
      } else {
        for (DeclarationBase d : DeclarationBase.parseAll(text)) {
          list.add(new ParsedStatement(d, catalog));
        }
      }
    }
    return list.toArray(new ParsedStatement[0]);
  }

  /** The databases the statement was parsed against. */
  public Object getContext() {
    return catalog;
  }

  /** The database the statement names, null for the session's. */
  public String getDatabase() {
    return statement instanceof DatabaseAwareStatement ? ((DatabaseAwareStatement) statement).getDatabase() : null;
  }

  private static DeclarationBase recognize(String sql) throws Exception {
    Matcher m;
    if ((m = USE.matcher(sql)).matches()) {
      return new UseStatement(sql, unquote(m.group(1)));
    }
    if ((m = SHOW.matcher(sql)).matches()) {
      String what = m.group(2).toLowerCase();
      int kind = what.endsWith("variables") ? ServerStatement.SHOW_VARIABLES
          : what.equals("tables") ? ServerStatement.SHOW_TABLES : ServerStatement.SHOW_DATABASES;
      return new ServerStatement(sql, kind, unquote(m.group(3)), null, unquote(m.group(4)), m.group(1) != null, null, -1);
    }
    if ((m = SET.matcher(sql)).matches()) {
      List<String[]> items = new ArrayList<String[]>();
      for (String a : split(m.group(1), ',')) {
        // SESSION x = 1, @@session.x = 1, @@x = 1 and x = 1 set the same variable
        a = a.trim().replaceFirst("(?i)^(@@)?(session|local|global)(\\.|\\s+)", "").replaceFirst("^@@", "")
            .replaceFirst("(?i)^character\\s+set\\s+", "NAMES ");
        String[] kv = a.split("\\s*=\\s*|\\s+", 2);
        items.add(new String[] {kv[0], kv.length > 1 ? kv[1].trim() : ""});
      }
      return new ServerStatement(sql, ServerStatement.SET, null, null, null, false, items, -1);
    }
    if ((m = COMMAND.matcher(sql)).matches()) {
      String c = m.group(1).toLowerCase();
      return new CommandStatement(sql, c.equals("commit") ? CommandStatement.COMMIT : c.equals("rollback")
          ? CommandStatement.ROLLBACK : c.equals("flush") ? CommandStatement.FLUSH : CommandStatement.BEGIN);
    }
    if ((m = INFO.matcher(sql)).matches()) {
      ServerStatement s = new ServerStatement(sql, ServerStatement.INFORMATION_SCHEMA, "INFORMATION_SCHEMA",
          m.group(2).toUpperCase(), null, false, items(m.group(1), false), limit(m.group(4)));
      if (m.group(3) != null) {
        s.condition = DeclarationBase.parseAll("SELECT * FROM information_schema_" + s.table + " WHERE " + m.group(3))[0].condition;
      }
      return s;
    }
    if ((m = SELECT.matcher(sql)).matches()) {
      List<String[]> items = items(m.group(1), true);
      if (items != null) {
        return new ServerStatement(sql, ServerStatement.SELECT, null, null, null, false, items, limit(m.group(2)));
      }
    }
    return null;
  }

  /**
   * The select list as expression/alias (or null) pairs; with values, null unless every item is a session value
   * or literal and one is not a literal.
   */
  private static List<String[]> items(String list, boolean values) {
    List<String[]> items = new ArrayList<String[]>();
    boolean session = false;
    for (String item : split(list, ',')) {
      item = item.trim();
      Matcher m = VALUE.matcher(item);
      if (values && !m.matches()) {
        return null;
      }
      String[] parts = values ? new String[] {m.group(1), m.group(2)} : item.split("(?i)\\s+(as\\s+)?", 2);
      session |= parts[0].startsWith("@") || parts[0].endsWith(")");
      items.add(new String[] {unquote(parts[0]), parts.length > 1 ? unquote(parts[1]) : null});
    }
    return !values || session ? items : null;
  }

  private static int limit(String n) {
    return n == null ? -1 : Integer.parseInt(n);
  }

  /** Removes `...`, '...' and "..." quotes around a name or literal. */
  static String unquote(String s) {
    if (s == null) {
      return null;
    }
    s = s.trim();
    if (s.length() >= 2 && "`'\"".indexOf(s.charAt(0)) >= 0 && s.charAt(s.length() - 1) == s.charAt(0)) {
      return s.substring(1, s.length() - 1).replace(s.substring(0, 1) + s.charAt(0), s.substring(0, 1));
    }
    return s;
  }

  private static String stripComments(String s) {
    String t = s.trim();
    while (t.startsWith("/*") || t.startsWith("--") || t.startsWith("#")) {
      int end = t.startsWith("/*") ? t.indexOf("*/") + 2 : t.indexOf('\n') + 1;
      t = end <= 1 ? "" : t.substring(end).trim();
    }
    return t;
  }

  /** Splits at sep outside quotes and parentheses. */
  static List<String> split(String s, char sep) {
    List<String> out = new ArrayList<String>();
    int depth = 0;
    char quote = 0;
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (quote != 0) {
        if (c == quote) {
          quote = 0;
        }
      } else if (c == '\'' || c == '"' || c == '`') {
        quote = c;
      } else if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (c == sep && depth == 0) {
        out.add(s.substring(start, i));
        start = i + 1;
      }
    }
    out.add(s.substring(start));
    return out;
  }
}
