/*
 * Test helpers for Derby databases and for command-line programs. SCHEMA is the fixture most tests
 * load: a PERSON table; an ORDERS table with a composite primary key, a named foreign key and one
 * column of each listed type; a TAG table referencing PERSON; a unique descending index; and rows
 * with empty strings, nulls, a value beyond the INTEGER range and a literal holding a semicolon.
 * connect, create, rows and catalog each open their own connection and close it before returning.
 * capture sends System.out and System.err into one UTF-8 buffer and puts both streams back even
 * when main throws, in which case the exception propagates and the captured text is dropped.
 */
package net.mibetix.dbtool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;

/**
 * test helper: makes Derby databases, reads them back, runs a program's main
 * and returns what it printed
 */
public class DerbyTestDb {

  public static final String[] SCHEMA = {
    "CREATE TABLE person (id INTEGER NOT NULL PRIMARY KEY, client_no INTEGER, name VARCHAR(50), score DOUBLE, big BIGINT)",
    "CREATE TABLE orders (id INTEGER NOT NULL, client_no INTEGER NOT NULL, person_id INTEGER, note VARCHAR(100), "
        + "small SMALLINT, amount DECIMAL(10,2), day DATE, created TIMESTAMP, flag BOOLEAN, code CHAR(2), "
        + "bin VARCHAR(4) FOR BIT DATA, PRIMARY KEY (id, client_no), "
        + "CONSTRAINT fk_person FOREIGN KEY (person_id) REFERENCES person(id))",
    "CREATE TABLE tag (id INTEGER NOT NULL PRIMARY KEY, person_id INTEGER REFERENCES person(id))",
    "CREATE UNIQUE INDEX ix_person_name ON person(name DESC)",
    "INSERT INTO person VALUES (1, 7, 'Anna', 1.5, 10000000000), (2, 7, '', NULL, NULL), (3, 7, NULL, 2.25, 3)",
    "INSERT INTO orders VALUES (10, 7, 1, 'a;b ''q''', 5, 12.34, '2026-01-02', '2026-01-02 03:04:05', true, 'ab', X'0aff'), "
        + "(11, 7, 2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL)" };

  public static Connection connect(String path, boolean create) throws Exception {
    // loading the embedded driver class lets DriverManager find it for the jdbc:derby URL.
    Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
    // ";create=true" makes Derby create the database when it is missing; without it, a missing
    // path makes the connection fail.
    return DriverManager.getConnection("jdbc:derby:" + path + (create ? ";create=true" : ""));
  }

  public static void create(String path, String... sqls) throws Exception {
    try (Connection c = connect(path, true); Statement s = c.createStatement()) {
      for (String sql : sqls) {
        s.executeUpdate(sql);
      }
    }
  }

  /** the rows of a query, a line each, columns separated by | */
  public static String rows(String path, String sql) throws Exception {
    StringBuilder b = new StringBuilder();
    try (Connection c = connect(path, false); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      while (rs.next()) {
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          // getString returns null for an SQL NULL, and StringBuilder appends that as the text
          // "null", which is why the expected strings in the tests contain null.
          b.append(i > 1 ? "|" : "").append(rs.getString(i));
        }
        b.append("\n");
      }
    }
    return b.toString();
  }

  public static Catalog catalog(String path) throws Exception {
    try (Connection c = connect(path, false)) {
      Catalog catalog = new JdbcCatalog().load(c, Catalog.DERBY, "");
      // references are resolved before the catalog is returned, so callers can compare hashes and
      // look up foreign keys.
      catalog.solveReferences();
      return catalog;
    }
  }

  public interface Main {
    void main(String[] args) throws Exception;
  }

  /** runs DbTool with the arguments and returns what it printed to System.out and System.err */
  public static String dbTool(String... args) throws Exception {
    return capture(DbTool::main, args);
  }

  public static String capture(Main main, String... args) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // autoflush, so printed text reaches the buffer before it is read.
    PrintStream p = new PrintStream(buf, true, "UTF-8");
    System.setOut(p);
    System.setErr(p);
    try {
      main.main(args);
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString("UTF-8");
  }

}
