/*
 * Rebuilds a Catalog of tables, columns, indexes and foreign keys from the XML entries of a JAR
 * archive. readMeta passes every entry whose name ends in .xml to parse, which runs a SAX parser
 * with external entities and external DTD loading switched off and feeds its events to
 * RestoreHandler. The handler holds the open table, index and foreign key and the column under
 * construction, and on each closing tag attaches the finished object to its parent. While
 * readAllTables is false, the closing m element adds the current table and ends parsing of that
 * entry through a SAXException that parse swallows.
 */
package de.mibetix.catalog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class BackupCatalog
{

	// an XML catalog file holds all tables, a backup entry one
	boolean readAllTables = false;

	/**
	 * Starts an empty Catalog named dbName and fills it from the archive; the JarFile stays open,
	 * so the caller keeps ownership of it.
	 */
	public Catalog load(JarFile f, String dbName) throws IOException
	{
		Catalog c = new Catalog(dbName);
		this.readMeta(f, c);
		return c;
	}

	public Catalog load(File f, String name) throws IOException
	{
		try (JarFile jf = new JarFile(f)) {
			return this.load(jf, name);
		}
	}

	/**
	 * Every matching entry is parsed into the same Catalog, so tables from all XML entries
	 * accumulate in it; the suffix test ignores case, so A.XML matches too.
	 */
	private void readMeta(JarFile jarFile, Catalog c) throws IOException
	{
		Enumeration<JarEntry> e = jarFile.entries();
		while (e.hasMoreElements()) {
			JarEntry entry = e.nextElement();
			if (entry.getName().toLowerCase().endsWith(".xml")) { //$NON-NLS-1$
				parse(jarFile.getInputStream(entry), c);
			}
		}
	}

	/**
	 * Turns parser failures into IOException, except the handler's deliberate stop, which returns
	 * normally with the tables read so far.
	 */
	void parse(InputStream in, Catalog c) throws IOException
	{
		RestoreHandler handler = null;
		try {

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// keine externen Entities/DTDs laden
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			SAXParser saxParser = factory.newSAXParser();
			handler = new RestoreHandler(c);

			InputSource inputSource = new InputSource(in);
			saxParser.parse(inputSource, handler);

		} catch (SAXParseException e) {
			e.printStackTrace();
			// Prefixing with an empty string turns a null message into the text null instead of
			// passing null on.
			throw new IOException("" + e.getMessage());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new IOException("" + e.getMessage());
		} catch (SAXException e) {
			// endElement wraps its stop exception in a new SAXException, whose getMessage falls
			// back to the wrapped exception's message, so the text still ends with stop here;
			// String.valueOf keeps a null message from failing.
			if (!String.valueOf(e.getMessage()).endsWith("stop here")) { //$NON-NLS-1$
				e.printStackTrace();
				throw new IOException("" + e.getMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			// Any other exception is only printed; parse then returns normally and the catalog
			// keeps what was added before the failure.
			e.printStackTrace();
		}

	}

	// --- inner classes ---------------------------------------------

	private class RestoreHandler extends DefaultHandler
	{

		private Catalog catalog;

		/**
		 * Objects of the open t, f and i elements; null when none is open, which startElement uses
		 * to skip children that have no parent.
		 */
		private Table table;
		private ForeignKey foreignKey;
		private Index index;

		/**
		 * Column of the open d, fc or ic element, reset to null once endElement hands it to its
		 * parent.
		 */
		private TableColumn tableColumn;
		private ForeignKeyColumn foreignKeyColumn;
		private IndexColumn indexColumn;

		public RestoreHandler(Catalog catalog) throws SQLException
		{
			this.catalog = catalog;
		}

		/**
		 * Each closing tag adds the finished object to its parent and clears its slot; any
		 * failure, for example a null parent, is wrapped in a SAXException so the parse stops.
		 */
		public void endElement(String uri, String localname, String qname) throws SAXException
		{
			try {
				if (qname.equals("m")) { //$NON-NLS-1$
					this.catalog.addTable(this.table);
					// Throwing here aborts the parse after the first table; the catch below wraps
					// it and parse recognises the stop here message.
					if (!readAllTables)
						throw new SAXException("stop here"); //$NON-NLS-1$
				} else if (qname.equals("i")) { //$NON-NLS-1$
					// Clearing index lets the next i element start a new one, since startElement
					// ignores i while one is open.
					this.table.addIndex(this.index);
					this.index = null;
				} else if (qname.equals("f")) { //$NON-NLS-1$
					this.table.addForeignKey(this.foreignKey);
					this.foreignKey = null;
				} else if (qname.equals("t")) { //$NON-NLS-1$
					this.catalog.addTable(this.table);
					this.table = null;
				} else if (qname.equals("d")) { //$NON-NLS-1$
					this.table.addTableColumn(this.tableColumn);
					this.tableColumn = null;
				} else if (qname.equals("fc")) { //$NON-NLS-1$
					this.foreignKey.addForeignKeyColumn(this.foreignKeyColumn);
					this.foreignKeyColumn = null;
				} else if (qname.equals("ic")) { //$NON-NLS-1$
					this.index.addIndexColumn(this.indexColumn);
					this.indexColumn = null;
				}
			} catch (Exception e) {
				throw new SAXException(e);
			}

		}

		public void startElement(String uri, String localname, String qname, Attributes attributes)
				throws SAXException
		{

			if (qname.equals("t")) { //$NON-NLS-1$
				String tn = attributes.getValue("n"); //$NON-NLS-1$
				this.table = new Table(tn);

			} else if (qname.equals("i")) { //$NON-NLS-1$
				// A nested i while an index is open, or an i outside a table, is ignored.
				if (this.table != null && this.index == null) {
					boolean unique = false;
					String uniqueText = attributes.getValue("ui"); //$NON-NLS-1$
					// Only the value 1 marks a unique index; a missing ui, 0 or true gives false.
					if (uniqueText != null && uniqueText.equalsIgnoreCase("1")) { //$NON-NLS-1$
						unique = true;
					}
					this.index = new Index(this.table, attributes.getValue("n"), unique); //$NON-NLS-1$
				}

			} else if (qname.equals("f")) { //$NON-NLS-1$
				if (this.table != null && this.foreignKey == null) {
					try {
						this.foreignKey = new ForeignKey(this.table, attributes.getValue("n"), //$NON-NLS-1$ 
								attributes.getValue("ref")); //$NON-NLS-1$
					} catch (Exception e) {
						throw new SAXException(e);
					}
				}

			} else if (qname.equals("d")) { //$NON-NLS-1$
				if (this.table != null) {
					try {
						// The t attribute carries the type code and optional size, for example
						// 12(40), split by parseIntString.
						SqlType sqlType = parseIntString(attributes.getValue("t")); //$NON-NLS-1$
						String pk = attributes.getValue("pk"); //$NON-NLS-1$
						boolean isIdentity = false;
						String ident = attributes.getValue("ident"); //$NON-NLS-1$
						if (ident != null && ident.equalsIgnoreCase("1")) { //$NON-NLS-1$
							isIdentity = true;
						}
						// Only pk equal to 1 creates a primary key column, which reads no nn
						// attribute; any other pk value assigns no column here.
						if (pk != null) {
							if (pk.equalsIgnoreCase("1")) { //$NON-NLS-1$
								this.tableColumn = new PrimaryKeyColumn(attributes.getValue("n"), //$NON-NLS-1$
										sqlType, isIdentity);
							}
						} else {
							boolean nulls = true;
							String nn = attributes.getValue("nn"); //$NON-NLS-1$
							if (nn != null && nn.equalsIgnoreCase("1")) { //$NON-NLS-1$
								nulls = false;
							}
							this.tableColumn = new TableColumn(attributes.getValue("n"), //$NON-NLS-1$
									sqlType, nulls, isIdentity);
						}
					} catch (Exception e) {
						throw new SAXException(e);
					}
				}

			}

			else if (qname.equals("fc")) { //$NON-NLS-1$
				if (this.foreignKey != null) {
					this.foreignKeyColumn = new ForeignKeyColumn(attributes.getValue("n"), //$NON-NLS-1$
							attributes.getValue("ref")); //$NON-NLS-1$
				}

			} else if (qname.equals("ic")) { //$NON-NLS-1$
				if (this.index != null) {
					boolean desc = false;
					String sortText = attributes.getValue("sort"); //$NON-NLS-1$
					// A sort value of desc in any case makes a descending index column; any other
					// or missing value keeps it ascending.
					if (sortText != null && sortText.equalsIgnoreCase("desc")) { //$NON-NLS-1$
						desc = true;
					}
					this.indexColumn = new IndexColumn(attributes.getValue("n"), desc); //$NON-NLS-1$
				}
			}

		}

		/**
		 * Splits type, type(length) or type(length,precision) into an SqlType, with 0 for missing
		 * parts; for 3(10,2) detailsStart is 1 and comma 4, giving type 3, length 10 and precision
		 * 2. The last character is taken as the closing parenthesis without checking. A null text
		 * or a non-numeric part throws, which startElement wraps in a SAXException.
		 */
		private SqlType parseIntString(String typeText) throws Exception
		{
			SqlType sqlType = null;
			int type, length = 0, precision = 0;
			int detailsStart = typeText.indexOf("("); //$NON-NLS-1$

			if (detailsStart == -1) {
				type = Integer.valueOf(typeText).intValue();
			} else {
				// hat Details: "(12,10)" oder "(12)"
				int comma = typeText.indexOf(","); //$NON-NLS-1$
				type = Integer.valueOf(typeText.substring(0, detailsStart)).intValue();
				if (comma == -1) {
					length = Integer
							.valueOf(
									typeText.substring(detailsStart + 1, typeText.length() - 1))
							.intValue();
				} else {
					length = Integer.valueOf(typeText.substring(detailsStart + 1, comma)).intValue();
					precision = Integer.valueOf(typeText.substring(comma + 1, typeText.length() - 1))
							.intValue();
				}
			}

			sqlType = new SqlType(type, length, precision);

			return sqlType;

		}

	}

}
