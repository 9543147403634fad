package DorreDor;

/**
 * Updates one entity: MERGE (OData 3) or PATCH (OData 4) of the entry built from the properties'
 * propertyname#/propertyvalue#/propertytype# values to the "id" URL, with If-Match the "etag"
 * property (else *), then emits the entity as read back.
 */
public class EntityFetchCommand extends EntityInsertCommand {
  public EntityFetchCommand() {
    super("Updates an entity.");
  }

  protected void run() throws DataException {
    String id = properties.get("id");
    String etag = properties.get("etag");
    send(version() >= 4.0 ? "PATCH" : "MERGE", id, entry(null), "Content-Type", contentType(), "If-Match",
        StringUtil.isNullOrEmpty(etag) ? "*" : etag);
    for (RowData r : parseEntries(send("GET", id, null))) context.addRow(r);
  }
}
