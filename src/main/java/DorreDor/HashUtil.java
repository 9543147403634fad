package DorreDor;

/** The plain hashes HmacBase builds on. */
class HashUtil {
  static KeyedHashAlgorithm create(String algorithm) throws HashException {
    // A null key gives the plain hash; only SHA1 and MD5 are accepted.
    return new HashAlgorithmBase(algorithm, null);
  }

  static int getHashSize(KeyedHashAlgorithm hash) {
    return hash.hashSizeValue;
  }

  static byte[] getHash(KeyedHashAlgorithm hash) {
    return hash.getHash();
  }
}
