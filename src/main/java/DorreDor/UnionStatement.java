package DorreDor;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECTs joined by UNION; all is true only when every join is UNION ALL, else duplicate rows
 * are dropped. The first SELECT gives the table, condition and column names.
 */
public class UnionStatement extends DeclarationBase {
  public List<SelectStatement> selects = new ArrayList<SelectStatement>();
  public boolean all = true;

  public UnionStatement(SelectStatement first) {
    selects.add(first);
    // The union reports the first SELECT's table and WHERE as its own.
    setTable(first.table);
    setWhere(first.where);
  }

  @Override
  public SelectStatement getSelect() {
    return selects.get(0);
  }
}
