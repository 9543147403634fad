package DorreDor;

/**
 * SHA1 or MD5 by name, written here; with a key it is the HMAC over that hash (HmacBase).
 */
public class HashAlgorithmBase extends HashAlgorithm {
  private static final int[] MD5_SHIFT = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
  private static final int[] MD5_SINE = new int[64];

  static {
    // MD5's constants are floor(|sin(i+1)| * 2^32). The cast goes through long so that values
    // above 2^31 wrap into int.
    for (int i = 0; i < 64; i++) MD5_SINE[i] = (int) (long) Math.floor(Math.abs(StrictMath.sin(i + 1)) * 4294967296.0);
  }

  private final String algorithm;
  private final boolean sha1;
  private final int[] state;
  private final byte[] buffer = new byte[64];
  private long length;
  private boolean started;
  private HmacBase hmac;

  public HashAlgorithmBase(String algorithm, byte[] key) throws HashException {
    this.sha1 = NameUtil.equalsIgnoreCase(algorithm, "SHA1");
    if (!sha1 && !NameUtil.equalsIgnoreCase(algorithm, "MD5")) throw new HashException("Hash algorithm " + algorithm + " is not supported.");
    this.algorithm = algorithm;
    // Four state words for MD5, five for SHA1; hashSizeValue is in bits.
    this.state = new int[sha1 ? 5 : 4];
    this.hashSizeValue = sha1 ? 160 : 128;
    // reset must run before setKey, because it clears started, which setKey checks.
    reset();
    setKey(key);
  }

  /** A key makes this the HMAC over the hash; null makes it the plain hash. */
  @Override
  public void setKey(byte[] key) throws HashException {
    // The key cannot change mid-stream, since data already hashed went under the old key.
    if (started) throw new HashException("Cannot set key once hashing has begun.");
    hmac = key == null ? null : new HmacBase(algorithm, key) {};
    keyValue = hmac == null ? null : hmac.keyValue;
  }

  @Override
  public void reset() throws HashException {
    // MD5 uses the first four words and SHA1 all five; the shared four have the same starting
    // values.
    int[] initial = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
    System.arraycopy(initial, 0, state, 0, state.length);
    length = 0;
    started = false;
    if (hmac != null) hmac.reset();
  }

  @Override
  protected void hashCore(byte[] data, int off, int len) throws HashException {
    started = true;
    if (hmac != null) hmac.hashCore(data, off, len);
    else update(data, off, len);
  }

  @Override
  protected byte[] hashFinal() throws HashException {
    // With a key, the HMAC's result is returned and the plain state is not used.
    if (hmac != null) return hashValue = hmac.hashFinal().clone();
    // 0x80, zeros up to 56 bytes into a block, then the length in bits (big-endian for SHA1).
    long bits = length << 3;
    // Pads so that length + n is 56 mod 64. For example, length 0 gives n = 56, length 55 gives n
    // = 1, and length 56 gives n = 64.
    int n = (int) ((119 - (length & 63)) % 64) + 1;
    byte[] pad = new byte[n + 8];
    pad[0] = (byte) 0x80;
    // The bit count is written little-endian for MD5 and big-endian for SHA1.
    for (int i = 0; i < 8; i++) pad[n + i] = (byte) (bits >>> (sha1 ? 56 - 8 * i : 8 * i));
    update(pad, 0, pad.length);
    byte[] out = new byte[4 * state.length];
    for (int i = 0; i < out.length; i++) out[i] = (byte) (state[i / 4] >>> (sha1 ? 24 - 8 * (i % 4) : 8 * (i % 4)));
    return hashValue = out;
  }

  private void update(byte[] data, int off, int len) {
    for (int i = 0; i < len; i++) {
      // length counts every byte fed in; its low six bits index the block buffer, and each full
      // block is compressed.
      buffer[(int) (length++ & 63)] = data[off + i];
      if ((length & 63) == 0) compress();
    }
  }

  private void compress() {
    int[] w = new int[80];
    for (int i = 0; i < 16; i++) {
      // w starts at zero, so |= builds each word: little-endian for MD5, big-endian for SHA1.
      for (int j = 0; j < 4; j++) w[i] |= (buffer[4 * i + j] & 255) << (sha1 ? 24 - 8 * j : 8 * j);
    }
    int a = state[0], b = state[1], c = state[2], d = state[3];
    if (sha1) {
      int e = state[4];
      for (int i = 16; i < 80; i++) w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
      for (int i = 0; i < 80; i++) {
        int f = i < 20 ? (b & c | ~b & d) + 0x5A827999 : i < 40 ? (b ^ c ^ d) + 0x6ED9EBA1
            : i < 60 ? (b & c | b & d | c & d) + 0x8F1BBCDC : (b ^ c ^ d) + 0xCA62C1D6;
        int t = Integer.rotateLeft(a, 5) + f + e + w[i];
        e = d;
        d = c;
        c = Integer.rotateLeft(b, 30);
        b = a;
        a = t;
      }
      state[4] += e;
    } else {
      for (int i = 0; i < 64; i++) {
        int q = i / 16;
        int f = q == 0 ? b & c | ~b & d : q == 1 ? d & b | ~d & c : q == 2 ? b ^ c ^ d : c ^ (b | ~d);
        int g = q == 0 ? i : q == 1 ? (5 * i + 1) % 16 : q == 2 ? (3 * i + 5) % 16 : 7 * i % 16;
        int t = d;
        d = c;
        c = b;
        // b gains the rotated sum while the others shift round, so (a, b, c, d) becomes (d, new b,
        // b, c).
        b += Integer.rotateLeft(a + f + MD5_SINE[i] + w[g], MD5_SHIFT[4 * q + i % 4]);
        a = t;
      }
    }
    // The block's result is added into the running state, mod 2^32.
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }
}
