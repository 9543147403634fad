package DorreDor;

import java.util.Hashtable;
import java.util.List;

/**
 * Connection-string and parameter-list helpers.
 */
public class ListUtil {
  /**
   * Parses "Key=Value;Key2='a;b';..." into key/value pairs. A value may be quoted with ' or " to
   * hold a ';'; a part without '=' is an error. Keys and values are returned as written.
   */
  public static Hashtable parseConnectionString(String text) throws DataException {
    Hashtable<String, String> result = new Hashtable<String, String>();
    int i = 0, n = text == null ? 0 : text.length();
    while (i < n) {
      int eq = text.indexOf('=', i), semi = text.indexOf(';', i);
      if (semi < 0) semi = n;
      if (eq < 0 || eq > semi) {
        if (text.substring(i, semi).trim().length() > 0)
          throw ErrorFactory.create("ConnectionString", "Invalid connection string: no '=' in \"{0}\".", new Object[] { text.substring(i, semi).trim() });
        i = semi + 1;
        continue;
      }
      String key = text.substring(i, eq).trim();
      int v = eq + 1;
      while (v < n && text.charAt(v) == ' ') v++;
      String value;
      if (v < n && (text.charAt(v) == '\'' || text.charAt(v) == '"')) {
        int close = text.indexOf(text.charAt(v), v + 1);
        if (close < 0)
          throw ErrorFactory.create("ConnectionString", "Invalid connection string: unclosed quote in the value of {0}.", new Object[] { key });
        value = text.substring(v + 1, close);
        semi = text.indexOf(';', close);
        if (semi < 0) semi = n;
      } else {
        value = text.substring(eq + 1, semi);
      }
      result.put(key, value);
      i = semi + 1;
    }
    return result;
  }

  /**
   * Finds a parameter by name, ignoring case and a leading '@' on either side.
   */
  public static ParameterEntry findByName(List<ParameterEntry> list, String name) {
    if (list == null || name == null) return null;
    String key = name.startsWith("@") ? name.substring(1) : name;
    for (ParameterEntry p : list) {
      String n = p.name != null && p.name.startsWith("@") ? p.name.substring(1) : p.name;
      if (key.equalsIgnoreCase(n)) return p;
    }
    return null;
  }
}
