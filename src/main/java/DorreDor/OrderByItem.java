package DorreDor;

/**
 * One ORDER BY column and its direction.
 */
public class OrderByItem {
  public String name;
  /**
   * Ascending unless set to Desc; QueryEngine.select negates the comparison for Desc.
   */
  public SortDirection direction = SortDirection.Asc;
}
