package DorreDor;

/**
 * A command run in a ProcessContext: the sub-commands, the insert and procedure operations and
 * the SQL handlers.
 */
public interface RequestHandler extends Describable {
  /**
   * Runs the command in the given context; failures reach the caller as DataException.
   */
  void execute(ProcessContext context) throws DataException;
}
