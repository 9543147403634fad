package DorreDor;

import java.util.HashMap;
import java.util.Map;

/**
 * The "language.service" of a statement: named sections of settings, _query (table, limit,
 * offset, ODataSelect, ODataFilter, ODataOrderBy...) and _connection (the connection's settings,
 * lower-case names). A missing section is null.
 */
public class LanguageService implements ServiceConfig {
  private final Map<String, PropertyBag> sections = new HashMap<String, PropertyBag>();

  public PropertyBag getSection(String name) {
    // Names are lower-cased, so section lookup ignores case.
    return sections.get(name.toLowerCase());
  }

  public PropertyBag getRow(String name) {
    return getSection(name);
  }

  /**
   * Returns the section, made empty and writable when missing.
   */
  public PropertyBag addSection(String name) {
    // An existing section is returned as it is, writable or not.
    PropertyBag s = getSection(name);
    if (s == null) {
      RecordWrapper w = new RecordWrapper(new RowData());
      w.setWritable(true);
      sections.put(name.toLowerCase(), s = w);
    }
    return s;
  }
}
