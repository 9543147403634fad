package DorreDor;

import java.util.Hashtable;

/**
 * A column of an entity as the entry builders use it. Writers fill name, internalName (the OData
 * name), systemType and dataSourceType (the Edm type); copyTo gives the copy the OData name as
 * name and columnName, and the edmType and dataType that the builders read.
 */
public class ODataField {
  public String name;
  public String internalName;
  public String columnName;
  public String systemType;
  public String dataSourceType;
  public String schemaNamespace;
  public String edmType;
  public String dataType;
  public String value;
  public boolean isKey = false;
  public boolean isCollection = false;
  public boolean isRaw = false;
  public Hashtable children = new Hashtable();

  public void copyTo(ODataField f) {
    // The copy's name prefers the OData name, then name, then columnName; its columnName also
    // prefers the OData name.
    f.name = internalName != null ? internalName : name != null ? name : columnName;
    f.internalName = internalName;
    f.columnName = internalName != null ? internalName : columnName;
    f.systemType = systemType;
    f.dataSourceType = dataSourceType;
    f.schemaNamespace = schemaNamespace;
    // edmType falls back to dataSourceType, then to the Edm type derived from systemType.
    f.edmType = edmType != null ? edmType : dataSourceType != null ? dataSourceType : ODataEntityBuilder.toEdmType(systemType);
    f.dataType = dataType != null ? dataType : systemType;
    f.value = value;
    f.isKey = isKey;
    f.isCollection = isCollection;
    f.isRaw = isRaw;
    // The copy gets its own children table, so adding to one leaves the other alone; the child
    // objects themselves are shared.
    f.children = new Hashtable(children);
  }
}
