/*
 * Copies source to target unchanged with FileUtils and reports an empty suffix, so target names
 * stay as given; copy failures are printed and rethrown.
 */
package de.taldatec.utils;

public class NoCompress implements ICompression
{
	
	public NoCompress()
	{
		super();
	}
	
	public String getCompressionSuffix()
	{
		return "";
	}

	public void compressSourceToTarget(String source, String target) throws FileException
	{
		FileUtils fileUtils = new FileUtils();
		try
		{
			fileUtils.copySourceToTarget(source, target);
		}
		catch (FileException e)
		{
			e.printStackTrace();
			throw e;
		}
	}

}
