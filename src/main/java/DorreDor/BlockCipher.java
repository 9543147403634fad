package DorreDor;

/**
 * Base of the ciphers made of static block functions (XteaCipher): run() drives such functions
 * over a whole message through BlockCipherBase.
 */
public class BlockCipher {
  public interface Primitive {
    void apply(byte[] block) throws Exception;
  }

  public static byte[] run(boolean encrypt, Primitive forward, Primitive inverse, byte[] iv, int blockSize,
      int mode, int padding, byte[] data) throws CipherException {
    // Decrypting in OFB and CFB also takes the forward function, since it only makes the key
    // stream.
    BlockCipherBase t = new BlockCipherBase(encrypt, iv, blockSize, blockSize, mode, padding) {
      @Override
      protected void transform() throws Exception {
        (encrypt || mode >= OFB ? forward : inverse).apply(block);
      }
    };
    // The whole message is one final call, which adds or checks the padding; the transform is not
    // reused.
    return t.transformFinalBlock(data, 0, data.length);
  }
}
