package DorreDor;

/**
 * The kinds of SQL tokens. UnquotedStr is a parameter (@name, or ? numbered ?1, ?2...), whose
 * value comes at run time; Operator is punctuation and comparison operators.
 */
public enum TokenType {
  /**
   * Str is a quoted literal, and quoted names are Identifiers.
   */
  Bool, Null, Number, Str, UnquotedStr, Identifier, Operator
}
