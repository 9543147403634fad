package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Behind the licence gate: statements come from MetadataBuilder. */
class EngineTest {
  BaseConnection c;
  Statement s;

  @BeforeEach
  void open() throws Exception {
    c = DriverTest.connect(DriverTest.URL);
    s = MetadataBuilder.createStatement(c);
  }

  String message(String sql) {
    return assertThrows(SQLException.class, () -> s.execute(sql), sql).getMessage();
  }

  @Test
  void statementsWithParametersResultSetsAndUpdateCounts() throws Exception {
    assertFalse(s.execute("CREATE TABLE Orders#TEMP (Id int, Name varchar(20), Price double)"));
    assertEquals(0, s.getUpdateCount());
    assertEquals(3, s.executeUpdate("INSERT INTO Orders#TEMP VALUES (1, 'a', 2.5), (2, 'b', NULL), (3, 'c', -10)"));
    ResultSet dup = s.executeQuery("SELECT Name, Id AS Name FROM Orders#TEMP WHERE Id = 1");
    assertTrue(dup.next() && dup.getString(1).equals("a") && dup.getString(2).equals("1"));
    dup = s.executeQuery("SELECT Price AS Id, Id AS Price FROM Orders#TEMP ORDER BY Id");
    assertTrue(dup.next() && dup.getString(2).equals("2"));
    PreparedStatement p = MetadataBuilder.createPreparedStatement("SELECT Id, Price AS cost FROM Orders#TEMP WHERE Id > ? AND Name <> @skip ORDER BY Id DESC", c);
    p.setInt(1, 1);
    p.setString(2, "c");
    ResultSet rs = p.executeQuery();
    assertEquals("cost", rs.getMetaData().getColumnLabel(2));
    assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
    assertTrue(rs.next());
    assertEquals(2, rs.getObject("ID"));
    assertEquals(0, rs.getDouble(2));
    assertTrue(rs.wasNull());
    assertFalse(rs.next());
    p.clearParameters();
    assertTrue(assertThrows(SQLException.class, p::executeQuery).getMessage().contains("parameter 1"));
    CallableStatement cs = MetadataBuilder.createCallableStatement("SELECT Name FROM Orders#TEMP WHERE Price != @p AND Name LIKE @n OR Price IS NULL", c);
    cs.setDouble("p", 2.5);
    cs.setString("@n", "_");
    rs = cs.executeQuery();
    assertTrue(rs.next() && rs.getString(1).equals("b") && rs.next() && rs.getString(1).equals("c") && !rs.next());
    assertThrows(SQLException.class, cs::executeUpdate);
    assertTrue(message("DELETE FROM Orders#TEMP").contains("Only CREATE, DROP, INSERT and SELECT"));
    assertThrows(SQLFeatureNotSupportedException.class, () -> p.setBlob(1, (Blob) null));
    assertTrue(message("SELECT Nope FROM Orders#TEMP").contains("Unknown column: Nope"));
  }

  @Test
  void temporaryTablesLiveInTheirConnection() throws Exception {
    s.execute("CREATE TABLE T#TEMP (a int)");
    s.execute("CREATE TABLE IF NOT EXISTS T#TEMP (b int)");
    assertTrue(message("CREATE TABLE t#temp (a int)").contains("already exists"));
    assertEquals(1, s.executeUpdate("INSERT INTO [LastResultInfo#TEMP] (Id, Status) VALUES ('1', 'ok')"));
    ResultSet rs = s.executeQuery("SELECT * FROM LastResultInfo#TEMP");
    assertEquals("Status", rs.getMetaData().getColumnName(2));
    assertTrue(rs.next());
    assertEquals("ok", rs.getString("status"));
    PreparedStatement batch = MetadataBuilder.createPreparedStatement("INSERT INTO T#TEMP (a) VALUES (?)", c);
    for (int i = 1; i <= 2; i++) {
      batch.setInt(1, i);
      batch.addBatch();
    }
    assertArrayEquals(new int[] { 1, 1 }, batch.executeBatch());
    rs = s.executeQuery("SELECT a FROM T#TEMP ORDER BY a DESC");
    assertTrue(rs.next());
    assertEquals(2, rs.getInt(1));
    Statement other = MetadataBuilder.createStatement(DriverTest.connect(DriverTest.URL));
    assertThrows(SQLException.class, () -> other.executeQuery("SELECT * FROM T#TEMP"));
    s.execute("DROP TABLE T#TEMP");
    s.execute("DROP TABLE IF EXISTS T#TEMP");
    assertTrue(message("SELECT * FROM T#TEMP").contains("Unknown table"));
    // Entity sets and procedures go to the service, which is not there.
    assertTrue(message("SELECT * FROM Customers").contains("http://localhost:1/OData/"));
    assertTrue(message("EXEC GetItems @a = 1").contains("http://localhost:1/OData/"));
    PreparedStatement entity = MetadataBuilder.createPreparedStatement("INSERT INTO Customers (a) VALUES (?)", c);
    entity.setInt(1, 1);
    entity.addBatch();
    assertThrows(BatchUpdateException.class, entity::executeBatch);
  }

  @Test
  void connectionPropsAreSortedByCategoryThenName() throws Exception {
    ResultSet rs = s.executeQuery("SELECT * FROM sys_connection_props");
    assertEquals(6, rs.getMetaData().getColumnCount());
    String last = null;
    int n = 0;
    while (rs.next()) {
      String key = rs.getString("Category") + "\u0000" + rs.getString("NAME");
      assertTrue(last == null || last.compareTo(key) < 0, key);
      last = key;
      n++;
    }
    assertEquals(45, n);
    rs = s.executeQuery("SELECT Name, [Default] FROM sys_connection_props WHERE Name = 'Timeout'");
    assertTrue(rs.next());
    assertEquals("60", rs.getString(2));
    assertTrue(message("DELETE FROM sys_connection_props").contains("read-only"));
  }

  @Test
  void scalarFunctionsAreComputedByTheFormatters() throws Exception {
    ResultSet rs = s.executeQuery("SELECT PI() AS p, ISSPACE(' \t'), ISSPACE('a', 'y', 'n'), ISSPACE('')");
    assertTrue(rs.next());
    assertEquals(Math.PI, rs.getDouble("p"));
    assertEquals("true", rs.getString(2));
    assertEquals("n", rs.getString(3));
    assertEquals("false", rs.getString(4));
    assertEquals("No parameters are accepted.", message("SELECT PI(1)"));
    assertTrue(message("SELECT ISSPACE()").contains("value"));
    assertTrue(message("SELECT NOPE(1)").contains("Unknown function: NOPE"));
  }

  @Test
  void declareAddsANamedParameter() throws Exception {
    assertFalse(s.execute("DECLARE @x AS int; DECLARE @y varchar(10); SELECT @x, @y"));
    assertFalse(s.getMoreResults());
    assertTrue(s.getMoreResults());
    ResultSet rs = s.getResultSet();
    assertTrue(rs.next());
    assertNull(rs.getString(1));
    assertTrue(rs.wasNull());
    CallableStatement cs = MetadataBuilder.createCallableStatement("DECLARE @n varchar; SELECT ISSPACE(@n) AS blank", c);
    cs.setString("n", " ");
    cs.execute();
    cs.getMoreResults();
    rs = cs.getResultSet();
    assertTrue(rs.next());
    assertEquals("true", rs.getString("blank"));
    assertTrue(message("DECLARE x int").contains("Expected variable name."));
    assertTrue(message("DECLARE @x").contains("Expected valid data type."));
    assertTrue(message("DECLARE @x AS; SELECT 1").contains("Expected valid data type."));
  }
}
