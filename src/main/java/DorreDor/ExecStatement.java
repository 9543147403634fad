package DorreDor;

import java.util.ArrayList;
import java.util.List;

/**
 * EXEC|EXECUTE procedure [[@]name = value | value] [, ...], CALL procedure(values) and the JDBC
 * escape {call procedure(values)}. table is the procedure; names holds null for a positional
 * value.
 */
public class ExecStatement extends DeclarationBase {
  public List<String> names = new ArrayList<String>();
  public List<Object> values = new ArrayList<Object>();

  public ExecStatement(TokenReader in) throws DataException {
    boolean brace = in.accept("{");
    if (!in.accept("exec") && !in.accept("execute") && !in.accept("call")) in.error("Expected EXEC or CALL.");
    setTable(tableName(in));
    boolean paren = in.accept("(");
    if (!in.atEnd() && !in.peek().is(";") && !in.peek().is(")") && !in.peek().is("}")) {
      do {
        names.add(in.peek(1).is("=") && in.peek().tokenType != TokenType.Operator ? in.nextToken().value : null);
        if (names.get(names.size() - 1) != null) in.nextToken();
        values.add(parseOperand(in));
      } while (in.accept(","));
    }
    if (paren) in.expect(")");
    if (brace) in.expect("}");
  }
}
