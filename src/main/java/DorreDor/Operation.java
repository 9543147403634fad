package DorreDor;

/**
 * An operation the engine runs for a statement (SearchEntityCommand, ODataBulkUpdate,
 * BatchDeleter); addRow is its sink for the rows of the sub-commands it runs.
 */
public interface Operation {
  /**
   * Runs the whole operation against the given context; failures come out as DataException.
   */
  void execute(ExecutionContext context) throws DataException;

  void addRow(MetadataRow row) throws DataException;
}
