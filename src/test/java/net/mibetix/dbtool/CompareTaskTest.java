package net.mibetix.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.mibetix.catalog.Catalog;

public class CompareTaskTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Side 1 is an embedded Derby database at path, with an empty user, password and database name.
   */
  private CompareTask database1(String path) {
    CompareTask task = new CompareTask();
    task.setDbms1("derby");
    task.setDriver1("org.apache.derby.jdbc.EmbeddedDriver");
    task.setUrl1("jdbc:derby:" + path);
    task.setUid1("");
    task.setPwd1("");
    task.setDatabase1("");
    return task;
  }

  /** the two hashes that CompareTask prints */
  private List<String> hashes(CompareTask task) throws Exception {
    List<String> hashes = new ArrayList<String>();
    for (String line : DerbyTestDb.capture(args -> task.execute()).split("\n")) {
      if (line.startsWith("Hash A")) {
        // substring(6) cuts off the six characters "Hash A" and keeps the rest of the line.
        hashes.add(line.substring(6));
      }
    }
    // One hash line per side.
    assertEquals(2, hashes.size());
    return hashes;
  }

  @Test
  public void aDatabaseHasTheHashOfItsBackupJarAndItsXmlCatalog() throws Exception {
    String db1 = new File(tmp.getRoot(), "db1").getPath();
    DerbyTestDb.create(db1, DerbyTestDb.SCHEMA);
    String jar = new File(tmp.getRoot(), "b1").getPath();
    String xml = new File(tmp.getRoot(), "s.xml").getPath();
    DerbyTestDb.dbTool("backup", "jarfile:=" + jar, "source-db:=" + db1, "database-type:=derby");
    DerbyTestDb.dbTool("schema", "xml-file:=" + xml, "source-db:=" + db1);

    CompareTask withJar = database1(db1);
    // The backup command appends .jar to the jarfile name, so the suffix is added here.
    withJar.setFile2(jar + ".jar");
    List<String> h = hashes(withJar);
    assertEquals(h.get(0), h.get(1));

    CompareTask withXml = database1(db1);
    withXml.setFile2(xml);
    List<String> x = hashes(withXml);
    assertEquals(x.get(0), x.get(1));
    // A live database, its backup jar and its XML catalog all yield the same hash.
    assertEquals(h.get(0), x.get(0));
  }

  @Test
  public void twoDifferentDatabasesDiffer() throws Exception {
    String db1 = new File(tmp.getRoot(), "db1").getPath();
    String db2 = new File(tmp.getRoot(), "db2").getPath();
    DerbyTestDb.create(db1, "CREATE TABLE a (id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(10))");
    // Only the length of NAME differs, 10 against 11.
    DerbyTestDb.create(db2, "CREATE TABLE a (id INTEGER NOT NULL PRIMARY KEY, name VARCHAR(11))");
    CompareTask task = database1(db1);
    task.setDbms2("derby");
    task.setDriver2("org.apache.derby.jdbc.EmbeddedDriver");
    task.setUrl2("jdbc:derby:" + db2);
    task.setUid2("");
    task.setPwd2("");
    task.setDatabase2("");
    List<String> h = hashes(task);
    // A VARCHAR length alone is enough to change the hash.
    assertNotEquals(h.get(0), h.get(1));

    // what CompareTask compares: catalogs and tables tell equal (true), columns differing (true)
    Catalog c1 = DerbyTestDb.catalog(db1);
    Catalog c2 = DerbyTestDb.catalog(db2);
    assertTrue(c1.compare(c1, false));
    assertFalse(c1.compare(c2, false));
    assertFalse(c1.getTable("A").compare(c2.getTable("A"), false));
    assertFalse(c1.getTable("A").getTableColumn("ID").compare(c2.getTable("A").getTableColumn("ID")));
    assertTrue(c1.getTable("A").getTableColumn("NAME").compare(c2.getTable("A").getTableColumn("NAME")));
  }

}
