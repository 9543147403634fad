/*
 * Registers itself with DriverManager when the class loads and turns a connection URL plus
 * Properties into an opened core connection. acceptsURL gates connect; connect takes the settings
 * text after the URL prefix, copies the Properties under space-free lowercase keys, writes each
 * known setting with its default, then lets URL settings overwrite them before opening the
 * connection and wrapping it with MetadataBuilder. getPropertyInfo runs the same merge without
 * connecting, giving URL values precedence, and returns the settings sorted by name. Failures
 * while building or opening the connection leave as DriverException carrying only the original
 * message.
 */
package cdata.jdbc.dynamicsnav;

import DorreDor.CoreConnection;
import DorreDor.MetadataBuilder;
import DorreDor.LicenseChecker;
import DorreDor.Localization;
import DorreDor.ListUtil;
import DorreDor.DriverException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class DynamicsNAVDriver implements Driver {
  /**
   * All three prefixes are lowercase and every comparison lowercases the URL first, so a URL such
   * as "JDBC:CData:DynamicsNAV:..." matches too. None of the three starts with another, so at most
   * one of them can match a given URL.
   */
  private static final String RSSBUS_URL_PREFIX="jdbc:rssbus:dynamicsnav";
  private static final String CDATA_URL_PREFIX="jdbc:cdata:dynamicsnav";
  private static final String URL_PREFIX="jdbc:dynamicsnav";
  static {
    // Set before registration, so the language is in place before any connection can be requested
    // through DriverManager.
    Localization.setLanguage("en");
    try {
      // If registration throws, the exception is dropped: the class still loads, but DriverManager
      // does not list this driver.
      DriverManager.registerDriver(new DynamicsNAVDriver());
    } catch (Exception e) {
    }
  }
  /**
   * Gives the result of checkMachineKey for this class, or "" when that result is null or the call
   * throws, so callers never receive null.
   */
  public static String getRTK() {
    String s = null;
    try {
      s = LicenseChecker.checkMachineKey(14, new DynamicsNAVDriver().getClass(), new int[1]);
    } catch (Exception e) {}
    
    return (s == null) ? "" : s;
  }
  
public boolean acceptsURL(String url) throws SQLException {
    if (url == null || !url.toLowerCase().matches("(?s)jdbc:((cdata|rssbus):)?dynamicsnav(:.*)?"))
      return false;
    String rcurl = url.toLowerCase();
    return (rcurl.startsWith(RSSBUS_URL_PREFIX) ||
        rcurl.startsWith(CDATA_URL_PREFIX) ||
        (rcurl.startsWith(URL_PREFIX) && !rcurl.startsWith(URL_PREFIX + ":\\") && !rcurl.startsWith(URL_PREFIX + "://")));
  }
 
  public Connection connect(String url) throws SQLException {
    // Shorthand that connects with no Properties, so only URL settings and defaults apply.
    return connect(url, new Properties());
  }
 
  public Connection connect(String url, Properties properties) throws SQLException {
    // Returning null for a URL this driver does not take lets DriverManager move on to other
    // registered drivers.
    if (!acceptsURL(url))
      return null;
    
    // The settings text follows the prefix plus one separator character. For
    // "jdbc:cdata:dynamicsnav:User=a", connectionString is "User=a". When the URL is exactly a
    // prefix, connectionString stays "".
    String connectionString = "";
    // The substring is cut from the original URL, not the lowercased copy, so setting values keep
    // their case. A URL of the prefix plus only one character, such as "jdbc:dynamicsnav:", also
    // gives "".
    if (url.toLowerCase().startsWith(RSSBUS_URL_PREFIX) && url.length() > RSSBUS_URL_PREFIX.length())
      connectionString = url.substring(RSSBUS_URL_PREFIX.length() + 1);
    else if (url.toLowerCase().startsWith(URL_PREFIX) && url.length() > URL_PREFIX.length())
      connectionString = url.substring(URL_PREFIX.length() + 1);
    else if (url.toLowerCase().startsWith(CDATA_URL_PREFIX) && url.length() > CDATA_URL_PREFIX.length())
      connectionString = url.substring(CDATA_URL_PREFIX.length() + 1);
    CoreConnection connection = null;
    try {
      // Any failure creating the core connection is rethrown as DriverException with only its
      // message.
      connection = new CoreConnection("JDBC Driver");
    } catch (Exception e) {
      throw new DriverException(e.getMessage());
    } 
    
    // Keys are normalized so the lookups below match however the caller spelled them, e.g. "Auth
    // Scheme" and "AUTHSCHEME" both become "authscheme". A null Properties argument fails here
    // with a NullPointerException, and a non-String key fails the cast. When two keys normalize
    // alike, the one iterated last wins, and that order is set by the hash table, not by the
    // caller.
    Properties settings = new Properties();
    for (Iterator iterator = properties.keySet().iterator(); iterator.hasNext(); ) {
      String key = (String)iterator.next();
      String normalizedKey = key.replace(" ", "").toLowerCase();
      settings.put(normalizedKey, properties.get(key));
    } 
    
    try {
      // The URL is stored on the connection before any setting is applied.
      connection.connectionUrl = url;
      // Each known setting is written, with its default when the caller gave none; e.g. no timeout
      // key gives Timeout "60". Properties keys outside this list are not forwarded, and a value
      // stored as a non-String object reads as absent, so the default is used.
      connection.setProperty("AuthScheme", settings.getProperty("authscheme", "NEGOTIATE"));
      connection.setProperty("AutoCache", settings.getProperty("autocache", "false"));
      connection.setProperty("CacheConnection", settings.getProperty("cacheconnection", ""));
      connection.setProperty("CacheDriver", settings.getProperty("cachedriver", ""));
      connection.setProperty("CacheLocation", settings.getProperty("cachelocation", ""));
      connection.setProperty("CacheMetadata", settings.getProperty("cachemetadata", "false"));
      connection.setProperty("Company", settings.getProperty("company", ""));
      connection.setProperty("ContinueOnError", settings.getProperty("continueonerror", "False"));
      connection.setProperty("CustomHeaders", settings.getProperty("customheaders", ""));
      connection.setProperty("CustomUrlParams", settings.getProperty("customurlparams", ""));
      connection.setProperty("DataFormat", settings.getProperty("dataformat", ""));
      connection.setProperty("FirewallPassword", settings.getProperty("firewallpassword", ""));
      connection.setProperty("FirewallPort", settings.getProperty("firewallport", ""));
      connection.setProperty("FirewallServer", settings.getProperty("firewallserver", ""));
      connection.setProperty("FirewallType", settings.getProperty("firewalltype", "NONE"));
      connection.setProperty("FirewallUser", settings.getProperty("firewalluser", ""));
      connection.setProperty("KerberosSPN", settings.getProperty("kerberosspn", ""));
      connection.setProperty("Location", settings.getProperty("location", ""));
      connection.setProperty("Logfile", settings.getProperty("logfile", ""));
      connection.setProperty("MaxLogFileSize", settings.getProperty("maxlogfilesize", ""));
      connection.setProperty("ODataVersion", settings.getProperty("odataversion", "AUTO"));
      connection.setProperty("Offline", settings.getProperty("offline", "false"));
      connection.setProperty("Other", settings.getProperty("other", ""));
      connection.setProperty("Password", settings.getProperty("password", ""));
      connection.setProperty("ProxyAuthScheme", settings.getProperty("proxyauthscheme", ""));
      connection.setProperty("ProxyAutoDetect", settings.getProperty("proxyautodetect", "True"));
      connection.setProperty("ProxyPassword", settings.getProperty("proxypassword", ""));
      connection.setProperty("ProxyPort", settings.getProperty("proxyport", ""));
      connection.setProperty("ProxyServer", settings.getProperty("proxyserver", ""));
      connection.setProperty("ProxySSLType", settings.getProperty("proxyssltype", ""));
      connection.setProperty("ProxyUser", settings.getProperty("proxyuser", ""));
      connection.setProperty("PseudoColumns", settings.getProperty("pseudocolumns", ""));
      connection.setProperty("QueryCache", settings.getProperty("querycache", ""));
      connection.setProperty("Readonly", settings.getProperty("readonly", "false"));
      connection.setProperty("RTK", settings.getProperty("rtk", ""));
      connection.setProperty("ServerInstance", settings.getProperty("serverinstance", ""));
      connection.setProperty("SSLCert", settings.getProperty("sslcert", ""));
      connection.setProperty("Tables", settings.getProperty("tables", ""));
      connection.setProperty("Tenant", settings.getProperty("tenant", ""));
      connection.setProperty("Timeout", settings.getProperty("timeout", "60"));
      connection.setProperty("Url", settings.getProperty("url", ""));
      connection.setProperty("UseEtags", settings.getProperty("useetags", "True"));
      connection.setProperty("UseIdUrl", settings.getProperty("useidurl", "True"));
      connection.setProperty("User", settings.getProperty("user", ""));
      connection.setProperty("Verbosity", settings.getProperty("verbosity", "1"));
      // Settings given in the URL override the ones passed as properties.
      Hashtable urlSettings = ListUtil.parseConnectionString(connectionString);
      Enumeration urlKeys = urlSettings.keys();
      while (urlKeys.hasMoreElements()) {
        String name = (String)urlKeys.nextElement();
        String value = (String)urlSettings.get(name);
        // Hashtable holds no null values, so trim never meets null here.
        value = value.trim();
        connection.setProperty(name.replace(" ", ""), value);
      } 
      // Opened only after every setting, URL overrides included, has been applied, so open sees
      // the final values.
      connection.open();
      // The opened core connection is wrapped by MetadataBuilder, not returned as is.
      return MetadataBuilder.createConnection(connection);
    } catch (Exception e) {
      // Any exception from the settings, parsing or open is rethrown as DriverException carrying
      // only the message.
      throw new DriverException(e.getMessage());
    } 
  }
  
  public int getMajorVersion() {
    // Both version methods report 0, separate from the numbers given by the metadata class.
    return 0;
  }
  
  public int getMinorVersion() {
    return 0;
  }
  
  /**
   * Lists every known setting with its effective value. A URL value wins over a Properties value,
   * and a Properties value wins over the default. Property keys, as in connect, lose their spaces
   * and case.
   */
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties properties) throws SQLException {
    // Unlike connect, a null Properties is accepted and treated as empty.
    if (properties == null)
      properties = new Properties(); 
    Properties lower = new Properties();
    // stringPropertyNames skips entries whose key or value is not a String and includes any
    // defaults of the Properties, so only string settings take part.
    for (String key : properties.stringPropertyNames()) lower.put(key.replace(" ", "").toLowerCase(), properties.getProperty(key));
    properties = lower;
    String connectionString = "";
    if (url.toLowerCase().startsWith(RSSBUS_URL_PREFIX) && url.length() > RSSBUS_URL_PREFIX.length())
      connectionString = url.substring(RSSBUS_URL_PREFIX.length() + 1);
    else if (url.toLowerCase().startsWith(URL_PREFIX) && url.length() > URL_PREFIX.length())
      connectionString = url.substring(URL_PREFIX.length() + 1);
    else if (url.toLowerCase().startsWith(CDATA_URL_PREFIX) && url.length() > CDATA_URL_PREFIX.length())
      connectionString = url.substring(CDATA_URL_PREFIX.length() + 1);
    // Stays empty when the URL has none of the prefixes, leaving only Properties and defaults.
    // acceptsURL is not consulted, so a URL it refuses can still be parsed here.
    Hashtable urlSettings = new Hashtable();
    // The prefix test ignores case, as the one above and connect do.
    if (url != null && (url.toLowerCase().startsWith(URL_PREFIX) || url.toLowerCase().startsWith(RSSBUS_URL_PREFIX) || 
      url.toLowerCase().startsWith(CDATA_URL_PREFIX)))
      try {
        urlSettings = ListUtil.parseConnectionString(connectionString);
      } catch (Exception e) {
        throw new DriverException(e.getMessage());
      }  
    Hashtable settings = new Hashtable();
    Enumeration urlKeys = urlSettings.keys();
    while (urlKeys.hasMoreElements()) {
      String key = (String)urlKeys.nextElement();
      String value = (String)urlSettings.get(key);
      value = value.trim();
      // URL keys are normalized the same way as Properties keys so they match the lowercase names
      // checked below; URL keys outside the known list still appear in the result.
      settings.put(key.replace(" ", "").toLowerCase(), value);
    } 
    String name = "";
    String value = "";
    // Each known name is added only when the URL did not give it, with the Properties value or
    // else the default. Example: with URL "Timeout=30" and property timeout=45 the result is "30";
    // without the URL key it is "45"; with neither it is "60".
    name = "AuthScheme";
    value = properties.getProperty("authscheme", "NEGOTIATE");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "AutoCache";
    value = properties.getProperty("autocache", "false");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "CacheConnection";
    value = properties.getProperty("cacheconnection", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "CacheDriver";
    value = properties.getProperty("cachedriver", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "CacheLocation";
    value = properties.getProperty("cachelocation", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "CacheMetadata";
    value = properties.getProperty("cachemetadata", "false");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Company";
    value = properties.getProperty("company", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ContinueOnError";
    value = properties.getProperty("continueonerror", "False");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "CustomHeaders";
    value = properties.getProperty("customheaders", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "CustomUrlParams";
    value = properties.getProperty("customurlparams", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "DataFormat";
    value = properties.getProperty("dataformat", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "FirewallPassword";
    value = properties.getProperty("firewallpassword", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "FirewallPort";
    value = properties.getProperty("firewallport", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "FirewallServer";
    value = properties.getProperty("firewallserver", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "FirewallType";
    value = properties.getProperty("firewalltype", "NONE");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "FirewallUser";
    value = properties.getProperty("firewalluser", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "KerberosSPN";
    value = properties.getProperty("kerberosspn", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Location";
    value = properties.getProperty("location", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Logfile";
    value = properties.getProperty("logfile", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "MaxLogFileSize";
    value = properties.getProperty("maxlogfilesize", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ODataVersion";
    value = properties.getProperty("odataversion", "AUTO");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Offline";
    value = properties.getProperty("offline", "false");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Other";
    value = properties.getProperty("other", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Password";
    value = properties.getProperty("password", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxyAuthScheme";
    value = properties.getProperty("proxyauthscheme", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxyAutoDetect";
    value = properties.getProperty("proxyautodetect", "True");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxyPassword";
    value = properties.getProperty("proxypassword", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxyPort";
    value = properties.getProperty("proxyport", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxyServer";
    value = properties.getProperty("proxyserver", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxySSLType";
    value = properties.getProperty("proxyssltype", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ProxyUser";
    value = properties.getProperty("proxyuser", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "PseudoColumns";
    value = properties.getProperty("pseudocolumns", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "QueryCache";
    value = properties.getProperty("querycache", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Readonly";
    value = properties.getProperty("readonly", "false");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "RTK";
    value = properties.getProperty("rtk", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "ServerInstance";
    value = properties.getProperty("serverinstance", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "SSLCert";
    value = properties.getProperty("sslcert", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Tables";
    value = properties.getProperty("tables", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Tenant";
    value = properties.getProperty("tenant", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Timeout";
    value = properties.getProperty("timeout", "60");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Url";
    value = properties.getProperty("url", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "UseEtags";
    value = properties.getProperty("useetags", "True");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "UseIdUrl";
    value = properties.getProperty("useidurl", "True");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "User";
    value = properties.getProperty("user", "");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    name = "Verbosity";
    value = properties.getProperty("verbosity", "1");
    if (!settings.containsKey(name.toLowerCase()))
      settings.put(name.toLowerCase(), value); 
    // All keys are already lowercase, so sorting gives plain alphabetical order, e.g. "authscheme"
    // before "autocache".
    ArrayList names = new ArrayList();
    Enumeration keys = settings.keys();
    while (keys.hasMoreElements())
      names.add(((String)keys.nextElement()).toLowerCase()); 
    Collections.sort(names);
    ArrayList infos = new ArrayList();
    for (int i = 0; i < names.size(); i++) {
      String propertyName = (String)names.get(i);
      String propertyValue = (String)settings.get(propertyName);
      // The names user and password are returned with one trailing space added, e.g. "user ";
      // every other name stays as stored, while the value lookup above still uses the unchanged
      // key.
      if (propertyName.equalsIgnoreCase("user")) {
        propertyName = propertyName + " ";
      } else if (propertyName.equalsIgnoreCase("password")) {
        propertyName = propertyName + " ";
      } 
      infos.add(createPropertyInfo(propertyName, propertyValue));
    } 
    // The array has one entry per merged setting, in sorted order.
    return (DriverPropertyInfo[])infos.toArray(new DriverPropertyInfo[0]);
  }
  
  /**
   * The value is kept as given, so a null value stays null.
   */
  private DriverPropertyInfo createPropertyInfo(String name, String value) {
    // The constructor gets null and the value field is set after it; description, required and
    // choices keep the DriverPropertyInfo defaults of null, false and null.
    DriverPropertyInfo info = new DriverPropertyInfo(name, null);
    info.value = value;
    return info;
  }
  
  public boolean jdbcCompliant() {
    // The driver reports itself as not JDBC compliant.
    return false;
  }

  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
    // Always throws, so callers cannot get a parent java.util.logging logger from this driver.
    throw new java.sql.SQLFeatureNotSupportedException("The driver does not log through java.util.logging.");
  }
}
