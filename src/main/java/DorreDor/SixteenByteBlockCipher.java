/*
 * Block cipher transform over 16-byte blocks. The round count comes from key expansion and
 * replaces the initial 10.
 */
package DorreDor;

class SixteenByteBlockCipher extends WideBlockCipherBase {
   private int[] roundKeys = new int[64];
   private int rounds = 10;

   SixteenByteBlockCipher(byte[] key, byte[] iv, int mode, int padding) {
      super(iv, 16, 16, mode, padding);
      this.rounds = SixteenByteCipherCore.expandKey(key, this.roundKeys, new int[64]);
      this.multipleBlocks = true;
      this.reusable = true;
   }

   @Override
   protected void transform() throws Exception {
      // The same processBlock call runs whatever the mode.
      SixteenByteCipherCore.processBlock(this.block, this.roundKeys, this.rounds);
   }
}
