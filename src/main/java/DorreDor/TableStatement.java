package DorreDor;

import java.sql.JDBCType;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CREATE TABLE [IF NOT EXISTS] table (column type[(size)] [NOT NULL|NULL|PRIMARY KEY], ...) and
 * DROP TABLE [IF EXISTS] table.
 */
public class TableStatement extends DeclarationBase {
  public boolean drop = false;
  /** IF NOT EXISTS for CREATE, IF EXISTS for DROP. */
  public boolean ifExists = false;
  public List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();

  public TableStatement(TokenReader in) throws DataException {
    drop = in.accept("drop");
    if (!drop) in.expect("create");
    in.expect("table");
    if (in.accept("if")) {
      // CREATE needs IF NOT EXISTS, while DROP takes IF EXISTS.
      if (!drop) in.expect("not");
      in.expect("exists");
      ifExists = true;
    }
    setTable(tableName(in));
    // DROP ends after the table name and has no column list.
    if (drop) return;
    in.expect("(");
    do {
      String name = tableName(in);
      FilterOperand type = in.nextToken();
      if (type.tokenType != TokenType.Identifier) in.error("Expected a data type.");
      int size = skipSize(in);
      while (in.accept("not") || in.accept("null") || in.accept("primary") || in.accept("key")) ;
      columns.add(new ColumnDefinition(name, size, sqlType(type.value)));
    } while (in.accept(","));
    in.expect(")");
  }

  /** Reads an optional "(size[, scale])"; returns the size, or 2000 when none is given. */
  static int skipSize(TokenReader in) throws DataException {
    if (!in.accept("(")) return 2000;
    FilterOperand size = in.nextToken();
    if (size.tokenType != TokenType.Number && !size.is("max")) in.error("Expected a size.");
    // A scale, as in DECIMAL(10,2), is read and dropped.
    if (in.accept(",")) in.nextToken();
    in.expect(")");
    // MAX, as in VARCHAR(MAX), also gives 2000.
    return size.tokenType == TokenType.Number ? Integer.parseInt(size.text) : 2000;
  }

  /** A JDBC type name (INTEGER, DOUBLE, TIMESTAMP...) or INT, DATETIME; anything else is VARCHAR. */
  static int sqlType(String type) {
    // Only the whole name INT becomes INTEGER, so INTEGER itself is left as it is.
    String t = type.toUpperCase().replace("DATETIME", "TIMESTAMP").replaceAll("^INT$", "INTEGER");
    // The anyMatch check keeps unknown names such as TEXT away from valueOf, which would throw;
    // they become VARCHAR.
    return Arrays.stream(JDBCType.values()).anyMatch(j -> j.name().equals(t)) ? JDBCType.valueOf(t).getVendorTypeNumber() : Types.VARCHAR;
  }
}
