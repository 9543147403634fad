package DorreDor;

/**
 * AES: the key schedule and one 16-byte block each way. The S-boxes are computed from inverses in
 * GF(2^8); decryption is the equivalent inverse cipher over its own schedule.
 */
class SixteenByteCipherCore {
  private static final int[] SBOX = new int[256], INVERSE = new int[256];

  static {
    for (int x = 0; x < 256; x++) {
      int inv = 0;
      // Searches for the multiplicative inverse by trial; x = 0 has none and keeps inv 0.
      for (int y = 1; x != 0 && inv == 0; y++) if (mul(x, y) == 1) inv = y;
      int s = inv;
      // Affine step: XOR of inv with its rotations left by 1 to 4 bits, kept to 8 bits.
      for (int i = 1; i < 5; i++) s ^= (inv << i | inv >>> 8 - i) & 255;
      SBOX[x] = s ^ 0x63;
      // SBOX is a permutation, so this fills every INVERSE entry exactly once.
      INVERSE[s ^ 0x63] = x;
    }
  }

  /**
   * Fills roundKeys with the encryption schedule and inverseKeys with the decryption one (64 words
   * each at most) and returns the rounds: 10, 12 or 14 for 16, 24 or 32 key bytes.
   */
  static int expandKey(byte[] key, int[] roundKeys, int[] inverseKeys) {
    int nk = key.length / 4;
    // The % 8 test rejects 20 and 28 bytes, which the nk bounds alone would let through.
    if (key.length % 8 != 0 || nk < 4 || nk > 8) throw new IllegalArgumentException("AES keys have 16, 24 or 32 bytes.");
    int rounds = nk + 6, rcon = 1;
    for (int i = 0; i < 4 * (rounds + 1); i++) {
      if (i < nk) {
        roundKeys[i] = (key[4 * i] & 255) << 24 | (key[4 * i + 1] & 255) << 16 | (key[4 * i + 2] & 255) << 8 | key[4 * i + 3] & 255;
        continue;
      }
      int t = roundKeys[i - 1];
      if (i % nk == 0) {
        // Every nk words, rotate one byte left, substitute, and XOR the round constant into the
        // top byte.
        t = sub(t << 8 | t >>> 24) ^ rcon << 24;
        // rcon doubles in GF(2^8): 1, 2, 4 ... 0x80, then 0x1b.
        rcon = mul(rcon, 2);
      } else if (nk > 6 && i % nk == 4) {
        t = sub(t);
      }
      roundKeys[i] = roundKeys[i - nk] ^ t;
    }
    for (int r = 0; r <= rounds; r++) {
      for (int c = 0; c < 4; c++) {
        // The round keys are taken in reverse order. The inner ones go through InvMixColumns, as
        // the equivalent inverse cipher needs; the first and last are used as they are.
        int w = roundKeys[4 * (rounds - r) + c];
        inverseKeys[4 * r + c] = r == 0 || r == rounds ? w : mix(w, true);
      }
    }
    return rounds;
  }

  static void processBlock(byte[] block, int[] roundKeys, int rounds) {
    run(block, roundKeys, rounds, false);
  }

  static void decryptBlock(byte[] block, int[] inverseKeys, int rounds) {
    run(block, inverseKeys, rounds, true);
  }

  private static void run(byte[] b, int[] k, int rounds, boolean inv) {
    int[] box = inv ? INVERSE : SBOX, s = new int[16];
    // The first AddRoundKey. Byte i meets byte i % 4 of word i / 4, counted from the high end.
    for (int i = 0; i < 16; i++) s[i] = (b[i] ^ k[i / 4] >>> 24 - 8 * (i % 4)) & 255;
    for (int r = 1; r <= rounds; r++) {
      int[] t = new int[16];
      // SubBytes and ShiftRows: row i%4 turns left (right when decrypting) by its number.
      for (int i = 0; i < 16; i++) t[i] = box[s[i % 4 + 4 * ((i / 4 + (inv ? 4 - i % 4 : i % 4)) % 4)]];
      for (int c = 0; c < 4; c++) {
        int w = t[4 * c] << 24 | t[4 * c + 1] << 16 | t[4 * c + 2] << 8 | t[4 * c + 3];
        // The last round skips MixColumns, on both sides.
        if (r < rounds) w = mix(w, inv);
        w ^= k[4 * r + c];
        for (int j = 0; j < 4; j++) t[4 * c + j] = w >>> 24 - 8 * j & 255;
      }
      s = t;
    }
    for (int i = 0; i < 16; i++) b[i] = (byte) s[i];
  }

  /** MixColumns (or its inverse) of one column held as a big-endian word. */
  private static int mix(int w, boolean inv) {
    int[] m = inv ? new int[] {14, 11, 13, 9} : new int[] {2, 3, 1, 1};
    int out = 0;
    for (int i = 0; i < 4; i++) {
      int v = 0;
      // Output byte i is the sum of m[j] times byte (i + j) % 4, which builds the circulant matrix
      // from one row.
      for (int j = 0; j < 4; j++) v ^= mul(m[j], w >>> 24 - 8 * ((i + j) % 4) & 255);
      out = out << 8 | v;
    }
    return out;
  }

  private static int sub(int w) {
    return SBOX[w >>> 24] << 24 | SBOX[w >>> 16 & 255] << 16 | SBOX[w >>> 8 & 255] << 8 | SBOX[w & 255];
  }

  private static int mul(int a, int b) {
    int r = 0;
    // Shift-and-add multiply. When a passes 8 bits, XOR with 0x11b reduces it by the AES
    // polynomial.
    for (; b != 0; b >>= 1, a = a << 1 ^ ((a & 0x80) != 0 ? 0x11b : 0)) if ((b & 1) != 0) r ^= a;
    return r;
  }
}
