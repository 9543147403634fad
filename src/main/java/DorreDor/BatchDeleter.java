/*
 * Deletes records from an OData service, either one entity at a time or in bulk. With no
 * DELETESELECT statement in the query section it deletes a single entity through
 * SimpleDeleteCommand. Otherwise it finds the temporary table named in that statement, reads that
 * table's metadata and columns, and runs the select. It then posts one multipart batch with a
 * DELETE part per selected row, writes each row's outcome into a LastResultInfo#TEMP table and
 * drops the temporary table. Each command step clears and refills the shared tables vector through
 * addRow, so each step must read tables before the next command runs.
 */
package DorreDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class BatchDeleter extends BaseOperation implements Operation, Describable {

  public void execute(ExecutionContext ctx) throws DataException {
    initialize(ctx);
    ServiceConfig serviceConfig = (ServiceConfig)ctx.getService("language.service");
    MetadataRow query = serviceConfig.getSection("_query");
    MetadataRow connection = serviceConfig.getSection("_connection");
    // ETags are sent unless the connection sets useetags to a false value; an absent value counts
    // as true.
    boolean useETags = StringUtil.toBoolean(connection.get("useetags"), true);
    String company = this.properties.get("company");
     
    // check if there is none temp table used
    String deleteSelectStatement = query.get("DELETESELECT");
    // A null or empty DELETESELECT means a plain single-entity delete; any non-empty statement
    // takes the batch path below.
    if (StringUtil.isNullOrEmpty(deleteSelectStatement)) 
    {
      String entityUrl = buildEntityUrl(false, this.properties);
      this.properties.set("id", entityUrl);
      this.properties.set("entityset", query.get("table"));
      detectODataVersion(this.properties);
      this.tables.clear();
      // tables is cleared first so the rows this delete delivers are not mixed with earlier
      // results; the entity URL is then stored on the context and pushed as the output id.
      ctx.execute(new SimpleDeleteCommand(), this.properties, this);
      ctx.set("id", entityUrl);
      ctx.push();
    } else {

      // With useidurl (default true) each deleted row is recorded by its key-predicate URL;
      // otherwise it is recorded by its key column values, and the result table gets one column
      // per key.
      boolean useIdUrl = StringUtil.toBoolean(connection.get("useidurl"), true);

      // Random UUIDs serve as the batch and changeset boundaries; the same ids close the changeset
      // and the batch at the end.
      String batchId = UUID.randomUUID().toString();
      StringBuilder postData = new StringBuilder();
      postData.append("--batch_" + batchId + "\r\n");
      String changeBoundary = UUID.randomUUID().toString();
      postData.append("Content-Type: multipart/mixed; boundary=changeset_" + changeBoundary + "\r\n\r\n");

      // find temp table
      String tempTable = "";
      // The table name is everything after the first " FROM ", so the statement must end with it;
      // a statement without " FROM " leaves tempTable empty and raises the error below.
      if (deleteSelectStatement.indexOf(" FROM ") > 0) {
        tempTable = deleteSelectStatement.substring(deleteSelectStatement.indexOf(" FROM ") + 6);
      }
      if (tempTable.equals("")) {
        throw ErrorFactory.create("Delete", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);
      }
      // Drops the first and last character and keeps the text before '#', so [Orders#TEMP] becomes
      // Orders; a name without '#' makes substring throw.
      String tempTableName = tempTable.substring(1, tempTable.length() - 1);
      tempTableName = tempTableName.substring(0, tempTableName.indexOf("#"));
      String u = connection.get("url");

      String serviceDocument = "/";
      if (u.indexOf("/") > 0) {
        u.substring(u.indexOf("/"));
        u.substring(0, u.indexOf("/") - 1);
      }

      this.properties.set("tablename", tempTableName);
      this.properties.set("connectionobject", ConnectionUtils.getConnectionObject(ctx));

      // Only the first table the query returns is used; no rows at all raises the error below.
      this.tables.clear();    
      ctx.execute(new TableQueryCommand(), this.properties, this);
      if (this.tables.size() == 0) {
        throw ErrorFactory.create("Delete", "Unable to find a table that matches {0}.", new Object[] {
          ctx.get("tablename") });
      }
      String tablenameFound = ((RowData)this.tables.elementAt(0)).getValue("tablename");
      String tableHref = ((RowData)this.tables.elementAt(0)).getValue("tablehref");
      // host is the text between "://" and the next '/', and it is sent as the Host header of
      // every DELETE part.
      String host = tableHref.substring(tableHref.indexOf("://") + 3);
      if (host.indexOf("/") > -1) {
        host = host.substring(0, host.indexOf("/"));
      }

      String entityContainer = "";
      String entitySetName = "";

      Hashtable colsByName = new Hashtable();
      Hashtable keyCols = new Hashtable();
      this.properties.set("query:table", tablenameFound);
      this.properties.set("connectionobject", ConnectionUtils.getConnectionObject(ctx));
      this.tables.clear();    
      // The schema query refills tables with one row per column of the found table; row 0 also
      // carries the schema namespace and entity name.
      ctx.execute(new SchemaQueryCommand(), this.properties, this);
      entityContainer = ((RowData)this.tables.elementAt(0)).getValue("schemanamespace");
      entitySetName = ((RowData)this.tables.elementAt(0)).getValue("entityname");

      // The connection's odataversion is used only when it is numeric, and the loop below
      // overwrites it with row 0's detected version whenever row 0 is not an internal column.
      double odataVersion = 3.0D;
      if (!StringUtil.isNullOrEmpty(connection.get("odataversion")) && StringUtil.isNumeric(connection.get("odataversion"))) {
        odataVersion = StringUtil.toDouble(connection.get("odataversion"), 3.0D);
      }

      if (!StringUtil.isNullOrEmpty(company)) {
        this.properties.set("customurlparams", "company=" + company.replace(" ", "%20"));
      }

      // Internal columns, recognised by their internal-name prefix, are left out of both maps.
      // keyCols maps internal name to column name, and colsByName maps the lowercased column name
      // to its ColumnInfo, which buildKeyPredicate uses to form each row's URL.
      for (int i = 0; i < this.tables.size(); i++) {
        RowData r = (RowData)this.tables.elementAt(i);
        ColumnInfo ci = new ColumnInfo();
        ci.name = r.getValue("columnname");
        ci.internalName = r.getValue("other:int_ColumnName");

        if (!ci.internalName.startsWith("RSSBus.")) {
          ci.systemDataType = r.getValue("SystemDataType");
          ci.dataSourceDataType = r.getValue("other:DataSourceDataType");
          ci.schemaNamespace = r.getValue("SchemaNamespace");

          ci.isKey = StringUtil.toBoolean(r.getValue("iskey"), false);
          if (ci.isKey) {
            keyCols.put(ci.internalName, ci.name);
          }

          colsByName.put(ci.name.toLowerCase(), ci);

          if (i == 0) {
            odataVersion = StringUtil.toDouble(r.getValue("detected_odata_version"), 3.0D);
          }
        }
      }

      Vector keyValues = new Vector();

      // Each row this select yields becomes one DELETE part below.
      executeRequest(deleteSelectStatement, true, this, true);

      if (this.tables.size() > 0) {

        for (int i = 0; i < this.tables.size(); i++) {
          RowData row = (RowData)this.tables.elementAt(i);
          String eTag = row.getValue("etag");

          // Content-ID counts from 1, so part n belongs to row n-1; If-Match carries the row's
          // etag, or * when the row has none, and is left out when ETags are off.
          String id = buildKeyPredicate(colsByName, row, tableHref, odataVersion);
          postData.append("--changeset_" + changeBoundary + "\r\n");
          postData.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n");
          postData.append("DELETE " + id + " HTTP/1.1\r\nHost: " + host + "\r\nAccept-Encoding: gzip, deflate\r\nContent-Type: application/http\r\nContent-ID: " + (
            i + 1) + "\r\n");
          if (useETags) {
            postData.append(!StringUtil.isNullOrEmpty(eTag) ? "If-Match: " + eTag + "\r\n" : "If-Match: *\r\n");
          }
          postData.append("x-http-method: DELETE\r\n\r\n");
          // keyValues gets exactly one entry per row, in row order, so its index lines up with the
          // result rows read after the batch post.
          if (useIdUrl) {
            Hashtable h = new Hashtable();
            h.put("Id", id);
            keyValues.add(h);
          } else {
            Hashtable h = new Hashtable();
            Enumeration e = keyCols.keys();
            while (e.hasMoreElements()) {
              String key = (String)keyCols.get((String)e.nextElement());
              h.put(key, row.getValue(key));
            }
            keyValues.add(h);
          }
          postData.append("\r\n\r\n");
        }
      }
      // The changeset is closed even when no rows were selected, which gives a batch with an empty
      // changeset.
      postData.append("--changeset_" + changeBoundary + "--\r\n\r\n");
      postData.append("--batch_" + batchId + "--\r\n");


      this.properties.set("batchid", batchId);
      this.properties.set("postdata", postData.toString());
      this.properties.set("continueonerror", connection.get("continueonerror"));

      // tables is cleared so that after BatchPostCommand it holds only the batch results, whose
      // error_message is read below.
      detectODataVersion(this.properties);
      this.tables.clear();
      ctx.execute(new BatchPostCommand(), this.properties, this);

      // Dropping the table first lets the CREATE below succeed when a result table from an earlier
      // run still exists.
      executeRequest("DROP TABLE LastResultInfo#TEMP", false, null, false);

      String createSQL = "";
      if (useIdUrl) {
        createSQL = "CREATE TABLE LastResultInfo#TEMP (Id VARCHAR(2000), Success Boolean, ErrorStatusCode INTEGER, ErrorMessage VARCHAR(2000))";
      }
      else {
        // Each key becomes a VARCHAR(255) column, so keys OrderId and LineNo give "OrderId
        // VARCHAR(255), LineNo VARCHAR(255), Success Boolean, ...". The INSERTs name their columns
        // explicitly, so the Hashtable's enumeration order does not matter.
        Enumeration keyEnum = keyCols.keys();
        String cols = "";
        while (keyEnum.hasMoreElements()) {
          if (cols.length() > 0) {
            cols = cols + ", ";
          }

          String key = (String)keyCols.get((String)keyEnum.nextElement());
          cols = cols + key + " VARCHAR(255)";
        }

        cols = cols + ", Success Boolean, ErrorStatusCode INTEGER, ErrorMessage VARCHAR(2000)";
        createSQL = "CREATE TABLE LastResultInfo#TEMP (" + cols + ")";
      }
      executeRequest(createSQL, false, null, false);

      // Only the smaller of the two counts is written, so neither vector is indexed past its end;
      // for example 5 DELETE parts and 4 results write 4 rows.
      int count = this.tables.size() > keyValues.size() ? keyValues.size() : this.tables.size();

      for (int i = 0; i < count; i++) {
        Hashtable keyValue = (Hashtable)keyValues.elementAt(i);
        RowData row = (RowData)this.tables.get(i);

        String insertSQL = "";
        if (useIdUrl) {
          String tId = (String)keyValue.get("Id");
          String message = row.getValue("error_message");
          tId = escapeQuotes(tId);
          message = escapeQuotes(message);

          // A row counts as successful exactly when its error_message is null or empty;
          // ErrorStatusCode is left unset in both INSERT forms.
          boolean success = StringUtil.isNullOrEmpty(message) ? true : false;
          insertSQL = "INSERT INTO LastResultInfo#TEMP (Id, Success, ErrorMessage) VALUES ('" + tId + "', '" + success + "', '" + message + "')";
        } else {
          StringBuilder vals = new StringBuilder();
          StringBuilder colNames = new StringBuilder();
          colNames.append("Success, ErrorMessage");
          vals.append("'" + StringUtil.isNullOrEmpty(row.getValue("error_message")) + "', '" + escapeQuotes(row.getValue("error_message")) + "'");
          Enumeration keyEnum = keyCols.keys();
          while (keyEnum.hasMoreElements()) {
            vals.append(", ");
            colNames.append(", ");
            String key = (String)keyCols.get((String)keyEnum.nextElement());
            String value = (String)keyValue.get(key);
            vals.append("'" + escapeQuotes(value) + "'");
            colNames.append(key);
          }
          insertSQL = "INSERT INTO LastResultInfo#TEMP (" + colNames.toString() + ") VALUES (" + vals.toString() + ")";
        }

        executeRequest(insertSQL, false, null, false);
      }

      // The temporary table is dropped under its full name as written in the statement, including
      // the characters stripped earlier.
      String deleteSQL = "DROP TABLE " + tempTable;
      executeRequest(deleteSQL, false, this, false);
    }
  } 
     

  /**
   * Returns fixed rsb:info markup listing a wildcard input, an id output and wildcard entity
   * outputs.
   */
  public String getInfo() {
    StringBuffer sInfo = new StringBuffer();
    sInfo.append("<rsb:info                     desc='Searches for an entity given an object type and entity name.'>");
    sInfo.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    sInfo.append("<output name='id'             desc='Id of the returned entity.' />");
    sInfo.append("<output name='*'              desc='Entities may be returned with many values.' />");
    sInfo.append("</rsb:info>");
    return sInfo.toString();
  }

  /**
   * Receives the rows a command produces while this object is passed to ctx.execute. The row is
   * unwrapped from RecordWrapper, so any other MetadataRow type throws ClassCastException.
   */
  public void addRow(MetadataRow r) throws DataException {
    RowData row = ((RecordWrapper)r).getRecord();
    this.tables.add(row);
  }
}
