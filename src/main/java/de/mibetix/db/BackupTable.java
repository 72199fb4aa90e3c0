package de.mibetix.db;

import de.mibetix.catalog.ForeignKey;
import de.mibetix.catalog.ForeignKeyColumn;
import de.mibetix.catalog.IBackupWriter;
import de.mibetix.catalog.Index;
import de.mibetix.catalog.IndexColumn;
import de.mibetix.catalog.PrimaryKeyColumn;
import de.mibetix.catalog.SqlType;
import de.mibetix.catalog.Table;
import de.mibetix.catalog.TableColumn;
import de.taldatec.utils.XMLPrintWriter2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * writes a table as BackupCatalog and RestoreByXMLStructure read it:
 * &lt;t n&gt;&lt;m&gt; columns, foreign keys, indices &lt;/m&gt; rows &lt;/t&gt;; in a
 * jar each table is an entry of its own
 */
public class BackupTable implements IBackupWriter
{

	private String name;
	private XMLPrintWriter2 xw;
	private OutputStream out;
	private PrintWriter w;

	public BackupTable(String name, XMLPrintWriter2 xw, OutputStream out, PrintWriter w) throws IOException
	{
		this.name = name;
		this.xw = xw;
		this.out = out;
		this.w = w;
		if (out instanceof ZipOutputStream) {
			((ZipOutputStream) out).putNextEntry(new ZipEntry(name + ".xml")); //$NON-NLS-1$
		}
	}

	public void writeMetadata(ResultSetMetaData md) throws SQLException, IOException
	{
		this.startTable(this.name);
		for (int i = 1; i <= md.getColumnCount(); i++) {
			this.writeColumn(md.getColumnName(i), new SqlType(md.getColumnType(i), md.getPrecision(i), md.getScale(i)),
					false, md.isNullable(i) == ResultSetMetaData.columnNoNulls, md.isAutoIncrement(i));
		}
		this.xw.println("</m>"); //$NON-NLS-1$
	}

	public void writeTableMetadata(Table table) throws SQLException, IOException
	{
		this.startTable(table.getName());
		for (TableColumn tc : table.getTableColumns().values()) {
			this.writeColumn(tc.getName(), tc.getSqlType(), tc instanceof PrimaryKeyColumn, !tc.isNullable(),
					tc.isIdentity());
		}
		for (ForeignKey fk : table.getForeignKeys().values()) {
			this.xw.print("<f"); //$NON-NLS-1$
			this.xw.printAttribute("n", fk.getName()); //$NON-NLS-1$
			this.xw.printAttribute("ref", fk.getRefName()); //$NON-NLS-1$
			this.xw.println(">"); //$NON-NLS-1$
			for (ForeignKeyColumn fkc : fk.getForeignKeyColumns().values()) {
				this.xw.print("<fc"); //$NON-NLS-1$
				this.xw.printAttribute("n", fkc.getName()); //$NON-NLS-1$
				this.xw.printAttribute("ref", fkc.getReferencedName()); //$NON-NLS-1$
				this.xw.println("/>"); //$NON-NLS-1$
			}
			this.xw.println("</f>"); //$NON-NLS-1$
		}
		for (Index ix : table.getIndices().values()) {
			this.xw.print("<i"); //$NON-NLS-1$
			this.xw.printAttribute("n", ix.getName()); //$NON-NLS-1$
			this.xw.printAttribute("ui", ix.isUnique() ? "1" : null); //$NON-NLS-1$ //$NON-NLS-2$
			this.xw.println(">"); //$NON-NLS-1$
			for (IndexColumn ic : ix.getIndexColumns().values()) {
				this.xw.print("<ic"); //$NON-NLS-1$
				this.xw.printAttribute("n", ic.getName()); //$NON-NLS-1$
				this.xw.printAttribute("sort", ic.isDesc() ? "desc" : "asc"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				this.xw.println("/>"); //$NON-NLS-1$
			}
			this.xw.println("</i>"); //$NON-NLS-1$
		}
		this.xw.println("</m>"); //$NON-NLS-1$
	}

	private void startTable(String tableName) throws IOException
	{
		this.xw.print("<t"); //$NON-NLS-1$
		this.xw.printAttribute("n", tableName); //$NON-NLS-1$
		this.xw.println(">"); //$NON-NLS-1$
		this.xw.println("<m>"); //$NON-NLS-1$
	}

	private void writeColumn(String columnName, SqlType sqlType, boolean pk, boolean notNull, boolean identity)
			throws IOException
	{
		this.xw.print("<d"); //$NON-NLS-1$
		this.xw.printAttribute("n", columnName); //$NON-NLS-1$
		this.xw.printAttribute("t", sqlType.toCompareString()); //$NON-NLS-1$
		this.xw.printAttribute("pk", pk ? "1" : null); //$NON-NLS-1$ //$NON-NLS-2$
		this.xw.printAttribute("nn", notNull ? "1" : null); //$NON-NLS-1$ //$NON-NLS-2$
		this.xw.printAttribute("ident", identity ? "1" : null); //$NON-NLS-1$ //$NON-NLS-2$
		this.xw.println("/>"); //$NON-NLS-1$
	}

	/**
	 * a row: &lt;r&gt; with &lt;v&gt;value&lt;/v&gt; per column, &lt;n/&gt; for NULL
	 */
	public void writeRow(ResultSet rs) throws SQLException, IOException
	{
		this.xw.print("<r>"); //$NON-NLS-1$
		int count = rs.getMetaData().getColumnCount();
		for (int i = 1; i <= count; i++) {
			String value = rs.getString(i);
			if (value == null) {
				this.xw.print("<n/>"); //$NON-NLS-1$
			} else {
				this.xw.print("<v>"); //$NON-NLS-1$
				this.xw.printQuoted(value);
				this.xw.print("</v>"); //$NON-NLS-1$
			}
		}
		this.xw.println("</r>"); //$NON-NLS-1$
	}

	/**
	 * ends the table and its jar entry
	 */
	public void closeEntry() throws IOException
	{
		this.xw.println("</t>"); //$NON-NLS-1$
		this.xw.flush();
		if (this.out instanceof ZipOutputStream) {
			((ZipOutputStream) this.out).closeEntry();
		}
	}

}
