package DorreDor;

import java.util.Map;
import java.util.TreeMap;

/**
 * The system variables of one client session (names case-insensitive), as SET writes them and
 * SELECT @@name reads them.
 */
public class SessionVariables {
  public static final String MAX_ALLOWED_PACKET = "max_allowed_packet";
  public static final String CLIENT_CHARSET = "character_set_client";
  public static final String RESULT_CHARSET = "character_set_results";
  public static final String DEFAULT_CHARSET = "character_set_server";

  /**
   * Case-insensitive, so SET and SELECT reach one entry whatever the spelling; the key keeps its
   * first spelling.
   */
  private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public SessionVariables() {
    String[] init = {"version", ServerInfo.VERSION, "version_comment", ServerInfo.PRODUCT_NAME, MAX_ALLOWED_PACKET,
        "" + ProtocolBase.DEFAULT_MAX_PACKET_SIZE, CLIENT_CHARSET, "utf8mb4", RESULT_CHARSET, "utf8mb4",
        "character_set_connection", "utf8mb4", DEFAULT_CHARSET, "utf8mb4", "character_set_database", "utf8mb4",
        "collation_server", "utf8mb4_general_ci", "collation_connection", "utf8mb4_general_ci", "autocommit", "1",
        "auto_increment_increment", "1", "sql_mode", "", "lower_case_table_names", "1", "tx_isolation",
        "READ-COMMITTED", "transaction_isolation", "READ-COMMITTED", "time_zone", "SYSTEM", "system_time_zone",
        java.util.TimeZone.getDefault().getID(), "wait_timeout", "28800", "interactive_timeout", "28800",
        "net_buffer_length", "16384", "license", "Commercial", "init_connect", ""};
    // init holds name, value pairs read two at a time, so it must keep an even length.
    for (int i = 0; i < init.length; i += 2) values.put(init[i], init[i + 1]);
  }

  public long getLong(String name, long dflt) {
    try {
      // An unknown variable (null from get), a blank value or a non-numeric value all end in the
      // catch and give dflt.
      return Long.parseLong(get(name).trim());
    } catch (Exception e) {
      return dflt;
    }
  }

  public void set(String name, String value) { values.put(name, value); }

  /** Null when the variable is unknown. */
  public String get(String name) { return name == null ? null : values.get(name); }
}
