package DorreDor;

/**
 * Marks an object that describes a JDBC driver.
 */
public interface DriverInfo {
}
