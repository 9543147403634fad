package DorreDor;

/**
 * The decrypting BlockCipherBase bound to a range of one buffer, 8-byte blocks in ECB without
 * padding; run() decrypts the range in place. The hook is decryptBlock(); active and buffered are
 * its names for multipleBlocks and reusable.
 */
abstract class BlockTransform extends BlockCipherBase {
  protected boolean active, buffered;
  private final byte[] data;
  private final int offset, count;

  /** The range must lie within the input and the output length (the same buffer). */
  protected BlockTransform(byte[] data, int inLength, int outLength, int offset, int count) {
    // Decrypting, no IV, 8-byte blocks, ECB, no padding.
    super(false, null, 8, 8, ECB, 0);
    // The range must fit the smallest of the input length, the output length and the array.
    if (offset < 0 || count < 0 || offset + count > Math.min(Math.min(inLength, outLength), data.length))
      throw new IllegalArgumentException("The range " + offset + "+" + count + " is outside the buffer.");
    this.data = data;
    this.offset = offset;
    this.count = count;
  }

  protected abstract void decryptBlock() throws Exception;

  @Override
  protected void transform() throws Exception {
    decryptBlock();
  }

  @Override
  public boolean canTransformMultipleBlocks() {
    return active;
  }

  @Override
  public boolean canReuseTransform() {
    return buffered;
  }

  public void run() throws CipherException {
    // The range is decrypted in place. count must be a multiple of 8, and more than 8 only when
    // active is set, or transformBlock throws.
    transformBlock(data, offset, count, data, offset);
  }
}
