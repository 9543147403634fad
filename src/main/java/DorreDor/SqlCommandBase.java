package DorreDor;

/**
 * Base of the commands that run an SQL statement kind of their own (StoredProcedureCommand).
 */
public class SqlCommandBase {
}
