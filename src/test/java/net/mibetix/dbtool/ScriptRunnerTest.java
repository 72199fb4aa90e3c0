/*
 * Checks ScriptRunner: every registered listener gets the runner as subject before each statement
 * runs, getCurrentSQL holds that statement without its closing semicolon, and a semicolon inside a
 * quoted literal does not split it. A failing statement raises an exception whose message starts
 * with the SQL it ran.
 */
package net.mibetix.dbtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRunnerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void observersHearEachStatementBeforeItRuns() throws Exception {
    String db = new File(tmp.getRoot(), "db").getPath();
    List<String> heard = new ArrayList<String>();
    try (Connection c = DerbyTestDb.connect(db, true)) {
      ScriptRunner runner = new ScriptRunner();
      runner.addEventListener(subject -> {
        try {
          // the rows of t before the statement runs
          heard.add(((ScriptRunner) subject).getCurrentSQL() + " / "
              + (heard.isEmpty() ? "" : DerbyTestDb.rows(db, "SELECT COUNT(*) FROM t").trim()));
        } catch (Exception e) {
          heard.add(e.getMessage());
        }
      });
      runner.runSQLs("CREATE TABLE t (s VARCHAR(20));\nINSERT INTO t VALUES ('x;y');\n", c);
      assertEquals("[CREATE TABLE t (s VARCHAR(20)) / , INSERT INTO t VALUES ('x;y') / 0]", heard.toString());
      assertEquals("x;y\n", DerbyTestDb.rows(db, "SELECT s FROM t"));
      try {
        runner.runSQLs("INSERT INTO nosuch VALUES (1)", c);
        fail();
      } catch (Exception e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Error running sql: INSERT INTO nosuch VALUES (1)"));
      }
    }
  }

}
