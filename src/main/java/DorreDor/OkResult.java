package DorreDor;

/** An OK reply; a null info becomes the "Records/Warnings" summary. */
public class OkResult {
  private final int affectedRows;
  private final int lastInsertId;
  private final int warningCount;
  private final String info;

  /**
   * An empty info, not null, so this reply is not given the Records/Warnings summary.
   */
  public OkResult() { this(0, 0, 0, ""); }

  public OkResult(int affectedRows, int lastInsertId, int warningCount, String info) {
    this.affectedRows = affectedRows;
    this.lastInsertId = lastInsertId;
    this.warningCount = warningCount;
    this.info = info;
  }

  public int getAffectedRows() { return affectedRows; }
  public int getLastInsertId() { return lastInsertId; }
  public int getWarningCount() { return warningCount; }
  public String getInfo() { return info; }
}
