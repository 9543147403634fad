package DorreDor;

/**
 * The encrypting BlockCipherBase: its subclass runs the forward primitive in every mode, which is
 * what encryption needs in all four.
 */
abstract class WideBlockCipherBase extends BlockCipherBase {
  protected WideBlockCipherBase(byte[] iv, int blockSize, int feedback, int mode, int padding) {
    // true selects the encrypting direction of BlockCipherBase.
    super(true, iv, blockSize, feedback, mode, padding);
  }
}
