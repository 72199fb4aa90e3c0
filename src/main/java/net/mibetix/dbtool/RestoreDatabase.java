/*
 * Rebuilds a database from a backup file. It drops the existing views, indices, foreign keys and
 * tables, recreates the tables from the supplied catalog, imports the backed-up data through
 * RestoreByXMLStructure, and finally creates indices and foreign keys. The drop step reloads the
 * current structure from the connection using the id and name set beforehand through the setters,
 * while the create steps use the catalog passed in. Each step writes a heading line to the print
 * writer and flushes it, so progress appears before the slower work starts.
 */
package net.mibetix.dbtool;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.db.RestoreByXMLStructure;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public class RestoreDatabase {
  
  /**
   * Passed to every drop and create call on the catalog, so set it before restoring.
   */
  private Integer catalogDatabaseId;
  private String dataBaseName;
  /**
   * Filled by addKeyReplacement and handed to the importer as it stands.
   */
  private Hashtable<String, Object> keyReplacements = new Hashtable<String, Object>();

  /**
   * Restores with stopOnError false, printing the stack trace of any failure before rethrowing it.
   */
  public void restoreDatabase(PrintWriter printWriter, Connection connection, Catalog catalog, String jarFile) throws Exception {
    try {
      restoreDatabase(printWriter, connection, catalog, jarFile, false);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Steps run strictly in sequence and any exception stops the restore, leaving the database in
   * whatever state the failed step reached.
   */
  public void restoreDatabase(final PrintWriter printWriter, Connection conn, Catalog catalog, String jarFile, Boolean stopOnError) throws Exception {
    
    String backupDir = null;
    String fileName = null;
    
    printWriter.println("*** DROP DATABASE");
    printWriter.flush();
    this.dropDatabaseContent(conn, printWriter);
    printWriter.println("*** CREATE DATABASE");
    printWriter.flush();
    this.createTables(conn, printWriter, catalog);
    printWriter.println("*** IMPORT DATA");
    printWriter.flush();

    RestoreByXMLStructure restoreByXMLStructure = new RestoreByXMLStructure();
    // The path is split for the importer: "/backups/db.jar" gives directory "/backups" and name
    // "db.jar", while a bare file name gives a null directory.
    File file = new File(jarFile);
    fileName = file.getName();
    backupDir = file.getParent();
    restoreByXMLStructure.setBackUpDirectory(backupDir);
    restoreByXMLStructure.setFileName(fileName);
    restoreByXMLStructure.setConnection(conn);
    restoreByXMLStructure.setCatalog(catalog);
    restoreByXMLStructure.setStopOnError(stopOnError);
    if (this.keyReplacements != null) {
      restoreByXMLStructure.setKeyReplacements(this.keyReplacements);
    }
    restoreByXMLStructure.executeImmediately(printWriter);
    
    printWriter.println("*** IMPORT CREATE KEYS");
    printWriter.flush();
    // Keys are created only after the import, so rows are inserted while none of the catalog's
    // foreign keys exist.
    this.createKeys(conn, printWriter, catalog);
    
  }
  
  private void dropDatabaseContent(Connection conn, PrintWriter printWriter) throws Exception {
    
    JdbcCatalog jdbcCatalog = new JdbcCatalog();
    Catalog catalog;
    try {
      // Structure is read from the live database rather than from the backup catalog, so objects
      // there that the backup lacks are dropped too.
      catalog = jdbcCatalog.load(conn, this.catalogDatabaseId, this.dataBaseName);
      catalog.dropViews(conn, this.catalogDatabaseId, false, printWriter);
      catalog.dropIndices(conn, this.catalogDatabaseId, false, printWriter);
      // Foreign keys go before tables, so no table is still referenced when it is dropped.
      catalog.dropForeignKeys(conn, this.catalogDatabaseId, false, printWriter);
      catalog.dropTables(conn, this.catalogDatabaseId, false, printWriter);
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    
  }
  
  private void createTables(Connection conn, PrintWriter printWriter, Catalog catalog) throws SQLException {
    
    try {
      catalog.createTables(conn, this.catalogDatabaseId, false, printWriter);
    } catch (SQLException e) {
      e.printStackTrace();
      throw e;
    }
    
  }

  private void createKeys(Connection conn, PrintWriter printWriter, Catalog catalog) throws Exception {
    
    try {
      catalog.createIndices(conn, this.catalogDatabaseId, false, printWriter);
      catalog.createForeignKeys(conn, this.catalogDatabaseId, false, printWriter);
    } catch (SQLException sqlEx) {
      sqlEx.printStackTrace();
      throw sqlEx;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } catch (Error e) {
      e.printStackTrace();
      throw e;
    }
    
  }

  public Integer getCatalogDatabaseId() {
    return this.catalogDatabaseId;
  }
  
  public void setCatalogDatabaseId(final Integer catalogDatabaseId) {
    this.catalogDatabaseId = catalogDatabaseId;
  }
  
  public String getDataBaseName() {
    return this.dataBaseName;
  }
  
  public void setDataBaseName(final String dataBaseName) {
    this.dataBaseName = dataBaseName;
  }

	/**
	 * Hashtable rejects a null key or value with NullPointerException, and a repeated key
	 * overwrites the earlier value.
	 */
	public void addKeyReplacement(String key, Object value) {
		this.keyReplacements.put(key, value);
	}
  
}
