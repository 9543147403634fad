package DorreDor;

/** The name and version the remoting server gives its clients. */
public class ServerInfo {
  /** MySQL 5.7 protocol level, then the driver's version. */
  public static final String VERSION = "5.7.0-DynamicsNAV-15.0.5815";
  /**
   * Also given to clients as the version_comment session variable.
   */
  public static final String PRODUCT_NAME = "DynamicsNAV MySQL remoting server";
}
