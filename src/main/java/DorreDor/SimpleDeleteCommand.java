package DorreDor;

/**
 * Deletes the entity at the "id" URL, with If-Match the "etag" property (UseEtags, else *).
 */
public class SimpleDeleteCommand extends ODataCommand {
  public SimpleDeleteCommand() {
    super("Deletes an entity.");
  }

  protected void run() throws DataException {
    // A DELETE sends no body, hence the null.
    send("DELETE", properties.get("id"), null, "If-Match", ifMatch());
  }
}
