package DorreDor;

/** A cipher given data, keys or sizes it cannot take. */
public class CipherException extends Exception {
  /**
   * The message is the whole report; no cause is attached.
   */
  public CipherException(String message) {
    super(message);
  }
}
