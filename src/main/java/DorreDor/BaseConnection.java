package DorreDor;

import static DorreDor.MetadataBuilder.no;

import java.sql.*;
import java.util.Map;
import java.util.Properties;

/**
 * The JDBC connection over a CoreConnection. Statements are forward-only and read-only; there
 * are no transactions, every statement commits on its own. The subclass creates the statements
 * (behind the licence check) and the metadata.
 */
public abstract class BaseConnection implements Connection {
  protected CoreConnection internalConnection;
  private boolean closed = false;

  protected BaseConnection(CoreConnection connection) {
    this.internalConnection = connection;
  }

  /** Only forward-only, read-only result sets exist; both holdabilities are accepted. */
  public void checkStatementOptions(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Checked first, so a closed connection reports that rather than an unsupported option.
    if (closed) throw new SQLException("The connection is closed.");
    if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY)
      throw new SQLFeatureNotSupportedException("Only forward-only, read-only result sets are supported.");
    // Holdability is only validated, never stored; getHoldability always answers
    // HOLD_CURSORS_OVER_COMMIT.
    if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
      throw new SQLException("Invalid result set holdability: " + resultSetHoldability);
  }

  /**
   * These overloads all end in the three-argument createStatement, which the subclass implements.
   */
  public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
  public Statement createStatement(int type, int concurrency) throws SQLException { return createStatement(type, concurrency, getHoldability()); }
  public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { return prepareStatement(sql, type, concurrency, getHoldability()); }
  /**
   * Once the options pass, they do not change the statement: it comes from plain
   * prepareStatement(sql).
   */
  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { checkStatementOptions(type, concurrency, holdability); return prepareStatement(sql); }
  public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { return prepareCall(sql, type, concurrency, getHoldability()); }
  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { checkStatementOptions(type, concurrency, holdability); return prepareCall(sql); }
  /**
   * Marked closed before the core connection closes, so isClosed is true even if that close
   * throws.
   */
  public void close() { closed = true; internalConnection.close(); }
  public boolean isClosed() { return closed; }
  /** Every statement commits on its own: there are no transactions. */
  public boolean getAutoCommit() { return true; }
  /**
   * setAutoCommit(true) does nothing; false throws because there are no transactions.
   */
  public void setAutoCommit(boolean autoCommit) { if (!autoCommit) throw no(); }
  public int getTransactionIsolation() { return TRANSACTION_NONE; }
  /**
   * Only TRANSACTION_NONE is accepted, matching getTransactionIsolation.
   */
  public void setTransactionIsolation(int level) { if (level != TRANSACTION_NONE) throw no(); }
  public int getHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  public boolean isReadOnly() { return StringUtil.toBoolean(internalConnection.getProperty("readonly"), false); }
  /** There are no catalogs or schemas. */
  public String getCatalog() { return null; }
  public String getSchema() { return null; }
  public SQLWarning getWarnings() { return null; }
  /**
   * Nothing to clear: getWarnings always returns null.
   */
  public void clearWarnings() { }
  /**
   * Client info can never be set; both overloads throw.
   */
  public void setClientInfo(String a, String b) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(Properties a) throws SQLClientInfoException { throw new SQLClientInfoException(); }

  // The other JDBC methods: not supported.
  public void abort(java.util.concurrent.Executor a) { throw no(); }
  /**
   * commit and rollback throw, since every statement already commits on its own.
   */
  public void commit() { throw no(); }
  public Array createArrayOf(String a, Object[] b) { throw no(); }
  public Blob createBlob() { throw no(); }
  public Clob createClob() { throw no(); }
  public NClob createNClob() { throw no(); }
  public SQLXML createSQLXML() { throw no(); }
  public Struct createStruct(String a, Object[] b) { throw no(); }
  public Properties getClientInfo() { throw no(); }
  public String getClientInfo(String a) { throw no(); }
  public int getNetworkTimeout() { throw no(); }
  public Map getTypeMap() { throw no(); }
  public boolean isValid(int a) { throw no(); }
  public boolean isWrapperFor(Class a) { throw no(); }
  public String nativeSQL(String a) { throw no(); }
  public PreparedStatement prepareStatement(String a, String[] b) { throw no(); }
  public PreparedStatement prepareStatement(String a, int b) { throw no(); }
  public PreparedStatement prepareStatement(String a, int[] b) { throw no(); }
  public void releaseSavepoint(Savepoint a) { throw no(); }
  public void rollback() { throw no(); }
  public void rollback(Savepoint a) { throw no(); }
  public void setCatalog(String a) { throw no(); }
  public void setHoldability(int a) { throw no(); }
  public void setNetworkTimeout(java.util.concurrent.Executor a, int b) { throw no(); }
  /** A hint (JDBC): true turns the Readonly setting on; false never lifts a Readonly=true setting. */
  public void setReadOnly(boolean readOnly) { if (readOnly) internalConnection.setProperty("Readonly", "true"); }
  public Savepoint setSavepoint() { throw no(); }
  public Savepoint setSavepoint(String a) { throw no(); }
  public void setSchema(String a) { throw no(); }
  public void setTypeMap(Map a) { throw no(); }
  public <T> T unwrap(Class<T> a) { throw no(); }
}
