package DorreDor;

/** A prepared-statement command that cannot run (code 3 unknown statement, -1 bad parameters). */
public class StatementException extends Exception {
  private final int code;

  public StatementException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() { return code; }
}
