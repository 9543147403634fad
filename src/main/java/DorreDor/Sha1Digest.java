/*
 * SHA1 hash algorithm; the no-argument form passes a null key.
 */
package DorreDor;

public class Sha1Digest extends HashAlgorithmBase {
   public Sha1Digest() throws HashException {
      this(null);
   }

   public Sha1Digest(byte[] key) throws HashException {
      super("SHA1", key);
   }
}
