package DorreDor;

/**
 * One configuration request: "name" reads a setting, "name=value" writes it.
 */
public class ConfigRequest
{
  private final String name;
  private final String value;

  public ConfigRequest(String text)
  {
    // The split is at the first '=', so "a=b=c" gives name "a" and value "b=c".
    int eq = text.indexOf('=');
    name = (eq < 0 ? text : text.substring(0, eq)).trim();
    // "name=" gives an empty value, which counts as a write, not a read.
    value = eq < 0 ? null : text.substring(eq + 1).trim();
  }

  /** True when this request is for the named setting; names are compared ignoring case. */
  public boolean matches(String settingName)
  {
    return name.equalsIgnoreCase(settingName);
  }

  /** True for a read ("name"), false for a write ("name=value"). */
  public boolean isRead()
  {
    return value == null;
  }

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
