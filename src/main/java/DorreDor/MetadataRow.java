package DorreDor;

/**
 * One row or settings bag, read and written by attribute name, whatever the case of the name.
 * getValue, getProperty, put and setValue are the names some callers use for get and set.
 */
public interface MetadataRow {
  String get(String name);

  void set(String name, String value);

  /**
   * Like get, but a name the row does not hold is an error.
   */
  String getString(String name) throws DataException;

  default String getValue(String name) {
    return get(name);
  }

  default String getProperty(String name) {
    return get(name);
  }

  default void put(String name, String value) {
    set(name, value);
  }

  default void setValue(String name, String value) {
    set(name, value);
  }
}
