/*
 * Inserts rows into an OData entity set, one entity per call or many at once. When the _query
 * section has no INSERTSELECT query, it reads the destination schema and turns each non-empty
 * input into a numbered name, value and type property. It then runs EntityInsertCommand and
 * returns the records that command produces. With INSERTSELECT, it reads every row of a temporary
 * table, writes each row as a POST part of one multipart batch body and sends the body through
 * BatchPostCommand. It then records each row's success and error text in LastResultInfo#TEMP and
 * drops the temporary table. Every subcommand reports rows through addResult into the shared
 * tables vector, so tables is cleared before each run and read straight after it.
 */
package DorreDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

public class BulkInsertCommand extends ODataEntityBuilder implements RequestHandler, RequestListener {
  
  public void execute(ProcessContext context) throws DataException {
    
    initialize(context);
    LanguageService lsv = (LanguageService)context.getService("language.service");
    PropertyBag connProps = lsv.getSection("_connection");
    PropertyBag queryProps = lsv.getSection("_query");
    
    // Both flags default to true when unset. When a flag is true, an id or etag column with no
    // internal name is left out of the body, and the id goes into the url instead.
    boolean useIdUrl = StringUtil.toBoolean(connProps.get("useidurl"), true);
    boolean useETags = StringUtil.toBoolean(connProps.get("useetags"), true);
    String company = properties.get("company");
    
    String query = queryProps.get("INSERTSELECT");
    
    if(StringUtil.isNullOrEmpty(query)) {
      
      // single insert.
      
      // point the schema query at the destination table.
      properties.set("query:table", queryProps.get("table"));
      properties.set("connectionobject", connProps.get("connectionobject"));
      
      // determine the structure of the destination table.
      tables.clear();
      context.runCommand(new SchemaQueryCommand(), properties, this);
      
      // add the column values as properties.
      for(int idx = 0; idx < tables.size(); idx++) {
        MetadataRecord rec = (MetadataRecord)tables.elementAt(idx);
        
        // Only the first schema record is consulted for entity name and namespace, and only when
        // both values are non-empty.
        if(idx == 0 && ! StringUtil.isNullOrEmpty(rec.getValue("entityname")) && !StringUtil.isNullOrEmpty(rec.getValue("schemanamespace"))) {
          // remember the entity name and namespace.
          properties.set("entityname", rec.getValue("entityname"));
          properties.set("schemanamespace", rec.getValue("schemanamespace"));
        }
        
        // The data-source type wins; systemdatatype is converted with toEdmType only when the
        // data-source type is missing.
        String edmType = rec.getValue("other:datasourcedatatype");
        if(StringUtil.isNullOrEmpty(edmType)) {
          edmType = toEdmType(rec.getValue("systemdatatype"));
        }
        
        String name = rec.getValue("other:int_columnname");
        boolean isCollection = false;
        if(!StringUtil.isNullOrEmpty(rec.getValue("other:iscollection"))) {
          isCollection = StringUtil.toBoolean(rec.getValue("other:iscollection"), false);
        }
        
        if(isCollection) {
          // A collection column's type is wrapped, so a type X becomes #Collection(X).
          edmType = "#Collection(" + edmType + ")";
        }
        
        // Columns whose internal name carries the reserved prefix are never sent. A missing
        // internal name falls back to the plain column name.
        if(StringUtil.isNullOrEmpty(name) || ! name.startsWith("RSSBus.")) {
          if(StringUtil.isNullOrEmpty(name)) {
            // if the entity id was set, we can skip this field, and put it in the url.
            name = rec.getValue("columnname");
            if((name.toLowerCase().equals("id") && useIdUrl) || (name.toLowerCase().equals("etag") && useETags)) {
              continue;
            }              
          }
          
          // Inputs are looked up by the plain column name, not the internal name. A missing or
          // empty input sets no properties, so that column is left out of the insert instead of
          // being sent empty.
          if(! StringUtil.isNullOrEmpty(inputs.get(rec.getValue("columnname")))) {
            properties.set("propertyname#", name);
            properties.set("propertyvalue#", inputs.get(rec.getValue("columnname")));
            properties.set("propertytype#", edmType);
          }
        }
      }
      
      // if we're here, added all of the fields to be inserted.
      if(!StringUtil.isNullOrEmpty(company)) {
        // include the company name in the url.
        properties.set("url", properties.get("url") + "Company(\'" + company.replace(" ", "%20") + "\')");
      }
      
      // The entity set is the _query table name. A non-empty company has already been appended to
      // the url with spaces encoded, so "My Co" gives Company('My%20Co').
      properties.set("entityset", queryProps.get("table"));
      
      // detect the OData version.
      detectODataVersion(properties);
      
      // run the insert.   
      tables.clear();
      // The inserted entity comes back through addResult into the freshly cleared tables.
      context.runCommand(new EntityInsertCommand(), properties, this);    
          
      // set the entry id if it is missing. 
      if(useIdUrl && tables.size() > 0) {
        // Only the first result is patched. A missing entry:id is rebuilt from that record with
        // buildEntityUrl.
        MetadataRecord mr = (MetadataRecord)tables.elementAt(0);
        if(StringUtil.isNullOrEmpty(mr.getValue("entry:id"))) {
          mr.setValue("entry:id", buildEntityUrl(true, new RecordWrapper(mr)));
        }
      }
      
      // add all rows.
      addAllRows();
            
    }
    else {
      
      // this is bulk insert, use the batch endpoint. 
      
      // create a uuid for the batch.
      String batchId = UUID.randomUUID().toString();
      // The batch boundary and the changeset boundary are random UUIDs, so they cannot clash with
      // row content. Lines end with CRLF as multipart bodies require.
      StringBuilder buf = new StringBuilder();
      buf.append("--batch_" + batchId + "\r\n");      
      String changeSetId = UUID.randomUUID().toString();
      buf.append("Content-Type: multipart/mixed; boundary=changeset_" + changeSetId + "\r\n\r\n");      
      
      // get the temp table name for the import table.
      String tempTable = "";
      // The temp table is everything after the first " FROM ", which is 6 characters long. For
      // example, "SELECT * FROM [Orders#TEMP]" gives "[Orders#TEMP]".
      if(query.indexOf(" FROM ") > 0) {
        tempTable = query.substring(query.indexOf(" FROM ") + 6);
      }
      
      if(tempTable.equals("")) {
        throw ErrorFactory.create("Insert", "Unable to determine the name of the temporary table used to perform the bulk operation.", new Object[0]);
      }
      
      // temp table is "[table name#temp]", so remove the brackets and the #temp.
      String tempTableBracketInclude = tempTable.substring(1, tempTable.length() - 1);
      // The first and last characters are stripped, then the text is cut at the first '#'. So
      // "[Orders#TEMP]" becomes "Orders#TEMP" and then "Orders". A name without '#' makes
      // substring throw.
      String tempTableName = tempTableBracketInclude.substring(0, tempTableBracketInclude.indexOf("#"));
      
      // get the base service url. 
      String url = connProps.get("url");
      String paramString = "";
      
      if(url.indexOf("/") > 0) {
        paramString = url.substring(url.indexOf("/"));
        url = url.substring(0, url.indexOf("/") - 1);
      }
      
      // The version stays 4.0 when odataversion is empty or AUTO. A value that does not parse also
      // falls back to 4.0.
      double oDataVersion = 4.0;
      if(!StringUtil.isNullOrEmpty(connProps.get("odataversion")) && ! connProps.get("odataversion").equals("AUTO")) {
        oDataVersion = StringUtil.toDouble(connProps.get("odataversion"), 4.0); 
      }
           
      String requestFormat = "application/atom+xml";
      // JSON is used only when dataformat is JSON in any letter case and the version is at least
      // 4.0. For example, JSON with version 3.0 still sends Atom XML.
      if(!StringUtil.isNullOrEmpty(connProps.get("dataformat")) && connProps.get("dataformat").toUpperCase().equals("JSON") && oDataVersion >= 4.0d) {
        requestFormat = "application/json";
      }
      
      // retrieve the properties for the temp table - we need the entity url. 
      properties.set("tablename", tempTableName);
      properties.set("connectionobject", ConnectionUtils.getConnectionObject(context));
      
      tables.clear();
      // The first matching record supplies the entity name and tablehref, the absolute url that
      // every POST part targets.
      context.runCommand(new TableQueryCommand(), properties, this);
      
      if(tables.size() == 0) {
        throw ErrorFactory.create("Insert", "Unable to find a table that matches {0}.", new Object[]{properties.get("tablename")});
      }
      
      String entityName = ((MetadataRecord)tables.elementAt(0)).getValue("tablename");
      String tempTableEntityPath = ((MetadataRecord)tables.elementAt(0)).getValue("tablehref");
      
      String host = tempTableEntityPath.substring(tempTableEntityPath.indexOf("://") + 3);
      if(host.indexOf("/") > -1) {
        host = host.substring(0, host.indexOf("/"));
      }
      
      String entitySet = "";
      String nameSpace = "";
      
      // the fields in the destination 
      Hashtable fields = new Hashtable();
      Hashtable keyFields = new Hashtable();
      
      // get the table's properties, we want the namespace. 
      properties.set("query:table", entityName);
      properties.set("connectionobject", ConnectionUtils.getConnectionObject(context));
      
      // add the columns to a hashtable.
      tables.clear();
      context.runCommand(new SchemaQueryCommand(), properties, this);
      // This read requires the schema query to return at least one record; elementAt(0) throws on
      // an empty result.
      nameSpace = ((MetadataRecord)tables.elementAt(0)).getValue("schemanamespace");
      entitySet = ((MetadataRecord)tables.elementAt(0)).getValue("entityname");
      
      if(!StringUtil.isNullOrEmpty(company)) {
        // In batch mode the company travels as a custom url parameter rather than in the entity
        // path.
        properties.set("customurlparams", "company=" + company.replace(" ", "%20"));
      }
      
      for(int idx = 0; idx < tables.size(); idx++) {
        MetadataRecord rec = (MetadataRecord)tables.elementAt(idx);
        ODataField field = new ODataField();
        field.name = rec.getValue("columnname");
        field.internalName = rec.getValue("other:int_ColumnName");
        // Reserved-prefix columns are kept out of both fields and keyFields.
        if(! field.internalName.startsWith("RSSBus.")) {
          field.systemType = rec.getValue("SystemDataType");
          field.dataSourceType = rec.getValue("other:DataSourceDataType");
          field.schemaNamespace = rec.getValue("SchemaNamespace");
          if(! StringUtil.isNullOrEmpty(rec.getValue("other:iscollection"))) {
            field.isCollection = StringUtil.toBoolean(rec.getValue("other:iscollection"), false); 
          }
          
          // keyFields maps the internal name to the column name. The internal name is later used
          // to read properties:<name> from each response, and the column name is used for the
          // result table.
          if(StringUtil.toBoolean(rec.getValue("iskey"), false)) {
            // remember the key fields.
            keyFields.put(field.internalName, field.name);
          }
          // Fields are keyed by lower-cased column name.
          fields.put(field.name.toLowerCase(), field);
        }
      }
      
      // get all of the rows in the import table.
      this.executeRequest(query, true, this, true);
      
      // process the results as individual entity changes.
      if(tables.size() > 0) {
        
        // The INSERTSELECT rows arrived through addResult. The key order of the first row is
        // reused for every row.
        Vector fieldsOrder = ((MetadataRecord)tables.get(0)).getKeys("*");
        
        for(int idx = 0; idx < tables.size(); idx++) {
          MetadataRecord rec = (MetadataRecord)tables.elementAt(idx);
          
          // start a new request part for each record. 
          buf.append("--changeset_" + changeSetId + "\r\n");
          buf.append("Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n");
          // Content-ID counts from 1, so the row at index 0 is part 1. Each part posts to the temp
          // table's entity path with a trailing slash.
          buf.append("POST " + tempTableEntityPath + "/ HTTP/1.1\r\nHost: " + host + "\r\nAccept-Encoding: gzip, deflate\r\nContent-Type: " + requestFormat + "\r\nContent-ID: " + (idx + 1)  + "\r\n");
          if(requestFormat.equals("application/atom+xml")) {
            buf.append("accept: application/atom+xml,application/atomsvc+xml,application/xml\r\n\r\n");
          }
          else {          
            buf.append("accept: application/json\r\n\r\n");
          }
          
          // map the record's values to the entity fields.
          Vector entryFields = new Vector();
          Hashtable complexFields = new Hashtable();
          // Fresh containers for each row keep one row's values out of the next entry.
          mapRecordFields(entryFields, complexFields, rec, fieldsOrder, fields);
          
          String entry = "";
          if(requestFormat.equals("application/atom+xml")) {
            entry = buildXmlEntry(entryFields, complexFields, oDataVersion, nameSpace, entitySet);
          }
          else {
            entry = buildJsonEntry(entryFields, complexFields, oDataVersion, nameSpace, entitySet);            
          }
          // The blank line after the entry closes this part before the next boundary.
          buf.append(entry + "\r\n\r\n");   
        }      
      }
      
      // The closing markers must come in this order: first the changeset, then the batch.
      buf.append("--changeset_" + changeSetId + "--\r\n\r\n");
      buf.append("--batch_" + batchId + "--\r\n");
      
      // RUN THE ACTUAL BULK INSERT. 
      properties.set("batchid", batchId);
      properties.set("postdata", buf.toString());
      properties.set("continueonerror", connProps.get("continueonerror"));
      
      // detect the OData version.
      detectODataVersion(properties);
      
      tables.clear();
      // The batch responses replace the import rows in tables. The result loop below reads
      // entry:id, error_message and properties:<key> from them.
      context.runCommand(new BatchPostCommand(), properties, this);
      
      // clear the old data. 
      executeRequest("DROP TABLE LastResultInfo#TEMP", false, null, false);
            
      String createTableCmd = "";
      
      if(useIdUrl) {
        
        // simple table - id, success, error status code, error message. 
        createTableCmd = "CREATE TABLE IF NOT EXISTS LastResultInfo#TEMP (Id VARCHAR(2000), Success Boolean, ErrorStatusCode Integer, ErrorMessage VARCHAR(2000))";
        
      }
      else {
        
        // add all of the fields. 
        // create columns for all of the key properties, since we don't have the entity id values.
        Enumeration keyEnum = keyFields.keys();
        String colString = "";
        // Column order follows Hashtable enumeration. The inserts below name their columns, so
        // that order need not match. For example, a key No gives "No VARCHAR(255), Success
        // Boolean, ...".
        while(keyEnum.hasMoreElements()) {
          if(colString.length() > 0) {
            colString += ", ";
          }          
          
          String col = (String)keyFields.get((String)keyEnum.nextElement());
          colString += col + " VARCHAR(255)";
        }
        
        // add the finishing elements. 
        colString += ", Success Boolean, ErrorStatusCode Integer, ErrorMessage VARCHAR(2000)";
        
        createTableCmd = "CREATE TABLE LastResultInfo#TEMP (" + colString + ")";  
      }
      
      // create the table. 
      executeRequest(createTableCmd, false, null, false);
      
      // now process response. 
      String insertCmd = "";
      
      for(int idx = 0; idx < tables.size(); idx++) {
        String colString = ""; 
        
        MetadataRecord rec = (MetadataRecord)tables.get(idx);
        
        if(useIdUrl) {
          
          String id = escapeQuotes(rec.getValue("entry:id"));
          String msg = escapeQuotes(rec.getValue("error_message"));
          // Success is true exactly when the error message is empty. It is written as the quoted
          // text 'true' or 'false'.
          boolean success = StringUtil.isNullOrEmpty(msg);
          
          // ErrorStatusCode is not filled by either insert form, so it stays empty.
          insertCmd = "INSERT INTO LastResultInfo#TEMP (" +
                          "Id" + ", " +
                          "Success" + ", " +
                          "ErrorMessage" + ") VALUES (" +
                          "'" + id + "'" + ", " + 
                          "'" + success + "'" + ", " +                           
                          "'" + msg + "'" + ")"; 
          
        }
        else {
          
          // the status columns come first, then the key values. 
          StringBuilder colBuf = new StringBuilder();
          StringBuilder valBuf = new StringBuilder();
          colBuf.append("Success" + ", " + "ErrorMessage");
          valBuf.append("'" + StringUtil.isNullOrEmpty(rec.getValue("error_message")) + "'" + ", " + "'" + escapeQuotes(rec.getValue("error_message")) + "'");
          
          Enumeration keyEnum = keyFields.keys();
          while(keyEnum.hasMoreElements()) {
           
            valBuf.append(", ");            
            colBuf.append(", ");
            
            // get the columns of the primary key values. This goes into our column list for the new table. 
            String key = (String)keyEnum.nextElement();
            String col = (String)keyFields.get(key);
                        
            // The key value is read from the response under the key's internal name.
            valBuf.append("'" + escapeQuotes(rec.getValue("properties:" + key)) + "'");
            colBuf.append(col);       
          }
          
          insertCmd = "INSERT INTO LastResultInfo#TEMP (" + colBuf.toString() + ") VALUES (" + valBuf.toString() + ")";          
        }
        
        // One INSERT runs for each batch response record.
        executeRequest(insertCmd, true, null, false);        
      }
      
      // The temporary import table is dropped only after all results have been recorded.
      executeRequest("DROP TABLE " + tempTable, false, this, false);
      
    }   
    
  }
  
  /**
   * Returns fixed metadata naming a wildcard input plus an id output and a wildcard output.
   */
  public String getInfo() {
    StringBuffer info = new StringBuffer();
    info.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
    info.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    info.append("<output name='id'             desc='Id of the returned entity.' />");
    info.append("<output name='*'              desc='Entities may be returned with many values.' />");
    info.append("</rsb:info>");
    return info.toString();
  }

  
  /**
   * Every command and request in execute reports here. The row must be a RecordWrapper, or the
   * cast throws.
   */
  public void addResult(PropertyBag row) throws DataException {
    
    MetadataRecord mr = ((RecordWrapper)row).getRecord();
    tables.add(mr);
    
  }
  
}
