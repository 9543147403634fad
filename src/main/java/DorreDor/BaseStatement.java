package DorreDor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver's statement, one object for Statement, PreparedStatement and CallableStatement.
 * Clients get a CallableStatement proxy: a call goes to this class's public method of the same
 * signature, the parameter setters (setString(1, v), setInt("@name", v)...) to bind, and any
 * other JDBC method throws SQLFeatureNotSupportedException.
 */
public class BaseStatement implements InvocationHandler {
  private final BaseConnection connection;
  private final DeclarationBase[] prepared;
  private final List<String> parameterNames = new ArrayList<String>();
  private final List<ParameterEntry> parameters = new ArrayList<ParameterEntry>();
  private final List<List<ParameterEntry>> batch = new ArrayList<List<ParameterEntry>>();
  private List<Object> results = new ArrayList<Object>();
  private int current = 0;
  private boolean closed = false;
  private Statement proxy;

  private BaseStatement(BaseConnection connection, String sql) throws SQLException {
    if (connection.isClosed()) throw new SQLException("The connection is closed.");
    this.connection = connection;
    prepared = sql == null ? null : parse(sql, parameterNames);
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
    try {
      return BaseStatement.class.getMethod(name, m.getParameterTypes()).invoke(this, args);
    } catch (NoSuchMethodException e) {
      throw new SQLFeatureNotSupportedException(name + " is not supported by this driver.");
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  /** Sets a parameter by position (1-based, in order of first appearance) or by name. */
  private void bind(Object key, Object value) throws SQLException {
    checkOpen();
    if (key instanceof Integer && ((Integer) key < 1 || (Integer) key > parameterNames.size())) throw new SQLException("Parameter index out of range: " + key);
    String name = key instanceof Integer ? parameterNames.get((Integer) key - 1) : ((String) key).startsWith("@") ? (String) key : "@" + key;
    ParameterEntry p = ListUtil.findByName(parameters, name);
    if (p == null) parameters.add(new ParameterEntry(name, value));
    else p.value = value;
  }

  private void checkOpen() throws SQLException {
    if (closed) throw new SQLException("The statement is closed.");
  }

  /** Parses the SQL, adding its parameter names to the list. */
  private static DeclarationBase[] parse(String sql, List<String> names) throws SQLException {
    try {
      TokenReader in = new TokenReader(sql);
      names.addAll(in.parameters);
      return DeclarationBase.parseAll(in);
    } catch (DataException e) {
      throw new SQLException(e.getMessage(), "42000", e);
    }
  }

  /** The prepared statements, once every ? has a value. */
  private DeclarationBase[] prepared() throws SQLException {
    if (prepared == null) throw new SQLException("No SQL was prepared for this statement.");
    for (String p : parameterNames)
      if (p.startsWith("?") && ListUtil.findByName(parameters, p) == null) throw new SQLException("No value was given for parameter " + p.substring(1) + ".");
    return prepared;
  }

  private boolean run(DeclarationBase[] statements) throws SQLException {
    checkOpen();
    close();
    closed = false;
    results = new ArrayList<Object>();
    current = 0;
    for (DeclarationBase d : statements) {
      connection.internalConnection.log("Execute: [" + d.text + "]", 2);
      results.add(QueryEngine.execute(d, parameters, connection, proxy));
    }
    return getResultSet() != null;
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

  public boolean execute(String sql) throws SQLException { return run(parse(sql, new ArrayList<String>())); }
  public ResultSet executeQuery(String sql) throws SQLException { execute(sql); return query(); }
  public int executeUpdate(String sql) throws SQLException { execute(sql); return update(); }
  public boolean execute() throws SQLException { return run(prepared()); }
  public ResultSet executeQuery() throws SQLException { execute(); return query(); }
  public int executeUpdate() throws SQLException { execute(); return update(); }
  public ResultSet getResultSet() throws SQLException { checkOpen(); return current < results.size() && results.get(current) instanceof ResultSet ? (ResultSet) results.get(current) : null; }
  public int getUpdateCount() throws SQLException { checkOpen(); return current < results.size() && results.get(current) instanceof Integer ? (Integer) results.get(current) : -1; }
  public boolean getMoreResults() throws SQLException {
    if (getResultSet() != null) getResultSet().close();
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
  public void clearBatch() { batch.clear(); }
  /** Runs the prepared statement once for each parameter set added, through QueryEngine.executeBatch. */
  public int[] executeBatch() throws SQLException {
    List<List<ParameterEntry>> sets = new ArrayList<List<ParameterEntry>>(batch);
    batch.clear();
    try {
      if (prepared().length != 1) throw new SQLException("A batch runs exactly one statement.");
      return QueryEngine.executeBatch(prepared[0], sets, connection, proxy);
    } catch (SQLException e) {
      throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), new int[0], e);
    }
  }
  public void close() throws SQLException {
    for (Object r : results) if (r instanceof ResultSet) ((ResultSet) r).close();
    closed = true;
  }
  public boolean isClosed() { return closed; }
  public Connection getConnection() { return connection; }
  public SQLWarning getWarnings() throws SQLException { checkOpen(); return null; }
  public void clearWarnings() throws SQLException { checkOpen(); }
}
