/*
 * Writes a source location to a target; getCompressionSuffix gives the extension callers append to
 * target names.
 */
package de.taldatec.utils;

public interface ICompression
{
			String getCompressionSuffix();

	void compressSourceToTarget(String dataBaseLocation, String filename) throws FileException;

}
