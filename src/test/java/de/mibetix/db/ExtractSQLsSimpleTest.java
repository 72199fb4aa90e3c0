package de.mibetix.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExtractSQLsSimpleTest {

  @Test
  public void splitsAtDelimitersOutsideQuotesAndDropsBlankText() {
    String script = "INSERT INTO t VALUES ('a;b', 'it''s;')  ;\n  \n;\n"
        + "UPDATE t SET \"x;\" = 1\n go \nSELECT 1 FROM t\n";
    List<String> entries = new ArrayList<String>();
    for (ExtractSQLsSimple.SQLObject o : new ExtractSQLsSimple().getSQLs(script)) {
      entries.add(o.getSqlType() + ":" + o.getSql());
    }
    // Semicolons inside quotes do not split. Trailing blanks are cut, blank text makes no entry
    // while each delimiter does, and go becomes GO.
    assertEquals("[0:INSERT INTO t VALUES ('a;b', 'it''s;'), 1:;, 1:;, 0:UPDATE t SET \"x;\" = 1, 1:GO, 0:SELECT 1 FROM t]",
        entries.toString());
  }

}
