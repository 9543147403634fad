package DorreDor;

import java.math.BigInteger;

/**
 * A DSA private key. A password masks x (as many bytes as q) the way KeyBase masks RSA numbers;
 * applyPassword takes the mask off and checks that g^x mod p is y.
 */
abstract class DsaKeyBase {
  protected BigInteger p, q, g, y, x;

  void applyPassword(String password) {
    // The mask is as long as q in bytes, e.g. a 160-bit q gives 20 bytes.
    int n = (q.bitLength() + 7) / 8;
    x = KeyBase.unmask(x, KeyBase.mask(password, n), 0, n);
    boolean fits;
    try {
      // modPow throws ArithmeticException for an unusable modulus or exponent; that counts as a
      // wrong password.
      fits = x.compareTo(q) < 0 && g.modPow(x, p).equals(y);
    } catch (ArithmeticException e) {
      fits = false;
    }
    if (!fits) throw new ProviderException(280, KeyBase.WRONG_PASSWORD);
  }
}
