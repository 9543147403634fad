package DorreDor;

/**
 * The record the operations create and pass around.
 */
public class RowData extends MetadataRecord {
  /**
   * Copies every attribute of src with all its values; with replace, values of a name this
   * record already holds are replaced, else they are appended.
   */
  public void copyFrom(RowData src, boolean replace) {
    for (Object o : src.getKeys("*")) {
      String name = (String) o;
      // With replace, all of the name's values go before the copy; without it, they are kept.
      if (replace) remove(name);
      // Values are 1-based; the "#" suffix appends each value instead of replacing the first.
      for (int i = 1; i <= src.getCount(name); i++)
        setValue(name + "#", src.getValueAt(name, i));
    }
  }
}
