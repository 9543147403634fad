package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import cdata.jdbc.dynamicsnav.DynamicsNAVConnection;
import cdata.jdbc.dynamicsnav.DynamicsNAVDriver;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DriverTest {
  /**
   * The service at this URL is expected to fail, and tests look for its URL in the error message.
   */
  static final String URL = "jdbc:dynamicsnav:Url=http://localhost:1/OData/;User=bob;Timeout=30";

  static BaseConnection connect(String url, String... props) throws Exception {
    // Loading the class registers the driver with DriverManager.
    Class.forName("cdata.jdbc.dynamicsnav.DynamicsNAVDriver");
    Properties p = new Properties();
    // Properties come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < props.length; i += 2) p.put(props[i], props[i + 1]);
    return (BaseConnection) DriverManager.getConnection(url, p);
  }

  @Test
  void loadingRegistersTheDriverForItsThreePrefixes() throws Exception {
    Class.forName("cdata.jdbc.dynamicsnav.DynamicsNAVDriver");
    Driver d = DriverManager.getDriver("jdbc:dynamicsnav:");
    assertTrue(d instanceof DynamicsNAVDriver);
    // Each of the three prefixes is accepted in any case.
    for (String u : new String[] { "jdbc:dynamicsnav:", "jdbc:cdata:dynamicsnav:Url=x", "JDBC:RSSBUS:DYNAMICSNAV:" })
      assertTrue(d.acceptsURL(u), u);
    // A "//" form, a longer subprotocol, other drivers and null are all refused.
    for (String u : new String[] { "jdbc:dynamicsnav://host", "jdbc:dynamicsnavx:Url=y", "jdbc:mysql:x", "dynamicsnav:", null })
      assertFalse(d.acceptsURL(u), u);
  }

  @Test
  void connectPutsUrlOverPropertiesOverDefaultsAndFailsWithTheMessageOnly() throws Exception {
    // User=bob in the URL wins over the property; Company comes only from the properties.
    BaseConnection c = connect(URL, "User", "alice", "Company", "CRONUS");
    assertTrue(c instanceof DynamicsNAVConnection);
    CoreConnection core = c.internalConnection;
    // Setting names match regardless of case.
    assertEquals("bob", core.getProperty("USER"));
    assertEquals("CRONUS", core.getProperty("company"));
    assertEquals("NEGOTIATE", core.getSettings().get("authscheme"));
    assertEquals("30", core.getSettings().get("timeout"));
    assertNull(core.getProperty("nosuchsetting"));
    // A bad value, a missing Url and a term without '=' each fail with a message and no cause.
    for (String bad : new String[] { "jdbc:dynamicsnav:Url=http://x/;Timeout=soon", "jdbc:dynamicsnav:User=x", "jdbc:dynamicsnav:Url=http://x/;junk" }) {
      DriverException e = assertThrows(DriverException.class, () -> connect(bad), bad);
      assertNull(e.getCause());
      assertFalse(e.getMessage().isEmpty());
    }
  }

  @Test
  void propertyInfoListsEverySettingSortedWithItsEffectiveValue() throws Exception {
    Properties p = new Properties();
    p.put("Verbosity", "3");
    p.put("timeout", "9");
    // The URL's Timeout=5 wins over the property's 9, and names come back lower-case.
    DriverPropertyInfo[] info = new DynamicsNAVDriver().getPropertyInfo("jdbc:dynamicsnav:Timeout=5", p);
    assertEquals(45, info.length);
    // Names must be strictly ascending, so none is listed twice.
    for (int i = 1; i < info.length; i++) assertTrue(info[i - 1].name.compareTo(info[i].name) < 0);
    String all = "";
    for (DriverPropertyInfo i : info) all += i.name + "=" + i.value + ";";
    assertTrue(all.contains("timeout=5;") && all.contains("verbosity=3;") && all.contains("authscheme=NEGOTIATE;") && all.contains("user =;"), all);
  }

  @Test
  void metadataNamesTheProductAndItsConnection() throws Exception {
    BaseConnection c = connect(URL);
    DatabaseMetaData md = c.getMetaData();
    assertTrue(md.getDatabaseProductName().endsWith(" for DynamicsNAV 2015"));
    assertEquals("15.0.5815", md.getDatabaseProductVersion());
    assertEquals(15, md.getDatabaseMajorVersion());
    assertEquals("15.0", md.getDriverVersion());
    assertSame(c, md.getConnection());
    assertEquals(URL, md.getURL());
    assertEquals("bob", md.getUserName());
    assertEquals("\"", md.getIdentifierQuoteString());
    assertFalse(md.supportsTransactions());
    // getTables reaches the service, and its error names the URL.
    assertTrue(assertThrows(SQLException.class, () -> md.getTables(null, null, "%", null)).getMessage().contains("http://localhost:1/OData/"));
  }

  @Test
  void theLicenceGateRefusesEveryStatementAfterCheckingOptions() throws Exception {
    BaseConnection c = connect(URL + ";RTK=ABCDEF");
    // Every way to get a statement is refused with the licence message.
    for (Executable x : new Executable[] { c::createStatement, () -> c.prepareStatement("SELECT 1"), () -> c.prepareCall("EXEC p") }) {
      SQLException e = assertThrows(SQLException.class, x::run);
      assertTrue(e.getMessage().contains("No valid licence was found"), e.getMessage());
    }
    // Unsupported result set options fail before the licence check is reached.
    assertThrows(SQLFeatureNotSupportedException.class, () -> c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
    assertThrows(SQLFeatureNotSupportedException.class, () -> c.prepareStatement("SELECT 1", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
    assertEquals("", DynamicsNAVDriver.getRTK());
    c.close();
    // After close even MetadataBuilder refuses a statement.
    assertThrows(SQLException.class, () -> MetadataBuilder.createStatement(c));
  }

  /**
   * Lets method references that throw checked exceptions share one array.
   */
  interface Executable {
    void run() throws Exception;
  }

  @Test
  void logWritesOnlyUpToTheVerbosity(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("driver.log");
    BaseConnection c = connect(URL + ";Verbosity=3;Logfile=" + file);
    // With Verbosity=3 a level 3 entry is written and level 4 is dropped.
    c.internalConnection.log("level three", 3);
    c.internalConnection.log("level four", 4);
    String text = Files.readString(file);
    assertTrue(text.contains("level three") && text.contains("connected"), text);
    assertFalse(text.contains("level four"));
  }
}
