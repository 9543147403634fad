package DorreDor;

/**
 * DER decoding error; the same (code, message) error as CryptoException.
 */
public class DecodeException extends CryptoException {
  public DecodeException(int code, String message) {
    // Uses the same codes as CryptoException, so a catch of CryptoException also catches this.
    super(code, message);
  }
}
