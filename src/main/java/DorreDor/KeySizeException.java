package DorreDor;

/** A key length outside the legal sizes. */
public class KeySizeException extends CipherException {
  /**
   * rejectSize throws this with the legal ranges in the message.
   */
  public KeySizeException(String message) {
    super(message);
  }
}
