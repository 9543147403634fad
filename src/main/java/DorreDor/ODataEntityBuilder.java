package DorreDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.json.JSONObject;

/**
 * ODataEntityBuilder builds the column metadata, the result rows and the
 * JSON/XML entity payloads for OData tables.
 */
public class ODataEntityBuilder {

  protected Vector              tables = new Vector();
  protected Vector              columnNames = new Vector();
  protected ProcessContext      context = null;
  protected PropertyBag         properties = null;
  protected PropertyBag         inputs = null;
  protected String              serviceUrl = "";
  protected boolean             pagingIndexed = false;


  protected void initialize(ProcessContext c) 
    throws DataException {

    this.context = c;
    this.properties = c.getParameters();
    this.inputs = c.getParameters();
    StringUtil.loadProperties(c.getConnectionSettings(), properties, false);
    ConnectionUtils.applySettings(c, properties);

    serviceUrl = ((LanguageService)context.getService("language.service"))
      .getSection("_connection")
      .get("url");
    // Ensures the service URL ends with "/" so table names can be appended directly.
    if (serviceUrl.lastIndexOf("/") != serviceUrl.length() - 1) {
      serviceUrl += "/";
    }

    // The tenant is passed as a query option, joined with "&" onto any custom query options
    // already set.
    if (!StringUtil.isNullOrEmpty(properties.get("tenant"))) {
      if (!StringUtil.isNullOrEmpty(properties.get("customqueryoptions"))) {
        properties.set("customqueryoptions", properties.get("customqueryoptions")+"&tenant="+properties.get("tenant"));
      }
      else {
        properties.set("customqueryoptions", "tenant="+properties.get("tenant"));
      }
    }

  } // End method

  /**
   * Temporarily points props at the current query table and connection to read the columns. The
   * original values are restored afterwards, so callers see props unchanged.
   */
  protected void detectODataVersion(PropertyBag props) throws DataException {

    PropertyBag queryBag = ((LanguageService)context.getService("language.service"))
      .getSection("_query");

    String originalTable = props.get("query:table");
    String originalConnection = props.get("connectionobject");

    props.set("query:table", queryBag.get("table"));
    props.set("connectionobject", ConnectionUtils.getConnectionObject(context));

    // tables is cleared before the columns query, so the query fills it again from scratch.
    tables.clear();
    PropertyBag[] cols = context.executeQuery(new SchemaQueryCommand(), props);
    if (cols.length > 0) {
      // Only the first column row is checked; it carries the version detected for the table.
      if (!StringUtil.isNullOrEmpty(cols[0].get("detected_odata_version"))) {
        properties.set("odataversion", cols[0].get("detected_odata_version"));
      }
    }

    props.set("query:table", originalTable);
    props.set("connectionobject", originalConnection);
  }

  /**
   * Method adds a row to the ResultSet for each column of the entity described
   * by the metadata, followed by the optional Id, ETag and pseudo-columns.
   * @throws DataException
   */
  public void addColumns()
    throws DataException {

    PropertyBag config = ((LanguageService)context.getService("language.service")).getSection("_connection");
    String columnsize = config.get("columnsize");
    String defaultcolumnsize = config.get("defaultcolumnsize");
    Boolean useidurl = StringUtil.toBoolean(config.get("useidurl"), false);
    Boolean useetags = StringUtil.toBoolean(config.get("useetags"), false);

    // Only the first metadata record is used; with no record, no rows are added.
    if (tables.size() > 0) {
      MetadataRecord record = (MetadataRecord)tables.get(0);

      String navtables = "";
      for (int i = 0; i < record.getCount("navigationproperty_entityset"); i++) {
        if (navtables.length() > 0) {
          navtables += ",";
        }
        navtables += record.getValueAt("navigationproperty_entityset", i+1);
      }

      String navtargets = "";
      for (int i = 0; i < record.getCount("navigationproperty_name"); i++) {
        if (navtargets.length() > 0) {
          navtargets += ",";
        }
        navtargets += record.getValueAt("navigationproperty_name", i+1);
      }

      String naviscollection = "";
      for (int i = 0; i < record.getCount("navigationproperty_iscollection"); i++) {
        if (naviscollection.length() > 0) {
          naviscollection += ",";
        }
        naviscollection += record.getValueAt("navigationproperty_iscollection", i+1);
      }

      String ncp = "navigationproperty_constraintproperties";
      String nrcp = "navigationproperty_constraintreferencedproperties";
      // Association-based constraints take precedence over navigation-property constraints
      // whenever any are present.
      if (record.getCount("association_constraintreferencedproperties") > 0) {
        ncp = "association_constraintproperties";
        nrcp = "association_constraintreferencedproperties";
      }

      Hashtable references = new Hashtable();
      for (int i = 0; i < record.getCount(ncp); i++) {
        if (!StringUtil.isNullOrEmpty(record.getValueAt(ncp, i+1)) && !StringUtil.isNullOrEmpty(record.getValueAt(nrcp, i+1))) {
          String[] cs = StringUtil.split(record.getValueAt(ncp, i+1), ",");
          String[] rs = StringUtil.split(record.getValueAt(nrcp, i+1), ",");
          // Each constraint property must pair with exactly one referenced property, position by
          // position. Example: "A,B" with "X,Y" maps A to X and B to Y.
          if (cs.length != rs.length) {
            throw ErrorFactory.create("ADO Core",
              "An error occurred while reading the metadata. There is a mismatch in the number of ReferentialConstraint properties for the table.",
              new Object[0]);
          }

          for (int j = 0; j < rs.length; j++) {
            references.put(cs[j], rs[j]);
          }
        }
      }

      String odataversion = record.getValue("odataversion");
      // An explicit odataversion setting overrides the version read from metadata unless it is
      // "AUTO", compared case-insensitively.
      if (!StringUtil.isNullOrEmpty(config.get("odataversion")) && !config.get("odataversion").toUpperCase().equals("AUTO") ) {
        odataversion = config.get("odataversion");
      }

      // Add Id Column
      if (useidurl) {
        context.setValue("other:int_ColumnName", "RSSBus.Id");
        context.setValue("ColumnName", "Id");
        context.setValue("IsKey", "true");
        context.setValue("other:internalkey", "false");
        context.setValue("SystemDataType", "string");
        context.setValue("IsReadOnly", "true");
        context.setValue("Description", "The Id of the row.");
        context.setValue("other:DataSourceDataType", "Edm.String");
        context.setValue("EntityName", record.getValue("entityname"));
        context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
        context.setValue("navtables", navtables);
        context.setValue("navtargets", navtargets);
        context.setValue("naviscollection", naviscollection);
        context.setValue("values", "");
        context.setValue("detected_odata_version", odataversion);
        context.addRow();
        this.columnNames.add("id");
      }

      // Add ETag Column
      if (useetags) {
        context.setValue("other:int_ColumnName", "RSSBus.Etag");
        context.setValue("ColumnName", "Etag");
        context.setValue("IsKey", "false");
        context.setValue("other:internalkey", "false");
        context.setValue("SystemDataType", "string");
        context.setValue("IsReadOnly", "true");
        context.setValue("Description", "The Etag of the Entity.");
        context.setValue("other:DataSourceDataType", "Edm.String");
        context.setValue("EntityName", record.getValue("entityname"));
        context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
        context.setValue("navtables", navtables);
        context.setValue("navtargets", navtargets);
        context.setValue("naviscollection", naviscollection);
        context.setValue("values", "");
        context.setValue("detected_odata_version", odataversion);
        context.addRow();
        this.columnNames.add("etag");
      }

      // Add All Other Columns
      for (int i = 1; i < record.getCount("property_name") + 1; i++) {
        // Dots in property names become underscores so the column name has no dot; the original
        // name stays in other:int_ColumnName for the service.
        String cname = StringUtil.replace(record.getValueAt("property_name", i), ".", "_");
        // Same suffixing rule as addProperty: the first clash gets "2", the next free number after
        // that. Column names are stored lower-cased, so the check is case-insensitive.
        if (columnNames.contains(cname.toLowerCase())) {
          int num = 2;
          while (true) {
            if (!columnNames.contains((cname.toLowerCase() + num))) {
              cname = cname + num;
              break;
            }
            num++;
          }
        }

        String t = record.getValueAt("property_type", i);
        String dt = "";
        // Types such as "Ns.Edm.String" keep only the part from "Edm." on. Any type with no Edm
        // part is treated as complex and gets no column.
        if (!t.startsWith("Edm.")) {
          if (t.contains(".Edm.")) {
            // Chop off the namespace, if any is found.
            t = t.substring(t.indexOf(".Edm.") + 1, t.length());
          }
          else {
            // It's complex, so skip over it.
            continue;
          }
        }

        if (t.equals("Edm.Boolean")) {
          dt = "boolean";
        }
        else if (t.equals("Edm.DateTime") || t.equals("Edm.DateTimeOffset")) {
          dt = "datetime";
        }
        else if (t.equals("Edm.Time") || t.equals("Edm.TimeOfDay")) {
          dt = "time";
        }
        else if (t.equals("Edm.Double") || t.equals("Edm.Single")) {
          dt = "double";
        }
        else if (t.equals("Edm.Decimal")) {
          dt = "decimal";
        }
        else if (t.equals("Edm.Byte") || t.equals("Edm.SByte") || t.equals("Edm.Int16") || t.equals("Edm.Int32")) {
          dt = "int";
        }
        else if (t.equals("Edm.Int64")) {
          dt = "long";
        }
        else {
          dt = "string";
        }

        context.setValue("other:int_ColumnName", record.getValueAt("property_name", i));
        context.setValue("ColumnName", cname);
        this.columnNames.add(cname.toLowerCase());
        context.setValue("other:DataSourceDataType", record.getValueAt("property_type", i));
        context.setValue("SystemDataType", dt);
        // With id URLs the Id column is the only key, so the real key properties are demoted here
        // but still recorded in other:internalkey for building key predicates.
        if (useidurl) {
          context.setValue("IsKey", "false");
        }
        else {
          context.setValue("IsKey", record.getValueAt("property_iskey", i));
        }
        context.setValue("other:internalkey", record.getValueAt("property_iskey", i));
        context.setValue("IsReadOnly", "false");
        context.setValue("Description", "This field is dynamic and maps to the OData column with the same name.");
        context.setValue("Required", record.getValueAt("property_required", i));  
        context.setValue("EntityName", record.getValue("entityname"));
        context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
        context.setValue("other:iscollection", record.getValueAt("property_iscollection", i));
        context.setValue("values", record.getValueAt("property_members", i));
        context.setValue("navtables", navtables);
        context.setValue("navtargets", navtargets);
        context.setValue("naviscollection", naviscollection);
        context.setValue("detected_odata_version", odataversion);
        
        if (references.containsKey(record.getValueAt("property_name", i))) {
          context.setValue("references",  (String)references.get(record.getValueAt("property_name", i)));
        }

        // A fixed columnsize wins over the per-property MaxLength. Failing both, defaultcolumnsize
        // applies, and time types fall back to 60. Other types then get no ColumnSize.
        if (columnsize != null && !columnsize.equals("")) {
          context.setValue("ColumnSize", ""+columnsize);
        }
        else {
          if (!StringUtil.isNullOrEmpty(record.getValueAt("property_maxlength", i)) && StringUtil.isNumeric(record.getValueAt("property_maxlength", i))) {
            context.setValue("ColumnSize",  record.getValueAt("property_maxlength", i));
          } 
          else if (defaultcolumnsize != null && !defaultcolumnsize.equals("")) {
              context.setValue("ColumnSize", ""+defaultcolumnsize);
          }
          else if (t.equals("Edm.Time") || t.equals("Edm.TimeOfDay")) {
            context.setValue("ColumnSize", "60");
          }
        }
          
        context.addRow();
      }

      // Add the pseudo-columns
      if (!StringUtil.isNullOrEmpty(config.get("pseudocolumns"))) {
        // "*=*" adds the four fixed pseudo-columns; any other value is a comma list of names.
        // Either way a name that is already a real column is skipped.
        if (config.get("pseudocolumns").equals("*=*")) {
          if (!this.columnNames.contains("filter")) {
            context.setValue("other:int_ColumnName", "RSSBus.Filter");
            context.setValue("ColumnName", "Filter");
            context.setValue("other:DataSourceDataType", "String");
            context.setValue("SystemDataType", "string");
            context.setValue("IsKey", "false");
            context.setValue("other:internalkey", "false");
            context.setValue("IsReadOnly", "true");
            context.setValue("Description", "An optional custom filter that can be used instead of the one generated from the Query. Only used when selecting data.");
            context.setValue("Required", "false");
            context.setValue("EntityName", record.getValue("entityname"));
            context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
            context.setValue("navtables", navtables);
            context.setValue("navtargets", navtargets);
            context.setValue("naviscollection", naviscollection);
            context.setValue("detected_odata_version", odataversion);
            context.setValue("values", "");
            context.addRow();
          }

          if (!this.columnNames.contains("directurl")) {
            context.setValue("other:int_ColumnName", "RSSBus.DirectURL");
            context.setValue("ColumnName", "DirectURL");
            context.setValue("other:DataSourceDataType", "String");
            context.setValue("SystemDataType", "string");
            context.setValue("IsKey", "false");
            context.setValue("other:internalkey", "false");
            context.setValue("IsReadOnly", "true");
            context.setValue("Description", "A direct URL to get data from. Overrides all other inputs other than InlineData and gets data from this URL during a SELECT.");
            context.setValue("Required", "false");  
            context.setValue("EntityName", record.getValue("entityname")); 
            context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
            context.setValue("navtables", navtables);
            context.setValue("navtargets", navtargets);
            context.setValue("naviscollection", naviscollection);
            context.setValue("detected_odata_version", odataversion);
            context.setValue("values", "");
            context.addRow();
          }

          if (!this.columnNames.contains("httpmethod")) {
            context.setValue("other:int_ColumnName", "RSSBus.HTTPMethod");
            context.setValue("ColumnName", "HTTPMethod");
            context.setValue("other:DataSourceDataType", "String");
            context.setValue("SystemDataType", "string");
            context.setValue("IsKey", "false");
            context.setValue("other:internalkey", "false");
            context.setValue("IsReadOnly", "true");
            context.setValue("Description", "The http method to use when executing this request. It is an override for unique circumstances and should not normally need to be set.");
            context.setValue("Required", "false");
            context.setValue("EntityName", record.getValue("entityname"));
            context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
            context.setValue("navtables", navtables);
            context.setValue("navtargets", navtargets);
            context.setValue("naviscollection", naviscollection);
            context.setValue("detected_odata_version", odataversion);
            context.setValue("values", "");
            context.addRow();
          }

          if (!this.columnNames.contains("urltype")) {
            context.setValue("other:int_ColumnName", "RSSBus.URLType");
            context.setValue("ColumnName", "URLType");
            context.setValue("other:DataSourceDataType", "String");
            context.setValue("SystemDataType", "string");
            context.setValue("IsKey", "false");
            context.setValue("other:internalkey", "false");
            context.setValue("IsReadOnly", "true");
            context.setValue("Description", "The type of url being submitted when specifying the directurl. In general this should never be specified.");
            context.setValue("Required", "false");
            context.setValue("EntityName", record.getValue("entityname"));
            context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
            context.setValue("navtables", navtables);
            context.setValue("navtargets", navtargets);
            context.setValue("naviscollection", naviscollection);
            context.setValue("detected_odata_version", odataversion);
            context.setValue("values", "");
            context.addRow();
          }

        }
        else {
          String[] cols = StringUtil.split(config.get("pseudocolumns"), ",");
          for (int i = 0; i < cols.length; i++) {
            if (!this.columnNames.contains(cols[i].toLowerCase())) {
              context.setValue("other:int_ColumnName", "RSSBus." + cols[i]);
              context.setValue("ColumnName", cols[i]);
              context.setValue("other:DataSourceDataType", "String");
              context.setValue("SystemDataType", "string");
              context.setValue("IsKey", "false");
              context.setValue("other:internalkey", "false");
              context.setValue("IsReadOnly", "true");
              context.setValue("Description", "The pseudo-column " + cols[i] + " available for inputs only.");
              context.setValue("Required", "false");  
              context.setValue("EntityName", record.getValue("entityname")); 
              context.setValue("SchemaNamespace", record.getValue("schemanamespace"));
              context.setValue("navtables", navtables);
              context.setValue("navtargets", navtargets);
              context.setValue("naviscollection", naviscollection);
              context.setValue("detected_odata_version", odataversion);
              context.setValue("values", "");
              context.addRow();
            }
          }
        }
      }
      
    }
  } // End method

  /**
   * Method adds a new Function Import row to the FunctionResultSet
   * @throws DataException
   */
  public void addFunctionImport()
    throws DataException {

    ((LanguageService)context.getService("language.service")).getSection("_connection");
    String proc = properties.get("procedure");

    // With no procedure filter every function import is listed; otherwise only one whose name
    // matches, ignoring case.
    if (tables.size() > 0) {
      MetadataRecord record = (MetadataRecord)tables.get(0);
      if (!StringUtil.isNullOrEmpty(record.getValue("functionimport_name"))) {
        if (StringUtil.isNullOrEmpty(proc)) {
          context.setValue("table", record.getValue("functionimport_name"));
          context.addRow();
        }
        else {
          if (proc.toLowerCase().equals(record.getValue("functionimport_name").toLowerCase())) {
            context.setValue("table", record.getValue("functionimport_name"));
            context.addRow();
          }
        }
      }
    }

  } // End method

  protected String buildKeyPredicate(Hashtable keys, Object obj, String shortTableName, double odataVersion)
      throws DataException {

    MetadataRecord record = (MetadataRecord)obj;
    String endUrl = "";

    LanguageService languageService = (LanguageService)context.getService("language.service");
    PropertyBag connectionBag = languageService.getSection("_connection");
    languageService.getSection("_query");

    // When useidurl is absent it defaults to true here, but addColumns defaults it to false.
    boolean useIdUrl = StringUtil.toBoolean(connectionBag.get("useidurl"), true);

    if (useIdUrl)
      endUrl = record.getValue("id");
    else {

      String predName, predType, predValue;
      Enumeration e = keys.elements();
      while (e.hasMoreElements()) {

        ODataField field = new ODataField();
        ((ODataField) e.nextElement()).copyTo(field);

        if (field.isKey) {
          predName = field.columnName;
          if (StringUtil.isNullOrEmpty(predName))
            predName = field.name;

          predType = field.edmType;
          if (StringUtil.isNullOrEmpty(predType))
            predType = toEdmType(field.dataType);

          predValue = record.getValue(predName);

          // Internal columns with the "RSSBus." prefix and empty key values are left out of the
          // predicate. If every key is left out the result is empty and no parentheses are added.
          if (!predName.startsWith("RSSBus.") && !StringUtil.isNullOrEmpty(predValue)) {
            predValue = formatODataValue(predType, predValue, odataVersion);
            // Builds "Table(K1=v1,K2=v2)" with URL-encoded key names and values formatted for the
            // OData version.
            if (endUrl.equals(""))
              endUrl = shortTableName + "(" + StringUtil.urlEncode(predName) + "=" + predValue;
            else
              endUrl += "," + StringUtil.urlEncode(predName) + "=" + predValue;
          }
        }
      }

      if (!StringUtil.isNullOrEmpty(endUrl))
        endUrl += ")";
    }

    return endUrl;
  }

  protected String buildEntityUrl(boolean edit, PropertyBag entry)
    throws DataException {

    LanguageService languageService = (LanguageService)context.getService("language.service");
    PropertyBag connectionBag = languageService.getSection("_connection");
    PropertyBag queryBag = languageService.getSection("_query");

    String endUrl = "";
    double odataVersion = 3.0;

    // System tables starting with "sys_" have no entity URL.
    if (queryBag == null || queryBag.get("table").startsWith("sys_")) {
      // Do Nothing
      return endUrl;
    }

    String tn = queryBag.get("table");
    if (tn == null) {
      tn = queryBag.get("table");
    }

    boolean useIdUrl = StringUtil.toBoolean(connectionBag.get("useidurl"), true);
    // Edit always builds the URL from key columns, since the values then come from
    // "properties:"-prefixed entry fields.
    if (!useIdUrl || edit) {
      if (!StringUtil.isNullOrEmpty(tn)) {
        this.properties.set("tablename", tn);
        this.properties.set("connectionobject", connectionBag.get("connectionobject"));
        PropertyBag[] tables = context.executeQuery(new TableQueryCommand(), this.properties);
        PropertyBag table = null;
        String endSetPrefix = "";

        if (tables.length > 0) {
          table = tables[0];
          // The table name is matched case-insensitively. If it does not match, the prefix stays
          // empty and the predicate has no set name in front.
          if (tn.toLowerCase().equals(table.get("TableName").toLowerCase())) {
            endSetPrefix = table.get("tablehref");
            if (StringUtil.isNullOrEmpty(endSetPrefix)) {
              endSetPrefix = serviceUrl + table.get("TableName");
            }
            // The Company setting scopes the row, as SearchEntityCommand scopes its reads.
            String company = this.properties.get("company");
            int at = endSetPrefix.lastIndexOf("/");
            if (!StringUtil.isNullOrEmpty(company) && !tn.equalsIgnoreCase("Company"))
              endSetPrefix = endSetPrefix.substring(0, at) + "/Company('" + company.replace(" ", "%20") + "')" + endSetPrefix.substring(at);
          }
        }
        else {
          throw ErrorFactory.create("ADO Core", "Unable to find the table {0}.", new Object[] {tn});
        }

        this.properties.set("query:table", tn);
        this.properties.set("connectionobject", connectionBag.get("connectionobject"));
        PropertyBag[] cols = context.executeQuery(new SchemaQueryCommand(), this.properties);

        String predName, predType, predValue;
        for (int i = 0; i < cols.length; i++) {
          PropertyBag cr = cols[i];
          // The version is taken from the first column row only; 3.0 is the fallback.
          if (i == 0) {
            odataVersion = StringUtil.toDouble(cr.get("detected_odata_version"), 3.0);
          }

          boolean isId = StringUtil.toBoolean(cr.get("other:internalkey"), false);

          predName = cr.get("other:int_ColumnName"); 
          if (StringUtil.isNullOrEmpty(predName)) 
            predName = cr.get("columnname");

          predType = cr.get("other:DataSourceDataType");
          if (StringUtil.isNullOrEmpty(predType))
            predType = toEdmType(cr.get("systemdatatype"));

          predValue = entry.get(predName);
          if (edit) {
            predValue = entry.get("properties:" + predName);
          }

          // Only columns flagged as internal keys go into the predicate. Example: key ID=5 of type
          // Edm.Int64 on version 3 gives ".../Orders(ID=5l)".
          if (isId && !StringUtil.isNullOrEmpty(predValue)) {
            predValue = formatODataValue(predType, predValue, odataVersion);
            if (endUrl.equals(""))
              endUrl = endSetPrefix + "(" + StringUtil.urlEncode(predName) + "=" + predValue;
            else
              endUrl += "," + StringUtil.urlEncode(predName) + "=" + predValue;
          }
        }

        if (!StringUtil.isNullOrEmpty(endUrl))
          endUrl += ")";
      }
    }
    else
      endUrl = context.getValue("id");
    if (StringUtil.isNullOrEmpty(endUrl) && !edit)
      throw ErrorFactory.create("ADO Core", "No row of {0} is named: give WHERE Id = '<entity URL>' (UseIdUrl=true) or every key column (UseIdUrl=false).", new Object[] {tn});

    return endUrl;
  }

  /**
   * predType is compared in lower case, so "Edm.String" and "edm.string" match alike. Version 4
   * leaves numbers as they are, while version 3 adds type suffixes, e.g. Int64 5 becomes "5l";
   * both quote strings with any quote doubled, e.g. O'1 becomes "'O''1'" (URL-encoded).
   */
  private static String formatODataValue(String predType, String predValue, double version) throws DataException {

    predType = predType.toLowerCase();
    if (version >= 4.0) {
      if (predType.equals("edm.date"))
        predValue = StringUtil.formatDate(predValue, "", "yyyy-MM-dd");
      else if (predType.equals("edm.datetimeoffset"))
        predValue = StringUtil.formatDate(predValue, "", "yyyy-MM-dd'T'HH:mm:sszzz");
      else if (predType.equals("edm.timeofday"))
        predValue = StringUtil.formatDate(predValue, "", "HH:mm:ss");
      else if (predType.equals("edm.binary"))
        predValue = "binary'" + predValue + "'";
      else if (predType.equals("edm.duration"))
        predValue = "duration'" + predValue + "'";
      else if (predType.equals("edm.string"))
        predValue = "'" + StringUtil.urlEncode(predValue.replace("'", "''")) + "'";
    } else {
      if (predType.equals("edm.datetime"))
        predValue = "datetime'" + StringUtil.formatDate(predValue, "", "yyyy-MM-dd'T'HH:mm:sszzz") + "'";
      else if (predType.equals("edm.datetimeoffset"))
        predValue = "datetimeoffset'" + StringUtil.formatDate(predValue, "", "yyyy-MM-dd'T'HH:mm:sszzz")
            + "'";
      else if (predType.equals("edm.time"))
        predValue = "time'" + StringUtil.formatDate(predValue, "", "HH:mm:ss") + "'";
      else if (predType.equals("edm.guid"))
        predValue = "guid'" + predValue + "'";
      else if (predType.equals("edm.int64"))
        predValue = predValue + "l";
      else if (predType.equals("edm.decimal"))
        predValue = predValue + "m";
      else if (predType.equals("edm.double"))
        predValue = predValue + "d";
      else if (predType.equals("edm.single") || predType.equals("edm.float"))
        predValue = predValue + "f";
      else if (predType.equals("edm.binary"))
        predValue = "X'" + StringUtil.urlEncode(predValue) + "'";
      else if (predType.startsWith("edm.geography"))
        predValue = "geography'" + StringUtil.urlEncode(predValue) + "'";
      else if (predType.equals("edm.string"))
        predValue = "'" + StringUtil.urlEncode(predValue.replace("'", "''")) + "'";
    }

    return predValue;
  }

  protected static String buildServiceUrl(String url, String tenant) {
    String serviceUrl = url;
    if (!serviceUrl.endsWith("/")) {
      serviceUrl += "/";
    }

    serviceUrl += tenant + "/odata/";

    return serviceUrl;
  }

  /**
   * Method adds all of the rows to the ResultSet for each Entry node that is returned.
   * @throws DataException
   */
  public void addAllRows() 
    throws DataException {

    addRows(0, 0);
  } // End method

  /**
   * Method adds a row to the ResultSet for each Entry node that is found in the
   * feed. Each row is built from the entry, property, odata and oauth values of
   * the record; a "rows@next" value is added when a next page is available.
   * @param start
   * @param limit
   * @throws DataException
   */
  public void addRows(int start, int limit) 
    throws DataException {

    PropertyBag config = ((LanguageService)context.getService("language.service")).getSection("_connection");

    for (int i = 0; i < this.tables.size(); i++) {

      MetadataRecord record = (MetadataRecord)tables.get(i);
      Vector entryKeys = record.getKeys("entry:*");
      
      for (int j = 0; j < entryKeys.size(); j++) {
        String key = (String)entryKeys.elementAt(j);
        if (key.startsWith("entry:")) {
          // Java binds && tighter than ||, so inline entries are added regardless of useidurl;
          // only entry:id depends on it, and it is included when the setting is absent.
          if (StringUtil.toBoolean(config.get("useidurl"), true) && key.equals("entry:id") || key.startsWith("entry:inline")) {
            addProperty(StringUtil.replace(key, "entry:", ""), record.getValueAt(key, 1));
          }
          else if (key.equals("entry:entry_etag")) {
            // Only the "entry:entry_" prefix is stripped, so the ETag value is exposed under the
            // name "etag".
            addProperty(StringUtil.replace(key, "entry:entry_", ""), record.getValueAt(key, 1));
          }
        }
      }

      Vector propKeys = record.getKeys("properties:*");
      for (int j = 0; j < propKeys.size(); j++) {
        String key = (String)propKeys.elementAt(j);
        if (key.startsWith("properties:")) {
          addProperty(StringUtil.replace(key, "properties:", ""), record.getValueAt(key, 1));
        }
      }

      Vector odataKeys = record.getKeys("odata:*");
      for (int j = 0; j < odataKeys.size(); j++) {
        String key = (String)odataKeys.elementAt(j);
        addProperty(StringUtil.replace(key, "odata:", ""), record.getValueAt(key, 1));
      }

      Vector oauthKeys = record.getKeys("oauth:*");
      for (int j = 0; j < oauthKeys.size(); j++) {
        String key = (String)oauthKeys.elementAt(j);
        addProperty(StringUtil.replace(key, "oauth:", ""), record.getValueAt(key, 1));
      }

      // start is a local copy, so the running count is lost after this call; it counts rows from
      // the first value passed in.
      start++;
      // The next-page token is only emitted while the page count is under the limit; limit of zero
      // or less means unlimited. With pagingIndexed set, the token carries the row count first,
      // e.g. start 3 and page "p" gives "3|p".
      if (!StringUtil.isNullOrEmpty(record.getValueAt("meta:nextpage", 1)) && (start < limit || limit <= 0)) {
        addProperty("rows@next", (this.pagingIndexed) ? 
          start + "|" + record.getValueAt("meta:nextpage", 1) :
          record.getValueAt("meta:nextpage", 1));
      }

      // Uses <= here but < above, so the last row within the limit is still added even though no
      // next-page token is emitted for it. Example: limit 2 gives a token after row 1 only, yet
      // rows 1 and 2 are both added.
      if (start <= limit || limit <= 0) {
        // Add the row to the ResultSet
        context.addRow();
        // Column names are per row in this phase, so duplicate suffixing in addProperty starts
        // fresh for every row.
        this.columnNames.clear();
      }

    }

  } // End method

  protected void addPrefixedProperty(String group, String name, String value) 
    throws DataException {

    if (!StringUtil.isNullOrEmpty(group)) {
      addProperty(group + "_" + name, value);
    }
    else {
      addProperty(name, value);
    }
  }

  protected void addProperty(String name, String value) 
    throws DataException {

    // Duplicate names get the smallest free numeric suffix starting at 2, e.g. "Name", "Name2",
    // "Name3". Names are stored lower-cased, as addColumns stores them, so the check is
    // case-insensitive.
    if (this.columnNames.contains(name.toLowerCase())) {
        int num = 2;
        while (true) {
          if (!this.columnNames.contains((name.toLowerCase() + num))) {
            name = name + num;
            break;
          }
          num++;
        }
      }
    this.columnNames.add(name.toLowerCase());
    context.setValue(name, value);
  }

  /**
   * Method creates a copy of a Vector.
   * @param vector
   * @return
   */
  public Vector copyVector(Vector vector) {

    Vector list = new Vector();
    for (int i = 0; i < vector.size(); i++) {
      list.add(vector.elementAt(i));
    }
    return list;

  } // End of method

  /**
   * Method converts the data type to an EDM Type.
   * @param type
   * @return
   */
  public static String toEdmType(String type) {
    
    if (!StringUtil.isNullOrEmpty(type)) {
      String ltype = type.toLowerCase();
      if (ltype.equals("double")) {
        type = "Edm.Double";
      }
      else if (ltype.equals("decimal")) {
        type = "Edm.Decimal";
      }
      else if (ltype.equals("boolean")) {
        type = "Edm.Boolean";
      }
      else if (ltype.equals("time")) {
        type = "Edm.Time";
      }
      else if (ltype.equals("datetime") || ltype.equals("date")) {
        type = "Edm.DateTime";
      }
      else if (ltype.equals("integer") || ltype.equals("int")) {
        type = "Edm.Int32";
      }
      else if (ltype.equals("long")) {
        type = "Edm.Int64";
      }
      else {
        type = "Edm.String";
      }
    }

    return type;
  }

  protected String escapeQuotes(String value) {

    if (!StringUtil.isNullOrEmpty(value) && value.indexOf("'") >= 0) {
      value = value.replace("'", "''");
    }

    return value;
  } 

  protected String buildJsonEntry(Vector fields, Hashtable complexFields, double odataVersion,
      String schemaNamespace, String entityName) throws DataException {
    return buildJsonEntry(fields, complexFields, odataVersion, schemaNamespace, entityName, "");
  }

  /* Method builds dynamic OData JSON Entries */
  protected String buildJsonEntry(Vector fields, Hashtable complexFields, double odataVersion,
      String schemaNamespace, String entityName, String uri) throws DataException {

    StringBuilder builder = new StringBuilder();
    // "@odata.type" always comes first, so every later property starts with a comma.
    builder.append("  \"@odata.type\": " 
        + StringUtil.toJsonString("#" + schemaNamespace + "." + entityName));

    if (!StringUtil.isNullOrEmpty(uri)) {
      builder.append(",\r\n  \"@odata.id\": " + StringUtil.toJsonString(uri));
    }
    
    for(int i = 0; i < fields.size(); i++) { 
      ODataField field = (ODataField)fields.elementAt(i);
      // Raw fields are written without quoting or escaping; their value must already be valid
      // JSON.
      if (field.isRaw)  {
        builder.append(",\r\n  \"" + field.name + "\": " + field.value);
      }
      else {
        String fieldValue = formatJsonProperty(field, "  ", odataVersion);
        builder.append(",\r\n" + fieldValue);
      }
    }

    Enumeration e = complexFields.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      ODataField field = (ODataField)complexFields.get(key);
      // Complex fields with children become nested objects. A childless entry is written as its
      // raw value, unescaped.
      if (field.children.size() > 0) {
        Enumeration e2 = field.children.keys();
          builder.append(",\r\n  \"" + field.name + "\": {\r\n");
          int c = 1;
          while (e2.hasMoreElements()) {
            if (c > 1) {
              builder.append(",\r\n");
            }

            key = (String)e2.nextElement();
            builder.append(formatJsonProperty((ODataField)field.children.get(key), "    ", odataVersion));
            c++;
          } 
          builder.append("\r\n  }\r\n");
      }
      else {
        ODataField field2 = (ODataField)complexFields.get(key);
        builder.append(",\r\n  \"" + field2.name + "\": " + field2.value + "\r\n");
      }
    }

    return "{\r\n" + builder.toString() + "\r\n}";
  }

  protected String buildXmlEntry(Vector fields, Hashtable complexFields, double odataVersion,
      String schemaNamespace, String entityName) throws DataException {
    return buildXmlEntry(fields, complexFields, odataVersion, schemaNamespace, entityName, "");
  }

  /* Method builds dynamic OData XML Entries */
  protected String buildXmlEntry(Vector fields, Hashtable complexFields, double odataVersion,
      String schemaNamespace, String entityName, String uri) throws DataException {

    StringBuilder builder = new StringBuilder();

    for(int i = 0; i < fields.size(); i++) { 
      ODataField field = (ODataField)fields.elementAt(i);
      if (field.isRaw)  {
        builder.append(field.value + "\r\n");
      }
      else {
        builder.append(formatXmlProperty(field, "      "));
      }
    }

    Enumeration e = complexFields.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      ODataField field = (ODataField)complexFields.get(key);
      if (field.children.size() > 0) {
        Enumeration e2 = field.children.keys();
          // In version 4 and later the m:type value is prefixed with "#".
          builder.append("      <d:" + field.name + " m:type=\"" +
              (odataVersion >= 4.0 ? "#" : "") + field.edmType + "\">\r\n");

          while (e2.hasMoreElements()) {
            key = (String)e2.nextElement();
            builder.append(formatXmlProperty((ODataField)field.children.get(key), "        "));
          }
          builder.append("      </d:" + field.name + ">\r\n");
      }
      else {
        ODataField field2 = (ODataField)complexFields.get(key);
        builder.append("      <d:" + field2.name + " m:type=\"" + 
            (odataVersion >= 4.0 ? "#" : "") + field2.edmType + "\">");
        builder.append(field2.value);
        builder.append("</d:" + field2.name + ">\r\n");
      }
    }

    // The category scheme follows the OData version: the OASIS namespace for 4.0 and later, the
    // older namespace below that.
    String scheme = "http://docs.oasis-open.org/odata/ns/scheme";
    if (odataVersion < 4.0) {
      scheme = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
    }

    StringBuilder odataEntry = new StringBuilder();
    odataEntry.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");
    odataEntry.append("<entry xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"\r\n");
    odataEntry.append("  " +
        "xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"\r\n");
    odataEntry.append("  xmlns=\"http://www.w3.org/2005/Atom\">\r\n");
    if (!StringUtil.isNullOrEmpty(uri)) odataEntry.append("  <id>" + uri + "</id>\r\n");
    odataEntry.append("  <category scheme=\"" + scheme + "\""+ 
        " term=\"" + StringUtil.xmlEncode(schemaNamespace + "." + entityName) + "\"/>\r\n");
    odataEntry.append("  <content type=\"application/xml\">\r\n");
    odataEntry.append("    <m:properties>\r\n");
    odataEntry.append(builder);
    odataEntry.append("    </m:properties>\r\n");
    odataEntry.append("  </content>\r\n");
    odataEntry.append("</entry>");

    return odataEntry.toString();
  }

  /* Map dynamic columns to fields/complex fields */
  protected void mapRecordFields(Vector fields, Hashtable complexFields, Object o, 
      Vector columnNames, Hashtable dynamicCols) throws DataException {

    MetadataRecord record = (MetadataRecord)o;
    for (int j = 0; j < columnNames.size(); j++) {
      String name = (String)columnNames.elementAt(j);
      String value = record.getValue(name);
      // Only columns with a value and a matching dynamic column definition, keyed by lower-cased
      // name, are mapped. A copy is made so the shared definition is not changed.
      if (value != null && dynamicCols.containsKey(name.toLowerCase())) {
        ODataField columnDef = (ODataField)dynamicCols.get(name.toLowerCase());
        ODataField odf = new ODataField();
        columnDef.copyTo(odf);
        odf.value = value;

        String odfType = odf.edmType;
        String odfName = odf.columnName;

        if (odf.isRaw) {
          fields.add(odf);
        }
        else if (odfType.indexOf("Edm.") != 0 && odfName.indexOf(".") > 0) {
          // It is a complex type, so roll all of its members into that object.
          String ctype = odfType.substring(0, odfType.indexOf("Edm."));
          ODataField complexField = new ODataField();

          // A column name that repeats the type prefix has that prefix removed before splitting on
          // the first dot.
          if (odfName.startsWith(ctype)) {
            ctype = odfName.substring(ctype.length());
            odf.name = ctype.substring(ctype.indexOf(".") + 1);
            complexField.name = ctype.substring(0, ctype.indexOf("."));
          }
          else {
            odf.name = odfName.substring(odfName.indexOf(".") + 1);
            complexField.name = odfName.substring(0, odfName.indexOf("."));
          }
          odf.edmType = odfType.substring(odfType.indexOf("Edm."));

          if (complexFields.containsKey(complexField.name)) {
            // The complex field already exists
            if (((ODataField)complexFields.get(complexField.name)).children
                .containsKey(odf.name)) {
              throw ErrorFactory.create("ADO Core",
                "The Complex Type is invalid.", new Object[0]);
            }
            ((ODataField)complexFields.get(complexField.name)).children.put(odf.name, odf);
          }
          else {
            // Keeps the complex type name without the trailing dot, e.g. "Ns.Complex.Edm.String"
            // gives "Ns.Complex".
            complexField.edmType = odfType.substring(0, odfType.indexOf("Edm.") - 1);
            complexField.children.put(odf.name, odf);
            complexFields.put(complexField.name, complexField);
          }
        }
        else if (odfType.indexOf("Edm.") != 0) {
          odf.name = odfName;
          odf.edmType = odfType.substring(0, odfType.indexOf(".Edm."));
          complexFields.put(odf.name, odf);
        }
        else {
          fields.add(odf);
        }
      }
    } // End testing dynamic columns for complex types
  }

  /* Format property key/value to JSON */
  private String formatJsonProperty(ODataField odf, String tab, double odataVersion) throws DataException {
    StringBuilder builder = new StringBuilder();

    // An empty value is written as an empty JSON string whatever the type. Booleans and numbers
    // are JSON literals (true, 21, 1.5), but OData 3 gives Int64 and Decimal as strings; a value
    // that is neither stays a string.
    if (odf.value.equals("")) {
      builder.append(tab + StringUtil.toJsonString(odf.name) + ": \"\"");
    }
    else if (odf.edmType.equals("Edm.DateTime") || odf.edmType.equals("Edm.DateTimeOffset")) {
      builder.append(tab + StringUtil.toJsonString(odf.name) + ": " + 
          StringUtil.toJsonString(formatDateTime(odf.value)));
    }
    else if (odf.edmType.equals("Edm.String") || odf.edmType.equals("") || odf.edmType.equals("Edm.Guid")) {
      builder.append(tab + StringUtil.toJsonString(odf.name) + ": " + 
          StringUtil.toJsonString(odf.value));
    }
    else if (odf.edmType.equals("Edm.Boolean")) {
      builder.append(tab + StringUtil.toJsonString(odf.name) + ": " + 
          JSONObject.valueToString(JSONObject.stringToValue(odf.value)));
    }
    else if (odf.value.equals("") ||
            odf.edmType.equals("Edm.Decimal") || odf.edmType.equals("Edm.Double") ||
            odf.edmType.equals("Edm.Int32") || odf.edmType.equals("Edm.Int64")) {
      builder.append(tab + StringUtil.toJsonString(odf.name) + ": " + 
          (odataVersion < 4.0 && odf.edmType.matches("Edm.(Decimal|Int64)") ? StringUtil.toJsonString(odf.value)
              : JSONObject.valueToString(JSONObject.stringToValue(odf.value))));
    }
    else {
      throw ErrorFactory.create("ADO Core",
        "The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
        new Object[] {odf.edmType});
    }

    return builder.toString();
  }

  private String formatXmlProperty(ODataField odf, String tab) throws DataException {
    String output = "";
    // In XML, strings keep empty values, while an empty value of any other type becomes m:null.
    if (odf.edmType.equals("Edm.String") || odf.edmType.equals("")) {
      output = tab + "<d:" + odf.name + ">" + 
          StringUtil.xmlEncode(odf.value) + "</d:" + odf.name + ">\r\n";
    }
    else if (odf.value.equals("")) {
      output = tab + "<d:" + odf.name + 
          " m:null=\"true\"/>\r\n";
    }
    else if (odf.edmType.equals("Edm.Boolean")) {
      output = tab + "<d:" + odf.name + " m:type=\"Edm.Boolean\">" + 
          StringUtil.xmlEncode(odf.value.toLowerCase()) + "</d:" +
          odf.name + ">\r\n";
    }
    else if (odf.edmType.equals("Edm.DateTime") || odf.edmType.equals("Edm.DateTimeOffset")) {
      // DateTimeOffset values are tagged as Edm.DateTime here.
      output = tab + "<d:" + odf.name + " m:type=\"Edm.DateTime\">" + 
          StringUtil.xmlEncode(formatDateTime(odf.value)) + "</d:" + 
          odf.name + ">\r\n";
    }
    else if (odf.edmType.equals("Edm.Guid") || odf.edmType.equals("Edm.Decimal") ||
        odf.edmType.equals("Edm.Double") || odf.edmType.equals("Edm.Int32") ||
        odf.edmType.equals("Edm.Int64")) {
      output = tab + "<d:" + odf.name +
          " m:type=\"" + odf.edmType + "\">" + 
          StringUtil.xmlEncode(odf.value) + "</d:" + odf.name + ">\r\n";
    }
    else {
      throw ErrorFactory.create("ADO Core",
        "The type {0} is not a recognized type. Available types are listed on http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
        new Object[] {odf.edmType});
    }

    return output;
  }

  protected String formatDateTime(String dateValue)
    throws DataException {

    return StringUtil.formatDate(dateValue, "", "yyyy-MM-dd'T'HH:mm:sszzz");
  }

  /* Executes a request to the correct Endpoint */
  protected void executeRequest(String query, boolean throwErrors,
      RequestListener listener, boolean writing) throws DataException {

    try {
      RequestHandler handler = null;
      // Writes use the JSON handler and reads the XML handler.
      if (writing) {
        handler = new JsonRequestHandler();
      }
      else {
        handler = new XmlRequestHandler();
      }

      PropertyBag pBag = context.getParameters();
      pBag.set("query", query);
      pBag.set("connection", "");

      // Reset the tables
      if (listener != null) this.tables.clear();
      // Run the Query
      ExecutionEngine e = (ExecutionEngine)context;
      e.execute(handler, pBag, listener, null);
    }
    catch(DataException ex) {
      // The error is only passed on when the caller asks for it
      if (throwErrors) {
        throw ex;
      }
    }
  }
  
} // End of Class
