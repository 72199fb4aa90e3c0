/*
 * Writes each table of a catalog into a new JAR archive in the backup directory, as structure only
 * when schemaOnly is set and as structure with data otherwise. Subclasses supply the progress
 * writer, connection, catalog, directory, base name and an optional transfer step. execute fetches
 * the catalog over the connection, creates name.jar with a manifest, and gives each table a
 * BackupTable that writes into the shared JarOutputStream through one UTF-8 XMLPrintWriter2.
 * Connection and archive are closed in a finally block, transferBackup runs only after that, and
 * the progress writer is closed on every path.
 */
package de.taldatec.db.task;

import de.taldatec.utils.XMLPrintWriter2;
import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.Table;
import de.mibetix.db.BackupTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import net.taldatec.task.AbstractTask;

public abstract class AbstractBackupByXMLStructureTask extends AbstractTask
{

	public AbstractBackupByXMLStructureTask()
	{
		super( "XML Backup" );
	}

	/**
	 * Kind code 0 for this task; the Derby freeze task returns 2.
	 */
	public int getKind()
	{
		return 0;
	}

	protected abstract PrintWriter getPrintWriter();

	protected abstract void closePrintWriter(PrintWriter w);

	protected abstract Connection getConnection() throws Exception;

	protected abstract void closeConnection(Connection c);

	protected abstract String getBackupDir();

	protected abstract String getFileName();

	/**
	 * Called once, before the archive is created, so a failure here leaves no new archive.
	 */
	protected abstract Catalog getCatalog(Connection c);

	/**
	 * Selects writeTableMetadata (true) or backupTableWithMeta (false) for each table, and the
	 * wording of progress messages.
	 */
	private boolean schemaOnly = false;

	public void execute() throws Exception
	{

		if (this.schemaOnly) {
			System.err.println("Start Export schema");
		} else {
			System.err.println("Start Backup");
		}

		PrintWriter w = this.getPrintWriter();
		File bf = null;
		try {
			w.flush();

			JarOutputStream target = null;
			XMLPrintWriter2 xw = null;
			Connection c = null;

			try {
				c = this.getConnection();
				Catalog catalog = this.getCatalog(c);

				Manifest manifest = new Manifest();
				Attributes attributes = manifest.getMainAttributes();
				attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$

				File dir = new File(this.getBackupDir());
				dir.mkdirs();
				// A getFileName of db1 gives dir/db1.jar; FileOutputStream replaces an existing
				// archive of that name, and a directory that could not be made surfaces there as
				// FileNotFoundException.
				File baf = new File(dir, this.getFileName() + ".jar"); //$NON-NLS-1$
				if (this.schemaOnly) {
					w.println("Export schema to " + baf.getAbsolutePath()); //$NON-NLS-1$
				} else {
					w.println("Backup to " + baf.getAbsolutePath()); //$NON-NLS-1$
				}
				w.flush();

				target = new JarOutputStream(new FileOutputStream(baf), manifest);
				xw = new XMLPrintWriter2(new PrintWriter(new OutputStreamWriter(target, "UTF-8"))); //$NON-NLS-1$

				// binde alle Tabellen ein
				Iterator<String> iter = catalog.getTables().keySet().iterator();
				while (iter.hasNext()) {
					// wenn Stop gedrückt wurde...
					if (this.isStop()) {
						if (this.schemaOnly) {
							w.println("Stopped - Schema incomplete."); //$NON-NLS-1$
						} else {
							w.println("Stopped - Backup incomplete."); //$NON-NLS-1$
						}
						break;
					}

					String tn = iter.next();
					Table t = catalog.getTables().get(tn);
					BackupTable bu = new BackupTable(t.getName(), xw, target, w);
					try {
						if (this.schemaOnly) {
							w.println("Exporting schema " + t.getName()); //$NON-NLS-1$
							t.writeTableMetadata(c, bu, w);
						} else {
							w.println("Exporting " + t.getName()); //$NON-NLS-1$
							t.backupTableWithMeta(c, bu, w);
						}
						w.flush();
					} catch (SQLException ex) {
						ex.printStackTrace();
						// An SQLException leaves bf null, so no transfer runs; the finally block
						// still closes connection and archive.
						throw ex;
					}
					bu.closeEntry();
				}
				if (this.schemaOnly) {
					w.println("Schema created."); //$NON-NLS-1$
				} else {
					w.println("Backup created."); //$NON-NLS-1$
				}
				w.flush();
				// Set last, so bf marks an archive whose table loop finished or was stopped.
				bf = baf;

			} finally {
				if (c != null) {
					this.closeConnection(c);
				}
				if (target != null) {
					// Closing the JarOutputStream finishes the archive; an IOException here
					// propagates and the transfer is not reached.
					target.close();
				}
			}

			// übertragen...
			if (bf != null) {
				try {
					this.transferBackup(bf);
				} catch (Exception ex) {
					w.println("Transfer failed"); //$NON-NLS-1$
				}
			}

		} catch (FileNotFoundException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			this.closePrintWriter(w);
		}

	}

	/**
	 * Does nothing by default; subclasses can override it to handle the finished archive.
	 */
	protected void transferBackup(File f)
	{
	}

	public boolean isSchemaOnly()
	{
		return this.schemaOnly;
	};

	public void setSchemaOnly(boolean b)
	{
		this.schemaOnly = b;
	}

}
