package DorreDor;

/** A statement that names the database it reads, or needs the session's. */
public interface DatabaseAwareStatement {
  /** The database the statement names, null when it names none. */
  String getDatabase();

  /** True when the statement cannot run without a database. */
  boolean requiresDatabase();
}
