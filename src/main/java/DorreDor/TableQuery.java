package DorreDor;

/**
 * ODataEntityBuilder's name for TableQueryCommand.
 */
public class TableQuery extends TableQueryCommand {
}
