/*
 * Sends updates to an OData service. When the query settings carry no UPDATESELECT, it updates one
 * record built from the inputs; otherwise it updates every row of a temporary table in a single
 * multipart batch. Both paths first run a schema query to learn each column's type, key flag and
 * internal name. This operation is passed as the receiver, so returned rows collect in the shared
 * tables vector through addRow, and tables is cleared before each context.execute call. The bulk
 * path writes one PATCH or MERGE changeset part per row, posts the batch, records per-row outcomes
 * in LastResultInfo#TEMP, then drops the temp table.
 */
package DorreDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class ODataBulkUpdate extends BaseOperation implements Operation, Describable
{

    public void execute(ExecutionContext context) throws DataException
    {
        // Must run first, since every later step reads properties, inputs or tables.
        initialize(context);
        ServiceConfig _serviceConfig = (ServiceConfig)context.lookup("language.service");

        MetadataRow _connection = _serviceConfig.getRow("_connection");
        MetadataRow _query = _serviceConfig.getRow("_query");

        // Both flags default to true. useIdUrl keys results by an Id built from the key predicate,
        // and useEtags adds If-Match headers; in the single path they also keep id and etag
        // columns out of the sent properties.
        boolean useIdUrl = StringUtil.toBoolean(_connection.get("useidurl"), true);
        boolean useEtags = StringUtil.toBoolean(_connection.get("useetags"), true);

        // Optional; only the bulk path uses it, as a company URL parameter.
        String company = properties.get("company");

        String updateSelect = _query.get("UPDATESELECT");
        // A missing or empty UPDATESELECT selects the single-record path.
        if (StringUtil.isNullOrEmpty(updateSelect))
        {
            // Doing a normal, single record update.

            // Build the url for the id.
            properties.put("query:table", _query.get("table"));
            properties.put("connectionobject", _connection.get("connectionobject"));
            tables.clear();

            // The schema rows for the table arrive in tables through addRow.
            context.execute(new SchemaQueryCommand(), properties, this);

            for (int i=0; i<tables.size(); i++)
            {
                RowData row = (RowData)tables.elementAt(i);
                // Only the first schema row supplies the entity name and namespace, and only when
                // both are non-empty, so a half-filled pair is never stored.
                if (i == 0 && (! StringUtil.isNullOrEmpty(row.getValue("entityname"))) && (! StringUtil.isNullOrEmpty(row.getValue("schemanamespace"))))
                {
                    properties.put("entityname", row.getValue("entityname"));
                    properties.put("schemanamespace", row.getValue("schemanamespace"));
                }
                // The data source type wins; otherwise the system type goes through toEdmType. A
                // collection column then gets wrapped, so a type of Edm.String becomes
                // #Collection(Edm.String).
                String dataType = row.getValue("other:datasourcedatatype");
                if (StringUtil.isNullOrEmpty(dataType))
                    dataType = toEdmType(row.getValue("systemdatatype"));

                String targetColumnName = row.getValue("other:int_columnname");
                boolean isCollection = false;
                if (! StringUtil.isNullOrEmpty(row.getValue("other:iscollection")))
                    isCollection = StringUtil.toBoolean(row.getValue("other:iscollection"), false);
                if (isCollection)
                    dataType = "#Collection(" + dataType + ")";

                // Columns whose internal name carries the reserved prefix tested here are never
                // sent.
                if (StringUtil.isNullOrEmpty(targetColumnName) || (! targetColumnName.startsWith("RSSBus.")))
                {
                    if (StringUtil.isNullOrEmpty(targetColumnName))
                    {
                        // With no internal name the plain column name is used, and id or etag (any
                        // case) is skipped when its flag is on.
                        targetColumnName = row.getValue("columnname");
                        if ((targetColumnName.toLowerCase().equals("id") && useIdUrl) || (targetColumnName.toLowerCase().equals("etag") && useEtags))
                            continue;
                    }
                    // Only columns with a non-null input are sent. The input is looked up by
                    // column name, while the sent name may be the internal name.
                    if (inputs.get(row.getValue("columnname")) != null)
                    {
                        properties.put("propertyname#", targetColumnName);
                        properties.put("propertyvalue#", inputs.get(row.getValue("columnname")));
                        properties.put("propertytype#", dataType);
                    }
                }
            }
            properties.put("entityset", _query.get("table"));
            // Built after entityset and the property keys are set, because buildEntityUrl is
            // handed the same properties.
            properties.put("id", buildEntityUrl(false, properties));

            detectODataVersion(properties);

            // Execute the post.
            tables.clear();
            // Rows returned by this command form the operation's result set.
            context.execute(new EntityFetchCommand(), properties, this);

            // The entity read back gives its id as entry:id; a service that leaves it out gets the
            // id input, so the result row still has the Id the caller named.
            if (useIdUrl && tables.size() > 0 && StringUtil.isNullOrEmpty(((RowData)tables.elementAt(0)).getValue("entry:id")))
                // Return the ID provided if it is missing.
                ((RowData)tables.elementAt(0)).setValue("entry:id", inputs.get("id"));

            // Add the row(s) to the table for the result set.
            addAllRows();
        }
        else
        {
            // A random UUID keeps the batch boundary from clashing with body text; the changeset
            // boundary nested inside it gets its own UUID.
            String batchid = UUID.randomUUID().toString();
            StringBuilder updateData = new StringBuilder();
            updateData.append("--batch_" + batchid + "\r\n");
            String changesetid = UUID.randomUUID().toString();
            updateData.append("Content-Type: multipart/mixed; boundary=changeset_" + changesetid + "\r\n\r\n");

            // (SELECT... FROM #TEMP_name_#) -> entityset

            String tempTable = "";
            // Takes everything after the first " FROM ", so "SELECT * FROM [Orders#TEMP]" gives
            // "[Orders#TEMP]". The test needs " FROM " past position 0.
            if (updateSelect.indexOf(" FROM ") > 0)
                tempTable = updateSelect.substring(updateSelect.indexOf(" FROM ") + 6);

            // What if temp_table is malformed?
            if (tempTable.equals(""))
                throw ErrorFactory.create("Update", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);

            String dbUpdateTable = "";
            // Drops the first and last character, so "[Orders#TEMP]" becomes "Orders#TEMP". The
            // name must then contain '#', or the substring below throws.
            String insertTableName = tempTable.substring(1, tempTable.length()-1);

            // The label is the text before the first '#', here "Orders", and is used to find the
            // real table.
            String tableLabel = insertTableName.substring(0, insertTableName.indexOf("#"));

            String baseURL = _connection.get("url");
            String ODATA_SERVICE_ENDPOINT = "/";
            if (baseURL.indexOf("/") > 0)
            {
                ODATA_SERVICE_ENDPOINT = baseURL.substring(baseURL.indexOf("/"));
                baseURL = baseURL.substring(0, baseURL.indexOf("/") - 1);
            }

            // Look up the table that matches the temp table's label.
            properties.put("tablename", tableLabel);
            properties.put("connectionobject", ConnectionUtils.getConnectionObject(context));
            tables.clear();
            // The first matching table row decides both the target table name and its href.
            context.execute(new TableQueryCommand(), properties, this);

            // Fail if no matching table was returned.
            if (tables.size() == 0)
                throw ErrorFactory.create("Update", "Unable to find a table that matches {0}.", new Object[]{properties.get("tablename")});

            dbUpdateTable = ((RowData)tables.elementAt(0)).getValue("tablename");

            String href = ((RowData)tables.elementAt(0)).getValue("tablehref");
            String host = href.substring(href.indexOf("://") + 3);
            if (host.indexOf("/") > -1)
                host = host.substring(0, host.indexOf("/"));

            // Now, extract keys and properties for each column in the table selection.
            String schemaNamespace = "";
            String entityName = "";
            // updatedKeyColumns maps internal name to column name for key columns only; columnLUT
            // maps lowercased column name to its ColumnInfo.
            Hashtable updatedKeyColumns = new Hashtable();
            Hashtable columnLUT = new Hashtable();

            // Now, lookup the table definition.
            properties.put("query:table", dbUpdateTable);
            properties.put("connectionobject", ConnectionUtils.getConnectionObject(context));
            tables.clear();
            // This schema query must return at least one row, since the first row is read directly
            // below.
            context.execute(new SchemaQueryCommand(), properties, this);

            // Save off the schemanamespace and entityname.  We'll need it to build the metadata for the post.
            schemaNamespace = ((RowData)tables.elementAt(0)).getValue("schemanamespace");
            // The version starts at 3.0 and can come from a numeric odataversion setting before
            // the loop runs.
            entityName = ((RowData)tables.elementAt(0)).getValue("entityname");
            double odataVersion = 3.0;
            if (! StringUtil.isNullOrEmpty(_connection.get("odataversion")) && StringUtil.isNumeric(_connection.get("odataversion")))
                odataVersion = StringUtil.toDouble(_connection.get("odataversion"), 3.0);

            // Add custom parameters
            if (!StringUtil.isNullOrEmpty(company))
                properties.put("customurlparams", "company=" + company.replace(" ", "%20"));

            // Collect the column metadata and the key columns.
            for (int j=0; j<tables.size(); j++)
            {
                RowData row = (RowData)tables.elementAt(j);
                ColumnInfo columnInfo = new ColumnInfo();

                columnInfo.columnName = row.getValue("columnname");
                columnInfo.internalName = row.getValue("other:int_ColumnName");
                // The detected version from the first schema row overrides the configured
                // odataversion; when missing or not numeric it falls back to 4.0.
                if (j == 0)
                    odataVersion = StringUtil.toDouble(row.getValue("detected_odata_version"), 4.0);

                // Prefixed internal names are left out of both lookup tables; the internal name
                // must be non-null here.
                if (! columnInfo.internalName.startsWith("RSSBus."))
                {
                    columnInfo.systemDataType = row.getValue("SystemDataType");
                    columnInfo.dataSourceDataType = row.getValue("other:DataSourceDataType");
                    columnInfo.schemaNamespace = row.getValue("SchemaNamespace");
                    boolean isKey = StringUtil.toBoolean(row.getValue("iskey"), false);

                    if ((!StringUtil.isNullOrEmpty(row.getValue("other:iscollection"))))
                        columnInfo.isCollection = StringUtil.toBoolean(row.getValue("other:iscollection"), false);

                    columnInfo.isKey = isKey;
                    if (isKey)
                        updatedKeyColumns.put(columnInfo.internalName, columnInfo.columnName);

                    // Column names are lowercased as keys, so lookups must lowercase too.
                    columnLUT.put(columnInfo.columnName.toLowerCase(), columnInfo);

                }
            }

            String accepts = "application/atom+xml";
            // JSON is chosen only for a JSON data format at version 4.0 or above; JSON with
            // version 3.0 still sends Atom.
            if ((! StringUtil.isNullOrEmpty(_connection.get("dataformat"))) && (_connection.get("dataformat").toUpperCase().equals("JSON")) && odataVersion >= 4.0)
            {
                accepts = "application/json";
            }

            // Holds one key map per row sent, in the same order as the changeset parts, so batch
            // results can be paired with them by index.
            Vector keys = new Vector();

            // Get the rows to process.  Pull them up as needed.
            executeRequest(updateSelect, true, this, true);

            if (tables.size() > 0)
            {
                // The first row's column list serves as the column set for every row.
                Vector columnMetadata = ((RowData) tables.get(0)).getKeys("*");
                for (int i = 0; i < tables.size(); i++)
                {
                    RowData currentRow = (RowData) tables.elementAt(i);
                    String etag = currentRow.getValue("etag");

                    // The key predicate is both the request target and, in Id mode, the recorded
                    // Id.
                    String setPredicate = buildKeyPredicate(columnLUT, currentRow, href, odataVersion);

                    updateData.append("--changeset_" + changesetid + "\r\n");
                    updateData.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n");
                    // Version 4.0 or above sends PATCH, lower sends MERGE, and the x-http-method
                    // header below repeats the same verb.
                    updateData.append((odataVersion >= 4.0 ? "PATCH " : "MERGE ") + setPredicate + " HTTP/1.1\r\n");
                    updateData.append("Host: " + host + "\r\n");
                    updateData.append("Accept-Encoding: gzip, deflate\r\n");
                    updateData.append("Content-Type: " + accepts + "\r\n");
                    // Content-IDs are 1-based, so the first row's part is Content-ID 1.
                    updateData.append("Content-ID: " + (i + 1) + "\r\n");
                    if (accepts.equals("application/atom+xml"))
                        updateData.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n");
                    else
                        updateData.append("accept: application/json\r\n");

                    // A row's own etag makes the update conditional on that version; "*" matches
                    // any current version.
                    if (useEtags)
                    {
                        if (!StringUtil.isNullOrEmpty(etag))
                            updateData.append("If-Match: " + etag + "\r\n");
                        else
                            updateData.append("If-Match: *\r\n");
                    }
                    updateData.append( (odataVersion >= 4.0 ? "x-http-method: PATCH\r\n\r\n" : "x-http-method: MERGE\r\n\r\n"));

                    if (useIdUrl)
                    {
                        // In Id mode the single key is the predicate string under "Id".
                        Hashtable keyHT = new Hashtable();
                        keyHT.put("Id", setPredicate);
                        keys.add(keyHT);
                    }
                    else
                    {
                        Hashtable keyHT = new Hashtable();

                        // Otherwise the map holds each key column's value from the row, keyed by
                        // column name.
                        Enumeration keyEnum = updatedKeyColumns.keys();
                        while (keyEnum.hasMoreElements())
                        {
                            String key = (String)updatedKeyColumns.get((String)keyEnum.nextElement());
                            keyHT.put(key, currentRow.getValue(key));
                        }
                        keys.add(keyHT);
                    }

                    Vector entryFields = new Vector();
                    Hashtable complexFields = new Hashtable();
                    // Fills the plain and complex field collections from the row, which the entry
                    // builders then serialize.
                    mapRecordFields(entryFields, complexFields, currentRow, columnMetadata, columnLUT);

                    String entry = "";
                    if (accepts.equals("application/atom+xml"))
                        entry = buildXmlEntry(entryFields, complexFields, odataVersion, schemaNamespace, entityName, setPredicate);
                    else
                        entry = buildJsonEntry(entryFields, complexFields, odataVersion, schemaNamespace, entityName, setPredicate);
                    // Each part body is followed by a blank line before the next boundary.
                    updateData.append(entry + "\r\n\r\n");
                }
            }
            // A trailing "--" closes first the changeset and then the batch.
            updateData.append("--changeset_" + changesetid + "--\r\n\r\n");
            updateData.append("--batch_" + batchid + "--\r\n");

            properties.put("batchid", batchid);
            properties.put("postdata", updateData.toString());
            properties.put("continueonerror", _connection.get("continueonerror"));
            detectODataVersion(properties);
            tables.clear();

            // The batch response rows land in tables and are matched to keys by position below.
            context.execute(new BatchPostCommand(), properties, this);

            // Create the LastResultInfo table with the temp#.
            executeRequest("DROP TABLE LastResultInfo#TEMP", false, null, false);

            String cl = "";
            String sql = "";
            if (useIdUrl)
                sql = "CREATE TABLE LastResultInfo#TEMP (Id VARCHAR(30), Success Boolean, ErrorStatusCode Integer, ErrorMessage VARCHAR(2000))";
            else
            {
                // Each key column becomes a VARCHAR(255) column, so key columns ID and Region give
                // "ID VARCHAR(255), Region VARCHAR(255), Success Boolean, ...".
                Enumeration keyEnum = updatedKeyColumns.keys();
                while (keyEnum.hasMoreElements())
                {
                    if (cl.length() > 0)
                        cl += ", ";
                    String key = (String)updatedKeyColumns.get((String)keyEnum.nextElement());
                    cl += key + " VARCHAR(255)";
                }

                cl += ", Success Boolean, ErrorStatusCode Integer, ErrorMessage VARCHAR(2000)";
                sql = "CREATE TABLE LastResultInfo#TEMP (" + cl + ")";
            }
            // Recreated fresh after the drop above, so only this run's outcomes are kept.
            executeRequest(sql, false, null, false);

            cl = "";

            // Now, insert rows based on the result of the last call.
            String fields = "";
            // Pairs as many rows as both lists allow: with 5 parts sent and 3 result rows, only 3
            // outcomes are inserted.
            int counter = tables.size() > keys.size() ? keys.size() : tables.size();
            for (int i=0; i<counter; i++)
            {
                cl = "";
                fields = "";
                Hashtable keysHT = (Hashtable)keys.elementAt(i);
                RowData row = (RowData)tables.get(i);

                if (useIdUrl)
                {
                    String keyValue = escapeQuotes((String)keysHT.get("Id"));
                    String errorMsg = escapeQuotes(row.getValue("error_message"));
                    // Success means an empty error message; ErrorStatusCode is left unset.
                    boolean isSuccess = StringUtil.isNullOrEmpty(errorMsg);

                    // The booleans are written as quoted 'true' or 'false' text.
                    sql = "INSERT INTO LastResultInfo#TEMP (Id, Success, ErrorMessage) VALUES ('" + keyValue + "', '" + isSuccess + "', '" + errorMsg + "')";
                }
                else
                {
                    // Go through the keysHT
                    StringBuilder valuesBuffer = new StringBuilder();
                    StringBuilder clBuffer = new StringBuilder();
                    clBuffer.append("Success, ErrorMessage");
                    // Columns and values begin in step with Success and ErrorMessage, then grow
                    // together.
                    valuesBuffer.append("'" + StringUtil.isNullOrEmpty(row.getValue("error_message")) + "', '" + escapeQuotes(row.getValue("error_message")) + "'");

                    Enumeration keyEnum = updatedKeyColumns.keys();
                    String vaLine = "";
                    String clLine = "";
                    while (keyEnum.hasMoreElements())
                    {
                        vaLine = ", ";
                        clLine = ", ";
                        // Each key's column name and value are appended in the same iteration, so
                        // their order always matches.
                        String key = (String)updatedKeyColumns.get((String)keyEnum.nextElement());
                        String keyValue = escapeQuotes((String)keysHT.get(key));
                        vaLine += "'" + keyValue + "'";
                        clLine += key;

                        valuesBuffer.append(vaLine);
                        clBuffer.append(clLine);
                    }
                    cl += clBuffer.toString();
                    fields += valuesBuffer.toString();
                    sql = "INSERT INTO LastResultInfo#TEMP (" + cl + ") VALUES (" + fields + ")";
                }
                // One insert runs per paired result row.
                executeRequest(sql, true, null, false);
            }

            // The temp table is dropped only after all outcome rows are written.
            executeRequest("DROP TABLE " + tempTable, false, this, false);
        }
    }

    @Override
    public String getInfo()
    {
        // Builds an info fragment that declares any input, an id output and any other outputs.
        StringBuffer info = new StringBuffer();
        info.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
        info.append("<input name='*'               desc='Inputs may vary for various operations.' />");
        info.append("<output name='id'             desc='Id of the returned entity.' />");
        info.append("<output name='*'              desc='Entities may be returned with many values.' />");
        info.append("</rsb:info>");

        return info.toString();
    }

    @Override
    public void addRow(MetadataRow row) throws DataException
    {
        // Unwraps the record and appends it to tables; this is how rows from commands run with
        // this operation as receiver are collected.
        RowData r = ((RecordWrapper)row).getRecord();
        tables.add(r);
    }
}
