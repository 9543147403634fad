package DorreDor;

import java.util.List;

/** The reply to COM_FIELD_LIST: column definitions followed by EOF. */
public class FieldList {
  private final List<ColumnInfo> fields;

  /**
   * The list is kept as given, so later changes to it show through here.
   */
  public FieldList(List<ColumnInfo> fields) { this.fields = fields; }
  public int size() { return fields.size(); }
  public ColumnInfo get(int i) { return fields.get(i); }
}
