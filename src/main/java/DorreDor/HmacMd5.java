package DorreDor;

/** HMAC over MD5. */
public class HmacMd5 extends HmacBase {
  public HmacMd5() throws HashException {
    // The name must be one HashAlgorithmBase accepts, ignoring case.
    super("MD5");
  }
}
