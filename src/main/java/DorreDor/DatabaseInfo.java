package DorreDor;

/** A database the server offers: its name and the driver schema behind it (null = all). */
public class DatabaseInfo {
  private final String name;
  private final String schema;

  /**
   * Both values are kept exactly as given; neither is checked for null.
   */
  public DatabaseInfo(String name, String schema) {
    this.name = name;
    this.schema = schema;
  }

  public String getName() { return name; }
  public String getSchema() { return schema; }
}
