package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.sql.*;
import java.util.*;
import nav.NavStandIn;
import org.junit.jupiter.api.*;

/** Reading the NAV stand-in (OData 3 and 4) through the engine, behind the licence gate. */
class ODataReadTest {
  /**
   * Both servers accept the admin/secret login that connect() puts in every URL; port 0 lets the
   * system pick a free port.
   */
  static NavStandIn v3, v4;

  @BeforeAll
  static void start() throws Exception {
    // A page size of 5 makes any read of more than five rows follow at least one next link.
    v3 = NavStandIn.start(0, new String[] {"--odata-version", "3", "--user", "admin", "--password", "secret", "--page-size", "5"});
    v4 = NavStandIn.start(0, new String[] {"--odata-version", "4", "--user", "admin", "--password", "secret", "--page-size", "5"});
  }

  @AfterAll
  static void stop() {
    v3.stop();
    v4.stop();
  }

  static BaseConnection connect(NavStandIn n, String settings) throws Exception {
    // Settings go after the fixed ones, so a repeated key such as Password=wrong is the one the
    // tests expect to take effect.
    return DriverTest.connect("jdbc:dynamicsnav:Url=http://127.0.0.1:" + n.getPort() + ";ServerInstance=DynamicsNAV;User=admin;Password=secret;" + settings);
  }

  static List<String> rows(ResultSet r, String... columns) throws SQLException {
    List<String> l = new ArrayList<>();
    while (r.next()) {
      StringBuilder b = new StringBuilder();
      // With no names given, every column is read by position; otherwise only the named ones, in
      // the given order. Values are joined with "|", and a SQL NULL prints as "null", e.g.
      // "14000|null".
      int n = columns.length > 0 ? columns.length : r.getMetaData().getColumnCount();
      for (int i = 1; i <= n; i++) b.append(i > 1 ? "|" : "").append(columns.length > 0 ? r.getString(columns[i - 1]) : r.getString(i));
      l.add(b.toString());
    }
    return l;
  }

  static List<String> query(BaseConnection c, String sql) throws SQLException {
    return rows(MetadataBuilder.createStatement(c).executeQuery(sql));
  }

  @Test
  void schemaDiscovery() throws Exception {
    DatabaseMetaData md = connect(v4, "").getMetaData();
    assertEquals(List.of("Company", "Customer", "Item", "SalesOrder", "GLEntry"), rows(md.getTables(null, null, "%", null), "TABLE_NAME"));
    // The Tables setting limits discovery to the listed tables, even with a null name pattern.
    assertEquals(List.of("Customer", "Item"), rows(connect(v3, "Tables=Customer,Item").getMetaData().getTables(null, null, null, null), "TABLE_NAME"));
    // Id2 is a second property that clashes with the name Id and gets a numeric suffix, as two
    // values of one name do in ODataWriteTest. COLUMN_SIZE is null where the type has no maximum
    // length.
    assertEquals(List.of("Id|VARCHAR|null", "Etag|VARCHAR|null", "No|VARCHAR|20", "Name|VARCHAR|50", "City|VARCHAR|30", "Balance|DECIMAL|null",
        "Blocked|BOOLEAN|null", "Last_Date_Modified|TIMESTAMP|null", "Id2|VARCHAR|null", "Payment_Days|INTEGER|null"),
        rows(md.getColumns(null, null, "Customer", null), "COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE"));
    // With UseIdUrl=false the key is the entity's own key columns, in key order.
    assertEquals(List.of("Document_Type", "No"), rows(connect(v3, "UseIdUrl=false").getMetaData().getPrimaryKeys(null, null, "SalesOrder"), "COLUMN_NAME"));
    assertEquals(List.of("CustomersByCity"), rows(md.getProcedures(null, null, "%"), "PROCEDURE_NAME"));
    assertEquals(List.of("CustomersByCity|city"), rows(md.getProcedureColumns(null, null, null, null), "PROCEDURE_NAME", "COLUMN_NAME"));
  }

  @Test
  void selectsGiveTheMatchingRowsInBothFormatsAndVersions() throws Exception {
    for (NavStandIn n : new NavStandIn[] {v3, v4})
      for (String format : new String[] {"", "DataFormat=JSON;ODataVersion=" + (n == v3 ? 3 : 4)}) {
        BaseConnection c = connect(n, format);
        String where = n == v3 ? "v3 " + format : "v4 " + format;
        assertEquals(List.of("10000|The Cannon Group PLC|6138.57|2015-01-01 08:00:00", "16000|O'Reilly Office Supplies|6996.62|2015-07-19 14:18:00",
            "22000|Lovaina Contractors|1359.62|2015-01-09 11:36:00"),
            query(c, "SELECT No, Name, Balance, Last_Date_Modified FROM Customer WHERE City = 'London' AND 1000 < Balance ORDER BY Name DESC"), where);
        // LIKE and OR; LIMIT past the stand-in's page of 5 rows follows the next link.
        assertEquals(List.of("15000", "18000", "19000", "25000"),
            query(c, "SELECT No FROM Customer WHERE Name LIKE 'B%' OR City = 'Leeds' ORDER BY No LIMIT 7 OFFSET 1"), where);
        // Seven rows need two pages of five.
        assertEquals(7, query(c, "SELECT * FROM Item LIMIT 7").size(), where);
        // AND binds tighter than OR, so 12000 passes through the OR even though its city is not
        // London.
        assertEquals(List.of("12000|12844.16", "22000|1359.62"),
            query(c, "SELECT No, Balance FROM Customer WHERE tolower(City) = 'london' AND Balance < 2000 OR No = '12000' ORDER BY City DESC"), where);
        // UNION matches columns by position, so Unit_Price fills the Balance column.
        assertEquals(List.of("14000|null", "23000|null", "1896-S|506.6"),
            query(c, "SELECT No, Balance FROM Customer WHERE Balance IS NULL UNION SELECT No, Unit_Price FROM Item WHERE No = '1896-S'"), where);
        // The same filter under another Company reads that company's rows.
        assertEquals(List.of("20000|BYT-KOMPLET s.r.o.", "23000|Beef House"),
            query(connect(n, format + ";Company=CRONUS Test Company"), "SELECT No, Name FROM Customer WHERE City = 'London'"), where);
      }
    // A UNION keeps every column of the first SELECT, two under one name too.
    assertEquals(List.of("10000|London", "1896-S|ATHENS Desk"), query(connect(v4, ""),
        "SELECT No, City AS No FROM Customer WHERE Name = 'The Cannon Group PLC' UNION SELECT No, Description FROM Item WHERE No = '1896-S'"));
    // The result belongs to its statement; a TIMESTAMP column reads as a Timestamp, and as a Date.
    Statement st = MetadataBuilder.createStatement(connect(v4, ""));
    try (ResultSet rs = st.executeQuery("SELECT Last_Date_Modified FROM Customer WHERE No = '10000'")) {
      assertSame(st, rs.getStatement());
      assertTrue(rs.next());
      assertEquals(Timestamp.valueOf("2015-01-01 08:00:00"), rs.getObject(1));
      assertEquals(java.sql.Date.valueOf("2015-01-01"), rs.getDate("Last_Date_Modified"));
    }
  }

  @Test
  void idLookupAndPseudoColumns() throws Exception {
    // PseudoColumns=*=* adds the pseudo-columns (Filter, DirectURL and the rest) to every table,
    // as the Company column list below shows.
    BaseConnection c = connect(v3, "PseudoColumns=*=*");
    String id = query(c, "SELECT Id FROM Customer WHERE No = '16000'").get(0);
    assertTrue(id.endsWith("/Customer('16000')"), id);
    // The Id holds quotes, so they are doubled to keep the SQL literal intact.
    assertEquals(List.of("16000|O'Reilly Office Supplies"), query(c, "SELECT No, Name FROM Customer WHERE Id = '" + id.replace("'", "''") + "'"));
    // Filter passes an OData filter expression through; its own quotes are doubled once more for
    // SQL.
    assertEquals(List.of("13000", "19000", "25000"), query(c, "SELECT No FROM Customer WHERE Filter = 'City eq ''Leeds'''"));
    // QueryOptions works without the PseudoColumns setting.
    assertEquals(List.of("25000", "12000"), query(connect(v3, ""), "SELECT No FROM Customer WHERE QueryOptions = '$orderby=Balance desc&$top=2'"));
    assertEquals(List.of("1896-S", "1900-S"), query(c, "SELECT No FROM Item WHERE DirectURL = '" + v3.getServiceUrl() + "Item?$top=2'"));
    // A DirectURL without $top still stops at the LIMIT, across pages.
    assertEquals(7, query(c, "SELECT No FROM Item WHERE DirectURL = '" + v3.getServiceUrl() + "Item' LIMIT 7").size());
    assertEquals(List.of("Id", "Etag", "Name", "Filter", "DirectURL", "HTTPMethod", "URLType"),
        rows(c.getMetaData().getColumns(null, null, "Company", null), "COLUMN_NAME"));
    // NavigateFromUrl reads the SalesOrder rows reached from that Customer; the ORDER BY still
    // applies.
    assertEquals(List.of("Order|1007|1104.24", "Quote|1013|3382.96", "Quote|1001|3600.29"),
        query(c, "SELECT Document_Type, No, Amount FROM SalesOrder WHERE NavigateFromUrl = 'Customer(''10000'')' ORDER BY Amount"));
  }

  @Test
  void errorsCarryTheServersStatusAndMessage() throws Exception {
    SQLException e = assertThrows(SQLException.class, () -> query(connect(v3, "Password=wrong;AuthScheme=BASIC"), "SELECT * FROM Customer"));
    // The message is "HTTP <status> <reason>: <server message>".
    assertEquals("HTTP 401 Unauthorized: The server has rejected the client credentials.", e.getMessage());
    e = assertThrows(SQLException.class, () -> query(connect(v4, ""), "SELECT * FROM Vendor"));
    assertEquals("HTTP 404 Not Found: Resource not found for the segment 'Vendor'.", e.getMessage());
    e = assertThrows(SQLException.class, () -> query(connect(v4, "Tables=Customer"), "SELECT * FROM Item"));
    // A table left out by Tables is refused by the engine with its own message, not an HTTP
    // status.
    assertEquals("Unknown table: Item", e.getMessage());
    BaseConnection ro = connect(v4, "Readonly=true");
    e = assertThrows(SQLException.class, () -> MetadataBuilder.createStatement(ro).executeUpdate("INSERT INTO Item (No) VALUES ('X9')"));
    assertEquals("The connection is read-only (Readonly=true): INSERT on Item is refused.", e.getMessage());
  }

  @Test
  void requestsCarryTenantCustomParamsHeadersAndTimeout() throws Exception {
    List<String> seen = new ArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", x -> {
      seen.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("X-Test"));
      try {
        // Sleeping 3 s outlasts Timeout=1, so the client gives up first.
        if (x.getRequestURI().getPath().startsWith("/Slow")) Thread.sleep(3000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      // A service document listing one entity set, A.
      byte[] b = "{\"value\":[{\"name\":\"A\",\"url\":\"A\"}]}".getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    server.start();
    try {
      String url = "jdbc:dynamicsnav:Url=http://127.0.0.1:" + server.getAddress().getPort() + ";DataFormat=JSON;Timeout=1;";
      ResultSet r = DriverTest.connect(url + "ServerInstance=NAV;Tenant=t1;CustomUrlParams=x=1;CustomHeaders=X-Test: yes").getMetaData().getTables(null, null, "%", null);
      assertEquals(List.of("A"), rows(r, "TABLE_NAME"));
      // Exactly one request: the path is /<ServerInstance>/odata/, custom parameters come before
      // tenant, and the custom header arrives as sent.
      assertEquals(List.of("/NAV/odata/?x=1&tenant=t1 yes"), seen);
      SQLException e = assertThrows(SQLException.class, () -> DriverTest.connect(url + "ServerInstance=Slow").getMetaData().getTables(null, null, "%", null));
      assertTrue(e.getMessage().contains("timed out"), e.getMessage());
    } finally {
      server.stop(0);
    }
  }
}
