/*
 * Adapts the inherited backup-by-XML-structure task to run on resources supplied from outside: a
 * print writer and JDBC connection set through setters, a dialect and database name used to load
 * the schema catalog, and a target file name and directory. Both close hooks do nothing, so
 * whoever set the writer and connection keeps ownership and must close them.
 */
package net.mibetix.dbtool;

import de.taldatec.db.task.AbstractBackupByXMLStructureTask;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;

public class BackupByXMLStructure extends AbstractBackupByXMLStructureTask {

  private PrintWriter printWriter;
  private Connection connection;
  private int databaseDialect;
  private String databaseName;
  private String fileName;
  private String backupDir;

  public BackupByXMLStructure() {
    super();
  }

  protected PrintWriter getPrintWriter() {
    return this.printWriter;
  }

  public void setPrintWriter(PrintWriter printWriter) {
    this.printWriter = printWriter;
  }

  protected void closePrintWriter(PrintWriter w) {
  }

  protected Connection getConnection() throws Exception {
    return this.connection;
  }

  protected void closeConnection(Connection c) {

  }

  public void setConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * Loads the catalog of the configured database through the given connection; a load failure is
   * printed and yields null instead of an exception.
   */
  protected Catalog getCatalog(Connection c) {
    JdbcCatalog jdbcCatalog = new JdbcCatalog();
    try {
      return jdbcCatalog.load(c, this.getDatabaseDialect(), this.getDatabaseName());
    }
    catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private int getDatabaseDialect() {
    return this.databaseDialect;
  }

  public String getDatabaseName() {
    return this.databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public void setDatabaseDialect(int databaseDialect) {
    this.databaseDialect = databaseDialect;
  }

  protected String getBackupDir() {
    return this.backupDir;
  }

  protected String getFileName() {
    return this.fileName;
  }

  /**
   * Splits one path into target file and directory; for example "db.jar" gives the file name
   * "db.jar" and, through the absolute form, the current working directory as backup directory.
   */
  public void setJarFileWithLocation(String jarFileWithLocation) {
    File file = new File(jarFileWithLocation);
    fileName = file.getName();
    backupDir = file.getAbsoluteFile().getParent();
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setBackupDir(String backupDir) {
    this.backupDir = backupDir;
  }

}
