package DorreDor;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * String helpers shared by the engine and the OData operations.
 */
public class StringUtil {
  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  /**
   * "true", "yes", "on" and "1" are true; "false", "no", "off" and "0" are false, whatever their
   * case; anything else gives the default.
   */
  public static boolean toBoolean(String s, boolean dflt) {
    if (s == null) return dflt;
    // Trimmed and lower-cased first, so " YES " is true.
    String v = s.trim().toLowerCase();
    if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) return true;
    if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) return false;
    return dflt;
  }

  public static double toDouble(String s, double dflt) {
    if (!isNumeric(s)) return dflt;
    // isNumeric has already vetted the form, so this parse cannot fail; "1e3" gives 1000.0.
    return Double.parseDouble(s.trim());
  }

  public static int toInt(String s) {
    // Throws NumberFormatException for non-integer text and NullPointerException for null; there
    // is no default.
    return Integer.parseInt(s.trim());
  }

  public static boolean isNumeric(String s) {
    // Accepts 12, -3.5, .5, 7. and 1e-3. Rejects hex, NaN and Infinity.
    return s != null && s.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
  }

  /**
   * Splits on a literal separator and trims each part; empty parts are kept, so lists that are
   * read side by side stay aligned. Null gives an empty array.
   */
  public static String[] split(String s, String sep) {
    List<String> parts = new ArrayList<String>();
    if (s == null) return new String[0];
    int start = 0, at;
    while ((at = s.indexOf(sep, start)) >= 0) {
      parts.add(s.substring(start, at).trim());
      // Resume after the separator. "a,,b" split on "," gives "a", "", "b".
      start = at + sep.length();
    }
    // The text after the last separator always makes a part, so "" gives one empty part.
    parts.add(s.substring(start).trim());
    return parts.toArray(new String[0]);
  }

  public static String replace(String s, String from, String to) {
    return s == null ? null : s.replace(from, to);
  }

  /**
   * Encodes a value for a URL path segment or query value (EncodingUtil.encode); spaces become %20.
   */
  public static String urlEncode(String s) {
    return EncodingUtil.encode(0, s);
  }

  public static String xmlEncode(String s) {
    if (s == null) return "";
    StringBuilder b = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&apos;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  /**
   * Returns the value as a quoted JSON string literal; null gives the JSON null.
   */
  public static String toJsonString(String s) {
    return s == null ? "null" : JSONObject.quote(s);
  }

  /**
   * Reformats a date, time or timestamp. An empty input format reads ISO-8601 forms (with or
   * without an offset, 'T' or a space) and JDBC's date and time forms; a value without an offset
   * is taken as UTC. The output format follows SimpleDateFormat letters, with "zzz" written as
   * the numeric offset (+00:00).
   */
  public static String formatDate(String value, String inFmt, String outFmt) throws DataException {
    if (isNullOrEmpty(value)) return value;
    OffsetDateTime t = null;
    String v = value.trim();
    try {
      if (!isNullOrEmpty(inFmt)) {
        SimpleDateFormat in = new SimpleDateFormat(inFmt);
        // Read in UTC so the parsed instant is not shifted by the JVM's default zone.
        in.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        t = in.parse(v).toInstant().atOffset(ZoneOffset.UTC);
      } else if (v.matches("\\d{4}-\\d{2}-\\d{2}")) {
        t = LocalDate.parse(v).atStartOfDay().atOffset(ZoneOffset.UTC);
      } else if (v.matches("\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?")) {
        // LocalTime.parse needs two-digit hours, so "9:05" becomes "09:05". The time is placed on
        // the epoch day in UTC.
        t = LocalTime.parse(v.length() < 8 && v.indexOf(':') == 1 ? "0" + v : v).atDate(LocalDate.of(1970, 1, 1)).atOffset(ZoneOffset.UTC);
      } else {
        // A space between the date and the time is read as 'T'. Text without an offset fails the
        // first parse and is taken as UTC.
        String iso = v.replace(' ', 'T');
        try {
          t = OffsetDateTime.parse(iso);
        } catch (DateTimeParseException e) {
          t = LocalDateTime.parse(iso).atOffset(ZoneOffset.UTC);
        }
      }
    } catch (Exception e) {
      // A failure in any branch reports the value as it was given.
      throw ErrorFactory.create("formatDate", "Invalid date value: {0}", new Object[] { value });
    }
    // In java.time, "xxx" writes +00:00, while "zzz" would write a zone name.
    String pattern = outFmt.replace("zzz", "xxx");
    return t.format(DateTimeFormatter.ofPattern(pattern));
  }

  /**
   * Copies settings into target; a name target already holds is replaced only with overwrite.
   */
  public static void loadProperties(java.util.Properties settings, PropertyBag target, boolean overwrite) {
    // A null from target.get counts as absent, so the name is filled even without overwrite.
    for (String name : settings.stringPropertyNames())
      if (overwrite || target.get(name) == null) target.set(name, settings.getProperty(name));
  }
}
