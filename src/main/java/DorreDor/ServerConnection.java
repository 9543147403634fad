package DorreDor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * One client session of the remoting server: login, session variables, databases, permissions and
 * the driver's java.sql.Connection that runs its statements (opened on first use).
 */
public class ServerConnection {
  private final RemotingServer server;
  private final int id;
  final String host;
  private final SessionVariables variables = new SessionVariables();
  private byte[] seed;
  private String user;
  private Connection jdbc;
  private List<DatabaseInfo> databases;
  private List<String> permissions;

  public ServerConnection(RemotingServer server, int id, String host) {
    this.server = server;
    this.id = id;
    this.host = host;
    // have_ssl reflects whether the server was given an SSL setup.
    variables.set("have_ssl", server.ssl != null ? "YES" : "DISABLED");
  }

  public int getId() { return id; }
  public byte[] getSeed() { return seed; }
  public void setSeed(byte[] seed) { this.seed = seed; }

  /** mysql_native_password checks the scramble, mysql_clear_password the text; others are refused. */
  public void authenticate(String plugin, String user, String cleartextPwd, byte[] rawPwd, byte[] seed)
      throws AuthenticationException, ProtocolException {
    // The user check and the password check combine into one result, so either failure gives the
    // same Access denied.
    boolean ok = server.user.equals(user);
    if (ProtocolBase.CLEARTEXT_AUTH_PLUGIN.equalsIgnoreCase(plugin)) {
      ok &= server.password.equals(cleartextPwd);
    } else if (ProtocolBase.SERVER_AUTH_PLUGIN.equalsIgnoreCase(plugin)) {
      ok &= Arrays.equals(rawPwd, scramble(server.password, seed));
    } else {
      throw new AuthenticationException(Messages.get("The authentication plugin '{0}' is not supported.", plugin));
    }
    if (!ok) {
      throw new AuthenticationException(Messages.get("Access denied for user '{0}'@'{1}' (using password: {2})",
          user, host, rawPwd.length > 0 ? "YES" : "NO"));
    }
    this.user = user;
  }

  /** SHA1(pwd) XOR SHA1(seed + SHA1(SHA1(pwd))); empty for an empty password. */
  static byte[] scramble(String password, byte[] seed) throws ProtocolException {
    // An empty password scrambles to no bytes, which matches an empty client response.
    if (password.isEmpty()) return new byte[0];
    try {
      byte[] stage1 = new Sha1Digest().computeHash(password.getBytes("UTF-8"));
      // The seed, of any length, is followed by the 20 bytes of SHA1(SHA1(pwd)).
      byte[] both = Arrays.copyOf(seed, seed.length + 20);
      System.arraycopy(new Sha1Digest().computeHash(stage1), 0, both, seed.length, 20);
      byte[] x = new Sha1Digest().computeHash(both);
      for (int i = 0; i < x.length; i++) x[i] ^= stage1[i];
      return x;
    } catch (Exception ex) {
      throw new ProtocolException(3, CryptoException.describe(ex));
    }
  }

  /** INSERT, UPDATE and DELETE are refused when the driver's Readonly setting is on. */
  public boolean isAllowed(String op, String db, String table) { return getPermissions().contains(op.toUpperCase()); }

  /** The operations this session may run. */
  public List<String> getPermissions() {
    if (permissions == null) {
      boolean readonly;
      try {
        // Computed once and cached until refreshSession. If the driver connection cannot open, the
        // readonly setting decides.
        readonly = jdbc().isReadOnly();
      } catch (Exception ex) {
        readonly = "true".equalsIgnoreCase(server.settings.getProperty("readonly"));
      }
      permissions = new ArrayList<String>(Arrays.asList("SELECT", "METADATA"));
      if (!readonly) permissions.addAll(Arrays.asList("INSERT", "UPDATE", "DELETE"));
    }
    return permissions;
  }

  public boolean supportsTransactions() {
    // Also false when the driver connection cannot be opened.
    try {
      return jdbc().getMetaData().supportsTransactions();
    } catch (Exception ex) {
      return false;
    }
  }

  public SessionVariables getSessionVariables() { return variables; }

  public void close() {
    try {
      if (jdbc != null) jdbc.close();
    } catch (SQLException ignored) {
      // closing anyway
    }
    // Cleared even when close fails, so the next jdbc() opens a new connection.
    jdbc = null;
  }

  /** The databases offered to the client. */
  public List<DatabaseInfo> getCatalog() {
    if (databases == null) refreshDatabases();
    return databases;
  }

  public QueryExecutor createQueryExecutor() { return new QueryExecutor(); }

  /** Case-insensitive; null when there is no such database. */
  public DatabaseInfo findDatabase(String name) {
    for (DatabaseInfo d : getCatalog()) {
      if (d.getName().equalsIgnoreCase(name)) return d;
    }
    return null;
  }

  /** FLUSH: databases and permissions are read again. */
  public void refreshSession() {
    permissions = null;
    refreshDatabases();
  }

  /** information_schema, then the schemas (else catalogs) the driver's tables name, else the server's database. */
  public void refreshDatabases() {
    List<DatabaseInfo> list = new ArrayList<DatabaseInfo>();
    list.add(new DatabaseInfo("information_schema", null));
    // No catalog or schema filter, so every table the driver reports is listed. Names are
    // deduplicated case-insensitively, keeping the first spelling.
    try (ResultSet rs = jdbc().getMetaData().getTables(null, null, "%", null)) {
      while (rs.next()) {
        String schema = rs.getString("TABLE_SCHEM");
        String name = schema != null ? schema : rs.getString("TABLE_CAT");
        if (name != null && list.stream().noneMatch(d -> d.getName().equalsIgnoreCase(name))) {
          list.add(new DatabaseInfo(name, schema));
        }
      }
    } catch (SQLException ex) {
      // A driver error is logged, and the list gathered so far is still used.
      logResult(ErrorResult.COMMAND_ERROR.withMessage(CryptoException.describe(ex)));
    }
    // When only information_schema was found (no tables, or a driver error), the server's database
    // is offered.
    if (list.size() == 1) list.add(new DatabaseInfo(server.database, null));
    databases = list;
  }

  public RemotingServer getServer() { return server; }
  public String getUser() { return user; }

  /** The start URL's driver settings. */
  public Properties getProperties() { return server.settings; }
  public ServerPreparedStatement createPreparedStatement() { return new ServerPreparedStatement(); }

  public void logResult(Object result) {
    // Only ErrorResult values are logged, prefixed with the session id.
    if (result instanceof ErrorResult) server.log("[" + id + "] " + result);
  }

  /** The driver connection of this session, opened on first use. */
  Connection jdbc() throws SQLException {
    // Opened lazily, so a session that only logs in never opens a driver connection.
    if (jdbc == null) jdbc = server.openConnection();
    return jdbc;
  }
}
