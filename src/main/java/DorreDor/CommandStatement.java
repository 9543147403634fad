package DorreDor;

/** BEGIN, START TRANSACTION, COMMIT, ROLLBACK (kind 0) and FLUSH (10, refreshes the session). */
public class CommandStatement extends DeclarationBase {
  private final int kind;

  public CommandStatement(String sql, int kind) {
    this.text = sql;
    // kind is stored as given; nothing checks that it is 0 or 10.
    this.kind = kind;
  }

  public int getKind() { return kind; }
}
