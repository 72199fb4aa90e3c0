/*
 * Command-line front end that picks one of five registered commands by its first argument. It
 * fills that command's attributes from the remaining key:=value tokens, checks that every required
 * attribute is present, then runs the command. Four of the commands turn a location and a
 * database-type into a JDBC driver class and URL: "derby" selects the embedded Derby driver and
 * any other type selects the SQL Server driver. They then open a connection with getConnection and
 * close it in a finally block through closeConnection. The schema command instead hands its
 * settings to ExportCatalog, which opens its own connection.
 */
package net.mibetix.dbtool;

import de.mibetix.catalog.BackupCatalog;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.JdbcCatalog;
import de.mibetix.catalog.XmlCatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Vector;

public class DbTool {

  /**
   * Whole command line as one string, read only by execute(); it has to be set with setArgs before
   * that method is called.
   */
  private String args;

  /**
   * Commands keyed by lower-case name, in constructor order. Each command is one shared instance,
   * so attribute values set by an earlier parse on the same DbTool stay until overwritten.
   */
  private LinkedHashMap<String, AbstractCommand> commands = new LinkedHashMap<String, AbstractCommand>();

  /**
   * Any exception, including a missing required attribute, propagates out of main.
   */
  public static void main(String[] args) throws Exception {
      DbTool dbTool = new DbTool();
      dbTool.execute(args);
  }

  public void execute() throws Exception {
    // Splits on single spaces, so a value cannot contain a space. Two adjacent spaces yield an
    // empty token, which parseArgs stores as key "" with value "".
    String argsList[] = args.split(" ");
    // The tokens run on a fresh DbTool, so this instance's command objects keep their values.
    DbTool dbTool = new DbTool();
    dbTool.execute(argsList);
  }

  public void execute(String[] args) throws Exception {
    // parseArgs returns a filled command or throws. check() returns true or throws on the first
    // missing required attribute, so execute only runs with all required values set.
    AbstractCommand command = this.parseArgs(args);
    if (command.check()) {
      command.execute();
    }
  }

  /**
   * Backs up the source database through BackupByXMLStructure into the given jar file, passing it
   * a PrintWriter over standard output.
   */
  private class BackupCommand extends AbstractCommand {

    public BackupCommand() {
      super("backup");
      this.addAttribute("jarfile", true);
      this.addAttribute("source-db", true);
      this.addAttribute("database-type", true);
      this.addAttribute("user-id", false);
      this.addAttribute("password", false);

    }

    @Override
    public void execute() throws Exception {
      BackupByXMLStructure backup = new BackupByXMLStructure();
      PrintWriter printWriter = new PrintWriter(System.out);
      String jarFile = this.getAttributeValue("jarfile");
      String databaseType = this.getAttributeValue("database-type");
      String databaseLocation = this.getAttributeValue("source-db");

      String driver = null;
      String url = null;
      String uid = "";
      // The match is case-sensitive, so "Derby" falls to the SQL Server branch. A Derby location
      // of C:/data/pos becomes jdbc:derby:C:/data/pos, while a value already starting with
      // jdbc:derby: is used as given.
      if (databaseType.equals("derby")) {
        backup.setDatabaseDialect(Catalog.DERBY);
        driver = "org.apache.derby.jdbc.EmbeddedDriver";
        backup.setDatabaseName("");
        if (databaseLocation.startsWith("jdbc:derby:")) {
          url = databaseLocation;
        } else {
          url = "jdbc:derby:" + databaseLocation;
        }

      } else { // standard is mssql
        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        backup.setDatabaseDialect(Catalog.MSSQL);
        url = databaseLocation;
        // The database name is read as a semicolon-separated URL property: a URL ending in
        // ;databaseName=pos yields pos, and a URL without that property yields null.
        backup.setDatabaseName(extractAttributeValue(url, "databaseName", ";", "="));
      }

      // Missing credentials become empty strings, not null, before they reach DriverManager.
      if (this.getAttributeValue("user-id") != null) {
        uid = this.getAttributeValue("user-id");
      }
      String password = "";
      if (this.getAttributeValue("password") != null) {
        password = this.getAttributeValue("password");
      }

      Connection connection = getConnection(driver, url, uid, password);
      try {
        backup.setJarFileWithLocation(jarFile);
        backup.setPrintWriter(printWriter);
        backup.setConnection(connection);

        backup.execute();
        // The PrintWriter has no auto-flush, so closing it is what pushes the buffered text out to
        // System.out; this step is skipped if execute throws.
        printWriter.close();
      } finally {
        // Runs when the backup fails too, so the connection is released on every path.
        closeConnection(connection);
      }
    }

  }

  /**
   * Same setup as BackupCommand except for setSchemaOnly(true), so changes to driver, URL or
   * credential handling have to be made in both classes.
   */
  private class SchemaExportCommand extends AbstractCommand {

    public SchemaExportCommand() {
      super("schema-export");
      this.addAttribute("jarfile", true);
      this.addAttribute("source-db", true);
      this.addAttribute("database-type", true);
      this.addAttribute("user-id", false);
      this.addAttribute("password", false);
    }

    @Override
    public void execute() throws Exception {

      BackupByXMLStructure backup = new BackupByXMLStructure();
      PrintWriter printWriter = new PrintWriter(System.out);
      String jarFile = this.getAttributeValue("jarfile");
      String databaseType = this.getAttributeValue("database-type");
      String databaseLocation = this.getAttributeValue("source-db");

      String driver = null;
      String url = null;
      String uid = "";
      if (databaseType.equals("derby")) {
        backup.setDatabaseDialect(Catalog.DERBY);
        driver = "org.apache.derby.jdbc.EmbeddedDriver";
        backup.setDatabaseName("");
        if (databaseLocation.startsWith("jdbc:derby:")) {
          url = databaseLocation;
        } else {
          url = "jdbc:derby:" + databaseLocation;
        }

      } else { // standard is mssql
        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        backup.setDatabaseDialect(Catalog.MSSQL);
        url = databaseLocation;
        backup.setDatabaseName(extractAttributeValue(url, "databaseName", ";", "="));
      }

      if (this.getAttributeValue("user-id") != null) {
        uid = this.getAttributeValue("user-id");
      }
      String password = "";
      if (this.getAttributeValue("password") != null) {
        password = this.getAttributeValue("password");
      }

      Connection connection = getConnection(driver, url, uid, password);
      try {
        backup.setJarFileWithLocation(jarFile);
        backup.setPrintWriter(printWriter);
        backup.setConnection(connection);
        backup.setSchemaOnly(true);

        backup.execute();
        printWriter.close();
      } finally {
        closeConnection(connection);
      }
    }

  }

  /**
   * Loads the catalogs of two databases, described by attributes with suffixes -1 and -2, and
   * prints the DDL lines that Catalog.compare produces.
   */
  private class SchemaCompareCommand extends AbstractCommand {

    public SchemaCompareCommand() {
      super("schema-compare");

      this.addAttribute("source-db-1", true);
      this.addAttribute("database-type-1", true);
      this.addAttribute("user-id-1", false);
      this.addAttribute("password-1", false);

      this.addAttribute("source-db-2", true);
      this.addAttribute("database-type-2", true);
      this.addAttribute("user-id-2", false);
      this.addAttribute("password-2", false);

    }

    /**
     * Builds attribute names from the suffix, so "1" reads database-type-1, source-db-1, user-id-1
     * and password-1. The finally block closes the connection before the loaded catalog is
     * returned, so the caller uses the Catalog after its connection is gone.
     */
    private Catalog getCatalog(String suffix) throws Exception {
      JdbcCatalog jdbcCatalog = new JdbcCatalog();
      String databaseType = this.getAttributeValue("database-type-" + suffix);
      String databaseLocation = this.getAttributeValue("source-db-" + suffix);

      String driver = null;
      String url = null;
      String uid = "";
      // MSSQL stays the dialect unless the type is exactly "derby"; for Derby the database name
      // stays empty.
      int dialect = Catalog.MSSQL;
      String databaseName = "";
      if (databaseType.equals("derby")) {
        dialect = Catalog.DERBY;
        driver = "org.apache.derby.jdbc.EmbeddedDriver";
        if (databaseLocation.startsWith("jdbc:derby:")) {
          url = databaseLocation;
        } else {
          url = "jdbc:derby:" + databaseLocation;
        }

      } else { // standard is mssql
        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        url = databaseLocation;
        databaseName = extractAttributeValue(url, "databaseName", ";", "=");
      }

      if (this.getAttributeValue("user-id-" + suffix) != null) {
        uid = this.getAttributeValue("user-id-" + suffix);
      }
      String password = "";

      if (this.getAttributeValue("password-" + suffix) != null) {
        password = this.getAttributeValue("password-" + suffix);
      }
      Connection c = null;
      try {
        // Progress goes to stderr, so stdout carries only the DDL lines printed by execute.
        System.err.println("Load " + url);
        c = getConnection(driver, url, uid, password);
        return jdbcCatalog.load(c, dialect, databaseName);
      } finally {
        closeConnection(c);
      }
    }

    @Override
    public void execute() throws Exception {
      Catalog catalog1 = this.getCatalog("1");
      Catalog catalog2 = this.getCatalog("2");
      Vector<String> ddls = new Vector<String>();
      // Catalog 1 is compared against catalog 2 and compare fills ddls. The lines are printed only
      // when compare returns true; otherwise nothing goes to stdout.
      if (catalog1.compare(catalog2, ddls)) {
        for (String ddl : ddls) {
          System.out.println(ddl);
        }
      }
    }
  }

  /**
   * Restores a target database from a backup. The catalog comes from catalog-file when that is
   * given, otherwise from the jar. RestoreDatabase then applies it with the connection, the jar
   * path and any key replacements.
   */
  private class RestoreCommand extends AbstractCommand {

    public RestoreCommand() {
      super("restore");
      this.addAttribute("jarfile", true);
      this.addAttribute("target-db", true);
      this.addAttribute("database-type", true);
      this.addAttribute("create-db", false);
      this.addAttribute("catalog-file", false);
      this.addAttribute("key-replacements", false);
      this.addAttribute("user-id", false);
      this.addAttribute("password", false);
      this.addAttribute("stop-on-error", false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute() throws Exception {
      String jarFile = this.getAttributeValue("jarfile");
      String targetDatabase = this.getAttributeValue("target-db");
      String databaseName = "";
      String databaseType = this.getAttributeValue("database-type");
      String catalogFile = this.getAttributeValue("catalog-file");
      String keyReplacements = this.getAttributeValue("key-replacements");
      // Boolean.valueOf is true only for "true" in any letter case, so a missing create-db gives
      // false. stop-on-error defaults to true and becomes false for any other given text, such as
      // "yes".
      Boolean createDatabase = Boolean.valueOf(this.getAttributeValue("create-db"));
      Boolean stopOnError = true;
      if (this.getAttributeValue("stop-on-error") != null) {
        stopOnError = Boolean.valueOf(this.getAttributeValue("stop-on-error"));
      }
      Integer catalogDatabaseId = null;

      PrintWriter printWriter = new PrintWriter(System.out);

      Connection connection = null;
      String driver = null;
      String url = null;
      String uid = "";
      String password = "";

      // load the catalog from the given XML catalog file or from the jar file
      Catalog catalog = null;

      // getXMLCatalog returns the first catalog in the file, or null when the file holds none.
      if (catalogFile != null) {
        catalog = getXMLCatalog(catalogFile);
      } else {
        BackupCatalog jarFileCatalog = new BackupCatalog();
        // The .jar suffix is added only for loading the catalog; restoreDatabase below still
        // receives jarfile exactly as given. For example, jarfile:=backup loads backup.jar but
        // passes "backup".
        if (jarFile.endsWith(".jar")) {
          catalog = jarFileCatalog.load(new File(jarFile), "");
        } else {
          catalog = jarFileCatalog.load(new File(jarFile + ".jar"), "");
        }

      }

      // solve references inside the catalog
      catalog.solveReferences();

      if (databaseType.equals("derby")) {
        catalogDatabaseId = Catalog.DERBY;
        driver = "org.apache.derby.jdbc.EmbeddedDriver";
        if (targetDatabase.startsWith("jdbc:derby:")) {
          url = targetDatabase;
        } else {
          url = "jdbc:derby:" + targetDatabase;
        }
        // With create-db, C:/data/pos becomes jdbc:derby:C:/data/pos;create=true;, and Derby then
        // creates the database if it does not exist.
        if (createDatabase) {
          url = url + ";create=true;";
        }
      } else { // standard is mssql
        catalogDatabaseId = Catalog.MSSQL;
        url = targetDatabase;
        driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        // create-db has no effect for SQL Server targets; only the database name is taken from the
        // URL.
        databaseName = DbTool.this.extractAttributeValue(url, "databaseName", ";", "=");
      }

      if (getAttributeValue("user-id") != null) {
        uid = getAttributeValue("user-id");
      }
      if (getAttributeValue("password") != null) {
        password = getAttributeValue("password");
      }
      connection = getConnection(driver, url, uid, password);
      try {
        RestoreDatabase restoreDB = new RestoreDatabase();
        restoreDB.setCatalogDatabaseId(catalogDatabaseId);
        restoreDB.setDataBaseName(databaseName);
        if (keyReplacements != null) {
          this.addRestoreKeys(restoreDB, keyReplacements);
        }
        restoreDB.restoreDatabase(
          printWriter,
          connection,
          catalog,
          jarFile,
          stopOnError
        );
        printWriter.close();
      } finally {
        closeConnection(connection);
      }

    }

    /**
     * Parses old:new pairs separated by semicolons. For example, "10:20;11:21" registers 10 to 20
     * and 11 to 21 and echoes each pair to stdout. An entry without exactly one colon, including
     * an empty entry between two semicolons, throws, and pairs before it stay registered. A
     * trailing semicolon is harmless because split drops trailing empty strings.
     */
    private void addRestoreKeys(RestoreDatabase restoreDB, String keyReplacements) throws Exception {
      String keyStrings[] = keyReplacements.split(";");
      for (int i = 0; i < keyStrings.length; i++) {
        String d = keyStrings[i];
        String ad[] = d.split(":");
        if (ad.length != 2) {
          throw new Exception("KeyReplacements invalid: " + d);
        } else {
          restoreDB.addKeyReplacement(ad[0], ad[1]);
          System.out.println(ad[0] + " : " + ad[1]);
        }
      }
    }

  }

  /**
   * Exports the source database's catalog to an XML file through ExportCatalog, connecting with an
   * empty user and password.
   */
  private class SchemaCommand extends AbstractCommand {

    public SchemaCommand() {
      super("schema");
      addAttribute("xml-file", true);
      addAttribute("source-db", true);
    }

    @Override
    public void execute() throws Exception {
      String xmlFile = getAttributeValue("xml-file");
      String sourceDb = getAttributeValue("source-db");
      System.err.println("schema from " + sourceDb + " to " + xmlFile);
      ExportCatalog exportCatalog = new ExportCatalog();
      // Only URLs starting with jdbc:sqlserver: select SQL Server. Anything else is treated as a
      // Derby location and prefixed when needed, the opposite default from the database-type rule
      // of the other commands.
      if (sourceDb.startsWith("jdbc:sqlserver:")) {
        exportCatalog.setDbms1("mssql");
        exportCatalog.setDriver1("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        exportCatalog.setUrl1(sourceDb);
        exportCatalog.setDatabase1(extractAttributeValue(sourceDb, "databaseName", ";", "="));
      } else {
        exportCatalog.setDbms1("derby");
        exportCatalog.setDriver1("org.apache.derby.jdbc.EmbeddedDriver");
        exportCatalog.setUrl1(sourceDb.startsWith("jdbc:derby:") ? sourceDb : "jdbc:derby:" + sourceDb);
        exportCatalog.setDatabase1("");
      }
      exportCatalog.setUid1("");
      exportCatalog.setPwd1("");
      exportCatalog.setCatalogFile(xmlFile);
      exportCatalog.execute();
    }

  }

  /**
   * Parses the file with XmlCatalog and returns the first catalog in the map's iteration order, or
   * null when there is none. try-with-resources closes the stream on every path, and I/O errors
   * are printed and rethrown unchanged.
   */
  private Catalog getXMLCatalog(String file) throws IOException {
    File f;
    try {
      f = new File(file);
      try (FileInputStream in = new FileInputStream(f);) {
        XmlCatalog xmlCatalog = new XmlCatalog();
        LinkedHashMap<String, Catalog> catalogs = xmlCatalog.parse(in);
        for (String catalog : catalogs.keySet()) {
          Catalog c = catalogs.get(catalog);

          // Return 1st Catalog of XML File immediately.
          return c;
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      throw e;
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }

    return null;
  }

  /**
   * Splits attributeString on seperator, then each part on assignmentString, and returns the value
   * of the first part whose key equals attribute exactly, or null. Both separators act as regular
   * expressions in String.split. A part such as a=b=c splits into three pieces and is skipped.
   */
  private String extractAttributeValue(String attributeString, String attribute, String seperator, String assignmentString) throws Exception {
    String keyStrings[] = attributeString.split(seperator);
    for (int i = 0; i < keyStrings.length; i++) {
      String d = keyStrings[i];
      String ad[] = d.split(assignmentString);
      if (ad.length == 2 && ad[0].equals(attribute)) {
        return ad[1];
      }
    }
    return null;
  }

  /**
   * Loading the driver class registers it with DriverManager. The connection comes back with
   * auto-commit off, so any commit is left to the code that uses it.
   */
  public Connection getConnection(String driver, String url, String uid, String pwd) throws SQLException, ClassNotFoundException {
    Connection connection = null;
    Class.forName(driver);
    connection = DriverManager.getConnection(url, uid, pwd);
    connection.setAutoCommit(false);
    return connection;
  }

  /**
   * Registration order here is the order in which usage() lists the commands. A later command with
   * an existing name would replace the earlier one in the map.
   */
  public DbTool() {
    this.addCommand(new RestoreCommand());
    this.addCommand(new BackupCommand());
    this.addCommand(new SchemaExportCommand());
    this.addCommand(new SchemaCompareCommand());
    this.addCommand(new SchemaCommand());
  }

  private void usage() {
    for (String n : commands.keySet()) {
      AbstractCommand ac = commands.get(n);
      System.err.println(ac.usage());
    }
  }

  public AbstractCommand addCommand(AbstractCommand command) {
    this.commands.put(command.getName(), command);
    return command;
  }

  /**
   * The first token names the command case-insensitively. Each later token is split on :=, so
   * jarfile:=x.jar gives key jarfile and value x.jar. Keys are lower-cased but values are not. A
   * token without := or ending in := gets an empty value, and a:=b:=c throws. With no arguments,
   * usage is printed to stderr and the same exception as for an unknown command follows.
   */
  private AbstractCommand parseArgs(String args[]) throws Exception {
    if (args.length == 0) {
      usage();
    } else {
      if (args.length >= 1) {
        String name = args[0].toLowerCase();
        AbstractCommand command = this.commands.get(name);
        if (command != null) {
          LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
          for (int i = 1; i < args.length; i++) {
            String d = args[i];
            String ad[] = d.split(":=");
            if (ad.length > 2) {
              throw new Exception("invalid: " + d);
            } else if (ad.length == 1) {
              values.put(ad[0].toLowerCase(), "");
            } else {
              values.put(ad[0].toLowerCase(), ad[1]);
            }
          }
          // setValues copies only declared attributes, so keys with misspelled names are dropped
          // without notice.
          command.setValues(values);
          return command;
        }
      }
    }
    throw new Exception("invalid arguments" + (args.length > 0 ? ": unknown command " + args[0] : ""));
  }

  /**
   * A close failure is swallowed, so it cannot replace an exception already leaving the try block
   * that calls this.
   */
  protected void closeConnection(Connection c) {
    if (c != null) {
      try {
        c.close();
      } catch (SQLException e) {
      }
    }
  }

  /**
   * Base of every command. It keeps its attributes in declaration order, takes values from
   * parseArgs through setValues, validates them with check and renders usage text. Subclasses
   * declare attributes in their constructors and read them with getAttributeValue.
   */
  private abstract class AbstractCommand {
    private String name;
    private LinkedHashMap<String, CommandAttribute> attributes = new LinkedHashMap<String, CommandAttribute>();

    public AbstractCommand(String name) {
      this.setName(name);
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    /**
     * Names are lower-cased to match the lower-cased keys from parseArgs. getAttributeValue does
     * no lower-casing, so callers must pass lower-case names.
     */
    public CommandAttribute addAttribute(String name, boolean required) {
      name = name.toLowerCase();
      CommandAttribute attribute = new CommandAttribute(name, null, required);
      this.attributes.put(name, attribute);
      return attribute;
    }

    /**
     * Only values present in the map are set; an attribute missing from values keeps whatever it
     * held before.
     */
    public void setValues(LinkedHashMap<String, String> values) {
      for (String key : this.attributes.keySet()) {
        String v = values.get(key);
        if (v != null) {
          CommandAttribute attribute = this.attributes.get(key);
          attribute.setValue(v);
        }
      }
    }

    /**
     * CommandAttribute.check throws for the first required attribute that has no value, so a
     * missing required value surfaces as an exception.
     */
    public boolean check() throws Exception {
      for (String key : this.attributes.keySet()) {
        CommandAttribute attribute = this.attributes.get(key);
        if (!attribute.check()) {
          return false;
        }
      }
      return true;
    }

    /**
     * Required attributes appear in braces and optional ones in brackets, one per indented line.
     * For example, dbtool schema is followed by {xml-file:=<value>} and {source-db:=<value>}.
     */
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

  /**
   * A named command parameter whose value stays null until setValues supplies one.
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
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public boolean isRequired() {
      return required;
    }

    public void setRequired(boolean required) {
      this.required = required;
    }

    /**
     * An empty string counts as present, so a bare key token with no value satisfies a required
     * attribute.
     */
    public boolean check() throws Exception {
      if (this.isRequired() && this.value == null) {
        throw new Exception("missing attribute: " + this.name);
      }
      return true;
    }
  }

  public String getArgs() {
    return args;
  }

  public void setArgs(String args) {
    this.args = args;
  }

}
