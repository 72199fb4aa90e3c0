/*
 * Drives the DbTool commands through DerbyTestDb.dbTool, which returns everything the tool
 * printed. The tests cover usage and argument errors, backup to a jar and restore from it, key
 * replacements, the stop-on-error choice, schema export, schema compare and restore through an
 * edited catalog file. Databases are compared by their rows, as rendered by DerbyTestDb.rows, and
 * by the hash of their JDBC catalogs. Every database and jar lives in the rule's temporary folder,
 * except in the test that writes a jar into the working folder and deletes it afterwards.
 */
package net.mibetix.dbtool;

import static net.mibetix.dbtool.DerbyTestDb.catalog;
import static net.mibetix.dbtool.DerbyTestDb.dbTool;
import static net.mibetix.dbtool.DerbyTestDb.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.mibetix.catalog.BackupCatalog;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.IRestoreWriter;

public class DbToolTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final String PERSONS = "SELECT * FROM person ORDER BY id";
  private static final String ORDERS = "SELECT * FROM orders ORDER BY id";

  /**
   * returns the path inside the temporary folder; the database is created only when statements are
   * given, so an empty call leaves restore with create-db:=true to make it.
   */
  private String db(String name, String... sqls) throws Exception {
    String path = new File(tmp.getRoot(), name).getPath();
    if (sqls.length > 0) {
      DerbyTestDb.create(path, sqls);
    }
    return path;
  }

  /** backs the database up into b1.jar and returns the jar's path without .jar */
  private String backup(String db) throws Exception {
    String jar = new File(tmp.getRoot(), "b1").getPath();
    dbTool("backup", "jarfile:=" + jar, "source-db:=" + db, "database-type:=derby");
    return jar;
  }

  @Test
  public void usageNamesEveryCommandAndErrorsNameWhatIsWrong() throws Exception {
    // with no arguments DbTool prints its usage and throws "invalid arguments"; the lambda catches
    // that so capture can return the printed text.
    String usage = DerbyTestDb.capture(args -> {
      try {
        DbTool.main(args);
      } catch (Exception e) {
        assertEquals("invalid arguments", e.getMessage());
      }
    });
    for (String command : new String[] { "restore", "backup", "schema-export", "schema-compare", "schema" }) {
      assertTrue(command, usage.contains("dbtool " + command + "\n"));
    }
    assertTrue(usage.contains("{jarfile:=<value>}") && usage.contains("[stop-on-error:=<value>]"));
    try {
      dbTool("frobnicate");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("frobnicate"));
    }
    try {
      dbTool("backup", "source-db:=x", "database-type:=derby");
      fail();
    } catch (Exception e) {
      assertEquals("missing attribute: jarfile", e.getMessage());
    }
  }

  @Test
  public void backupAndRestoreKeepTablesRowsAndKeys() throws Exception {
    String db1 = db("db1", DerbyTestDb.SCHEMA);
    String db2 = db("db2");
    String jar = backup(db1);
    assertTrue(new File(jar + ".jar").isFile());

    // db2 does not exist yet, so create-db:=true is what lets the restore make it.
    String out = dbTool("restore", "jarfile:=" + jar, "target-db:=" + db2, "database-type:=derby", "create-db:=true");
    assertTrue(out, out.contains("Table PERSON: 3 rows") && out.contains("Table ORDERS: 2 rows"));
    assertEquals(rows(db1, PERSONS), rows(db2, PERSONS));
    // the empty name stays an empty string rather than null, and 10000000000 survives because it
    // is beyond the INTEGER range of BIGINT's neighbours only by column type, not by value.
    assertEquals("1|7|Anna|1.5|10000000000\n2|7||null|null\n3|7|null|2.25|3\n", rows(db2, PERSONS));
    assertEquals(rows(db1, ORDERS), rows(db2, ORDERS));
    // composite primary key, foreign key, unique descending index and all column types survive
    assertEquals(catalog(db1).getHash(), catalog(db2).getHash());

    // a value of another Java type than its column's, a Long for an INTEGER, is converted
    IRestoreWriter writer = catalog(db2).getTable("TAG").getRestoreWriter();
    // false because the restore has already created db2.
    try (Connection c = DerbyTestDb.connect(db2, false)) {
      writer.prepare(c);
      // fields maps each column name to a position and values maps that position to its value, so
      // ID gets the Long 5 and PERSON_ID gets 1.
      LinkedHashMap<String, Integer> fields = new LinkedHashMap<String, Integer>();
      fields.put("ID", 1);
      fields.put("PERSON_ID", 2);
      LinkedHashMap<Integer, Object> values = new LinkedHashMap<Integer, Object>();
      values.put(1, 5L);
      values.put(2, 1);
      writer.writeRow(fields, values);
      // the writer is closed inside the block, while its connection is still open.
      writer.close();
    }
    assertEquals("5|1\n", rows(db2, "SELECT * FROM tag"));

    // a second restore over db2 drops what it holds first
    dbTool("restore", "jarfile:=" + jar + ".jar", "target-db:=" + db2, "database-type:=derby");
    assertEquals(rows(db1, PERSONS), rows(db2, PERSONS));
    assertEquals(catalog(db1).getHash(), catalog(db2).getHash());
  }

  @Test
  public void backupToBareFileNameWritesIntoTheWorkingFolder() throws Exception {
    String db1 = db("db1", DerbyTestDb.SCHEMA);
    // a bare name resolves against the process's working folder, so the finally block deletes the
    // jar to keep that folder as it was.
    File jar = new File("dbtool-test-bare.jar");
    try {
      dbTool("backup", "jarfile:=dbtool-test-bare", "source-db:=" + db1, "database-type:=derby");
      assertTrue(jar.isFile());
      String db2 = db("db2");
      dbTool("restore", "jarfile:=dbtool-test-bare", "target-db:=" + db2, "database-type:=derby", "create-db:=true");
      assertEquals(rows(db1, PERSONS), rows(db2, PERSONS));
    } finally {
      jar.delete();
    }
  }

  @Test
  public void keyReplacementsReplaceTheColumnInEveryRow() throws Exception {
    String jar = backup(db("db1", DerbyTestDb.SCHEMA));
    String db2 = db("db2");
    // the value is a list of column:value pairs split by ';'; lower-case small still hits the
    // SMALL column, so column names are matched regardless of case.
    dbTool("restore", "jarfile:=" + jar, "target-db:=" + db2, "database-type:=derby", "create-db:=true",
        "key-replacements:=CLIENT_NO:505;small:9");
    assertEquals("505\n505\n505\n", rows(db2, "SELECT client_no FROM person"));
    // both orders rows get SMALL 9, the one that held 5 and the one that held null; PERSON has no
    // SMALL column and is left alone.
    assertEquals("10|505|9\n11|505|9\n", rows(db2, "SELECT id, client_no, small FROM orders ORDER BY id"));
  }

  @Test
  public void stopOnErrorDecidesWhetherAFailingRowEndsTheImport() throws Exception {
    String jar = backup(db("db1", DerbyTestDb.SCHEMA));
    String db2 = db("db2");
    // every row gets id 1: the second row of each table breaks its primary key
    try {
      // with stop-on-error the first duplicate key ends the whole import with an exception that
      // names the table and row.
      dbTool("restore", "jarfile:=" + jar, "target-db:=" + db2, "database-type:=derby", "create-db:=true",
          "key-replacements:=id:1", "stop-on-error:=true");
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Import stopped at Table ORDERS row 2"));
    }
    // ORDERS is restored first here and keeps its first row, while PERSON ends up with no rows.
    assertEquals("1\n", rows(db2, "SELECT id FROM orders"));
    assertEquals("", rows(db2, "SELECT id FROM person"));

    // the second run goes over the existing db2 without create-db; with stop-on-error false each
    // failing row is reported and the import goes on.
    String out = dbTool("restore", "jarfile:=" + jar, "target-db:=" + db2, "database-type:=derby",
        "key-replacements:=id:1", "stop-on-error:=false");
    assertTrue(out, out.contains("Error in Table PERSON row 2") && out.contains("Table PERSON: 1 rows, 2 failed"));
    // only the first PERSON row fits; the other two break the key, which gives the count "2
    // failed".
    assertEquals("1|7|Anna|1.5|10000000000\n", rows(db2, PERSONS));
  }

  @Test
  public void schemaExportAndSchemaWriteTheMetadataThatRestoreTakes() throws Exception {
    String db1 = db("db1", DerbyTestDb.SCHEMA);
    String schemaJar = new File(tmp.getRoot(), "s1").getPath();
    dbTool("schema-export", "jarfile:=" + schemaJar, "source-db:=" + db1, "database-type:=derby");
    try (JarFile jf = new JarFile(schemaJar + ".jar")) {
      String person = new String(jf.getInputStream(jf.getEntry("PERSON.xml")).readAllBytes(), "UTF-8");
      // ID is type code 4 (INTEGER) with primary key and not-null flags, and the descending unique
      // index keeps its sort order.
      assertTrue(person, person.contains("<d n=\"ID\" t=\"4\" pk=\"1\" nn=\"1\"/>"));
      assertTrue(person, person.contains("<ic n=\"NAME\" sort=\"desc\"/>"));
      assertFalse(person, person.contains("<r>"));
    }
    // the exported jar is loaded back and its references are resolved before hashing, as
    // DerbyTestDb.catalog does for a live database, so the two hashes are comparable.
    Catalog fromJar = new BackupCatalog().load(new File(schemaJar + ".jar"), "");
    fromJar.solveReferences();
    assertEquals(catalog(db1).getHash(), fromJar.getHash());

    File xml = new File(tmp.getRoot(), "s.xml");
    // schema writes a single XML file, rooted at <c>, that includes the foreign keys.
    dbTool("schema", "xml-file:=" + xml.getPath(), "source-db:=" + db1);
    String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
    assertTrue(text, text.startsWith("<c>") && text.contains("<f n=\"FK_PERSON\" ref=\"PERSON\">"));

    // the model drops SCORE: restore with that catalog leaves it out and keeps the rest
    Files.write(xml.toPath(), text.replace("<d n=\"SCORE\" t=\"8\"/>", "").getBytes("UTF-8"));
    String jar = backup(db1);
    String db2 = db("db2");
    dbTool("restore", "jarfile:=" + jar, "target-db:=" + db2, "database-type:=derby", "create-db:=true",
        "catalog-file:=" + xml.getPath());
    // PERSON is restored without its fourth column; the other columns and rows are unchanged.
    assertEquals("1|7|Anna|10000000000\n2|7||null\n3|7|null|3\n", rows(db2, PERSONS));
    assertNull(catalog(db2).getTable("PERSON").getTableColumn("SCORE"));
    assertNotNull(catalog(db2).getTable("ORDERS").getForeignKeys().get("FK_PERSON"));
  }

  @Test
  public void restoreIntoAMissingDatabaseAndBackupOfAnUnreadableTableFail() throws Exception {
    String jar = backup(db("db1", DerbyTestDb.SCHEMA));
    try {
      // without create-db, restoring into a path that holds no database fails with an
      // SQLException.
      dbTool("restore", "jarfile:=" + jar, "target-db:=" + db("none"), "database-type:=derby");
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("not found"));
    }
    // the failed restore leaves no folder behind.
    assertFalse(new File(tmp.getRoot(), "none").exists());

    // Table.backup reads a table by its bare name, which Derby takes as upper case
    String db1 = db("quoted", "CREATE TABLE \"Mixed\" (id INTEGER)");
    try {
      backup(db1);
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("'MIXED' does not exist"));
    }
  }

  @Test
  public void schemaComparePrintsTablesAndColumnsThatDiffer() throws Exception {
    // db2 adds a table and a column, drops a column and widens KIND, while ID is the same in both.
    String db1 = db("db1", "CREATE TABLE a (id INTEGER, gone VARCHAR(10), kind VARCHAR(10))");
    String db2 = db("db2", "CREATE TABLE a (id INTEGER, added INTEGER, kind VARCHAR(20))", "CREATE TABLE b (id INTEGER)");
    String out = dbTool("schema-compare", "source-db-1:=" + db1, "database-type-1:=derby", "source-db-2:=" + db2,
        "database-type-2:=derby");
    assertTrue(out, out.contains("create table B\n"));
    assertTrue(out, out.contains("add column ADDED\n"));
    assertTrue(out, out.contains("drop column GONE\n"));
    // the changed column is printed as one run-on line that holds both type descriptions, the left
    // one with its table name.
    assertTrue(out, out.contains("KINDTable A +  Type 12(10).true != KIND Type 12(20).true"));
    assertFalse(out, out.contains("column ID"));
    // comparing a catalog with itself returns false.
    assertFalse(catalog(db1).compare(catalog(db1), new Vector<String>()));
  }

}
