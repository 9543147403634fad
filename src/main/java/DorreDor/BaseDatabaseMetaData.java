package DorreDor;

import static DorreDor.MetadataBuilder.no;

import java.sql.*;

/**
 * The metadata every JDBC client reads: the connection, its URL and user, and what the engine
 * supports. The subclass names the product and its versions.
 */
public abstract class BaseDatabaseMetaData implements DatabaseMetaData {
  protected BaseConnection connection;

  protected BaseDatabaseMetaData(BaseConnection connection) {
    this.connection = connection;
  }

  /**
   * For example, "2.5.1" gives major 2 and minor 5. A missing or non-numeric part gives 0, so
   * "3.x" has minor 0. Digits too long for an int make parseInt throw NumberFormatException.
   */
  private int version(int part) throws SQLException {
    String[] parts = getDatabaseProductVersion().split("\\.");
    return parts.length > part && parts[part].matches("\\d+") ? Integer.parseInt(parts[part]) : 0;
  }

  public Connection getConnection() { return connection; }
  /**
   * The URL the core connection was opened with.
   */
  public String getURL() { return connection.internalConnection.connectionUrl; }
  public String getUserName() { return connection.internalConnection.getProperty("user"); }
  /**
   * The driver reports the product name as its own name.
   */
  public String getDriverName() throws SQLException { return getDatabaseProductName(); }
  public int getDatabaseMajorVersion() throws SQLException { return version(0); }
  public int getDatabaseMinorVersion() throws SQLException { return version(1); }
  public boolean isReadOnly() { return connection.isReadOnly(); }
  /** The parser quotes identifiers with "", [] or ``; "" is the standard one. */
  public String getIdentifierQuoteString() { return "\""; }
  /**
   * Comma-separated, as JDBC asks: the words the parser accepts beyond SQL:2003's keywords.
   */
  public String getSQLKeywords() { return "DECLARE,EXEC,EXECUTE,LIMIT,OFFSET,TOP"; }
  public String getNumericFunctions() { return "PI"; }
  public String getStringFunctions() { return "ISSPACE"; }
  /** Names ignore case and are kept as written. */
  public boolean supportsMixedCaseIdentifiers() { return false; }
  public boolean storesMixedCaseIdentifiers() { return true; }
  public boolean storesUpperCaseIdentifiers() { return false; }
  public boolean storesLowerCaseIdentifiers() { return false; }
  /**
   * These match BaseConnection: no transactions, and TRANSACTION_NONE is the only isolation level.
   */
  public boolean supportsTransactions() { return false; }
  public int getDefaultTransactionIsolation() { return Connection.TRANSACTION_NONE; }
  public boolean supportsTransactionIsolationLevel(int level) { return level == Connection.TRANSACTION_NONE; }
  /**
   * Matches checkStatementOptions, which refuses every other type.
   */
  public boolean supportsResultSetType(int type) { return type == ResultSet.TYPE_FORWARD_ONLY; }
  /** Unquoted names may also hold # (temporary tables) and $. */
  public String getExtraNameCharacters() { return "#$"; }

  // Schema discovery: the service's entity sets, columns and function imports (ODataExecutor).
  public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException { return odata().getTables(tablePattern, types); }
  public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) throws SQLException { return odata().getColumns(tablePattern, columnPattern); }
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException { return odata().getProcedures(procedurePattern, false, null); }
  /**
   * The same call as getProcedures; true asks for the parameters of each procedure, filtered by
   * columnPattern.
   */
  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern) throws SQLException { return odata().getProcedures(procedurePattern, true, columnPattern); }
  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { return odata().getPrimaryKeys(table); }
  /**
   * Obtained on every call from ODataExecutor.of, for this connection's core connection.
   */
  private ODataExecutor odata() { return ODataExecutor.of(connection.internalConnection, connection); }
  /**
   * There are no catalogs, schemas or table types to list, consistent with getCatalog and
   * getSchema returning null.
   */
  public ResultSet getTableTypes() { throw no(); }
  public ResultSet getSchemas() { throw no(); }
  public ResultSet getSchemas(String a, String b) { throw no(); }
  public ResultSet getCatalogs() { throw no(); }

  // The other JDBC methods: not supported.
  public boolean allProceduresAreCallable() { throw no(); }
  /**
   * Each of these throws the exception from MetadataBuilder.no(). A tool that probes them gets
   * that exception, not false, 0 or an empty result set.
   */
  public boolean allTablesAreSelectable() { throw no(); }
  public boolean autoCommitFailureClosesAllResultSets() { throw no(); }
  public boolean dataDefinitionCausesTransactionCommit() { throw no(); }
  public boolean dataDefinitionIgnoredInTransactions() { throw no(); }
  public boolean deletesAreDetected(int a) { throw no(); }
  public boolean doesMaxRowSizeIncludeBlobs() { throw no(); }
  public boolean generatedKeyAlwaysReturned() { throw no(); }
  public ResultSet getAttributes(String a, String b, String c, String d) { throw no(); }
  public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) { throw no(); }
  public String getCatalogSeparator() { throw no(); }
  public String getCatalogTerm() { throw no(); }
  public ResultSet getClientInfoProperties() { throw no(); }
  public ResultSet getColumnPrivileges(String a, String b, String c, String d) { throw no(); }
  public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) { throw no(); }
  public ResultSet getExportedKeys(String a, String b, String c) { throw no(); }
  public ResultSet getFunctionColumns(String a, String b, String c, String d) { throw no(); }
  public ResultSet getFunctions(String a, String b, String c) { throw no(); }
  public ResultSet getImportedKeys(String a, String b, String c) { throw no(); }
  public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) { throw no(); }
  /**
   * The JDBC version is not reported; callers get the exception, not a number.
   */
  public int getJDBCMajorVersion() { throw no(); }
  public int getJDBCMinorVersion() { throw no(); }
  public int getMaxBinaryLiteralLength() { throw no(); }
  public int getMaxCatalogNameLength() { throw no(); }
  public int getMaxCharLiteralLength() { throw no(); }
  public int getMaxColumnNameLength() { throw no(); }
  public int getMaxColumnsInGroupBy() { throw no(); }
  public int getMaxColumnsInIndex() { throw no(); }
  public int getMaxColumnsInOrderBy() { throw no(); }
  public int getMaxColumnsInSelect() { throw no(); }
  public int getMaxColumnsInTable() { throw no(); }
  public int getMaxConnections() { throw no(); }
  public int getMaxCursorNameLength() { throw no(); }
  public int getMaxIndexLength() { throw no(); }
  public int getMaxProcedureNameLength() { throw no(); }
  public int getMaxRowSize() { throw no(); }
  public int getMaxSchemaNameLength() { throw no(); }
  public int getMaxStatementLength() { throw no(); }
  public int getMaxStatements() { throw no(); }
  public int getMaxTableNameLength() { throw no(); }
  public int getMaxTablesInSelect() { throw no(); }
  public int getMaxUserNameLength() { throw no(); }
  public String getProcedureTerm() { throw no(); }
  public ResultSet getPseudoColumns(String a, String b, String c, String d) { throw no(); }
  public int getResultSetHoldability() { throw no(); }
  public RowIdLifetime getRowIdLifetime() { throw no(); }
  public int getSQLStateType() { throw no(); }
  public String getSchemaTerm() { throw no(); }
  public String getSearchStringEscape() { throw no(); }
  public ResultSet getSuperTables(String a, String b, String c) { throw no(); }
  public ResultSet getSuperTypes(String a, String b, String c) { throw no(); }
  public String getSystemFunctions() { throw no(); }
  public ResultSet getTablePrivileges(String a, String b, String c) { throw no(); }
  public String getTimeDateFunctions() { throw no(); }
  public ResultSet getTypeInfo() { throw no(); }
  public ResultSet getUDTs(String a, String b, String c, int[] d) { throw no(); }
  public ResultSet getVersionColumns(String a, String b, String c) { throw no(); }
  public boolean insertsAreDetected(int a) { throw no(); }
  public boolean isCatalogAtStart() { throw no(); }
  /**
   * isWrapperFor throws rather than answering false, and unwrap throws as well.
   */
  public boolean isWrapperFor(Class a) { throw no(); }
  public boolean locatorsUpdateCopy() { throw no(); }
  public boolean nullPlusNonNullIsNull() { throw no(); }
  public boolean nullsAreSortedAtEnd() { throw no(); }
  public boolean nullsAreSortedAtStart() { throw no(); }
  public boolean nullsAreSortedHigh() { throw no(); }
  public boolean nullsAreSortedLow() { throw no(); }
  public boolean othersDeletesAreVisible(int a) { throw no(); }
  public boolean othersInsertsAreVisible(int a) { throw no(); }
  public boolean othersUpdatesAreVisible(int a) { throw no(); }
  public boolean ownDeletesAreVisible(int a) { throw no(); }
  public boolean ownInsertsAreVisible(int a) { throw no(); }
  public boolean ownUpdatesAreVisible(int a) { throw no(); }
  public boolean storesLowerCaseQuotedIdentifiers() { throw no(); }
  public boolean storesMixedCaseQuotedIdentifiers() { throw no(); }
  public boolean storesUpperCaseQuotedIdentifiers() { throw no(); }
  public boolean supportsANSI92EntryLevelSQL() { throw no(); }
  public boolean supportsANSI92FullSQL() { throw no(); }
  public boolean supportsANSI92IntermediateSQL() { throw no(); }
  public boolean supportsAlterTableWithAddColumn() { throw no(); }
  public boolean supportsAlterTableWithDropColumn() { throw no(); }
  public boolean supportsBatchUpdates() { throw no(); }
  public boolean supportsCatalogsInDataManipulation() { throw no(); }
  public boolean supportsCatalogsInIndexDefinitions() { throw no(); }
  public boolean supportsCatalogsInPrivilegeDefinitions() { throw no(); }
  public boolean supportsCatalogsInProcedureCalls() { throw no(); }
  public boolean supportsCatalogsInTableDefinitions() { throw no(); }
  public boolean supportsColumnAliasing() { throw no(); }
  public boolean supportsConvert() { throw no(); }
  public boolean supportsConvert(int a, int b) { throw no(); }
  public boolean supportsCoreSQLGrammar() { throw no(); }
  public boolean supportsCorrelatedSubqueries() { throw no(); }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() { throw no(); }
  public boolean supportsDataManipulationTransactionsOnly() { throw no(); }
  public boolean supportsDifferentTableCorrelationNames() { throw no(); }
  public boolean supportsExpressionsInOrderBy() { throw no(); }
  public boolean supportsExtendedSQLGrammar() { throw no(); }
  public boolean supportsFullOuterJoins() { throw no(); }
  public boolean supportsGetGeneratedKeys() { throw no(); }
  public boolean supportsGroupBy() { throw no(); }
  public boolean supportsGroupByBeyondSelect() { throw no(); }
  public boolean supportsGroupByUnrelated() { throw no(); }
  public boolean supportsIntegrityEnhancementFacility() { throw no(); }
  public boolean supportsLikeEscapeClause() { throw no(); }
  public boolean supportsLimitedOuterJoins() { throw no(); }
  public boolean supportsMinimumSQLGrammar() { throw no(); }
  public boolean supportsMixedCaseQuotedIdentifiers() { throw no(); }
  public boolean supportsMultipleOpenResults() { throw no(); }
  public boolean supportsMultipleResultSets() { throw no(); }
  public boolean supportsMultipleTransactions() { throw no(); }
  public boolean supportsNamedParameters() { throw no(); }
  public boolean supportsNonNullableColumns() { throw no(); }
  public boolean supportsOpenCursorsAcrossCommit() { throw no(); }
  public boolean supportsOpenCursorsAcrossRollback() { throw no(); }
  public boolean supportsOpenStatementsAcrossCommit() { throw no(); }
  public boolean supportsOpenStatementsAcrossRollback() { throw no(); }
  public boolean supportsOrderByUnrelated() { throw no(); }
  public boolean supportsOuterJoins() { throw no(); }
  public boolean supportsPositionedDelete() { throw no(); }
  public boolean supportsPositionedUpdate() { throw no(); }
  public boolean supportsResultSetConcurrency(int a, int b) { throw no(); }
  public boolean supportsResultSetHoldability(int a) { throw no(); }
  public boolean supportsSavepoints() { throw no(); }
  public boolean supportsSchemasInDataManipulation() { throw no(); }
  public boolean supportsSchemasInIndexDefinitions() { throw no(); }
  public boolean supportsSchemasInPrivilegeDefinitions() { throw no(); }
  public boolean supportsSchemasInProcedureCalls() { throw no(); }
  public boolean supportsSchemasInTableDefinitions() { throw no(); }
  public boolean supportsSelectForUpdate() { throw no(); }
  public boolean supportsStatementPooling() { throw no(); }
  public boolean supportsStoredFunctionsUsingCallSyntax() { throw no(); }
  public boolean supportsStoredProcedures() { throw no(); }
  public boolean supportsSubqueriesInComparisons() { throw no(); }
  public boolean supportsSubqueriesInExists() { throw no(); }
  public boolean supportsSubqueriesInIns() { throw no(); }
  public boolean supportsSubqueriesInQuantifieds() { throw no(); }
  public boolean supportsTableCorrelationNames() { throw no(); }
  public boolean supportsUnion() { throw no(); }
  public boolean supportsUnionAll() { throw no(); }
  public <T> T unwrap(Class<T> a) { throw no(); }
  public boolean updatesAreDetected(int a) { throw no(); }
  public boolean usesLocalFilePerTable() { throw no(); }
  public boolean usesLocalFiles() { throw no(); }
}
