/*
 * Reports fixed product name and version values for this driver on top of the shared metadata
 * base, which receives the connection.
 */
package cdata.jdbc.dynamicsnav;

import DorreDor.BaseConnection;
import DorreDor.BaseDatabaseMetaData;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Only identity values are set here; other metadata calls come from the base class.
 */
public class DynamicsNAVDatabaseMetaData extends BaseDatabaseMetaData implements DatabaseMetaData {
  public DynamicsNAVDatabaseMetaData(BaseConnection connection) {
    super(connection);
  }

  public String getDatabaseProductName() throws SQLException {
    return "CData JDBC Driver for DynamicsNAV 2015";
  }
  public String getDatabaseProductVersion() throws SQLException {
    return "15.0.5815";
  }
  public int getDriverMajorVersion() {
    return 15;
  }
  public int getDriverMinorVersion() {
    return 0;
  }
  public String getDriverVersion() throws SQLException {
    return "15.0";
  }
}
