package de.mibetix.catalog;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * Call prepare once, then writeRow for each row, then close. fieldNames maps a column name to its
 * key in values.
 */
public interface IRestoreWriter {

  public void prepare(Connection connection) throws SQLException;
  public void writeRow(LinkedHashMap<String, Integer> fieldNames, LinkedHashMap<Integer, Object> values) throws SQLException, IOException;
  public void close();

}
