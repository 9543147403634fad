package DorreDor;

import java.util.ArrayList;
import java.util.List;

/**
 * UPDATE table SET column = value [, ...] [WHERE condition].
 */
public class UpdateStatement extends DeclarationBase {
  public List<String> columns = new ArrayList<String>();
  public List<Object> values = new ArrayList<Object>();

  public UpdateStatement(TokenReader in) throws DataException {
    in.expect("update");
    setTable(tableName(in));
    // Strips the table qualifier from the names that follow, so SET t.Col = 1 names Col.
    in.unqualify(table, null);
    in.expect("set");
    do {
      columns.add(tableName(in));
      in.expect("=");
      values.add(parseOperand(in));
    } while (in.accept(","));
    if (in.accept("where")) setWhere(parseCondition(in));
  }
}
