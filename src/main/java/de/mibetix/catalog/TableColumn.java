/*
 * Describes one table column: its name (held by AbstractColumn), SQL type, nullability, an
 * identity flag and free-form rendering hints. It renders its own fragment of CREATE TABLE for a
 * given dialect. It also produces a hash over name, the type's compare string and nullability,
 * which Table uses to detect changed columns.
 */
package de.mibetix.catalog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Vector;

public class TableColumn extends AbstractColumn {

    private static final long serialVersionUID = 1L;
    private boolean nullable;
    private SqlType sqlType;

    private String renderingHints;

    /**
     * Only affects DDL for the MSSQL dialect; it is not part of the hash.
     */
    private boolean isIdentity;

    public boolean isIdentity() {
        return this.isIdentity;
    }

    public void setIdentity(boolean isIdentity) {
        this.isIdentity = isIdentity;
    }

    public TableColumn(String name, SqlType sqlType, boolean nullable,
        boolean isIdentity) {
        super(name);
        this.sqlType = sqlType;
        setNullable(nullable);
        setIdentity(isIdentity);
    }

    public TableColumn(String name, SqlType sqlType, boolean nullable) {
        super(name);
        this.sqlType = sqlType;
        setNullable(nullable);
        setIdentity(false);
    }

    /**
     * sqlType stays null here, and identity keeps its default of false.
     */
    public TableColumn(String name) {
        super(name);
        setNullable(true);
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    /**
     * Always renders the type in the MSSQL dialect, whichever dialect is used elsewhere.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<column name=\"" + getName() + "\" sqlType=\""
            + getSqlType().toSqlString(Catalog.MSSQL) + "\"/>\n");
        return buf.toString();
    }

    /**
     * Example: a non-nullable identity column id whose type renders as INT under MSSQL gives "id
     * INT NOT NULL  IDENTITY " with the spaces as written; other dialects omit the identity
     * marker.
     */
    public String getDDLCreate(int dialect) {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getName() + " " + getSqlType().toSqlString(dialect)
            + (nullable ? "" : " NOT NULL "));
        if (dialect == Catalog.MSSQL) {
            buf.append(this.isIdentity ? " IDENTITY " : "");
        }
        return buf.toString();
    }

    /**
     * Identity and rendering hints are left out of the hashed string, so a change to only those
     * does not make two columns differ.
     */
    @Override
    public String getHash() throws InvalidKeyException, SignatureException,
        NoSuchAlgorithmException, UnsupportedEncodingException {
        return CatalogUtils.getHash(this.getName() + "." + this.sqlType.toCompareString() + "." + this.nullable);
    }

    /**
     * Returns true when the columns differ, after printing both sides to stderr. Returns false
     * when they match or when hashing throws.
     */
    public boolean compare(TableColumn other) {
        try {
            if (!getHash().equals(other.getHash())) {
                System.err
                    .println("   TableColumnA : " + this.getName() + " Type " + this.sqlType.toCompareString() + "." + this.nullable);
                System.err
                    .println("   TableColumnB : " + other.getName() + " Type " + other.getSqlType().toCompareString() + "." + other.nullable);
                return true;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same hash test as compare(TableColumn) but appends one description to ddls instead
     * of printing. table is used only for its name in that message.
     */
    public boolean compare(Table table, TableColumn tableColumnTemplate,
        Vector<String> ddls) {
        try {
            if (!this.getHash().equals(tableColumnTemplate.getHash())) {
                ddls.add(this.getName() +
                    "Table " + table.getName() + " +  Type " + this.sqlType.toCompareString() + "."
                    + this.nullable + " != " + tableColumnTemplate.getName() + " Type "
                    + tableColumnTemplate.getSqlType().toCompareString()
                    + "."
                    + tableColumnTemplate.nullable);
                return true;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getRenderingHints() {
        return this.renderingHints;
    }

    public void setRenderingHints(String renderingHints) {
        this.renderingHints = renderingHints;
    }
}
