// Stand-in for the Dynamics NAV OData web service (the real one can't be had), for tries and tests:
// a small OData v3/v4 server (Atom and JSON) that loads stubs/nav-data.json at start and computes
// every answer from the request and that data. Changes live in memory for the run.
package nav;

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.*;
import org.w3c.dom.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NavStandIn {
  static final String ATOM = "http://www.w3.org/2005/Atom", XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

  static class Row extends LinkedHashMap<String, Object> {}
  static class Prop { String name, type; int max; boolean key; }
  static class ESet { String name; Map<String, Prop> props = new LinkedHashMap<>(); List<Prop> keys = new ArrayList<>(); Map<String, String[]> nav = new LinkedHashMap<>(); }
  static class Err extends RuntimeException { final int st; Err(int st, String m) { super(m); this.st = st; } }
  static class Resp { final int st; final String body; final Headers h = new Headers(); Resp(int st, String b) { this.st = st; body = b; } }
  record Ctx(String company, String pre, String rel, String rawQ, Map<String, String> q, boolean json) {}

  final boolean v4;
  final int pageSize;
  final String instance, user, password;
  final List<String> companies = new ArrayList<>();
  final Map<String, ESet> sets = new LinkedHashMap<>();
  final Map<String, JSONObject> fns = new LinkedHashMap<>();
  final Map<String, Map<String, List<Row>>> data = new HashMap<>();
  final Pattern root;
  HttpServer server;
  String base;

  NavStandIn(Map<String, String> o) throws IOException {
    v4 = !"3".equals(o.getOrDefault("odata-version", "4"));
    pageSize = Integer.parseInt(o.getOrDefault("page-size", "20"));
    instance = o.getOrDefault("instance", "DynamicsNAV");
    user = o.get("user");
    password = o.getOrDefault("password", "");
    root = Pattern.compile("/" + Pattern.quote(instance) + "/odata(?:/(.*))?", Pattern.CASE_INSENSITIVE);
    JSONObject d = new JSONObject(Files.readString(Path.of(o.getOrDefault("data", "stubs/nav-data.json"))));
    ESet co = set(new JSONObject().put("name", "Company").put("props", "Name String 30 key"));
    List<Row> cos = new ArrayList<>();
    for (Object c : d.getJSONArray("companies")) { companies.add((String) c); Row r = new Row(); r.put("Name", c); cos.add(r); }
    for (Object s : d.getJSONArray("sets")) set((JSONObject) s);
    JSONObject f = d.getJSONObject("functions");
    for (String n : f.keySet()) fns.put(n, f.getJSONObject(n));
    for (String c : companies) {
      Map<String, List<Row>> m = new HashMap<>();
      data.put(c, m);
      m.put(co.name, cos);
      JSONObject rs = d.getJSONObject("rows").optJSONObject(c, new JSONObject());
      for (ESet s : sets.values()) {
        List<Row> l = new ArrayList<>();
        if (s != co) m.put(s.name, l);
        for (Object r : rs.optJSONArray(s.name, new JSONArray())) {
          Row row = new Row();
          int i = 0;
          for (Prop p : s.props.values()) row.put(p.name, conv(p.type, ((JSONArray) r).opt(i++)));
          l.add(row);
        }
      }
    }
  }

  ESet set(JSONObject j) {
    ESet s = new ESet();
    s.name = j.getString("name");
    for (String d : j.getString("props").split(",\\s*")) {
      String[] w = d.split(" ");
      Prop p = new Prop();
      p.name = w[0];
      p.type = w[1];
      p.max = w.length > 2 && w[2].matches("\\d+") ? Integer.parseInt(w[2]) : 0;
      p.key = d.endsWith(" key");
      s.props.put(p.name, p);
      if (p.key) s.keys.add(p);
    }
    JSONObject n = j.optJSONObject("nav", new JSONObject());
    for (String k : n.keySet()) s.nav.put(k, n.getString(k).split(" "));
    sets.put(s.name, s);
    return s;
  }

  /** Starts a stand-in; port 0 takes any free port. Options as for main, without --port. */
  public static NavStandIn start(int port, String[] args) throws IOException {
    Map<String, String> o = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
    NavStandIn n = new NavStandIn(o);
    n.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    n.server.createContext("/", n::handle);
    n.server.start();
    n.base = "http://127.0.0.1:" + n.getPort() + "/" + n.instance + "/OData/";
    return n;
  }

  public static void main(String[] args) throws IOException {
    int port = 8090;
    for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
    NavStandIn n = start(port, args);
    System.out.println("Dynamics NAV stand-in (OData v" + (n.v4 ? 4 : 3) + ") at " + n.getServiceUrl());
  }

  public int getPort() { return server.getAddress().getPort(); }
  public String getServiceUrl() { return base; }
  public void stop() { server.stop(0); }

  // ---- HTTP

  void handle(HttpExchange ex) throws IOException {
    Resp r;
    String q = ex.getRequestURI().getRawQuery(), a = ex.getRequestHeaders().getFirst("Authorization");
    boolean json = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("json") || q != null && q.contains("$format=json");
    Matcher m = root.matcher(ex.getRequestURI().getRawPath());
    boolean ok = user == null;
    try {
      ok |= a.regionMatches(true, 0, "Basic ", 0, 6) && new String(Base64.getDecoder().decode(a.substring(6).trim()), UTF_8).equals(user + ":" + password);
    } catch (RuntimeException e) { /* no or bad credentials */ }
    if (!ok) {
      r = error(401, "The server has rejected the client credentials.", json);
      r.h.set("WWW-Authenticate", "Basic realm=\"NAV\"");
    } else if (!m.matches()) r = error(404, "No service at " + ex.getRequestURI().getRawPath() + ".", json);
    else r = exec(ex.getRequestMethod(), (m.group(1) == null ? "" : m.group(1)) + (q == null ? "" : "?" + q), ex.getRequestHeaders(),
        new String(ex.getRequestBody().readAllBytes(), UTF_8));
    byte[] b = r.body.getBytes(UTF_8);
    ex.getResponseHeaders().putAll(r.h);
    ex.sendResponseHeaders(r.st, r.st == 204 || b.length == 0 ? -1 : b.length);
    if (r.st != 204 && b.length > 0) ex.getResponseBody().write(b);
    ex.close();
  }

  /** Answers one request; target is the path below the service root plus the raw query. */
  synchronized Resp exec(String method, String target, Headers h, String body) {
    int qi = target.indexOf('?');
    String rel = qi < 0 ? target : target.substring(0, qi), rawQ = qi < 0 ? "" : target.substring(qi + 1);
    Map<String, String> q = new HashMap<>();
    boolean json = String.valueOf(h.getFirst("Accept")).contains("json");
    Resp r;
    try {
      for (String kv : rawQ.split("&")) {
        int e = kv.indexOf('=');
        if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
      }
      if (q.containsKey("$format")) json = q.get("$format").contains("json");
      String o = h.getFirst("X-HTTP-Method") != null ? h.getFirst("X-HTTP-Method") : h.getFirst("X-HTTP-Method-Override");
      r = route(method.equals("POST") && o != null ? o.toUpperCase() : method, rel, rawQ, q, h, body, json);
    } catch (Err e) {
      r = error(e.st, e.getMessage(), json);
    } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException | org.xml.sax.SAXException e) {
      r = error(400, "Bad request: " + e.getMessage(), json);
    } catch (Exception e) {
      r = error(500, e.toString(), json);
    }
    return r;
  }

  Resp route(String method, String rel, String rawQ, Map<String, String> q, Headers h, String body, boolean json) throws Exception {
    List<String> seg = new ArrayList<>();
    for (String s : split(URLDecoder.decode(rel.replace("+", "%2B"), UTF_8), '/')) if (!s.isEmpty()) seg.add(s);
    if (seg.isEmpty() || seg.get(0).equals("$metadata"))
      for (String k : q.keySet()) if (k.startsWith("$") && !k.equals("$format")) throw new Err(400, "The query option " + k + " cannot be applied to the requested resource.");
    if (seg.isEmpty()) return serviceDoc(json);
    if (seg.get(0).equals("$metadata")) return text(200, "application/xml;charset=utf-8", metadata());
    if (seg.get(0).equals("$batch")) {
      if (!method.equals("POST")) throw new Err(405, "$batch takes POST.");
      return batch(h, body, q.containsKey("company") ? "company=" + URLEncoder.encode(q.get("company"), UTF_8) : null);
    }
    // The company: Company('x')/ before the set, or ?company=x (NAV takes both), else the first one.
    String company = companies.get(0), pre = "";
    String[] s0 = nameArgs(seg.get(0));
    boolean path = s0[0].equals("Company") && s0[1] != null && seg.size() > 1;
    if (path || q.containsKey("company")) {
      company = path ? String.valueOf(args(s0[1]).values().stream().findFirst().orElse("")) : q.get("company").replaceAll("^'(.*)'$", "$1");
      if (!companies.contains(company)) throw new Err(404, "The company '" + company + "' does not exist.");
      pre = "Company(" + lit("String", company) + ")/";
      if (path) seg.remove(0);
    }
    boolean count = seg.size() > 1 && seg.get(seg.size() - 1).equals("$count");
    if (count) seg.remove(seg.size() - 1);
    Ctx c = new Ctx(company, pre, rel, rawQ, q, json);
    String[] na = nameArgs(seg.get(0));
    JSONObject fn = fns.get(na[0]);
    if (fn != null && seg.size() == 1) {
      if (!method.matches("GET|POST")) throw new Err(405, "Function imports take GET or POST.");
      ESet s = sets.get(fn.getString("set"));
      Prop p = s.props.get(fn.getString("prop"));
      String pn = fn.getString("param"), raw = q.get(pn);
      Object v = na[1] != null ? args(na[1]).get(pn) : raw == null ? null : raw.startsWith("'") ? NavFilter.literal(raw) : raw;
      if (v == null) throw new Err(400, "The parameter '" + pn + "' of " + na[0] + " is missing.");
      return feed(c, s, where(rows(c, s), p.name, conv(p.type, v)), count);
    }
    ESet s = sets.get(na[0]);
    if (s == null || seg.size() > 2) throw new Err(404, "Resource not found for the segment '" + seg.get(seg.size() > 2 ? 2 : 0) + "'.");
    if (s.name.equals("Company") && !method.equals("GET")) throw new Err(405, "Companies cannot be changed here.");
    List<Row> rows = rows(c, s);
    if (na[1] == null) {
      if (seg.size() > 1) throw new Err(404, "Resource not found for the segment '" + seg.get(1) + "'.");
      if (method.equals("GET")) return feed(c, s, rows, count);
      if (method.equals("POST")) return create(c, s, rows, h, body);
      throw new Err(405, method + " is not allowed on an entity set.");
    }
    Row key = new Row(), row;
    Row a = args(na[1]);
    if (a.size() != s.keys.size()) throw new Err(400, "The key of " + s.name + " has " + s.keys.size() + " part(s).");
    for (Prop k : s.keys) {
      Object v = a.containsKey(k.name) ? a.get(k.name) : a.get("");
      if (v == null) throw new Err(400, "The key part " + k.name + " is missing.");
      key.put(k.name, conv(k.type, v));
    }
    if ((row = find(s, rows, key)) == null) throw new Err(404, "The " + s.name + " (" + seg.get(0) + ") does not exist.");
    if (seg.size() > 1) {
      String[] nv = s.nav.get(seg.get(1));
      if (nv == null) throw new Err(404, "Resource not found for the segment '" + seg.get(1) + "'.");
      if (!method.equals("GET")) throw new Err(405, "A navigation property takes GET.");
      return feed(c, sets.get(nv[0]), where(rows(c, sets.get(nv[0])), nv[1], row.get(nv[2])), count);
    }
    switch (method) {
      case "GET": return entity(200, c, s, row, select(s, q.get("$select")));
      case "DELETE":
        ifMatch(s, row, h);
        rows.remove(row);
        return text(204, null, "");
      case "MERGE": case "PATCH": case "PUT":
        if (v4 && method.equals("MERGE")) throw new Err(405, "MERGE is not an OData 4 method; use PATCH.");
        ifMatch(s, row, h);
        Row in = body(s, h, body);
        for (Prop k : s.keys)
          if (in.containsKey(k.name) && (in.get(k.name) == null || cmp(in.get(k.name), row.get(k.name)) != 0))
            throw new Err(400, "The key field " + k.name + " cannot be changed.");
        row.putAll(in);
        if (String.valueOf(h.getFirst("Prefer")).contains("return=representation")) {
          Resp r = entity(200, c, s, row, null);
          r.h.set("Preference-Applied", "return=representation");
          return r;
        }
        Resp r = text(204, null, "");
        r.h.set("ETag", etag(s, row));
        return r;
      default: throw new Err(405, method + " is not allowed on an entity.");
    }
  }

  List<Row> rows(Ctx c, ESet s) { return data.get(c.company).get(s.name); }

  static List<Row> where(List<Row> rows, String p, Object v) {
    List<Row> l = new ArrayList<>();
    for (Row r : rows) if (r.get(p) != null && v != null && cmp(r.get(p), v) == 0) l.add(r);
    return l;
  }

  static String[] nameArgs(String seg) {
    int p = seg.indexOf('(');
    if (p < 0) return new String[] {seg, null};
    if (!seg.endsWith(")")) throw new Err(400, "Bad segment " + seg + ".");
    return new String[] {seg.substring(0, p), seg.substring(p + 1, seg.length() - 1)};
  }

  /** Key or parameter list: 'x', or Name=value,...; a lone value is filed under "". */
  static Row args(String s) {
    Row m = new Row();
    for (String a : split(s, ',')) {
      Matcher n = Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*=(.*)", Pattern.DOTALL).matcher(a);
      if (n.matches()) m.put(n.group(1), NavFilter.literal(n.group(2)));
      else if (!a.isBlank()) m.put("", NavFilter.literal(a));
    }
    return m;
  }

  /** Splits at sep outside '...' quotes. */
  static List<String> split(String s, char sep) {
    List<String> l = new ArrayList<>();
    boolean in = false;
    int from = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\'') in = !in;
      else if (s.charAt(i) == sep && !in) { l.add(s.substring(from, i)); from = i + 1; }
    }
    l.add(s.substring(from));
    return l;
  }

  static Row find(ESet s, List<Row> rows, Row key) {
    outer:
    for (Row r : rows) {
      for (Prop k : s.keys) if (r.get(k.name) == null || cmp(r.get(k.name), key.get(k.name)) != 0) continue outer;
      return r;
    }
    return null;
  }

  void ifMatch(ESet s, Row row, Headers h) {
    String m = h.getFirst("If-Match");
    if (m != null && !m.equals("*") && !m.equals(etag(s, row)))
      throw new Err(412, "Another user has modified the record for this " + s.name + " after you retrieved it from the database.");
  }

  Resp create(Ctx c, ESet s, List<Row> rows, Headers h, String body) throws Exception {
    Row in = body(s, h, body), row = new Row();
    for (Prop k : s.keys) if (in.get(k.name) == null) throw new Err(400, "The key field " + k.name + " of " + s.name + " must have a value.");
    if (find(s, rows, in) != null)
      throw new Err(409, "The record in table " + s.name + " already exists. Identification fields and values: " + keyLit(s, in));
    for (String p : s.props.keySet()) row.put(p, in.get(p));
    rows.add(row);
    Resp r = entity(201, c, s, row, null);
    r.h.set("Location", base + c.pre + s.name + "(" + keyLit(s, row) + ")");
    return r;
  }

  /** The properties of a written entity, from a JSON object or an Atom entry. */
  Row body(ESet s, Headers h, String body) throws Exception {
    Row m = new Row();
    body = body.trim();
    if (String.valueOf(h.getFirst("Content-Type")).contains("json") || body.startsWith("{")) {
      JSONObject o = new JSONObject(body);
      for (String k : o.keySet()) if (!k.contains("@") && !k.startsWith("odata.") && !k.startsWith("__")) {
        // Typed values come as JSON literals, as jsonEntry writes them: a string there is refused.
        Prop p = s.props.get(k);
        if (p != null && o.get(k) instanceof String && (p.type.matches("Int32|Boolean") || v4 && p.type.matches("Decimal|Int64")))
          throw new Err(400, "Cannot convert a primitive value to the expected type 'Edm." + p.type + "'.");
        put(s, m, k, o.get(k));
      }
      return m;
    }
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document d = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(body)));
    NodeList nl = d.getElementsByTagNameNS("*", "properties");
    if (nl.getLength() == 0) throw new Err(400, "The entry has no m:properties.");
    for (Node n = nl.item(0).getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element e) put(s, m, e.getLocalName(), "true".equals(e.getAttributeNS(ns3("metadata"), "null"))
          || "true".equals(e.getAttributeNS(ns4("metadata"), "null")) ? null : e.getTextContent());
    return m;
  }

  static void put(ESet s, Row m, String k, Object v) {
    Prop p = s.props.get(k);
    if (p == null) throw new Err(400, "The property '" + k + "' does not exist on type 'NAV." + s.name + "'.");
    Object c = conv(p.type, v);
    if (c instanceof String t && p.max > 0 && t.length() > p.max)
      throw new Err(400, "The length of the string is " + t.length() + ", but it must be less than or equal to " + p.max
          + " characters. Value: " + t);
    m.put(k, c);
  }

  // ---- values

  static Object conv(String t, Object v) {
    if (v == null || v == JSONObject.NULL) return null;
    String s = str(v);
    try {
      switch (t) {
        case "String": return s;
        case "Int32": case "Int64": return new BigDecimal(s).longValueExact();
        case "Decimal": return new BigDecimal(s);
        case "Boolean":
          if (!s.matches("true|false")) throw new IllegalArgumentException();
          return Boolean.valueOf(s);
        case "Guid": return UUID.fromString(s).toString();
        case "DateTime":
          if (v instanceof Instant) return v;
          if (s.startsWith("/Date(")) return Instant.ofEpochMilli(Long.parseLong(s.replaceAll("[^\\d-]", "")));
          if (s.length() == 10) s += "T00:00:00";
          return OffsetDateTime.parse(s.matches(".*(Z|[+-]\\d\\d:\\d\\d)") ? s : s + "Z").toInstant();
        default: return s;
      }
    } catch (RuntimeException e) {
      throw new Err(400, "Cannot convert the value '" + s + "' to the type Edm." + t + ".");
    }
  }

  static String str(Object v) {
    return v instanceof BigDecimal b ? b.toPlainString() : v instanceof Instant i ? DateTimeFormatter.ISO_INSTANT.format(i) : v.toString();
  }

  @SuppressWarnings("unchecked")
  static int cmp(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) return new BigDecimal(str(a)).compareTo(new BigDecimal(str(b)));
    if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable<Object>) a).compareTo(b);
    return str(a).compareTo(str(b));
  }

  String show(Object v) {
    return v instanceof Instant i && !v4 ? DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(LocalDateTime.ofInstant(i, ZoneOffset.UTC)) : str(v);
  }

  String edm(String t) { return v4 && t.equals("DateTime") ? "DateTimeOffset" : t; }

  /** A key value as written in a URL. */
  String lit(String t, Object v) {
    String s = show(v);
    switch (t) {
      case "String": return "'" + enc(s.replace("'", "''")) + "'";
      case "Guid": return v4 ? s : "guid'" + s + "'";
      case "DateTime": return v4 ? s : "datetime'" + s + "'";
      case "Decimal": return v4 ? s : s + "M";
      case "Int64": return v4 ? s : s + "L";
      default: return s;
    }
  }

  String keyLit(ESet s, Row row) {
    StringJoiner j = new StringJoiner(",");
    for (Prop k : s.keys) j.add((s.keys.size() > 1 ? k.name + "=" : "") + lit(k.type, row.get(k.name)));
    return j.toString();
  }

  static String enc(String s) {
    StringBuilder b = new StringBuilder();
    for (byte c : s.getBytes(UTF_8))
      if (c > 32 && c < 127 && "%&#?/+\"<>\\^`{|}[]".indexOf(c) < 0) b.append((char) c);
      else b.append(String.format("%%%02X", c & 255));
    return b.toString();
  }

  String etag(ESet s, Row row) {
    StringBuilder b = new StringBuilder();
    for (String p : s.props.keySet()) b.append(row.get(p) == null ? "\0" : str(row.get(p))).append('|');
    return "W/\"'" + Integer.toHexString(b.toString().hashCode()) + "'\"";
  }

  // ---- answers

  static String ns3(String k) { return "http://schemas.microsoft.com/ado/2007/08/dataservices" + (k.isEmpty() ? "" : "/" + k); }
  static String ns4(String k) { return "http://docs.oasis-open.org/odata/ns/" + (k.isEmpty() ? "data" : k); }
  String ns(String k) { return v4 ? ns4(k) : ns3(k); }
  static String x(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
  static String q(String s) { return JSONObject.quote(s); }
  static String now() { return DateTimeFormatter.ISO_INSTANT.format(Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS)); }
  String a(String n) { return (v4 ? "@odata." : "odata.") + n; }
  String ctx() { return q(a(v4 ? "context" : "metadata")) + ":"; }
  String jsonType() { return v4 ? "application/json;odata.metadata=minimal;charset=utf-8" : "application/json;odata=minimalmetadata;streaming=true;charset=utf-8"; }

  Resp text(int st, String type, String body) {
    Resp r = new Resp(st, body);
    r.h.set(v4 ? "OData-Version" : "DataServiceVersion", v4 ? "4.0" : "3.0");
    if (type != null) r.h.set("Content-Type", type);
    return r;
  }

  Resp error(int st, String msg, boolean json) {
    if (json) return text(st, jsonType(), v4 ? "{\"error\":{\"code\":\"\",\"message\":" + q(msg) + "}}"
        : "{\"odata.error\":{\"code\":\"\",\"message\":{\"lang\":\"en-US\",\"value\":" + q(msg) + "}}}");
    return text(st, "application/xml;charset=utf-8", XML + "<m:error xmlns:m=\"" + ns("metadata") + "\"><m:code/><m:message xml:lang=\"en-US\">"
        + x(msg) + "</m:message></m:error>");
  }

  Set<String> select(ESet s, String sel) {
    if (sel == null || sel.trim().equals("*")) return null;
    Set<String> l = new HashSet<>();
    for (String p : sel.split(",")) {
      if (!s.props.containsKey(p.trim())) throw new Err(400, "Could not find a property named '" + p.trim() + "' on type 'NAV." + s.name + "'.");
      l.add(p.trim());
    }
    return l;
  }

  Comparator<Row> order(ESet s, String ob) {
    List<String> terms = new ArrayList<>();
    if (ob != null) for (String t : ob.split(",")) terms.add(t.trim());
    for (Prop k : s.keys) terms.add(k.name);
    Comparator<Row> c = (a, b) -> 0;
    for (String t : terms) {
      String[] w = t.split("\\s+");
      Prop p = s.props.get(w[0]);
      if (p == null || w.length > 2 || w.length == 2 && !w[1].matches("asc|desc")) throw new Err(400, "Cannot order by '" + t + "'.");
      int d = w.length == 2 && w[1].equals("desc") ? -1 : 1;
      c = c.thenComparing((a, b) -> {
        Object u = a.get(p.name), v = b.get(p.name);
        return d * (u == null ? (v == null ? 0 : -1) : v == null ? 1 : cmp(u, v));
      });
    }
    return c;
  }

  static int num(Map<String, String> q, String k, int d) {
    String v = q.get(k);
    if (v == null) return d;
    if (!v.trim().matches("\\d{1,9}")) throw new Err(400, "Bad " + k + " '" + v + "'.");
    return Integer.parseInt(v.trim());
  }

  /** A page of the filtered, ordered rows, with a next link carrying the same options and a $skiptoken. */
  Resp feed(Ctx c, ESet s, List<Row> rows, boolean count) {
    Predicate<Row> f = c.q.containsKey("$filter") ? NavFilter.parse(c.q.get("$filter"), s.props, v4) : r -> true;
    Set<String> sel = select(s, c.q.get("$select"));
    List<Row> l = new ArrayList<>();
    for (Row r : rows) if (f.test(r)) l.add(r);
    l.sort(order(s, c.q.get("$orderby")));
    int n = l.size(), from = Math.min(num(c.q, "$skip", 0), n);
    if (count) return text(200, "text/plain;charset=utf-8", "" + n);
    l = l.subList(from, (int) Math.min(n, (long) from + num(c.q, "$top", Integer.MAX_VALUE)));
    int tok = Math.min(num(c.q, "$skiptoken", 0), l.size()), end = Math.min(l.size(), tok + pageSize);
    String next = null, b = "";
    if (end < l.size()) {
      StringJoiner j = new StringJoiner("&");
      for (String kv : c.rawQ.split("&")) if (!kv.isEmpty() && !kv.matches("(\\$|%24)skiptoken=.*")) j.add(kv);
      next = base + c.rel + "?" + j.add("$skiptoken=" + end);
    }
    boolean ic = v4 ? "true".equals(c.q.get("$count")) : "allpages".equals(c.q.get("$inlinecount"));
    if (c.json) {
      StringJoiner v = new StringJoiner(",");
      for (Row r : l.subList(tok, end)) v.add(jsonEntry(c, s, r, sel, null));
      return text(200, jsonType(), "{" + ctx() + q(base + "$metadata#" + s.name) + (ic ? "," + q(a("count")) + ":" + (v4 ? "" + n : q("" + n)) : "")
          + ",\"value\":[" + v + "]" + (next != null ? "," + q(a("nextLink")) + ":" + q(next) : "") + "}");
    }
    for (Row r : l.subList(tok, end)) b += atomEntry(c, s, r, sel, false);
    return text(200, "application/atom+xml;type=feed;charset=utf-8", XML + "<feed xml:base=\"" + x(base) + "\"" + nss()
        + (v4 ? " m:context=\"" + x(base) + "$metadata#" + s.name + "\"" : "") + "><id>" + x(base + c.rel) + "</id><title type=\"text\">" + s.name
        + "</title><updated>" + now() + "</updated><link rel=\"self\" title=\"" + s.name + "\" href=\"" + x(c.rel) + "\"/>"
        + (ic ? "<m:count>" + n + "</m:count>" : "") + b + (next != null ? "<link rel=\"next\" href=\"" + x(next) + "\"/>" : "") + "</feed>");
  }

  String nss() { return " xmlns=\"" + ATOM + "\" xmlns:d=\"" + ns("") + "\" xmlns:m=\"" + ns("metadata") + "\""; }

  Resp entity(int st, Ctx c, ESet s, Row row, Set<String> sel) {
    Resp r = c.json ? text(st, jsonType(), jsonEntry(c, s, row, sel, base + "$metadata#" + s.name + (v4 ? "/$entity" : "/@Element")))
        : text(st, "application/atom+xml;type=entry;charset=utf-8", XML + atomEntry(c, s, row, sel, true));
    r.h.set("ETag", etag(s, row));
    return r;
  }

  String href(Ctx c, ESet s, Row row) { return (s.name.equals("Company") ? "" : c.pre) + s.name + "(" + keyLit(s, row) + ")"; }

  String jsonEntry(Ctx c, ESet s, Row row, Set<String> sel, String context) {
    String h = href(c, s, row), b = "{" + (context != null ? ctx() + q(context) + "," : "") + q(a("etag")) + ":" + q(etag(s, row)) + ","
        + q(a("id")) + ":" + q(base + h) + "," + q(a("editLink")) + ":" + q(h);
    for (Prop p : s.props.values()) {
      Object v = row.get(p.name);
      if (sel == null || sel.contains(p.name)) b += "," + q(p.name) + ":" + (v == null ? "null"
          : p.type.matches("Int32|Boolean") || v4 && p.type.matches("Decimal|Int64") ? str(v) : q(show(v)));
    }
    return b + "}";
  }

  String atomEntry(Ctx c, ESet s, Row row, Set<String> sel, boolean top) {
    String h = href(c, s, row), b = "<entry" + (top ? " xml:base=\"" + x(base) + "\"" : "") + nss() + " m:etag=\"" + x(etag(s, row)) + "\"><id>"
        + x(base + h) + "</id><category term=\"" + (v4 ? "#" : "") + "NAV." + s.name + "\" scheme=\"" + ns("scheme") + "\"/><link rel=\"edit\" title=\""
        + s.name + "\" href=\"" + x(h) + "\"/>";
    for (String n : s.nav.keySet())
      b += "<link rel=\"" + ns("related/") + n + "\" type=\"application/atom+xml;type=feed\" title=\"" + n + "\" href=\"" + x(h + "/" + n) + "\"/>";
    b += "<title/><updated>" + now() + "</updated><author><name/></author><content type=\"application/xml\"><m:properties>";
    for (Prop p : s.props.values()) {
      Object v = row.get(p.name);
      if (sel == null || sel.contains(p.name)) b += "<d:" + p.name + (p.type.equals("String") ? "" : " m:type=\"" + (v4 ? "" : "Edm.") + edm(p.type) + "\"")
          + (v == null ? " m:null=\"true\"/>" : ">" + x(show(v)) + "</d:" + p.name + ">");
    }
    return b + "</m:properties></content></entry>";
  }

  Resp serviceDoc(boolean json) {
    String b = "";
    if (json) {
      StringJoiner j = new StringJoiner(",");
      for (String n : sets.keySet()) j.add("{\"name\":" + q(n) + (v4 ? ",\"kind\":\"EntitySet\"" : "") + ",\"url\":" + q(n) + "}");
      if (v4) for (String n : fns.keySet()) j.add("{\"name\":" + q(n) + ",\"kind\":\"FunctionImport\",\"url\":" + q(n) + "}");
      return text(200, jsonType(), "{" + ctx() + q(base + "$metadata") + ",\"value\":[" + j + "]}");
    }
    for (String n : sets.keySet()) b += "<collection href=\"" + n + "\"><atom:title>" + n + "</atom:title></collection>";
    if (v4) for (String n : fns.keySet()) b += "<m:function-import href=\"" + n + "\"><atom:title>" + n + "</atom:title></m:function-import>";
    return text(200, "application/atomsvc+xml;charset=utf-8", XML + "<service xml:base=\"" + x(base) + "\" xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\""
        + ATOM + "\"" + (v4 ? " xmlns:m=\"" + ns4("metadata") + "\" m:context=\"" + x(base) + "$metadata\"" : "")
        + "><workspace><atom:title>Default</atom:title>" + b + "</workspace></service>");
  }

  String metadata() {
    String b = XML + (v4 ? "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
        + "<Schema Namespace=\"NAV\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
        : "<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\"><edmx:DataServices m:DataServiceVersion=\"3.0\" "
        + "m:MaxDataServiceVersion=\"3.0\" xmlns:m=\"" + ns3("metadata") + "\"><Schema Namespace=\"NAV\" xmlns=\"http://schemas.microsoft.com/ado/2009/11/edm\">"),
        as = "", es = "", ss = "";
    for (ESet s : sets.values()) {
      b += "<EntityType Name=\"" + s.name + "\"><Key>";
      for (Prop k : s.keys) b += "<PropertyRef Name=\"" + k.name + "\"/>";
      b += "</Key>";
      for (Prop p : s.props.values())
        b += "<Property Name=\"" + p.name + "\" Type=\"Edm." + edm(p.type) + "\" Nullable=\"" + !p.key + (p.max > 0 ? "\" MaxLength=\"" + p.max : "") + "\"/>";
      es += "<EntitySet Name=\"" + s.name + "\" EntityType=\"NAV." + s.name + "\"" + (v4 && !s.nav.isEmpty() ? ">" : "/>");
      for (Map.Entry<String, String[]> e : s.nav.entrySet()) {
        String n = e.getKey(), t = e.getValue()[0], an = s.name + "_" + n;
        if (v4) {
          b += "<NavigationProperty Name=\"" + n + "\" Type=\"Collection(NAV." + t + ")\"/>";
          es += "<NavigationPropertyBinding Path=\"" + n + "\" Target=\"" + t + "\"/>";
          continue;
        }
        b += "<NavigationProperty Name=\"" + n + "\" Relationship=\"NAV." + an + "\" ToRole=\"" + n + "\" FromRole=\"" + s.name + "\"/>";
        as += "<Association Name=\"" + an + "\"><End Type=\"NAV." + s.name + "\" Role=\"" + s.name + "\" Multiplicity=\"0..1\"/><End Type=\"NAV." + t
            + "\" Role=\"" + n + "\" Multiplicity=\"*\"/></Association>";
        ss += "<AssociationSet Name=\"" + an + "\" Association=\"NAV." + an + "\"><End Role=\"" + s.name + "\" EntitySet=\"" + s.name + "\"/><End Role=\""
            + n + "\" EntitySet=\"" + t + "\"/></AssociationSet>";
      }
      es += v4 && !s.nav.isEmpty() ? "</EntitySet>" : "";
      b += "</EntityType>";
    }
    b += as;
    for (Map.Entry<String, JSONObject> e : fns.entrySet()) {
      String n = e.getKey(), t = e.getValue().getString("set"), p = "<Parameter Name=\"" + e.getValue().getString("param") + "\" Type=\"Edm.String\"/>";
      if (v4) {
        b += "<Function Name=\"" + n + "\">" + p + "<ReturnType Type=\"Collection(NAV." + t + ")\"/></Function>";
        ss += "<FunctionImport Name=\"" + n + "\" Function=\"NAV." + n + "\" EntitySet=\"" + t + "\" IncludeInServiceDocument=\"true\"/>";
      } else ss += "<FunctionImport Name=\"" + n + "\" ReturnType=\"Collection(NAV." + t + ")\" EntitySet=\"" + t + "\" m:HttpMethod=\"GET\">" + p + "</FunctionImport>";
    }
    return b + "<EntityContainer Name=\"NAV\"" + (v4 ? "" : " m:IsDefaultEntityContainer=\"true\"") + ">" + es + ss
        + "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";
  }

  // ---- $batch

  static String boundary(String ct) {
    Matcher m = Pattern.compile("boundary=\"?([^\";]+)", Pattern.CASE_INSENSITIVE).matcher(String.valueOf(ct));
    if (!m.find()) throw new Err(400, "The batch has no boundary.");
    return m.group(1).trim();
  }

  static List<String> parts(String body, String bnd) {
    String[] a = body.split("(?:^|\r?\n)--" + Pattern.quote(bnd));
    List<String> l = new ArrayList<>();
    for (int i = 1; i < a.length && !a[i].startsWith("--"); i++) l.add(a[i].replaceFirst("^[ \t]*\r?\n", ""));
    return l;
  }

  static String[] headBody(String s) {
    Matcher m = Pattern.compile("\r?\n\r?\n").matcher(s);
    return m.find() ? new String[] {s.substring(0, m.start()), s.substring(m.end())} : new String[] {s, ""};
  }

  static Headers headers(String s) {
    Headers h = new Headers();
    for (String l : s.split("\r?\n")) if (l.indexOf(':') > 0) h.add(l.substring(0, l.indexOf(':')).trim(), l.substring(l.indexOf(':') + 1).trim());
    return h;
  }

  /** Runs the parts in order; after a failed one the rest are left out unless Prefer: odata.continue-on-error. */
  Resp batch(Headers h, String body, String company) {
    String rb = "batchresponse_" + UUID.randomUUID(), o = "";
    boolean go = String.valueOf(h.getFirst("Prefer")).contains("continue-on-error");
    for (String part : parts(body, boundary(h.getFirst("Content-Type")))) {
      if (!go && o.matches("(?s).*\nHTTP/1\\.1 [45].*")) break;
      String[] hb = headBody(part);
      Headers ph = headers(hb[0]);
      String ct = String.valueOf(ph.getFirst("Content-Type")), cb = "changesetresponse_" + UUID.randomUUID();
      o += "--" + rb + "\r\n";
      if (!ct.startsWith("multipart/mixed")) { o += httpPart(ph, hb[1], company); continue; }
      o += "Content-Type: multipart/mixed; boundary=" + cb + "\r\n\r\n";
      for (String sp : parts(hb[1], boundary(ct)))
        if (go || !o.matches("(?s).*\nHTTP/1\\.1 [45].*")) o += "--" + cb + "\r\n" + httpPart(headers(headBody(sp)[0]), headBody(sp)[1], company);
      o += "--" + cb + "--\r\n";
    }
    return text(v4 ? 200 : 202, "multipart/mixed; boundary=" + rb, o + "--" + rb + "--\r\n");
  }

  /** Runs one application/http part (in the $batch's ?company= when it has one) and writes its response part. */
  String httpPart(Headers ph, String req, String company) {
    String[] hb = headBody(req.replaceFirst("^\\s+", "")), rl = hb[0].split("\r?\n", 2);
    Matcher l = Pattern.compile("(\\S+)\\s+(.*?)(\\s+HTTP/[\\d.]+)?").matcher(rl[0].trim());
    if (!l.matches()) throw new Err(400, "Bad request line in the batch: " + rl[0]);
    String u = l.group(2);
    if (company != null && !u.contains("company=") && !u.contains("Company(")) u += (u.contains("?") ? "&" : "?") + company;
    Matcher m = Pattern.compile("(?i)^(?:https?://[^/]+)?/[^/]+/odata/?").matcher(u);
    Resp r = exec(l.group(1).toUpperCase(), m.find() ? u.substring(m.end()) : u, headers(rl.length > 1 ? rl[1] : ""), hb[1]);
    String b = "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n"
        + (ph.getFirst("Content-ID") != null ? "Content-ID: " + ph.getFirst("Content-ID") + "\r\n" : "")
        + "\r\nHTTP/1.1 " + r.st + " " + REASON.getOrDefault(r.st, "Internal Server Error") + "\r\n";
    for (Map.Entry<String, List<String>> e : r.h.entrySet()) for (String v : e.getValue()) b += hn(e.getKey()) + ": " + v + "\r\n";
    return b + "\r\n" + r.body + "\r\n";
  }

  /** The usual spelling of a header name (Headers keeps them as "Content-type"). */
  static String hn(String k) {
    for (String w : List.of("Content-Type", "ETag", "OData-Version", "DataServiceVersion", "Preference-Applied")) if (w.equalsIgnoreCase(k)) return w;
    return k;
  }

  static final Map<Integer, String> REASON = Map.of(200, "OK", 201, "Created", 202, "Accepted", 204, "No Content", 400, "Bad Request",
      401, "Unauthorized", 404, "Not Found", 405, "Method Not Allowed", 409, "Conflict", 412, "Precondition Failed");

}
