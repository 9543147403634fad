package DorreDor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An RSA private key. A password masks the private numbers (d, p, q, each as many bytes as the
 * modulus) with a SHA1 key stream; applyPassword takes the mask off and checks that the numbers fit
 * the public ones, which a wrong password or a corrupt key fails.
 */
abstract class KeyBase {
  static final String WRONG_PASSWORD = "Error decoding key: password was incorrect.";

  protected BigInteger modulus, publicExponent, privateExponent, primeP, primeQ;

  void applyPassword(String password) {
    // The modulus length in bytes, for example 256 for 2048 bits; each masked number fills exactly
    // that.
    int n = (modulus.bitLength() + 7) / 8;
    // One mask covers all three numbers: d at 0, p at n, and q at 2n.
    byte[] mask = mask(password, 3 * n);
    privateExponent = unmask(privateExponent, mask, 0, n);
    primeP = unmask(primeP, mask, n, n);
    primeQ = unmask(primeQ, mask, 2 * n, n);
    boolean fits;
    try {
      BigInteger p1 = primeP.subtract(BigInteger.ONE), q1 = primeQ.subtract(BigInteger.ONE);
      // lambda = lcm(p-1, q-1); e*d must be 1 modulo lambda.
      BigInteger lambda = p1.multiply(q1).divide(p1.gcd(q1));
      fits = primeP.multiply(primeQ).equals(modulus) && publicExponent.multiply(privateExponent).mod(lambda).equals(BigInteger.ONE);
    } catch (ArithmeticException e) {
      // A garbled p or q can make lambda zero, so the division or mod throws; that counts as a
      // mismatch.
      fits = false;
    }
    if (!fits) throw new CryptoException(280, WRONG_PASSWORD);
  }

  /** SHA1(password, 4-byte counter) blocks; null when there is no password (the numbers are plain). */
  static byte[] mask(String password, int length) {
    // A null or empty password gives no mask, and unmask then returns the numbers unchanged.
    if (password == null || password.isEmpty()) return null;
    byte[] pw = password.getBytes(StandardCharsets.UTF_8), out = new byte[length];
    try {
      Sha1Digest sha = new Sha1Digest();
      for (int at = 0; at < length; at += 20) {
        byte[] input = Arrays.copyOf(pw, pw.length + 4);
        // The counter is the block number, big-endian: bytes 0 to 19 use 0, and bytes 20 to 39 use
        // 1.
        for (int i = 0; i < 4; i++) input[pw.length + i] = (byte) (at / 20 >>> 24 - 8 * i);
        // The last block is cut to fit the requested length.
        System.arraycopy(sha.computeHash(input), 0, out, at, Math.min(20, length - at));
      }
    } catch (HashException e) {
      throw new CryptoException(280, e.getMessage());
    }
    return out;
  }

  /** The last len big-endian bytes of v xor mask[off..]; v itself without a mask. */
  static BigInteger unmask(BigInteger v, byte[] mask, int off, int len) {
    if (mask == null) return v;
    // Leading bytes beyond len are dropped, including any sign byte from toByteArray. Shorter
    // values are zero-padded on the left.
    byte[] b = v.toByteArray(), fixed = new byte[len];
    int n = Math.min(b.length, len);
    System.arraycopy(b, b.length - n, fixed, len - n, n);
    for (int i = 0; i < len; i++) fixed[i] ^= mask[off + i];
    // Signum 1 means the result is read as non-negative.
    return new BigInteger(1, fixed);
  }
}
