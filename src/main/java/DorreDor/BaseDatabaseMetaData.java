package DorreDor;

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

  static SQLFeatureNotSupportedException no() {
    return new SQLFeatureNotSupportedException("Not supported by this driver.");
  }

  private int version(int part) throws SQLException {
    String[] parts = getDatabaseProductVersion().split("\\.");
    return parts.length > part && parts[part].matches("\\d+") ? Integer.parseInt(parts[part]) : 0;
  }

  public Connection getConnection() throws SQLException { return connection; }
  public String getURL() throws SQLException { return connection.internalConnection.connectionUrl; }
  public String getUserName() throws SQLException { return connection.internalConnection.getProperty("user"); }
  public String getDriverName() throws SQLException { return getDatabaseProductName(); }
  public int getDatabaseMajorVersion() throws SQLException { return version(0); }
  public int getDatabaseMinorVersion() throws SQLException { return version(1); }
  public int getJDBCMajorVersion() throws SQLException { return 4; }
  public int getJDBCMinorVersion() throws SQLException { return 3; }
  public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
  /** The parser quotes identifiers with "", [] or ``; "" is the standard one. */
  public String getIdentifierQuoteString() throws SQLException { return "\""; }
  public String getExtraNameCharacters() throws SQLException { return "#$"; }
  public String getSQLKeywords() throws SQLException { return "DECLARE,EXEC,EXECUTE,LIMIT,OFFSET,TOP"; }
  public String getNumericFunctions() throws SQLException { return "PI"; }
  public String getStringFunctions() throws SQLException { return "ISSPACE"; }
  public String getSystemFunctions() throws SQLException { return ""; }
  public String getTimeDateFunctions() throws SQLException { return ""; }
  /** Names ignore case and are kept as written. */
  public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
  public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
  public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
  public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }
  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
  public boolean supportsTransactions() throws SQLException { return false; }
  public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
  public boolean supportsTransactionIsolationLevel(int a) throws SQLException { return a == Connection.TRANSACTION_NONE; }
  public boolean supportsResultSetType(int a) throws SQLException { return a == ResultSet.TYPE_FORWARD_ONLY; }
  public boolean supportsResultSetConcurrency(int a, int b) throws SQLException { return a == ResultSet.TYPE_FORWARD_ONLY && b == ResultSet.CONCUR_READ_ONLY; }
  public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
  public boolean supportsBatchUpdates() throws SQLException { return true; }
  public boolean supportsMultipleResultSets() throws SQLException { return true; }
  public boolean nullsAreSortedAtStart() throws SQLException { return true; }
  public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
  public boolean nullsAreSortedHigh() throws SQLException { return false; }
  public boolean nullsAreSortedLow() throws SQLException { return false; }
  public <T> T unwrap(Class<T> a) throws SQLException { if (a.isInstance(this)) return a.cast(this); throw new SQLException("Not a wrapper for " + a.getName()); }
  public boolean isWrapperFor(Class<?> a) throws SQLException { return a.isInstance(this); }

  // Schema discovery: the OData helper's entity sets, columns and function imports go here.
  public ResultSet getTables(String a, String b, String c, String[] d) throws SQLException { throw no(); }
  public ResultSet getColumns(String a, String b, String c, String d) throws SQLException { throw no(); }
  public ResultSet getProcedures(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException { throw no(); }
  public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getTableTypes() throws SQLException { throw no(); }
  public ResultSet getSchemas() throws SQLException { throw no(); }
  public ResultSet getSchemas(String a, String b) throws SQLException { throw no(); }
  public ResultSet getCatalogs() throws SQLException { throw no(); }

  public boolean allProceduresAreCallable() throws SQLException { throw no(); }
  public boolean allTablesAreSelectable() throws SQLException { throw no(); }
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw no(); }
  public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw no(); }
  public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw no(); }
  public boolean deletesAreDetected(int a) throws SQLException { throw no(); }
  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw no(); }
  public boolean generatedKeyAlwaysReturned() throws SQLException { throw no(); }
  public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { throw no(); }
  public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException { throw no(); }
  public String getCatalogSeparator() throws SQLException { throw no(); }
  public String getCatalogTerm() throws SQLException { throw no(); }
  public ResultSet getClientInfoProperties() throws SQLException { throw no(); }
  public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException { throw no(); }
  public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException { throw no(); }
  public ResultSet getExportedKeys(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { throw no(); }
  public ResultSet getFunctions(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getImportedKeys(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException { throw no(); }
  public int getMaxBinaryLiteralLength() throws SQLException { throw no(); }
  public int getMaxCatalogNameLength() throws SQLException { throw no(); }
  public int getMaxCharLiteralLength() throws SQLException { throw no(); }
  public int getMaxColumnNameLength() throws SQLException { throw no(); }
  public int getMaxColumnsInGroupBy() throws SQLException { throw no(); }
  public int getMaxColumnsInIndex() throws SQLException { throw no(); }
  public int getMaxColumnsInOrderBy() throws SQLException { throw no(); }
  public int getMaxColumnsInSelect() throws SQLException { throw no(); }
  public int getMaxColumnsInTable() throws SQLException { throw no(); }
  public int getMaxConnections() throws SQLException { throw no(); }
  public int getMaxCursorNameLength() throws SQLException { throw no(); }
  public int getMaxIndexLength() throws SQLException { throw no(); }
  public int getMaxProcedureNameLength() throws SQLException { throw no(); }
  public int getMaxRowSize() throws SQLException { throw no(); }
  public int getMaxSchemaNameLength() throws SQLException { throw no(); }
  public int getMaxStatementLength() throws SQLException { throw no(); }
  public int getMaxStatements() throws SQLException { throw no(); }
  public int getMaxTableNameLength() throws SQLException { throw no(); }
  public int getMaxTablesInSelect() throws SQLException { throw no(); }
  public int getMaxUserNameLength() throws SQLException { throw no(); }
  public String getProcedureTerm() throws SQLException { throw no(); }
  public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { throw no(); }
  public RowIdLifetime getRowIdLifetime() throws SQLException { throw no(); }
  public int getSQLStateType() throws SQLException { throw no(); }
  public String getSchemaTerm() throws SQLException { throw no(); }
  public String getSearchStringEscape() throws SQLException { throw no(); }
  public ResultSet getSuperTables(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException { throw no(); }
  public ResultSet getTypeInfo() throws SQLException { throw no(); }
  public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { throw no(); }
  public ResultSet getVersionColumns(String a, String b, String c) throws SQLException { throw no(); }
  public boolean insertsAreDetected(int a) throws SQLException { throw no(); }
  public boolean isCatalogAtStart() throws SQLException { throw no(); }
  public boolean locatorsUpdateCopy() throws SQLException { throw no(); }
  public boolean nullPlusNonNullIsNull() throws SQLException { throw no(); }
  public boolean othersDeletesAreVisible(int a) throws SQLException { throw no(); }
  public boolean othersInsertsAreVisible(int a) throws SQLException { throw no(); }
  public boolean othersUpdatesAreVisible(int a) throws SQLException { throw no(); }
  public boolean ownDeletesAreVisible(int a) throws SQLException { throw no(); }
  public boolean ownInsertsAreVisible(int a) throws SQLException { throw no(); }
  public boolean ownUpdatesAreVisible(int a) throws SQLException { throw no(); }
  public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw no(); }
  public boolean supportsANSI92FullSQL() throws SQLException { throw no(); }
  public boolean supportsANSI92IntermediateSQL() throws SQLException { throw no(); }
  public boolean supportsAlterTableWithAddColumn() throws SQLException { throw no(); }
  public boolean supportsAlterTableWithDropColumn() throws SQLException { throw no(); }
  public boolean supportsCatalogsInDataManipulation() throws SQLException { throw no(); }
  public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw no(); }
  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw no(); }
  public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw no(); }
  public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw no(); }
  public boolean supportsColumnAliasing() throws SQLException { throw no(); }
  public boolean supportsConvert() throws SQLException { throw no(); }
  public boolean supportsConvert(int a, int b) throws SQLException { throw no(); }
  public boolean supportsCoreSQLGrammar() throws SQLException { throw no(); }
  public boolean supportsCorrelatedSubqueries() throws SQLException { throw no(); }
  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw no(); }
  public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw no(); }
  public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw no(); }
  public boolean supportsExpressionsInOrderBy() throws SQLException { throw no(); }
  public boolean supportsExtendedSQLGrammar() throws SQLException { throw no(); }
  public boolean supportsFullOuterJoins() throws SQLException { throw no(); }
  public boolean supportsGetGeneratedKeys() throws SQLException { throw no(); }
  public boolean supportsGroupBy() throws SQLException { throw no(); }
  public boolean supportsGroupByBeyondSelect() throws SQLException { throw no(); }
  public boolean supportsGroupByUnrelated() throws SQLException { throw no(); }
  public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw no(); }
  public boolean supportsLikeEscapeClause() throws SQLException { throw no(); }
  public boolean supportsLimitedOuterJoins() throws SQLException { throw no(); }
  public boolean supportsMinimumSQLGrammar() throws SQLException { throw no(); }
  public boolean supportsMultipleOpenResults() throws SQLException { throw no(); }
  public boolean supportsMultipleTransactions() throws SQLException { throw no(); }
  public boolean supportsNamedParameters() throws SQLException { throw no(); }
  public boolean supportsNonNullableColumns() throws SQLException { throw no(); }
  public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw no(); }
  public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw no(); }
  public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw no(); }
  public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw no(); }
  public boolean supportsOrderByUnrelated() throws SQLException { throw no(); }
  public boolean supportsOuterJoins() throws SQLException { throw no(); }
  public boolean supportsPositionedDelete() throws SQLException { throw no(); }
  public boolean supportsPositionedUpdate() throws SQLException { throw no(); }
  public boolean supportsResultSetHoldability(int a) throws SQLException { throw no(); }
  public boolean supportsSavepoints() throws SQLException { throw no(); }
  public boolean supportsSchemasInDataManipulation() throws SQLException { throw no(); }
  public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw no(); }
  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw no(); }
  public boolean supportsSchemasInProcedureCalls() throws SQLException { throw no(); }
  public boolean supportsSchemasInTableDefinitions() throws SQLException { throw no(); }
  public boolean supportsSelectForUpdate() throws SQLException { throw no(); }
  public boolean supportsStatementPooling() throws SQLException { throw no(); }
  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw no(); }
  public boolean supportsStoredProcedures() throws SQLException { throw no(); }
  public boolean supportsSubqueriesInComparisons() throws SQLException { throw no(); }
  public boolean supportsSubqueriesInExists() throws SQLException { throw no(); }
  public boolean supportsSubqueriesInIns() throws SQLException { throw no(); }
  public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw no(); }
  public boolean supportsTableCorrelationNames() throws SQLException { throw no(); }
  public boolean supportsUnion() throws SQLException { throw no(); }
  public boolean supportsUnionAll() throws SQLException { throw no(); }
  public boolean updatesAreDetected(int a) throws SQLException { throw no(); }
  public boolean usesLocalFilePerTable() throws SQLException { throw no(); }
  public boolean usesLocalFiles() throws SQLException { throw no(); }
}
