/*
 * Writes XML text to either a PrintWriter or a PrintStream, whichever the constructor received;
 * every output method checks the stream first and otherwise uses the writer. quoteString escapes
 * markup characters and line breaks, and the tag and attribute helpers print escaped content,
 * skipping null or blank values except in printAttribute2.
 */
package de.taldatec.utils;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class XMLPrintWriter2
{

	/**
	 * Each constructor sets one of these; the other stays null.
	 */
	private PrintWriter out = null;
	private PrintStream ps = null;

	public XMLPrintWriter2(PrintWriter out)
	{
		this.out = out;
	}

	public XMLPrintWriter2(PrintStream ps)
	{
		this.ps = ps;
	}

	public void print(String s) throws IOException
	{
		if (this.ps != null)
		{
			this.ps.print(s);
		}
		else
		{
			this.out.print(s);
		}
	}

	public void println(String s) throws IOException
	{
		if (this.ps != null)
		{
			this.ps.println(s);
		}
		else
		{
			this.out.println(s);
		}
	}

	
	/**
	 * Escapes only when needed: the input is copied to a StringBuffer at the first special
	 * character, so a string without one is returned as is; a<b&c becomes a&lt;b&amp;c.
	 */
	public static String quoteString(String s)
	{
		if (s == null)
		{
			return null;
		}
		StringBuffer result = null;
		int max = s.length();
		int delta = 0;
		for (int i = 0; i < max; i++)
		{
			char c = s.charAt(i);
			String replacement = null;
			if (c == '&')
			{
				replacement = "&amp;";
			}
			else if (c == '<')
			{
				replacement = "&lt;";
			}
			else if (c == '\r')
			{
				// Line breaks become character references so they survive attribute value
				// normalization, which would turn raw CR and LF into spaces.
				replacement = "&#13;";
			}
			else if (c == '\n')
			{
				replacement = "&#10;";
			}
			else if (c == '>')
			{
				replacement = "&gt;";
			}
			else if (c == '"')
			{
				replacement = "&quot;";
			}
			else if (c == '\'')
			{
				replacement = "&apos;";
			}

			if (replacement != null)
			{
				if (result == null)
				{
					result = new StringBuffer(s);
				}
				result.replace(i + delta, i + delta + 1, replacement);
				// delta is the growth so far; in a<b&c the < adds 3, so the & at original index 3
				// is replaced at index 6 of the buffer.
				delta += (replacement.length() - 1);
			}
		}
		if (result == null)
		{
			return s;
		}
		return result.toString();
	}

	public void printQuoted(String s) throws IOException
	{
		if (s == null)
		{
			return;
		}
		this.print(quoteString(s));
	}

	public void printTagQuoted(String tag, String content) throws IOException
	{
		if (content != null)
		{
			this.print("<" + tag + ">"); //$NON-NLS-1$ //$NON-NLS-2$
			this.printQuoted(content);
			this.println("</" + tag + ">"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void printAttribute(String key, Object value) throws IOException
	{
		if (value != null)
		{
			// A blank value writes no attribute at all, so a reader gets null for it rather than
			// an empty string; printAttribute2 writes key="" instead.
			if (value.toString().trim().equals("")) //$NON-NLS-1$
			{
				return;
			}
			this.print(" " + key + "=\""); //$NON-NLS-1$ //$NON-NLS-2$
			this.printQuoted(value.toString());
			this.print("\""); //$NON-NLS-1$
		}
	}

	public void printAttribute2(String key, Object value) throws IOException
	{
		this.print(" " + key + "=\""); //$NON-NLS-1$ //$NON-NLS-2$
		this.printQuoted(value == null ? "" : value.toString()); //$NON-NLS-1$
		this.print("\""); //$NON-NLS-1$
	}


	public void flush()
	{
		if (this.ps != null)
		{
			this.ps.flush();
		}
		else
		{
			this.out.flush();
		}
	}
	
	public void close()
	{
		if (this.ps != null)
		{
			this.ps.flush();
			this.ps.close();
		}
		else
		{
			this.out.flush();
			this.out.close();
		}
	}

}
