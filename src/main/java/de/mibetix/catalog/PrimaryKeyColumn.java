package de.mibetix.catalog;

public class PrimaryKeyColumn extends TableColumn {

  private static final long serialVersionUID = 1L;

  /**
   * Primary key columns are always created non-nullable.
   */
  public PrimaryKeyColumn(String name, SqlType sqlType, boolean isIdentity) {
    super(name, sqlType, false, isIdentity);
  }

}
