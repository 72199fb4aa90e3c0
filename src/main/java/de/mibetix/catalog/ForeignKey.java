/*
 * Models a named foreign key from its owning table to a table given first only by name. The order
 * of use is: construct, add columns (each checked against the owning table), call solveReferences
 * to look up the referenced table in the catalog and register as its child, and only then build
 * DDL or a hash. Columns keep insertion order, and DDL pairs each local column with its referenced
 * name by position.
 */
package de.mibetix.catalog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.LinkedHashMap;

public class ForeignKey implements Serializable {

  private static final long                     serialVersionUID      = 1L;
  private LinkedHashMap<String, ForeignKeyColumn>
                                                foreignKeyColumns     = new LinkedHashMap<String, ForeignKeyColumn>();
  private Table                                 table;
  private String                                name;
  /**
   * refName is the name as declared; refTable stays null until solveReferences finds that name in
   * the catalog.
   */
  private String                                refName;
  private Table                                 refTable;
  private String                                replication;

  /**
   * A null name is rejected here, but refName is not checked until solveReferences.
   */
  public ForeignKey(Table table, String name, String refName) throws Exception {
    super();
    this.table = table;
    if (name == null)
      throw new Exception("table " + table.getName() + " unnamed foreign key");
    this.name = name;
    this.refName = refName;
  }

  /**
   * Throws if the catalog has no table named refName; on success the referenced table is told
   * about this key through addChildRef.
   */
  public void solveReferences(Catalog catalog) throws Exception {
    refTable = catalog.getTable(refName);
    if (refTable == null)
      throw new Exception("table " + table.getName() + " foreign key " + name + ": invalid table name: " + refName);
    refTable.addChildRef(this);
  }

  public String getName() {
    return name;
  }

  public String getRefName() {
    return refName;
  }

  public LinkedHashMap<String, ForeignKeyColumn> getForeignKeyColumns() {
    return foreignKeyColumns;
  }

  /**
   * The column must exist in the owning table and may be given only once, so map keys always equal
   * column names. The referenced column name is not checked against refTable.
   */
  public ForeignKeyColumn addForeignKeyColumn(ForeignKeyColumn foreignKeyColumn) throws Exception {
    if (table.getTableColumn(foreignKeyColumn.getName()) == null)
      throw new Exception("table " + getTable().getName() + " foreign key " + name + ": invalid column: " + foreignKeyColumn.getName());
    if (foreignKeyColumns.get(foreignKeyColumn.getName()) != null)
      throw new Exception("table " + table.getName() + " foreign key " + name + ": column already specified: " + foreignKeyColumn.getName());
    foreignKeyColumns.put(foreignKeyColumn.getName(), foreignKeyColumn);
    return foreignKeyColumn;
  }

  public Table getRefTable() {
    return refTable;
  }

  public Table getTable() {
    return table;
  }

  /**
   * For table orders, key person, column p_id referencing id in persons this yields "ALTER TABLE
   * orders ADD CONSTRAINT fk_orders_person FOREIGN KEY (p_id) REFERENCES persons (id)". Both loops
   * walk the same map, so the column lists line up; the dialect is not consulted.
   */
  public String getDDLCreate(int dialect) {
    StringBuffer buf = new StringBuffer();
    String sep = "";
    // ALTER TABLE Orders ADD CONSTRAINT FK_PersonOrder FOREIGN KEY (P_Id)
    // REFERENCES Persons(P_Id)
    buf.append("ALTER TABLE " + table.getName() + " ADD CONSTRAINT " + "fk_" + table.getName() + "_" + name + " FOREIGN KEY (");
    for (String tcn : foreignKeyColumns.keySet()) {
      ForeignKeyColumn ic = foreignKeyColumns.get(tcn);
      buf.append(sep + ic.getName());
      sep = ", ";
    }
    buf.append(") REFERENCES " + refTable.getName() + " (");
    sep = "";
    for (String tcn : foreignKeyColumns.keySet()) {
      ForeignKeyColumn ic = foreignKeyColumns.get(tcn);
      buf.append(sep + ic.getReferencedName());
      sep = ", ";
    }
    buf.append(")");
    return buf.toString();
  }

  public String getDDLDrop(int dialect) {
    // Uses the same fk_table_name constraint name as getDDLCreate, so this drops exactly the
    // constraint that method creates.
    return "ALTER TABLE " + table.getName() + " DROP CONSTRAINT " + "fk_" + table.getName() + "_" + name;
  }

  public String getReplication() {
    return replication;
  }

  public void setReplication(String replication) {
    this.replication = replication;
  }

  /**
   * Covers the key name, the referenced table name and the column hashes in order; the owning
   * table and replication do not affect it, and refTable must be resolved.
   */
  public String getHash() throws InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, UnsupportedEncodingException {
    StringBuffer b = new StringBuffer();
    b.append(name + "." + refTable.getName() + ".");
    for (String n : foreignKeyColumns.keySet()) {
      b.append(foreignKeyColumns.get(n).getHash());
    }
    return CatalogUtils.getHash(b.toString());
  }

  /**
   * Prints both keys to standard error and returns false every time.
   */
  public boolean compare(ForeignKey o) {
    System.err.println(this.toString());
    System.err.println(o.toString());
    return false;
  }

  @Override
  public String toString() {
    return "ForeignKey [foreignKeyColumns=" + foreignKeyColumns + ", table="
        + table + ", name=" + name + ", refName=" + refName + ", refTable="
        + refTable + "]";
  }

}
