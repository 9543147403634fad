package DorreDor;

/**
 * ODataEntityBuilder's name for SchemaQueryCommand.
 */
public class ColumnsQuery extends SchemaQueryCommand {
}
