package DorreDor;

/**
 * What runs a request handler with its parameters, rows going to the listener (ExecutionContext).
 */
public interface ExecutionEngine {
  /**
   * ExecutionContext passes ref on without reading it.
   */
  void execute(RequestHandler handler, PropertyBag params, RequestListener listener, Object ref) throws DataException;
}
