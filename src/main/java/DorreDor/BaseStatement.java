package DorreDor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The driver's statement: one object serves as Statement, PreparedStatement and
 * CallableStatement. Clients get a CallableStatement proxy; the calls go to this class's method
 * of the same signature, the parameter setters (setString(1, v), setInt("@name", v)...) to bind,
 * and any other JDBC method throws SQLFeatureNotSupportedException.
 */
public class BaseStatement implements InvocationHandler {
  private final BaseConnection connection;
  private final DeclarationBase[] prepared;
  private final List<String> parameterNames;
  private final List<ParameterEntry> parameters = new ArrayList<ParameterEntry>();
  private final List<Object> batch = new ArrayList<Object>();
  private List<Object> results = new ArrayList<Object>();
  private int current = 0;
  private int maxRows = 0, fetchSize = 0, queryTimeout = 0;
  private boolean closed = false;
  private Statement proxy;

  private BaseStatement(BaseConnection connection, String sql) throws SQLException {
    if (connection.isClosed()) throw new SQLException("The connection is closed.");
    this.connection = connection;
    if (sql == null) {
      prepared = null;
      parameterNames = new ArrayList<String>();
      return;
    }
    try {
      TokenReader in = new TokenReader(sql);
      prepared = DeclarationBase.parseAll(in);
      parameterNames = in.parameters;
    } catch (DataException e) {
      throw new SQLException(e.getMessage(), "42000", e);
    }
  }

  static CallableStatement create(BaseConnection connection, String sql) throws SQLException {
    BaseStatement s = new BaseStatement(connection, sql);
    s.proxy = (Statement) Proxy.newProxyInstance(BaseStatement.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, s);
    return (CallableStatement) s.proxy;
  }

  public Object invoke(Object self, Method m, Object[] args) throws Throwable {
    String name = m.getName();
    if (m.getDeclaringClass() == Object.class)
      return name.equals("equals") ? self == args[0] : name.equals("hashCode") ? System.identityHashCode(self) : "BaseStatement";
    if (name.matches("set(Null|Boolean|Byte|Short|Int|Long|Float|Double|BigDecimal|N?String|Date|Time|Timestamp|Object)") && args.length >= 2) {
      bind(args[0], name.equals("setNull") ? null : args[1]);
      return null;
    }
    Method own;
    try {
      own = BaseStatement.class.getMethod(name, m.getParameterTypes());
    } catch (NoSuchMethodException e) {
      throw new SQLFeatureNotSupportedException(name + " is not supported by this driver.");
    }
    try {
      return own.invoke(this, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /** Sets a parameter by position (1-based, in order of first appearance) or by name. */
  private void bind(Object key, Object value) throws SQLException {
    checkOpen();
    String name;
    if (key instanceof Integer) {
      int i = (Integer) key;
      if (i < 1 || i > parameterNames.size()) throw new SQLException("Parameter index out of range: " + i);
      name = parameterNames.get(i - 1);
    } else {
      name = ((String) key).startsWith("@") ? (String) key : "@" + key;
    }
    ParameterEntry p = ListUtil.findByName(parameters, name);
    if (p == null) parameters.add(new ParameterEntry(name, value));
    else p.value = value;
  }

  private void checkOpen() throws SQLException {
    if (closed) throw new SQLException("The statement is closed.");
  }

  private DeclarationBase[] prepared() throws SQLException {
    if (prepared == null) throw new SQLException("No SQL was prepared for this statement.");
    for (String p : parameterNames)
      if (p.startsWith("?") && ListUtil.findByName(parameters, p) == null) throw new SQLException("No value was given for parameter " + p.substring(1) + ".");
    return prepared;
  }

  private boolean run(DeclarationBase[] statements, List<ParameterEntry> params) throws SQLException {
    checkOpen();
    closeResults();
    results = new ArrayList<Object>();
    current = 0;
    for (DeclarationBase d : statements) {
      connection.internalConnection.log("Execute: [" + d.text + "]", 2);
      Object r = QueryEngine.execute(d, params, connection, proxy);
      if (r instanceof MetadataResult && maxRows > 0 && ((MetadataResult) r).rows.size() > maxRows)
        ((MetadataResult) r).rows.subList(maxRows, ((MetadataResult) r).rows.size()).clear();
      results.add(r);
    }
    return getResultSet() != null;
  }

  private static DeclarationBase[] parse(String sql) throws SQLException {
    try {
      return DeclarationBase.parseAll(sql);
    } catch (DataException e) {
      throw new SQLException(e.getMessage(), "42000", e);
    }
  }

  private ResultSet query() throws SQLException {
    for (; current < results.size(); current++) if (results.get(current) instanceof ResultSet) return (ResultSet) results.get(current);
    throw new SQLException("The statement did not return a result set.");
  }

  private int update() throws SQLException {
    int count = 0;
    for (Object r : results) {
      if (r instanceof ResultSet) throw new SQLException("The statement returned a result set.");
      count += (Integer) r;
    }
    return count;
  }

  private void closeResults() throws SQLException {
    for (Object r : results) if (r instanceof ResultSet) ((ResultSet) r).close();
  }

  public boolean execute(String sql) throws SQLException { return run(parse(sql), parameters); }
  public ResultSet executeQuery(String sql) throws SQLException { execute(sql); return query(); }
  public int executeUpdate(String sql) throws SQLException { execute(sql); return update(); }
  public boolean execute() throws SQLException { return run(prepared(), parameters); }
  public ResultSet executeQuery() throws SQLException { execute(); return query(); }
  public int executeUpdate() throws SQLException { execute(); return update(); }
  public ResultSet getResultSet() throws SQLException { checkOpen(); return current < results.size() && results.get(current) instanceof ResultSet ? (ResultSet) results.get(current) : null; }
  public int getUpdateCount() throws SQLException { checkOpen(); return current < results.size() && results.get(current) instanceof Integer ? (Integer) results.get(current) : -1; }
  public boolean getMoreResults() throws SQLException { return getMoreResults(Statement.CLOSE_CURRENT_RESULT); }
  public boolean getMoreResults(int mode) throws SQLException {
    if (mode != Statement.KEEP_CURRENT_RESULT && getResultSet() != null) getResultSet().close();
    if (current < results.size()) current++;
    return getResultSet() != null;
  }
  public void clearParameters() throws SQLException { checkOpen(); parameters.clear(); }

  public void addBatch() throws SQLException {
    prepared();
    List<ParameterEntry> copy = new ArrayList<ParameterEntry>();
    for (ParameterEntry p : parameters) copy.add(new ParameterEntry(p.name, p.value));
    batch.add(copy);
  }
  public void addBatch(String sql) throws SQLException { checkOpen(); batch.add(sql); }
  public void clearBatch() throws SQLException { batch.clear(); }

  /**
   * SQL added with addBatch(sql) runs statement by statement; parameter sets added with
   * addBatch() run the prepared statement through QueryEngine.executeBatch.
   */
  @SuppressWarnings("unchecked")
  public int[] executeBatch() throws SQLException {
    checkOpen();
    List<Object> items = new ArrayList<Object>(batch);
    batch.clear();
    int[] counts = new int[items.size()];
    int done = 0;
    try {
      if (!items.isEmpty() && items.get(0) instanceof List) {
        if (prepared.length != 1) throw new SQLException("A batch needs exactly one prepared statement.");
        List<List<ParameterEntry>> sets = new ArrayList<List<ParameterEntry>>();
        for (Object o : items) sets.add((List<ParameterEntry>) o);
        return QueryEngine.executeBatch(prepared[0], sets, connection, proxy);
      }
      for (; done < counts.length; done++) counts[done] = executeUpdate((String) items.get(done));
      return counts;
    } catch (SQLException e) {
      throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, done), e);
    }
  }

  public void close() throws SQLException { closeResults(); closed = true; }
  public boolean isClosed() throws SQLException { return closed; }
  public Connection getConnection() throws SQLException { return connection; }
  public int getMaxRows() throws SQLException { return maxRows; }
  public void setMaxRows(int a) throws SQLException { if (a < 0) throw new SQLException("Negative row limit."); maxRows = a; }
  public int getFetchSize() throws SQLException { return fetchSize; }
  public void setFetchSize(int a) throws SQLException { if (a < 0) throw new SQLException("Negative fetch size."); fetchSize = a; }
  public int getQueryTimeout() throws SQLException { return queryTimeout; }
  public void setQueryTimeout(int a) throws SQLException { if (a < 0) throw new SQLException("Negative timeout."); queryTimeout = a; }
  public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
  public void setFetchDirection(int a) throws SQLException { if (a != ResultSet.FETCH_FORWARD) throw new SQLFeatureNotSupportedException("Only forward fetching is supported."); }
  public int getResultSetType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
  public int getResultSetConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
  public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }
  public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }
  public void clearWarnings() throws SQLException { checkOpen(); }
  public <T> T unwrap(Class<T> a) throws SQLException { if (a.isInstance(proxy)) return a.cast(proxy); throw new SQLException("Not a wrapper for " + a.getName()); }
  public boolean isWrapperFor(Class<?> a) throws SQLException { return a.isInstance(proxy); }
}
