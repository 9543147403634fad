/*
 * Configures a symmetric cipher with 128-bit blocks and keys of 128 to 256 bits in 64-bit steps,
 * 256 by default. It creates encryptor and decryptor transforms that carry the current mode and
 * padding values.
 */
package DorreDor;

public class CipherSettings extends SymmetricCipherBase {
   public CipherSettings() {
      this.legalKeySizes = new SizeRange[]{new SizeRange(128, 256, 64)};
      this.legalBlockSizes = new SizeRange[]{new SizeRange(128, 128, 0)};
      this.feedbackSize = 128;
      this.blockSize = 128;
      this.keySize = 256;
      this.mode = 1;
      this.padding = 1;
   }

   @Override
   public void generateKey() throws CipherException {
      // The key length in bytes is keySize/8, so the default 256 gives 32 random bytes.
      this.setKey(RandomSource.nextBytes(this.keySize / 8));
   }

   @Override
   public void generateIv() throws CipherException {
      this.setIv(RandomSource.nextBytes(this.blockSize / 8));
   }

   @Override
   public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CipherException {
      return new CipherEncryptor(key, iv, this.mode, this.padding);
   }

   @Override
   public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CipherException {
      return new CipherDecryptor(key, iv, this.mode, this.padding);
   }
}
