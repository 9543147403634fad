package DorreDor;

import java.security.SecureRandom;

/** Random bytes for keys and IVs. */
class RandomSource {
  private static final SecureRandom RANDOM = new SecureRandom();

  static byte[] nextBytes(int count) {
    byte[] b = new byte[count];
    // Any byte value, 0 included, unlike the handshake scramble.
    RANDOM.nextBytes(b);
    return b;
  }
}
