package DorreDor;

/** An error reply: MySQL error code, SQL state and message. */
public class ErrorResult {
  /**
   * These replies are shared, and their fields are final, so the instances never change.
   */
  public static final ErrorResult INTERNAL_ERROR = new ErrorResult(1815, "HY000", "Internal error.");
  public static final ErrorResult PACKET_ERROR = new ErrorResult(1835, "HY000", "Malformed communication packet.");
  public static final ErrorResult COMMAND_ERROR = new ErrorResult(1105, "HY000", "Unknown error.");
  public static final ErrorResult ACCESS_DENIED = new ErrorResult(1045, "28000", "Access denied.");
  public static final ErrorResult SYNTAX_ERROR = new ErrorResult(1064, "42000", "Syntax error.");
  public static final ErrorResult UNKNOWN_DATABASE = new ErrorResult(1049, "42000", "Unknown database.");
  public static final ErrorResult UNSUPPORTED_STATEMENT = new ErrorResult(1295, "HY000", "Statement not supported.");

  private final int code;
  private final String sqlState;
  private final String message;

  public ErrorResult(int code, String sqlState, String message) {
    this.code = code;
    this.sqlState = sqlState;
    this.message = message;
  }

  /**
   * Returns a new reply with the same code and SQL state, so the shared constants above are not
   * altered.
   */
  public ErrorResult withMessage(String message) { return new ErrorResult(code, sqlState, message); }
  public int getCode() { return code; }
  public String getSqlState() { return sqlState; }
  public String getMessage() { return message; }
  public String toString() { return "ERROR " + code + " (" + sqlState + "): " + message; }
}
