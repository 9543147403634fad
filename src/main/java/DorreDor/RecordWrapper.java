package DorreDor;

/**
 * A record seen as a row: get reads the first value of an attribute, set replaces it. A wrapper
 * is read-only until setWritable(true).
 */
public class RecordWrapper implements PropertyBag {
  private final MetadataRecord record;
  private boolean writable = false;

  public RecordWrapper(MetadataRecord record) {
    this.record = record;
  }

  public void setWritable(boolean writable) {
    this.writable = writable;
  }

  public RowData getRecord() {
    // Throws ClassCastException when the wrapped record is not a RowData.
    return (RowData) record;
  }

  public String get(String name) {
    // Unlike getString, this does not check that the column exists.
    return record.getValue(name);
  }

  public String getString(String name) throws DataException {
    if (!record.contains(name))
      throw ErrorFactory.create("getString", "The row has no column named {0}.", new Object[] { name });
    return record.getValue(name);
  }

  public void set(String name, String value) {
    // Writes fail with IllegalStateException until setWritable(true).
    if (!writable)
      throw new IllegalStateException("The row is read-only.");
    record.setValue(name, value);
  }
}
