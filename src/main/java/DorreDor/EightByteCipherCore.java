package DorreDor;

import java.math.BigInteger;

/**
 * Blowfish: the key schedule and one 8-byte block each way. The subkeys and S-boxes start from
 * the hexadecimal digits of pi, computed here once (pi = 16 atan(1/5) - 4 atan(1/239)).
 */
class EightByteCipherCore {
  /**
   * 18 P words plus four S-boxes of 256 words gives 1042 words.
   */
  private static final int[] PI = piWords(18 + 4 * 256);

  static void expandKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    if (key == null || key.length == 0 || key.length > 56) throw new IllegalArgumentException("Blowfish keys have 1 to 56 bytes.");
    int[][] tables = {p, s0, s1, s2, s3};
    // Tables are filled back to back from PI: P takes words 0 to 17, s0 takes words 18 to 273, and
    // so on.
    for (int t = 0, at = 0; t < 5; at += tables[t++].length) System.arraycopy(PI, at, tables[t], 0, tables[t].length);
    for (int i = 0, k = 0; i < 18; i++) {
      // Key bytes repeat cyclically over the 72 bytes of P, e.g. a 5-byte key restarts every 5
      // bytes.
      for (int j = 0; j < 4; j++, k = (k + 1) % key.length) p[i] ^= (key[k] & 255) << 24 - 8 * j;
    }
    int[] lr = new int[2];
    for (int[] table : tables) {
      for (int i = 0; i < table.length; i += 2) {
        // Each encryption uses the entries already replaced, so the order p, s0 to s3 must stay.
        crypt(lr, false, p, s0, s1, s2, s3);
        table[i] = lr[0];
        table[i + 1] = lr[1];
      }
    }
  }

  static void encryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    cryptBlock(block, false, p, s0, s1, s2, s3);
  }

  static void decryptBlock(byte[] block, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    cryptBlock(block, true, p, s0, s1, s2, s3);
  }

  private static void cryptBlock(byte[] b, boolean decrypt, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    int[] lr = new int[2];
    // Big-endian: b[0..3] form the left half, b[4..7] the right half.
    for (int i = 0; i < 8; i++) lr[i / 4] |= (b[i] & 255) << 24 - 8 * (i % 4);
    crypt(lr, decrypt, p, s0, s1, s2, s3);
    for (int i = 0; i < 8; i++) b[i] = (byte) (lr[i / 4] >>> 24 - 8 * (i % 4));
  }

  /** Sixteen Feistel rounds; decrypting takes the subkeys in reverse order. */
  private static void crypt(int[] lr, boolean decrypt, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    int l = lr[0], r = lr[1];
    for (int i = 0; i < 16; i++) {
      l ^= p[decrypt ? 17 - i : i];
      // Java binds + tighter than ^, so this is ((s0 + s1) ^ s2) + s3.
      r ^= (s0[l >>> 24] + s1[l >>> 16 & 255] ^ s2[l >>> 8 & 255]) + s3[l & 255];
      int t = l;
      l = r;
      r = t;
    }
    // The halves are stored crossed, which undoes the last round's swap.
    lr[0] = r ^ p[decrypt ? 0 : 17];
    lr[1] = l ^ p[decrypt ? 1 : 16];
  }

  private static int[] piWords(int n) {
    // 64 guard bits absorb the truncation of the series divisions.
    int bits = 32 * n + 64;
    BigInteger pi = atanInverse(5, bits).shiftLeft(4).subtract(atanInverse(239, bits).shiftLeft(2));
    // Removes the integer part 3, then drops the guard bits, leaving 32·n fraction bits.
    BigInteger fraction = pi.subtract(BigInteger.valueOf(3).shiftLeft(bits)).shiftRight(64);
    int[] words = new int[n];
    for (int i = 0; i < n; i++) words[i] = fraction.shiftRight(32 * (n - 1 - i)).intValue();
    return words;
  }

  /** atan(1/x) scaled by 2^bits, from its series. */
  private static BigInteger atanInverse(int x, int bits) {
    BigInteger square = BigInteger.valueOf((long) x * x);
    // The first term is 2^bits / x; each later term is divided by x² again.
    BigInteger term = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x)), sum = term;
    for (int k = 1; term.signum() != 0; k++) {
      term = term.divide(square);
      BigInteger t = term.divide(BigInteger.valueOf(2 * k + 1));
      // Signs alternate: 1/x - 1/(3x³) + 1/(5x⁵) - ...
      sum = k % 2 == 0 ? sum.add(t) : sum.subtract(t);
    }
    return sum;
  }
}
