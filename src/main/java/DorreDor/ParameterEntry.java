package DorreDor;

/**
 * A statement parameter: "@name" for a named one, "?1", "?2"... for the positional ones in order.
 */
public class ParameterEntry {
  public String name;
  /**
   * A null value reads as SQL NULL in QueryEngine.value.
   */
  public Object value;

  public ParameterEntry(String name, Object value) {
    this.name = name;
    this.value = value;
  }
}
