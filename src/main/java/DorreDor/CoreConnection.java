package DorreDor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connection's state: its settings (names ignore case), its log and its temporary (#TEMP)
 * tables. Opening checks the settings; it makes no request, the operations do.
 */
public class CoreConnection {
  public String connectionUrl;
  public boolean keyCheckRequired = true;
  /** The connection's #TEMP tables by lower-case name. */
  public final Map<String, MetadataResult> tempTables = new LinkedHashMap<String, MetadataResult>();
  /** What the OData operations keep for the connection: column rows, $metadata... */
  public ODataExecutor odata;
  private final Map<String, String> settings = new LinkedHashMap<String, String>();
  private final String productName;

  public CoreConnection(String productName) {
    this.productName = productName;
  }

  public void setProperty(String name, String value) {
    // Names are stored lower-cased, so "Url", "URL" and "url" are one setting and a later set
    // replaces the earlier value.
    settings.put(name.toLowerCase(), value);
  }

  public String getProperty(String name) {
    return settings.get(name.toLowerCase());
  }

  /** The name the query builders read settings by. */
  public String getSetting(String name) {
    return getProperty(name);
  }

  /** Every setting, by lower-case name. */
  public Map<String, String> getSettings() {
    return settings;
  }

  /** Checks that Url is given and that Timeout and Verbosity are whole numbers. */
  public void open() throws SQLException {
    // Checked before anything is logged, so a connection without a Url writes no log line.
    if (StringUtil.isNullOrEmpty(getProperty("url"))) throw new SQLException("The Url connection property is required.");
    for (String name : new String[] { "Timeout", "Verbosity" })
      if (!StringUtil.isNullOrEmpty(getProperty(name)) && !getProperty(name).trim().matches("\\d+"))
        throw new SQLException("Invalid value for " + name + ": " + getProperty(name) + ". A whole number is expected.");
    log(productName + " connected to " + getProperty("url"), 1);
  }

  public void close() {
    // Settings are kept, so the same connection can be opened again with them.
    tempTables.clear();
    odata = null;
  }

  /** Appends the message to the Logfile when Verbosity is at least the level. */
  public void log(String msg, int level) throws SQLException {
    String file = getProperty("logfile"), verbosity = getProperty("verbosity");
    // A Verbosity that is not a whole number counts as 1. Without a Logfile nothing is written at
    // any level.
    if (StringUtil.isNullOrEmpty(file) || level > (verbosity != null && verbosity.trim().matches("\\d+") ? StringUtil.toInt(verbosity) : 1)) return;
    try {
      // CREATE with APPEND makes the file on first use and never truncates earlier lines.
      Files.writeString(Paths.get(file), LocalDateTime.now() + " [" + level + "] " + msg + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new SQLException("Cannot write the log file " + file + ": " + e.getMessage(), e);
    }
  }
}
