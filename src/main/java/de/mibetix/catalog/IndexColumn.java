package de.mibetix.catalog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public class IndexColumn extends AbstractColumn {

  private static final long serialVersionUID = 1L;
  private boolean           desc;

  public IndexColumn(String name, boolean desc) {
    super(name);
    this.desc = desc;
  }

  public boolean isDesc() {
    return desc;
  }

  /**
   * For example "NAME DESC". Ascending is the default, so it adds no keyword.
   */
  public String getDDLCreate(int dialect) {
    return getName() + (desc ? " DESC" : "");
  }

  @Override
  public String getHash() throws InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, UnsupportedEncodingException {
    // The input is, for example, "ID.false" for an ascending ID column.
    return CatalogUtils.getHash(getName() + "." + desc);
  }

}
