package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import java.util.*;
import nav.NavStandIn;
import org.junit.jupiter.api.*;

/** Writing to the NAV stand-in (OData 3 and 4) through the engine, behind the licence gate. */
class ODataWriteTest {
  static NavStandIn v3, v4;

  @BeforeAll
  static void start() throws Exception {
    v3 = NavStandIn.start(0, new String[] {"--odata-version", "3", "--user", "admin", "--password", "secret"});
    v4 = NavStandIn.start(0, new String[] {"--odata-version", "4", "--user", "admin", "--password", "secret"});
  }

  @AfterAll
  static void stop() {
    v3.stop();
    v4.stop();
  }

  static List<String> query(BaseConnection c, String sql) throws SQLException {
    return ODataReadTest.query(c, sql);
  }

  static int update(BaseConnection c, String sql, String... values) throws SQLException {
    PreparedStatement p = MetadataBuilder.createPreparedStatement(sql, c);
    // JDBC parameters are 1-based; every value is bound as a string, so "21" and "true" must be
    // converted to the column types.
    for (int i = 0; i < values.length; i++) p.setString(i + 1, values[i]);
    return p.executeUpdate();
  }

  /** Runs sql once per row of values as one batch; a failed batch gives its counts. */
  static int[] batch(BaseConnection c, String sql, String[]... rows) throws SQLException {
    PreparedStatement p = MetadataBuilder.createPreparedStatement(sql, c);
    for (String[] row : rows) {
      for (int i = 0; i < row.length; i++) p.setString(i + 1, row[i]);
      p.addBatch();
    }
    try {
      return p.executeBatch();
    } catch (BatchUpdateException e) {
      // A failed batch still yields counts: the ones the exception carries, so callers can check
      // which rows failed.
      return e.getUpdateCounts();
    }
  }

  @Test
  void insertUpdateDeleteOneRowInBothVersionsAndFormats() throws Exception {
    // Atom or JSON bodies; MERGE on OData 3, PATCH on 4 (the OData 4 stand-in refuses MERGE).
    for (NavStandIn n : new NavStandIn[] {v3, v4})
      for (String format : new String[] {"", "DataFormat=JSON"}) {
        BaseConnection c = ODataReadTest.connect(n, format);
        // The key differs per server and format, e.g. "W30" for OData 3 defaults and "W415" for
        // OData 4 JSON ("DataFormat=JSON" has 15 characters), so the runs of the loop never touch
        // each other's row.
        String no = "W" + (n == v3 ? 3 : 4) + format.length(), where = no + " " + format;
        assertEquals(1, update(c, "INSERT INTO Customer (No, Name, Payment_Days) VALUES (?, ?, ?)", no, "Nordic Tools", "21"), where);
        String id = query(c, "SELECT Id FROM Customer WHERE No = '" + no + "'").get(0);
        // JSON bodies carry Payment_Days (Int32) and Blocked (Boolean) as JSON literals.
        assertEquals(1, update(c, "UPDATE Customer SET City = ?, Blocked = ? WHERE Id = ?", "Bergen", "true", id), where);
        assertEquals(List.of(no + "|Nordic Tools|Bergen|21|true"), query(c, "SELECT No, Name, City, Payment_Days, Blocked FROM Customer WHERE No = '" + no + "'"), where);
        assertEquals(1, update(c, "DELETE FROM Customer WHERE Id = ?", id), where);
        assertEquals(List.of(), query(c, "SELECT No FROM Customer WHERE No = '" + no + "'"), where);
      }
  }

  @Test
  void batchesGoInOneChangesetAndReportEachRow() throws Exception {
    // Atom parts with MERGE on OData 3, JSON parts with PATCH on 4.
    for (NavStandIn n : new NavStandIn[] {v3, v4}) {
      BaseConnection c = ODataReadTest.connect(n, "ContinueOnError=true" + (n == v4 ? ";DataFormat=JSON" : ""));
      String[] a = {"BA", "Alpha"}, b = {"BB", "Beta"};
      // 10000 exists: the stand-in refuses that row and the others go on.
      assertArrayEquals(new int[] {1, Statement.EXECUTE_FAILED, 1},
          batch(c, "INSERT INTO Customer (No, Name) VALUES (?, ?)", a, new String[] {"10000", "Dup"}, b));
      String base = n.getServiceUrl();
      // LastResultInfo#TEMP has one row per batch entry, in order; a refused insert has a null Id
      // and the server's message.
      assertEquals(List.of(base + "Customer('BA')|true|null", "null|false|The record in table Customer already exists. Identification fields "
          + "and values: '10000'", base + "Customer('BB')|true|null"), query(c, "SELECT Id, Success, ErrorMessage FROM LastResultInfo#TEMP"));
      List<String> ids = query(c, "SELECT Id FROM Customer WHERE No = 'BA' OR No = 'BB' ORDER BY No");
      assertEquals(2, ids.size());
      // Updates in a batch address each row by its Id URL.
      assertArrayEquals(new int[] {1, 1}, batch(c, "UPDATE Customer SET City = ? WHERE Id = ?", new String[] {"Oslo", ids.get(0)}, new String[] {"Oslo", ids.get(1)}));
      assertEquals(List.of("BA|Alpha|Oslo", "BB|Beta|Oslo"), query(c, "SELECT No, Name, City FROM Customer WHERE City = 'Oslo' ORDER BY No"));
      assertArrayEquals(new int[] {1, 1}, batch(c, "DELETE FROM Customer WHERE Id = ?", new String[] {ids.get(0)}, new String[] {ids.get(1)}));
      assertEquals(List.of(), query(c, "SELECT No FROM Customer WHERE City = 'Oslo'"));
      // LastResultInfo#TEMP holds only the latest batch: two rows here, not the earlier three.
      assertEquals(List.of("true", "true"), query(c, "SELECT Success FROM LastResultInfo#TEMP"));
    }
    // Without ContinueOnError the service stops at the refused row: the counts end before it.
    BaseConnection c = ODataReadTest.connect(v4, "");
    // The 51-character Description is refused; I1 is kept and I3 is never applied, so only I1 can
    // be read back.
    assertArrayEquals(new int[] {1}, batch(c, "INSERT INTO Item (No, Description) VALUES (?, ?)",
        new String[] {"I1", "One"}, new String[] {"I2", "x".repeat(51)}, new String[] {"I3", "Three"}));
    // The result has one row per entry up to the refused one and none for I3.
    assertEquals(List.of("true", "false"), query(c, "SELECT Success FROM LastResultInfo#TEMP"));
    assertEquals(List.of("I1"), query(c, "SELECT No FROM Item WHERE No = 'I1' OR No = 'I2' OR No = 'I3'"));
    // A Company's batch goes to that company (?company= on the $batch).
    BaseConnection co = ODataReadTest.connect(v3, "Company=CRONUS Test Company");
    assertArrayEquals(new int[] {1}, batch(co, "INSERT INTO Item (No) VALUES (?)", new String[] {"C1"}));
    assertEquals(List.of("C1"), query(co, "SELECT No FROM Item WHERE No = 'C1'"));
  }

  @Test
  void twoValuesOfOneNameGiveTwoColumns() throws Exception {
    // Two values of one name become Name and Name2 in the row, the same suffix rule as Id2 in the
    // Customer columns.
    ODataEntityBuilder b = new ODataEntityBuilder();
    b.context = new ProcessContext(null, null, null, null, null);
    b.addProperty("Name", "a");
    b.addProperty("Name", "b");
    b.context.addRow();
    assertEquals("a|b", b.context.getRows().get(0).getValue("Name") + "|" + b.context.getRows().get(0).getValue("Name2"));
  }

  @Test
  void execCallsTheFunctionImport() throws Exception {
    BaseConnection c = ODataReadTest.connect(v3, "");
    // A named EXEC argument and the positional {call} escape both reach the same function import.
    PreparedStatement p = MetadataBuilder.createPreparedStatement("EXEC CustomersByCity @city = ?", c);
    p.setString(1, "Leeds");
    assertEquals(List.of("13000|Deerfield Graphics Company", "19000|Autohaus Mielberg KG", "25000|Progressive Home Furnishings"),
        ODataReadTest.rows(p.executeQuery(), "No", "Name"));
    CallableStatement cs = MetadataBuilder.createCallableStatement("{call CustomersByCity(?)}", c);
    cs.setString(1, "Birmingham");
    assertEquals(List.of("11000", "17000", "23000"), ODataReadTest.rows(cs.executeQuery(), "No"));
    // A literal argument works too, and Company sends the call to that company's data.
    assertEquals(List.of("20000", "23000"), ODataReadTest.rows(MetadataBuilder.createStatement(ODataReadTest.connect(v4, "Company=CRONUS Test Company"))
        .executeQuery("EXEC CustomersByCity @city = 'London'"), "No"));
  }

  @Test
  void useIdUrlFalseAddressesRowsByTheirKeys() throws Exception {
    for (NavStandIn n : new NavStandIn[] {v3, v4}) {
      BaseConnection c = ODataReadTest.connect(n, "UseIdUrl=false");
      // With UseIdUrl=false, WHERE must give every key column, here Document_Type and No.
      assertEquals(1, update(c, "UPDATE SalesOrder SET Status = ? WHERE Document_Type = ? AND No = ?", "Released", "Order", "1007"));
      assertEquals(List.of("Released"), query(c, "SELECT Status FROM SalesOrder WHERE Document_Type = 'Order' AND No = 1007"));
      assertArrayEquals(new int[] {1, 1}, batch(c, "UPDATE SalesOrder SET Amount = ? WHERE Document_Type = ? AND No = ?",
          new String[] {"1.5", "Order", "1007"}, new String[] {"2.5", "Quote", "1001"}));
      // Without Id URLs, LastResultInfo#TEMP reports the key columns of each row.
      assertEquals(List.of("Order|1007|true", "Quote|1001|true"), query(c, "SELECT Document_Type, No, Success FROM LastResultInfo#TEMP ORDER BY No DESC"));
      assertEquals(1, update(c, "DELETE FROM SalesOrder WHERE Document_Type = ? AND No = ?", "Quote", "1001"));
      // Quote 1001 is gone and Order 1007 now has 1.5, so it is the only row under 3.
      assertEquals(List.of("Order|1007|1.5"), query(c, "SELECT Document_Type, No, Amount FROM SalesOrder WHERE Amount < 3"));
      // A quote in a string key is doubled in the key predicate: Item('O''1').
      assertEquals(1, update(c, "INSERT INTO Item (No) VALUES (?)", "O'1"));
      assertEquals(1, update(c, "UPDATE Item SET Description = ? WHERE No = ?", "Quoted", "O'1"));
      // 1960-S is an Item of both companies: the Company's row is the one changed.
      BaseConnection co = ODataReadTest.connect(n, "UseIdUrl=false;Company=CRONUS Test Company");
      assertEquals(1, update(co, "UPDATE Item SET Description = ? WHERE No = ?", "ROMA", "1960-S"));
      // The first value comes from the Company connection and the second from the default company,
      // which still has its own description.
      assertEquals(List.of("ROMA", "ROME Guest Chair, green"), List.of(query(co, "SELECT Description FROM Item WHERE No = '1960-S'").get(0),
          query(c, "SELECT Description FROM Item WHERE No = '1960-S'").get(0)));
    }
  }

  @Test
  void etagsReadonlyAndUnnamedRowsAreRefused() throws Exception {
    BaseConnection c = ODataReadTest.connect(v4, "");
    // split takes a regex, so the "|" separator must be escaped.
    String[] row = query(c, "SELECT Id, Etag FROM Customer WHERE No = '21000'").get(0).split("\\|");
    String sql = "UPDATE Customer SET City = ? WHERE Id = ? AND Etag = ?";
    assertEquals(1, update(c, sql, "York", row[0], row[1]));
    // The first update changed the Etag, so sending the old one again is refused with 412.
    SQLException e = assertThrows(SQLException.class, () -> update(c, sql, "Hull", row[0], row[1]));
    assertEquals("HTTP 412 Precondition Failed: Another user has modified the record for this Customer after you retrieved it from the database.", e.getMessage());
    // UseEtags=false leaves the Etag condition out, so the old value no longer matters.
    assertEquals(1, update(ODataReadTest.connect(v4, "UseEtags=false"), sql, "Hull", row[0], row[1]));
    assertEquals(List.of("Hull"), query(c, "SELECT City FROM Customer WHERE No = '21000'"));
    // Under the default UseIdUrl=true a key column alone does not name a row.
    e = assertThrows(SQLException.class, () -> update(c, "DELETE FROM Customer WHERE No = '21000'"));
    assertEquals("No row of Customer is named: give WHERE Id = '<entity URL>' (UseIdUrl=true) or every key column (UseIdUrl=false).", e.getMessage());
    // Readonly refuses before any request: nothing listens at this Url.
    BaseConnection ro = DriverTest.connect("jdbc:dynamicsnav:Url=http://127.0.0.1:1;Readonly=true");
    assertEquals("The connection is read-only (Readonly=true): UPDATE on Customer is refused.",
        assertThrows(SQLException.class, () -> update(ro, "UPDATE Customer SET City = 'x' WHERE Id = 'y'")).getMessage());
    assertEquals("The connection is read-only (Readonly=true): DELETE on Customer is refused.",
        assertThrows(BatchUpdateException.class, () -> {
          PreparedStatement p = MetadataBuilder.createPreparedStatement("DELETE FROM Customer WHERE Id = ?", ro);
          p.setString(1, "y");
          p.addBatch();
          p.executeBatch();
        }).getMessage());
  }
}
