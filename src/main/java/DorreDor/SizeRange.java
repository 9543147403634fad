package DorreDor;

/** Legal sizes in bits: min to max in steps of skip (skip 0 when min is max). */
public class SizeRange {
  public final int min, max, skip;

  public SizeRange(int min, int max, int skip) {
    this.min = min;
    this.max = max;
    this.skip = skip;
  }

  boolean contains(int size) {
    // With skip 0 every size from min to max passes. For 128-256 step 64, only 128, 192 and 256
    // pass.
    return size >= min && size <= max && (skip == 0 || (size - min) % skip == 0);
  }

  @Override
  public String toString() {
    return skip == 0 ? String.valueOf(min) : min + "-" + max + " step " + skip;
  }
}
