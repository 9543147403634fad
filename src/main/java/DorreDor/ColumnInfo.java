package DorreDor;

/**
 * A column: as the OData operations describe it (an ODataField, whose system and data source
 * types the operations name systemDataType and dataSourceDataType), and as the MySQL protocol
 * server sends it in a field definition (getters).
 */
public class ColumnInfo extends ODataField {
  public String systemDataType;
  public String dataSourceDataType;

  public String table;
  public String originalTable;
  public String originalName;
  public int charset;
  public int length;
  public int type;
  public int flags;
  public int decimals;

  public void copyTo(ODataField f) {
    // Only unset types are filled from the operations' names, so an explicit systemType or
    // dataSourceType wins. This object is changed as well as f.
    if (systemType == null) systemType = systemDataType;
    if (dataSourceType == null) dataSourceType = dataSourceDataType;
    super.copyTo(f);
  }

  public String getTable() {
    return table;
  }

  public String getOriginalTable() {
    return originalTable;
  }

  /**
   * Returns the name field inherited from ODataField.
   */
  public String getName() {
    return name;
  }

  public String getOriginalName() {
    return originalName;
  }

  public int getCharset() {
    return charset;
  }

  public int getLength() {
    return length;
  }

  public int getType() {
    return type;
  }

  public int getFlags() {
    return flags;
  }

  public int getDecimals() {
    return decimals;
  }
}
