/*
 * Command that runs a stored procedure by handing itself, the context and the context's connection
 * input to StoredProcedureRunner.
 */
package DorreDor;

public class StoredProcedureCommand extends SqlCommandBase implements RequestHandler {
   public String getInfo() {
      // Returns fixed metadata that describes the connection, procedure and parameter inputs and
      // the wildcard result output.
      return "<rsb:info desc='Execute a stored procedure.'><input name='connection' desc='The connection string to connect to the data source. This syntax of the connection string is same as the SQL syntax.' req='true' source='provider_conn'/><input name='param:*' desc='The parameters for the Query. It is not recommended to use this style of input for Java editions.'/> \r\n<input name='paramname#'  desc='The name of the parameter.'/> \r\n<input name='paramvalue#' desc='The value of the parameter.'/> \r\n<input name='paramtype#'  desc='The type of the parameter.'/><input name='procedure' desc='The name of the procedure to be executed.' req='true'/><output name='*' desc='The results returned by the stored procedure.'/></rsb:info>";
   }

   public void execute(ProcessContext context) throws DataException {
      StoredProcedureRunner.run(this, context, context.get("connection"));
   }
}
