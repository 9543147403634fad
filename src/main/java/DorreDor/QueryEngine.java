package DorreDor;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs parsed statements. sys_connection_props and the connection's #TEMP tables are answered
 * here; every other table and procedure goes to executeEntitySet. A result is a ResultSet or an
 * Integer update count.
 */
public class QueryEngine {
  /** The scalar functions a select list may call, by name. */
  static final Map<String, FormatterBase> FUNCTIONS = Map.of("PI", new PiFunction(), "ISSPACE", new IsSpaceFormatter());

  public static Object execute(DeclarationBase d, List<ParameterEntry> params, BaseConnection connection, Statement owner) throws SQLException {
    try {
      if (d instanceof VariableDeclaration) {
        String name = ((VariableDeclaration) d).variableName;
        // DECLARE adds the variable as a null parameter once; a second declaration keeps the
        // current value. params must be modifiable.
        if (ListUtil.findByName(params, name) == null) params.add(new ParameterEntry(name, null));
        return 0;
      }
      boolean props = "sys_connection_props".equalsIgnoreCase(d.table);
      // UNION is refused on the server's own tables and on a SELECT without a table.
      if (d instanceof UnionStatement && (d.table == null || props || isTemp(d))) throw new SQLFeatureNotSupportedException("UNION is supported on entity sets only.");
      if (d.table == null)
        return select((SelectStatement) d, new ColumnDefinition[0], Arrays.asList((MetadataRow) new RecordWrapper(new RowData())), params, owner);
      if (props) {
        if (!(d instanceof SelectStatement)) throw new SQLException("sys_connection_props is read-only.");
        MetadataResult catalog = (MetadataResult) PropertyCatalog.getPropertyMetaData();
        return select((SelectStatement) d, catalog.columns, catalog.rows, params, owner);
      }
      if (isTemp(d)) return temp(d, params, connection, owner);
      Object result = executeEntitySet(d, params, connection);
      // Ties the result set to the Statement that ran it.
      if (result instanceof MetadataResult) ((MetadataResult) result).statement = owner;
      return result;
    } catch (DataException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  static boolean isTemp(DeclarationBase d) {
    // Matches any case of the suffix; EXEC of a procedure so named still goes to the entity sets.
    return d.table != null && d.table.toUpperCase().endsWith("#TEMP") && !(d instanceof ExecStatement);
  }

  /**
   * SELECT/INSERT/UPDATE/DELETE on an entity set, or EXEC of a procedure, through the OData
   * operations (ODataExecutor). Returns a ResultSet or an Integer update count.
   */
  public static Object executeEntitySet(DeclarationBase statement, List<ParameterEntry> parameters, BaseConnection connection) throws SQLException {
    return ODataExecutor.execute(statement, parameters, connection);
  }

  /** Runs one statement once per parameter set: #TEMP tables here, others in executeEntitySetBatch. */
  public static int[] executeBatch(DeclarationBase d, List<List<ParameterEntry>> sets, BaseConnection connection, Statement owner) throws SQLException {
    if (!isTemp(d)) return executeEntitySetBatch(d, sets, connection);
    int[] counts = new int[sets.size()];
    for (int i = 0; i < counts.length; i++) {
      Object r = execute(d, sets.get(i), connection, owner);
      // A result that is not a count, such as a result set, is reported as SUCCESS_NO_INFO.
      counts[i] = r instanceof Integer ? (Integer) r : Statement.SUCCESS_NO_INFO;
    }
    return counts;
  }

  /** One statement on an entity set with many parameter sets, sent in one OData $batch. */
  public static int[] executeEntitySetBatch(DeclarationBase statement, List<List<ParameterEntry>> sets, BaseConnection connection) throws SQLException {
    return ODataExecutor.batch(statement, sets, connection);
  }

  /** CREATE, DROP, INSERT and SELECT on the connection's #TEMP tables. */
  private static Object temp(DeclarationBase d, List<ParameterEntry> params, BaseConnection connection, Statement owner) throws SQLException, DataException {
    Map<String, MetadataResult> tables = connection.internalConnection.tempTables;
    // Tables are keyed in lower case, so #TEMP names ignore case.
    String key = d.table.toLowerCase();
    MetadataResult t = tables.get(key);
    if (d instanceof TableStatement) {
      TableStatement ts = (TableStatement) d;
      // DROP of a missing table and CREATE of an existing one fail without IF EXISTS; with it,
      // both do nothing.
      if (ts.drop ? t == null && !ts.ifExists : t != null && !ts.ifExists)
        throw new SQLException((ts.drop ? "Unknown table: " : "The table already exists: ") + d.table);
      if (ts.drop) tables.remove(key);
      else if (t == null) tables.put(key, new MetadataResult(ts.columns.toArray(new ColumnDefinition[0]), null));
      return 0;
    }
    if (d instanceof InsertStatement) {
      // A missing #TEMP table is made by its first insert; unknown columns are added as text.
      InsertStatement ins = (InsertStatement) d;
      MetadataResult target = t != null ? t : new MetadataResult(new ColumnDefinition[0], null);
      List<String> names = new ArrayList<String>(ins.columns);
      // Without a column list, values fill the table's columns in order; a new table has none, so
      // a non-empty row fails the count check.
      if (names.isEmpty()) for (ColumnDefinition c : target.columns) names.add(c.name);
      List<MetadataRow> rows = new ArrayList<MetadataRow>();
      for (List<Object> values : ins.values) {
        if (values.size() != names.size()) throw new SQLException(values.size() + " values were given for " + names.size() + " columns of " + d.table + ".");
        RowData row = new RowData();
        // Values are computed without a row, so a column reference among them throws.
        for (int i = 0; i < names.size(); i++) row.setValue(names.get(i), value(values.get(i), null, target.columns, params));
        rows.add(new RecordWrapper(row));
      }
      // Columns and rows change only after every row is checked, so a failing row leaves the table
      // unchanged.
      for (String name : names) target.addColumn(name);
      target.rows.addAll(rows);
      tables.put(key, target);
      return rows.size();
    }
    if (!(d instanceof SelectStatement)) throw new SQLFeatureNotSupportedException("Only CREATE, DROP, INSERT and SELECT are supported on " + d.table + ".");
    if (t == null) throw new SQLException("Unknown table: " + d.table);
    return select((SelectStatement) d, t.columns, t.rows, params, owner);
  }

  /** A column's index by name, ignoring case; a qualified name "t.a" also matches "a". */
  static int index(ColumnDefinition[] columns, String name) throws SQLException {
    // Two passes: "t.a" is first tried whole, then as "a".
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < columns.length; i++) if (columns[i].name.equalsIgnoreCase(name)) return i;
      name = name.substring(name.lastIndexOf('.') + 1);
    }
    throw new SQLException("Unknown column: " + name);
  }

  /** Filters, sorts and projects rows held in memory, then applies OFFSET and LIMIT. */
  static MetadataResult select(SelectStatement s, ColumnDefinition[] columns, List<MetadataRow> rows, List<ParameterEntry> params, Statement owner) throws SQLException, DataException {
    List<ColumnDefinition> out = new ArrayList<ColumnDefinition>();
    List<ColumnExpression> exprs = new ArrayList<ColumnExpression>();
    for (ColumnExpression c : s.columns) {
      // * and t.* both expand to every column, in table order.
      if (c.kind == ExpressionKind.Column && c.name.endsWith("*")) {
        for (ColumnDefinition col : columns) exprs.add(new ColumnExpression(ExpressionKind.Column, col.name));
        out.addAll(Arrays.asList(columns));
        continue;
      }
      TokenType t = c.operand == null ? null : c.operand.tokenType;
      // A boolean token gives BOOLEAN, a number of 1 to 9 digits INTEGER, so it fits an int, other
      // numbers DOUBLE, anything else VARCHAR.
      int type = t == TokenType.Bool ? Types.BOOLEAN : t != TokenType.Number ? Types.VARCHAR : c.name.matches("-?\\d{1,9}") ? Types.INTEGER : Types.DOUBLE;
      // A computed column gets size 2000.
      ColumnDefinition col = c.kind == ExpressionKind.Column ? columns[index(columns, c.name)] : new ColumnDefinition(c.alias, 2000, type);
      out.add(new ColumnDefinition(c.alias, col.size, col.sqlType));
      exprs.add(c);
    }
    List<MetadataRow> kept = new ArrayList<MetadataRow>();
    // Filtering runs on the full rows, so WHERE may use columns not selected.
    for (MetadataRow row : rows) if (matches(s.where, row, columns, params)) kept.add(row);
    if (s.orderBy != null) {
      String[] keys = new String[s.orderBy.items.size()];
      for (int k = 0; k < keys.length; k++) {
        String name = s.orderBy.items.get(k).name, label = name;
        // An ORDER BY name that is a select-list alias is mapped back to its column.
        for (ColumnExpression c : s.columns) if (c.kind == ExpressionKind.Column && label.equalsIgnoreCase(c.alias)) name = c.name;
        keys[k] = columns[index(columns, name)].name;
      }
      // List.sort is stable, so rows with equal keys keep their stored order.
      kept.sort((a, b) -> {
        for (int k = 0; k < keys.length; k++) {
          int c = ConditionUtil.compare(a.get(keys[k]), b.get(keys[k]));
          if (c != 0) return s.orderBy.items.get(k).direction == SortDirection.Desc ? -c : c;
        }
        return 0;
      });
    }
    List<String> flat = new ArrayList<String>();
    // Values are laid out row after row in one flat list, width values per row.
    for (MetadataRow row : kept) for (ColumnExpression e : exprs) flat.add(value(e, row, columns, params));
    // width is at least 1 so an empty select list cannot divide by zero. With 3 columns, 10 rows,
    // OFFSET 4 LIMIT 3: from 4, to 7, elements 12 to 20.
    int width = Math.max(1, out.size()), n = flat.size() / width;
    // A negative limit means no LIMIT; an offset past the end gives no rows.
    int from = Math.min(s.offset, n), to = s.limit < 0 ? n : Math.min(n, from + s.limit);
    return MetadataBuilder.build(flat.subList(from * width, to * width).toArray(new String[0]), out.toArray(new ColumnDefinition[0]), owner);
  }

  /** The value of a column, literal, parameter or function call on a row. */
  static String value(Object e, MetadataRow row, ColumnDefinition[] columns, List<ParameterEntry> params) throws SQLException, DataException {
    if (e instanceof FunctionExpression) {
      FunctionExpression f = (FunctionExpression) e;
      // Function names ignore case; only those in FUNCTIONS are known.
      FormatterBase function = FUNCTIONS.get(f.name.toUpperCase());
      if (function == null) throw new SQLException("Unknown function: " + f.name);
      String[] args = new String[f.arguments.size()];
      for (int i = 0; i < args.length; i++) args[i] = value(f.arguments.get(i), row, columns, params);
      return function.evaluate(args);
    }
    // An aliased literal or parameter is held as the operand, so unwrap it first.
    if (e instanceof ColumnExpression && ((ColumnExpression) e).operand != null) e = ((ColumnExpression) e).operand;
    if (e instanceof ColumnExpression || ((FilterOperand) e).tokenType == TokenType.Identifier) {
      String name = e instanceof ColumnExpression ? ((ColumnExpression) e).name : ((FilterOperand) e).value;
      if (row == null) throw new SQLException("A column is not allowed here: " + name);
      // The name resolves through index, so case and a qualifier do not matter; the row is read by
      // the column's stored name.
      return row.get(columns[index(columns, name)].name);
    }
    FilterOperand o = (FilterOperand) e;
    ParameterEntry p = o.isParameter() ? ListUtil.findByName(params, o.value) : null;
    if (o.isParameter() && p == null) throw new SQLException("No value was given for the parameter " + o.value + ".");
    // A parameter whose value is null and a NULL token both give Java null, which matches treats
    // as SQL NULL.
    return p != null ? (p.value == null ? null : String.valueOf(p.value)) : o.tokenType == TokenType.Null ? null : o.value;
  }

  static boolean matches(FilterNode n, MetadataRow row, ColumnDefinition[] columns, List<ParameterEntry> params) throws SQLException, DataException {
    if (n == null) return true;
    if (n instanceof BinaryFilterNode) {
      BinaryFilterNode b = (BinaryFilterNode) n;
      boolean left = matches(b.left, row, columns, params);
      // The right side is evaluated only when the left does not decide, so its errors can go
      // unseen.
      return b.operator == LogicalOperator.And ? left && matches(b.right, row, columns, params) : left || matches(b.right, row, columns, params);
    }
    ComparisonNode c = (ComparisonNode) n;
    String l = value(c.leftFunction != null ? c.leftFunction : c.leftOperand, row, columns, params);
    String r = value(c.rightFunction != null ? c.rightFunction : c.rightOperand, row, columns, params);
    String op = c.operator.toUpperCase();
    // IS is true for null; any other IS operator is true for non-null.
    if (op.startsWith("IS")) return (l == null) == op.equals("IS");
    // Every other comparison with NULL is false, as in SQL.
    if (l == null || r == null) return false;
    if (op.equals("LIKE")) return ConditionUtil.like(l, r);
    int cmp = ConditionUtil.compare(l, r);
    // <= and >= match on equal or the given side; <> contains both < and >, so it matches any
    // unequal pair.
    return op.equals("!=") ? cmp != 0 : op.contains("=") && cmp == 0 || op.contains("<") && cmp < 0 || op.contains(">") && cmp > 0;
  }
}
