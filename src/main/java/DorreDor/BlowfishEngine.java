package DorreDor;

/** EightByteCipherCore under the name BlowfishCbcMode uses; setupKey is its expandKey. */
class BlowfishEngine extends EightByteCipherCore {
  static void setupKey(byte[] key, int[] p, int[] s0, int[] s1, int[] s2, int[] s3) {
    expandKey(key, p, s0, s1, s2, s3);
  }
}
