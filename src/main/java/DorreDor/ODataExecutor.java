package DorreDor;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins a connection to the OData operations: builds the "language.service" of a statement (its
 * _query section and the connection's settings as _connection), keeps the column rows of each
 * entity set and what the sub-commands read once, runs the operations and turns their output
 * rows into results. One per connection (CoreConnection.odata).
 */
public class ODataExecutor {
  private final CoreConnection core;
  private final Object connection;
  /**
   * One map is shared by every context this executor builds.
   */
  private final Map<String, Object> cache = new HashMap<String, Object>();
  private final Map<String, List<MetadataRow>> columns = new HashMap<String, List<MetadataRow>>();

  private ODataExecutor(CoreConnection core, Object connection) {
    this.core = core;
    this.connection = connection;
  }

  /**
   * The executor of a connection; connection is the java.sql.Connection its SQL requests run on.
   */
  public static synchronized ODataExecutor of(CoreConnection core, Object connection) {
    // Only the first call creates the executor, so the connection passed on later calls is
    // ignored.
    if (core.odata == null) core.odata = new ODataExecutor(core, connection);
    return core.odata;
  }

  /**
   * A service whose _connection section holds the connection's settings; its url is the service
   * URL: Url with ServerInstance (ODataEntityBuilder.buildServiceUrl), else Url as it is.
   */
  public LanguageService service(Map<String, String> query) {
    LanguageService s = new LanguageService();
    PropertyBag conn = s.addSection("_connection");
    for (Map.Entry<String, String> e : core.getSettings().entrySet()) conn.set(e.getKey().toLowerCase(), e.getValue());
    String url = core.getProperty("url"), instance = core.getProperty("serverinstance");
    if (!StringUtil.isNullOrEmpty(url) && !StringUtil.isNullOrEmpty(instance) && !url.toLowerCase().matches(".*/odata/?(\\?.*)?"))
      conn.set("url", ODataEntityBuilder.buildServiceUrl(url, instance));
    // This name is the same for every service built from this core.
    conn.set("connectionobject", "connection" + System.identityHashCode(core));
    PropertyBag q = s.addSection("_query");
    if (query != null) for (Map.Entry<String, String> e : query.entrySet()) q.set(e.getKey(), e.getValue());
    return s;
  }

  /**
   * Runs a statement of QueryEngine.executeEntitySet: a statement on an entity set or an EXEC. The WHERE
   * gives $filter (ODataQueryBuilder) and, for its "column = value" terms joined by AND, inputs
   * (Id, the pseudo-columns, the keys of a write); SELECT runs SearchEntityCommand, INSERT
   * BulkInsertCommand (once per row of values), UPDATE ODataBulkUpdate, DELETE BatchDeleter, EXEC
   * StoredProcedureCommand. Returns a ResultSet or an update count. Readonly refuses writes before
   * any request.
   */
  public static Object execute(DeclarationBase d, List<ParameterEntry> params, BaseConnection connection) throws SQLException {
    CoreConnection core = connection.internalConnection;
    ODataExecutor e = of(core, connection);
    boolean write = write(d, connection);
    if (d instanceof UnionStatement) {
      // Each SELECT on its own; the rows by position under the first one's columns.
      UnionStatement u = (UnionStatement) d;
      ColumnDefinition[] columns = null;
      List<String> values = new ArrayList<String>();
      java.util.Set<List<String>> seen = new java.util.HashSet<List<String>>();
      for (SelectStatement s : u.selects) {
        MetadataResult r = (MetadataResult) execute(s, params, connection);
        if (columns == null) columns = r.columns;
        // The first SELECT fixes the columns and their types; every later one must return the same
        // number of columns.
        if (r.columns.length != columns.length)
          throw new SQLException("The SELECTs of a UNION must have the same number of columns.");
        while (r.next()) {
          List<String> v = new ArrayList<String>();
          for (int i = 1; i <= columns.length; i++) v.add(r.getString(i));
          // Without ALL, duplicates are dropped across every SELECT, including within the first
          // one. Rows are compared as strings in column order, so "1" and "1.0" count as different
          // rows.
          if (u.all || seen.add(v)) values.addAll(v);
        }
      }
      try {
        // The values are one flat array in row order: 2 columns and 3 rows give 6 strings.
        return MetadataBuilder.build(values.toArray(new String[0]), columns, null);
      } catch (DataException x) {
        throw toSql(x);
      }
    }
    // Only SELECT, EXEC and the three writes go on; anything else is refused before any request.
    if (!write && !(d instanceof SelectStatement) && !(d instanceof ExecStatement))
      throw new java.sql.SQLFeatureNotSupportedException(d.getClass().getSimpleName() + " is not supported on " + d.table + ".");
    try {
      RowData in = new RowData();
      if (d instanceof ExecStatement) {
        ExecStatement x = (ExecStatement) d;
        in.setValue("procedure", x.table);
        for (int i = 0; i < x.values.size(); i++) {
          // The same keys are set once per argument, with names and values in the same order so
          // they pair by position. A leading @ is dropped, and an unnamed argument gets an empty
          // name.
          in.setValue("paramname#", x.names.get(i) == null ? "" : x.names.get(i).replaceFirst("^@", ""));
          in.setValue("paramvalue#", QueryEngine.value(x.values.get(i), null, new ColumnDefinition[0], params));
        }
        ProcessContext c = e.context(null, in);
        new StoredProcedureCommand().execute(c);
        // The columns of the entity set the function returns, in its order and types, then any other.
        List<MetadataRow> cols = new ArrayList<MetadataRow>();
        String set = null;
        for (RowData f : e.procedures())
          if (f.getValue("table").equalsIgnoreCase(x.table)) set = f.getValue("entityset");
        for (MetadataRow m : StringUtil.isNullOrEmpty(set) ? new ArrayList<MetadataRow>() : e.columns(set))
          if (!String.valueOf(m.get("other:int_ColumnName")).startsWith("RSSBus.") && !"true".equals(m.get("other:navigation")))
            cols.add(column(m.get("other:int_ColumnName"), m.get("SystemDataType")));
        for (RowData r : c.getRows())
          for (Object k : r.getKeys("*")) {
            boolean seen = false;
            // cols grows inside this loop. A key first seen in an earlier row is not added again,
            // and extra keys are appended as strings in the order they first appear.
            for (MetadataRow m : cols) seen |= m.get("ColumnName").equalsIgnoreCase((String) k);
            if (!seen) cols.add(column((String) k, "string"));
          }
        return result(cols, c.getRows());
      }
      List<MetadataRow> cols = e.columns(d.table);
      QueryContext qc = new QueryContext(d, params, core);
      qc.rows = cols;
      ODataQueryBuilder b = new ODataQueryBuilder();
      Map<String, String> query = new HashMap<String, String>();
      for (String option : b.getSupportedOptions()) {
        String v = b.buildOption(option, qc);
        if (v != null) query.put(option, v);
      }
      inputs(d.where, params, in);
      if (d instanceof SelectStatement) {
        SelectStatement s = (SelectStatement) d;
        List<MetadataRow> shown = new ArrayList<MetadataRow>();
        for (MetadataRow c : cols)
          if (!"true".equals(c.get("other:navigation")) && (!String.valueOf(c.get("other:int_ColumnName")).startsWith("RSSBus.")
              || c.get("other:int_ColumnName").matches("RSSBus\\.(Id|Etag)")))
            shown.add(c);
        MetadataResult all = result(shown, e.search(query, in));
        // The service applied the WHERE, ORDER BY and OFFSET; here the select list, and LIMIT again
        // (a DirectURL or next link carries no $top).
        FilterNode where = s.where;
        DeclarationBase.OrderByClause order = s.orderBy;
        int offset = s.offset;
        // The service has already applied the WHERE, ORDER BY and OFFSET to these rows. Applying
        // the OFFSET again here would drop rows a second time: with OFFSET 10 the caller would
        // lose rows 11 to 20 as well.
        s.where = null;
        s.orderBy = null;
        s.offset = 0;
        try {
          return QueryEngine.select(s, all.columns, all.rows, params, null);
        } finally {
          // The clauses are put back even when select throws, so the same statement object runs
          // again with its WHERE, ORDER BY and OFFSET intact.
          s.where = where;
          s.orderBy = order;
          s.offset = offset;
        }
      }
      int count = 0;
      // Each VALUES row of an INSERT is a separate request with its own context.
      for (RowData row : writeRows(d, params, in)) {
        ProcessContext c = e.context(query, row);
        operate(d, c);
        // A write that returns no output rows still counts as 1. A DELETE with an empty response
        // therefore adds 1 to the count.
        count += Math.max(1, c.getRows().size());
      }
      return count;
    } catch (DataException x) {
      throw toSql(x);
    }
  }

  /**
   * Whether d writes; Readonly refuses a write before any request.
   */
  static boolean write(DeclarationBase d, BaseConnection connection) throws SQLException {
    boolean write = d instanceof InsertStatement || d instanceof UpdateStatement || d instanceof DeleteStatement;
    if (write && connection.isReadOnly())
      throw new SQLException("The connection is read-only (Readonly=true): " + d.getClass().getSimpleName().replace("Statement", "").toUpperCase()
          + " on " + d.table + " is refused.");
    return write;
  }

  /**
   * Runs the operation of a write: INSERT BulkInsertCommand, UPDATE ODataBulkUpdate, DELETE BatchDeleter.
   */
  static void operate(DeclarationBase d, ProcessContext c) throws DataException {
    if (d instanceof InsertStatement) new BulkInsertCommand().execute(c);
    else if (d instanceof UpdateStatement) new ODataBulkUpdate().execute(c);
    else new BatchDeleter().execute(c);
  }

  /**
   * The rows of a write for one parameter set: the WHERE's inputs, then the column values (one
   * row per VALUES list of an INSERT).
   */
  static List<RowData> writeRows(DeclarationBase d, List<ParameterEntry> params, RowData in) throws SQLException, DataException {
    List<List<Object>> rows = new ArrayList<List<Object>>();
    List<String> names = new ArrayList<String>();
    if (d instanceof InsertStatement) {
      names = ((InsertStatement) d).columns;
      rows = ((InsertStatement) d).values;
    } else if (d instanceof UpdateStatement) {
      names = ((UpdateStatement) d).columns;
      rows.add(((UpdateStatement) d).values);
    } else {
      // A DELETE gets exactly one row, holding only the WHERE inputs.
      rows.add(new ArrayList<Object>());
    }
    List<RowData> out = new ArrayList<RowData>();
    for (List<Object> values : rows) {
      RowData row = new RowData();
      // The WHERE inputs are copied first and the column values are set after them, so the column
      // values are applied last.
      row.copyFrom(in, true);
      for (int i = 0; i < names.size(); i++)
        row.setValue(names.get(i), QueryEngine.value(values.get(i), null, new ColumnDefinition[0], params));
      out.add(row);
    }
    return out;
  }

  /**
   * Runs a batch of QueryEngine.executeEntitySetBatch: the rows of a write for every parameter
   * set go into [Set#TEMP], and the operation's INSERTSELECT / UPDATESELECT / DELETESELECT path
   * sends them in one $batch changeset and leaves each row's outcome in LastResultInfo#TEMP.
   * Returns 1 per row; a row the service refused (or did not run) ends in a BatchUpdateException
   * with its message, whose counts mark it EXECUTE_FAILED (ContinueOnError) or stop before it.
   */
  public static int[] batch(DeclarationBase d, List<List<ParameterEntry>> sets, BaseConnection connection) throws SQLException {
    CoreConnection core = connection.internalConnection;
    if (!write(d, connection)) throw new java.sql.SQLFeatureNotSupportedException("Only INSERT, UPDATE and DELETE run as a batch on " + d.table + ".");
    String temp = d.table + "#TEMP";
    MetadataResult t = new MetadataResult(new ColumnDefinition[0], null);
    try {
      for (List<ParameterEntry> params : sets) {
        RowData in = new RowData();
        inputs(d.where, params, in);
        for (RowData row : writeRows(d, params, in)) {
          for (Object k : row.getKeys("*")) t.addColumn((String) k);
          t.rows.add(new RecordWrapper(row));
        }
      }
      core.tempTables.put(temp.toLowerCase(), t);
      Map<String, String> query = new HashMap<String, String>();
      query.put("table", d.table);
      query.put(d.getClass().getSimpleName().replace("Statement", "").toUpperCase() + "SELECT", "SELECT * FROM [" + temp + "]");
      operate(d, of(core, connection).context(query, new RowData()));
    } catch (DataException x) {
      throw toSql(x);
    }
    MetadataResult info = core.tempTables.get("lastresultinfo#temp");
    int[] counts = new int[t.rows.size()];
    int failed = -1;
    for (int i = 0; i < counts.length; i++) {
      // A row with no matching LastResultInfo row counts as failed, just like one whose Success is
      // false.
      boolean ok = info != null && i < info.rows.size() && StringUtil.toBoolean(info.rows.get(i).get("Success"), false);
      counts[i] = ok ? 1 : java.sql.Statement.EXECUTE_FAILED;
      if (!ok && failed < 0) failed = i;
    }
    if (failed < 0) return counts;
    String message = info != null && failed < info.rows.size() ? info.rows.get(failed).get("ErrorMessage") : "The service did not run the row.";
    // With ContinueOnError the counts cover every row. Without it they cover only the rows before
    // the first failure, all 1. If row 3 fails, the counts are [1, 1].
    throw new java.sql.BatchUpdateException("Row " + (failed + 1) + " of the batch failed: " + message,
        StringUtil.toBoolean(core.getProperty("continueonerror"), false) ? counts : java.util.Arrays.copyOf(counts, failed));
  }

  /**
   * The values of the "column = value" terms of a WHERE joined by AND.
   */
  static void inputs(FilterNode n, List<ParameterEntry> params, RowData in) throws SQLException, DataException {
    if (n instanceof BinaryFilterNode) {
      BinaryFilterNode b = (BinaryFilterNode) n;
      if (b.operator == LogicalOperator.And) {
        inputs(b.left, params, in);
        inputs(b.right, params, in);
      }
    } else if (n instanceof ComparisonNode) {
      ComparisonNode c = (ComparisonNode) n;
      FilterOperand col = c.leftOperand, v = c.rightOperand;
      // The column may be on either side, so "5 = Id" yields the same input as "Id = 5".
      if (col.tokenType != TokenType.Identifier) {
        col = c.rightOperand;
        v = c.leftOperand;
      }
      if (c.operator.matches("==?") && c.leftFunction == null && c.rightFunction == null && col.tokenType == TokenType.Identifier
          && v.tokenType != TokenType.Identifier)
        in.setValue(col.value, QueryEngine.value(v, null, new ColumnDefinition[0], params));
    }
  }

  private static MetadataRow column(String name, String type) {
    RowData r = new RowData();
    r.setValue("ColumnName", name);
    r.setValue("SystemDataType", type);
    return new RecordWrapper(r);
  }

  /**
   * Runs a command with the properties given; its rows are returned.
   */
  public List<RowData> run(RequestHandler cmd, Map<String, String> query, RowData props) throws DataException {
    ProcessContext c = context(query, props);
    cmd.execute(c);
    return c.getRows();
  }

  ProcessContext context(Map<String, String> query, RowData inputs) {
    return new ProcessContext(service(query), inputs, null, connection, cache);
  }

  /**
   * The column rows of an entity set (SchemaQueryCommand), read once per connection.
   */
  public synchronized List<MetadataRow> columns(String table) throws DataException {
    // Keys are lowercased, so "Orders" and "orders" share one read. An empty list is cached as
    // well. The rows stay cached for the life of the executor.
    List<MetadataRow> l = columns.get(table.toLowerCase());
    if (l == null) {
      RowData p = new RowData();
      p.setValue("query:table", table);
      l = new ArrayList<MetadataRow>();
      for (RowData r : run(new SchemaQueryCommand(), null, p)) l.add(new RecordWrapper(r));
      columns.put(table.toLowerCase(), l);
    }
    return l;
  }

  /**
   * The entity sets of the service document, narrowed by the Tables setting.
   */
  public List<RowData> tables() throws DataException {
    return run(new TableQueryCommand(), null, null);
  }

  /**
   * The function imports of $metadata (SchemaQueryCommand with schemakind procedures).
   */
  public List<RowData> procedures() throws DataException {
    RowData p = new RowData();
    p.setValue("schemakind", "procedures");
    return run(new SchemaQueryCommand(), null, p);
  }

  /**
   * Runs SearchEntityCommand and returns its output rows, following the server's next links (the
   * rows@next output) until none is left.
   */
  public List<RowData> search(Map<String, String> query, RowData inputs) throws DataException {
    List<RowData> rows = new ArrayList<RowData>();
    String next = null;
    while (true) {
      RowData in = new RowData();
      if (inputs != null) in.copyFrom(inputs, true);
      if (next != null) in.setValue("rows@next", next);
      ProcessContext c = context(query, in);
      // SearchEntityCommand follows the NavigateFromUrl pseudo-column from the _connection section.
      if (in.getValue("navigatefromurl") != null)
        ((LanguageService) c.getService("language.service")).getSection("_connection").set("navigatefromurl", in.getValue("navigatefromurl"));
      new SearchEntityCommand().execute(c);
      List<RowData> page = c.getRows();
      rows.addAll(page);
      String n = page.isEmpty() ? null : page.get(page.size() - 1).getValue("rows@next");
      // Paging stops on an empty page, on a page with no next link, or on a link equal to the one
      // just sent. The last case keeps a server that repeats its link from looping forever. Only
      // the last row of a page is read for rows@next.
      if (StringUtil.isNullOrEmpty(n) || n.equals(next)) return rows;
      next = n;
    }
  }

  /**
   * The result of output rows for the given column rows: each value under its column name,
   * date-times as yyyy-MM-dd HH:mm:ss (UTC).
   */
  public static MetadataResult result(List<MetadataRow> cols, List<RowData> rows) throws DataException {
    ColumnDefinition[] defs = new ColumnDefinition[cols.size()];
    for (int i = 0; i < defs.length; i++) {
      MetadataRow c = cols.get(i);
      defs[i] = new ColumnDefinition(c.get("ColumnName"),
          StringUtil.isNumeric(c.get("ColumnSize")) ? StringUtil.toInt(c.get("ColumnSize")) : 2000, sqlType(c.get("SystemDataType")));
    }
    MetadataResult r = new MetadataResult(defs, null);
    for (RowData row : rows) {
      RowData out = new RowData();
      for (int i = 0; i < defs.length; i++) {
        // A column absent from the output row gives null. Only TIMESTAMP values are reformatted,
        // and null stays null.
        String v = row.getValue(cols.get(i).get("ColumnName"));
        if (v != null && defs[i].sqlType == Types.TIMESTAMP) v = StringUtil.formatDate(v, "", "yyyy-MM-dd HH:mm:ss");
        out.setValue(defs[i].name, v);
      }
      r.rows.add(new RecordWrapper(out));
    }
    return r;
  }

  public static int sqlType(String systemType) {
    // A null type, or any type not listed, maps to VARCHAR.
    String t = systemType == null ? "" : systemType.toLowerCase();
    switch (t) {
      case "boolean": return Types.BOOLEAN;
      case "datetime": return Types.TIMESTAMP;
      case "time": return Types.TIME;
      case "double": return Types.DOUBLE;
      case "decimal": return Types.DECIMAL;
      case "int": return Types.INTEGER;
      case "long": return Types.BIGINT;
      default: return Types.VARCHAR;
    }
  }

  /**
   * DatabaseMetaData.getTables: the entity sets whose names match the pattern (% and _).
   */
  public MetadataResult getTables(String pattern, String[] types) throws SQLException {
    MetadataResult r = meta("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS");
    // A null types array lists every entity set; any other array must contain "TABLE".
    if (types != null && !java.util.Arrays.asList(types).contains("TABLE")) return r;
    try {
      for (RowData t : tables())
        if (ConditionUtil.like(t.getValue("tablename"), pattern)) r.rows.add(row(r, null, null, t.getValue("tablename"), "TABLE", null));
    } catch (DataException e) {
      throw toSql(e);
    }
    return r;
  }

  /**
   * DatabaseMetaData.getColumns: the columns of the matching entity sets, without the
   * navigation rows; pseudo-columns are listed as the PseudoColumns setting asks.
   */
  public MetadataResult getColumns(String tablePattern, String columnPattern) throws SQLException {
    MetadataResult r = meta("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:4,TYPE_NAME,COLUMN_SIZE:4,BUFFER_LENGTH:4,"
        + "DECIMAL_DIGITS:4,NUM_PREC_RADIX:4,NULLABLE:4,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,CHAR_OCTET_LENGTH:4,"
        + "ORDINAL_POSITION:4,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:5,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN");
    try {
      for (RowData t : tables()) {
        String table = t.getValue("tablename");
        if (!ConditionUtil.like(table, tablePattern)) continue;
        int pos = 0;
        for (MetadataRow c : columns(table)) {
          if ("true".equals(c.get("other:navigation")) || !ConditionUtil.like(c.get("ColumnName"), columnPattern)) continue;
          // A key column is reported as not nullable even when Required is false.
          boolean required = StringUtil.toBoolean(c.get("Required"), false) || StringUtil.toBoolean(c.get("IsKey"), false);
          r.rows.add(row(r, null, null, table, c.get("ColumnName"), String.valueOf(sqlType(c.get("SystemDataType"))),
              java.sql.JDBCType.valueOf(sqlType(c.get("SystemDataType"))).getName(), c.get("ColumnSize"), null, null, null, required ? "0" : "1", c.get("Description"), null, null,
              null, null, String.valueOf(++pos), required ? "NO" : "YES", null, null, null, null, "NO", "NO"));
        }
      }
    } catch (DataException e) {
      throw toSql(e);
    }
    return r;
  }

  /**
   * DatabaseMetaData.getPrimaryKeys: the key columns of the entity set.
   */
  public MetadataResult getPrimaryKeys(String table) throws SQLException {
    MetadataResult r = meta("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ:5,PK_NAME");
    int seq = 0;
    try {
      for (MetadataRow c : columns(table))
        if (StringUtil.toBoolean(c.get("IsKey"), false)) r.rows.add(row(r, null, null, table, c.get("ColumnName"), String.valueOf(++seq), null));
    } catch (DataException e) {
      throw toSql(e);
    }
    return r;
  }

  /**
   * DatabaseMetaData.getProcedures and getProcedureColumns: the function imports and their
   * parameters (SchemaQueryCommand with schemakind procedures).
   */
  public MetadataResult getProcedures(String pattern, boolean parameters, String columnPattern) throws SQLException {
    MetadataResult r = parameters
        ? meta("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:5,DATA_TYPE:4,TYPE_NAME,PRECISION:4,LENGTH:4,"
            + "SCALE:5,RADIX:5,NULLABLE:5,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:4,SQL_DATETIME_SUB:4,CHAR_OCTET_LENGTH:4,ORDINAL_POSITION:4,"
            + "IS_NULLABLE,SPECIFIC_NAME")
        : meta("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,R1,R2,R3,REMARKS,PROCEDURE_TYPE:5,SPECIFIC_NAME");
    List<RowData> procedures;
    try {
      procedures = procedures();
    } catch (DataException e) {
      throw toSql(e);
    }
    for (RowData f : procedures) {
      String name = f.getValue("table");
      if (!ConditionUtil.like(name, pattern)) continue;
      if (!parameters) {
        // PROCEDURE_TYPE 2 is DatabaseMetaData.procedureReturnsResult.
        r.rows.add(row(r, null, null, name, null, null, null, null, "2", name));
        continue;
      }
      String[] names = StringUtil.split(f.getValue("paramnames"), ","), types = StringUtil.split(f.getValue("paramtypes"), ",");
      for (int i = 0; i < names.length; i++) {
        if (names[i].isEmpty() || !ConditionUtil.like(names[i], columnPattern)) continue;
        // "Edm.Int32" becomes "int", which maps to INTEGER. Types with no case in sqlType, such as
        // "int16", map to VARCHAR. names and types pair by index, so types needs at least as many
        // entries as names.
        String type = types[i].replace("Edm.", "").toLowerCase().replace("int32", "int").replace("int64", "long");
        // COLUMN_TYPE 1 is DatabaseMetaData.procedureColumnIn, and NULLABLE 1 is
        // procedureNullable.
        r.rows.add(row(r, null, null, name, names[i], "1", String.valueOf(sqlType(type)), java.sql.JDBCType.valueOf(sqlType(type)).getName(), null, null, null, "10", "1", null, null,
            null, null, null, String.valueOf(i + 1), "YES", name));
      }
    }
    return r;
  }

  /**
   * An empty result of the columns "NAME[:sqltype],..." (VARCHAR when no type is given).
   */
  private static MetadataResult meta(String spec) {
    String[] names = spec.split(",");
    ColumnDefinition[] defs = new ColumnDefinition[names.length];
    for (int i = 0; i < names.length; i++) {
      String[] nt = names[i].split(":");
      // Every column gets size 255. The number after the colon is a java.sql.Types value, for
      // example 4 for INTEGER and 5 for SMALLINT.
      defs[i] = new ColumnDefinition(nt[0], 255, nt.length > 1 ? Integer.parseInt(nt[1]) : Types.VARCHAR);
    }
    return new MetadataResult(defs, null);
  }

  private static MetadataRow row(MetadataResult r, String... values) {
    RowData d = new RowData();
    // values must not outnumber the columns; columns past the last value are left unset.
    for (int i = 0; i < values.length; i++) d.setValue(r.columns[i].name, values[i]);
    return new RecordWrapper(d);
  }

  /**
   * A DataException as the SQLException a JDBC caller sees.
   */
  public static SQLException toSql(DataException e) {
    // The DataException's code becomes the SQLException's vendor code.
    return new SQLException(e.getMessage(), e.getCode(), e);
  }
}
