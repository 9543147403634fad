/*
 * Wraps a core connection as a JDBC Connection whose statement factories all run the same gate:
 * read the "rtk" property from the wrapped connection, pass it with this class to LicenseChecker,
 * clear keyCheckRequired, then let MetadataBuilder build the statement. getMetaData builds a new
 * metadata object bound to this connection on each call.
 */
package cdata.jdbc.dynamicsnav;

import DorreDor.CoreConnection;
import DorreDor.BaseConnection;
import DorreDor.MetadataBuilder;
import DorreDor.LicenseChecker;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class DynamicsNAVConnection extends BaseConnection implements Connection {
  public DynamicsNAVConnection(CoreConnection connection) {
    super(connection);
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // The result-set options are checked first, ahead of the key check.
    checkStatementOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
    // Verify the runtime license key before handing out a statement.
    CoreConnection internalConnection = this.internalConnection;
    int[] keyResult = new int[1];
    String runtimeKey = internalConnection.getProperty("rtk");
    LicenseChecker.checkRuntimeKey(14, getClass(), runtimeKey, keyResult);
    // Cleared only after checkRuntimeKey returns, so a check that throws leaves the flag
    // unchanged.
    internalConnection.keyCheckRequired = false;
    return MetadataBuilder.createStatement(this);
  }

  public DatabaseMetaData getMetaData() throws SQLException {
    // A new object per call; nothing is cached on the connection.
    return new DynamicsNAVDatabaseMetaData(this);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException {
    CoreConnection internalConnection = this.internalConnection;
    int[] keyResult = new int[1];
    String runtimeKey = internalConnection.getProperty("rtk");
    LicenseChecker.checkRuntimeKey(14, getClass(), runtimeKey, keyResult);
    internalConnection.keyCheckRequired = false;
    // The SQL text is logged at level 5 only once the key check has passed.
    this.internalConnection.log("PrepareStatement: [" + sql + "]", 5);
    return MetadataBuilder.createPreparedStatement(sql, this);
  }

  public CallableStatement prepareCall(String sql) throws SQLException {
    CoreConnection internalConnection = this.internalConnection;
    int[] keyResult = new int[1];
    String runtimeKey = internalConnection.getProperty("rtk");
    LicenseChecker.checkRuntimeKey(14, getClass(), runtimeKey, keyResult);
    internalConnection.keyCheckRequired = false;
    this.internalConnection.log("PrepareCall: [" + sql + "]", 5);
    return MetadataBuilder.createCallableStatement(sql, this);
  }
}
