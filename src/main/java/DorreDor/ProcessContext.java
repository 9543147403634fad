package DorreDor;

import java.util.Map;

/**
 * The sub-commands' name for an operation's context (see ExecutionContext).
 */
public class ProcessContext extends ExecutionContext {
  /**
   * Adds nothing; every argument goes straight to ExecutionContext.
   */
  public ProcessContext(LanguageService service, RowData inputs, RequestListener sink, Object connection,
      Map<String, Object> cache) {
    super(service, inputs, sink, connection, cache);
  }
}
