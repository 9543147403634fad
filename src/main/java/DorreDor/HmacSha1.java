package DorreDor;

/** HMAC over SHA1. */
public class HmacSha1 extends HmacBase {
  public HmacSha1() throws HashException {
    // The name must be one HashAlgorithmBase accepts, ignoring case.
    super("SHA1");
  }
}
