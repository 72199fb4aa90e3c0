/*
 * A sink for backups; Catalog.exportCatalog calls writeTableMetadata once per table, and the other
 * two methods take result-set metadata and rows.
 */
package de.mibetix.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface IBackupWriter {

  public void writeMetadata(ResultSetMetaData md) throws SQLException, IOException;
  public void writeTableMetadata(Table table) throws SQLException, IOException;
  public void writeRow(ResultSet rs) throws SQLException, IOException;
  
}
