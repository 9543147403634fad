package DorreDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * What a query builder reads: the parsed statement, its parameters, the connection's settings,
 * the entity set's column rows and the column rows of its navigation targets by table.
 */
public class QueryContext {
  public DeclarationBase query;
  public List<ParameterEntry> parameters;
  public CoreConnection settings;
  /**
   * Both start empty, not null, and are filled after construction.
   */
  public List<MetadataRow> rows = new ArrayList<MetadataRow>();
  /**
   * A Hashtable, so a null table name or null list cannot be stored.
   */
  public Map<String, List<MetadataRow>> navigationRows = new Hashtable<String, List<MetadataRow>>();

  public QueryContext(DeclarationBase query, List<ParameterEntry> parameters, CoreConnection settings) {
    this.query = query;
    this.parameters = parameters;
    this.settings = settings;
  }
}
