package DorreDor;

/**
 * DELETE [FROM] table [WHERE condition].
 */
public class DeleteStatement extends DeclarationBase {
  public DeleteStatement(TokenReader in) throws DataException {
    in.expect("delete");
    // FROM is optional, so "DELETE t" and "DELETE FROM t" parse alike.
    in.accept("from");
    setTable(tableName(in));
    in.unqualify(table, null);
    // Without WHERE the condition stays null.
    if (in.accept("where")) setWhere(parseCondition(in));
  }
}
