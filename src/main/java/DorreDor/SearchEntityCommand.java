package DorreDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs an OData entity search. execute reads the "_connection" and "_query" rows and picks a URL
 * mode (search, id or direct). It runs a schema query for navigation and key columns and may
 * resolve navigatefromurl into a navigation path. It sets the paging, select, order and filter
 * options, and builds the table href with an optional company segment through a table query. It
 * then runs an entry query, and emitRows outputs each row with its inline data and paging token.
 * Each nested command is invoked with this as receiver, and the rows read back from tables arrive
 * through addRow, so tables is cleared before every invoke.
 */
public class SearchEntityCommand extends BaseOperation implements Operation, Describable {

    /**
     * Kept as a field because emitEntry reads useidurl again for every row.
     */
    private MetadataRow connection;
    private Hashtable values = new Hashtable();
    private String entitySet = "";
    private String company = "";

    /**
     * Both maps are keyed by navigation table name and filled by registerNavigation;
     * navIsCollection holds the raw flag text, defaulting to "true".
     */
    private Hashtable<String, String> navTargets = new Hashtable<String, String>();
    private Hashtable<String, String> navIsCollection = new Hashtable<String, String>();

    /**
     * Used both as the property key holding the company name and as the table name that never gets
     * a company segment in the href.
     */
    private static String companyTable = "Company";

    @Override
    public void execute(ExecutionContext context) throws DataException {
        initialize(context);
        ServiceConfig table = (ServiceConfig) context.getService("language.service");

        connection = table.getRow("_connection");
        MetadataRow query = table.getRow("_query");

        entitySet = query.getValue("table");
        // An empty company means hrefs are built with no Company('...') segment.
        company = properties.getValue(companyTable);

        properties.setValue("entityset", entitySet);

        // The fallback true is used when useidurl is unset; it controls the id URL mode here, the
        // key-column pass below and whether entry:id is emitted.
        boolean useIdUrl = StringUtil.toBoolean(connection.getValue("useidurl"), true);

        int startRow = 0;
        int maxRows = 0;

        // Later steps override the URL type in this order: a non-empty id input gives "id" only
        // when useIdUrl holds; directurl gives "direct", or the urltype input if one is given; a
        // rows@next token finally forces "direct".
        properties.setValue("urltype", "search");
        if (!StringUtil.isNullOrEmpty(context.getInput("id")) && useIdUrl) {
            properties.setValue("url", context.getInput("id"));
            properties.setValue("urltype", "id");
        }

        if (!StringUtil.isNullOrEmpty(context.getInput("inlinedata"))) {
            properties.setValue("data", context.getInput("inlinedata"));
        }

        if (!StringUtil.isNullOrEmpty(context.getInput("directurl"))) {
            properties.setValue("directurl", context.getInput("directurl"));
            properties.setValue("url", context.getInput("directurl"));
            properties.setValue("urltype", "direct");

            if (!StringUtil.isNullOrEmpty(context.getInput("urltype"))) {
                properties.setValue("urltype", context.getInput("urltype"));
            }
        }

        // The token is the one emitEntry writes. With indexed paging it has the form "row|url":
        // for example "40|nextUrl" gives startRow 40 and url "nextUrl". Without a pipe, startRow
        // stays 0 and the whole token is the URL.
        if (!StringUtil.isNullOrEmpty(context.getInput("rows@next"))) {
            String nextPage = context.getInput("rows@next");

            startRow = 0;
            if (!StringUtil.isNullOrEmpty(query.getValue("limit"))) {
                maxRows = StringUtil.toInt(query.getValue("limit"));
                // Setting pagingIndexed makes emitEntry prefix the row number to the next token it
                // writes.
                pagingIndexed = true;
            }

            if (nextPage.indexOf("|") > -1) {
                startRow = StringUtil.toInt(nextPage.substring(0, nextPage.indexOf("|")));
                nextPage = nextPage.substring(nextPage.indexOf("|") + 1);
            }

            properties.setValue("url", nextPage);
            properties.setValue("directurl", nextPage);
            properties.setValue("urltype", "direct");

        }

        // Get the columns for this table.
        properties.setValue("query:table", query.getValue("table"));
        properties.setValue("connectionobject", connection.getValue("connectionobject"));

        tables.clear();
        context.invoke(new SchemaQueryCommand(), properties, this);

        // The first schema row carries the navtables, navtargets and naviscollection lists; an
        // empty result makes elementAt throw.
        RowData schemaRow = (RowData) tables.elementAt(0);

        // Set up the navtargets array
        registerNavigation(schemaRow);

        // For search, get the table from the navigation which is specified in
        // the URL
        String tableName = "";
        String updatedNavFromUrl = "";
        // Only a plain search follows navigatefromurl. For example, "Customers('C1')/" loses its
        // trailing slash, so tableIndex is 0 and key is 9, which gives tableName "Customers".
        if (properties.getValue("urltype").equals("search") && !StringUtil.isNullOrEmpty(connection.getValue("navigatefromurl"))) {
            updatedNavFromUrl = connection.getValue("navigatefromurl");

            // remove a slash off the end if it is the last character
            if (updatedNavFromUrl.lastIndexOf("/") + 1 == updatedNavFromUrl.length()) updatedNavFromUrl = updatedNavFromUrl.substring(0,
                    updatedNavFromUrl.length() - 1);

            // start of the table name and of the key in parentheses
            int tableIndex = updatedNavFromUrl.lastIndexOf("/") + 1;
            int key = updatedNavFromUrl.lastIndexOf("(");

            // The check rejects a URL with no "(" and one whose last "(" comes before its last
            // slash, so the table name cannot be cut out.
            if (tableIndex == -1 || key == -1 || key < tableIndex) {
                throw ErrorFactory.create("Search",
                        "The Id specified in the NavigateFromUrl was invalid. This value must match the Id of an entity in the OData source.",
                        new Object[0]);
            }

            // navigation table name
            tableName = updatedNavFromUrl.substring(tableIndex, key);

            properties.setValue("query:table", tableName);
            properties.setValue("connectionobject", connection.getValue("connectionobject"));

            tables.clear();
            context.invoke(new SchemaQueryCommand(), properties, this);

            int index = 0;
            boolean match = false;

            // The loop looks in the navigation table's schema for a column whose internal name, or
            // column name, equals the queried table ignoring case and whose name starts with
            // "Inline". The text after those six characters becomes the next path segment: for
            // example, "InlineOrders" turns "Customers('C1')" into "Customers('C1')/Orders".
            while (index < tables.size()) {
                RowData row = (RowData) tables.elementAt(index);
                String tn = row.getValue("other:int_columnname");
                if (StringUtil.isNullOrEmpty(tn)) {
                    tn = row.getValue("columnname");

                }

                String cn = row.getValue("columnname");

                if (tn.toLowerCase().equals(query.getValue("table").toLowerCase()) && cn.startsWith("Inline")) {
                    updatedNavFromUrl += "/" + cn.substring(6);
                    match = true;
                    break;
                }

                index++;
            }

            if (!match) {
                throw ErrorFactory.create("Search",
                        "Unable to find a relationship between the {0} table and the supplied data URL. Select data from a related table or remove the data URL from the connection.",
                        new Object[]{query.getValue("table")});
            }

        }

        // Get the columns for this table.
        // Also build a list of key fields separated by commas
        Vector vIncludeFields = new Vector();

        // Without id URLs, rows must be addressed by key columns, so their names and types are
        // gathered as comma lists. For example, keys Id and Code give keynames "Id,Code", and any
        // column named RSSBus.Id is skipped.
        if (!useIdUrl) {
            properties.setValue("query:table", query.getValue("table"));
            properties.setValue("connectionobject", connection.getValue("connectionobject"));

            tables.clear();
            context.invoke(new SchemaQueryCommand(), properties, this);

            String keyNames = "";
            String keyTypes = "";

            for (int i = 0; i < tables.size(); i++) {
                RowData row = (RowData) tables.elementAt(i);

                boolean key = StringUtil.toBoolean(row.getValue("iskey"), false);

                String cn = row.getValue("other:int_columnname");
                if (StringUtil.isNullOrEmpty(cn)) {
                    cn = row.getValue("columnname");
                }

                String t = row.getValue("other:DataSourceDataType");

                if (StringUtil.isNullOrEmpty(t)) {
                    // The source type is preferred, and the mapped system type is the fallback.
                    t = toEdmType(row.getValue("systemdatatype"));
                }

                // Ignore the column if it has the special name of RSSBus.Id
                if (key && !cn.equals("RSSBus.Id")) {
                    if (keyNames.length() == 0) {
                        keyNames += cn;
                        keyTypes += t;
                    }
                    else {
                        keyNames += "," + cn;
                        keyTypes += "," + t;
                    }
                    vIncludeFields.add(cn);
                }
            }

            properties.setValue("keynames", keyNames);
            properties.setValue("keytypes", keyTypes);

        }

        String filterableCols = query.getValue("ODataSelect");
        // These options are set only when directurl is empty, so direct and next-page requests,
        // which set directurl above, get no top, skip, select or orderby from this step.
        if (StringUtil.isNullOrEmpty(properties.getValue("directurl"))) {
            // Pass the paging, selection and ordering options to the query

            if (!StringUtil.isNullOrEmpty(query.getValue("limit"))) {
                // The limit is both sent as top and kept as maxRows, so emitRows also caps the
                // output.
                properties.setValue("top", query.getValue("limit"));
                maxRows = StringUtil.toInt(query.getValue("limit"));
                pagingIndexed = true;
            }

            properties.setValue("skip", query.getValue("offset"));

            // Make sure filterable cols includes the key fields

            if (!StringUtil.isNullOrEmpty(filterableCols)) {
                for (int i = 0; i < vIncludeFields.size(); i++) {
                    String colName = (String) vIncludeFields.elementAt(i);

                    // Presence is tested by substring, so a key contained in another selected
                    // name, such as Id inside CustomerId, is not appended.
                    if (filterableCols.indexOf(colName) == -1) {
                        filterableCols += "," + colName;
                    }
                }

            }

            properties.setValue("select", filterableCols);
            properties.setValue("orderby", query.getValue("ODataOrderBy"));

        }

        properties.setValue("filter", query.getValue("ODataFilter"));

        // The query's ODataFilter is replaced by the Filter input only when pseudocolumns is
        // exactly "*=*" and that input is non-empty.
        if (!StringUtil.isNullOrEmpty(connection.getValue("pseudocolumns")) && connection.getValue("pseudocolumns").equals("*=*") && !StringUtil.isNullOrEmpty(context.getInput("Filter"))) {
            properties.setValue("filter", context.getInput("Filter"));
        }
        if (!StringUtil.isNullOrEmpty(context.getInput("QueryOptions"))) {
            properties.setValue("customqueryoptions", properties.getValue("QueryOptions"));
        }

        // A resolved navigation table wins; otherwise the queried table is named.
        if (StringUtil.isNullOrEmpty(tableName)) {
            String defaultTableName = query.getValue("table");
            if (defaultTableName == null) {
                defaultTableName = query.getValue("table");
            }
            properties.setValue("tablename", defaultTableName);
        }
        else {
            properties.setValue("tablename", tableName);
        }
        properties.setValue("connectionobject", connection.getValue("connectionobject"));

        tables.clear();
        context.invoke(new TableQueryCommand(), properties, this);

        if (tables.size() > 0) {
            RowData tableRow = (RowData) tables.get(0);

            String tableHref = tableRow.getValue("tablehref");
            properties.setValue("kind", tableRow.getValue("tablekind"));

            // With no href from the table query, one is built from serviceUrl. For example,
            // company "My Co" and TableName "Customers" give serviceUrl +
            // "Company('My%20Co')/Customers", and the Company table itself gets no segment.
            if (StringUtil.isNullOrEmpty(tableHref)) {
                if (!StringUtil.isNullOrEmpty(company) && !companyTable.equalsIgnoreCase(tableRow.getValue("TableName"))) {
                    tableHref = serviceUrl + "Company" + "('" + company.replace(" ", "%20") + "')" + "/" + tableRow.getValue("TableName");
                }
                else {
                    tableHref = serviceUrl + tableRow.getValue("TableName");
                }
            }
            else {
                if (!StringUtil.isNullOrEmpty(company)) {
                    // The company segment goes before the last path segment of the given href, so
                    // "base/Customers" becomes "base/Company('My%20Co')/Customers". The href must
                    // contain a slash.
                    String base = tableHref.substring(0, tableHref.lastIndexOf("/"));
                    String companySegment = companyTable.equalsIgnoreCase(tableRow.getValue("TableName")) ? "" : "/Company" + "('" + company.replace(" ", "%20")
                            + "')";
                    String entity = tableHref.substring(tableHref.lastIndexOf("/"), tableHref.length());

                    tableHref = base + companySegment + entity;
                }
            }

            // Only a search switches to entityhref mode; the table href becomes the URL unless a
            // navigation path replaces it below.
            if (properties.getValue("urltype").equals("search")) {
                properties.setValue("url", tableHref);
                properties.setValue("urltype", "entityhref");
                properties.setValue("tablename", tableRow.getValue("TableName"));

                // Follow the navigate from Url if one is passed
                if (!StringUtil.isNullOrEmpty(updatedNavFromUrl)) {

                    // A relative navigation path is resolved against the parent of tableHref,
                    // after dropping a trailing slash. For example, tableHref "S/Customers" and
                    // path "Customers('C1')/Orders" give "S/Customers('C1')/Orders".
                    if (!updatedNavFromUrl.toLowerCase().startsWith("http://") && !updatedNavFromUrl.toLowerCase().startsWith("https://")) {
                        int slashIndex = tableHref.lastIndexOf("/");
                        if (slashIndex == tableHref.length() - 1) {
                            tableHref = tableHref.substring(0, tableHref.length() - 1);
                            slashIndex = tableHref.lastIndexOf("/");
                        }

                        updatedNavFromUrl = tableHref.substring(0, slashIndex) + "/" + updatedNavFromUrl;
                    }
                    properties.setValue("url", updatedNavFromUrl);
                }
            }
            properties.setValue("tablehref", tableHref);
        }

        // This runs once every URL property is settled and before the entry query that uses them.
        detectODataVersion(properties);

        // Get the response from the web service
        tables.clear();
        context.invoke(new EntryQueryCommand(), properties, this);

        // Return the results to the consumer
        emitRows(copyVector(tables), startRow, maxRows);
    }

    /**
     * Returns fixed descriptive markup for the operation's inputs and outputs.
     */
    public String getInfo() {
        StringBuffer sb = new StringBuffer();

        sb.append("<rsb:info                     desc='Searches for an entity in QuickBooks given an object type and entity name.'>");
        sb.append("<input name='*'               desc='Inputs may vary for various operations.' />");
        sb.append("<output name='id'             desc='Id of the returned entity.' />");
        sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
        sb.append("</rsb:info>");

        return sb.toString();
    }

    private void emitRows(Vector v, int startIndex, int maxCount) throws DataException {

        String collectionKey = "";

        // Hashtable enumeration order is unspecified, so with several collection flags any one of
        // those tables may become collectionKey; an unparsable flag counts as true.
        Enumeration collectionKeys = navIsCollection.keys();

        while (collectionKeys.hasMoreElements()) {
            String key = (String) collectionKeys.nextElement();
            if (StringUtil.toBoolean(navIsCollection.get(key), true)) {
                collectionKey = key;
                break;
            }
        }

        ((ServiceConfig) context.getService("language.service")).getRow("_connection");

        String next = "";
        // The next-page link is taken from the last row only and is set as the rows@next output
        // for every emitted row.
        if (v.size() > 0) next = ((RowData) v.get(v.size() - 1)).getValue("meta:nextpage");

        for (int index = 0; index < v.size(); index++) {

            RowData row = (RowData) v.get(index);

            // Query the entries of each inline item
            Hashtable inlineTables = new Hashtable();

            Vector names = row.getKeys("odata:inline*");

            if (names.size() > 0) {
                for (int i = 0; i < names.size(); i++) {
                    String name = (String) names.elementAt(i);
                    // Twelve characters strip the "odata:inline" prefix, so "odata:inlineorders"
                    // gives "orders". The navigation target is compared in lower case against that
                    // text, and a matching table name, lowercased, replaces it.
                    String tn = name.substring(12);
                    String cn = tn;
                    Enumeration targetKeys = navTargets.keys();

                    while (targetKeys.hasMoreElements()) {
                        String key = (String) targetKeys.nextElement();
                        String val = navTargets.get(key);
                        if (val.toLowerCase().equals(tn)) {
                            cn = key.toLowerCase();
                            break;
                        }
                    }

                    // This column needs the results of a query to get the
                    // detail records

                    if (!StringUtil.isNullOrEmpty(collectionKey) && collectionKey.toLowerCase().equals(cn)) {
                        properties.setValue("urltype", "entityhref");
                    }
                    else {
                        properties.setValue("urltype", "id");
                    }

                    // Configure the properties
                    properties.setValue("data", row.getValue(name));

                    // Get the response from the web service
                    tables.clear();
                    context.invoke(new EntryQueryCommand(), properties, this);
                    inlineTables.put(cn, copyVector(tables));

                }
            }

            // The count is incremented before the test, so rows are numbered from startIndex + 1.
            // With start 0 and maxCount 20, rows 1 to 20 are emitted and later ones dropped; a
            // maxCount of 0 or less emits all rows.
            startIndex++;

            if (startIndex <= maxCount || maxCount <= 0) {
                emitEntry("", row, startIndex);

                context.setOutput("rows@next", next);

                // Finish this row
                context.submitRow();
                columnNames.clear();
            }
        }
    }

    private void emitEntry(String prefix, RowData entry, int rowNumber) throws DataException {

        Vector names = entry.getKeys("entry:*");

        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);

            if (key.startsWith("entry:")) {
                // Because && binds before ||, entry:id is emitted only when useidurl holds, while
                // entry:inline keys are always emitted.
                if (StringUtil.toBoolean(connection.getValue("useidurl"), true) && key.equals("entry:id") || key.startsWith("entry:inline")) {
                    addPrefixedProperty(prefix, StringUtil.replace(key, "entry:", ""), entry.getValueAt(key, 1));
                }
                // Consume etag
                else if (key.equals("entry:entry_etag")) {
                    // The "entry:entry_" prefix is removed, so the etag is output under the name
                    // "etag".
                    addPrefixedProperty(prefix, StringUtil.replace(key, "entry:entry_", ""), entry.getValueAt(key, 1));
                }
            }
        }

        // The properties, odata and oauth groups are emitted with their prefixes removed, in the
        // order the keys are returned.
        names = entry.getKeys("properties:*");

        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);
            if (key.startsWith("properties:")) {
                addPrefixedProperty(prefix, StringUtil.replace(key, "properties:", ""), entry.getValueAt(key, 1));
            }
        }

        names = entry.getKeys("odata:*");

        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);
            addPrefixedProperty(prefix, StringUtil.replace(key, "odata:", ""), entry.getValueAt(key, 1));
        }

        names = entry.getKeys("oauth:*");

        for (int i = 0; i < names.size(); i++) {
            String key = (String) names.elementAt(i);
            addPrefixedProperty(prefix, StringUtil.replace(key, "oauth:", ""), entry.getValueAt(key, 1));
        }

        if (!StringUtil.isNullOrEmpty(entry.getValueAt("meta:nextpage", 1))) {
            // With indexed paging the token becomes "rowNumber|link", for example "20|link", which
            // execute splits at the pipe on the next call.
            addProperty("rows@next", pagingIndexed ? rowNumber + "|" + entry.getValueAt("meta:nextpage", 1) : entry.getValueAt("meta:nextpage", 1));
        }
    }

    private void registerNavigation(RowData schemaRow) throws DataException {

        String[] tables = new String[0];
        String[] targets = new String[0];
        String[] isCollections = new String[0];

        if (!StringUtil.isNullOrEmpty(schemaRow.getValue("navtables"))) tables = StringUtil.split(schemaRow.getValue("navtables"), ",");
        if (!StringUtil.isNullOrEmpty(schemaRow.getValue("navtargets"))) targets = StringUtil.split(schemaRow.getValue("navtargets"), ",");
        if (!StringUtil.isNullOrEmpty(schemaRow.getValue("naviscollection"))) isCollections = StringUtil.split(schemaRow.getValue("naviscollection"), ",");

        // The maps are filled only when the table and target lists have the same length. A missing
        // naviscollection entry defaults to "true": for example, tables "Orders,Items" with flags
        // "false" mark Items as a collection.
        if (tables.length == targets.length) {
            for (int i = 0; i < tables.length; i++) {
                navTargets.put(tables[i], targets[i]);
                if (isCollections.length > i) {
                    navIsCollection.put(tables[i], isCollections[i]);
                }
                else {
                    navIsCollection.put(tables[i], "true");
                }
            }
        }
    }

    public void addRow(MetadataRow row) throws DataException {
        // Every row passed in must be a RecordWrapper, or the cast throws.
        RowData record = ((RecordWrapper) row).getRecord();
        tables.add(record);

    }
}
