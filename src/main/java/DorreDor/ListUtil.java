package DorreDor;

import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Connection-string and parameter-list helpers. */
public class ListUtil {
  /**
   * Matches either key=value up to ';' or the end, or an empty part. Quoted values may hold ';'.
   */
  private static final Pattern PAIR = Pattern.compile("\\s*([^=;]*?)\\s*=\\s*('[^']*'|\"[^\"]*\"|[^;]*?)\\s*(?:;|$)|\\s*(?:;|$)");

  /**
   * Parses "Key=Value;Key2='a;b';..." into key/value pairs; a value quoted with ' or " may hold
   * a ';'. A part without '=' is an error.
   */
  public static Hashtable parseConnectionString(String text) throws DataException {
    Hashtable<String, String> result = new Hashtable<String, String>();
    Matcher m = PAIR.matcher(text);
    for (int at = 0; at < text.length(); at = m.end()) {
      // The match must start where the last one ended, so a part without '=' fails instead of
      // being skipped.
      if (!m.find(at) || m.start() != at)
        throw ErrorFactory.create("ConnectionString", "Invalid connection string: no '=' in \"{0}\".", new Object[] { text.substring(at).split(";")[0] });
      String v = m.group(2);
      // Empty parts leave group 2 null and add nothing. A later duplicate key replaces an earlier
      // one, and only the outer quotes are removed.
      if (v != null) result.put(m.group(1), v.matches("'.*'|\".*\"") ? v.substring(1, v.length() - 1) : v);
    }
    return result;
  }

  /** Finds a parameter by name, ignoring case and a leading '@' on either side. */
  public static ParameterEntry findByName(List<ParameterEntry> list, String name) {
    for (int i = 0; list != null && name != null && i < list.size(); i++)
      if (list.get(i).name.replaceFirst("^@", "").equalsIgnoreCase(name.replaceFirst("^@", ""))) return list.get(i);
    return null;
  }
}
