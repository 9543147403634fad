package DorreDor;

import java.nio.charset.StandardCharsets;

/**
 * Text encodings for form requests.
 */
public class EncodingUtil
{
  /** Mode of encode for application/x-www-form-urlencoded: a space becomes '+'. */
  public static final int FORM = 3;
  private static final String HEX = "0123456789ABCDEF";

  /**
   * Percent-encodes the UTF-8 bytes of s, keeping letters, digits and "-._~". In mode FORM a space
   * becomes '+', in any other mode "%20". null gives "".
   */
  public static String encode(int mode, String s)
  {
    StringBuilder sb = new StringBuilder();
    // Works on UTF-8 bytes, so a non-ASCII character becomes several escapes: "é" gives "%C3%A9".
    for (byte b : toByteString(s))
    {
      int c = b & 0xFF;
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || "-._~".indexOf(c) >= 0)
      {
        sb.append((char) c);
      }
      else if (c == ' ' && mode == FORM)
      {
        sb.append('+');
      }
      else
      {
        // A '+' in s lands here as "%2B", so it cannot be mistaken for an encoded space.
        sb.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
      }
    }
    return sb.toString();
  }

  /** The UTF-8 bytes of s; null gives no bytes. */
  public static byte[] toByteString(String s)
  {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
  }
}
