/*
 * Reads the schema catalog of one database over JDBC and writes it as UTF-8 XML to a file. Callers
 * set the driver, URL, credentials, dialect name, database name and output path through the
 * setters, then call execute. execute opens the output file, connects, loads the catalog with
 * JdbcCatalog and has Catalog.exportCatalog write it through an XMLPrintWriter2 wrapped around the
 * file stream. Progress text goes to stderr.
 */
package net.mibetix.dbtool;

import de.taldatec.utils.XMLPrintWriter2;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.db.BackupTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ExportCatalog {

  private String database1;
  private String dbms1;
  private String driver1;
  private String url1;
  private String uid1;
  private String pwd1;
  private String catalogFile;

  /**
   * Standalone run with fixed Derby settings and a fixed output path.
   */
  public static void main(String[] args) throws Exception {
    ExportCatalog ec = new ExportCatalog();
    ec.setDatabase1("db_pos_s59p1");
    ec.setDbms1("derby");
    ec.setDriver1("org.apache.derby.jdbc.EmbeddedDriver");
    ec.setUrl1("jdbc:derby:C:/temp/db_pos_s59p1");
    ec.setUid1("");
    ec.setPwd1("");
    ec.setCatalogFile("C:/temp/backupCatalog.xml");

    ec.execute();
  }

  /**
   * Constructing the FileOutputStream already creates or truncates the file before any connection
   * is opened. Any failure is wrapped in a new Exception, and the finally block closes the
   * connection and the stream on every path.
   */
  public void execute() throws Exception {
    JdbcCatalog jc1 = new JdbcCatalog();

    Connection c1 = null;
    Catalog catalog1 = null;
    FileOutputStream fop = null;
    File file;
    file = new File(catalogFile);
    try {
      fop = new FileOutputStream(file);

      // create file, if it doesn't exist
      if (!file.exists()) {
        file.createNewFile();
      }
      c1 = this.getConnection(driver1, url1, uid1, pwd1);
      System.err.println("Retrieved connection 1");
      catalog1 = jc1.load(c1, this.getDatabaseDialect(getDbms1()), database1);
      PrintWriter w = new PrintWriter(System.err);
      XMLPrintWriter2 xw = new XMLPrintWriter2(new PrintWriter(new OutputStreamWriter(fop, "UTF-8")));
      BackupTable bu = new BackupTable("database1", xw, fop, w);

      catalog1.exportCatalog(c1, bu, xw, w);
      fop.flush();
      fop.close();

      System.err.println("Finished");
      
      
    } catch (Exception e) {
      throw new Exception(e);
    } finally {
      closeConnection(c1);
      if (fop != null) {
        try {
          fop.close();
        } catch (IOException e) {
          e.printStackTrace();
          throw new Exception(e);
        }
      }
    }

  }

  /**
   * Same as DbTool.getConnection: registers the driver and returns a connection with auto-commit
   * off.
   */
  public Connection getConnection(String driver, String url, String uid, String pwd) throws SQLException, ClassNotFoundException {
    Connection connection = null;
    Class.forName(driver);
    connection = DriverManager.getConnection(url, uid, pwd);
    connection.setAutoCommit(false);
    return connection;
  }

  /**
   * Exact match on "derby"; any other value, such as "Derby" or "mssql", gives MSSQL.
   */
  private int getDatabaseDialect(String dbms) {
    if (dbms.equals("derby")) {
      return Catalog.DERBY;
    } else {
      return Catalog.MSSQL;
    }
  }

  /**
   * Close errors are ignored, so they cannot mask an exception that execute is already throwing.
   */
  public void closeConnection(Connection connection) {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
      }
    }
  }

  public String getDatabase1() {
    return database1;
  }

  public void setDatabase1(String database1) {
    this.database1 = database1;
  }

  public String getDriver1() {
    return driver1;
  }

  public void setDriver1(String driver1) {
    this.driver1 = driver1;
  }

  public String getUrl1() {
    return url1;
  }

  public void setUrl1(String url1) {
    this.url1 = url1;
  }

  public String getUid1() {
    return uid1;
  }

  public void setUid1(String uid1) {
    this.uid1 = uid1;
  }

  public String getPwd1() {
    return pwd1;
  }

  public void setPwd1(String pwd1) {
    this.pwd1 = pwd1;
  }

  public void setCatalogFile(String catalogFile) {
    this.catalogFile = catalogFile;
  }

  public String getDbms1() {
    return dbms1;
  }

  public void setDbms1(String dbms1) {
    this.dbms1 = dbms1;
  }

}
