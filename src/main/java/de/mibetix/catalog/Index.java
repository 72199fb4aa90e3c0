/*
 * Models an index on one table, plain or unique, with columns checked against that table and kept
 * in insertion order. It produces the CREATE and DROP INDEX statements that Catalog runs, and a
 * hash that Table can include.
 */
package de.mibetix.catalog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.LinkedHashMap;

public class Index implements Serializable {

  private static final long                  serialVersionUID = 1L;
  private boolean                            unique;
  private LinkedHashMap<String, IndexColumn> indexColumns     = new LinkedHashMap<String, IndexColumn>();
  private Table                              table;
  private String                             name;

  public Index(Table table, String name, boolean unique) {
    super();
    this.table = table;
    this.name = name;
    this.unique = unique;
  }

  public boolean isUnique() {
    return unique;
  }

  public void setUnique(boolean unique) {
    this.unique = unique;
  }

  public void solve(Catalog catalog) throws Exception {

  }

  public String getName() {
    return name;
  }

  public LinkedHashMap<String, IndexColumn> getIndexColumns() {
    return indexColumns;
  }

  /**
   * The column must exist in the owning table and may appear only once, so keys equal column names
   * and the DDL never lists a column twice.
   */
  public IndexColumn addIndexColumn(IndexColumn indexColumn) throws Exception {
    if (table.getTableColumn(indexColumn.getName()) == null)
      throw new Exception("table " + table.getName() + " index " + name + ": invalid column: " + indexColumn.getName());
    if (indexColumns.get(indexColumn.getName()) != null)
      throw new Exception("table " + table.getName() + " index " + name + ": column already specified: " + indexColumn.getName());
    indexColumns.put(indexColumn.getName(), indexColumn);
    return indexColumn;
  }

  public String getDDLCreate(int dialect) {
    StringBuffer buf = new StringBuffer();
    String sep = "";
    // For a unique index ix_p on persons with two columns whose parts are a and b this gives
    // "CREATE UNIQUE INDEX ix_p ON persons(a, b)"; each part is whatever IndexColumn.getDDLCreate
    // returns for the dialect.
    buf.append("CREATE" + (unique ? " UNIQUE" : "") + " INDEX " + name + " ON " + table.getName() + "(");
    for (String tcn : indexColumns.keySet()) {
      IndexColumn ic = indexColumns.get(tcn);
      buf.append(sep + ic.getDDLCreate(dialect));
      sep = ", ";
    }
    buf.append(")");
    return buf.toString();
  }

  public String getDDLDrop(int dialect) {
    StringBuffer buf = new StringBuffer();
    // Only the bare index name is emitted, with no table qualifier, whatever the dialect.
    buf.append("DROP INDEX " + name);
    return buf.toString();
  }

  public String getHash() throws InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, UnsupportedEncodingException {
    StringBuffer b = new StringBuffer();
    // The unique flag enters as the text true or false, so turning uniqueness on or off changes
    // the hash; the owning table is not part of it.
    b.append(name + "." + unique+".");
    for (String n : indexColumns.keySet()) {
      b.append(indexColumns.get(n).getHash());
    }
    return CatalogUtils.getHash(b.toString());
  }

}
