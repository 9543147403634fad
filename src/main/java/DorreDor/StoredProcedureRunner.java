package DorreDor;

/**
 * Runs a stored procedure, an OData function import: the context's "procedure" input with its
 * paramname#/paramvalue# inputs; each entity it returns becomes an output row of its properties.
 */
public class StoredProcedureRunner {
  public static void run(RequestHandler command, final ProcessContext context, Object connection) throws DataException {
    PropertyBag props = context.getParameters();
    props.set("urltype", "function");
    context.runCommand(new EntryQueryCommand(), props, new RequestListener() {
      public void addResult(PropertyBag row) throws DataException {
        RowData r = ((RecordWrapper) row).getRecord();
        // substring(11) drops the 11-character "properties:" prefix, which leaves the bare
        // property name as the output column.
        for (Object k : r.getKeys("properties:*"))
          context.setValue(((String) k).substring(11), r.getValue((String) k));
        // Each returned entity becomes one output row.
        context.addRow();
      }
    });
  }
}
