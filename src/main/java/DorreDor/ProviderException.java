package DorreDor;

/**
 * Unchecked error with a numeric code, raised by the HTTP client, the key readers and the DER sets.
 */
public class ProviderException extends RuntimeException {
  private final int code;

  /**
   * Unchecked, so callers need not declare it; the code travels beside the message.
   */
  public ProviderException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
