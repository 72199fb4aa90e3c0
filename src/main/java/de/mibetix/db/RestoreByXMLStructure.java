package de.mibetix.db;

import de.mibetix.catalog.Catalog;
import de.mibetix.catalog.IRestoreWriter;
import de.mibetix.catalog.Table;
import de.mibetix.catalog.TableColumn;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * imports the rows of a backup jar, as BackupTable writes it, into the tables
 * of a catalog
 */
public class RestoreByXMLStructure
{

	private String backUpDirectory;
	private String fileName;
	private Connection connection;
	private Catalog catalog;
	private Boolean stopOnError = false;
	private Hashtable<String, Object> keyReplacements = new Hashtable<String, Object>();

	public void executeImmediately(PrintWriter w) throws Exception
	{
		String name = this.fileName.toLowerCase().endsWith(".jar") ? this.fileName : this.fileName + ".jar"; //$NON-NLS-1$ //$NON-NLS-2$
		try (JarFile jarFile = new JarFile(new File(this.backUpDirectory, name))) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements()) {
				JarEntry entry = e.nextElement();
				if (entry.getName().toLowerCase().endsWith(".xml")) { //$NON-NLS-1$
					RowHandler handler = new RowHandler(w);
					try (InputStream in = jarFile.getInputStream(entry)) {
						SAXParser saxParser = factory.newSAXParser();
						saxParser.parse(in, handler);
					} catch (SAXException ex) {
						if (!"skip".equals(ex.getMessage())) { //$NON-NLS-1$
							throw ex;
						}
					} finally {
						// also when a row or the XML ends the table early
						if (handler.writer != null) {
							handler.writer.close();
						}
					}
				}
			}
		} finally {
			if (!this.connection.getAutoCommit()) {
				this.connection.commit();
			}
			w.flush();
		}
	}

	private Object convert(TableColumn tc, String value)
	{
		if (tc == null || value == null) {
			return value;
		}
		// the Java types that Table.RestoreWriter takes
		switch (tc.getSqlType().getType()) {
		case Types.TINYINT:
			return Byte.valueOf(value);
		case Types.SMALLINT:
			return Short.valueOf(value);
		case Types.INTEGER:
			return Integer.valueOf(value);
		case Types.BIGINT:
			return Long.valueOf(value);
		case Types.DOUBLE:
			return Double.valueOf(value);
		default:
			return value;
		}
	}

	// --- inner classes ---------------------------------------------

	private class RowHandler extends DefaultHandler
	{

		private PrintWriter w;
		private Table table;
		private IRestoreWriter writer;
		private LinkedHashMap<String, Integer> fieldNames = new LinkedHashMap<String, Integer>();
		private LinkedHashMap<Integer, String> row = new LinkedHashMap<Integer, String>();
		private StringBuilder text;
		private int rowCount = 0;
		private int errorCount = 0;

		public RowHandler(PrintWriter w)
		{
			this.w = w;
		}

		public void startElement(String uri, String localname, String qname, Attributes attributes)
				throws SAXException
		{
			if (qname.equals("t")) { //$NON-NLS-1$
				String tn = attributes.getValue("n"); //$NON-NLS-1$
				this.table = RestoreByXMLStructure.this.catalog.getTable(tn);
				if (this.table == null) {
					this.w.println("Table " + tn + " not in catalog, skipped"); //$NON-NLS-1$ //$NON-NLS-2$
					throw new SAXException("skip"); //$NON-NLS-1$
				}
			} else if (qname.equals("d")) { //$NON-NLS-1$
				this.fieldNames.put(attributes.getValue("n"), this.fieldNames.size() + 1); //$NON-NLS-1$
			} else if (qname.equals("r")) { //$NON-NLS-1$
				this.row.clear();
			} else if (qname.equals("v")) { //$NON-NLS-1$
				this.text = new StringBuilder();
			} else if (qname.equals("n")) { //$NON-NLS-1$
				this.row.put(this.row.size() + 1, null);
			}
		}

		public void characters(char[] ch, int start, int length)
		{
			if (this.text != null) {
				this.text.append(ch, start, length);
			}
		}

		public void endElement(String uri, String localname, String qname) throws SAXException
		{
			try {
				if (qname.equals("m")) { //$NON-NLS-1$
					this.writer = this.table.getRestoreWriter();
					this.writer.prepare(RestoreByXMLStructure.this.connection);
				} else if (qname.equals("v")) { //$NON-NLS-1$
					this.row.put(this.row.size() + 1, this.text.toString());
					this.text = null;
				} else if (qname.equals("r")) { //$NON-NLS-1$
					this.writeRow();
				} else if (qname.equals("t")) { //$NON-NLS-1$
					this.writer.close();
					if (!RestoreByXMLStructure.this.connection.getAutoCommit()) {
						RestoreByXMLStructure.this.connection.commit();
					}
					this.w.println("Table " + this.table.getName() + ": " + this.rowCount + " rows" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ (this.errorCount > 0 ? ", " + this.errorCount + " failed" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					this.w.flush();
				}
			} catch (SAXException e) {
				throw e;
			} catch (Exception e) {
				throw new SAXException(e);
			}
		}

		private void writeRow() throws Exception
		{
			for (String key : RestoreByXMLStructure.this.keyReplacements.keySet()) {
				for (String fieldName : this.fieldNames.keySet()) {
					if (fieldName.equalsIgnoreCase(key)) {
						this.row.put(this.fieldNames.get(fieldName), String.valueOf(RestoreByXMLStructure.this.keyReplacements.get(key)));
					}
				}
			}
			try {
				LinkedHashMap<Integer, Object> values = new LinkedHashMap<Integer, Object>();
				for (String fieldName : this.fieldNames.keySet()) {
					Integer pos = this.fieldNames.get(fieldName);
					values.put(pos, convert(this.table.getTableColumn(fieldName), this.row.get(pos)));
				}
				this.writer.writeRow(this.fieldNames, values);
				this.rowCount++;
			} catch (Exception e) {
				this.errorCount++;
				String msg = "Table " + this.table.getName() + " row " + (this.rowCount + this.errorCount) + ": " + e.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (RestoreByXMLStructure.this.stopOnError) {
					this.w.println("Import stopped at " + msg); //$NON-NLS-1$
					this.w.flush();
					throw new Exception("Import stopped at " + msg, e); //$NON-NLS-1$
				}
				this.w.println("Error in " + msg); //$NON-NLS-1$
			}
		}

	}

	public void setBackUpDirectory(String backUpDirectory)
	{
		this.backUpDirectory = backUpDirectory;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public void setCatalog(Catalog catalog)
	{
		this.catalog = catalog;
	}

	public void setStopOnError(Boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}

	public void setKeyReplacements(Hashtable<String, Object> keyReplacements)
	{
		this.keyReplacements = keyReplacements;
	}

}
