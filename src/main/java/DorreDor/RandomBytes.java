package DorreDor;

import java.security.SecureRandom;

/** Scramble bytes for the handshake: printable, never 0 (the seed is sent null-terminated). */
public class RandomBytes {
  private static final SecureRandom random = new SecureRandom();

  public static byte[] generate(int n) {
    byte[] b = new byte[n];
    // 33 plus 0..93 gives 33..126, which is printable ASCII without space and never 0.
    for (int i = 0; i < n; i++) b[i] = (byte) (33 + random.nextInt(94));
    return b;
  }
}
