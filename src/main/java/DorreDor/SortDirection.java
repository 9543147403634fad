package DorreDor;

/**
 * The order of a sort: Asc is ascending, Desc is descending.
 */
public enum SortDirection {
  Asc, Desc
}
