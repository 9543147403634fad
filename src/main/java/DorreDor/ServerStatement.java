package DorreDor;

import java.util.List;

/**
 * A statement the server answers itself: SHOW DATABASES/TABLES, SET, SELECT of session
 * values (@@name, DATABASE(), USER()...), and SELECT from INFORMATION_SCHEMA.TABLES/COLUMNS.
 */
public class ServerStatement extends DeclarationBase implements DatabaseAwareStatement {
  public static final int SHOW_DATABASES = 1;
  public static final int SHOW_TABLES = 2;
  public static final int SET = 4;
  public static final int SELECT = 5;
  public static final int INFORMATION_SCHEMA = 6;

  /**
   * One of the constants above; it decides which of pattern, full, items, limit and order apply.
   */
  final int kind;
  final String database;
  /** LIKE pattern of SHOW, or null. */
  final String pattern;
  /** SHOW FULL TABLES. */
  final boolean full;
  /** SET: name, value pairs; SELECT: expression, alias pairs. */
  final List<String[]> items;
  /** SELECT ... LIMIT n, -1 without. */
  final int limit;
  /** INFORMATION_SCHEMA: the ORDER BY list, or null. */
  String order;

  ServerStatement(String sql, int kind, String database, String table, String pattern, boolean full,
      List<String[]> items, int limit) {
    // text and table are fields of DeclarationBase.
    this.text = sql;
    this.kind = kind;
    this.database = database;
    this.table = table;
    this.pattern = pattern;
    this.full = full;
    this.items = items;
    this.limit = limit;
  }

  public String getDatabase() { return database; }

  /** SHOW TABLES without FROM needs the session's database. */
  public boolean requiresDatabase() { return kind == SHOW_TABLES && database == null; }
}
