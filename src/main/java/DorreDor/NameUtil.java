package DorreDor;

/**
 * Name comparison: column and algorithm names match whatever their case.
 */
public class NameUtil {
  public static boolean namesMatch(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean equalsIgnoreCase(String a, String b) {
    if (a == null || b == null) return a == b;
    return a.equalsIgnoreCase(b);
  }
}
