/*
 * Reports a fixed JDBC driver class name, and each createDriver call returns a new instance of
 * this class.
 */
package DorreDor;

class OracleDriverFactory extends DriverBase
{
  public static final String DRIVER_CLASS_NAME = "oracle.jdbc.driver.OracleDriver";

  @Override
  public String getDriverName()
  {
    return OracleDriverFactory.DRIVER_CLASS_NAME;
  }

  @Override
  protected DriverInfo createDriver()
  {
    return new OracleDriverFactory();
  }
}
