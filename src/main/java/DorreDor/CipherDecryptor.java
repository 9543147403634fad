package DorreDor;

/** AES decryption: the inverse cipher in CBC and ECB, the forward one in OFB and CFB. */
class CipherDecryptor extends BlockCipherBase {
  private final int[] roundKeys = new int[64], inverseKeys = new int[64];
  private final int rounds;

  CipherDecryptor(byte[] key, byte[] iv, int mode, int padding) {
    // 16-byte blocks with the same feedback size; this constructor makes the base decrypt.
    super(iv, 16, 16, mode, padding);
    // Fills the forward and inverse schedules; the result is the round count both use.
    this.rounds = SixteenByteCipherCore.expandKey(key, this.roundKeys, this.inverseKeys);
    this.multipleBlocks = true;
    this.reusable = true;
  }

  @Override
  protected void transform() {
    if (this.mode == OFB || this.mode == CFB) {
      SixteenByteCipherCore.processBlock(this.block, this.roundKeys, this.rounds);
    } else {
      SixteenByteCipherCore.decryptBlock(this.block, this.inverseKeys, this.rounds);
    }
  }
}
