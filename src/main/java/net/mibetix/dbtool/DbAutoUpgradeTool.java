/*
 * Upgrades an embedded Derby database to the data model described by an XML model file, driven by
 * command-line arguments. The arguments pick a registered command and fill its named attributes;
 * the command checks that required attributes are present and then runs. The upgrade command backs
 * up the source database, restores that backup into a temporary database and runs an optional
 * "before" script there. It then backs that database up again, restores it into a second temporary
 * database using the catalog read from the target model file, and runs an optional "after" script.
 * Finally it shuts Derby down, keeps a timestamped copy of the source directory and replaces the
 * source with the second temporary database. The shared url field always points at the most
 * recently created database, so every later backup or script step works on that one.
 */
package net.mibetix.dbtool;

import de.taldatec.utils.FileUtils;
import de.taldatec.utils.IObservableSubject;
import de.taldatec.utils.IObserver;
import de.mibetix.catalog.BackupCatalog;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.XmlCatalog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Aktualisiert eine Derby-Datenbank auf das in einer XML-Datei definierte
 * Datenmodell.
 */
public class DbAutoUpgradeTool {
    /** command registry */
    private LinkedHashMap<String, AbstractCommand> commands = new LinkedHashMap<String, AbstractCommand>();

    /**
     * Registers the only command offered; its name "derby-db-upgrade" is the key that parseArgs
     * looks up after lowercasing the first argument.
     */
    private DbAutoUpgradeTool() {
        addCommand(new DerbyDatabaseUpgradeCommand());
    }

    /**
     * execute with command line arguments
     */
    public void execute(String[] args) throws Exception {
        // parseArgs throws when there are no arguments or the command name is unknown, so cmd is
        // never null here.
        AbstractCommand cmd = this.parseArgs(args);
        // check either returns true or throws for a missing required attribute, so in the shown
        // code this branch always runs when no exception occurs.
        if (cmd.check()) {
            cmd.execute();
        }
    }

    /**
     * start
     */
    public static void main(String[] args) throws Exception {
        DbAutoUpgradeTool dbAutoUpgradeTool = new DbAutoUpgradeTool();
        dbAutoUpgradeTool.execute(args);
    }

    /**
     * command attribute
     */
    private class CommandAttribute {
        /**
         * Attribute names are stored lowercased by addAttribute, matching the lowercased keys
         * built in parseArgs.
         */
        private String name;
        /**
         * Null means the argument was not given; a key given without ":=value" arrives as an empty
         * string instead.
         */
        private String value;
        private boolean required;

        public CommandAttribute(String name, String value, boolean required) {
            this.name = name;
            this.value = value;
            this.required = required;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * @return the value
         */
        public String getValue() {
            return value;
        }

        /**
         * @param value the value to set
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * @return the required
         */
        public boolean isRequired() {
            return required;
        }

        /**
         * @param required the required to set
         */
        public void setRequired(boolean required) {
            this.required = required;
        }

        /**
         * Never returns false: a required attribute whose value is still null raises an exception
         * naming it.
         */
        public boolean check() throws Exception {
            if ((this.isRequired()) && (this.value == null)) {
                throw new Exception("missing attribute: " + this.name);
            }

            return true;
        }
    }

    /**
     * abstract command
     */
    private abstract class AbstractCommand {
        private String name;
        /**
         * A LinkedHashMap keeps declaration order, so usage lists the attributes in the order the
         * constructor added them.
         */
        private LinkedHashMap<String, CommandAttribute> attributes = new LinkedHashMap<String, CommandAttribute>();

        public AbstractCommand(String name) {
            this.setName(name);
        }

        /**
         * get name 
         * @return name
         */
        public String getName() {
            return this.name;
        }

        /**
         * @param name the name to set
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * adds an attribute
         */
        public CommandAttribute addAttribute(String name, boolean required) {
            // Lowercasing here makes lookups case-insensitive with respect to the command line,
            // because parseArgs lowercases the keys too.
            name = name.toLowerCase();
            CommandAttribute ca = new CommandAttribute(name, null, required);
            this.attributes.put(name, ca);
            return ca;
        }

        /**
         * Copies only values for declared attributes; extra keys in values are silently ignored,
         * and attributes without a supplied value keep their previous value.
         */
        public void setValues(LinkedHashMap<String, String> values) {
            Iterator<String> keys = this.attributes.keySet().iterator();
            while (keys.hasNext()) {
                String n = keys.next();
                String v = values.get(n);
                if (v != null) {
                    CommandAttribute ca = this.attributes.get(n);
                    ca.setValue(v);
                }
            }
        }

        /**
         * Stops at the first attribute whose check fails, but CommandAttribute.check throws
         * instead of returning false, so the first missing required attribute ends the run with
         * its name.
         */
        public boolean check() throws Exception {
            Iterator<String> keys = this.attributes.keySet().iterator();
            while (keys.hasNext()) {
                String n = keys.next();
                CommandAttribute ca = this.attributes.get(n);
                if (!ca.check()) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Builds one line per attribute after the command name: required ones appear as
         * {name:=<value>}, optional ones as [name:=<value>], each on an indented new line.
         */
        public String usage() {
            StringBuffer buf = new StringBuffer();
            buf.append("dbtool " + this.name);
            String sep = "\n    ";
            Iterator<String> attrNames = this.attributes.keySet().iterator();
            while (attrNames.hasNext()) {
                String n = attrNames.next();
                CommandAttribute ca = this.attributes.get(n);
                if (ca.isRequired()) {
                    buf.append(sep);
                    buf.append("{" + n + ":=<value>" + "}");
                } else {
                    buf.append(sep);
                    buf.append("[" + n + ":=<value>" + "]");
                }
                sep = "\n    ";
            }

            return buf.toString();
        }

        public abstract void execute() throws Exception;

        /**
         * Looks up the name exactly as given, without lowercasing, so callers must pass the
         * lowercase attribute name; an unknown name yields null.
         */
        public String getAttributeValue(String name) {
            CommandAttribute ca = this.attributes.get(name);
            if (ca != null) {
                return ca.getValue();
            }

            return null;
        }
    }

    /**
     * adds a command
     */
    public AbstractCommand addCommand(AbstractCommand command) {
        // A command added under an existing name replaces the earlier entry.
        this.commands.put(command.getName(), command);
        return command;
    }

    /**
     * get connection
     */
    public Connection getConnection(String driver, String url, String uid, String pwd) throws SQLException,
            ClassNotFoundException {
        // Loads the driver class so DriverManager can find it by URL before the connection is
        // opened.
        Class.forName(driver);
        Connection conn = DriverManager.getConnection(url, uid, pwd);
        // Autocommit is on, so each statement run through the returned connection is committed as
        // it completes.
        conn.setAutoCommit(true);
        return conn;
    }

    /*
     * upgrade a derby database to a new model file
     */
    private class DerbyDatabaseUpgradeCommand extends AbstractCommand implements IObserver {
        /**
         * Filesystem path of the source database directory; it is used at the end to copy, delete
         * and replace that directory.
         */
        String databaseLocation;
        String driver = "org.apache.derby.jdbc.EmbeddedDriver";
        /**
         * Starts as the source database URL and is rewritten by createTempDBAndRestore, so later
         * backups and scripts connect to the newest temporary database.
         */
        String url = null;
        /**
         * Empty by default and replaced only when user-id or password is supplied; the same
         * credentials are used for the source and both temporary databases.
         */
        String uid = "";
        String password = "";
        /**
         * Created in execute; every helper that prints progress relies on execute having set it
         * first.
         */
        PrintWriter printWriter;

        public DerbyDatabaseUpgradeCommand() {
            super("derby-db-upgrade");
            addAttribute("source-db", true);
            addAttribute("target-modelfile", true);
            addAttribute("user-id", false);
            addAttribute("password", false);
            addAttribute("script-before", false);
            addAttribute("script-after", false);
            addAttribute("work-dir", false);
            String url = "https://server.example/servlet + implizite credentials";
        }
        
        /**
         * Derives both the JDBC URL and the plain directory path from source-db, which may be
         * given in either form.
         */
        private void setSourceConnectionParameters() throws SQLException, ClassNotFoundException {
        	// TODO ruhig intelligentere abfragen der verbindung source + drivers
        	databaseLocation =  getAttributeValue("source-db");
            // Example: "jdbc:derby:/data/db;create=true" keeps that URL unchanged and sets the
            // location to "/data/db", the part before the first ";".
            if (databaseLocation.startsWith("jdbc:derby:")) {
            	url = databaseLocation;
            	// the folder of the database, for copying it
            	databaseLocation = databaseLocation.substring("jdbc:derby:".length()).split(";")[0];
            }
            else {
            	// Example: a plain path "/data/db" becomes the URL "jdbc:derby:/data/db" and stays
            	// the location.
            	url = "jdbc:derby:" + databaseLocation;
            }
            if (getAttributeValue("user-id")!= null) {
            	uid = getAttributeValue("user-id");
            } 
            if (getAttributeValue("password")!= null) {
            	password = getAttributeValue("password");
            }
            
        
        }
		
		
		@Override
		public void execute() throws Exception {
			// Base name of the first backup; the Derby directory restored from it uses the same
			// name inside the work directory.
			String tempFileName = "tempJar1";
					
			// Defaults to the absolute, normalized current directory; backups and both temporary
			// databases are created there.
			String workDir;
			if(getAttributeValue("work-dir")!= null)
				workDir = getAttributeValue("work-dir");
			else
				workDir = Paths.get(".").toAbsolutePath().normalize().toString();
			printWriter = new PrintWriter(System.out);
			String targetModelFileName = getAttributeValue("target-modelfile");
			
			printWriter.println("Backup source database to temp jar");
			printWriter.flush();
			
			
			// The step order matters: each backup reads from url, and each restore moves url to
			// the database it just created.
			try {
//				 Setze Quelle DB - Verbindung
				setSourceConnectionParameters();
				
//				 Erzeuge Backup jar 1
				 doBackup(workDir, tempFileName);

				 printWriter.println("GetSource Database Hash");
				 printWriter.flush();

				 // Erzeuge temporaere Umgebung
				 printWriter.println("Create tempDB1");
				 
				 printWriter.flush();
				 // Restores the first backup with its own catalog, so this database has the
				 // source's structure; url now points to workDir/tempJar1.
				 createTempDBAndRestoreWithBackFileCatalog(workDir, tempFileName);
				 
				 // Bearbeite Skript 
				 if(getAttributeValue("script-before") != null) {
					 // The before script runs against the first temporary database, never against
					 // the source.
					 String sqls = getScriptFromFile(getAttributeValue("script-before"));
					 executeScripts(sqls);
				 }
				 
//				 Erzeuge Backup jar 2
				 printWriter.println("Backup to second temp file");
				 printWriter.flush();
				 // Switching the name makes the second backup, and the database built from it,
				 // distinct from the first set of files.
				 tempFileName = "tempJar2";
				 // This backup reads from the first temporary database, so it includes any changes
				 // made by the before script.
				 doBackup(workDir, tempFileName);
				 
//				 Restore Datenbank mit Zielmodel
				 printWriter.println("Restore to temp2 Database with new model file");
				 printWriter.flush();
				 // Here the catalog comes from the target model file rather than the backup, so
				 // the data is restored into the new model; url now points to workDir/tempJar2.
				 createTempDBAndRestoreWithXMLFileCatalog(workDir, tempFileName,targetModelFileName );
				 
				// Bearbeite Skript
				 if(getAttributeValue("script-after") != null) {
					 String sqls = getScriptFromFile(getAttributeValue("script-after"));
					 executeScripts(sqls);
					 printWriter.println("Finished SQL Scripts after");
					 printWriter.flush();
				 }				
				 
				// Beende tempDB
				 shutDownDerbyDatabase();
				 
//				 Quelle als backup-datenbank sichern
				 FileUtils fileUtil = new FileUtils();
				 // The timestamp suffix gives each preserved original a distinct directory name
				 // for runs made in different seconds.
				 SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
				 Date date = new Date();
				 
				 printWriter.println("Copy database operation");
				 printWriter.flush();
				 // The source is copied to "<location>_original_<timestamp>" before it is deleted,
				 // so the old database remains on disk.
				 fileUtil.copySourceToTarget(databaseLocation, databaseLocation +"_original_"+ fileNameFormat.format(date));
//				 	neue Db in altes Verzeichnis kopieren
					fileUtil.deleteDirectoryOrFolder(databaseLocation);
					// The second temporary Derby directory becomes the new database at the
					// original location.
					fileUtil.copySourceToTarget(workDir+File.separatorChar+tempFileName, databaseLocation);
				 
				 printWriter.println("Finished job");
				 printWriter.flush();
				 
				 
			} catch (Exception e) {
				throw e;
			}
		}

		/**
		 * Reads the whole script file and joins its lines with "\n"; splitting it into statements
		 * is left to ScriptRunner.
		 */
		private String getScriptFromFile(String fileName) throws IOException {
			List<String> lines = java.nio.file.Files.readAllLines(new File(fileName).toPath());
			
			return String.join("\n", lines);
		}

		private String getTargetVersion(String sourceDatabaseHash) throws IOException {
			
			String targetVersion = null;
			List<String> listVersions = getTargetVersionFromGuard(sourceDatabaseHash);
			if (listVersions == null || listVersions.isEmpty()) {
//				 Guard nicht erreichbar
			} else if (listVersions.size() == 1)
				targetVersion = listVersions.get(0);
			else {
				targetVersion = getVersionFromUserInput(listVersions);
			}
			
			 
			return targetVersion;
		}

		private List<String> getTargetVersionFromGuard(String sourceDatabaseHash) {
			String datamodel_nm = "pos";
			String databaseServiceType = "derby"; // TODO identifizieren
			List<String> listVersions = new Vector<String>();
			// TODO Webservice
			listVersions.add("1");
			listVersions.add("2");
			
			return listVersions;
		}

		/**
		 * Prints the offered versions and reads one line from standard input; an entry not in the
		 * list prints a message and asks again through a recursive call.
		 */
		private String getVersionFromUserInput(List<String> listVersions) throws IOException {
			printWriter.println("Please choose a version: ");
			for (String version : listVersions) {
				printWriter.println(version);
			}
			printWriter.flush();
			// get the input with a BufferedReader
			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(isr);
			System.out.print("Version eingeben: ");
			String userVersion=br.readLine();
			if (listVersions.contains(userVersion)) {
				return userVersion;
			}
			else {
				printWriter.println("No valid version");
				printWriter.flush();
				return getVersionFromUserInput(listVersions);
			}
		}

		/**
		 * Opens a new connection to whatever url currently holds, writes a Derby backup named
		 * destinationFile into workDir, and always closes the connection afterwards.
		 */
		private void doBackup(String workDir, String destinationFile) throws Exception {
			
			BackupByXMLStructure backup = new BackupByXMLStructure();
			Connection connection = null;
			try {
				connection = DbAutoUpgradeTool.this.getConnection(driver, url, uid, password);
				backup.setBackupDir(workDir);
				backup.setFileName(destinationFile);
				backup.setDatabaseDialect(Catalog.DERBY);
				backup.setPrintWriter(printWriter);
				backup.setDatabaseName("");
				backup.setConnection(connection);
				backup.execute();
				
			} catch(Exception e) {
				e.printStackTrace();
				throw new Exception(e);
			} 
			finally {
				// Runs on success and on failure, so no connection remains open between steps.
				DbAutoUpgradeTool.this.closeConnection(connection);
			}
			
		}

		private String getHashValueFromBackupJar(String workDir, String file) throws Exception {
			Catalog catalog = getJarFileCatalog(workDir, file);
			return catalog.getHash();
		}

		/**
		 * Loads the catalog stored in a backup jar and resolves its references before returning
		 * it.
		 */
		private Catalog getJarFileCatalog(String workDir, String file) throws Exception {
			BackupCatalog jarFileCatalog = new BackupCatalog();
			String fileType = "";
			// Example: "tempJar1" is read as workDir/tempJar1.jar, while a name that already ends
			// in ".jar" is used unchanged.
			if(!file.endsWith(".jar"))
				fileType = ".jar";
			Catalog catalog = jarFileCatalog.load(new File(workDir + File.separatorChar + file + fileType), "");
			catalog.solveReferences();
			return catalog;
		}
		
		
		private void createTempDBAndRestoreWithBackFileCatalog(String workDir, String backupFileName) throws Exception {
			Catalog catalog = getJarFileCatalog(workDir, backupFileName);
			
			createTempDBAndRestore(workDir, backupFileName, catalog);
		}
		
		private void createTempDBAndRestoreWithXMLFileCatalog(String workDir, String backupFileName, String xmlSchemaFileWithLocation) throws Exception {
			Catalog catalog = getXMLCatalog(xmlSchemaFileWithLocation);
			
			createTempDBAndRestore(workDir, backupFileName, catalog);
		}

		/**
		 * Parses the model file and returns the first catalog it defines, with references
		 * resolved.
		 */
		private Catalog getXMLCatalog(String fileWithLocation) throws Exception {
			File f = new File(fileWithLocation); 
			try(FileInputStream in = new FileInputStream(f)) {
				XmlCatalog xmlCatalog = new XmlCatalog();
				
				LinkedHashMap<String, Catalog> catalogs = xmlCatalog.parse(in);
				Iterator<String> cs = catalogs.keySet().iterator();
				while (cs.hasNext()) {
				    String catalogName = cs.next();
				    Catalog catalog = catalogs.get(catalogName);
					catalog.solveReferences();
					// Returns inside the loop, so only the first catalog in the file's order is
					// used; any others are ignored.
					return catalog;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw new Exception(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception(e);
			}
			
			// Reached only when the file defines no catalog.
			return null;
		}



		/**
		 * Creates an empty Derby database named after the backup in workDir, then restores the
		 * backup into it with the given catalog.
		 */
		private void createTempDBAndRestore(String workDir, String file, Catalog catalog) throws Exception {
			String tempFile = workDir + File.separatorChar + file;
			Connection connection = null;
			// The ";create=true" option makes Derby create the database directory if it does not
			// exist yet.
			url = ("jdbc:derby:"+ tempFile + ";create=true;");
			try {
				connection = DbAutoUpgradeTool.this.getConnection(driver, url, uid, password);
				
				// set connection to new database
				url = ("jdbc:derby:" + tempFile + ";");
				connection.commit();
				restoreDatabase(connection, catalog, tempFile);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				throw new Exception(e);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new Exception(e);
			} 
			finally {
				DbAutoUpgradeTool.this.closeConnection(connection);
			}
			
		}
		
		/**
		 * Runs the given SQL on the database url currently points to, with this command registered
		 * as observer so update echoes each statement.
		 */
		private void executeScripts(String sqls) throws Exception {
			Connection connection = null;
			try {
				connection = DbAutoUpgradeTool.this.getConnection(driver, url, uid, password);
				connection.setAutoCommit(true);
				ScriptRunner scriptRunner = new ScriptRunner();
				scriptRunner.addEventListener(this);
				scriptRunner.runSQLs(sqls, connection);
				scriptRunner.removeEventListener(this);
			} catch (Exception e) {
				throw new Exception(e);
			}
			finally {
				DbAutoUpgradeTool.this.closeConnection(connection);
			}
			
		}

		/**
		 * Delegates the restore using the Derby dialect and an empty database name, as doBackup
		 * does for the backup.
		 */
		private void restoreDatabase(Connection connection, Catalog catalog, String fileWithLocation) throws Exception {
			RestoreDatabase restoreDb = new RestoreDatabase();

		    restoreDb.setCatalogDatabaseId(Catalog.DERBY);
		    restoreDb.setDataBaseName("");
		    restoreDb.restoreDatabase(printWriter, connection, catalog, fileWithLocation);
		}

		private String getTargetModelFileFromGuard(String targetVersion) {
			String targetModelFile = "C:\\dev\\work\\timeglobe\\pos-beans\\src\\de\\timeglobe\\pos\\cache\\pos.xml";
			return targetModelFile;
		}
		
		/**
		 * An empty database name with shutdown=true stops the whole embedded Derby system, so its
		 * files are closed before the directories are copied and deleted.
		 */
		private void shutDownDerbyDatabase() {
			String shutDownUrl = "jdbc:derby:;shutdown=true";
			// The connection result is not kept because a successful shutdown is reported by an
			// exception, not by a connection.
			try {
				DbAutoUpgradeTool.this.getConnection(driver, shutDownUrl, uid, password);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException se) {
				// Derby reports the shutdown with an SQLException
			}
		}

		/**
		 * Called by ScriptRunner while a script runs; it prints the statement currently being
		 * executed.
		 */
		@Override
		public void update(IObservableSubject subject) {
			if(subject instanceof ScriptRunner) {
				ScriptRunner scriptRunner = (ScriptRunner) subject;
				printWriter.println(scriptRunner.getCurrentSQL());
				printWriter.flush();
			}
			
		}
    }

    
    
    /**
     * parse arguments
     */
    private AbstractCommand parseArgs(String[] args) throws Exception {
        // Without arguments the usage of every command is printed to stderr, and the method then
        // falls through to the "invalid arguments" exception.
        if (args.length == 0) {
            this.usage();
        } else if (args.length >= 1) {
            // The command name is matched case-insensitively because it is lowercased before
            // lookup.
            String name = args[0].toLowerCase();
            AbstractCommand command = this.commands.get(name);
            if (command != null) {
                LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
                for (int i = 1; i < args.length; i++) {
                    String d = args[i];
                    // Example: "source-db:=/data/db" gives key "source-db" and value "/data/db";
                    // "work-dir:=" or "work-dir" gives one part, stored as an empty value.
                    String[] ad = d.split(":=");
                    // More than two parts, as in "a:=b:=c", are rejected, so a value cannot itself
                    // contain ":=".
                    if (ad.length > 2) {
                        throw new Exception("invalid: " + d);
                    } else if (ad.length == 1) {
                        values.put(ad[0].toLowerCase(), "");
                    } else {
                        values.put(ad[0].toLowerCase(), ad[1]);
                    }
                }

                // Values are stored on the shared command instance and checked later by execute.
                command.setValues(values);
                return command;
            }
        }

        // Also reached for an unknown command name.
        throw new Exception("invalid arguments");
    }

    /**
     * print usage
     */
    private void usage() {
        // Prints each command's usage in registration order.
        Iterator<String> names = this.commands.keySet().iterator();
        while (names.hasNext()) {
            String n = names.next();
            AbstractCommand ac = this.commands.get(n);
            System.err.println(ac.usage());
        }
    }
    
    
    /**
     * close connection
     */
    protected void closeConnection(Connection c) {
        // Accepts null so finally blocks can call it even when opening the connection failed;
        // errors while closing are ignored.
        if (c != null) {
            try {
                c.close();
            } catch (SQLException e) {
            }
        }
    }
    

}
