package DorreDor;

/**
 * A SQL token, and a value or column in a condition. value and text are both the token's text:
 * strings without their quotes, identifiers without brackets, dotted parts joined by ".".
 */
public class FilterOperand {
  public String value;
  public String text;
  public TokenType tokenType;
  /** A quoted identifier or string, which is never a keyword. */
  public boolean quoted;

  public FilterOperand(TokenType tokenType, String text, boolean quoted) {
    this.tokenType = tokenType;
    this.value = this.text = text;
    this.quoted = quoted;
  }

  public boolean isParameter() {
    return tokenType == TokenType.UnquotedStr;
  }

  /** Whether this is the keyword or symbol, ignoring case. */
  public boolean is(String word) {
    // Quoted text never matches, so a quoted identifier is never taken as a keyword.
    return !quoted && tokenType != null && text.equalsIgnoreCase(word);
  }

  /** A token also equals a String of the same text, ignoring case. */
  @Override
  public boolean equals(Object o) {
    // A String compares by text, ignoring case and quoting; any other object compares by identity.
    return o instanceof String ? text.equalsIgnoreCase((String) o) : super.equals(o);
  }
}
