package DorreDor;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads $metadata into the record addColumns and addFunctionImport take, and emits their rows:
 * the columns of the entity set named by the "query:table" property (then, for each navigation
 * property, an Inline<Name> row whose other:int_ColumnName is the target entity set, flagged
 * other:navigation), or with "schemakind" = procedures the function imports (with their
 * parameters as paramnames / paramtypes, and the entityset they return). A table outside the
 * Tables setting is unknown; one $metadata does not know is asked of the service, so that its
 * answer (status and message) is the error.
 */
public class SchemaQueryCommand extends ODataCommand {
  public SchemaQueryCommand() {
    super("Lists the columns of an entity set, or the function imports.");
  }

  protected void run() throws DataException {
    if ("procedures".equalsIgnoreCase(properties.get("schemakind"))) {
      for (Element fi : edm("FunctionImport")) {
        // An import that names a Function takes its parameters from that Function. Without the
        // attribute, or when the Function is not found, they come from the import itself.
        Element fn = fi.hasAttribute("Function") ? find("Function", fi.getAttribute("Function")) : fi;
        String names = "", types = "";
        for (Element p : children(fn == null ? fi : fn, "Parameter")) {
          names += (names.isEmpty() ? "" : ",") + p.getAttribute("Name");
          types += (types.isEmpty() ? "" : ",") + p.getAttribute("Type");
        }
        RowData rec = new RowData();
        rec.setValue("functionimport_name", fi.getAttribute("Name"));
        // tables and the context values are reset for each import, so addFunctionImport sees only
        // this one.
        tables.clear();
        tables.add(rec);
        context.setValue("paramnames", names);
        context.setValue("paramtypes", types);
        context.setValue("entityset", attr(fi, "EntitySet"));
        addFunctionImport();
      }
      return;
    }
    String table = properties.get("query:table");
    // Only a table in the Tables setting is looked up in $metadata.
    boolean listed = listed(table);
    RowData rec = listed ? entityRecord(table) : null;
    if (rec == null) {
      // A listed table that $metadata lacks is requested with $top=0 so that the service's own
      // error is what surfaces. If the request succeeds, Unknown table is thrown.
      if (listed) send("GET", serviceUrl + StringUtil.urlEncode(table) + "?$top=0", null);
      throw ErrorFactory.create("Schema", "Unknown table: {0}", new Object[] { table });
    }
    tables.clear();
    tables.add(rec);
    columnNames.clear();
    addColumns();
    // One Inline row per navigation property, after the ordinary columns; indexes are 1-based like
    // RowData values.
    for (int i = 1; i <= rec.getCount("navigationproperty_name"); i++) {
      context.setValue("other:int_ColumnName", rec.getValueAt("navigationproperty_entityset", i));
      context.setValue("ColumnName", "Inline" + rec.getValueAt("navigationproperty_name", i));
      context.setValue("other:navigation", "true");
      context.setValue("SystemDataType", "string");
      context.setValue("IsReadOnly", "true");
      context.setValue("EntityName", rec.getValue("entityname"));
      context.addRow();
    }
  }

  /**
   * The entity set's record (entityname, schemanamespace, odataversion, property_* and
   * navigationproperty_* values), or null when $metadata has no such set.
   */
  protected RowData entityRecord(String table) throws DataException {
    Element set = null;
    for (Element s : edm("EntitySet"))
      if (s.getAttribute("Name").equalsIgnoreCase(table)) set = s;
    if (set == null) return null;
    Element type = find("EntityType", set.getAttribute("EntityType"));
    if (type == null) return null;
    RowData r = new RowData();
    r.setValue("entityset", set.getAttribute("Name"));
    r.setValue("entityname", type.getAttribute("Name"));
    // The namespace is read from the element that holds the entity type.
    r.setValue("schemanamespace", ((Element) type.getParentNode()).getAttribute("Namespace"));
    r.setValue("odataversion", metadataVersion() >= 4.0 ? "4.0" : "3.0");
    Set<String> keys = new HashSet<String>();
    for (Element key : children(type, "Key"))
      for (Element ref : children(key, "PropertyRef")) keys.add(ref.getAttribute("Name"));
    for (Element p : children(type, "Property")) {
      String t = p.getAttribute("Type");
      boolean collection = t.startsWith("Collection(");
      // Every property adds one value to each property_* name, null ones too, so the lists stay
      // aligned by index.
      r.setValue("property_name#", p.getAttribute("Name"));
      // 11 is the length of "Collection(", so Collection(Edm.String) gives Edm.String.
      r.setValue("property_type#", collection ? t.substring(11, t.length() - 1) : t);
      r.setValue("property_iskey#", String.valueOf(keys.contains(p.getAttribute("Name"))));
      // A property is required only when Nullable is explicitly "false"; a missing attribute means
      // not required.
      r.setValue("property_required#", String.valueOf("false".equals(p.getAttribute("Nullable"))));
      r.setValue("property_iscollection#", String.valueOf(collection));
      r.setValue("property_maxlength#", attr(p, "MaxLength"));
      r.setValue("property_members#", null);
    }
    for (Element n : children(type, "NavigationProperty")) {
      String target = null;
      boolean many = false;
      // Form with a Type attribute: a NavigationPropertyBinding of this set with the same Path
      // gives the target set directly, marked "set:".
      if (n.hasAttribute("Type")) {
        String t = n.getAttribute("Type");
        many = t.startsWith("Collection(");
        target = many ? t.substring(11, t.length() - 1) : t;
        for (Element b : children(set, "NavigationPropertyBinding"))
          if (b.getAttribute("Path").equals(n.getAttribute("Name"))) target = "set:" + b.getAttribute("Target");
      } else {
        // Form with Relationship: the Association End whose Role equals ToRole gives the type, and
        // multiplicity "*" means many. A missing association yields no target.
        Element assoc = find("Association", n.getAttribute("Relationship"));
        for (Element end : assoc == null ? java.util.List.<Element>of() : children(assoc, "End"))
          if (end.getAttribute("Role").equals(n.getAttribute("ToRole"))) {
            target = end.getAttribute("Type");
            many = end.getAttribute("Multiplicity").equals("*");
          }
      }
      // A target type that is not yet a set maps to the first entity set of that type.
      Element targetType = target == null || target.startsWith("set:") ? null : find("EntityType", target);
      if (targetType != null)
        for (Element s : edm("EntitySet"))
          if (find("EntityType", s.getAttribute("EntityType")) == targetType) {
            target = "set:" + s.getAttribute("Name");
            break;
          }
      // Navigation properties whose target has no entity set are left out.
      if (target == null || !target.startsWith("set:")) continue;
      r.setValue("navigationproperty_name#", n.getAttribute("Name"));
      // substring(4) strips the "set:" marker.
      r.setValue("navigationproperty_entityset#", target.substring(4));
      r.setValue("navigationproperty_iscollection#", String.valueOf(many));
    }
    return r;
  }
}
