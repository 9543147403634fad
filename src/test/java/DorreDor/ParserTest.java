package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ParserTest {
  @Test
  void selectYieldsWhatTheQueryBuildersRead() throws Exception {
    // parseAll splits the text at ";" into one statement each, in order.
    DeclarationBase[] all = DeclarationBase.parseAll("SELECT c.Name AS n, tolower(City), 5 FROM [Customers] c "
        + "WHERE (c.Name = 'O''Brien' AND 5 < Price) OR City LIKE '%x' OR Id IN (?, @id) ORDER BY Name DESC, City LIMIT 10 OFFSET 20;"
        + " UPDATE t SET a = 1 WHERE b IS NOT NULL");
    SelectStatement s = all[0].getSelect();
    assertEquals("Customers", s.table);
    assertEquals("Customers", s.getSource().tableName);
    // aliases maps the table name to its alias.
    assertEquals("c", s.aliases.get("Customers"));
    assertEquals(ExpressionKind.Column, s.columns.get(0).kind);
    assertEquals("Name", s.columns.get(0).name);
    assertEquals("n", s.columns.get(0).alias);
    FunctionExpression f = (FunctionExpression) s.columns.get(1);
    assertEquals(ExpressionKind.Formula, f.kind);
    assertEquals("tolower", f.name);
    assertEquals("City", ((ColumnExpression) f.arguments.get(0)).name);
    assertEquals(ExpressionKind.Constant, s.columns.get(2).kind);
    BinaryFilterNode or = (BinaryFilterNode) s.where;
    assertSame(s.condition, s.where);
    assertEquals(LogicalOperator.Or, or.operator);
    BinaryFilterNode in = (BinaryFilterNode) or.right;
    // A bare "?" is numbered "?1"; a named @id is kept as written.
    assertTrue(((ComparisonNode) in.left).rightOperand.isParameter());
    assertEquals("?1", ((ComparisonNode) in.left).rightOperand.value);
    assertEquals("@id", ((ComparisonNode) in.right).rightOperand.value);
    // OR chains group to the left, ((group OR LIKE) OR IN), and the parenthesised AND sits at the
    // far left.
    BinaryFilterNode and = (BinaryFilterNode) ((BinaryFilterNode) or.left).left;
    ComparisonNode eq = (ComparisonNode) and.left;
    assertEquals("=", eq.operator);
    assertEquals("Name", eq.leftOperand.value);
    assertEquals(TokenType.Identifier, eq.leftOperand.tokenType);
    // The doubled quote is read back as one.
    assertEquals("O'Brien", eq.rightOperand.value);
    assertEquals(TokenType.Str, eq.rightOperand.tokenType);
    ComparisonNode lt = (ComparisonNode) and.right;
    // simplify turns 5 < Price into Price > 5, putting the column on the left.
    ComparisonNode gt = (ComparisonNode) lt.simplify();
    assertEquals(">", gt.operator);
    assertEquals("Price", gt.leftOperand.value);
    assertEquals("LIKE", ((ComparisonNode) ((BinaryFilterNode) or.left).right).operator);
    assertEquals("Name", s.orderBy.items.get(0).name);
    assertEquals(SortDirection.Desc, s.orderBy.items.get(0).direction);
    assertEquals(SortDirection.Asc, s.orderBy.items.get(1).direction);
    assertEquals("UPDATE t SET a = 1 WHERE b IS NOT NULL", all[1].text);
    assertEquals("IS NOT", ((ComparisonNode) all[1].condition).operator);

    QueryOptionsBase options = new QueryOptionsBase();
    List<String> names = options.getSupportedOptions();
    // The list is modifiable; an added name the builder does not handle builds to null.
    names.add("ODataFilter");
    QueryContext ctx = new QueryContext(s, new ArrayList<ParameterEntry>(), new CoreConnection("test"));
    assertEquals("Customers", options.buildOption("table", ctx));
    assertEquals("10", options.buildOption("limit", ctx));
    assertEquals("20", options.buildOption("offset", ctx));
    assertNull(options.buildOption("ODataFilter", ctx));
  }

  @Test
  void otherStatementsAndParseErrors() throws Exception {
    // Brackets are stripped from [Items#TEMP], but #TEMP stays part of the name.
    DeclarationBase[] all = DeclarationBase.parseAll("INSERT INTO [Items#TEMP] (a, b) VALUES (1, NULL), (-2, ISSPACE(' '));"
        + " DELETE FROM Items WHERE x = 1 OR x = 2; EXEC GetItems @top = 5, 'x'; {call Proc(?)}; DECLARE @v AS int;"
        + " SELECT a FROM t UNION ALL SELECT b FROM u");
    InsertStatement ins = (InsertStatement) all[0];
    assertEquals("Items#TEMP", ins.table);
    assertEquals(2, ins.values.size());
    // A leading minus becomes part of the constant's text.
    assertEquals("-2", ((FilterOperand) ins.values.get(1).get(0)).value);
    assertTrue(ins.values.get(1).get(1) instanceof FunctionExpression);
    assertTrue(all[1] instanceof DeleteStatement && all[1].condition instanceof BinaryFilterNode);
    ExecStatement exec = (ExecStatement) all[2];
    assertEquals("GetItems", exec.table);
    assertEquals("@top", exec.names.get(0));
    // A positional argument has a null name.
    assertNull(exec.names.get(1));
    assertEquals("Proc", all[3].table);
    assertEquals("int", ((VariableDeclaration) all[4]).dataType);
    assertTrue(all[5] instanceof UnionStatement && ((UnionStatement) all[5]).all);
    // Comparing an identifier with a String ignores case.
    assertTrue(new FilterOperand(TokenType.Identifier, "AS", false).equals("as"));
    // With no AS, the alias is the column name, non-ASCII letters included.
    assertEquals("Beløb", ((SelectStatement) DeclarationBase.parseAll("SELECT Beløb FROM t")[0]).columns.get(0).alias);
    for (String bad : new String[] { "SELECT FROM t", "SELECT a FROM t JOIN u ON a = b", "SELECT 'open", "SELECT a FROM t WHERE a", "MERGE x", "SELECT a b c" }) {
      DataException e = assertThrows(DataException.class, () -> DeclarationBase.parseAll(bad), bad);
      // Every parse error message quotes the whole input.
      assertTrue(e.getMessage().contains(bad), e.getMessage());
    }
    assertTrue(assertThrows(DataException.class, () -> DeclarationBase.parseAll("SELECT 1 /* x")).getMessage().startsWith("Unclosed comment"));
  }
}
