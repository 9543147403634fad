package DorreDor;

/** USE db. */
public class UseStatement extends DeclarationBase {
  private final String database;

  public UseStatement(String sql, String database) {
    // The raw SQL is kept as the statement text; the database name arrives already parsed.
    this.text = sql;
    this.database = database;
  }

  public String getDatabase() { return database; }
}
