package DorreDor;

/** Sizes (in bits), mode, padding, key and IV of a symmetric cipher; subclasses make the transforms. */
public abstract class SymmetricCipherBase {
  protected SizeRange[] legalKeySizes, legalBlockSizes;
  protected int feedbackSize, blockSize, keySize, mode, padding;
  private byte[] key, iv;

  public SizeRange[] getLegalKeySizes() {
    // A copy, so callers cannot change the legal sizes.
    return legalKeySizes.clone();
  }

  public SizeRange[] getLegalBlockSizes() {
    return legalBlockSizes.clone();
  }

  public void setKeySize(int bits) throws CipherException {
    if (!KeySizeRules.isValid(legalKeySizes, bits)) KeySizeRules.rejectSize(legalKeySizes);
    keySize = bits;
    // A new size drops the old key; the next getKey generates one of the new size.
    key = null;
  }

  /** The key, generated on first use. */
  public byte[] getKey() throws CipherException {
    if (key == null) generateKey();
    // A copy, so changes made by the caller do not reach the stored key.
    return key.clone();
  }

  public void setKey(byte[] key) throws CipherException {
    // The size comes from the byte length: 16 bytes gives 128 bits.
    setKeySize(key.length * 8);
    this.key = key.clone();
  }

  public byte[] getIv() throws CipherException {
    if (iv == null) generateIv();
    return iv.clone();
  }

  public void setIv(byte[] iv) throws CipherException {
    // The IV must be exactly one block; a 128-bit block needs 16 bytes.
    if (iv.length * 8 != blockSize) throw new CipherException("The IV needs " + blockSize / 8 + " bytes.");
    this.iv = iv.clone();
  }

  public abstract void generateKey() throws CipherException;

  public abstract void generateIv() throws CipherException;

  public abstract CipherTransform createEncryptor(byte[] key, byte[] iv) throws CipherException;

  public abstract CipherTransform createDecryptor(byte[] key, byte[] iv) throws CipherException;
}
