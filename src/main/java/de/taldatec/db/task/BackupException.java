package de.taldatec.db.task;

/**
 * Checked exception for a backup that cannot start, for example when no database location is set.
 */
public class BackupException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BackupException(String message)
	{
		super(message);
	}
}
