package DorreDor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits SQL into tokens for the statement parsers, skipping blanks and comments. Names may be
 * quoted with [], "" or ``, and dotted parts join into one token ("a.b", "t.*"). Past the end it
 * returns an empty token (no type, text "").
 */
public class TokenReader {
  /**
   * A name is bracketed, double-quoted or backquoted, or starts with a letter, _, # or $.
   */
  private static final String NAME = "\\[[^\\]]*\\]|\"[^\"]*\"|`[^`]*`|[\\p{L}_#$][\\p{L}\\p{M}\\w#$]*";
  /**
   * The alternatives are tried in order, so blanks and comments win over '-' and '/', and the
   * single-character fallback comes last. The groups are: 1 string body ('' escapes a quote), 2
   * number, 3 parameter, 4 dotted name, 5 operator.
   */
  private static final Pattern TOKEN = Pattern.compile("\\s+|--[^\\n]*|/\\*.*?\\*/|'((?:[^']|'')*)'|(\\d+\\.?\\d*(?:[eE][-+]?\\d+)?|\\.\\d+)"
      + "|([@?][\\p{L}\\p{M}\\w#$@]*)|((?:" + NAME + ")(?:\\.(?:" + NAME + "|\\*))*)|(<=|>=|<>|!=|==|.)", Pattern.DOTALL);
  private final String sql;
  private final List<FilterOperand> tokens = new ArrayList<FilterOperand>();
  private final List<int[]> spans = new ArrayList<int[]>();
  private int index = 0;
  /** The parameters in order of first appearance: "@name", or "?1", "?2"... */
  public final List<String> parameters = new ArrayList<String>();

  public TokenReader(String sql) throws DataException {
    this.sql = sql;
    Matcher m = TOKEN.matcher(sql);
    // Each match must start where the last one ended. Under DOTALL the '.' fallback matches any
    // character, so no text is skipped.
    for (int at = 0; m.find(at) && m.start() == at; at = m.end()) {
      FilterOperand t;
      String name = m.group(3);
      if (m.group(1) != null) {
        t = new FilterOperand(TokenType.Str, m.group(1).replace("''", "'"), true);
      } else if (m.group(2) != null) {
        t = new FilterOperand(TokenType.Number, m.group(2), false);
      } else if (name != null) {
        // A bare ? is numbered after the ?-parameters seen so far, so the second bare ? becomes
        // ?2.
        if (name.equals("?")) name = "?" + (parameters.stream().filter(p -> p.startsWith("?")).count() + 1);
        if (name.equals("@")) fail("Expected a parameter name", at);
        // A repeated @name is listed only once.
        if (!parameters.contains(name)) parameters.add(name);
        t = new FilterOperand(TokenType.UnquotedStr, name, false);
      } else if (m.group(4) != null) {
        // Strips the quotes from each dotted part: [dbo].[t] becomes dbo.t.
        String text = m.group(4).replaceAll("\\[([^\\]]*)\\]|\"([^\"]*)\"|`([^`]*)`", "$1$2$3");
        boolean quoted = !text.equals(m.group(4));
        // A quoted name is always an Identifier, so a quoted "null" is not the null literal.
        t = new FilterOperand(quoted ? TokenType.Identifier : text.equalsIgnoreCase("null") ? TokenType.Null
            : text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? TokenType.Bool : TokenType.Identifier, text, quoted);
      } else if (m.group(5) != null) {
        // An opening quote reaches this group only when it has no closing quote.
        if ("'[\"`".contains(m.group(5))) fail("Unclosed quote", at);
        if (sql.startsWith("/*", at)) fail("Unclosed comment", at);
        t = new FilterOperand(TokenType.Operator, m.group(5), false);
      } else {
        // Blanks and comments match no group and produce no token.
        continue;
      }
      tokens.add(t);
      spans.add(new int[] { m.start(), m.end() });
    }
  }

  private void fail(String message, int at) throws DataException {
    // at + 1 makes the reported position 1-based.
    throw ErrorFactory.create("SQL", "{0} at position {1}: {2}", new Object[] { message, at + 1, sql });
  }

  public FilterOperand nextToken() {
    FilterOperand t = peek(0);
    // At the end the index stays put, so further calls keep returning the empty token.
    if (index < tokens.size()) index++;
    return t;
  }

  public FilterOperand peek() {
    return peek(0);
  }

  public FilterOperand peek(int ahead) {
    return index + ahead < tokens.size() ? tokens.get(index + ahead) : new FilterOperand(null, "", false);
  }

  public boolean atEnd() {
    return index >= tokens.size();
  }

  /**
   * Drops a qualifier naming the statement's table or alias ("c.Name" becomes "Name") from the
   * names up to the end of the statement, so they match the table's columns.
   */
  void unqualify(String table, String alias) {
    // Stops at ";" so a following statement keeps its qualifiers.
    for (int i = index; i < tokens.size() && !tokens.get(i).is(";"); i++) {
      FilterOperand t = tokens.get(i);
      // The prefix is everything before the last dot: "db.t.Name" has the prefix "db.t".
      String prefix = t.value.substring(0, Math.max(0, t.value.lastIndexOf('.')));
      if (t.tokenType == TokenType.Identifier && !prefix.isEmpty() && (prefix.equalsIgnoreCase(table) || prefix.equalsIgnoreCase(alias)))
        t.value = t.text = t.value.substring(prefix.length() + 1);
    }
  }

  /** Consumes the next token if it is the keyword or symbol. */
  public boolean accept(String word) {
    if (!peek().is(word)) return false;
    index++;
    return true;
  }

  public void expect(String word) throws DataException {
    if (!accept(word)) error("Expected " + word.toUpperCase() + ".");
  }

  public void error(String message) throws DataException {
    fail(message + (atEnd() ? " Found the end of the statement" : " Found '" + peek().text + "'"), position());
  }

  /** Where the next token starts. */
  public int position() {
    // Past the last token, this is the end of the SQL.
    return index < spans.size() ? spans.get(index)[0] : sql.length();
  }

  /** The SQL text from an offset to the end of the last token read. */
  public String textFrom(int start) {
    // Ends at the end of the last token consumed, so trailing blanks and comments are left out.
    return index == 0 ? "" : sql.substring(start, spans.get(index - 1)[1]).trim();
  }
}
