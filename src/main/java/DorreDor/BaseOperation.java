package DorreDor;

/**
 * Base of the operations run on an ExecutionContext (SearchEntityCommand, ODataBulkUpdate,
 * BatchDeleter): ODataEntityBuilder's fields and helpers, with the operation as the sink of the
 * rows of the sub-commands it runs.
 */
public abstract class BaseOperation extends ODataEntityBuilder implements Operation, RequestListener {
  protected void initialize(ExecutionContext c) throws DataException {
    // Every context passed in must be a ProcessContext; any other kind throws ClassCastException.
    super.initialize((ProcessContext) c);
  }

  /**
   * Rows from the sub-commands this operation runs join its own rows through addRow.
   */
  public void addResult(PropertyBag row) throws DataException {
    addRow(row);
  }
}
