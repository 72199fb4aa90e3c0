package net.mibetix.dbtool;

import de.mibetix.catalog.BackupCatalog;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.XmlCatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DbTool {

  /**
   * holds the command arguments
   */
  private class CommandAttribute {

    private String name;

    private String value;

    private boolean required;

    public CommandAttribute(String name, String value, boolean required) {
      this.name = name;
      this.value = value;
      this.required = required;
    }

    public String getName() {
      return this.name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return this.value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public boolean isRequired() {
      return this.required;
    }

    public void setRequired(boolean required) {
      this.required = required;
    }

    public boolean check() throws Exception {
      if (isRequired()) {
        if (this.value == null) {
          throw new Exception("missing attribute: " + name);
        }
      }
      return true;
    }

  }

  /**
   * abstract command
   */
  private abstract class AbstractCommand {

    private String name;

    private LinkedHashMap<String, CommandAttribute> attributes = new LinkedHashMap<String, CommandAttribute>();

    public AbstractCommand(String name) {
      setName(name);
    }

    public String getName() {
      return this.name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public CommandAttribute addAttribute(String name, boolean required) {
      name = name.toLowerCase();
      CommandAttribute attribute = new CommandAttribute(name, null, required);
      attributes.put(name, attribute);
      return attribute;
    }

    public void setValues(LinkedHashMap<String, String> values) {
      for (String key : this.attributes.keySet()) {
        String v = values.get(key);
        if (v != null) {
          CommandAttribute attribute = this.attributes.get(key);
          attribute.setValue(v);
        }
      }
    }

    public boolean check() throws Exception {
      for (String key : this.attributes.keySet()) {
        CommandAttribute attribute = this.attributes.get(key);
        if (!attribute.check()) {
          return false;
        }
      }
      return true;
    }

    public String usage() {
      StringBuffer buf = new StringBuffer();

      buf.append("dbtool " + this.name);

      String sep = "\n    ";
      for (String key : this.attributes.keySet()) {
        CommandAttribute attribute = this.attributes.get(key);
        if (attribute.isRequired()) {
          buf.append(sep);
          buf.append("{" + key + ":=<value>" + "}");
        } else {
          buf.append(sep);
          buf.append("[" + key + ":=<value>" + "]");

        }
      }

      return buf.toString();
    }

    public abstract void execute() throws Exception;

    public String getAttributeValue(String name) {
      CommandAttribute ca = this.attributes.get(name);
      if (ca != null) {
        return ca.getValue();
      }
      return null;
    }

  }

  private LinkedHashMap<String, AbstractCommand> commands = new LinkedHashMap<String, AbstractCommand>();

  public AbstractCommand addCommand(AbstractCommand command) {
    commands.put(command.getName(), command);
    return command;
  }

  private class RestoreCommand extends AbstractCommand {

    public RestoreCommand() {
      super("restore");
      addAttribute("jarfile", true);
      addAttribute("target-db", true); // URL for MSSQL and Path + Name for Derby
      addAttribute("database-type", true); // e.g. mssql derby
      addAttribute("create-db", false);
      addAttribute("catalog-file", false);
      addAttribute("key-replacements", false); // e.g. client_no:505;site_id:47
      addAttribute("user-id", false);
      addAttribute("password", false);
    }

    @Override
    public void execute() throws Exception {

      String jarFile = getAttributeValue("jarfile");
      String targetDatabase = getAttributeValue("target-db");
      String databaseName = "";
      String databaseType = getAttributeValue("database-type");
      String catalogFile = getAttributeValue("catalog-file");
      String keyReplacements = getAttributeValue("key-replacements");
      Boolean createDatabase = Boolean.valueOf(getAttributeValue("create-db"));

      Integer catalogDatabaseId = null;
      PrintWriter printWriter = new PrintWriter(System.out);
      Connection connection = null;
      String driver = null;
      String url = null;
      String uid = "";
      String password = "";
      Catalog catalog = null;

      if (catalogFile != null) {
        catalog = getXMLCatalog(catalogFile);
      } else {
        BackupCatalog jarFileCatalog = new BackupCatalog();
        if (jarFile.endsWith(".jar")) {
          catalog = jarFileCatalog.load(new File(jarFile), "");
        } else {
          catalog = jarFileCatalog.load(new File(jarFile + ".jar"), "");

        }
      }
      
      catalog.solveReferences();

      if (databaseType.equals("derby")) {
        catalogDatabaseId = Integer.valueOf(2);
        driver = "org.apache.derby.jdbc.EmbeddedDriver";
        if (targetDatabase.startsWith("jdbc:derby:")) {
          url = targetDatabase;
        } else {
          url = "jdbc:derby:" + targetDatabase;
        }
        if (createDatabase) {
          url = url + ";create=true;";
        }
      } else {
        if (databaseType.equals("mssql")) {
          catalogDatabaseId = Integer.valueOf(1);
          url =  targetDatabase;
          driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
          databaseName = extractAttributeValue(url, "databaseName", ";", "=");
        }
      }
      
      if (getAttributeValue("user-id") != null) {
        uid = getAttributeValue("user-id");
      }

      if (getAttributeValue("password") != null) {
        password = getAttributeValue("password");
      }

      connection = getConnection(driver, url, uid, password);

      RestoreDatabase restoreDB = new RestoreDatabase();
      restoreDB.setCatalogDatabaseId(catalogDatabaseId);
      restoreDB.setDataBaseName(databaseName);
      if (keyReplacements != null) {
        addRestoreKeys(restoreDB, keyReplacements);
      }
      restoreDB.restoreDatabase(printWriter, connection, catalog, jarFile);

      printWriter.close();
      closeConnection(connection);
    }

    private void addRestoreKeys(RestoreDatabase restoreDB, String keyReplacements) throws Exception {
      String[] keyStrings = keyReplacements.split(";");
      for (int i = 0; i < keyStrings.length; i++) {
        String pair = keyStrings[i];
        String[] parts = pair.split(":");
        if (parts.length != 2) {
          throw new Exception("KeyReplacements invalid: " + pair);
        }
        restoreDB.addKeyReplacement(parts[0], parts[1]);
        System.out.println(parts[0] + " : " + parts[1]);
      }

    }
  }

  private Catalog getXMLCatalog(String fileName) {
    try {
      File file = new File(fileName);
      try (FileInputStream in = new FileInputStream(file)) {
          XmlCatalog xmlCatalog = new XmlCatalog();
          LinkedHashMap<String, Catalog> catalogs = xmlCatalog.parse(in);
          for (String key : catalogs.keySet()) {
            Catalog catalog = catalogs.get(key);
            return catalog;
          }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private String extractAttributeValue(String keyReplacementString, String attribute, String seperator, String assignmentString) throws Exception {

    // e.g. client_no:505;site_id:47
    String[] keyStrings = keyReplacementString.split(seperator);
    for (int i = 0; i < keyStrings.length; i++) {
      String pair = keyStrings[i];
      String[] parts = pair.split(assignmentString);
      if (parts.length == 2) {
        if (parts[0].equals(attribute)) {
          return parts[1];
        }
      }
    }

    return null;

  }

  private class BackupCommand extends AbstractCommand {

    public BackupCommand() {
      super("backup");
      addAttribute("jarfile", true);
      addAttribute("source-db", true); // URL for MSSQL and Path + Name for Derby
      addAttribute("database-type", true);
      addAttribute("user-id", false);
      addAttribute("password", false);
    }

    @Override
    public void execute() throws Exception {

      BackupByXMLStructure backup = new BackupByXMLStructure();

      PrintWriter printWriter = new PrintWriter(System.out);

      String jarFile = getAttributeValue("jarfile");
      String databaseType = getAttributeValue( "database-type");
      String databaseLocation = getAttributeValue( "source-db");

      String driver = null;
      String url = null;
      String uid = "";

      if (databaseType.equals("derby")) {
        backup.setDatabaseDialect(Integer.valueOf(2));
        driver = "org.apache.derby.jdbc.EmbeddedDriver";
        backup.setDatabaseName("");
        if (databaseLocation.startsWith("jdbc:derby:")) {
          url = databaseLocation;
        } else {
          url = "jdbc:derby:" + databaseLocation;
        }
      } else {
        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        backup.setDatabaseDialect(Integer.valueOf(1));
        url = databaseLocation;
        backup.setDatabaseName(extractAttributeValue(url, "databaseName", ";", "="));
      }

      
      if (getAttributeValue("user-id") != null) {
        uid = getAttributeValue("user-id");
      }

      String password = "";
      if (getAttributeValue("password") != null) {
        password = getAttributeValue("password");
      }

      Connection connection = getConnection(driver, url, uid, password);

      backup.setJarFileWithLocation(jarFile);
      backup.setPrintWriter(printWriter);
      backup.setConnection(connection);
      backup.execute();

      printWriter.close();
      closeConnection(connection);
    }
  }

  public Connection getConnection(String driver, String url, String uid, String pwd) 
      throws SQLException, ClassNotFoundException {
    Class.forName(driver);
    Connection connection = DriverManager.getConnection(url, uid, pwd);
    connection.setAutoCommit(false);
    return connection;
  }

  private class SchemaCommand extends AbstractCommand {

    
    
    public SchemaCommand() {
      super("schema");
      addAttribute("xml-file", true);
      addAttribute("source-db", true);
    }

    @Override
    public void execute() throws Exception {
      String jn = getAttributeValue("xml-file");
      String sd = getAttributeValue("source-db");
      System.err.println("schema from " + sd + " to " + jn);
    }

  }

  private DbTool() {
    addCommand(new RestoreCommand());
    addCommand(new BackupCommand());
    addCommand(new SchemaCommand());
  }

  private void usage() {
    for (String commandName : commands.keySet()) {
      AbstractCommand command = commands.get(commandName);

      System.err
          .println(command.usage());
    }

  }

  private AbstractCommand parseArgs(String[] args) throws Exception {

    AbstractCommand command = null;

    if (args.length == 0) {
      usage();
    } else if (args.length >= 1) {
      String name = args[0];
      name = name.toLowerCase();

      command = commands.get(name);

      if (command != null) {

        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
          String arg = args[i];
          String[] parts = arg.split(":=");
          if (parts.length > 2) {
            throw new Exception("invalid: " + arg);
          } else if (parts.length == 1) {
            values.put(parts[0], "");
          } else {
            values.put(parts[0], parts[1]);
          }
        }

        command.setValues(values);

        return command;

      }

    }

    throw new Exception("invalid arguments");

  }

  protected void closeConnection(Connection c) {
    if (c != null) {
      try {
        c.close();
      } catch (SQLException e) {
      }
    }
  }

  public static void main(String[] args) throws Exception {

    DbTool dbTool = new DbTool();

    dbTool.execute(args);

  }

  public void execute(String[] args) throws Exception {
    AbstractCommand command = parseArgs(args);
    if (command.check()) {
      command.execute();
      
    }
   
    
  }

}
