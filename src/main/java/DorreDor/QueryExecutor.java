package DorreDor;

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
 * Runs one statement of a session: the server's own statements here, other SQL on the driver
 * connection. Results are OkResult, ResultSetData, FieldList or ErrorResult.
 */
public class QueryExecutor {
  /**
   * Column names of the INFORMATION_SCHEMA.TABLES view, in the order a star select lists them.
   */
  private static final List<String> TABLES = Arrays.asList("TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "TABLE_TYPE");
  private static final List<String> COLUMNS = Arrays.asList("TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME",
      "COLUMN_NAME", "ORDINAL_POSITION", "IS_NULLABLE", "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH", "COLUMN_TYPE");

  private ServerConnection connection;
  private ExecutionContext context;

  /**
   * Must run before any other method, since every method reads the connection and context set
   * here.
   */
  public void init(ServerConnection connection, ExecutionContext context) {
    this.connection = connection;
    this.context = context;
  }

  public Object executeServerStatement(Object catalog, ServerStatement st) {
    List<String[]> rows = new ArrayList<String[]>();
    String db = context.getDatabase();
    try {
      switch (st.kind) {
      case ServerStatement.SHOW_DATABASES:
        // Each database name is kept only if it matches the LIKE pattern of SHOW DATABASES.
        for (Object d : (List<?>) catalog) addLike(rows, st.pattern, ((DatabaseInfo) d).getName());
        return result("SCHEMATA", rows, "Database");
      case ServerStatement.SHOW_TABLES:
        // Inside information_schema only its two system views are listed. Elsewhere the driver's
        // tables are listed, after checking that the database exists.
        boolean info = "information_schema".equalsIgnoreCase(db);
        if (!info && connection.findDatabase(db) == null) {
          return ErrorResult.UNKNOWN_DATABASE.withMessage(Messages.get("Unknown database '{0}'.", db));
        }
        for (String t : info ? Arrays.asList("COLUMNS", "TABLES") : new ArrayList<String>()) {
          addLike(rows, st.pattern, t, "SYSTEM VIEW");
        }
        for (Map<String, String> t : info ? new ArrayList<Map<String, String>>() : rows(TABLES, "%")) {
          addLike(rows, st.pattern, t.get("TABLE_NAME"), t.get("TABLE_TYPE"));
        }
        // FULL adds a Table_type column, and every row always carries the type as its second
        // value.
        return st.full ? result("TABLES", rows, "Tables_in_" + db, "Table_type")
            : result("TABLES", rows, "Tables_in_" + db);
      case ServerStatement.SET:
        // Items apply in order. If one fails, the earlier ones stay set and the statement returns
        // an error result.
        for (String[] a : st.items) set(a[0], a[1]);
        return new OkResult();
      case ServerStatement.SELECT:
        String[] row = new String[st.items.size()];
        for (int i = 0; i < row.length; i++) row[i] = value(st.items.get(i)[0]);
        // LIMIT 0 returns the column labels with no row; any other limit returns the one row.
        if (st.limit != 0) rows.add(row);
        return result("", rows, labels(st.items));
      default:
        return informationSchema(st);
      }
    } catch (SQLException | DataException ex) {
      // Unknown variables, unknown charsets and SQL errors all become a command error result
      // rather than an exception.
      return ErrorResult.COMMAND_ERROR.withMessage(CryptoException.describe(ex));
    }
  }

  /** Transaction control and FLUSH are acknowledged (the driver commits each statement). */
  public Object execute(ParsedStatement parsed, int charsetId) {
    // Transaction control and FLUSH never reach the driver.
    if (parsed.statement instanceof CommandStatement) return new OkResult();
    try {
      Statement s = connection.jdbc().createStatement();
      try {
        // The statement stays open while its result set is wrapped. It is closed here only on an
        // update count or an error.
        if (s.execute(parsed.statement.text)) {
          return new ResultSetData(s.getResultSet(), context.getDatabase(), charsetId);
        }
        int count = s.getUpdateCount();
        s.close();
        // getUpdateCount gives -1 when there is no count, which is reported as 0 affected rows.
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
    // A null or empty wildcard lists every column.
    try (ResultSet rs = connection.jdbc().getMetaData().getColumns(null, context.getSchema(), table,
        StringUtil.isNullOrEmpty(wildcard) ? "%" : wildcard)) {
      while (rs.next()) {
        fields.add(ResultSetData.column(table, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
            rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") == 0, charsetId));
      }
    } catch (SQLException ex) {
      return ErrorResult.COMMAND_ERROR.withMessage(CryptoException.describe(ex));
    }
    // No matching column is reported as a missing table, even when the table exists and only the
    // wildcard matches nothing.
    return fields.isEmpty() ? ErrorResult.COMMAND_ERROR.withMessage(Messages.get("Table '{0}' doesn't exist.", table))
        : new FieldList(fields);
  }

  /** SET NAMES cs sets the client, result and connection charsets; SET x = y one variable. */
  private void set(String name, String value) throws DataException {
    SessionVariables vars = connection.getSessionVariables();
    if (name.equalsIgnoreCase("NAMES")) {
      // Only the first word names the charset, so SET NAMES 'x' COLLATE y keeps x. The check comes
      // before any write, so an unknown charset changes none of the three variables.
      String cs = ParsedStatement.unquote(value.split("\\s+")[0]);
      if (MysqlCharset.forName(cs) == null) {
        throw new DataException("1115", Messages.get("Unknown character set: '{0}'", cs));
      }
      vars.set(SessionVariables.CLIENT_CHARSET, cs);
      vars.set(SessionVariables.RESULT_CHARSET, cs);
      vars.set("character_set_connection", cs);
    } else {
      // A value such as @@autocommit copies another session variable; anything else is stored
      // unquoted.
      vars.set(name, value.startsWith("@@") ? value(value) : ParsedStatement.unquote(value));
    }
  }

  /** @@name, DATABASE(), USER(), VERSION(), CONNECTION_ID() or a literal. */
  private String value(String expr) throws DataException {
    // The expression is lower-cased with whitespace removed, so "@@SESSION.sql_mode" becomes
    // "@@sql_mode" and "VERSION ( )" becomes "@@version".
    String e = expr.toLowerCase().replaceAll("\\s", "").replaceFirst("^@@(session|global|local)\\.", "@@")
        .replaceFirst("^version\\(\\)$", "@@version");
    if (e.startsWith("@@")) {
      String v = connection.getSessionVariables().get(e.substring(2));
      if (v == null) throw new DataException("1193", Messages.get("Unknown system variable '{0}'", e.substring(2)));
      return v;
    }
    // endsWith also catches CURRENT_USER(). A literal is unquoted from the original text, so it
    // keeps its case and spaces.
    return e.equals("database()") || e.equals("schema()") ? context.getDatabase() : e.endsWith("user()")
        ? connection.getUser() + "@" + connection.host : e.equals("connection_id()") ? "" + connection.getId()
        : ParsedStatement.unquote(expr);
  }

  /** SELECT from INFORMATION_SCHEMA.TABLES or COLUMNS: the driver's metadata, the WHERE applied. */
  private Object informationSchema(ServerStatement st) throws SQLException, DataException {
    List<String> names = st.table.equals("TABLES") ? TABLES : st.table.equals("COLUMNS") ? COLUMNS : null;
    if (names == null) {
      return ErrorResult.COMMAND_ERROR.withMessage(Messages.get("Unknown table '{0}' in information_schema", st.table));
    }
    List<String[]> items = new ArrayList<String[]>();
    for (String[] item : st.items) {
      // Names are compared upper-cased, so table_name matches TABLE_NAME.
      String column = ConditionUtil.name(item[0]).toUpperCase();
      if (!column.equals("*") && !names.contains(column)) {
        throw new DataException("1054", Messages.get("Unknown column '{0}' in 'field list'", item[0]));
      }
      for (String n : column.equals("*") ? names : Arrays.asList(column)) {
        // A star expands to every column, each labelled by its own name; a named column is
        // labelled by its alias.
        items.add(new String[] {n, column.equals("*") ? n : item[1]});
      }
    }
    List<Map<String, String>> found = new ArrayList<Map<String, String>>();
    // A table_name in the WHERE narrows the metadata query (default "%"). The whole condition is
    // then checked against each row.
    for (Map<String, String> r : rows(names, ConditionUtil.findValue(st.condition, "table_name", "%"))) {
      if (ConditionUtil.matches(st.condition, r)) found.add(r);
    }
    if (st.order != null) found.sort(ConditionUtil.order(st.order, items));
    List<String[]> rows = new ArrayList<String[]>();
    // A negative limit returns every row; otherwise at most limit rows are returned, starting from
    // the first.
    for (Map<String, String> r : found.subList(0, st.limit < 0 ? found.size() : Math.min(st.limit, found.size()))) {
      String[] row = new String[items.size()];
      for (int i = 0; i < row.length; i++) row[i] = r.get(items.get(i)[0]);
      rows.add(row);
    }
    return result(st.table, rows, labels(items));
  }

  /** INFORMATION_SCHEMA.TABLES or COLUMNS rows of the context's schema from the driver's metadata. */
  private List<Map<String, String>> rows(List<String> names, String table) throws SQLException {
    List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    java.sql.DatabaseMetaData md = connection.jdbc().getMetaData();
    // names is compared by identity: only the TABLES constant itself reads tables, and any other
    // list reads columns.
    try (ResultSet rs = names == TABLES ? md.getTables(null, context.getSchema(), table, null)
        : md.getColumns(null, context.getSchema(), table, "%")) {
      while (rs.next()) {
        // Keys are case-insensitive, so conditions and ORDER BY may name columns in any case.
        Map<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String schema = rs.getString("TABLE_SCHEM");
        m.put("TABLE_CATALOG", "def");
        String catalog = rs.getString("TABLE_CAT");
        // The schema is taken first, then the catalog, then the server's configured database when
        // the driver gives neither.
        m.put("TABLE_SCHEMA", schema != null ? schema : catalog != null ? catalog : connection.getServer().database);
        m.put("TABLE_NAME", rs.getString("TABLE_NAME"));
        if (names == TABLES) {
          // Only exactly "TABLE" becomes "BASE TABLE"; other types pass through unchanged.
          m.put("TABLE_TYPE", rs.getString("TABLE_TYPE").replaceFirst("^TABLE$", "BASE TABLE"));
        } else {
          // Only the type code and the flags of this column are read.
          ColumnInfo c = ResultSetData.column(null, null, rs.getInt("DATA_TYPE"), 0, 0, false, 0);
          String type = ResultSetData.typeName(c.type, c.flags);
          String size = rs.getString("COLUMN_SIZE");
          m.put("COLUMN_NAME", rs.getString("COLUMN_NAME"));
          m.put("ORDINAL_POSITION", rs.getString("ORDINAL_POSITION"));
          m.put("IS_NULLABLE", rs.getString("IS_NULLABLE"));
          m.put("DATA_TYPE", type);
          // Only type codes of 252 and above carry a character maximum length.
          m.put("CHARACTER_MAXIMUM_LENGTH", c.type >= 252 ? size : null);
          // Types 253 and 246 get the size appended: a size of 50 adds "(50)" to the type name.
          m.put("COLUMN_TYPE", type + (size != null && (c.type == 253 || c.type == 246) ? "(" + size + ")" : ""));
        }
        list.add(m);
      }
    }
    return list;
  }

  private static void addLike(List<String[]> rows, String pattern, String... row) {
    // The first value of the row is the one matched against the pattern.
    if (ConditionUtil.like(row[0], pattern)) rows.add(row);
  }

  /**
   * Each label is the second element of its item.
   */
  private static String[] labels(List<String[]> items) { return items.stream().map(i -> i[1]).toArray(String[]::new); }

  /** A text result of the server's own: VARCHAR columns. */
  private ResultSetData result(String table, List<String[]> rows, String... names) {
    // Columns are VARCHAR(64) in the session's result charset, or charset id 33 when that name is
    // unknown.
    MysqlCharset cs = MysqlCharset.forName(connection.getSessionVariables().get(SessionVariables.RESULT_CHARSET));
    List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
    for (String n : names) {
      columns.add(ResultSetData.column(table, n, Types.VARCHAR, 64, 0, false, cs == null ? 33 : cs.getId()));
    }
    return new ResultSetData(columns, rows, context.getDatabase());
  }
}
