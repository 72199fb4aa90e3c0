/*
 * One column of a foreign key: its local name plus the name of the column it points to, which
 * falls back to the local name when none is given or null is passed.
 */
package de.mibetix.catalog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public class ForeignKeyColumn extends AbstractColumn {

  private static final long serialVersionUID = 1L;
  private String            referencedName;

  public ForeignKeyColumn(String name, String referencedName) {
    super(name);
    if (referencedName == null)
      this.referencedName = name;
    else
      this.referencedName = referencedName;
  }

  public ForeignKeyColumn(String name) {
    super(name);
    referencedName = name;
  }

  public String getReferencedName() {
    return referencedName;
  }

  public void setReferencedName(String referencedName) {
    this.referencedName = referencedName;
  }

  @Override
  public String getHash() throws InvalidKeyException, SignatureException,
      NoSuchAlgorithmException, UnsupportedEncodingException {
    // Hashes "name.referencedName", for example "p_id.id", so renaming either side changes the
    // hash of the enclosing foreign key.
    return CatalogUtils.getHash(getName()+"."+referencedName);
  }

  @Override
  public String toString() {
    return "ForeignKeyColumn [referencedName=" + referencedName + ", getName()=" + getName() + "]";
  }

}
