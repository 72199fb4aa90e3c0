package de.mibetix.catalog;

import java.io.Serializable;

public class View implements Serializable {

  private static final long serialVersionUID = 1L;
  private String            name;

  public View(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getDDLDrop(int dialect) {
    return "DROP VIEW " + name;
  }

}
