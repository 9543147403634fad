package DorreDor;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the sub-commands that talk to the OData service. They run in a ProcessContext whose
 * parameters are the calling operation's properties, and send their requests through RequestBase
 * with the connection's credentials, timeout, custom headers and URL parameters (CustomUrlParams,
 * the tenant and the custom query options). What a connection reads once (the service document,
 * $metadata) is kept in the context's cache.
 */
public abstract class ODataCommand extends ODataEntityBuilder implements RequestHandler {
  private final String info;
  protected PropertyBag conn;

  protected ODataCommand(String info) {
    this.info = info;
  }

  public String getInfo() {
    return "<rsb:info desc='" + info + "'/>";
  }

  public void execute(ProcessContext c) throws DataException {
    context = c;
    properties = c.getParameters();
    conn = ((LanguageService) c.getService("language.service")).getSection("_connection");
    serviceUrl = conn.get("url");
    if (StringUtil.isNullOrEmpty(serviceUrl))
      throw ErrorFactory.create("OData", "The Url connection property is required.", new Object[0]);
    if (!serviceUrl.endsWith("/")) serviceUrl += "/";
    run();
  }

  protected abstract void run() throws DataException;

  /**
   * A property of the call, else the connection's setting.
   */
  protected String setting(String name) {
    String v = properties.get(name);
    return v != null ? v : conn.get(name);
  }

  /**
   * Whether the Tables setting (names joined by commas; none lists all) takes the table.
   */
  protected boolean listed(String table) {
    boolean all = true;
    for (String t : StringUtil.split(setting("tables"), ","))
      if (!t.isEmpty()) {
        if (t.equalsIgnoreCase(table)) return true;
        all = false;
      }
    return all;
  }

  protected boolean json() {
    return "JSON".equalsIgnoreCase(setting("dataformat"));
  }

  /**
   * The OData version given (3 or 4), else the one $metadata declares.
   */
  protected double version() throws DataException {
    String v = setting("odataversion");
    if (StringUtil.isNumeric(v)) return StringUtil.toDouble(v, 3.0);
    v = conn.get("odataversion");
    if (StringUtil.isNumeric(v)) return StringUtil.toDouble(v, 3.0);
    return metadataVersion();
  }

  /**
   * If-Match of a write: the "etag" property when UseEtags is on, else *.
   */
  protected String ifMatch() {
    String etag = properties.get("etag");
    return StringUtil.isNullOrEmpty(etag) || !StringUtil.toBoolean(setting("useetags"), true) ? "*" : etag;
  }

  /**
   * Sends a request and returns the response body; an error status is a DataException carrying
   * the status and the server's message. headers are name, value pairs (an empty value is not sent).
   */
  protected String send(String method, String url, String body, String... headers) throws DataException {
    RequestBase r = new RequestBase(null, null);
    r.setUrl(addParams(url));
    r.setMethod(method);
    r.setCredentials(setting("user"), setting("password"), setting("authscheme"));
    if (StringUtil.isNumeric(setting("timeout"))) r.setTimeout(StringUtil.toInt(setting("timeout")));
    r.setHeader("Accept", json() ? "application/json" : "application/atom+xml,application/xml");
    r.setHeader("MaxDataServiceVersion", "3.0");
    r.setHeader("OData-MaxVersion", "4.0");
    for (int i = 0; i + 1 < headers.length; i += 2)
      if (headers[i].equalsIgnoreCase("Content-Type")) r.setContentType(headers[i + 1]);
      else if (!StringUtil.isNullOrEmpty(headers[i + 1])) r.setHeader(headers[i], headers[i + 1]);
    String custom = setting("customheaders");
    if (!StringUtil.isNullOrEmpty(custom))
      for (String line : custom.split("[\r\n]+"))
        if (line.indexOf(':') > 0) r.setHeader(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
    if (body != null) r.setPostData(body);
    int status;
    try {
      status = r.execute();
    } catch (RuntimeException e) {
      throw new DataException("HTTP", e.getMessage(), e);
    }
    String text = new String(r.getResponseBody(), StandardCharsets.UTF_8);
    if (status >= 400) {
      String m = errorMessage(text);
      throw ErrorFactory.create("HTTP", "HTTP {0} {1}" + (m.isEmpty() ? "" : ": {2}"), new Object[] { status, r.getStatusText(), m });
    }
    return text;
  }

  /**
   * Appends CustomUrlParams, the custom query options (on reads of entities only) and the tenant,
   * each unless the URL already has it. Spaces (as a user writes them in DirectURL or
   * QueryOptions) go out as %20.
   */
  protected String addParams(String url) {
    url = url.replace(" ", "%20");
    String tenant = setting("tenant");
    String[] parts = { setting("customurlparams"), this instanceof EntryQueryCommand ? properties.get("customqueryoptions") : null,
        StringUtil.isNullOrEmpty(tenant) ? null : "tenant=" + StringUtil.urlEncode(tenant) };
    for (String p : parts) {
      if (StringUtil.isNullOrEmpty(p)) continue;
      p = p.replace(" ", "%20");
      if (p.startsWith("?") || p.startsWith("&")) p = p.substring(1);
      if (p.startsWith("tenant=") && url.contains("tenant=") || url.contains(p)) continue;
      url += (url.indexOf('?') < 0 ? "?" : "&") + p;
    }
    return url;
  }

  /**
   * The message of an OData error body (JSON of either version, or XML), else the body itself.
   */
  static String errorMessage(String body) {
    String b = body.trim();
    if (b.startsWith("{")) {
      try {
        JSONObject o = new JSONObject(b);
        JSONObject e = o.has("odata.error") ? o.getJSONObject("odata.error") : o.getJSONObject("error");
        Object m = e.opt("message");
        return m instanceof JSONObject ? ((JSONObject) m).optString("value") : String.valueOf(m);
      } catch (RuntimeException e) {
        return b;
      }
    }
    Matcher m = Pattern.compile("<(?:\\w+:)?message[^>]*>(.*?)</", Pattern.DOTALL).matcher(b);
    return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&") : b;
  }

  static Document parseXml(String text) throws DataException {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return f.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    } catch (Exception e) {
      throw new DataException("OData", "The response is not XML: " + e.getMessage(), e);
    }
  }

  /**
   * The child elements of e named local (any namespace); "*" takes all.
   */
  static List<Element> children(Node e, String local) {
    List<Element> l = new ArrayList<Element>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && (local.equals("*") || local.equals(n.getLocalName()))) l.add((Element) n);
    return l;
  }

  static Element child(Node e, String local) {
    List<Element> l = children(e, local);
    return l.isEmpty() ? null : l.get(0);
  }

  static String attr(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  /**
   * $metadata of the service, read once per connection.
   */
  protected Document metadata() throws DataException {
    Map<String, Object> cache = context.getCache();
    Document d = (Document) cache.get("$metadata " + serviceUrl);
    if (d == null) {
      d = parseXml(send("GET", serviceUrl + "$metadata", null, "Accept", "application/xml"));
      cache.put("$metadata " + serviceUrl, d);
    }
    return d;
  }

  protected double metadataVersion() throws DataException {
    return "4.0".equals(metadata().getDocumentElement().getAttribute("Version")) ? 4.0 : 3.0;
  }

  /**
   * The Schema, EntityType, EntitySet... elements of $metadata named local.
   */
  protected List<Element> edm(String local) throws DataException {
    List<Element> l = new ArrayList<Element>();
    for (Element ds : children(metadata().getDocumentElement(), "DataServices"))
      for (Element schema : children(ds, "Schema")) {
        if (local.equals("Schema")) l.add(schema);
        for (Element e : children(schema, "*")) {
          if (e.getLocalName().equals(local)) l.add(e);
          if (e.getLocalName().equals("EntityContainer")) l.addAll(children(e, local));
        }
      }
    return l;
  }

  /**
   * The element named local whose Name, qualified by its schema's namespace or alias, is
   * qname (or is qname unqualified).
   */
  protected Element find(String local, String qname) throws DataException {
    for (Element e : edm(local)) {
      Element schema = (Element) e.getParentNode();
      if (!schema.getLocalName().equals("Schema")) schema = (Element) schema.getParentNode();
      String name = e.getAttribute("Name");
      if (qname.equals(name) || qname.equals(schema.getAttribute("Namespace") + "." + name)
          || qname.equals(schema.getAttribute("Alias") + "." + name))
        return e;
    }
    return null;
  }

  /**
   * Reads a feed or a single entry, Atom or JSON, into records: entry:id, entry:entry_etag,
   * properties:X and, on the last one, meta:nextpage.
   */
  protected List<RowData> parseEntries(String text) throws DataException {
    List<RowData> rows = new ArrayList<RowData>();
    String next = null;
    String t = text.trim();
    if (t.isEmpty()) return rows;
    if (t.startsWith("{")) {
      JSONObject o = new JSONObject(t);
      if (o.has("d")) o = o.optJSONObject("d") != null ? o.getJSONObject("d") : new JSONObject().put("value", o.get("d"));
      JSONArray a = o.optJSONArray("value");
      if (a == null) a = o.optJSONArray("results");
      if (a == null) a = new JSONArray().put(o);
      next = o.has("@odata.nextLink") ? o.getString("@odata.nextLink") : o.optString("odata.nextLink", o.optString("__next", null));
      for (int i = 0; i < a.length(); i++) {
        JSONObject e = a.getJSONObject(i);
        RowData r = new RowData();
        JSONObject meta = e.optJSONObject("__metadata");
        r.setValue("entry:id", e.has("@odata.id") ? e.getString("@odata.id") : e.has("odata.id") ? e.getString("odata.id")
            : meta != null ? meta.optString("id", null) : null);
        r.setValue("entry:entry_etag", e.has("@odata.etag") ? e.getString("@odata.etag") : e.has("odata.etag")
            ? e.getString("odata.etag") : meta != null ? meta.optString("etag", null) : null);
        for (Iterator<String> it = e.keys(); it.hasNext(); ) {
          String k = it.next();
          if (k.contains("@") || k.startsWith("odata.") || k.startsWith("__")) continue;
          Object v = e.get(k);
          r.setValue("properties:" + k, v == JSONObject.NULL ? null
              : v instanceof Number ? new BigDecimal(v.toString()).toPlainString() : v.toString());
        }
        rows.add(r);
      }
    } else {
      Element root = parseXml(t).getDocumentElement();
      List<Element> entries = root.getLocalName().equals("entry") ? List.of(root) : children(root, "entry");
      for (Element link : children(root, "link"))
        if ("next".equals(link.getAttribute("rel"))) next = link.getAttribute("href");
      for (Element e : entries) {
        RowData r = new RowData();
        Element id = child(e, "id");
        r.setValue("entry:id", id == null ? null : id.getTextContent().trim());
        r.setValue("entry:entry_etag", localAttr(e, "etag"));
        Element props = child(e, "properties");
        if (props == null && child(e, "content") != null) props = child(child(e, "content"), "properties");
        if (props != null)
          for (Element p : children(props, "*"))
            r.setValue("properties:" + p.getLocalName(), "true".equals(localAttr(p, "null")) ? null : p.getTextContent());
        rows.add(r);
      }
    }
    if (!rows.isEmpty() && !StringUtil.isNullOrEmpty(next)) rows.get(rows.size() - 1).setValue("meta:nextpage", next);
    return rows;
  }

  /**
   * An attribute by its local name, whatever its namespace (m:etag, m:null of either version).
   */
  private static String localAttr(Element e, String local) {
    for (int i = 0; i < e.getAttributes().getLength(); i++)
      if (local.equals(e.getAttributes().item(i).getLocalName())) return e.getAttributes().item(i).getNodeValue();
    return null;
  }
}
