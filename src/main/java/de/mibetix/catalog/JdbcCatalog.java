package de.mibetix.catalog;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashSet;

/**
 * reads the catalog of a live database through DatabaseMetaData
 */
public class JdbcCatalog {

  /**
   * Only MSSQL narrows the search by database name. Null means the JDBC catalog is not used to
   * filter. All tables are listed before any per-table lookup.
   */
  public Catalog load(Connection c, int dialect, String databaseName) throws Exception {
    DatabaseMetaData md = c.getMetaData();
    String cat = (dialect == Catalog.MSSQL && databaseName != null && !databaseName.isEmpty()) ? databaseName : null;
    String schema = c.getSchema();
    Catalog catalog = new Catalog(databaseName);

    try (ResultSet rs = md.getTables(cat, schema, "%", new String[] { "TABLE" })) {
      while (rs.next()) {
        catalog.addTable(new Table(rs.getString("TABLE_NAME")));
      }
    }
    try (ResultSet rs = md.getTables(cat, schema, "%", new String[] { "VIEW" })) {
      while (rs.next()) {
        catalog.addView(new View(rs.getString("TABLE_NAME")));
      }
    }
    // Columns must be loaded before indices, because addIndexColumn rejects names not yet on the
    // table.
    for (Table t : catalog.getTables().values()) {
      String pkName = loadColumns(md, cat, schema, t);
      loadForeignKeys(md, cat, schema, t);
      loadIndices(md, cat, schema, t, pkName);
    }
    return catalog;
  }

  private String loadColumns(DatabaseMetaData md, String cat, String schema, Table t) throws Exception {
    HashSet<String> pk = new HashSet<String>();
    String pkName = null;
    try (ResultSet rs = md.getPrimaryKeys(cat, schema, t.getName())) {
      while (rs.next()) {
        pk.add(rs.getString("COLUMN_NAME"));
        // All rows of one key carry the same PK_NAME, so keeping the last one is enough.
        pkName = rs.getString("PK_NAME");
      }
    }
    try (ResultSet rs = md.getColumns(cat, schema, t.getName(), "%")) {
      while (rs.next()) {
        String name = rs.getString("COLUMN_NAME");
        // DECIMAL_DIGITS becomes precision (the scale). getInt returns 0 for SQL NULL.
        SqlType sqlType = new SqlType(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"));
        boolean identity = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
        if (pk.contains(name)) {
          t.addTableColumn(new PrimaryKeyColumn(name, sqlType, identity));
        } else {
          // columnNullableUnknown counts as nullable.
          boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
          t.addTableColumn(new TableColumn(name, sqlType, nullable, identity));
        }
      }
    }
    return pkName;
  }

  private void loadForeignKeys(DatabaseMetaData md, String cat, String schema, Table t) throws Exception {
    // ForeignKey creates its constraint as fk_<table>_<name>
    String prefix = ("fk_" + t.getName() + "_").toUpperCase();
    try (ResultSet rs = md.getImportedKeys(cat, schema, t.getName())) {
      while (rs.next()) {
        String name = rs.getString("FK_NAME");
        // Table ORDERS with FK_NAME "FK_ORDERS_CUSTOMER" gives "CUSTOMER". A composite key spans
        // several rows under one name, and its columns are appended in result order.
        if (name.toUpperCase().startsWith(prefix)) {
          name = name.substring(prefix.length());
        } else if (!name.matches("\\w+")) {
          // a generated name such as Derby's SQL0000000083-f8e18104-... is no identifier
          name = name.replaceAll("\\W", "_").toUpperCase();
        }
        ForeignKey fk = t.getForeignKeys().get(name);
        if (fk == null) {
          fk = t.addForeignKey(new ForeignKey(t, name, rs.getString("PKTABLE_NAME")));
        }
        fk.addForeignKeyColumn(new ForeignKeyColumn(rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")));
      }
    }
  }

  private void loadIndices(DatabaseMetaData md, String cat, String schema, Table t, String pkName) throws Exception {
    // The two false arguments request every index, not only unique ones, with exact rather than
    // approximate data.
    try (ResultSet rs = md.getIndexInfo(cat, schema, t.getName(), false, false)) {
      while (rs.next()) {
        String name = rs.getString("INDEX_NAME");
        // skip statistics and the indices backing a primary or foreign key
        if (name == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic
            || name.startsWith("SQL") || name.equals(pkName)) {
          continue;
        }
        Index ix = t.getIndices().get(name);
        if (ix == null) {
          // Rows of a multi-column index share INDEX_NAME, so only the first row creates it.
          // NON_UNIQUE is inverted to get unique.
          ix = t.addIndex(new Index(t, name, !rs.getBoolean("NON_UNIQUE")));
        }
        // "D" means descending. "A" or null means ascending.
        ix.addIndexColumn(new IndexColumn(rs.getString("COLUMN_NAME"), "D".equals(rs.getString("ASC_OR_DESC"))));
      }
    }
  }

}
