package DorreDor;

/** An EOF reply (also the answer to COM_SET_OPTION). */
public class EofResult {
  private final int warningCount;
  private final int statusFlags;

  /**
   * Warning count and status flags are stored exactly as given, with no range check.
   */
  public EofResult(int warningCount, int statusFlags) {
    this.warningCount = warningCount;
    this.statusFlags = statusFlags;
  }

  public int getWarningCount() { return warningCount; }
  public int getStatusFlags() { return statusFlags; }
}
