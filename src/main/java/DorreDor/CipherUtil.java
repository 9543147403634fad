package DorreDor;

/** XteaCipher's standard variant (32 rounds) under the names BlockDecryptor uses. */
class CipherUtil {
  static void expandKey(byte[] key, int[] keyState) {
    XteaCipher.loadKey(key, keyState);
  }

  static void decrypt(byte[] block, int[] keyState) {
    XteaCipher.decipher(block, keyState, 32, 1);
  }
}
