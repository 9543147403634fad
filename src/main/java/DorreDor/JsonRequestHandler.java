package DorreDor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs the SQL of the "query" input on the context's connection, this same engine (behind the
 * gate, as the operations' own statements); each row of a result becomes an output row.
 */
public class JsonRequestHandler implements RequestHandler {
  public String getInfo() {
    return "<rsb:info desc='Runs an SQL statement on the connection.'><input name='query' req='true'/><output name='*'/></rsb:info>";
  }

  public void execute(ProcessContext context) throws DataException {
    // try-with-resources closes the statement, and with it the result set.
    try (Statement st = MetadataBuilder.createStatement((BaseConnection) context.getConnection())) {
      // Only a statement that returns a result set yields rows; an update count produces none.
      if (st.execute(context.getInput("query"))) {
        ResultSet rs = st.getResultSet();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
          // Column labels, not names, become the output names, so aliases show. Values are
          // strings, with SQL NULL as null.
          for (int i = 1; i <= md.getColumnCount(); i++) context.setValue(md.getColumnLabel(i), rs.getString(i));
          context.addRow();
        }
      }
    } catch (SQLException e) {
      // The SQLException is kept as the cause, with "SQL" as the source.
      throw new DataException("SQL", e.getMessage(), e);
    }
  }
}
