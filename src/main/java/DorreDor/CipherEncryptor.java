package DorreDor;

/** AES encryption in any mode: SixteenByteBlockCipher under the name CipherSettings uses. */
class CipherEncryptor extends SixteenByteBlockCipher {
  CipherEncryptor(byte[] key, byte[] iv, int mode, int padding) {
    // Takes SixteenByteBlockCipher's key, IV, mode and padding handling unchanged.
    super(key, iv, mode, padding);
  }
}
