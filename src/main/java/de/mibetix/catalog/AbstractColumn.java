package de.mibetix.catalog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * Base for named column parts. The name is fixed at construction, and getHash lets Index, Table
 * and Catalog hashes include each column.
 */
public abstract class AbstractColumn implements Serializable {

  private static final long serialVersionUID = 1L;
  private String            name;

  public AbstractColumn(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public abstract String getHash() throws InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, UnsupportedEncodingException;

}
