package DorreDor;

/**
 * Builds the DataException that the engine, the formatters and the operations throw. The message
 * format takes {0}, {1}... for the arguments.
 */
public class ErrorFactory {
  public static DataException create(String source, String msgFormat, Object[] args) {
    // A null format becomes an empty string before Messages.get fills in the arguments.
    return new DataException(source, Messages.get(msgFormat == null ? "" : msgFormat, args));
  }
}
