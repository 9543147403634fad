package DorreDor;

/**
 * A hash fed in pieces (transformBlock, then transformFinalBlock) or at once (computeHash). Despite
 * the name it is the plain hash; HashAlgorithm adds the key.
 */
public abstract class KeyedHashAlgorithm {
  protected int hashSizeValue;
  protected byte[] hashValue;

  /** The hash of the last finished data. */
  public byte[] getHash() {
    // Returns a copy, so callers cannot alter the stored hash; it is null before any hash is
    // finished.
    return hashValue == null ? null : hashValue.clone();
  }

  public byte[] computeHash(byte[] data) throws HashException {
    // Resets on both sides, so earlier piecewise input is discarded and the object is ready for
    // reuse afterwards.
    reset();
    hashCore(data, 0, data.length);
    // Cloned because hashFinal's array may also be kept in hashValue.
    byte[] hash = hashFinal().clone();
    reset();
    return hash;
  }

  /** Hashes the bytes and copies them to out when it is given. */
  public int transformBlock(byte[] in, int off, int len, byte[] out, int outOff) throws HashException {
    hashCore(in, off, len);
    // The input is passed through unchanged, and the return value is always len.
    if (out != null) System.arraycopy(in, off, out, outOff, len);
    return len;
  }

  /** Hashes the last bytes, finishes the hash and starts afresh; returns a copy of the bytes. */
  public byte[] transformFinalBlock(byte[] in, int off, int len) throws HashException {
    hashCore(in, off, len);
    // The result is read back only through getHash.
    hashFinal();
    reset();
    byte[] copy = new byte[len];
    System.arraycopy(in, off, copy, 0, len);
    return copy;
  }

  public abstract void reset() throws HashException;

  protected abstract void hashCore(byte[] data, int off, int len) throws HashException;

  /** Finishes the hash, leaves it in hashValue and returns it. */
  protected abstract byte[] hashFinal() throws HashException;
}
