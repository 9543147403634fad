package DorreDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import org.junit.jupiter.api.Test;

/** ODataQueryBuilder on parsed SQL and column rows. */
class ODataQueryBuilderTest {
  /**
   * Builds every supported option for the first statement in sql.
   */
  static Map<String, String> options(String sql, String version) throws Exception {
    QueryContext c = new QueryContext(DeclarationBase.parseAll(sql)[0], new ArrayList<>(), new CoreConnection("test"));
    // Each entry gives the column name, internal name and type, then key=value extras; a dotted
    // internal name becomes a path.
    for (String col : new String[] {"Id RSSBus.Id Edm.String", "No No Edm.String", "Name Name Edm.String", "City City Edm.String",
        "Balance Balance Edm.Decimal", "Amount Amount Edm.Double", "Modified Last.Modified Edm.DateTime", "Qty Qty Edm.Int32",
        "Tags Tags Edm.String other:iscollection=true", "Kind Kind Edm.String values=NAV"}) {
      String[] p = col.split(" ");
      RowData r = new RowData();
      // Extras are split at '=', so a value holding '=' would be cut.
      for (int i = 3; i < p.length; i++) r.setValue(p[i].split("=")[0], p[i].split("=")[1]);
      r.setValue("ColumnName", p[0]);
      r.setValue("other:int_ColumnName", p[1]);
      r.setValue("other:DataSourceDataType", p[2]);
      // The version picks the literal syntax: 3.0 adds m and d suffixes and datetime'...', 4.0
      // writes bare values.
      r.setValue("detected_odata_version", version);
      c.rows.add(new RecordWrapper(r));
    }
    ODataQueryBuilder b = new ODataQueryBuilder();
    Map<String, String> m = new HashMap<>();
    for (String o : b.getSupportedOptions()) m.put(o, b.buildOption(o, c));
    return m;
  }

  @Test
  void selectFilterAndOrderByFromParsedSql() throws Exception {
    Map<String, String> m = options("SELECT Id, Name, No AS n, 5 FROM Customer WHERE Name LIKE 'ab%' AND 100 < Balance OR City IS NULL "
        + "ORDER BY Name DESC, No LIMIT 3 OFFSET 2", "3.0");
    // The literal 5 is left out of the select, and the alias n still selects No.
    assertEquals("Customer|3|2|Name,No", m.get("table") + "|" + m.get("limit") + "|" + m.get("offset") + "|" + m.get("ODataSelect"));
    // 100 < Balance is turned round to Balance gt 100, and LIKE 'ab%' becomes startswith.
    assertEquals("(((startswith(Name, 'ab') eq true) and (Balance gt 100m)) or (City eq null))", m.get("ODataFilter"));
    assertEquals("Name desc,No", m.get("ODataOrderBy"));
    // OData 3 and 4 literals differ; an Id term is an input, not a filter; a dotted name is a path.
    assertEquals("((Amount ge 2.5d) and (Last/Modified lt datetime'2020-01-02T03:04:05'))",
        options("SELECT * FROM T WHERE Id = 'x' AND 2.5 <= Amount AND Modified < '2020-01-02 03:04:05'", "3.0").get("ODataFilter"));
    assertEquals("(((Amount ge 2.5) and (tolower(Name) eq 'O''Neil')) and (contains(Name, 'a''b') eq true))",
        options("SELECT * FROM T WHERE Amount >= 2.5 AND tolower(Name) = 'O''Neil' AND Name LIKE '%a''b%'", "4.0").get("ODataFilter"));
    DataException e = assertThrows(DataException.class, () -> options("SELECT * FROM T WHERE shout(Name) = 'A'", "4.0"));
    assertEquals("The function shout is not a recognized OData function.", e.getMessage());
  }

  @Test
  void literalsAndFunctionsFollowTheColumnType() throws Exception {
    // a number column takes only a number; a LIKE on a collection loses its wildcard before quoting
    assertEquals("((Qty eq 5) and (Tags/any(x: x eq 'ab')))", options("SELECT * FROM T WHERE Qty = '5' AND Tags LIKE '%ab'", "4.0").get("ODataFilter"));
    DataException e = assertThrows(DataException.class, () -> options("SELECT * FROM T WHERE Qty = 'five'", "4.0"));
    // A string that is not a number is refused for a number column.
    assertEquals("The value five is not a literal of the type edm.int32.", e.getMessage());
    // a row with "values" whose type names no namespace
    assertEquals("(Kind eq 'A')", options("SELECT * FROM T WHERE Kind = 'A'", "4.0").get("ODataFilter"));
  }
}
