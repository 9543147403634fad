package DorreDor;

/** A prepared-statement command that cannot run (code 3 unknown statement, -1 bad parameters). */
public class StatementException extends Exception {
  public StatementException(int code, String message) {
    // Only the message is stored; the code does not reach the exception.
    super(message);
  }
}
