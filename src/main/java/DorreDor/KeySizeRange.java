package DorreDor;

/** SizeRange under the name SizedKeyHolder uses. */
public class KeySizeRange extends SizeRange {
  public KeySizeRange(int min, int max, int skip) {
    // min, max and skip are passed unchanged to SizeRange.
    super(min, max, skip);
  }
}
