package DorreDor;

/**
 * The connection an operation runs on: its id (the "connectionobject" of the _connection
 * section), which the sub-commands' properties carry.
 */
public class ConnectionUtils {
  public static String getConnectionObject(ExecutionContext c) {
    LanguageService s = (LanguageService) c.getService("language.service");
    // Null when the service or its _connection section is absent.
    PropertyBag conn = s == null ? null : s.getSection("_connection");
    return conn == null ? null : conn.get("connectionobject");
  }

  /**
   * Gives the properties the connection's id when they have none.
   */
  public static void applySettings(ProcessContext c, PropertyBag props) {
    // A non-empty id already in the properties is kept; nothing is set when the connection has no
    // id.
    if (StringUtil.isNullOrEmpty(props.get("connectionobject")) && getConnectionObject(c) != null)
      props.set("connectionobject", getConnectionObject(c));
  }
}
