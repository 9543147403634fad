package DorreDor;

/** Base of the MySQL protocol handler: the authentication plugin names and the default packet limit. */
abstract class ProtocolBase {
  /**
   * These are the plugin names exchanged with the client and must match exactly.
   */
  public static final String SERVER_AUTH_PLUGIN = "mysql_native_password";
  public static final String CLEARTEXT_AUTH_PLUGIN = "mysql_clear_password";
  public static final String SECONDARY_AUTH_PLUGIN = "mysql_old_password";
  public static final String TERTIARY_AUTH_PLUGIN = "sha256_password";
  public static final String QUATERNARY_AUTH_PLUGIN = "caching_sha2_password";
  /** 16 MB, the largest payload of one MySQL packet. */
  public static final long DEFAULT_MAX_PACKET_SIZE = 0xFFFFFFL;
}
