package de.taldatec.db.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.taldatec.utils.FileException;
import de.taldatec.utils.NoCompress;
import net.mibetix.dbtool.DerbyTestDb;

public class BackupByDerbyFreezeTaskTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private StringWriter log = new StringWriter();

  /**
   * Points the task at a Derby database and a backup folder under the temporary folder, and
   * collects its log in memory.
   */
  private class FreezeBackup extends BackupByDerbyFreezeTask {
    protected PrintWriter getPrintWriter() {
      return new PrintWriter(log);
    }

    protected void closePrintWriter(PrintWriter w) {
      w.close();
    }

    protected Connection getConnection() throws Exception {
      return DerbyTestDb.connect(new File(tmp.getRoot(), "db").getPath(), false);
    }

    protected void closeConnection(Connection c) {
      try {
        c.close();
      } catch (SQLException e) {
      }
    }

    protected String getBackupDir() {
      return new File(tmp.getRoot(), "backup").getPath();
    }

    protected String getFileName() {
      return "copy";
    }

    protected String getDataBaseLocation() {
      return getDatabaseLocation();
    }
  }

  /**
   * A database left frozen would block the inserts below, and the timeout turns that hang into a
   * failure.
   */
  @Test(timeout = 20000)
  public void copiesTheFrozenDatabaseIntoTheBackupFolder() throws Exception {
    String db = new File(tmp.getRoot(), "db").getPath();
    DerbyTestDb.create(db, "CREATE TABLE t (id INTEGER)", "INSERT INTO t VALUES (1), (2)");
    FreezeBackup task = new FreezeBackup();
    task.setDatabaseLocation(db);
    task.execute();
    // The copy lands in the backup folder under the name from getFileName().
    String copy = new File(tmp.getRoot(), "backup/copy").getPath();
    assertTrue(log.toString(), log.toString().contains("Backup to " + copy));
    assertEquals("1\n2\n", DerbyTestDb.rows(copy, "SELECT id FROM t ORDER BY id"));
    // the source is unfrozen again
    DerbyTestDb.create(db, "INSERT INTO t VALUES (3)");

    try {
      // Without setDatabaseLocation the task throws before copying anything.
      new FreezeBackup().execute();
      fail();
    } catch (BackupException e) {
      assertEquals("No databaseLocation for copy operation set", e.getMessage());
    }

    // a copy that fails (the backup folder is a file) leaves the database unfrozen
    FreezeBackup blocked = new FreezeBackup() {
      protected String getBackupDir() {
        return new File(db, "service.properties").getPath();
      }
    };
    blocked.setDatabaseLocation(db);
    try {
      blocked.execute();
      fail();
    } catch (FileException e) {
      // This insert can only run because the failed copy lifted the freeze.
      DerbyTestDb.create(db, "INSERT INTO t VALUES (4)");
    }
    try {
      // Copying a missing source throws a FileException whose message starts with "Copy ".
      new NoCompress().compressSourceToTarget(new File(tmp.getRoot(), "none").getPath(), copy);
      fail();
    } catch (FileException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Copy "));
    }
  }

}
