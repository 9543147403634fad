package DorreDor;

/** A login refused: unknown user, wrong password or unsupported plugin. */
public class AuthenticationException extends Exception {
  /**
   * Carries a message only, with no cause or error code.
   */
  public AuthenticationException(String message) { super(message); }
}
