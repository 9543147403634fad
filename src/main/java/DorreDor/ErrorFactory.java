package DorreDor;

/**
 * Builds the DataException that the engine, the formatters and the operations throw. The message
 * format takes {0}, {1}... for the arguments.
 */
public class ErrorFactory {
  public static DataException create(String source, String msgFormat, Object[] args) {
    String message = msgFormat == null ? "" : msgFormat;
    for (int i = 0; args != null && i < args.length; i++)
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    return new DataException(source, message);
  }
}
