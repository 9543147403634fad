package DorreDor;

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

  /**
   * Throws SQLFeatureNotSupportedException. The JDBC interfaces declare SQLException on these
   * methods, so the unsupported ones below throw it through no() without a throws clause.
   */
  @SuppressWarnings("unchecked")
  static <E extends Exception> RuntimeException no() throws E {
    throw (E) new SQLFeatureNotSupportedException("Not supported by this driver.");
  }

  public CoreConnection getCoreConnection() {
    return internalConnection;
  }

  /**
   * Only forward-only, read-only result sets exist; both holdabilities are accepted, since
   * nothing is ever committed apart from the statement itself.
   */
  public void checkStatementOptions(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    if (closed) throw new SQLException("The connection is closed.");
    if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE || resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE)
      throw new SQLFeatureNotSupportedException("Only forward-only result sets are supported.");
    if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) throw new SQLException("Invalid result set type: " + resultSetType);
    if (resultSetConcurrency == ResultSet.CONCUR_UPDATABLE)
      throw new SQLFeatureNotSupportedException("Only read-only result sets are supported.");
    if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) throw new SQLException("Invalid result set concurrency: " + resultSetConcurrency);
    if (resultSetHoldability != ResultSet.HOLD_CURSORS_OVER_COMMIT && resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
      throw new SQLException("Invalid result set holdability: " + resultSetHoldability);
  }

  public Statement createStatement() throws SQLException { return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY); }
  public Statement createStatement(int a, int b) throws SQLException { return createStatement(a, b, getHoldability()); }
  public PreparedStatement prepareStatement(String a, int b, int c) throws SQLException { return prepareStatement(a, b, c, getHoldability()); }
  public PreparedStatement prepareStatement(String a, int b, int c, int d) throws SQLException { checkStatementOptions(b, c, d); return prepareStatement(a); }
  public PreparedStatement prepareStatement(String a, int b) throws SQLException { if (b != Statement.NO_GENERATED_KEYS) throw no(); return prepareStatement(a); }
  public CallableStatement prepareCall(String a, int b, int c) throws SQLException { return prepareCall(a, b, c, getHoldability()); }
  public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { checkStatementOptions(b, c, d); return prepareCall(a); }
  public String nativeSQL(String a) { return a; }
  public void close() { closed = true; internalConnection.close(); }
  public boolean isClosed() { return closed; }
  public boolean isValid(int a) throws SQLException { if (a < 0) throw new SQLException("Negative timeout."); return !closed; }
  public boolean getAutoCommit() { return true; }
  public void setAutoCommit(boolean a) throws SQLException { if (!a) throw new SQLFeatureNotSupportedException("Transactions are not supported."); }
  public void commit() throws SQLException { throw new SQLException("The connection is in auto-commit mode."); }
  public void rollback() throws SQLException { throw new SQLException("The connection is in auto-commit mode."); }
  public int getTransactionIsolation() { return TRANSACTION_NONE; }
  public void setTransactionIsolation(int a) throws SQLException { if (a != TRANSACTION_NONE) throw new SQLFeatureNotSupportedException("Transactions are not supported."); }
  public boolean isReadOnly() { return StringUtil.toBoolean(internalConnection.getProperty("readonly"), false); }
  public void setReadOnly(boolean a) { internalConnection.setProperty("Readonly", String.valueOf(a)); }
  public int getHoldability() { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  public void setHoldability(int a) throws SQLException { checkStatementOptions(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, a); }
  /** There are no catalogs or schemas to switch to: JDBC asks to ignore these. */
  public String getCatalog() { return null; }
  public void setCatalog(String a) { }
  public String getSchema() { return null; }
  public void setSchema(String a) { }
  public SQLWarning getWarnings() { return null; }
  public void clearWarnings() { }
  public <T> T unwrap(Class<T> a) throws SQLException { if (a.isInstance(this)) return a.cast(this); throw new SQLException("Not a wrapper for " + a.getName()); }
  public boolean isWrapperFor(Class<?> a) { return a.isInstance(this); }

  public void setClientInfo(String a, String b) throws SQLClientInfoException { throw new SQLClientInfoException(); }
  public void setClientInfo(Properties a) throws SQLClientInfoException { throw new SQLClientInfoException(); }

  // The other JDBC methods: not supported.
  public void abort(java.util.concurrent.Executor a) { throw no(); }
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
  public PreparedStatement prepareStatement(String a, String[] b) { throw no(); }
  public PreparedStatement prepareStatement(String a, int[] b) { throw no(); }
  public void releaseSavepoint(Savepoint a) { throw no(); }
  public void rollback(Savepoint a) { throw no(); }
  public void setNetworkTimeout(java.util.concurrent.Executor a, int b) { throw no(); }
  public Savepoint setSavepoint() { throw no(); }
  public Savepoint setSavepoint(String a) { throw no(); }
  public void setTypeMap(Map a) { throw no(); }
}
