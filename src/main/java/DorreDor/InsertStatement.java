package DorreDor;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO table [(columns)] VALUES (values) [, (values)...]. A value is a FilterOperand or
 * a FunctionExpression.
 */
public class InsertStatement extends DeclarationBase {
  public List<String> columns = new ArrayList<String>();
  public List<List<Object>> values = new ArrayList<List<Object>>();

  public InsertStatement(TokenReader in) throws DataException {
    in.expect("insert");
    // INTO is optional.
    in.accept("into");
    setTable(tableName(in));
    if (in.accept("(")) {
      do {
        columns.add(tableName(in));
      } while (in.accept(","));
      in.expect(")");
    }
    in.expect("values");
    do {
      in.expect("(");
      List<Object> row = new ArrayList<Object>();
      do {
        row.add(parseOperand(in));
      } while (in.accept(","));
      in.expect(")");
      // Each row must match the column list; without a column list, rows may differ in length.
      if (!columns.isEmpty() && row.size() != columns.size()) in.error(row.size() + " values were given for " + columns.size() + " columns.");
      values.add(row);
    } while (in.accept(","));
  }
}
