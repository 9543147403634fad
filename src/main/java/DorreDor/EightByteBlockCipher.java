/*
 * Block cipher transform over 8-byte blocks. Its key is expanded once at construction into 18
 * subkeys and four 256-entry tables, which are reused for every block.
 */
package DorreDor;

class EightByteBlockCipher extends BlockCipherBase {
   private int[] subKeys = new int[18];
   private int[] sbox0 = new int[256];
   private int[] sbox1 = new int[256];
   private int[] sbox2 = new int[256];
   private int[] sbox3 = new int[256];

   EightByteBlockCipher(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 8, 8, mode, padding);
      EightByteCipherCore.expandKey(key, this.subKeys, this.sbox0, this.sbox1, this.sbox2, this.sbox3);
      this.multipleBlocks = true;
      this.reusable = true;
   }

   @Override
   protected void transform() throws Exception {
      // Only mode values 3 and 4 encrypt; every other mode value decrypts the current block.
      if (this.mode != 4 && this.mode != 3) {
         EightByteCipherCore.decryptBlock(this.block, this.subKeys, this.sbox0, this.sbox1, this.sbox2, this.sbox3);
      } else {
         EightByteCipherCore.encryptBlock(this.block, this.subKeys, this.sbox0, this.sbox1, this.sbox2, this.sbox3);
      }

   }
}
