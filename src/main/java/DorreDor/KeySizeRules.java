package DorreDor;

import java.util.Arrays;

/** Checks a size against the legal ranges. */
class KeySizeRules {
  static boolean isValid(SizeRange[] ranges, int size) {
    // Null ranges, or no range containing the size, mean the size is not valid.
    if (ranges != null) for (SizeRange r : ranges) if (r.contains(size)) return true;
    return false;
  }

  static void rejectSize(SizeRange[] ranges) throws KeySizeException {
    // Always throws; it never returns normally.
    throw new KeySizeException("The size is not legal; legal sizes are " + Arrays.toString(ranges) + ".");
  }
}
