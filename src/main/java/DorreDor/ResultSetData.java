package DorreDor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A result set for the client: column definitions and rows, made by the server (a list) or read
 * from a driver ResultSet while they are sent (streaming). Binary results are read by cursor too.
 */
public class ResultSetData {
  // JDBC type -> MySQL type, and the MySQL type names
  private static final int[] JDBC = {Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER,
      Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE, Types.DECIMAL, Types.NUMERIC, Types.DATE, Types.TIME,
      Types.TIMESTAMP, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB, Types.LONGVARCHAR, Types.CLOB};
  /**
   * Parallel to JDBC by index: JDBC[i] maps to MYSQL[i]. NAMES covers only the first 14 entries,
   * so binary and text types fall through to the last rule of typeName.
   */
  private static final int[] MYSQL = {1, 1, 1, 2, 3, 8, 4, 5, 5, 246, 246, 10, 11, 12, 252, 252, 252, 252, 252, 252};
  private static final String[] NAMES = {"tinyint", "tinyint", "tinyint", "smallint", "int", "bigint", "float",
      "double", "double", "decimal", "decimal", "date", "time", "datetime"};

  private final List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
  private final List<String[]> rows;
  private final ResultSet resultSet;
  private final String database;
  private boolean binary;
  private int cursor = -1;
  private String[] current;

  ResultSetData(List<ColumnInfo> columns, List<String[]> rows, String database) {
    this.columns.addAll(columns);
    this.rows = rows;
    this.resultSet = null;
    this.database = database;
  }

  ResultSetData(ResultSet rs, String database, int charsetId) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      ColumnInfo c = column(md.getTableName(i), md.getColumnName(i), md.getColumnType(i), md.getPrecision(i),
          md.getScale(i), md.isNullable(i) == ResultSetMetaData.columnNoNulls, charsetId);
      // The label, so a SELECT alias becomes the column's name while originalName keeps the
      // driver's column name.
      c.name = md.getColumnLabel(i);
      columns.add(c);
    }
    // Stays empty for a driver result; next() reads one row at a time into current.
    this.rows = new ArrayList<String[]>();
    this.resultSet = rs;
    this.database = database;
  }

  /** A column definition from JDBC facts; binary and date columns get charset 63 and the BINARY flag, numbers NUM. */
  static ColumnInfo column(String table, String name, int jdbcType, int size, int scale, boolean notNull,
      int charsetId) {
    ColumnInfo c = new ColumnInfo();
    c.table = c.originalTable = table;
    c.name = c.originalName = name;
    int i = 0;
    while (i < JDBC.length && JDBC[i] != jdbcType) i++;
    c.type = i < JDBC.length ? MYSQL[i] : 253;
    // Indices 14 to 17 are BINARY through BLOB in JDBC. Reordering the arrays breaks this test and
    // the i < 2 test below.
    boolean bin = i >= 14 && i <= 17;
    boolean text = !bin && c.type >= 252;
    c.charset = text ? charsetId : 63;
    long len = size <= 0 ? (text ? 255 : i < 2 ? 1 : 20) : size; // BIT/BOOLEAN: tinyint(1), a client's boolean
    // Text length counts 4 bytes per character, so size 100 gives 400 and an unknown size gives
    // 1020. The result is capped at the unsigned 32-bit maximum.
    c.length = (int) Math.min(text ? len * 4 : len, 0xFFFFFFFFL);
    boolean date = c.type >= 10 && c.type <= 12;
    c.flags = (notNull ? 1 : 0) | (bin || date ? 128 : 0) | (text || bin || date ? 0 : 32768);
    // Decimals are the scale for decimal (negative scale becomes 0), 31 for float and double, and
    // 0 otherwise.
    c.decimals = c.type == 246 ? Math.max(scale, 0) : (c.type == 4 || c.type == 5) ? 31 : 0;
    return c;
  }

  /** The MySQL type name (INFORMATION_SCHEMA.COLUMNS.DATA_TYPE). */
  static String typeName(int type, int flags) {
    for (int i = 0; i < NAMES.length; i++) {
      if (MYSQL[i] == type) return NAMES[i];
    }
    // Any type not in NAMES: 253 is varchar, otherwise blob with the BINARY flag (128) and text
    // without it.
    return type == 253 ? "varchar" : (flags & 128) != 0 ? "blob" : "text";
  }

  /** Closes the driver's result set and its statement. */
  public void close() {
    try {
      // The statement is fetched before the result set closes, because JDBC getStatement throws on
      // a closed set.
      java.sql.Statement st = resultSet == null ? null : resultSet.getStatement();
      if (resultSet != null) resultSet.close();
      if (st != null) st.close();
    } catch (SQLException ignored) {
      // the driver statement is gone already
    }
  }

  public int getColumnCount() { return columns.size(); }
  public ColumnInfo getColumn(int i) { return columns.get(i); }
  public String getDatabase() { return database; }
  public boolean isStreaming() { return resultSet != null || binary; }
  public boolean isBinary() { return binary; }
  void setBinary(boolean binary) { this.binary = binary; }

  /** Moves the cursor; the driver statement is closed after the last row. */
  public boolean next() throws IOException {
    if (resultSet == null) {
      // The cursor starts at -1, so the first call reads index 0. Past the end current is null and
      // next() keeps returning false.
      current = ++cursor < rows.size() ? rows.get(cursor) : null;
      return current != null;
    }
    try {
      // At the end the driver result set and statement are closed, so nothing stays open after the
      // last row.
      if (!resultSet.next()) {
        close();
        return false;
      }
      current = new String[columns.size()];
      for (int i = 0; i < current.length; i++) {
        // MySQL text: booleans 1/0, date-times without a T, zone or zero fraction
        int t = columns.get(i).type;
        String v = resultSet.getString(i + 1);
        // For date and time columns the T after the tenth character becomes a space, and a
        // trailing Z and an all-zero fraction are dropped. A fraction with other digits stays.
        v = v == null || resultSet.wasNull() ? null
            : t == 1 && v.matches("(?i)true|false") ? v.equalsIgnoreCase("true") ? "1" : "0"
            : t >= 10 && t <= 12 ? v.replaceFirst("^(.{10})T", "$1 ").replaceFirst("(\\.0*)?Z?$", "") : v;
        current[i] = v;
      }
      return true;
    } catch (SQLException ex) {
      // On a driver error the statement is closed before the IOException is thrown.
      close();
      throw new IOException(ex.getMessage(), ex);
    }
  }

  public int getRowCount() { return rows.size(); }

  /** Row -1 is the cursor's row. */
  public String getValue(int row, int col) {
    // Row -1 is null before the first next() and after the end. A list row outside the size throws
    // IndexOutOfBoundsException.
    String[] r = row < 0 ? current : rows.get(row);
    return r == null ? null : r[col];
  }
}
