package DorreDor;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs one statement for a session: the server's own statements here, everything else as SQL on the
 * driver connection. Returns OkResult, ResultSetData, FieldList or ErrorResult.
 */
public class QueryExecutor {
  private static final String[] TABLES = {"TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE", "TABLE_COMMENT"};
  private static final String[] COLUMNS = {"TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "COLUMN_NAME",
      "ORDINAL_POSITION", "COLUMN_DEFAULT", "IS_NULLABLE", "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH",
      "NUMERIC_PRECISION", "NUMERIC_SCALE", "COLUMN_TYPE", "COLUMN_COMMENT"};

  private ServerConnection connection;
  private ExecutionContext context;

  public void init(ServerConnection connection, ExecutionContext context) {
    this.connection = connection;
    this.context = context;
  }

  /** catalog: the databases the statement was parsed against. */
  public Object executeServerStatement(Object catalog, ServerStatement st) {
    try {
      SessionVariables vars = connection.getSessionVariables();
      List<String[]> rows = new ArrayList<String[]>();
      switch (st.kind) {
      case ServerStatement.SHOW_DATABASES:
        for (Object d : (List<?>) catalog) {
          addLike(rows, st.pattern, ((DatabaseInfo) d).getName());
        }
        return result("SCHEMATA", rows, "Database" + (st.pattern == null ? "" : " (" + st.pattern + ")"));
      case ServerStatement.SHOW_TABLES: {
        String db = context.getDatabase();
        if (db != null && db.equalsIgnoreCase("information_schema")) {
          addLike(rows, st.pattern, "TABLES", "SYSTEM VIEW");
          addLike(rows, st.pattern, "COLUMNS", "SYSTEM VIEW");
        } else if (connection.findDatabase(db) == null) {
          return ErrorResult.UNKNOWN_DATABASE.withMessage(Messages.get("Unknown database '{0}'.", db));
        } else {
          for (Map<String, String> t : tables(context.getSchema())) {
            addLike(rows, st.pattern, t.get("TABLE_NAME"), t.get("TABLE_TYPE"));
          }
        }
        String name = "Tables_in_" + db + (st.pattern == null ? "" : " (" + st.pattern + ")");
        return st.full ? result("TABLES", rows, name, "Table_type") : result("TABLES", project(rows, 1), name);
      }
      case ServerStatement.SHOW_VARIABLES:
        for (Map.Entry<String, String> e : vars.all().entrySet()) {
          addLike(rows, st.pattern, e.getKey(), e.getValue());
        }
        return result("VARIABLES", rows, "Variable_name", "Value");
      case ServerStatement.SET:
        for (String[] a : st.items) {
          set(vars, a[0], a[1]);
        }
        return new OkResult();
      case ServerStatement.SELECT: {
        String[] row = new String[st.items.size()];
        String[] names = new String[row.length];
        for (int i = 0; i < row.length; i++) {
          row[i] = value(vars, st.items.get(i)[0]);
          names[i] = st.items.get(i)[1] != null ? st.items.get(i)[1] : st.items.get(i)[0];
        }
        if (st.limit != 0) {
          rows.add(row);
        }
        return result("", rows, names);
      }
      default:
        return informationSchema(st);
      }
    } catch (SQLException | DataException ex) {
      return ErrorResult.COMMAND_ERROR.withMessage(CryptoException.describe(ex));
    }
  }

  /** Transaction control and FLUSH are acknowledged (the driver runs in autocommit); SQL goes to the driver. */
  public Object execute(ParsedStatement parsed, int charsetId) {
    if (parsed.statement instanceof CommandStatement) {
      return new OkResult();
    }
    return run(parsed.statement.text, charsetId);
  }

  Object run(String sql, int charsetId) {
    try {
      Statement s = connection.jdbc().createStatement();
      try {
        if (s.execute(sql)) {
          return new ResultSetData(s.getResultSet(), context.getDatabase(), charsetId);
        }
        int count = s.getUpdateCount();
        s.close();
        return new OkResult(Math.max(count, 0), 0, 0, null);
      } catch (SQLException ex) {
        s.close();
        throw ex;
      }
    } catch (SQLException ex) {
      return ErrorResult.COMMAND_ERROR.withMessage(CryptoException.describe(ex));
    }
  }

  /** COM_FIELD_LIST: the table's columns matching the wildcard. */
  public Object listFields(String table, String wildcard, int charsetId) {
    List<ColumnInfo> fields = new ArrayList<ColumnInfo>();
    try (ResultSet rs = connection.jdbc().getMetaData().getColumns(null, context.getSchema(), table,
        TextUtil.isEmpty(wildcard) ? "%" : wildcard)) {
      while (rs.next()) {
        fields.add(ResultSetData.column(table, rs.getString("COLUMN_NAME"), rs.getString("COLUMN_NAME"),
            rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"),
            rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls, charsetId));
      }
    } catch (SQLException ex) {
      return ErrorResult.COMMAND_ERROR.withMessage(CryptoException.describe(ex));
    }
    if (fields.isEmpty()) {
      return ErrorResult.COMMAND_ERROR.withMessage(Messages.get("Table '{0}' doesn't exist.", table));
    }
    return new FieldList(fields);
  }

  private void set(SessionVariables vars, String name, String value) throws DataException {
    if (name.equalsIgnoreCase("NAMES")) {
      String cs = ParsedStatement.unquote(value.split("\\s+")[0]);
      if (MysqlCharset.forName(cs) == null) {
        throw new DataException("1115", Messages.get("Unknown character set: '{0}'", cs));
      }
      for (String v : new String[] {SessionVariables.CLIENT_CHARSET, SessionVariables.RESULT_CHARSET, "character_set_connection"}) {
        vars.set(v, cs);
      }
    } else if (name.equalsIgnoreCase("TRANSACTION")) {
      String level = value.replaceFirst("(?i)^isolation\\s+level\\s+", "");
      if (!level.equals(value)) {
        vars.set("tx_isolation", level.toUpperCase().replace(' ', '-'));
        vars.set("transaction_isolation", level.toUpperCase().replace(' ', '-'));
      }
    } else {
      vars.set(name, value.startsWith("@@") ? value(vars, value) : ParsedStatement.unquote(value));
    }
  }

  /** @@name, DATABASE(), USER(), VERSION(), CONNECTION_ID() or a literal. */
  private String value(SessionVariables vars, String expr) throws DataException {
    String e = expr.toLowerCase().replaceAll("\\s", "");
    if (e.startsWith("@@")) {
      String name = e.replaceFirst("^@@(session\\.|global\\.|local\\.)?", "");
      if (!vars.has(name)) {
        throw new DataException("1193", Messages.get("Unknown system variable '{0}'", name));
      }
      return vars.get(name);
    } else if (e.equals("database()") || e.equals("schema()")) {
      return context.getDatabase();
    } else if (e.endsWith("user()")) {
      return connection.getUser() + "@" + connection.getHost();
    } else if (e.equals("version()")) {
      return vars.get("version");
    } else if (e.equals("connection_id()")) {
      return String.valueOf(connection.getId());
    }
    return ParsedStatement.unquote(expr);
  }

  /** SELECT from INFORMATION_SCHEMA.TABLES or COLUMNS: rows from the driver's metadata, the WHERE applied. */
  private Object informationSchema(ServerStatement st) throws SQLException, DataException {
    String[] names = st.table.equals("TABLES") ? TABLES : st.table.equals("COLUMNS") ? COLUMNS : null;
    if (names == null) {
      return ErrorResult.COMMAND_ERROR.withMessage(Messages.get("Unknown table '{0}' in information_schema.", st.table));
    }
    List<Map<String, String>> all = names == TABLES ? tables(context.getSchema())
        : columns(context.getSchema(), ConditionUtil.findValue(st.condition, "table_name", "%"));
    List<String> selected = new ArrayList<String>();
    List<String> labels = new ArrayList<String>();
    for (String[] item : st.items) {
      String column = ConditionUtil.name(item[0]);
      if (column.equals("*")) {
        selected.addAll(Arrays.asList(names));
        labels.addAll(Arrays.asList(names));
        continue;
      }
      if (!Arrays.asList(names).contains(column.toUpperCase())) {
        throw new DataException("1054", Messages.get("Unknown column '{0}' in 'field list'", item[0]));
      }
      selected.add(column);
      labels.add(item[1] != null ? item[1] : column);
    }
    List<String[]> rows = new ArrayList<String[]>();
    for (Map<String, String> r : all) {
      if (ConditionUtil.matches(st.condition, r) && (st.limit < 0 || rows.size() < st.limit)) {
        String[] row = new String[selected.size()];
        for (int i = 0; i < row.length; i++) {
          row[i] = r.get(selected.get(i));
        }
        rows.add(row);
      }
    }
    return result(st.table, rows, labels.toArray(new String[0]));
  }

  /** The driver's tables of a schema (null = all), as INFORMATION_SCHEMA.TABLES rows. */
  private List<Map<String, String>> tables(String schema) throws SQLException {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    try (ResultSet rs = connection.jdbc().getMetaData().getTables(null, schema, "%", null)) {
      while (rs.next()) {
        String type = rs.getString("TABLE_TYPE");
        list.add(row("TABLE_CATALOG", "def", "TABLE_SCHEMA", database(rs), "TABLE_NAME", rs.getString("TABLE_NAME"),
            "TABLE_TYPE", "TABLE".equalsIgnoreCase(type) ? "BASE TABLE" : type, "TABLE_COMMENT", rs.getString("REMARKS")));
      }
    }
    return list;
  }

  private List<Map<String, String>> columns(String schema, String table) throws SQLException {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    try (ResultSet rs = connection.jdbc().getMetaData().getColumns(null, schema, table, "%")) {
      while (rs.next()) {
        int type = rs.getInt("DATA_TYPE");
        String name = ResultSetData.typeName(type);
        int mysql = ResultSetData.mysqlType(type);
        boolean text = mysql == 253 || mysql == 252;
        String size = rs.getString("COLUMN_SIZE");
        list.add(row("TABLE_CATALOG", "def", "TABLE_SCHEMA", database(rs), "TABLE_NAME", rs.getString("TABLE_NAME"),
            "COLUMN_NAME", rs.getString("COLUMN_NAME"), "ORDINAL_POSITION", rs.getString("ORDINAL_POSITION"),
            "COLUMN_DEFAULT", rs.getString("COLUMN_DEF"), "IS_NULLABLE", rs.getString("IS_NULLABLE"),
            "DATA_TYPE", name, "CHARACTER_MAXIMUM_LENGTH", text ? size : null, "NUMERIC_PRECISION", text ? null : size,
            "NUMERIC_SCALE", text ? null : rs.getString("DECIMAL_DIGITS"),
            "COLUMN_TYPE", (mysql == 253 || mysql == 246) && size != null ? name + "(" + size + ")" : name,
            "COLUMN_COMMENT", rs.getString("REMARKS")));
      }
    }
    return list;
  }

  /** The MySQL database of a metadata row: the one whose schema it is, else its schema or catalog. */
  private String database(ResultSet rs) throws SQLException {
    String schema = rs.getString("TABLE_SCHEM");
    for (DatabaseInfo d : connection.getCatalog()) {
      if (d.getSchema() != null && d.getSchema().equals(schema)) {
        return d.getName();
      }
    }
    return schema != null ? schema : rs.getString("TABLE_CAT");
  }

  private static Map<String, String> row(String... pairs) {
    Map<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    for (int i = 0; i < pairs.length; i += 2) {
      m.put(pairs[i], pairs[i + 1]);
    }
    return m;
  }

  private static void addLike(List<String[]> rows, String pattern, String... row) {
    if (ConditionUtil.like(row[0], pattern)) {
      rows.add(row);
    }
  }

  private static List<String[]> project(List<String[]> rows, int n) {
    List<String[]> out = new ArrayList<String[]>();
    for (String[] r : rows) {
      out.add(Arrays.copyOf(r, n));
    }
    return out;
  }

  /** A text result of the server's own (column names, rows). */
  private ResultSetData result(String table, List<String[]> rows, String... names) {
    MysqlCharset cs = MysqlCharset.forName(connection.getSessionVariables().get(SessionVariables.RESULT_CHARSET));
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    for (String n : names) {
      columns.add(ResultSetData.column(table, n, n, Types.VARCHAR, 64, 0, false, cs == null ? 33 : cs.getId()));
    }
    return new ResultSetData(columns, rows, context.getDatabase());
  }
}
