package DorreDor;

/**
 * Extends {@link DorreDor.BlockTransform} and decrypts
 * its blocks.
 */
class BlockDecryptor extends BlockTransform
{
  /** Holds the keystate of the decryption cipher. */
  private int keyState[] = new int[4];

  /**
   * Creates a Decryption Cipher from the key and the data buffer.
   * 
   * @param binenckey
   *          the key bytes.
   * @param data
   *          the data buffer.
   * @param offset
   *          offset in the data buffer.
   * @param numbytes
   *          amount of bytes to process.
   */
  BlockDecryptor(byte[] binenckey, byte[] data, int offset, int numbytes)
  {
    // The buffer length is passed for both size arguments; only offset and numbytes limit the
    // range processed.
    super(data, data.length, data.length, offset, numbytes);
    // The key is expanded into keyState once here and reused for every block.
    XteaCipher.loadKey(binenckey, keyState);
    active = true;
    buffered = true;
  }

  /**
   * Decrypt Block.
   */
  @Override
  protected void decryptBlock() throws Exception
  {
    // Each block is decrypted in place in the block buffer.
    XteaCipher.decipher(block, keyState, 32, 1);
  }
}
