package DorreDor;

import java.util.List;

/** The reply to COM_STMT_PREPARE: statement id, parameter and column definitions. */
public class PrepareResult {
  private final int statementId;
  private final List<ColumnInfo> parameters;
  private final List<ColumnInfo> columns;

  public PrepareResult(int statementId, List<ColumnInfo> parameters, List<ColumnInfo> columns) {
    this.statementId = statementId;
    this.parameters = parameters;
    this.columns = columns;
  }

  public int getStatementId() { return statementId; }
  /**
   * The counts call size(), so both lists must be non-null; they are stored as given.
   */
  public int getColumnCount() { return columns.size(); }
  public int getParameterCount() { return parameters.size(); }
  public ColumnInfo getParameter(int i) { return parameters.get(i); }
  public ColumnInfo getColumn(int i) { return columns.get(i); }
}
