package DorreDor;

/**
 * Emptiness tests for the protocol and parameter code; the same tests as StringUtil.
 */
public class TextUtil {
  public static boolean isEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNullOrEmpty(String s) {
    return isEmpty(s);
  }
}
