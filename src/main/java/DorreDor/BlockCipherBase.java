package DorreDor;

import java.util.Arrays;

/**
 * Runs a block primitive over data in mode CBC (1), ECB (2), OFB (3) or CFB (4), with PKCS7
 * padding (1) or none. The hook transform() turns {@code block} in place. Encrypting takes the
 * forward primitive in every mode; decrypting takes the inverse one in CBC and ECB and the forward
 * one in OFB and CFB, which need no other. This base, as its subclass shows, decrypts.
 */
public abstract class BlockCipherBase implements CipherTransform {
  public static final int CBC = 1, ECB = 2, OFB = 3, CFB = 4, PKCS7 = 1;

  protected byte[] block;
  protected int mode;
  protected boolean multipleBlocks, reusable;
  private final boolean encrypting;
  private final int size, padding;
  private final byte[] iv, register;
  private byte[] held = new byte[0];
  private boolean finished;

  protected BlockCipherBase(byte[] iv, int blockSize, int feedback, int mode, int padding) {
    this(false, iv, blockSize, feedback, mode, padding);
  }

  BlockCipherBase(boolean encrypting, byte[] iv, int blockSize, int feedback, int mode, int padding) {
    // Only mode codes 1 to 4 are accepted, and feedback must equal the block size.
    if (mode < CBC || mode > CFB) throw new IllegalArgumentException("Cipher mode " + mode + " is not supported.");
    if (feedback != blockSize) throw new IllegalArgumentException("Feedback size " + feedback + " is not supported.");
    // ECB needs no IV; other modes need at least blockSize IV bytes, and any extra bytes are
    // ignored.
    if (mode != ECB && (iv == null || iv.length < blockSize)) throw new IllegalArgumentException("The IV needs " + blockSize + " bytes.");
    this.encrypting = encrypting;
    this.mode = mode;
    this.padding = padding;
    this.size = blockSize;
    this.block = new byte[blockSize];
    // The IV is kept to reset the register after each final call of a reusable transform.
    this.iv = mode == ECB ? null : Arrays.copyOf(iv, blockSize);
    this.register = mode == ECB ? null : this.iv.clone();
  }

  protected abstract void transform() throws Exception;

  public boolean canTransformMultipleBlocks() {
    return multipleBlocks;
  }

  public boolean canReuseTransform() {
    return reusable;
  }

  @Override
  public int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) throws CipherException {
    if (finished) throw new CipherException("The transform cannot be reused.");
    // Input must be whole blocks, and more than one block only when the subclass allows it.
    if (len % size != 0 || len > size && !canTransformMultipleBlocks())
      throw new CipherException("Length " + len + " is not one block or whole blocks.");
    // Only PKCS7 decryption holds back data; every other case is transformed at once.
    if (encrypting || padding != PKCS7) return run(in, off, len, out, outOff);
    // The last block may end in padding: it waits for the next call.
    byte[] data = join(in, off, len);
    // Everything but the last block is decrypted now: with 16-byte blocks, 32 bytes give 16 out
    // and 16 held.
    int n = Math.max(0, data.length - size);
    held = Arrays.copyOfRange(data, n, data.length);
    return run(data, 0, n, out, outOff);
  }

  @Override
  public byte[] transformFinalBlock(byte[] in, int off, int len) throws CipherException {
    if (finished) throw new CipherException("The transform cannot be reused.");
    byte[] data = join(in, off, len);
    held = new byte[0];
    if (encrypting && padding == PKCS7) {
      // PKCS7 always adds 1 to size bytes; a 16-byte message with 16-byte blocks gains a full
      // block of value 16.
      int pad = size - data.length % size;
      data = Arrays.copyOf(data, data.length + pad);
      Arrays.fill(data, data.length - pad, data.length, (byte) pad);
    }
    // CBC, ECB and PKCS7 decryption need whole blocks; OFB and CFB without padding take any
    // length, with a partial last block.
    if (data.length % (padding == PKCS7 && !encrypting || mode <= ECB ? size : 1) != 0)
      throw new CipherException("Length " + data.length + " is not whole blocks.");
    byte[] out = new byte[data.length];
    run(data, 0, data.length, out, 0);
    if (padding == PKCS7 && !encrypting) {
      int pad = out.length == 0 ? 0 : out[out.length - 1] & 255;
      // Every padding byte must equal the count; a mismatch sets pad to 0, which fails below.
      // Empty output fails too.
      for (int i = 1; i <= pad && pad <= size; i++) if (out[out.length - i] != pad) pad = 0;
      if (pad < 1 || pad > size) throw new CipherException("Padding is invalid.");
      out = Arrays.copyOf(out, out.length - pad);
    }
    // A reusable transform starts the next message from the IV again; otherwise any further call
    // throws.
    if (canReuseTransform()) {
      if (iv != null) System.arraycopy(iv, 0, register, 0, size);
    } else {
      finished = true;
    }
    return out;
  }

  private byte[] join(byte[] in, int off, int len) {
    byte[] data = Arrays.copyOf(held, held.length + len);
    System.arraycopy(in, off, data, held.length, len);
    return data;
  }

  private int run(byte[] in, int off, int len, byte[] out, int outOff) throws CipherException {
    try {
      for (int done = 0; done < len; done += size) {
        int n = Math.min(size, len - done);
        // A copy is taken because in and out may be the same buffer, as in BlockTransform's
        // in-place run.
        byte[] seg = Arrays.copyOfRange(in, off + done, off + done + n);
        if (mode <= ECB) {
          // Here seg is always a full block, since CBC and ECB only get whole blocks.
          System.arraycopy(seg, 0, block, 0, size);
          if (mode == CBC && encrypting) xor(block, register, size);
          transform();
          if (mode == CBC && !encrypting) xor(block, register, size);
          // The CBC register takes the ciphertext block: the output when encrypting, the input
          // when decrypting.
          if (mode == CBC) System.arraycopy(encrypting ? block : seg, 0, register, 0, size);
          System.arraycopy(block, 0, out, outOff + done, size);
        } else {
          // OFB and CFB: the forward primitive makes the key stream from the register.
          System.arraycopy(register, 0, block, 0, size);
          transform();
          byte[] x = seg.clone();
          xor(x, block, n);
          System.arraycopy(x, 0, out, outOff + done, n);
          // A partial block is always the last one, so the register is left as it is.
          if (n < size) break;
          // OFB feeds back the key stream and CFB the ciphertext.
          System.arraycopy(mode == OFB ? block : encrypting ? x : seg, 0, register, 0, size);
        }
      }
    } catch (RuntimeException | CipherException e) {
      // Runtime and cipher exceptions pass unchanged; other checked exceptions from transform are
      // wrapped below.
      throw e;
    } catch (Exception e) {
      throw new CipherException(CryptoException.describe(e));
    }
    return len;
  }

  private static void xor(byte[] a, byte[] b, int n) {
    for (int i = 0; i < n; i++) a[i] ^= b[i];
  }
}
