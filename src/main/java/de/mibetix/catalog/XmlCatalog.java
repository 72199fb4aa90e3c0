package de.mibetix.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * reads an XML catalog file as ExportCatalog writes it: &lt;c&gt; holding the
 * tables in the form of a backup entry, each closed by &lt;/t&gt;
 */
public class XmlCatalog {

  public LinkedHashMap<String, Catalog> parse(InputStream in) throws IOException {
    LinkedHashMap<String, Catalog> catalogs = new LinkedHashMap<String, Catalog>();
    Catalog catalog = new Catalog("");
    BackupCatalog backupCatalog = new BackupCatalog();
    backupCatalog.readAllTables = true;
    backupCatalog.parse(in, catalog);
    catalogs.put(catalog.getName(), catalog);
    return catalogs;
  }

}
