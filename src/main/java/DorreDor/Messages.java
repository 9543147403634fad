package DorreDor;

/** Message texts (protocol server, ErrorFactory); {n} is the n-th argument (unlike MessageFormat, quotes stay). */
public class Messages {
  public static String get(String fmt, Object... args) {
    String s = fmt;
    for (int i = 0; args != null && i < args.length; i++) s = s.replace("{" + i + "}", String.valueOf(args[i]));
    return s;
  }
}
