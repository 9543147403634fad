package DorreDor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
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
  private final Map<String, String> settings = new LinkedHashMap<String, String>();
  private final String productName;

  public CoreConnection(String productName) {
    this.productName = productName;
  }

  public void setProperty(String name, String value) {
    settings.put(name.toLowerCase(), value);
  }

  public String getProperty(String name) {
    return settings.get(name.toLowerCase());
  }

  /** The name the query builders read settings by; the same as getProperty. */
  public String getSetting(String name) {
    return getProperty(name);
  }

  /** Every setting, by lower-case name. */
  public Map<String, String> getSettings() {
    return settings;
  }

  /**
   * Checks the settings that must hold before any request: Url is given, Timeout and Verbosity
   * are numbers, AuthScheme is a known scheme.
   */
  public void open() throws SQLException {
    if (StringUtil.isNullOrEmpty(getProperty("url")))
      throw new SQLException("The Url connection property is required.");
    for (String name : new String[] { "Timeout", "Verbosity" }) {
      String v = getProperty(name);
      if (!StringUtil.isNullOrEmpty(v) && !v.trim().matches("\\d+"))
        throw new SQLException("Invalid value for " + name + ": " + v + ". A whole number is expected.");
    }
    String scheme = getProperty("authscheme");
    if (!StringUtil.isNullOrEmpty(scheme) && !Arrays.asList("NONE", "NTLM", "BASIC", "DIGEST", "NEGOTIATE").contains(scheme.toUpperCase()))
      throw new SQLException("Invalid value for AuthScheme: " + scheme + ".");
    log(productName + " connected to " + getProperty("url"), 1);
  }

  public void close() {
    tempTables.clear();
  }

  /**
   * Appends the message to the Logfile when Verbosity is at least the level.
   */
  public void log(String msg, int level) throws SQLException {
    String file = getProperty("logfile");
    String verbosity = getProperty("verbosity");
    if (StringUtil.isNullOrEmpty(file) || level > (verbosity != null && verbosity.trim().matches("\\d+") ? StringUtil.toInt(verbosity) : 1))
      return;
    try {
      Files.write(Paths.get(file), (LocalDateTime.now() + " [" + level + "] " + msg + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new SQLException("Cannot write the log file " + file + ": " + e.getMessage(), e);
    }
  }
}
