package DorreDor;

/**
 * Unchecked error with a numeric code, raised by the cipher, key, DER and deflate code.
 */
public class CryptoException extends RuntimeException {
  private final int code;

  public CryptoException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Turns any exception into the text shown to a client: its message, or its class name when it
   * has none.
   */
  public static String describe(Throwable t) {
    if (t == null) return "";
    String message = t.getMessage();
    // An empty message counts as none, so a client never sees blank text. A bare
    // NullPointerException shows "java.lang.NullPointerException".
    return (message == null || message.length() == 0) ? t.getClass().getName() : message;
  }
}
