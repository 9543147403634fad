package DorreDor;

/** A malformed or refused packet (code 1 size, 3 format, 4 refused). */
public class ProtocolException extends Exception {
  private final int code;

  /**
   * The code follows the class comment; nothing checks it.
   */
  public ProtocolException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() { return code; }
}
