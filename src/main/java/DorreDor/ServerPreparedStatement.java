package DorreDor;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A prepared statement of a session: its SQL cut at the ? markers. An execution puts the values in
 * as SQL literals and runs the statement; result sets go out in binary rows.
 */
public class ServerPreparedStatement {
  private static final AtomicLong ids = new AtomicLong();

  /**
   * Ids are unique across all sessions of the process; prepare casts the id to int.
   */
  private final long id = ids.incrementAndGet();
  private final Map<Integer, ByteArrayOutputStream> longData = new HashMap<Integer, ByteArrayOutputStream>();
  private final List<String> parts = new ArrayList<String>();
  private ServerConnection connection;
  private ExecutionContext context;
  private ParsedStatement parsed;
  private int[] types;

  public void init(ServerConnection connection, ExecutionContext context) {
    this.connection = connection;
    this.context = context;
  }

  /** A PrepareResult describing each parameter as VAR_STRING; USE cannot be prepared. */
  public Object prepare(ParsedStatement parsed, int charsetId) {
    if (parsed.statement instanceof UseStatement) return ErrorResult.UNSUPPORTED_STATEMENT;
    this.parsed = parsed;
    String sql = parsed.statement.text;
    int start = 0;
    for (int i = 0, quote = 0; i < sql.length(); i++) {
      char c = sql.charAt(i);
      // A ? inside '...', "...", `...` or [...] is not a marker. The [ quote closes with ].
      if (quote != 0 || c == '\'' || c == '"' || c == '`' || c == '[') {
        quote = quote == 0 ? (c == '[' ? ']' : c) : c == quote ? 0 : quote;
      } else if (c == '?') {
        parts.add(sql.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(sql.substring(start));
    // n markers give n+1 parts, and every parameter is declared as type 253.
    types = new int[parts.size() - 1];
    List<ColumnInfo> params = new ArrayList<ColumnInfo>();
    for (int i = 0; i < types.length; i++) {
      types[i] = 253;
      params.add(ResultSetData.column(null, "?", java.sql.Types.VARCHAR, 0, 0, false, charsetId));
    }
    return new PrepareResult((int) id, params, new ArrayList<ColumnInfo>());
  }

  public int getParameterCount() { return types.length; }

  /** The types of the last execution (a client may send them only once). */
  public int[] getParameterTypes() { return types; }
  public boolean hasLongData(int param) { return longData.containsKey(param); }

  public Object execute(int[] types, Object[] values, int clientCs, int resultCs) throws StatementException {
    // When the client sends no types, the previous execution's types are kept.
    this.types = types != null ? types : this.types;
    StringBuilder sql = new StringBuilder(parts.get(0));
    for (int i = 0; i < this.types.length; i++) {
      // Long data sent for a parameter replaces its value and is decoded in the client charset.
      Object v = hasLongData(i) ? new String(longData.get(i).toByteArray(), MysqlCharset.javaCharset(clientCs))
          : values[i];
      // Doubles are written without exponent, so 1.0E10 becomes 10000000000. Other numbers are
      // written as they print; everything else is quoted, with ' doubled.
      sql.append(v == null ? "NULL" : v instanceof Double ? BigDecimal.valueOf((Double) v).toPlainString()
          : v instanceof Number ? v : "'" + v.toString().replace("'", "''") + "'").append(parts.get(i + 1));
    }
    // Long data applies to one execution only.
    longData.clear();
    QueryExecutor executor = connection.createQueryExecutor();
    executor.init(connection, context);
    Object result;
    try {
      // Without parameters the original parse is reused; otherwise the filled-in SQL is parsed
      // again.
      ParsedStatement p = this.types.length == 0 ? parsed
          : ParsedStatement.parse(sql.toString(), parsed.getContext(), context.getDatabase());
      result = p.statement instanceof ServerStatement
          ? executor.executeServerStatement(p.getContext(), (ServerStatement) p.statement)
          : executor.execute(p, resultCs);
    } catch (Exception ex) {
      throw new StatementException(-1, CryptoException.describe(ex));
    }
    // Result sets of a prepared statement are always sent in binary rows.
    if (result instanceof ResultSetData) ((ResultSetData) result).setBinary(true);
    return result;
  }

  public void appendLongData(int param, byte[] data) {
    longData.computeIfAbsent(param, k -> new ByteArrayOutputStream()).write(data, 0, data.length);
  }

  public void reset() { longData.clear(); }
  public long getId() { return id; }
}
