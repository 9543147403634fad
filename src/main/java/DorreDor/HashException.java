package DorreDor;

/** A hash algorithm that is unknown or used out of turn. */
public class HashException extends Exception {
  /**
   * Thrown for an unknown algorithm name or for a key set after hashing has begun.
   */
  public HashException(String message) {
    super(message);
  }
}
