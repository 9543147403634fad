package DorreDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Lists the entity sets of the service document as rows tablename, tablehref (absolute) and
 * tablekind, narrowed to the table named by the "tablename" property and to the Tables setting.
 */
public class TableQueryCommand extends ODataCommand {
  public TableQueryCommand() {
    super("Lists the entity sets of the service.");
  }

  protected void run() throws DataException {
    String want = properties.get("tablename");
    for (String[] t : serviceDocument()) {
      // An empty tablename lists every set. Names are compared without case.
      if (!StringUtil.isNullOrEmpty(want) && !want.equalsIgnoreCase(t[0])) continue;
      if (!listed(t[0])) continue;
      context.setValue("tablename", t[0]);
      context.setValue("tablehref", t[1]);
      context.setValue("tablekind", t[2]);
      context.addRow();
    }
  }

  /**
   * The collections of the service document (name, absolute href, kind), read once per
   * connection.
   */
  @SuppressWarnings("unchecked")
  private List<String[]> serviceDocument() throws DataException {
    // The cache key includes serviceUrl, so different services keep separate lists.
    List<String[]> sets = (List<String[]>) context.getCache().get("service " + serviceUrl);
    if (sets != null) return sets;
    sets = new ArrayList<String[]>();
    String text = send("GET", serviceUrl, null).trim();
    if (text.startsWith("{")) {
      JSONObject o = new JSONObject(text);
      // OData v2 JSON wraps the document in "d" and lists "EntitySets"; v4 lists "value".
      if (o.has("d")) o = o.getJSONObject("d");
      JSONArray a = o.has("value") ? o.getJSONArray("value") : o.getJSONArray("EntitySets");
      for (int i = 0; i < a.length(); i++) {
        JSONObject e = a.optJSONObject(i);
        // v2 entries are plain names, and v4 entries are objects with name, url and kind.
        String name = e == null ? a.getString(i) : e.getString("name");
        sets.add(new String[] { name, href(e == null ? name : e.optString("url", name)), e == null ? "EntitySet" : e.optString("kind", "EntitySet") });
      }
    } else {
      for (Element ws : children(parseXml(text).getDocumentElement(), "workspace"))
        for (Element c : children(ws, "collection")) {
          Element title = child(c, "title");
          // An Atom collection without a title takes its href as the name.
          String name = title == null ? c.getAttribute("href") : title.getTextContent().trim();
          sets.add(new String[] { name, href(c.getAttribute("href")), "EntitySet" });
        }
    }
    // Only entity sets and singletons remain, so function imports and other kinds are never
    // listed.
    sets.removeIf(t -> !Arrays.asList("EntitySet", "Singleton").contains(t[2]));
    context.getCache().put("service " + serviceUrl, sets);
    return sets;
  }

  private String href(String h) {
    // A relative href is joined to serviceUrl by plain concatenation.
    return h.startsWith("http://") || h.startsWith("https://") ? h : serviceUrl + h;
  }
}
