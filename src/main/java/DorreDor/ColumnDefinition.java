package DorreDor;

/**
 * A result column: its name, display size and java.sql.Types type.
 */
public class ColumnDefinition {
  public String name;
  public int size;
  public int sqlType;

  /**
   * Values are stored as given, with no range or type check.
   */
  public ColumnDefinition(String name, int size, int sqlType) {
    this.name = name;
    this.size = size;
    this.sqlType = sqlType;
  }
}
