package DorreDor;

import java.sql.SQLException;

/**
 * The error the driver hands back from connect and getPropertyInfo: the message only, no cause.
 */
public class DriverException extends SQLException {
  public DriverException(String message) {
    // No cause is attached, so only the message reaches the caller.
    super(message);
  }
}
