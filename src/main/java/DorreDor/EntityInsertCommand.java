package DorreDor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates an entity: POSTs to "url" + "entityset" the entry built from the properties
 * propertyname#, propertyvalue# and propertytype# (Atom, or JSON with DataFormat JSON), and emits
 * the created entity's record.
 */
public class EntityInsertCommand extends ODataCommand {
  public EntityInsertCommand() {
    super("Creates an entity.");
  }

  protected EntityInsertCommand(String info) {
    super(info);
  }

  protected void run() throws DataException {
    String url = setting("url");
    // A '/' is added only when missing, so the Url may end with a slash or not.
    url = (url.endsWith("/") ? url : url + "/") + properties.get("entityset");
    String body = entry(null);
    for (RowData r : parseEntries(send("POST", url, body, "Content-Type", contentType()))) context.addRow(r);
  }

  protected String contentType() {
    return json() ? "application/json" : "application/atom+xml";
  }

  /**
   * The entry of the properties' propertyname#/propertyvalue#/propertytype# values.
   */
  protected String entry(String uri) throws DataException {
    RowData p = ((RecordWrapper) properties).getRecord();
    Vector fields = new Vector();
    // Counted by propertyname and numbered from 1; a propertyvalue without a propertyname is not
    // sent.
    for (int i = 1; i <= p.getCount("propertyname"); i++) {
      ODataField f = new ODataField();
      f.name = p.getValueAt("propertyname", i);
      // A missing value is sent as "", not as null.
      f.value = p.getValueAt("propertyvalue", i) == null ? "" : p.getValueAt("propertyvalue", i);
      f.edmType = p.getValueAt("propertytype", i);
      fields.add(f);
    }
    String ns = properties.get("schemanamespace"), entity = properties.get("entityname");
    return json() ? buildJsonEntry(fields, new Hashtable(), version(), ns, entity, uri)
        : buildXmlEntry(fields, new Hashtable(), version(), ns, entity, uri);
  }
}
