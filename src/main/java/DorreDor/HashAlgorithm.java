package DorreDor;

/** A hash that may take a key. */
public abstract class HashAlgorithm extends KeyedHashAlgorithm {
  /**
   * Null while there is no key; HashAlgorithmBase copies the HMAC's key here.
   */
  protected byte[] keyValue;

  public abstract void setKey(byte[] key) throws HashException;
}
