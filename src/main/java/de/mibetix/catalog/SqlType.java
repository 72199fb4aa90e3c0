package de.mibetix.catalog;

import java.io.Serializable;
import java.sql.JDBCType;
import java.sql.Types;

/**
 * column type: a java.sql.Types value with its length and scale (precision)
 */
public class SqlType implements Serializable {

  private static final long serialVersionUID = 1L;
  private int               type;
  private int               length;
  private int               precision;

  public SqlType(int type, int length, int precision) {
    this.type = type;
    this.length = length;
    this.precision = precision;
  }

  public int getType() {
    return type;
  }

  /**
   * Any dialect other than MSSQL produces Derby syntax. VARCHAR with length 10000 gives
   * VARCHAR(MAX) on MSSQL and VARCHAR(10000) otherwise.
   */
  public String toSqlString(int dialect) {
    boolean mssql = dialect == Catalog.MSSQL;
    switch (type) {
      case Types.CHAR:
        return "CHAR(" + length + ")";
      case Types.VARCHAR:
        return "VARCHAR(" + size(mssql, 8000) + ")";
      case Types.NCHAR:
        return (mssql ? "NCHAR(" : "CHAR(") + length + ")";
      case Types.NVARCHAR:
        return (mssql ? "NVARCHAR(" : "VARCHAR(") + size(mssql, 4000) + ")";
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
        return mssql ? "NVARCHAR(MAX)" : "LONG VARCHAR";
      case Types.CLOB:
      case Types.NCLOB:
        return mssql ? "NVARCHAR(MAX)" : "CLOB";
      case Types.BINARY:
        return mssql ? "BINARY(" + length + ")" : "CHAR(" + length + ") FOR BIT DATA";
      case Types.VARBINARY:
        return mssql ? "VARBINARY(" + size(mssql, 8000) + ")" : "VARCHAR(" + length + ") FOR BIT DATA";
      case Types.LONGVARBINARY:
        return mssql ? "VARBINARY(MAX)" : "LONG VARCHAR FOR BIT DATA";
      case Types.BLOB:
        return mssql ? "VARBINARY(MAX)" : "BLOB";
      case Types.BIT:
      case Types.BOOLEAN:
        return mssql ? "BIT" : "BOOLEAN";
      case Types.TINYINT:
        // The non-MSSQL dialect gets SMALLINT here instead of TINYINT.
        return mssql ? "TINYINT" : "SMALLINT";
      case Types.INTEGER:
        return mssql ? "INT" : "INTEGER";
      case Types.DOUBLE:
        return mssql ? "FLOAT" : "DOUBLE";
      case Types.DECIMAL:
      case Types.NUMERIC:
        // DECIMAL with length 12 and precision 2 gives "DECIMAL(12,2)".
        return JDBCType.valueOf(type).getName() + "(" + length + "," + precision + ")";
      case Types.TIMESTAMP:
        return mssql ? "DATETIME2" : "TIMESTAMP";
      default:
        // SMALLINT, BIGINT, REAL, FLOAT, DATE, TIME
        return JDBCType.valueOf(type).getName();
    }
  }

  /**
   * Switches to MAX only on MSSQL and only above the given limit. A length of exactly 8000 stays
   * numeric.
   */
  private String size(boolean mssql, int max) {
    return mssql && length > max ? "MAX" : String.valueOf(length);
  }

  /**
   * the type as BackupCatalog reads it: "type", "type(length)" or
   * "type(length,precision)"
   */
  public String toCompareString() {
    // Must stay in the format that BackupCatalog.parseIntString reads. Only these types carry a
    // length, so length differences in other types do not show. VARCHAR(50) gives "12(50)", and
    // DECIMAL(12,2) gives "3(12,2)".
    switch (type) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
        return type + "(" + length + ")";
      case Types.DECIMAL:
      case Types.NUMERIC:
        return type + "(" + length + "," + precision + ")";
      default:
        return String.valueOf(type);
    }
  }

}
