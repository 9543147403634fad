package DorreDor;

import java.sql.SQLException;

/**
 * The licence gate. No licence key exists, so every runtime key is refused and no machine key is
 * found.
 */
public class LicenseChecker {
  public static void checkRuntimeKey(int productId, Class<?> cls, String rtk, int[] outResult) throws SQLException {
    // -1 is set before throwing, so callers that read outResult see the refusal.
    outResult[0] = -1;
    throw new SQLException("No valid licence was found for this driver (product " + productId + ").", "08004");
  }

  /** The licence found on this machine: there is none. */
  public static String checkMachineKey(int productId, Class<?> cls, int[] outResult) {
    // Null together with -1 means no machine licence was found.
    outResult[0] = -1;
    return null;
  }
}
