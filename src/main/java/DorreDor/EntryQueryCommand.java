package DorreDor;

/**
 * Reads entities into records (see ODataCommand.parseEntries), one row each: from the "data"
 * property when given (inline data), else by GET of the "url" property. A search ("urltype"
 * search or entityhref) adds $filter, $select, $orderby, $top and $skip from the properties
 * filter, select, orderby, top and skip; an id, direct or next-page URL is read as it is; urltype
 * function calls the function import "procedure" with the paramname#/paramvalue# values.
 */
public class EntryQueryCommand extends ODataCommand {
  public EntryQueryCommand() {
    super("Reads the entities of a feed or an entity URL.");
  }

  protected void run() throws DataException {
    String text = properties.get("data");
    if (StringUtil.isNullOrEmpty(text)) {
      String type = properties.get("urltype");
      String url = "function".equals(type) ? functionUrl() : properties.get("url");
      if (StringUtil.isNullOrEmpty(url))
        throw ErrorFactory.create("Search", "No URL to read the {0} table from.", new Object[] { properties.get("entityset") });
      if ("search".equals(type) || "entityhref".equals(type)) {
        String[][] options = { { "$filter", "filter" }, { "$select", "select" }, { "$orderby", "orderby" }, { "$top", "top" },
            { "$skip", "skip" } };
        for (String[] o : options) {
          String v = properties.get(o[1]);
          if (!StringUtil.isNullOrEmpty(v) && !(o[0].equals("$skip") && v.equals("0")))
            url += (url.indexOf('?') < 0 ? "?" : "&") + o[0] + "=" + StringUtil.urlEncode(v);
        }
      }
      text = send("GET", url, null);
    }
    for (RowData r : parseEntries(text)) context.addRow(r);
  }

  /**
   * The function import's URL: Name(p='v',...) for OData 4, Name?p='v'&... for 3, string
   * parameters quoted.
   */
  private String functionUrl() throws DataException {
    String name = properties.get("procedure");
    org.w3c.dom.Element fi = find("FunctionImport", name);
    if (fi == null) throw ErrorFactory.create("Exec", "Unknown procedure: {0}", new Object[] { name });
    org.w3c.dom.Element fn = fi.hasAttribute("Function") ? find("Function", fi.getAttribute("Function")) : fi;
    RowData p = ((RecordWrapper) properties).getRecord();
    boolean v4 = version() >= 4.0;
    String args = "";
    for (int i = 1; i <= p.getCount("paramname"); i++) {
      String pn = p.getValueAt("paramname", i), v = p.getValueAt("paramvalue", i), t = "Edm.String";
      java.util.List<org.w3c.dom.Element> params = children(fn == null ? fi : fn, "Parameter");
      // A value without a name is the function's parameter at that position.
      if (StringUtil.isNullOrEmpty(pn) && i <= params.size()) pn = params.get(i - 1).getAttribute("Name");
      for (org.w3c.dom.Element e : params)
        if (e.getAttribute("Name").equalsIgnoreCase(pn)) {
          pn = e.getAttribute("Name");
          t = e.getAttribute("Type");
        }
      String lit = v == null ? "null" : t.equals("Edm.String") || !StringUtil.isNumeric(v) && !t.equals("Edm.Boolean")
          ? "'" + escapeQuotes(v) + "'" : v;
      args += (args.isEmpty() ? "" : v4 ? "," : "&") + pn + "=" + StringUtil.urlEncode(lit);
    }
    return serviceUrl + fi.getAttribute("Name") + (v4 ? "(" + args + ")" : args.isEmpty() ? "" : "?" + args);
  }
}
