/*
 * Builds a fixed metadata table describing the provider's connection properties, plus two small
 * lookup helpers. getPropertyMetaData lays out six string columns and fills one flat list with six
 * values per property in column order. It hands both to MetadataBuilder, then sorts the resulting
 * rows by category and, within a category, by name. isSpecialParameter checks a lowercased field
 * name against a small table, and getOperators returns an array of filter operator strings. Both
 * lookups keep their tables in static fields that are filled on first use and reused afterwards.
 */
package DorreDor;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * A class which is responsible for creating the metadata for the properties of the 
 * Dynamics NAV Data Provider
 */
class PropertyCatalog {
  /**
   * This method returns the metadata for the properties
   * 
   * @return the ResultSet as discussed above
   */
  public static ResultSet getPropertyMetaData() {

    // Column order here fixes the order of each property's six values below: name, description,
    // type, allowed values, default, category.
    ColumnDefinition[] columns = new ColumnDefinition[6];
    // Every column uses Types.VARCHAR, so the Boolean defaults below, such as false, are stored as
    // text strings.
    columns[0] = new ColumnDefinition("NAME", 255, Types.VARCHAR);
    columns[1] = new ColumnDefinition("DESCRIPTION", 2000, Types.VARCHAR);
    columns[2] = new ColumnDefinition("TYPE", 255, Types.VARCHAR);
    columns[3] = new ColumnDefinition("VALUES", 2000, Types.VARCHAR);
    columns[4] = new ColumnDefinition("DEFAULT", 2000, Types.VARCHAR);
    // The category column is used to sort and group the results
    columns[5] = new ColumnDefinition("Category", 255, Types.VARCHAR);

    // Flat list of every cell, row after row; each property must contribute exactly six adds in
    // column order, or every later value shifts into the wrong column.
    List<String> colValues = new ArrayList<String>();
    colValues.add("Auth Scheme");
    // Description cell; the concatenation only splits the source text and yields one string.
    colValues.add("The scheme used for authentication. Accepted entries are "
        + "NTLM, BASIC, DIGEST, NONE, or NEGOTIATE.");
    colValues.add("String");
    // The values column holds the accepted entries as one comma-separated string; an empty string
    // marks a property with no fixed list.
    colValues.add("NONE,NTLM,BASIC,DIGEST,NEGOTIATE");
    // The default NEGOTIATE is one of the five listed entries.
    colValues.add("NEGOTIATE");
    // Sorting by category puts Authentication first among non-empty categories, because its
    // leading A is the smallest first letter of any category used.
    colValues.add("Authentication");

    colValues.add("Auto Cache");
    colValues.add("The AutoCache property controls automatic caching of data.");
    // The type cell names the kind as Boolean, while the default beside it is still the string
    // false.
    colValues.add("Boolean");
    colValues.add("");
    colValues.add("false");
    colValues.add("Caching");

    colValues.add("Cache Connection");
    colValues.add("The connection string for the cache database.");
    colValues.add("String");
    // Empty values and default cells mean no accepted-value list and no default is published for
    // this property.
    colValues.add("");
    colValues.add("");
    colValues.add("Caching");

    colValues.add("Cache Driver");
    colValues.add("The database driver to be used to cache data.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Caching");

    colValues.add("Cache Location");
    colValues.add("Specifies the path to the cache when caching to a file.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Caching");

    colValues.add("Cache Metadata");
    colValues
        .add("Whether or not to cache the table metadata. The cache will be "
            + "stored in memory unless CacheConnection or CacheLocation are set.");
    colValues.add("Boolean");
    colValues.add("");
    colValues.add("false");
    colValues.add("Caching");

    colValues.add("Company");
    colValues.add("The company to submit queries against. For example, "
        + "'CRONUS Canada, Inc.'.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Authentication");

    colValues.add("Continue On Error");
    colValues
        .add("Whether or not to continue after encountering an error on a batch request.");
    colValues.add("Boolean");
    colValues.add("");
    colValues.add("False");
    // Misc rows sort after Logging and before Proxy, since categories are compared with plain
    // String.compareTo.
    colValues.add("Misc");

    colValues.add("Custom Headers");
    colValues.add("Other headers as determined by the user "
        + "(optional).");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Misc");

    colValues.add("Custom Url Params");
    colValues.add("The custom query string to be included in the request.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Misc");

    colValues.add("Data Format");
    colValues.add("The data format to retrieve data in. Select either "
        + "ATOM or JSON.");
    colValues.add("String");
    // Data Format lists accepted entries but leaves the default cell empty, so no default is
    // reported for it.
    colValues.add("ATOM,JSON");
    colValues.add("");
    colValues.add("Misc");

    colValues.add("Firewall Password");
    colValues
        .add("A password, if authentication is required to connect through a "
            + "firewall.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    // All five firewall rows share one category, so sorting keeps them together in the order
    // Password, Port, Server, Type, User.
    colValues.add("Firewall");

    colValues.add("Firewall Port");
    colValues.add("The TCP port for the firewall FirewallServer "
        + "-- see the description of the FirewallServer option for details.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Firewall");

    colValues.add("Firewall Server");
    colValues.add("Specify a firewall name or IP address to "
        + "authenticate requested connections, if necessary.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Firewall");

    colValues.add("Firewall Type");
    colValues.add("The type of firewall to connect through.");
    colValues.add("String");
    colValues.add("NONE,TUNNEL,SOCKS4,SOCKS5");
    colValues.add("NONE");
    colValues.add("Firewall");

    colValues.add("Firewall User");
    colValues.add("The user name to authenticate with the firewall.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Firewall");

    colValues.add("Kerberos SPN");
    colValues
        .add("The service principal name for the Kerberos domain controller.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Misc");

    colValues.add("Location");
    colValues
        .add("A path to the directory that contains the schema files defining "
            + "tables, views, and stored procedures.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    // Schema is the last category alphabetically, so this row and Tables end the sorted result.
    colValues.add("Schema");

    colValues.add("Logfile");
    colValues.add("A path to the log file.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Logging");

    colValues.add("Max Log File Size");
    colValues
        .add("A string specifying the maximum size in bytes for a log file "
            + "(ex: 10MB).  When the limit is hit, a new log is created in the "
            + "same folder with the date and time appended to the end.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Logging");

    colValues.add("OData Version");
    colValues.add("The version of OData to use. By default the provider will "
        + "attempt to autodetect the version.");
    colValues.add("String");
    // Version strings are kept as text; AUTO is both the default and the first listed entry.
    colValues.add("AUTO,2.0,3.0,4.0");
    colValues.add("AUTO");
    colValues.add("Misc");

    colValues.add("Offline");
    colValues
        .add("Use offline mode to get the data from the cache instead of "
            + "the live source.");
    colValues.add("Boolean");
    colValues.add("");
    colValues.add("false");
    colValues.add("Caching");

    colValues.add("Other");
    colValues.add("The other parameters necessary to connect to a data source, "
        + "such as username and password, when applicable.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    // An empty category sorts ahead of every named category, since the empty string compares less
    // than any non-empty string, so this row lands in the first block of the result.
    colValues.add("");

    colValues.add("Password");
    colValues
        .add("The password used to authenticate to the "
            + "Dynamics NAV server.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Authentication");

    colValues.add("Proxy Auth Scheme");
    colValues
        .add("The proxy server authorization scheme (default: BASIC).");
    colValues.add("String");
    colValues.add("BASIC,DIGEST,NONE,NEGOTIATE,NTLM,PROPRIETARY");
    colValues.add("");
    colValues.add("Proxy");

    colValues.add("Proxy Auto Detect");
    colValues
        .add("This indicates whether to use the default system proxy "
            + "settings or not. Set ProxyAutoDetect to FALSE to use custom "
            + "proxy settings. This  takes precedence over other proxy "
            + "settings.");
    colValues.add("Boolean");
    colValues.add("");
    colValues.add("True");
    // Proxy rows form one category block after Misc and before Schema.
    colValues.add("Proxy");

    colValues.add("Proxy Password");
    colValues.add("A password, if authenticating with a proxy server.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Proxy");

    colValues.add("Proxy Port");
    colValues
        .add("The TCP port for the proxy ProxyServer (default: 80).");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Proxy");

    colValues.add("Proxy Server");
    colValues
        .add("If a proxy server is given, then the HTTP request is sent to "
            + "the proxy instead of the specified server.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Proxy");

    colValues.add("Proxy SSL Type");
    colValues.add("The SSL type to use when connecting to the proxy server "
        + "(default: AUTO).");
    colValues.add("String");
    colValues.add("AUTO,ALWAYS,NEVER,TUNNEL");
    colValues.add("");
    colValues.add("Proxy");

    colValues.add("Proxy User");
    colValues.add("A user name, if authentication is to be used for the proxy.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Proxy");

    colValues.add("Pseudo Columns");
    colValues
        .add("Indicates whether or not to include pseudo columns as columns to "
            + "the table.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    // Pseudo Columns has an empty category too, so it joins the uncategorised block at the top of
    // the sorted rows.
    colValues.add("");

    colValues.add("Query Cache");
    colValues.add("The time duration, in seconds, for which the "
        + "in-memory cached data is reused.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Caching");

    colValues.add("Readonly");
    colValues
        .add("You can use this property to enforce read-only access to "
            + "DynamicsNAV from the provider.");
    colValues.add("Boolean");
    colValues.add("");
    colValues.add("false");
    colValues.add("");

    colValues.add("RTK");
    colValues.add("The runtime key used for licensing.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("");

    colValues.add("Server Instance");
    colValues.add("The instance of the Dynamics NAV server. For "
        + "example, DynamicsNAV71.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Authentication");

    colValues.add("SSL Cert");
    colValues
        .add("The certificate to be accepted from the server when connecting "
            + "using SSL.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("");

    colValues.add("Tables");
    colValues.add("Comma-separated list of tables to be listed. For "
        + "example: Tables=TableA,TableB,TableC.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Schema");

    colValues.add("Tenant");
    colValues.add("Use this value to connect to a specific "
        + "Tenant in a multi-tenant installation of DynamicsNAV.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("");

    colValues.add("Timeout");
    colValues.add("The value in seconds until the timeout error is "
        + "thrown, canceling the operation.");
    colValues.add("String");
    colValues.add("");
    // The default of 60 is kept as the string "60" under type String, not as a number.
    colValues.add("60");
    colValues.add("");

    colValues.add("Url");
    colValues.add("URL to the DynamicsNAV server organization root. For "
        + "example, http://MyServer:7048.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Authentication");

    colValues.add("Use Etags");
    colValues.add("Whether or  not the Dynamics NAV server uses Etags.");
    colValues.add("String");
    colValues.add("");
    colValues.add("True");
    colValues.add("");

    colValues.add("Use Id Url");
    colValues
        .add("Boolean determining if the Id column representing the direct URL "
            + "to a given entity will be displayed.");
    colValues.add("String");
    colValues.add("");
    colValues.add("True");
    colValues.add("");

    colValues.add("User");
    colValues.add("The user who is authenticating to the "
        + "Dynamics NAV server.");
    colValues.add("String");
    colValues.add("");
    colValues.add("");
    colValues.add("Authentication");

    colValues.add("Verbosity");
    colValues
        .add("The verbosity level that determines the amount of detail "
            + "included in the log file.");
    colValues.add("String");
    colValues.add("");
    // Added last, but sorting moves it into the Logging block, ahead of the Misc, Proxy and Schema
    // rows.
    colValues.add("1");
    colValues.add("Logging");

    // Stays null unless the build below succeeds, and that null is what the catch returns.
    MetadataResult result = null;

    try
    {
      // The flat array is split into rows by the column count: 6 columns × 45 properties = 270
      // strings.
      result = MetadataBuilder.build(colValues.toArray(new String[colValues.size()]), columns, null);
    }
    catch (Exception ex)
    {
      // A failure in the build returns null rather than rethrowing, so callers must check for a
      // null ResultSet.
      return result;
    }

    // Collections.sort is stable, so rows that compare as equal keep the order they were added in.
    Collections.sort(result.rows, new Comparator<MetadataRow>() {
      public int compare(MetadataRow r1, MetadataRow r2)
      {
        // Stays 0 if either lookup throws, making such a pair compare equal so the stable sort
        // leaves it in insertion order.
        int result = 0;
        try
        {
          // The category decides first; for example "Caching" sorts before "Firewall" because 'C'
          // is less than 'F', whatever the names are.
          result = r1.getString("Category").compareTo(r2.getString("Category"));
          // Only within the same category is the name compared; String.compareTo is
          // case-sensitive, so "RTK" precedes "Readonly" since 'T' (84) is less than 'e' (101).
          if (result == 0)
            result = r1.getString("Name").compareTo(r2.getString("Name"));
        }
        catch (DataException ex)
        {}

        return result;
      }
    });

    // Returns the sorted rows, the uncategorised ones ahead of Authentication and the other named
    // groups.
    return result;
  }

  /**
   * Created lazily without synchronization, so concurrent first calls may each build the table;
   * every build has the same contents, and a table is published only once it is full.
   */
  private static Hashtable<String, Boolean> SPECIAL_PARAMETERS = null;

  /**
   * Answers whether a field name is one of five reserved words, ignoring case; a null field throws
   * NullPointerException at toLowerCase.
   */
  public static boolean isSpecialParameter(String field)
  {
    if (SPECIAL_PARAMETERS == null)
    {
      Hashtable<String, Boolean> specialParameters = new Hashtable<String, Boolean>();
      // Keys are all lowercase to match the lowercased lookup; the Boolean values are never read,
      // only key presence counts.
      specialParameters.put("transactions", true);
      specialParameters.put("assignedid", true);
      specialParameters.put("orderby", true);
      specialParameters.put("limit", true);
      specialParameters.put("like", true);
      SPECIAL_PARAMETERS = specialParameters;
    }

    // For example "OrderBy" becomes "orderby" and is found, while "order by" is not.
    return SPECIAL_PARAMETERS.containsKey(field.toLowerCase());
  }

  /**
   * Filled on the first call of getOperators with the same unsynchronized null check as the
   * special-parameter table, so concurrent first calls may each build an equal array.
   */
  private static String[] OPERATORS = null;

  /**
   * Returns the shared array itself, so a caller that writes into it changes the operators every
   * later caller sees.
   */
  public static String[] getOperators()
  {
    if (OPERATORS == null)
    {
      // Holds twelve operators: seven comparison symbols, LIKE, the two null tests and the logical
      // AND and OR.
      List<String> operatorsList = new ArrayList<String>();
      operatorsList.add("=");
      operatorsList.add("!=");
      // Both != and <> are kept as separate entries for not-equal.
      operatorsList.add("<>");
      operatorsList.add(">");
      operatorsList.add("<");
      operatorsList.add(">=");
      operatorsList.add("<=");
      operatorsList.add("LIKE");
      operatorsList.add("IS NOT NULL");
      operatorsList.add("IS NULL");
      operatorsList.add("AND");
      operatorsList.add("OR");

      // The array is assigned only after all twelve entries are in the list, so a caller never
      // sees it partly filled.
      OPERATORS = operatorsList.toArray(new String[0]);
    }

    return OPERATORS;
  }
}
