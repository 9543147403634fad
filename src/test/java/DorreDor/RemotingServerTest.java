package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.*;
import java.util.ArrayList;
import java.util.List;
import nav.NavStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemotingServerTest {
  static final String URL = "jdbc:dynamicsnav:Url=http://127.0.0.1:1/OData/;User=bob";
  RemotingServer server;
  int port;

  /** The driver's connection, its statements made by MetadataBuilder (past the licence gate). */
  static Connection behindGate(String url) throws Exception {
    Class.forName("cdata.jdbc.dynamicsnav.DynamicsNAVDriver");
    BaseConnection c = (BaseConnection) DriverManager.getConnection(url);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) -> {
      if (m.getName().equals("createStatement") && a == null) return MetadataBuilder.createStatement(c);
      if (m.getName().equals("prepareStatement") && a.length == 1) return MetadataBuilder.createPreparedStatement((String) a[0], c);
      try {
        return m.invoke(c, a);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    });
  }

  Connection client(String url, String options, String... keystore) throws Exception {
    server = new RemotingServer(url, "alice", "s3cret", () -> behindGate(url));
    if (keystore.length > 0) server.setKeyStore(keystore[0], "secret1");
    port = server.start(0);
    return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/?user=alice&password=s3cret" + options);
  }

  @AfterEach
  void stop() throws Exception {
    server.stop();
  }

  @Test
  void queriesGoToTheDriverAndSessionStatementsAreAnswered() throws Exception {
    try (Connection c = client(URL, "&allowMultiQueries=true"); Statement s = c.createStatement()) {
      ResultSet rs = s.executeQuery("SELECT @@version_comment, DATABASE() AS db");
      assertTrue(rs.next());
      assertEquals(ServerInfo.PRODUCT_NAME, rs.getString(1));
      assertNull(rs.getString("db"));
      assertTrue(c.getAutoCommit()); // the EOF after the rows carries the autocommit status
      s.execute("SET @@session.sql_mode = 'ANSI', NAMES latin1");
      rs = s.executeQuery("SELECT @@sql_mode, @@character_set_client");
      assertTrue(rs.next());
      assertEquals("ANSI", rs.getString(1));
      assertEquals("latin1", rs.getString(2));
      assertThrows(SQLException.class, () -> s.executeQuery("SELECT @@no_such_variable"));

      rs = s.executeQuery("SELECT * FROM sys_connection_props");
      assertTrue(rs.next());
      assertTrue(rs.getMetaData().getColumnCount() > 1);

      s.execute("CREATE TABLE t#TEMP (a INTEGER, b VARCHAR(20))");
      assertEquals(1, s.executeUpdate("INSERT INTO t#TEMP (a, b) VALUES (1, 'x')"));
      assertFalse(s.execute("INSERT INTO t#TEMP (a, b) VALUES (2, NULL); SELECT a, b FROM t#TEMP WHERE a = 2"));
      assertEquals(1, s.getUpdateCount());
      assertTrue(s.getMoreResults());
      rs = s.getResultSet();
      assertTrue(rs.next());
      assertEquals(2, rs.getInt("a"));
      assertNull(rs.getString("b"));
      assertFalse(rs.next());

      SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM missing#TEMP"));
      assertTrue(e.getMessage().endsWith("missing#TEMP"), e.getMessage()); // no NUL after the message
      assertThrows(SQLException.class, () -> s.execute("SELECT * FROM missing#TEMP; SELECT @@version_comment"));
      assertEquals(List.of("ANSI"), column(s.executeQuery("SELECT @@sql_mode"))); // nothing left over
      e = assertThrows(SQLException.class, () -> s.execute("USE nowhere"));
      assertEquals(1049, e.getErrorCode());
    }
  }

  @Test
  void preparedStatementsBindParametersAndAnswerInBinaryRows() throws Exception {
    try (Connection c = client(URL, "&useServerPrepStmts=true"); Statement s = c.createStatement()) {
      s.execute("CREATE TABLE t#TEMP (a INTEGER, b VARCHAR(20))");
      s.executeUpdate("INSERT INTO t#TEMP (a, b) VALUES (1, 'it''s'), (2, NULL)");
      PreparedStatement p = c.prepareStatement("SELECT a, b FROM t#TEMP WHERE a = ? OR b = ?");
      assertEquals(2, p.getParameterMetaData().getParameterCount());
      p.setInt(1, 2);
      p.setString(2, "it's");
      ResultSet rs = p.executeQuery();
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertEquals("it's", rs.getString(2));
      assertTrue(rs.next());
      assertNull(rs.getString(2));
      assertFalse(rs.next());
      p.setInt(1, 7);
      p.setNull(2, Types.VARCHAR);
      assertFalse(p.executeQuery().next());
      p = c.prepareStatement("SELECT a FROM t#TEMP WHERE b = ?" + " OR b = ?".repeat(33) + " OR a = ?");
      for (int i = 1; i <= 34; i++) p.setNull(i, Types.VARCHAR); // NULL bits past the first 32
      p.setInt(35, 2);
      assertEquals(List.of("2"), column(p.executeQuery()));
    }
  }

  @Test
  void aCancelEndsNoLaterResult() throws Exception {
    server = new RemotingServer(URL, "alice", "s3cret", () -> behindGate(URL));
    server.start(0);
    ProtocolHandler h = new ProtocolHandler(false, new ServerConnection(server, 1, "127.0.0.1"));
    Command q = h.parseCommand("\3SELECT * FROM sys_connection_props".getBytes(StandardCharsets.UTF_8));
    int whole = h.handleCommand((byte) 1, q).length;
    h.cancel();
    assertEquals(whole, h.handleCommand((byte) 1, q).length);
  }

  @Test
  void readonlyRefusesWrites() throws Exception {
    try (Connection c = client(URL + ";Readonly=true", ""); Statement s = c.createStatement()) {
      SQLException e = assertThrows(SQLException.class, () -> s.executeUpdate("INSERT INTO t#TEMP (a) VALUES (1)"));
      assertEquals(1045, e.getErrorCode());
      assertTrue(e.getMessage().contains("INSERT"), e.getMessage());
      assertTrue(s.executeQuery("SELECT * FROM sys_connection_props").next());
    }
  }

  @Test
  void loginChecksThePasswordPluginAndProtocolVersion() throws Exception {
    client(URL, "").close();
    SQLException e = assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/?user=alice&password=wrong"));
    assertEquals(1045, e.getErrorCode());
    try (Connection d = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/dynamicsnav?user=alice&password=s3cret")) {
      assertEquals(List.of("DynamicsNAV"), column(d.createStatement().executeQuery("SELECT DATABASE()")));
    }
    e = assertThrows(SQLException.class,
        () -> DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/nowhere?user=alice&password=s3cret"));
    assertTrue(e.getMessage().contains("Unknown database 'nowhere'"), e.getMessage());
    try (Raw r = new Raw(port)) {
      assertEquals(0, r.login("mysql_clear_password", 0x88200, "s3cret")[0]);
    }
    try (Raw r = new Raw(port)) {
      assertEquals(1045, error(r.login("mysql_clear_password", 0x88200, "wrong")));
    }
    try (Raw r = new Raw(port)) {
      byte[] reply = r.login("mysql_native_password", 0x88000, "s3cret");
      assertEquals(1045, error(reply));
      assertTrue(new String(reply, StandardCharsets.UTF_8).contains("4.1"));
    }
    try (Raw r = new Raw(port)) {
      r.read();
      r.send(1, new byte[] {0, 0x0A, 0, 0, 0, 0, 0, 1, 33}, new byte[23]);
      assertEquals(1045, error(r.read()));
    }
  }

  @Test
  void tlsWithAKeystore(@TempDir Path dir) throws Exception {
    String ks = dir.resolve("ks.p12").toString();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-dname", "CN=localhost", "-keystore", ks, "-storepass", "secret1").start().waitFor());
    try (Connection c = client(URL, "&sslMode=trust", ks)) {
      assertEquals(List.of("YES"), column(c.createStatement().executeQuery("SELECT @@have_ssl")));
    }
  }

  @Test
  void commandsOfTheBinaryProtocol() throws Exception {
    client(URL, "").close();
    try (Raw r = new Raw(port)) {
      assertEquals(0, r.login("mysql_native_password", 0x88200, "s3cret")[0]);
      assertEquals(0, r.cmd(14, new byte[0])[0]);
      assertEquals(1049, error(r.cmd(2, "nowhere".getBytes())));
      assertEquals(0, r.cmd(3, "CREATE TABLE t#TEMP (a INTEGER, b VARCHAR(20))".getBytes())[0]);
      byte[] inserted = r.cmd(3, "INSERT INTO t#TEMP (a, b) VALUES (5, 'long')".getBytes());
      assertEquals("Records: 1 Warnings: 0", new String(inserted, 8, inserted[7])); // length-encoded, as libmariadb reads it
      byte[] ok = r.cmd(22, "SELECT a, b FROM t#TEMP WHERE b = ?".getBytes());
      assertEquals(0, ok[0]);
      assertEquals(1, ok[7]);
      r.read();
      r.read();
      byte[] id = {ok[1], ok[2], ok[3], ok[4]};
      r.send(0, new byte[] {24}, id, new byte[] {0, 0}, "lo".getBytes());
      r.send(0, new byte[] {24}, id, new byte[] {0, 0}, "ng".getBytes());
      assertEquals(2, r.cmd(23, id, new byte[] {0, 1, 0, 0, 0, 0, 1, (byte) 253, 0})[0]);
      for (int i = 0; i < 3; i++) r.read();
      byte[] row = r.read();
      assertEquals(0, row[0]);
      assertEquals(5, row[2]);
      assertEquals("long", new String(row, 7, 4));
      assertEquals((byte) 0xFE, r.read()[0]);
      assertEquals(0, r.cmd(26, id)[0]);
      r.send(0, new byte[] {25}, id);
      assertEquals((byte) 0xFF, r.cmd(23, id, new byte[] {0, 1, 0, 0, 0})[0]);
      r.send(0, new byte[] {25}, id);
      assertEquals(0, r.cmd(14, new byte[0])[0]); // closing an unknown statement leaves no reply behind
    }
  }

  @Test
  void databasesTablesAndColumnsComeFromTheDriversMetadata() throws Exception {
    NavStandIn nav = NavStandIn.start(0, new String[] {"--odata-version", "4"});
    try (Connection c = client("jdbc:dynamicsnav:Url=" + nav.getServiceUrl(), "&useServerPrepStmts=true");
        Statement s = c.createStatement()) {
      assertEquals(List.of("information_schema", "DynamicsNAV"), column(s.executeQuery("SHOW DATABASES")));
      assertThrows(SQLException.class, () -> s.executeQuery("SHOW TABLES"));
      s.execute("USE DynamicsNAV");
      assertEquals(List.of("Customer"), column(s.executeQuery("SHOW TABLES LIKE 'cust%'")));
      ResultSet rs = s.executeQuery("SELECT COLUMN_NAME, data_type AS t FROM information_schema.COLUMNS"
          + " WHERE table_schema = DATABASE() AND TABLE_NAME = 'Customer' AND (COLUMN_NAME LIKE '%date%' OR COLUMN_NAME = 'No') ORDER BY t");
      List<String> got = new ArrayList<String>();
      while (rs.next()) got.add(rs.getString(1) + " " + rs.getString("t"));
      assertEquals(List.of("Last_Date_Modified datetime", "No varchar"), got);
      PreparedStatement p = c.prepareStatement("SELECT No, Blocked, Last_Date_Modified, Balance FROM Customer WHERE City = ?");
      p.setString(1, "London");
      rs = p.executeQuery();
      assertTrue(rs.next());
      assertEquals("10000", rs.getString(1));
      assertEquals(Boolean.FALSE, rs.getObject(2));
      assertEquals(Timestamp.valueOf("2015-01-01 08:00:00"), rs.getTimestamp(3));
      assertEquals(6138.57, rs.getDouble(4));
    }
    try (Raw r = new Raw(port)) {
      r.login("mysql_native_password", 0x88200, "s3cret");
      assertEquals(0, r.cmd(2, "DynamicsNAV".getBytes())[0]);
      String fields = "";
      for (byte[] p = r.cmd(4, "Item\0".getBytes()); p[0] != (byte) 0xFE; p = r.read()) fields += new String(p) + "|";
      assertTrue(fields.contains("Unit_Price") && fields.contains("Description"), fields);
    } finally {
      nav.stop();
    }
  }

  static List<String> column(ResultSet rs) throws SQLException {
    List<String> values = new ArrayList<String>();
    while (rs.next()) values.add(rs.getString(1));
    return values;
  }

  static int error(byte[] reply) {
    assertEquals((byte) 0xFF, reply[0]);
    return (reply[1] & 0xFF) | (reply[2] & 0xFF) << 8;
  }

  /** A MySQL client written out by hand. */
  static class Raw implements AutoCloseable {
    final Socket socket;
    final DataInputStream in;

    Raw(int port) throws Exception {
      socket = new Socket("127.0.0.1", port);
      in = new DataInputStream(socket.getInputStream());
    }

    byte[] read() throws Exception {
      byte[] h = new byte[4];
      in.readFully(h);
      byte[] b = new byte[(h[0] & 0xFF) | (h[1] & 0xFF) << 8 | (h[2] & 0xFF) << 16];
      in.readFully(b);
      return b;
    }

    void send(int seq, byte[]... parts) throws Exception {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (byte[] p : parts) b.write(p);
      int n = b.size();
      socket.getOutputStream().write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) seq});
      socket.getOutputStream().write(b.toByteArray());
    }

    byte[] cmd(int code, byte[]... args) throws Exception {
      byte[][] parts = new byte[args.length + 1][];
      parts[0] = new byte[] {(byte) code};
      System.arraycopy(args, 0, parts, 1, args.length);
      send(0, parts);
      return read();
    }

    /** Answers the handshake with user alice; the plugin name goes where the database could be. */
    byte[] login(String plugin, int caps, String password) throws Exception {
      byte[] hs = read();
      int v = 1;
      while (hs[v] != 0) v++;
      ByteArrayOutputStream seed = new ByteArrayOutputStream();
      seed.write(hs, v + 5, 8);
      seed.write(hs, v + 5 + 8 + 1 + 2 + 1 + 2 + 2 + 1 + 10, 12);
      byte[] auth = (password + "\0").getBytes();
      if (plugin.equals("mysql_native_password")) {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] s1 = sha.digest(password.getBytes());
        byte[] s2 = sha.digest(s1);
        sha.update(seed.toByteArray());
        auth = sha.digest(s2);
        for (int i = 0; i < 20; i++) auth[i] ^= s1[i];
      }
      send(1, new byte[] {(byte) caps, (byte) (caps >> 8), (byte) (caps >> 16), 0, 0, 0, 0, 1, 33}, new byte[23],
          "alice\0".getBytes(), new byte[] {(byte) auth.length}, auth, (plugin + "\0").getBytes());
      return read();
    }

    public void close() throws Exception {
      socket.close();
    }
  }
}
