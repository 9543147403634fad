package DorreDor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs parsed statements. sys_connection_props and the connection's #TEMP tables are answered
 * here; every other table and procedure goes to executeEntitySet. A result is a ResultSet or an
 * Integer update count.
 */
public class QueryEngine {
  /** The scalar functions a select list may call, by name. */
  static final Map<String, FormatterBase> FUNCTIONS = new TreeMap<String, FormatterBase>(String.CASE_INSENSITIVE_ORDER);
  static {
    FUNCTIONS.put("PI", new PiFunction());
    FUNCTIONS.put("ISSPACE", new IsSpaceFormatter());
  }

  public static Object execute(DeclarationBase d, List<ParameterEntry> params, BaseConnection connection, Statement owner) throws SQLException {
    try {
      if (d instanceof VariableDeclaration) {
        if (ListUtil.findByName(params, ((VariableDeclaration) d).variableName) == null)
          params.add(new ParameterEntry(((VariableDeclaration) d).variableName, null));
        return 0;
      }
      if (d instanceof UnionStatement) return union((UnionStatement) d, params, connection, owner);
      if (d instanceof SelectStatement && d.table == null) {
        List<MetadataRow> one = new ArrayList<MetadataRow>();
        one.add(new RecordWrapper(new RowData()));
        return select((SelectStatement) d, new ColumnDefinition[0], one, params, owner);
      }
      if ("sys_connection_props".equalsIgnoreCase(d.table)) {
        if (!(d instanceof SelectStatement)) throw new SQLException("sys_connection_props is read-only.");
        MetadataResult props = (MetadataResult) PropertyCatalog.getPropertyMetaData();
        return select((SelectStatement) d, props.columns, props.rows, params, owner);
      }
      if (isTemp(d)) return temp(d, params, connection, owner);
      return executeEntitySet(d, params, connection);
    } catch (DataException e) {
      throw new SQLException(e.getMessage(), e);
    }
  }

  static boolean isTemp(DeclarationBase d) {
    return d.table != null && d.table.toUpperCase().endsWith("#TEMP") && !(d instanceof ExecStatement);
  }

  /**
   * The entity-set seam: SELECT/INSERT/UPDATE/DELETE on an entity set, or EXEC of a procedure.
   * Returns a ResultSet or an Integer update count. The OData operations join here.
   */
  public static Object executeEntitySet(DeclarationBase statement, List<ParameterEntry> parameters, BaseConnection connection) throws SQLException {
    throw new SQLException((statement instanceof ExecStatement ? "Unknown procedure: " : "Unknown table: ") + statement.table);
  }

  /**
   * Runs one statement once per parameter set; #TEMP tables here, entity sets through
   * executeEntitySetBatch.
   */
  public static int[] executeBatch(DeclarationBase d, List<List<ParameterEntry>> sets, BaseConnection connection, Statement owner) throws SQLException {
    if (!isTemp(d)) return executeEntitySetBatch(d, sets, connection);
    int[] counts = new int[sets.size()];
    for (int i = 0; i < counts.length; i++) {
      Object r = execute(d, sets.get(i), connection, owner);
      counts[i] = r instanceof Integer ? (Integer) r : Statement.SUCCESS_NO_INFO;
    }
    return counts;
  }

  /** The entity-set batch seam: one statement with many parameter sets. */
  public static int[] executeEntitySetBatch(DeclarationBase statement, List<List<ParameterEntry>> sets, BaseConnection connection) throws SQLException {
    throw new SQLException("Unknown table: " + statement.table);
  }

  private static Object temp(DeclarationBase d, List<ParameterEntry> params, BaseConnection connection, Statement owner) throws SQLException, DataException {
    Map<String, MetadataResult> tables = connection.internalConnection.tempTables;
    String key = d.table.toLowerCase();
    MetadataResult t = tables.get(key);
    if (d instanceof TableStatement) {
      TableStatement ts = (TableStatement) d;
      if (ts.drop && t == null && !ts.ifExists) throw new SQLException("Unknown table: " + d.table);
      if (ts.drop) tables.remove(key);
      else if (t != null && !ts.ifExists) throw new SQLException("The table already exists: " + d.table);
      else if (t == null) tables.put(key, new MetadataResult(ts.columns.toArray(new ColumnDefinition[0]), null));
      return 0;
    }
    if (d instanceof InsertStatement) {
      InsertStatement ins = (InsertStatement) d;
      // A missing #TEMP table is made by its first insert; unknown columns are added as text.
      if (t == null) tables.put(key, t = new MetadataResult(new ColumnDefinition[0], null));
      List<String[]> rows = new ArrayList<String[]>();
      List<String> names = new ArrayList<String>(ins.columns);
      if (ins.query != null) {
        ResultSet rs = (ResultSet) execute(ins.query, params, connection, owner);
        for (int i = 1; names.size() < rs.getMetaData().getColumnCount(); i++) names.add(rs.getMetaData().getColumnLabel(i));
        rows = read(rs);
      } else {
        for (List<Object> values : ins.values) {
          String[] row = new String[values.size()];
          for (int i = 0; i < row.length; i++) row[i] = value(values.get(i), null, t.columns, params);
          rows.add(row);
        }
      }
      if (names.isEmpty()) for (ColumnDefinition c : t.columns) names.add(c.name);
      for (String[] row : rows) {
        if (row.length != names.size()) throw new SQLException(row.length + " values were given for " + names.size() + " columns of " + d.table + ".");
        RowData data = new RowData();
        for (int i = 0; i < row.length; i++) data.setValue(addColumn(t, names.get(i)), row[i]);
        t.rows.add(new RecordWrapper(data));
      }
      return rows.size();
    }
    if (t == null) throw new SQLException("Unknown table: " + d.table);
    if (d instanceof SelectStatement) return select((SelectStatement) d, t.columns, t.rows, params, owner);
    int count = 0;
    for (Iterator<MetadataRow> it = t.rows.iterator(); it.hasNext(); ) {
      RecordWrapper row = (RecordWrapper) it.next();
      if (!matches(d.where, row, t.columns, params)) continue;
      count++;
      if (d instanceof DeleteStatement) it.remove();
      if (!(d instanceof UpdateStatement)) continue;
      UpdateStatement u = (UpdateStatement) d;
      String[] values = new String[u.columns.size()];
      for (int i = 0; i < values.length; i++) values[i] = value(u.values.get(i), row, t.columns, params);
      for (int i = 0; i < values.length; i++) row.getRecord().setValue(t.columns[index(t.columns, u.columns.get(i), true)].name, values[i]);
    }
    return count;
  }

  private static String addColumn(MetadataResult t, String name) throws SQLException {
    int i = index(t.columns, name, false);
    if (i >= 0) return t.columns[i].name;
    t.columns = Arrays.copyOf(t.columns, t.columns.length + 1);
    t.columns[t.columns.length - 1] = new ColumnDefinition(name, 2000, Types.VARCHAR);
    return name;
  }

  /** A column's index by name, ignoring case; a qualified name "t.a" also matches "a". */
  static int index(ColumnDefinition[] columns, String name, boolean required) throws SQLException {
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < columns.length; i++) if (columns[i].name.equalsIgnoreCase(name)) return i;
      name = name.substring(name.lastIndexOf('.') + 1);
    }
    if (required) throw new SQLException("Unknown column: " + name);
    return -1;
  }

  private static List<String[]> read(ResultSet rs) throws SQLException {
    List<String[]> rows = new ArrayList<String[]>();
    int n = rs.getMetaData().getColumnCount();
    while (rs.next()) {
      String[] row = new String[n];
      for (int i = 0; i < n; i++) row[i] = rs.getString(i + 1);
      rows.add(row);
    }
    return rows;
  }

  private static MetadataResult union(UnionStatement u, List<ParameterEntry> params, BaseConnection connection, Statement owner) throws SQLException, DataException {
    ColumnDefinition[] columns = null;
    List<String[]> rows = new ArrayList<String[]>();
    for (SelectStatement s : u.selects) {
      ResultSet rs = (ResultSet) execute(s, params, connection, owner);
      ResultSetMetaData md = rs.getMetaData();
      if (columns == null) {
        columns = new ColumnDefinition[md.getColumnCount()];
        for (int i = 0; i < columns.length; i++) columns[i] = new ColumnDefinition(md.getColumnLabel(i + 1), md.getColumnDisplaySize(i + 1), md.getColumnType(i + 1));
      } else if (md.getColumnCount() != columns.length) {
        throw new SQLException("The SELECTs of a UNION must have the same number of columns.");
      }
      rows.addAll(read(rs));
    }
    return result(columns, rows, !u.all, 0, -1, owner);
  }

  private static MetadataResult result(ColumnDefinition[] columns, List<String[]> rows, boolean distinct, int offset, int limit, Statement owner) throws DataException {
    if (distinct) {
      LinkedHashSet<List<String>> seen = new LinkedHashSet<List<String>>();
      for (String[] row : rows) seen.add(Arrays.asList(row));
      rows = new ArrayList<String[]>();
      for (List<String> row : seen) rows.add(row.toArray(new String[0]));
    }
    int from = Math.min(offset, rows.size()), to = limit < 0 ? rows.size() : Math.min(rows.size(), from + limit);
    List<String> flat = new ArrayList<String>();
    for (String[] row : rows.subList(from, to)) flat.addAll(Arrays.asList(row));
    return MetadataBuilder.build(flat.toArray(new String[0]), columns, owner);
  }

  /**
   * Filters, sorts and projects rows held in memory, then applies DISTINCT, OFFSET and LIMIT.
   */
  static MetadataResult select(SelectStatement s, ColumnDefinition[] columns, List<MetadataRow> rows, List<ParameterEntry> params, Statement owner) throws SQLException, DataException {
    List<ColumnDefinition> out = new ArrayList<ColumnDefinition>();
    List<Object> exprs = new ArrayList<Object>();
    for (ColumnExpression c : s.columns) {
      if (c.kind == ExpressionKind.Column && c.name.endsWith("*")) {
        for (ColumnDefinition col : columns) {
          out.add(col);
          exprs.add(new ColumnExpression(ExpressionKind.Column, col.name));
        }
      } else if (c.kind == ExpressionKind.Column) {
        ColumnDefinition col = columns[index(columns, c.name, true)];
        out.add(new ColumnDefinition(c.alias, col.size, col.sqlType));
        exprs.add(c);
      } else {
        TokenType t = c.operand == null ? null : c.operand.tokenType;
        out.add(new ColumnDefinition(c.alias, 2000, t == TokenType.Bool ? Types.BOOLEAN : t != TokenType.Number ? Types.VARCHAR
            : c.operand.text.matches("-?\\d{1,9}") ? Types.INTEGER : Types.DOUBLE));
        exprs.add(c);
      }
    }
    List<MetadataRow> kept = new ArrayList<MetadataRow>();
    for (MetadataRow row : rows) if (matches(s.where, row, columns, params)) kept.add(row);
    if (s.orderBy != null) {
      int[] keys = new int[s.orderBy.items.size()];
      for (int k = 0; k < keys.length; k++) {
        String name = s.orderBy.items.get(k).name;
        for (ColumnExpression c : s.columns) if (c.kind == ExpressionKind.Column && name.equalsIgnoreCase(c.alias)) name = c.name;
        keys[k] = index(columns, name, true);
      }
      kept.sort((a, b) -> {
        for (int k = 0; k < keys.length; k++) {
          String x = a.get(columns[keys[k]].name), y = b.get(columns[keys[k]].name);
          int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : compare(x, y);
          if (c != 0) return s.orderBy.items.get(k).direction == SortDirection.Desc ? -c : c;
        }
        return 0;
      });
    }
    List<String[]> values = new ArrayList<String[]>();
    for (MetadataRow row : kept) {
      String[] v = new String[exprs.size()];
      for (int i = 0; i < v.length; i++) v[i] = value(exprs.get(i), row, columns, params);
      values.add(v);
    }
    return result(out.toArray(new ColumnDefinition[0]), values, s.distinct, s.offset, s.limit, owner);
  }

  /**
   * The value of an expression on a row: a column, a literal, a parameter or a function call.
   */
  static String value(Object e, MetadataRow row, ColumnDefinition[] columns, List<ParameterEntry> params) throws SQLException, DataException {
    if (e instanceof FunctionExpression) {
      FunctionExpression f = (FunctionExpression) e;
      FormatterBase function = FUNCTIONS.get(f.name);
      if (function == null) throw new SQLException("Unknown function: " + f.name);
      String[] args = new String[f.arguments.size()];
      for (int i = 0; i < args.length; i++) args[i] = value(f.arguments.get(i), row, columns, params);
      return function.evaluate(args);
    }
    if (e instanceof ColumnExpression && ((ColumnExpression) e).kind == ExpressionKind.Constant) return value(((ColumnExpression) e).operand, row, columns, params);
    String name = e instanceof ColumnExpression ? ((ColumnExpression) e).name : ((FilterOperand) e).value;
    if (e instanceof ColumnExpression || ((FilterOperand) e).tokenType == TokenType.Identifier) {
      if (row == null) throw new SQLException("A column is not allowed here: " + name);
      return row.get(columns[index(columns, name, true)].name);
    }
    FilterOperand o = (FilterOperand) e;
    if (o.isParameter()) {
      ParameterEntry p = ListUtil.findByName(params, o.value);
      if (p == null) throw new SQLException("No value was given for the parameter " + o.value + ".");
      return p.value == null ? null : String.valueOf(p.value);
    }
    return o.tokenType == TokenType.Null ? null : o.value;
  }

  static boolean matches(FilterNode n, MetadataRow row, ColumnDefinition[] columns, List<ParameterEntry> params) throws SQLException, DataException {
    if (n == null) return true;
    if (n instanceof BinaryFilterNode) {
      BinaryFilterNode b = (BinaryFilterNode) n;
      return b.operator == LogicalOperator.And ? matches(b.left, row, columns, params) && matches(b.right, row, columns, params)
          : matches(b.left, row, columns, params) || matches(b.right, row, columns, params);
    }
    ComparisonNode c = (ComparisonNode) n;
    String l = value(c.leftFunction != null ? c.leftFunction : c.leftOperand, row, columns, params);
    String r = value(c.rightFunction != null ? c.rightFunction : c.rightOperand, row, columns, params);
    String op = c.operator.toUpperCase();
    if (op.equals("IS")) return l == null;
    if (op.equals("IS NOT")) return l != null;
    if (l == null || r == null) return false;
    if (op.equals("LIKE")) {
      StringBuilder regex = new StringBuilder("(?is)");
      for (char ch : r.toCharArray()) regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Character.isLetterOrDigit(ch) ? String.valueOf(ch) : "\\" + ch);
      return l.matches(regex.toString());
    }
    int cmp = compare(l, r);
    switch (op) {
      case "=": case "==": return cmp == 0;
      case "<>": case "!=": return cmp != 0;
      case "<": return cmp < 0;
      case ">": return cmp > 0;
      case "<=": return cmp <= 0;
      default: return cmp >= 0;
    }
  }

  /** Numbers compare by value, text ignoring case. */
  static int compare(String a, String b) {
    if (StringUtil.isNumeric(a) && StringUtil.isNumeric(b)) return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
    return a.compareToIgnoreCase(b);
  }
}
