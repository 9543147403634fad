package DorreDor;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The MySQL remoting server: listens on localhost and answers each client through a
 * ProtocolHandler; a client's SQL runs on a driver connection from DriverManager (the start URL).
 */
public class RemotingServer {
  final String user;
  final String password;
  private final Callable<Connection> connector;
  /** The start URL's settings, lower-case keys. */
  final Properties settings = new Properties();
  private final AtomicInteger ids = new AtomicInteger();
  /** The database offering the driver's tables when the driver names no schema or catalog. */
  String database = "DynamicsNAV";
  SSLContext ssl;
  private ServerSocket listener;

  /** connector null: DriverManager.getConnection(url). */
  public RemotingServer(String url, String user, String password, Callable<Connection> connector) {
    this.user = user;
    this.password = password == null ? "" : password;
    this.connector = connector != null ? connector : () -> DriverManager.getConnection(url);
    // Settings come from the text after the second colon, split on ";". For example
    // "jdbc:x:User=a; Timeout = 5" gives user=a and timeout=5. A part without "=" is skipped, and
    // a value may itself contain "=".
    for (String part : url.substring(url.indexOf(':', 5) + 1).split(";")) {
      String[] kv = part.split("=", 2);
      if (kv.length == 2) settings.setProperty(kv[0].trim().toLowerCase(), kv[1].trim());
    }
  }

  /** A keystore (PKCS12 or JKS) for clients that ask for TLS. */
  public void setKeyStore(String file, String storePassword) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(KeyStore.getInstance(new File(file), storePassword.toCharArray()), storePassword.toCharArray());
    ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
  }

  /** Binds localhost:port (0 = a free port) and accepts clients on threads; returns the port. */
  public int start(int port) throws IOException {
    // The socket is bound to loopback only, with a backlog of 50.
    listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      // stop() closes the listener, so accept then throws and the loop ends on isClosed.
      while (!listener.isClosed()) {
        try {
          Socket s = listener.accept();
          new Thread(() -> serve(s)).start();
        } catch (IOException ex) {
          // closed by stop()
        }
      }
    }).start();
    return listener.getLocalPort();
  }

  public void stop() throws IOException { listener.close(); }

  /** Handshake, login (TLS on request), then one reply per command until COM_QUIT or the end. */
  void serve(Socket s) {
    // Ids start at 1 and are never reused within a server.
    ServerConnection conn = new ServerConnection(this, ids.incrementAndGet(), s.getInetAddress().getHostAddress());
    try {
      ProtocolHandler h = new ProtocolHandler(ssl != null, conn);
      OutputStream out = s.getOutputStream();
      out.write(h.createHandshakePacket((byte) 0, conn.getId()));
      // Handshake packets keep their 4-byte header, so packet[3] is the client's sequence id.
      byte[] packet = read(h, new DataInputStream(s.getInputStream()), null);
      try {
        // false means the client asked for TLS: the socket is wrapped and the login is read again
        // over it.
        if (!h.processHandshakeResponse(packet)) {
          if (ssl == null) throw new ProtocolException(4, Messages.get("SSL is not configured on this server."));
          // The TLS socket is layered over the open socket with autoClose, so closing it also
          // closes s.
          SSLSocket t = (SSLSocket) ssl.getSocketFactory().createSocket(s, null, s.getPort(), true);
          t.setUseClientMode(false);
          t.startHandshake();
          // s and out are replaced so that the command loop and the finally block use the TLS
          // streams.
          s = t;
          out = t.getOutputStream();
          packet = read(h, new DataInputStream(t.getInputStream()), null);
          if (!h.processHandshakeResponse(packet)) {
            throw new ProtocolException(3, Messages.get("Invalid handshake authentication packet."));
          }
        }
        // Replies carry the client's sequence id plus one.
        out.write(h.createOkPacket((byte) (packet[3] + 1), new OkResult(), false));
      } catch (AuthenticationException | ProtocolException ex) {
        // Code 3 is reported as a malformed packet; every other failure is reported as access
        // denied.
        boolean bad = ex instanceof ProtocolException && ((ProtocolException) ex).getCode() == 3;
        ErrorResult e = (bad ? ErrorResult.PACKET_ERROR : ErrorResult.ACCESS_DENIED).withMessage(ex.getMessage());
        conn.logResult(e);
        out.write(h.createErrorPacket((byte) (packet[3] + 1), e));
        return;
      }
      int[] header = new int[2];
      // Reads from s after any TLS switch.
      DataInputStream in = new DataInputStream(s.getInputStream());
      // read returns null only on a clean end of stream between packets. A cut inside a packet
      // throws, and the exception is logged.
      while ((packet = read(h, in, header)) != null) {
        Command cmd = h.parseCommand(packet);
        byte[] reply = h.handleCommand((byte) (header[1] + 1), cmd);
        // Code 1 is still handled, then ends the session with no reply written.
        if (cmd.getCode() == 1) {
          break;
        } else if (reply != null && cmd.getCode() != 24 && cmd.getCode() != 25) {
          out.write(reply); // long data and statement close get no reply, not even an error
        }
      }
    } catch (Exception ex) {
      log("[" + conn.getId() + "] " + CryptoException.describe(ex));
    } finally {
      // Also runs after a failed login, so the session and the socket are always closed.
      conn.close();
      try {
        s.close();
      } catch (IOException ignored) {
        // gone already
      }
    }
  }

  /** The next packet: all of it (the handshake) or the payload, with length and sequence id in header. */
  private static byte[] read(ProtocolHandler h, DataInputStream in, int[] header)
      throws IOException, ProtocolException {
    byte[] head = new byte[4];
    int first = in.read();
    // Without a header array (the handshake), end of stream does not give null; readFully then
    // throws EOFException.
    if (first < 0 && header != null) return null;
    head[0] = (byte) first;
    in.readFully(head, 1, 3);
    int[] size = header != null ? header : new int[2];
    h.readPacketHeader(head, size);
    // Commands drop the 4-byte header: a length of 5 gives a 5-byte payload, while the handshake
    // read gives 9 bytes.
    int off = header != null ? 0 : 4;
    byte[] all = new byte[off + size[0]];
    System.arraycopy(head, 0, all, 0, off);
    in.readFully(all, off, size[0]);
    return all;
  }

  Connection openConnection() throws SQLException {
    try {
      return connector.call();
    } catch (SQLException ex) {
      // SQLException passes through unchanged; anything else from the connector is wrapped in one.
      throw ex;
    } catch (Exception ex) {
      throw new SQLException(CryptoException.describe(ex), ex);
    }
  }

  void log(String message) { System.err.println("mysql-server " + message); }

  /** java DorreDor.RemotingServer PORT JDBC-URL USER PASSWORD [DATABASE [KEYSTORE KEYSTORE-PASSWORD]] */
  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: RemotingServer port jdbc:dynamicsnav:... user password"
          + " [database [keystore keystore-password]]");
      System.exit(2);
    }
    try {
      // Loads this driver when it is present; if the class is missing, DriverManager must find a
      // driver for the URL.
      Class.forName("cdata.jdbc.dynamicsnav.DynamicsNAVDriver");
    } catch (ClassNotFoundException ex) {
      // another driver known to DriverManager
    }
    RemotingServer server = new RemotingServer(args[1], args[2], args[3], null);
    if (args.length > 4) server.database = args[4];
    // The keystore is set only when both its file and its password are given.
    if (args.length > 6) server.setKeyStore(args[5], args[6]);
    // With port 0 this prints the port actually bound.
    System.out.println("MySQL remoting server on 127.0.0.1:" + server.start(Integer.parseInt(args[0])));
  }
}
