package DorreDor;

/**
 * Deletes the entity at the "id" URL, with If-Match the "etag" property (else *).
 */
public class SimpleDeleteCommand extends ODataCommand {
  public SimpleDeleteCommand() {
    super("Deletes an entity.");
  }

  protected void run() throws DataException {
    String etag = properties.get("etag");
    send("DELETE", properties.get("id"), null, "If-Match", StringUtil.isNullOrEmpty(etag) ? "*" : etag);
  }
}
