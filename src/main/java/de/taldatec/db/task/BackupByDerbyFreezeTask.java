/*
 * Backs up a Derby database by copying its files while it is frozen: backupDatabase calls
 * SYSCS_FREEZE_DATABASE, copies databaseLocation to backupDir plus fileName with FileUtils, and
 * calls SYSCS_UNFREEZE_DATABASE in a finally block so the database resumes even when copying
 * fails. databaseLocation must be set through setDatabaseLocation before execute; the connection
 * and progress writer are closed on every path through backupDatabase.
 */
package de.taldatec.db.task;

import de.taldatec.utils.FileException;
import de.taldatec.utils.FileUtils;
import de.taldatec.utils.ICompression;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Statement;

import net.taldatec.task.AbstractTask;

/**
 * backup a db by derby function freeze/unfreeze
 */
public abstract class BackupByDerbyFreezeTask extends AbstractTask
{
	public BackupByDerbyFreezeTask()
	{
		super( "Derby Freeze Backup" );
	}

	protected abstract PrintWriter getPrintWriter();

	protected abstract void closePrintWriter(PrintWriter w);

	protected abstract Connection getConnection() throws Exception;

	protected abstract void closeConnection(Connection c);

	protected abstract String getBackupDir();

	protected abstract String getFileName();

	protected abstract String getDataBaseLocation();
	
	Boolean isStopped = false;
	
	public int getKind()
	{
		return 2;
	}

	public void execute() throws Exception
	{
		// Connection, directory, name and writer are all obtained before backupDatabase runs,
		// which then owns closing the connection and writer.
		backupDatabase(this.getConnection(),this.getBackupDir(),this.getFileName(),this.getPrintWriter());
	}

	private void backupDatabase(Connection connection, String backupDir, String fileName, PrintWriter w) throws Exception
	{
		try
		{
			// Checked before freezing, so a missing location fails without touching the database.
			if (this.databaseLocation == null)
			{
				w.println("No databaseLocation for copy operation set");
				w.flush();
				throw new BackupException("No databaseLocation for copy operation set");
			}
			
			// A separator is added only when missing: /bak with db gives /bak/db on Unix, while a
			// directory already ending in a backslash is kept as is.
			if (!backupDir.endsWith("/") && !backupDir.endsWith("\\"))
				backupDir = backupDir+File.separator;
			
			String fileLocation = backupDir + fileName;
			
			//freeze database
			Statement s= connection.createStatement();
			s.executeUpdate( "CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()" );
			
			try
			{
				//copy files
				if (!this.isStop())
				{
					FileUtils utils = new FileUtils();
					utils.copySourceToTarget(this.getDatabaseLocation(), fileLocation);
				}
				else
				{
					w.println("Did not copy anything");
					w.flush();
				}
			}
			finally
			{
				//unfreeze again, also when the copy failed
				s.executeUpdate( "CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()" );
				
				s.close();
			}
			
			w.println("Backup to "+fileLocation);
			w.flush();	
		}
		catch (Exception e)
		{
			throw e;	
		}
		finally
		{
			this.closeConnection(connection);
			this.closePrintWriter(w);
		}
	}

	ICompression compress;

	private String databaseLocation;
	
	private Boolean compressBackup(String dataBaseLocation, String fileLocation, PrintWriter w) throws FileException
	{
		if (compress != null)
		{
			w.println("Compress "+ dataBaseLocation + " to "+ fileLocation + this.compress.getCompressionSuffix());
			compress.compressSourceToTarget(dataBaseLocation, fileLocation + this.compress.getCompressionSuffix());
			return true;
		}		
		return false;
	}	

	public void setCompress(ICompression compress)
	{
		this.compress = compress;
		
	}

	public String getDatabaseLocation()
	{
		return databaseLocation;
	}

	public void setDatabaseLocation(String databaselocation)
	{
		databaseLocation = databaselocation;
	}
}
