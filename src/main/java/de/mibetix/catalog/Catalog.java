/*
 * Holds a database schema model: tables and views kept by name in the order they were added, which
 * drives every loop here. The DDL methods walk that order and run one JDBC Statement per object,
 * printing progress and errors to the given writer; an error stops the run only when failOnError
 * is set. solveReferences has to run before foreign-key DDL or hashing, because a ForeignKey knows
 * its referenced table only after that step. getHash folds the table hashes into one fingerprint,
 * while the two compare methods report differences either as a boolean or as a list of change
 * lines.
 */
package de.mibetix.catalog;

import de.taldatec.utils.XMLPrintWriter2;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Vector;

public class Catalog implements Serializable {

  private static final long        serialVersionUID = 1L;
  /**
   * Dialect codes that callers pass as the int dialect argument of the DDL methods.
   */
  public static final int          MSSQL            = 1;
  public static final int          DERBY            = 2;
  /**
   * Keyed by table name; being a LinkedHashMap, iteration follows insertion order, so DDL, hash
   * and toString output all depend on the order tables were added.
   */
  private LinkedHashMap<String, Table>
                                   tables           = new LinkedHashMap<String, Table>();
  /**
   * Views live apart from tables: only addView, getView and dropViews use them, so views count
   * neither in getHash nor in either compare.
   */
  private LinkedHashMap<String, View>
                                   views           = new LinkedHashMap<String, View>();
  private String                   name;

  public Catalog(String name) {
    this.setName(name);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public LinkedHashMap<String, Table> getTables() {
    return tables;
  }

  /**
   * The key comes from table.getName(); a second table with the same name replaces the first but
   * keeps the first one's place in the iteration order.
   */
  public Table addTable(Table table) {
    tables.put(table.getName(), table);
    return table;
  }

  /**
   * Returns null when no table of that name was added; ForeignKey.solveReferences relies on this
   * to detect a bad reference.
   */
  public Table getTable(String name) {
    return tables.get(name);
  }

  public View addView(View view) {
    views.put(view.getName(), view);
    return view;
  }

  public View getView(String name) {
    return views.get(name);
  }

  /**
   * Delegates to each table in insertion order; the first exception ends the loop, so tables
   * before it stay resolved and those after it do not.
   */
  public void solveReferences() throws Exception {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      t.solveReferences(this);
    }
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<catalog name=\"" + name + "\">");
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      buf.append(t);
    }
    buf.append("</catalog>");
    return buf.toString();
  }

  /**
   * Each table gets its own Statement, closed by try-with-resources even when the error is
   * rethrown. No commit is issued, so whether the drop persists depends on the connection's
   * auto-commit mode.
   */
  public void dropTables(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      printWriter.println("Drop table: " + t.getName());
      try (final Statement s = c.createStatement()) {
        final String sql = t.getDDLDrop(dialect);
        try {
          s.executeUpdate(sql);
        }
        catch (SQLException ex) {
          printWriter.println("SQL:" + sql + " results in error: " + ex.getMessage());
          if (failOnError)
            throw ex;
        }
      }
    }
  }

  /**
   * Wraps the export in c elements and hands each table to the backup writer, flushing after every
   * table so that output written so far reaches the stream even if a later table fails.
   */
  public void exportCatalog(Connection c, IBackupWriter backUpWriter, XMLPrintWriter2 xmlWriter, PrintWriter printWriter) throws SQLException, IOException {
    xmlWriter.println("<c>");
    for (String tn : this.getTables().keySet()) {
      Table t = this.getTables().get(tn);
      backUpWriter.writeTableMetadata(t);
      xmlWriter.println("</t>");
      xmlWriter.flush();
    }
    xmlWriter.println("</c>");
    xmlWriter.flush();
  }

  /**
   * Same pattern as dropTables, except that no progress line is printed per view; only failures
   * appear on the writer.
   */
  public void dropViews(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : views.keySet()) {
      View t = views.get(tn);
      try (final Statement s = c.createStatement()) {
        final String sql = t.getDDLDrop(dialect);
        try {
          s.executeUpdate(sql);
        }
        catch (SQLException ex) {
          printWriter.println("SQL:" + sql + " results in error: " + ex.getMessage());
          if (failOnError)
            throw ex;
        }
      }
    }
  }

  public void createTables(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      try (final Statement s = c.createStatement()) {
        // The SQL is built before the progress line, so an exception from getDDLCreate leaves no
        // line printed for that table.
        final String sql = t.getDDLCreate(dialect);
        printWriter.println("Create table: " + t.getName());
        try {
          s.executeUpdate(sql);
        }
        catch (SQLException ex) {
          System.err.println("SQL: " + sql + ex.getMessage());
          printWriter.println("SQL: " + sql + ex.getMessage());
          if (failOnError)
            throw ex;
        }
      }
    }
  }

  /**
   * Visits every index of every table in insertion order. Each success is committed at once, which
   * expects auto-commit to be off: JDBC rejects commit() in auto-commit mode, and that
   * SQLException is handled like a failed statement.
   */
  public void createIndices(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      printWriter.println("Create indices for table: " + t.getName());
      for (String in : t.getIndices().keySet()) {
        Index ix = t.getIndices().get(in);
        try (final Statement s = c.createStatement()) {
          final String sql = ix.getDDLCreate(dialect);
          try {
            s.executeUpdate(sql);
            c.commit();
          }
          catch (SQLException ex) {
            System.err.println("SQL:" + sql + " results in error: " + ex.getMessage());
            printWriter.println("SQL:" + sql + " results in error: " + ex.getMessage());
            if (failOnError)
              throw ex;
          }
        }
      }
    }
  }

  /**
   * No commit follows the drops, unlike createIndices, so persistence again rests on the
   * connection's auto-commit mode.
   */
  public void dropIndices(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      printWriter.println("Drop indices for table: " + t.getName());
      for (String in : t.getIndices().keySet()) {
        Index ix = t.getIndices().get(in);
        try (final Statement s = c.createStatement()) {
          final String sql = ix.getDDLDrop(dialect);
          try {
            s.executeUpdate(sql);
          }
          catch (SQLException ex) {
            System.err.println("SQL:" + sql + " results in error: " + ex.getMessage());
            printWriter.println("SQL:" + sql + " results in error: " + ex.getMessage());
            if (failOnError)
              throw ex;
          }
        }
      }
    }
  }

  /**
   * ForeignKey.getDDLCreate reads the referenced table, so solveReferences must have run first; as
   * in createIndices, each constraint is committed on its own.
   */
  public void createForeignKeys(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      printWriter.println("Create foreign keys for table: " + t.getName());
      for (String in : t.getForeignKeys().keySet()) {
        ForeignKey fk = t.getForeignKeys().get(in);
        try (final Statement s = c.createStatement()) {
          final String sql = fk.getDDLCreate(dialect);
          try {
            s.executeUpdate(sql);
            c.commit();
          }
          catch (SQLException ex) {
            printWriter.println("SQL:" + sql + " results in error: " + ex.getMessage());
            System.err.println("SQL:" + sql + " results in error: " + ex.getMessage());
            if (failOnError)
              throw ex;
          }
        }
      }
    }
  }

  public void dropForeignKeys(final Connection c, int dialect, boolean failOnError, PrintWriter printWriter) throws SQLException {
    for (String tn : tables.keySet()) {
      Table t = tables.get(tn);
      printWriter.println("Drop foreign keys for table: " + t.getName());
      for (String in : t.getForeignKeys().keySet()) {
        ForeignKey fk = t.getForeignKeys().get(in);
        try (final Statement s = c.createStatement()) {
          final String sql = fk.getDDLDrop(dialect);
          try {
            s.executeUpdate(sql);
          }
          catch (SQLException ex) {
            printWriter.println("SQL:" + sql + " results in error: " + ex.getMessage());
            System.err.println("SQL:" + sql + " results in error: " + ex.getMessage());
            if (failOnError)
              throw ex;
          }
        }
      }
    }
  }

  /**
   * Concatenates the table hashes in insertion order and hashes the result, so the same tables
   * added in a different order generally give a different catalog hash.
   */
  public String getHash() throws InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, UnsupportedEncodingException {
    StringBuffer b = new StringBuffer();
    for (String n : tables.keySet()) {
      b.append(tables.get(n).getHash());
    }
    return CatalogUtils.getHash(b.toString());
  }

  /**
   * Only tables of this catalog are visited, so a table found only in o goes unnoticed. For
   * example, with this = {a, b} and o = {a}, b is reported missing and the result is false. If
   * hashing fails, the trace is printed and that table is skipped without changing the result.
   */
  public boolean compare(Catalog o, boolean stopCompareOnDiff) {
    boolean equal = true;
    for (String n : tables.keySet()) {
      try {
        Table tableA = tables.get(n);
        Table tableB = o.tables.get(n);
        if (tableB != null) {
          // A detailed table comparison runs only when the cheap hash check already shows a
          // mismatch.
          if (!tableA.getHash().equals(tableB.getHash())) {
            System.err.println(tableA.getName() + ": " + tableA.getHash() + " : " + tableB.getHash());
            tableA.compare(tableB, stopCompareOnDiff);
            equal = false;
            if (stopCompareOnDiff)
              return false;
          }
        }
        else {
          System.err.println(tableA.getName() + ": " + tableA.getHash() + " : ");
          equal = false;
          if (stopCompareOnDiff)
            return false;
        }
      }
      catch (InvalidKeyException e) {
        e.printStackTrace();
      }
      catch (SignatureException e) {
        e.printStackTrace();
      }
      catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return equal;
  }

  /**
   * Appends change lines to ddls in three passes: creates for template-only tables, drops for
   * tables only here, then whatever compareColumns adds for tables in both. The first two kinds
   * only name the table, e.g. "create table orders". Returns true if any pass found a difference.
   */
  public boolean compare(Catalog template, Vector<String> ddls) {
    boolean changes = false;

    // look for new tables, which are not present in current
    for (String key : template.tables.keySet()) {
      Table tableTemplate = template.tables.get(key);
      Table table = this.tables.get(key);
      if (table == null) {
        ddls.add("create table " + tableTemplate.getName());
        changes = true;
      }
    }

    // look for tables to drop
    for (String key : this.tables.keySet()) {
      Table table = this.tables.get(key);
      Table tableTemplate = template.tables.get(key);
      if (tableTemplate == null) {
        ddls.add("drop table " + table.getName());
        changes = true;
      }
    }

    // look for differences in tables which are present
    for (String key : this.tables.keySet()) {
      Table table = this.tables.get(key);
      Table tableTemplate = template.tables.get(key);
      if (tableTemplate != null) {
        if (table.compareColumns(tableTemplate, ddls)) {
          changes = true;
        }
      }
    }


    return changes;
  }

}
