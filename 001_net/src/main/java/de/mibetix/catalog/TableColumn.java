package de.mibetix.catalog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public class TableColumn extends AbstractColumn {

  private static final long serialVersionUID = 1L;

  private SqlType sqlType;

  private boolean nullable = false;

  private String renderingHints;

  public TableColumn(String name, SqlType sqlType, boolean nullable) {
    super(name);
    this.sqlType = sqlType;
    this.setNullable(nullable);
  }

  public TableColumn(String name) {
    super(name);
    this.setNullable(true);
  }

  public boolean isNullable() {
    return this.nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  public SqlType getSqlType() {
    return this.sqlType;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<column name=\"" + this.getName() + "\" sqlType=\"" + this.getSqlType().toSqlString(1)
        + "\"/>\n");
    return buf.toString();
  }

  public String getDDLCreate(int dialect) {
    StringBuffer buf = new StringBuffer();
    buf.append(this.getName() + " " +
        this.getSqlType().toSqlString(dialect)
        + (this.nullable ? "" : " NOT NULL"));
    return buf.toString();
  }

  public String getHash() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
      UnsupportedEncodingException {
    String hash = CatalogUtils.getHash(this.getName() + "." + this.sqlType.toCompareString() + "." + this.nullable);
    return hash;
  }

  public boolean compare(TableColumn o) {
    try {
      if(!this.getHash().equals(o.getHash())) {
        System.err.println("   TableColumnA : " + this.getName() + " Type " + this.sqlType.toCompareString() + "."
            + this.nullable);
        System.err.println("   TableColumnB : " + o.getName() + " Type " + o.getSqlType().toCompareString() + "."
            + o.nullable);
      }
    }
    catch(InvalidKeyException e) {
      e.printStackTrace();
    }
    catch(SignatureException e) {
      e.printStackTrace();
    }
    catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch(UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return true;
  }

  public String getRenderingHints() {
    return this.renderingHints;
  }

  public void setRenderingHints(String renderingHints) {
    this.renderingHints = renderingHints;
  }

}
