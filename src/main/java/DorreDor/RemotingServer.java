package DorreDor;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The MySQL remoting server: listens on localhost and answers each client through a
 * ProtocolHandler, running its SQL on a driver connection from DriverManager (the start URL).
 */
public class RemotingServer {
  private final String url;
  private final String user;
  private final String password;
  private final Callable<Connection> connector;
  private final Properties driverSettings = new Properties();
  private final AtomicInteger ids = new AtomicInteger();
  private SSLContext ssl;
  private ServerSocket listener;

  /** connector null: DriverManager.getConnection(url). */
  public RemotingServer(String url, String user, String password, Callable<Connection> connector) {
    this.url = url;
    this.user = user;
    this.password = password == null ? "" : password;
    this.connector = connector != null ? connector : () -> DriverManager.getConnection(url);
    // Url=...;Readonly=true;... after the jdbc:dynamicsnav: prefix
    for (String part : url.substring(url.indexOf(':', 5) + 1).split(";")) {
      int eq = part.indexOf('=');
      if (eq > 0) {
        driverSettings.setProperty(part.substring(0, eq).trim().toLowerCase(), part.substring(eq + 1).trim());
      }
    }
  }

  /** Java keystore (PKCS12 or JKS) for clients that ask for TLS. */
  public void setKeyStore(String file, String storePassword) throws Exception {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(file)) {
      ks.load(in, storePassword.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, storePassword.toCharArray());
    ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
  }

  /** Binds localhost:port (0 = any free port), accepts clients on a thread; returns the port. */
  public int start(int port) throws IOException {
    listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      while (!listener.isClosed()) {
        try {
          Socket s = listener.accept();
          new Thread(() -> serve(s), "mysql-client").start();
        } catch (IOException ex) {
          // closed by stop()
        }
      }
    }, "mysql-listener");
    t.start();
    return listener.getLocalPort();
  }

  public void stop() throws IOException {
    listener.close();
  }

  /** Handshake, login (TLS on request), then one reply per command until COM_QUIT or EOF. */
  void serve(Socket socket) {
    ServerConnection conn = new ServerConnection(this, ids.incrementAndGet(), socket.getInetAddress().getHostAddress());
    Socket s = socket;
    try {
      ProtocolHandler h = new ProtocolHandler(ssl != null, conn);
      InputStream in = s.getInputStream();
      OutputStream out = s.getOutputStream();
      out.write(h.createHandshakePacket((byte) 0, conn.getId()));
      out.flush();
      byte[] packet = readPacket(h, in, null);
      try {
        if (!h.processHandshakeResponse(packet)) {
          if (ssl == null) {
            throw new ProtocolException(4, Messages.get("SSL is not configured on this server."));
          }
          SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
          t.setUseClientMode(false);
          t.startHandshake();
          s = t;
          in = t.getInputStream();
          out = t.getOutputStream();
          packet = readPacket(h, in, null);
          if (!h.processHandshakeResponse(packet)) {
            throw new ProtocolException(3, Messages.get("Invalid handshake authentication packet."));
          }
        }
      } catch (AuthenticationException | ProtocolException ex) {
        ErrorResult e = ex instanceof ProtocolException && ((ProtocolException) ex).getCode() == 3
            ? ErrorResult.PACKET_ERROR : ErrorResult.ACCESS_DENIED;
        e = e.withMessage(CryptoException.describe(ex));
        conn.logResult(e);
        out.write(h.createErrorPacket((byte) (packet[3] + 1), e));
        out.flush();
        return;
      }
      out.write(h.createOkPacket((byte) (packet[3] + 1), new OkResult(), false));
      out.flush();
      int[] header = new int[2];
      while ((packet = readPacket(h, in, header)) != null) {
        byte id = (byte) (header[1] + 1);
        byte[] reply;
        Command cmd = null;
        try {
          cmd = h.parseCommand(packet);
          reply = h.handleCommand(id, cmd);
        } catch (ProtocolException ex) {
          reply = h.createErrorPacket(id, ErrorResult.PACKET_ERROR.withMessage(ex.getMessage()));
        }
        if (cmd != null && cmd.getCode() == 1) {
          break;
        }
        if (reply != null) {
          out.write(reply);
          out.flush();
        }
      }
    } catch (Exception ex) {
      log("[" + conn.getId() + "] " + CryptoException.describe(ex));
    } finally {
      conn.close();
      try {
        s.close();
      } catch (IOException ignored) {
        // gone already
      }
    }
  }

  /**
   * The next packet; with header == null the whole packet (header and payload, for the handshake),
   * else the payload with its length and sequence id in header. Null at the end of the stream.
   */
  private static byte[] readPacket(ProtocolHandler h, InputStream in, int[] header) throws IOException, ProtocolException {
    byte[] head = readFully(in, 4, header != null);
    if (head == null) {
      return null;
    }
    int[] out = header != null ? header : new int[2];
    h.readPacketHeader(head, out);
    byte[] payload = readFully(in, out[0], false);
    if (header != null) {
      return payload;
    }
    byte[] all = new byte[4 + payload.length];
    System.arraycopy(head, 0, all, 0, 4);
    System.arraycopy(payload, 0, all, 4, payload.length);
    return all;
  }

  private static byte[] readFully(InputStream in, int n, boolean endOk) throws IOException {
    byte[] b = new byte[n];
    for (int off = 0; off < n;) {
      int r = in.read(b, off, n - off);
      if (r < 0) {
        if (off == 0 && endOk) {
          return null;
        }
        throw new EOFException(Messages.get("The client closed the connection."));
      }
      off += r;
    }
    return b;
  }

  Connection openConnection() throws SQLException {
    try {
      return connector.call();
    } catch (SQLException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SQLException(CryptoException.describe(ex), ex);
    }
  }

  String getUser() {
    return user;
  }

  String getPassword() {
    return password;
  }

  boolean isSslEnabled() {
    return ssl != null;
  }

  Properties getDriverSettings() {
    return driverSettings;
  }

  void log(String message) {
    System.err.println("mysql-server " + message);
  }

  /**
   * java DorreDor.RemotingServer --port 3307 --url "jdbc:dynamicsnav:Url=...;" --user u --password p
   * [--keystore file --keystore-password x]
   */
  public static void main(String[] args) throws Exception {
    Map<String, String> a = new HashMap<String, String>();
    for (int i = 0; i + 1 < args.length; i += 2) {
      a.put(args[i].replaceFirst("^-+", "").toLowerCase(), args[i + 1]);
    }
    if (!a.containsKey("url") || !a.containsKey("user")) {
      System.err.println("usage: RemotingServer --port 3307 --url jdbc:dynamicsnav:... --user name --password secret"
          + " [--keystore file --keystore-password secret]");
      System.exit(2);
    }
    try {
      Class.forName("cdata.jdbc.dynamicsnav.DynamicsNAVDriver");
    } catch (ClassNotFoundException ex) {
      // another driver registered through DriverManager
    }
    RemotingServer server = new RemotingServer(a.get("url"), a.get("user"), a.get("password"), null);
    if (a.containsKey("keystore")) {
      server.setKeyStore(a.get("keystore"), a.getOrDefault("keystore-password", ""));
    }
    int port = server.start(Integer.parseInt(a.getOrDefault("port", "3306")));
    System.out.println("MySQL remoting server listening on 127.0.0.1:" + port);
  }
}
