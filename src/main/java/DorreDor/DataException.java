package DorreDor;

/**
 * Error raised by the engine, the formatters and the OData operations. The code names the
 * operation that failed; the message is already formatted.
 */
public class DataException extends Exception {
  /**
   * A text code such as "SQL". Unlike CryptoException's code, it is not a number.
   */
  private final String code;

  public DataException(String code, String message) {
    super(message);
    this.code = code;
  }

  public DataException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
