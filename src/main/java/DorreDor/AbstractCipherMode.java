package DorreDor;

/**
 * The encrypting BlockCipherBase for CBC and ECB: its subclass runs the inverse primitive in OFB
 * and CFB, which no encryptor can use, so those modes are refused. The hook is processBlock();
 * encryptIv and cbc are its names for multipleBlocks and reusable.
 */
abstract class AbstractCipherMode extends BlockCipherBase {
  protected boolean encryptIv, cbc;

  protected AbstractCipherMode(byte[] iv, int blockSize, int feedback, int mode, int padding) {
    super(true, iv, blockSize, feedback, chained(mode), padding);
  }

  /**
   * Evaluated as the super() argument, so OFB and CFB are refused before any base state is built.
   */
  private static int chained(int mode) {
    if (mode == OFB || mode == CFB) throw new IllegalArgumentException("Cipher mode " + mode + " is not supported.");
    return mode;
  }

  protected abstract void processBlock() throws Exception;

  @Override
  protected void transform() throws Exception {
    processBlock();
  }

  /**
   * Both flags stay false unless a subclass sets them.
   */
  @Override
  public boolean canTransformMultipleBlocks() {
    return encryptIv;
  }

  @Override
  public boolean canReuseTransform() {
    return cbc;
  }
}
