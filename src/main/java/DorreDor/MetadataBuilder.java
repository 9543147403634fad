package DorreDor;

import cdata.jdbc.dynamicsnav.DynamicsNAVConnection;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Creates the driver's connections, statements and in-memory result sets.
 */
public class MetadataBuilder {
  /**
   * Throws SQLFeatureNotSupportedException. The JDBC interfaces declare SQLException on the
   * methods this driver does not offer, so those throw it through no() without a throws clause.
   */
  @SuppressWarnings("unchecked")
  static <E extends Exception> RuntimeException no() throws E {
    throw (E) new java.sql.SQLFeatureNotSupportedException("Not supported by this driver.");
  }

  public static Connection createConnection(CoreConnection connection) {
    return new DynamicsNAVConnection(connection);
  }

  public static Statement createStatement(BaseConnection connection) throws java.sql.SQLException {
    return BaseStatement.create(connection, null);
  }

  public static PreparedStatement createPreparedStatement(String sql, BaseConnection connection) throws java.sql.SQLException {
    return BaseStatement.create(connection, sql);
  }

  public static CallableStatement createCallableStatement(String sql, BaseConnection connection) throws java.sql.SQLException {
    return BaseStatement.create(connection, sql);
  }

  /** A result set from values given row by row: each row takes columns.length values. */
  public static MetadataResult build(String[] values, ColumnDefinition[] columns, Statement statement) throws DataException {
    if (columns.length == 0 ? values.length > 0 : values.length % columns.length != 0)
      throw ErrorFactory.create("build", "{0} values do not make whole rows of {1} columns.", new Object[] { values.length, columns.length });
    MetadataResult result = new MetadataResult(columns, statement);
    for (int i = 0; i < values.length; i += columns.length) {
      RowData row = new RowData();
      // A name given twice keeps both values: the second is appended (read as "name#2").
      for (int c = 0; c < columns.length; c++) row.setValue(columns[c].name + (row.contains(columns[c].name) ? "#" : ""), values[i + c]);
      result.rows.add(new RecordWrapper(row));
    }
    return result;
  }
}
