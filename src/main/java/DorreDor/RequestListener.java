package DorreDor;

/**
 * Hears the events of an HTTP request (see RequestBase), and, as the sink of a sub-command that an
 * ExecutionContext runs, its result rows (addResult). Every event is a no-op by default, so an
 * implementer takes only those it needs. Direction 0 is the request body, 1 the response body.
 */
public interface RequestListener
{
  /** An error: a code and its description. */
  default void onError(int code, String description)
  {
  }

  /** A change of the connection: event, status code, description. */
  default void onConnectionStatus(String event, int code, String description)
  {
  }

  /** A redirect to location; it is followed unless accept[0] is set to false. */
  default void onRedirect(String location, boolean[] accept)
  {
  }

  /** The response's status line. */
  default void onStatus(int status, String statusText)
  {
  }

  /** One response header. */
  default void onHeader(String name, String value)
  {
  }

  /** One cookie from a Set-Cookie header: name, value, max age in seconds, domain, path, secure. */
  default void onCookie(String name, String value, String expires, String domain, String path,
      boolean secure)
  {
  }

  /** A body transfer in the direction starts. */
  default void onStartTransfer(int direction)
  {
  }

  /** Bytes of a body arrived or left: the total so far, the percent done (-1 unknown), this chunk. */
  default void onBytes(int direction, long total, int percent, byte[] data)
  {
  }

  /** A body transfer in the direction ended. */
  default void onEndTransfer(int direction)
  {
  }

  /** A log line: a level and the message. */
  default void onLog(int level, String message)
  {
  }

  /** A result row of a command run with this listener as its sink. */
  default void addResult(PropertyBag row) throws DataException
  {
  }
}
