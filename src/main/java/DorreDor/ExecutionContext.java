package DorreDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The context a statement runs in. As the MySQL server's session it holds the database and
 * schema of one client. As an operation's context it holds the "language.service" (its _query and
 * _connection sections), the inputs, the output row being built and the sink its rows go to
 * (rows are kept when there is none). execute, invoke and runCommand run a sub-command in a child context over a copy of the
 * given properties; executeQuery returns the rows instead.
 */
public class ExecutionContext implements ExecutionEngine {
  private LanguageService service;
  private RowData inputs = new RowData();
  private RequestListener sink;
  private RowData output = new RowData();
  private final List<RowData> rows = new ArrayList<RowData>();
  private Object connection;
  private Map<String, Object> cache = new HashMap<String, Object>();

  private String database;
  private String schema;

  /**
   * A session's context; of what the server gives, only the database and schema are read.
   */
  public ExecutionContext(Object server, Object catalog, String database, String schema, Object user,
      Object variables, Object permissions, Object properties) {
    this.database = database;
    this.schema = schema;
  }

  /**
   * An operation's context: connection is the java.sql.Connection that executeRequest runs SQL
   * on, cache the connection's store for what the sub-commands read once ($metadata...).
   */
  public ExecutionContext(LanguageService service, RowData inputs, RequestListener sink, Object connection,
      Map<String, Object> cache) {
    this.service = service;
    // A null inputs or cache keeps the empty default, so later lookups never meet a null.
    if (inputs != null) this.inputs = inputs;
    this.sink = sink;
    this.connection = connection;
    if (cache != null) this.cache = cache;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public Object getService(String name) {
    // Only this one name, in any case, yields the service; every other name gives null.
    return "language.service".equalsIgnoreCase(name) ? service : null;
  }

  public Object lookup(String name) {
    return getService(name);
  }

  public Object getConnection() {
    return connection;
  }

  public Map<String, Object> getCache() {
    return cache;
  }

  public String getInput(String name) {
    return inputs.getValue(name);
  }

  public Object get(String name) {
    return getInput(name);
  }

  public String getValue(String name) {
    return getInput(name);
  }

  /**
   * A writable copy of the inputs, for the caller to add to.
   */
  public PropertyBag getParameters() {
    // A new RowData is filled, so additions made through the wrapper go into the copy and not into
    // inputs.
    RowData copy = new RowData();
    copy.copyFrom(inputs, true);
    RecordWrapper w = new RecordWrapper(copy);
    w.setWritable(true);
    return w;
  }

  /**
   * The connection's settings (the _connection section), lower-case names.
   */
  public Properties getConnectionSettings() {
    Properties p = new Properties();
    PropertyBag section = service == null ? null : service.getSection("_connection");
    if (section instanceof RecordWrapper) {
      RowData r = ((RecordWrapper) section).getRecord();
      // Null values are skipped because Properties cannot hold null. Names are lower-cased, so
      // names that differ only in case end up as the last one written.
      for (Object name : r.getKeys("*"))
        if (r.getValue((String) name) != null) p.setProperty(((String) name).toLowerCase(), r.getValue((String) name));
    }
    return p;
  }

  public void setValue(String name, String value) {
    output.setValue(name, value);
  }

  public void set(String name, String value) {
    setValue(name, value);
  }

  public void setOutput(String name, String value) {
    setValue(name, value);
  }

  /**
   * Ends the output row: it goes to the sink, or is kept.
   */
  public void addRow() throws DataException {
    // The row is swapped out before it is handed over, so the next setValue starts a new row even
    // if addRow(row) throws.
    RowData row = output;
    output = new RowData();
    addRow(row);
  }

  public void push() throws DataException {
    addRow();
  }

  public void submitRow() throws DataException {
    addRow();
  }

  public void addRow(RowData row) throws DataException {
    // Without a sink, rows stay in memory until getRows reads them; with a sink, none are kept.
    if (sink == null) {
      rows.add(row);
    } else {
      RecordWrapper w = new RecordWrapper(row);
      w.setWritable(true);
      sink.addResult(w);
    }
  }

  /**
   * The rows kept (when there is no sink).
   */
  public List<RowData> getRows() {
    return rows;
  }

  public void execute(RequestHandler cmd, MetadataRow props, RequestListener sink) throws DataException {
    cmd.execute(child(props, sink));
  }

  public void invoke(RequestHandler cmd, MetadataRow props, RequestListener sink) throws DataException {
    execute(cmd, props, sink);
  }

  public void runCommand(RequestHandler cmd, MetadataRow props, RequestListener sink) throws DataException {
    execute(cmd, props, sink);
  }

  public void execute(RequestHandler handler, PropertyBag params, RequestListener listener, Object ref)
      throws DataException {
    // params must be a MetadataRow, or the cast throws ClassCastException.
    execute(handler, (MetadataRow) params, listener);
  }

  public PropertyBag[] executeQuery(RequestHandler query, PropertyBag props) throws DataException {
    // The child has no sink, so it keeps its rows for reading below.
    ProcessContext c = child(props, null);
    query.execute(c);
    PropertyBag[] result = new PropertyBag[c.getRows().size()];
    for (int i = 0; i < result.length; i++) result[i] = new RecordWrapper(c.getRows().get(i));
    return result;
  }

  private ProcessContext child(MetadataRow props, RequestListener sink) {
    RowData in = new RowData();
    // Only a RecordWrapper's values are copied; any other bag, or null, leaves the child without
    // inputs. The service, connection and cache are shared with this context.
    if (props instanceof RecordWrapper) in.copyFrom(((RecordWrapper) props).getRecord(), true);
    return new ProcessContext(service, in, sink, connection, cache);
  }
}
