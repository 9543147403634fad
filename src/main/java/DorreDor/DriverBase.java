package DorreDor;

/**
 * Base of the factories that name a JDBC driver class and make a new factory of their kind.
 */
abstract class DriverBase implements DriverInfo {
   public abstract String getDriverName();

   /**
    * Each call gives a new factory of the subclass's kind.
    */
   protected abstract DriverInfo createDriver();
}
