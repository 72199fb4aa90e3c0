package de.taldatec.utils;

/**
 * Wraps the IOException of a file operation and keeps it as the cause.
 */
public class FileException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FileException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
