package DorreDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL into tokens and hands them to the statement parsers. "--" and block comments are
 * skipped. Past the end it returns an empty token (no type, text "").
 */
public class TokenReader {
  private final String sql;
  private final List<FilterOperand> tokens = new ArrayList<FilterOperand>();
  private final List<int[]> spans = new ArrayList<int[]>();
  private int index = 0;
  /** The parameters in order of first appearance: "@name", or "?1", "?2"... */
  public final List<String> parameters = new ArrayList<String>();

  public TokenReader(String sql) throws DataException {
    this.sql = sql == null ? "" : sql;
    int i = 0, n = this.sql.length();
    while (i < n) {
      char c = this.sql.charAt(i);
      if (Character.isWhitespace(c)) { i++; continue; }
      if (this.sql.startsWith("--", i)) { int e = this.sql.indexOf('\n', i); i = e < 0 ? n : e; continue; }
      if (this.sql.startsWith("/*", i)) {
        int e = this.sql.indexOf("*/", i + 2);
        if (e < 0) fail("Unclosed comment", i);
        i = e + 2;
        continue;
      }
      int start = i;
      FilterOperand t;
      if (c == '\'') {
        StringBuilder b = new StringBuilder();
        for (i++; ; i++) {
          if (i >= n) fail("Unclosed string", start);
          if (this.sql.charAt(i) == '\'') {
            if (i + 1 < n && this.sql.charAt(i + 1) == '\'') i++;
            else break;
          }
          b.append(this.sql.charAt(i));
        }
        i++;
        t = new FilterOperand(TokenType.Str, b.toString(), true);
      } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(this.sql.charAt(i + 1)))) {
        while (i < n && (Character.isDigit(this.sql.charAt(i)) || this.sql.charAt(i) == '.')) i++;
        if (i < n && (this.sql.charAt(i) == 'e' || this.sql.charAt(i) == 'E') && i + 1 < n
            && (Character.isDigit(this.sql.charAt(i + 1)) || "+-".indexOf(this.sql.charAt(i + 1)) >= 0)) {
          for (i += 2; i < n && Character.isDigit(this.sql.charAt(i)); i++) ;
        }
        t = new FilterOperand(TokenType.Number, this.sql.substring(start, i), false);
      } else if (c == '@' || c == '?') {
        i++;
        while (c == '@' && i < n && (isNamePart(this.sql.charAt(i)) || this.sql.charAt(i) == '@')) i++;
        String name = c == '?' ? "?" + (countPositional() + 1) : this.sql.substring(start, i);
        if (name.length() < 2) fail("Expected a parameter name", start);
        if (!parameters.contains(name)) parameters.add(name);
        t = new FilterOperand(TokenType.UnquotedStr, name, false);
      } else if (isNameStart(c) || c == '[' || c == '"' || c == '`') {
        StringBuilder b = new StringBuilder();
        boolean quoted = false;
        while (true) {
          char q = this.sql.charAt(i);
          if (q == '[' || q == '"' || q == '`') {
            int e = this.sql.indexOf(q == '[' ? ']' : q, i + 1);
            if (e < 0) fail("Unclosed quoted name", i);
            b.append(this.sql, i + 1, e);
            i = e + 1;
            quoted = true;
          } else if (q == '*') {
            b.append('*');
            i++;
          } else {
            int s = i;
            while (i < n && isNamePart(this.sql.charAt(i))) i++;
            b.append(this.sql, s, i);
          }
          if (i + 1 < n && this.sql.charAt(i) == '.' && b.charAt(b.length() - 1) != '*' && (isNameStart(this.sql.charAt(i + 1)) || "[\"`*".indexOf(this.sql.charAt(i + 1)) >= 0)) {
            b.append('.');
            i++;
          } else {
            break;
          }
        }
        String text = b.toString();
        TokenType type = quoted ? TokenType.Identifier
            : text.equalsIgnoreCase("null") ? TokenType.Null
            : text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? TokenType.Bool : TokenType.Identifier;
        t = new FilterOperand(type, text, quoted);
      } else {
        String two = i + 1 < n ? this.sql.substring(i, i + 2) : "";
        i += two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==") ? 2 : 1;
        t = new FilterOperand(TokenType.Operator, this.sql.substring(start, i), false);
      }
      tokens.add(t);
      spans.add(new int[] { start, i });
    }
  }

  private int countPositional() {
    int count = 0;
    for (String p : parameters) if (p.startsWith("?")) count++;
    return count;
  }

  private static boolean isNameStart(char c) {
    return Character.isLetter(c) || c == '_' || c == '#' || c == '$';
  }

  private static boolean isNamePart(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '$';
  }

  private void fail(String message, int at) throws DataException {
    throw ErrorFactory.create("SQL", "{0} at position {1}: {2}", new Object[] { message, at + 1, sql });
  }

  public FilterOperand nextToken() {
    FilterOperand t = peek(0);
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
    return index < spans.size() ? spans.get(index)[0] : sql.length();
  }

  /** The SQL text from an offset to the end of the last token read. */
  public String textFrom(int start) {
    return index == 0 ? "" : sql.substring(start, spans.get(index - 1)[1]).trim();
  }
}
