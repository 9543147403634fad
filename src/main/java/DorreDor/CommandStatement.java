package DorreDor;

/** A statement the server acknowledges: transaction control (kinds 1-4) and FLUSH (10). */
public class CommandStatement extends DeclarationBase {
  public static final int BEGIN = 1;
  public static final int COMMIT = 2;
  public static final int ROLLBACK = 3;
  public static final int FLUSH = 10;

  private final int kind;

  public CommandStatement(String sql, int kind) {
    this.text = sql;
    this.kind = kind;
  }

  public int getKind() {
    return kind;
  }
}
