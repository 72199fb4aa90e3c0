/*
 * Tests the derby-db-upgrade command of DbAutoUpgradeTool against real Derby databases in a fresh
 * temporary folder. A test first builds the target model, either by exporting the current schema
 * with the schema command and editing it or by writing it by hand, then runs the upgrade and reads
 * the database back. It checks that rows survive, that columns follow the model, that before and
 * after scripts run, and that the replaced database is kept as one db_original_ folder. Because
 * the upgrade shuts Derby down, Derby is booted again before any read and after each test.
 */
package net.mibetix.dbtool;

import static net.mibetix.dbtool.DerbyTestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DbAutoUpgradeToolTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void rebootDerby() {
    // the upgrade shuts Derby down
    new EmbeddedDriver();
  }

  private File write(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), text.getBytes("UTF-8"));
    return f;
  }

  @Test
  public void upgradeBringsTheDatabaseToTheModelAndKeepsItsRows() throws Exception {
    String db = new File(tmp.getRoot(), "db").getPath();
    DerbyTestDb.create(db, DerbyTestDb.SCHEMA);
    File model = new File(tmp.getRoot(), "model.xml");
    DerbyTestDb.dbTool("schema", "xml-file:=" + model, "source-db:=" + db);
    String text = new String(Files.readAllBytes(model.toPath()), "UTF-8");
    // swaps the DOUBLE column SCORE (type code 8) for EMAIL, a VARCHAR of 80 (type code 12), so
    // the upgrade must drop one column and add another.
    write("model.xml", text.replace("<d n=\"SCORE\" t=\"8\"/>", "<d n=\"EMAIL\" t=\"12(80)\"/>"));
    File before = write("before.sql", "UPDATE person SET name = 'Bob' WHERE id = 3;\n"
        + "INSERT INTO person (id, client_no, name) VALUES (4, 8, 'semi;colon ''x''');\n");
    // this script ends its statement with a GO line instead of a semicolon and fills the new
    // column from name.
    File after = write("after.sql", "UPDATE person SET email = name || '@example.org'\nGO\n");
    String work = new File(tmp.getRoot(), "work").getPath();

    String out = DerbyTestDb.capture(DbAutoUpgradeTool::main, "derby-db-upgrade", "source-db:=" + db,
        "target-modelfile:=" + model, "script-before:=" + before, "script-after:=" + after, "work-dir:=" + work);
    assertTrue(out, out.contains("\nINSERT INTO person (id, client_no, name) VALUES (4, 8, 'semi;colon ''x''')\n"));
    assertTrue(out, out.contains("Finished job"));
    rebootDerby();

    // EMAIL sits where SCORE stood; row 2 has an empty name, so its email is only the suffix; row
    // 3 shows the before-script rename.
    assertEquals("1|7|Anna|Anna@example.org|10000000000\n2|7||@example.org|null\n3|7|Bob|Bob@example.org|3\n"
        + "4|8|semi;colon 'x'|semi;colon 'x'@example.org|null\n", rows(db, "SELECT * FROM person ORDER BY id"));
    assertEquals("10|7|1\n11|7|2\n", rows(db, "SELECT id, client_no, person_id FROM orders ORDER BY id"));
    assertNull(DerbyTestDb.catalog(db).getTable("PERSON").getTableColumn("SCORE"));
    // the replaced database stays next to the new one, in one folder whose name starts with
    // db_original_, and still holds the old SCORE values.
    String[] originals = tmp.getRoot().list((dir, name) -> name.startsWith("db_original_"));
    assertEquals(1, originals.length);
    assertEquals("1.5\nnull\n2.25\n", rows(new File(tmp.getRoot(), originals[0]).getPath(), "SELECT score FROM person ORDER BY id"));
  }

  @Test
  public void upgradeOfAMissingDatabaseTouchesNoFolder() throws Exception {
    String db = new File(tmp.getRoot(), "db").getPath();
    File model = write("model.xml", "<c></c>");
    try {
      DerbyTestDb.capture(DbAutoUpgradeTool::main, "derby-db-upgrade", "source-db:=" + db,
          "target-modelfile:=" + model, "work-dir:=" + new File(tmp.getRoot(), "work").getPath());
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not found"));
    }
    // only model.xml is left, so a failed upgrade creates no work folder, no database folder and
    // no copy.
    assertEquals(1, tmp.getRoot().list().length);
  }

  @Test
  public void upgradeOfADatabaseGivenAsJdbcUrlReplacesItsFolder() throws Exception {
    String db = new File(tmp.getRoot(), "db").getPath();
    DerbyTestDb.create(db, "CREATE TABLE t (id INTEGER)", "INSERT INTO t VALUES (1)");
    // the model keeps ID and adds NAME, so the existing row gets null in the new column.
    File model = write("model.xml", "<c><t n=\"T\"><m><d n=\"ID\" t=\"4\"/><d n=\"NAME\" t=\"12(10)\"/></m></t></c>");
    DerbyTestDb.capture(DbAutoUpgradeTool::main, "derby-db-upgrade", "source-db:=jdbc:derby:" + db,
        "target-modelfile:=" + model, "work-dir:=" + new File(tmp.getRoot(), "work").getPath());
    rebootDerby();
    assertEquals("1|null\n", rows(db, "SELECT * FROM t"));
    assertEquals(1, tmp.getRoot().list((dir, name) -> name.startsWith("db_original_")).length);
  }

}
