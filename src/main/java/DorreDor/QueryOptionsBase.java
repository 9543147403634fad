package DorreDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The query options every source takes from a statement: its table, and a SELECT's LIMIT and
 * OFFSET. Subclasses add their own.
 */
public class QueryOptionsBase {
  public List<String> getSupportedOptions() {
    // Each call returns a new mutable list, so subclasses can add their own options to it.
    return new ArrayList<String>(Arrays.asList("table", "limit", "offset"));
  }

  /** The option's value, or null when the statement does not set it. */
  public String buildOption(String key, QueryContext context) throws DataException {
    DeclarationBase q = context.query;
    SelectStatement s = q == null ? null : q.getSelect();
    if (q != null && key.equalsIgnoreCase("table")) return q.table;
    // A limit of 0 is returned as "0"; a negative limit counts as unset.
    if (s != null && key.equalsIgnoreCase("limit") && s.limit >= 0) return String.valueOf(s.limit);
    // An offset of 0 counts as unset.
    if (s != null && key.equalsIgnoreCase("offset") && s.offset > 0) return String.valueOf(s.offset);
    return null;
  }
}
