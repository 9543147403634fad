package DorreDor;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A result set for the client: column definitions and rows, either made by the server (a list) or
 * read from a driver ResultSet while the rows are sent (streaming). Binary results (prepared
 * statements) are read through the cursor too.
 */
public class ResultSetData {
  private final List<ColumnInfo> columns;
  private final List<String[]> rows;
  private final ResultSet resultSet;
  private final int[] jdbcTypes;
  private final String database;
  private boolean binary;
  private int cursor = -1;
  private String[] current;

  ResultSetData(List<ColumnInfo> columns, List<String[]> rows, String database) {
    this.columns = columns;
    this.rows = rows;
    this.resultSet = null;
    this.jdbcTypes = null;
    this.database = database;
  }

  ResultSetData(ResultSet rs, String database, int charsetId) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    this.columns = new ArrayList<ColumnInfo>();
    this.jdbcTypes = new int[md.getColumnCount()];
    for (int i = 1; i <= jdbcTypes.length; i++) {
      jdbcTypes[i - 1] = md.getColumnType(i);
      columns.add(column(md.getTableName(i), md.getColumnLabel(i), md.getColumnName(i), jdbcTypes[i - 1],
          md.getPrecision(i), md.getScale(i), md.isNullable(i) == ResultSetMetaData.columnNoNulls, charsetId));
    }
    this.rows = new ArrayList<String[]>();
    this.resultSet = rs;
    this.database = database;
  }

  /** A column definition from JDBC column facts. */
  static ColumnInfo column(String table, String name, String originalName, int jdbcType, int size, int scale,
      boolean notNull, int charsetId) {
    ColumnInfo c = new ColumnInfo();
    c.table = c.originalTable = table;
    c.name = name;
    c.originalName = originalName;
    c.type = mysqlType(jdbcType);
    boolean bin = jdbcType == Types.BINARY || jdbcType == Types.VARBINARY || jdbcType == Types.LONGVARBINARY
        || jdbcType == Types.BLOB;
    boolean text = !bin && (c.type == 253 || c.type == 252);
    c.charset = text ? charsetId : 63;
    long len = size <= 0 ? (text ? 255 : 20) : size;
    c.length = (int) Math.min(text ? len * 4 : len, 0xFFFFFFFFL);
    c.flags = (notNull ? 1 : 0) | (bin ? 128 : 0) | (text || bin ? 0 : 32768);
    c.decimals = c.type == 246 ? Math.max(scale, 0) : (c.type == 4 || c.type == 5) ? 31 : 0;
    return c;
  }

  static int mysqlType(int jdbcType) {
    switch (jdbcType) {
    case Types.BIT:
    case Types.BOOLEAN:
    case Types.TINYINT:
      return 1;
    case Types.SMALLINT:
      return 2;
    case Types.INTEGER:
      return 3;
    case Types.BIGINT:
      return 8;
    case Types.REAL:
      return 4;
    case Types.FLOAT:
    case Types.DOUBLE:
      return 5;
    case Types.DECIMAL:
    case Types.NUMERIC:
      return 246;
    case Types.DATE:
      return 10;
    case Types.TIME:
      return 11;
    case Types.TIMESTAMP:
    case Types.TIMESTAMP_WITH_TIMEZONE:
      return 12;
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.LONGVARBINARY:
    case Types.BLOB:
    case Types.LONGVARCHAR:
    case Types.CLOB:
      return 252;
    default:
      return 253;
    }
  }

  /** The MySQL type name (DATA_TYPE of INFORMATION_SCHEMA.COLUMNS). */
  static String typeName(int jdbcType) {
    int t = mysqlType(jdbcType);
    boolean bin = jdbcType == Types.BINARY || jdbcType == Types.VARBINARY || jdbcType == Types.LONGVARBINARY
        || jdbcType == Types.BLOB;
    String[] names = {"tinyint", "smallint", "int", "float", "double", "bigint", "decimal", "date", "time", "datetime",
        bin ? "blob" : "text", "varchar"};
    int[] codes = {1, 2, 3, 4, 5, 8, 246, 10, 11, 12, 252, 253};
    for (int i = 0; i < codes.length; i++) {
      if (codes[i] == t) {
        return names[i];
      }
    }
    return "varchar";
  }

  public void close() {
    try {
      if (resultSet != null) {
        resultSet.getStatement().close();
      }
    } catch (SQLException ignored) {
      // the driver statement is gone already
    }
  }

  public int getColumnCount() {
    return columns.size();
  }

  public ColumnInfo getColumn(int i) {
    return columns.get(i);
  }

  public String getDatabase() {
    return database;
  }

  public boolean isStreaming() {
    return resultSet != null || binary;
  }

  public boolean isBinary() {
    return binary;
  }

  void setBinary(boolean binary) {
    this.binary = binary;
  }

  /** Moves the cursor; the driver statement is closed after the last row. */
  public boolean next() throws IOException {
    if (resultSet == null) {
      current = ++cursor < rows.size() ? rows.get(cursor) : null;
      return current != null;
    }
    try {
      if (!resultSet.next()) {
        close();
        return false;
      }
      current = new String[jdbcTypes.length];
      for (int i = 0; i < current.length; i++) {
        current[i] = read(i + 1, jdbcTypes[i]);
      }
      return true;
    } catch (SQLException ex) {
      close();
      throw new IOException(ex.getMessage(), ex);
    }
  }

  /** Driver values as MySQL text: booleans 1/0, dates without the Java fraction ".0". */
  private String read(int i, int type) throws SQLException {
    Object v;
    switch (type) {
    case Types.BIT:
    case Types.BOOLEAN:
      v = resultSet.getBoolean(i) ? "1" : "0";
      break;
    case Types.DATE:
      v = resultSet.getDate(i);
      break;
    case Types.TIME:
      v = resultSet.getTime(i);
      break;
    case Types.TIMESTAMP:
      v = resultSet.getTimestamp(i);
      break;
    default:
      v = resultSet.getString(i);
    }
    if (resultSet.wasNull() || v == null) {
      return null;
    }
    String s = v.toString();
    return s.endsWith(".0") && type == Types.TIMESTAMP ? s.substring(0, s.length() - 2) : s;
  }

  public int getRowCount() {
    return rows.size();
  }

  /** Row -1 is the cursor's row. */
  public String getValue(int row, int col) {
    String[] r = row < 0 ? current : rows.get(row);
    return r == null ? null : r[col];
  }
}
