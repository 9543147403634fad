package DorreDor;

/**
 * The context a statement runs in. As the MySQL server's session it holds the server, catalog,
 * database, schema, user, session variables, permissions and properties of one client.
 */
public class ExecutionContext {
  private Object server;
  private Object catalog;
  private String database;
  private String schema;
  private Object user;
  private Object variables;
  private Object permissions;
  private Object properties;

  public ExecutionContext(Object server, Object catalog, String database, String schema, Object user,
      Object variables, Object permissions, Object properties) {
    this.server = server;
    this.catalog = catalog;
    this.database = database;
    this.schema = schema;
    this.user = user;
    this.variables = variables;
    this.permissions = permissions;
    this.properties = properties;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }
}
