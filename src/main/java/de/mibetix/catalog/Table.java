/*
 * Holds one table's schema in the catalog: its columns, foreign keys, indices, constants, a
 * replication value and the foreign keys that other tables point at it with. Each of these is kept
 * in an insertion-ordered map keyed by name. Column order drives everything generated from the
 * table: the CREATE TABLE text, the INSERT used to restore rows, and the string hashed for
 * comparison. Backups read every row with SELECT * and pass them to an IBackupWriter. Restores go
 * through an inner writer that must be prepared on a connection, fed rows and then closed.
 * Comparison first matches whole-table hashes and walks columns and foreign keys only when those
 * hashes differ.
 */
package de.mibetix.catalog;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * Foreign keys declared on this table, by key name; addForeignKey refuses a second key with a
     * name already present.
     */
    private LinkedHashMap<String, ForeignKey> foreignKeys = new LinkedHashMap<String, ForeignKey>();
    /**
     * Indices of this table by index name; addIndex refuses a name already present.
     */
    private LinkedHashMap<String, Index> indices = new LinkedHashMap<String, Index>();
    /**
     * Columns by name in the order added; this order fixes column order in CREATE TABLE, in the
     * restore INSERT and in getHash, so adding the same columns in another order changes all
     * three.
     */
    private LinkedHashMap<String, TableColumn> tableColumns = new LinkedHashMap<String, TableColumn>();

    // childtable -> { name FK, ... }
    private LinkedHashMap<String, LinkedHashMap<String, ForeignKey>> childRefs = new LinkedHashMap<String, LinkedHashMap<String, ForeignKey>>();
    /**
     * Name to value pairs from addConstant; a repeated name replaces the earlier value, unlike the
     * add methods for columns, keys and indices, which throw.
     */
    private LinkedHashMap<String, String> constants = new LinkedHashMap<String, String>();

    /**
     * Kept only for callers through the getter and setter; no method in this class reads it.
     */
    private String replication;

    public Table(String name) {
        setName(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the first definition of a name: a second column with the same name throws a plain
     * Exception naming the table and column. The same object is returned so the caller can keep
     * using it.
     */
    public TableColumn addTableColumn(TableColumn tableColumn) throws Exception {
        if (tableColumns.get(tableColumn.getName()) != null) {
            throw new Exception("table " + this.getName()
                + " column already specified: " + tableColumn.getName());
        }
        tableColumns.put(tableColumn.getName(), tableColumn);
        return tableColumn;
    }

    /**
     * The duplicate message takes the table name from the key itself rather than from this table.
     */
    public ForeignKey addForeignKey(ForeignKey foreignKey) throws Exception {
        if (foreignKeys.get(foreignKey.getName()) != null) {
            throw new Exception("table " + foreignKey.getTable().getName()
                + " duplicate foreign key " + foreignKey.getName());
        }
        foreignKeys.put(foreignKey.getName(), foreignKey);
        return foreignKey;
    }

    /**
     * A second index with the same name throws and leaves the first in place.
     */
    public Index addIndex(Index index) throws Exception {
        if (indices.get(index.getName()) != null) {
            throw new Exception("table " + this.getName()
                + " duplicate index " + index.getName());
        }
        indices.put(index.getName(), index);
        return index;
    }

    /**
     * checks if table columns are valid and put foreign key into childRef of *
     * this.
     * 
     * @param foreignKey
     * @throws Exception
     */
    public void addChildRef(ForeignKey foreignKey) throws Exception {
        // Runs on the referenced (parent) table. Every column the key points at must exist here
        // and be a PrimaryKeyColumn, otherwise an Exception is thrown before anything is stored,
        // so a rejected key leaves childRefs unchanged.
        Iterator<String> tableColumnsIterator = foreignKey.getForeignKeyColumns().keySet().iterator();
        while (tableColumnsIterator.hasNext()) {
            String tcn = tableColumnsIterator.next();
            ForeignKeyColumn fkc = foreignKey.getForeignKeyColumns().get(tcn);
            // The lookup uses the referenced column name, not the map key of the foreign key
            // column.
            TableColumn tc = this.tableColumns.get(fkc.getReferencedName());
            if (tc == null) {
                throw new Exception("table " + foreignKey.getTable().getName()
                    + " foreign key " + name + ": invalid column: "
                    + foreignKey.getRefTable().getName() + "."
                    + fkc.getReferencedName());
            }
            if (!(tc instanceof PrimaryKeyColumn)) {
                throw new Exception("table " + foreignKey.getTable().getName()
                    + " foreign key " + name + ": not a primary key member: "
                    + foreignKey.getRefTable().getName() + "."
                    + fkc.getReferencedName());
            }
        }
        // Entries are grouped under the child table's name so several keys from one child sit
        // together; a key with the same name from the same child replaces the earlier one.
        LinkedHashMap<String, ForeignKey> fks = this.childRefs.get(foreignKey.getTable().getName());
        if (fks == null) {
            fks = new LinkedHashMap<String, ForeignKey>();
            this.childRefs.put(foreignKey.getTable().getName(), fks);
        }
        fks.put(foreignKey.getName(), foreignKey);
    }

    /**
     * Delegates to each foreign key in declaration order; an exception from one key ends the loop,
     * and later keys are not visited.
     */
    public void solveReferences(Catalog catalog) throws Exception {
        Iterator<String> foreignKeyIterator = getForeignKeys().keySet().iterator();
        while (foreignKeyIterator.hasNext()) {
            String fkn = foreignKeyIterator.next();
            ForeignKey fk = getForeignKeys().get(fkn);
            fk.solveReferences(catalog);
        }
    }

    public LinkedHashMap<String, ForeignKey> getForeignKeys() {
        return foreignKeys;
    }

    /**
     * Emits an XML-like fragment of the columns only, one per line from each column's toString;
     * foreign keys, indices and constants are left out.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("<table name=\"" + name + "\">\n");
        Iterator<String> cit = tableColumns.keySet().iterator();
        while (cit.hasNext()) {
            String tcn = cit.next();
            TableColumn tc = tableColumns.get(tcn);
            buf.append(tc);
        }
        buf.append("</table>\n");
        return buf.toString();
    }

    public TableColumn getTableColumn(String name) {
        return tableColumns.get(name);
    }

    /**
     * Builds CREATE TABLE with one line per column from TableColumn.getDDLCreate, then a PRIMARY
     * KEY clause naming every PrimaryKeyColumn in column order. Example: columns id and tenant
     * (both key columns) and label give three column lines followed by PRIMARY KEY (id, tenant).
     * Both separators start empty, so the first entry gets no leading comma; with no key columns
     * the clause is omitted.
     */
    public String getDDLCreate(int dialect) {
        boolean hasPKColumn = false;
        StringBuffer buf = new StringBuffer();
        StringBuffer pk = new StringBuffer();
        String sep = "";
        String pkSep = "";
        buf.append("CREATE TABLE " + name + " (\r\n");

        Iterator<String> tableColumnsIterator = tableColumns.keySet().iterator();
        while (tableColumnsIterator.hasNext()) {
            String tcn = tableColumnsIterator.next();
            TableColumn tc = tableColumns.get(tcn);
            if (tc instanceof PrimaryKeyColumn) {
                pk.append(pkSep + tc.getName());
                pkSep = ", ";
                hasPKColumn = true;
            }
            buf.append(sep + tc.getDDLCreate(dialect));
            sep = ",\r\n";
        }

        // sep is already ",\r\n" here whenever a key column exists, so the clause is joined to the
        // last column line by a comma.
        if (hasPKColumn) {
            buf.append(sep + "PRIMARY KEY (" + pk.toString() + ")");
        }
        buf.append("\r\n)");
        return buf.toString();
    }

    public LinkedHashMap<String, Index> getIndices() {
        return indices;
    }

    /**
     * The dialect argument is not used; every dialect gets the same statement.
     */
    public String getDDLDrop(int dialect) {
        return "DROP TABLE " + name;
    }

    /**
     * Streams every row through the writer after the driver's result-set metadata; logWriter is
     * not used. Try-with-resources closes the result set and statement even when the writer
     * throws.
     */
    public void backup(Connection connection, IBackupWriter writer,
        PrintWriter logWriter) throws SQLException, IOException {
        String sql = "SELECT * FROM " + name;
        try (Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(sql);) {
            writer.writeMetadata(rs.getMetaData());
            while (rs.next()) {
                writer.writeRow(rs);
            }
        }
    }

    /**
     * Same as backup, but the header comes from this catalog definition via writeTableMetadata
     * rather than from the database's metadata, so the writer sees the declared columns instead of
     * what SELECT * returned.
     */
    public void backupTableWithMeta(Connection connection,
        IBackupWriter writer, PrintWriter logWriter) throws SQLException,
        IOException {
        String sql = "SELECT * FROM " + name;
        try (Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery(sql);) {
            writer.writeTableMetadata(this);
            while (rs.next()) {
                writer.writeRow(rs);
            }
        }
    }

    /**
     * Writes only the catalog header and touches no database; connection and logWriter are unused.
     */
    public void writeTableMetadata(Connection connection,
        IBackupWriter writer, PrintWriter logWriter) throws SQLException,
        IOException {
        writer.writeTableMetadata(this);
    }

    /**
     * Inner class, so it reads the enclosing table's name and columns directly. Call prepare once,
     * then writeRow for each row, then close; ps stays null until prepare has run.
     */
    private class RestoreWriter implements IRestoreWriter {
        private PreparedStatement ps = null;

        /**
         * Builds INSERT INTO name (a,b,c) VALUES (?,?,?) with one placeholder per column in map
         * order. Placeholder p therefore matches the p-th column that writeRow walks.
         */
        public void prepare(Connection connection) throws SQLException {
            StringBuffer buf = new StringBuffer();
            StringBuffer cols = new StringBuffer();
            StringBuffer vars = new StringBuffer();
            String sep = "";
            buf.append("INSERT INTO " + name + " (");

            Iterator<String> tableColumnsIterator = tableColumns.keySet().iterator();
            while (tableColumnsIterator.hasNext()) {
                String tcn = tableColumnsIterator.next();
                TableColumn tc = tableColumns.get(tcn);
                cols.append(sep + tc.getName());
                vars.append(sep + "?");
                sep = ",";
            }

            buf.append(cols);
            buf.append(") VALUES (");
            buf.append(vars);
            buf.append(")");

            ps = connection.prepareStatement(buf.toString());
        }

        /**
         * fieldNames maps a column name in the backup to a position, and values maps that position
         * to the value. Each table column is looked up by name, so a column missing from the
         * backup and a null value are both bound as SQL NULL of the column's declared type. Each
         * call executes one insert.
         */
        public void writeRow(LinkedHashMap<String, Integer> fieldNames,
            LinkedHashMap<Integer, Object> values) throws SQLException,
            IOException {
            // JDBC parameter indexes start at 1 and advance exactly once per column in every
            // branch, keeping them aligned with the placeholder order from prepare.
            int p = 1;
            Iterator<String> tableColumnsIterator = tableColumns.keySet().iterator();
            while (tableColumnsIterator.hasNext()) {
                String tcn = tableColumnsIterator.next();
                TableColumn tc = tableColumns.get(tcn);
                Integer pos = fieldNames.get(tc.getName());
                Object value = null;
                if (pos != null) {
                    value = values.get(pos);
                }
                if (value == null) {
                    ps.setNull(p++, tc.getSqlType().getType());
                } else {
                    // derive the SQL type from the Java type of the value
                    int jType = Types.VARCHAR;
                    // Values of any class not tested here, such as String or BigDecimal, keep the
                    // VARCHAR default.
                    if (value instanceof Integer) {
                        jType = Types.INTEGER;
                    } else if (value instanceof Long) {
                        jType = Types.BIGINT;
                    } else if (value instanceof Integer) {
                        jType = Types.INTEGER;
                    } else if (value instanceof Short) {
                        jType = Types.SMALLINT;
                    } else if (value instanceof Byte) {
                        jType = Types.TINYINT;
                    } else if (value instanceof Boolean) {
                        jType = Types.BOOLEAN;
                    } else if (value instanceof Double) {
                        jType = Types.DOUBLE;
                    }

                    // The declared column type picks the setter. A typed setter is used only when
                    // the value's Java class matches that type; otherwise setObject leaves
                    // conversion to the driver. Example: a BIGINT column given an Integer value
                    // gets jType INTEGER, so it goes through setObject instead of a Long cast.
                    switch (tc.getSqlType().getType()) {
                    case Types.TINYINT:
                        switch (jType) {
                        case Types.TINYINT:
                            // The Byte is unboxed and widened to int for setInt.
                            ps.setInt(p++, (Byte) value);
                            break;
                        default:
                            ps.setObject(p++, value);
                        }
                        break;
                    case Types.BIGINT:
                        switch (jType) {
                        case Types.BIGINT:
                            ps.setLong(p++, (Long) value);
                            break;
                        default:
                            ps.setObject(p++, value);
                        }
                        break;
                    case Types.INTEGER:
                        switch (jType) {
                        case Types.INTEGER:
                            ps.setInt(p++, (Integer) value);
                            break;
                        default:
                            ps.setObject(p++, value);
                        }
                        break;
                    case Types.SMALLINT:
                        switch (jType) {
                        case Types.SMALLINT:
                            ps.setShort(p++, (Short) value);
                            break;
                        default:
                            ps.setObject(p++, value);
                        }
                        break;
                    case Types.DOUBLE:
                        switch (jType) {
                        case Types.DOUBLE:
                            ps.setDouble(p++, (Double) value);
                            break;
                        default:
                            ps.setObject(p++, value);
                        }
                        break;
                    case Types.VARCHAR:
                        switch (jType) {
                        case Types.VARCHAR:
                            ps.setString(p++, (String) value);
                            break;
                        default:
                            ps.setObject(p++, value);
                        }
                        break;
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                    case Types.BLOB:
                        // a backup holds the bytes as hex text
                        ps.setBytes(p++, HexFormat.of().parseHex((String) value));
                        break;
                    // Any other declared type, such as dates or decimals, is handed to setObject
                    // unchanged.
                    default:
                        ps.setObject(p++, value);
                        break;
                    }
                }

            }
            // Runs the insert at once, so each writeRow is one statement execution and any failure
            // reaches the caller as SQLException.
            ps.execute();
        }

        /**
         * Closes the statement only if prepare created one. An SQLException on close is swallowed,
         * so close never throws.
         */
        public void close() {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }

    }

    /**
     * Each call returns a new writer with its own statement, so the caller owns it and must close
     * it.
     */
    public IRestoreWriter getRestoreWriter() {
        return new RestoreWriter();
    }

    /**
     * Returns the field itself, not a copy, so changes made through it affect DDL, restore and
     * hash.
     */
    public LinkedHashMap<String, TableColumn> getTableColumns() {
        return tableColumns;
    }

    public void addConstant(String name, String value) {
        this.constants.put(name, value);
    }

    public LinkedHashMap<String, String> getConstants() {
        return constants;
    }

    public String getReplication() {
        return replication;
    }

    public void setReplication(String replication) {
        this.replication = replication;
    }

    /**
     * Concatenates the table name, each column hash, each foreign key hash and each index hash in
     * map order, with a dot between the groups, and hashes that string via CatalogUtils. Constants
     * and replication are not included, so tables differing only in those hash alike.
     */
    public String getHash() throws InvalidKeyException, SignatureException,
        NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuffer b = new StringBuffer();
        b.append(this.name + ".");
        Iterator<String> it = this.tableColumns.keySet().iterator();
        while (it.hasNext()) {
            String n = it.next();
            b.append(this.tableColumns.get(n).getHash());
        }
        b.append(".");
        it = this.foreignKeys.keySet().iterator();
        while (it.hasNext()) {
            String n = it.next();
            b.append(this.foreignKeys.get(n).getHash());
        }
        b.append(".");
        it = this.indices.keySet().iterator();
        while (it.hasNext()) {
            String n = it.next();
            b.append(this.indices.get(n).getHash());
        }
        return CatalogUtils.getHash(b.toString());
    }

    /**
     * Returns true when both table hashes match. When they differ, it prints each column and
     * foreign key of this table whose counterpart in other differs or is missing, and returns
     * false. With stopCompareOnDiff it returns at the first such difference. Only this table's
     * members are walked, so members present only in other are not printed.
     */
    public boolean compare(Table other, boolean stopCompareOnDiff) {
        try {
            if (!getHash().equals(other.getHash())) {

                Iterator<String> it = this.tableColumns.keySet().iterator();
                while (it.hasNext()) {
                    String n = it.next();
                    TableColumn tableColumnA = this.tableColumns.get(n);
                    TableColumn tableColumnB = other.getTableColumn(n);
                    if (tableColumnB != null) {
                        if (!tableColumnA.getHash().equals(
                            tableColumnB.getHash())) {
                            System.err
                                .println("TableColumns: " + tableColumnA.getName() + ": " + tableColumnA.getHash() + " : " + tableColumnB.getHash());
                            // The column's compare prints both sides; its return value is not used
                            // here.
                            tableColumnA.compare(tableColumnB);
                            if (stopCompareOnDiff)
                                return false;
                        }
                    } else {
                        System.err.println(tableColumnA.getName() + ": " + tableColumnA.getHash() + " : ");
                        if (stopCompareOnDiff)
                            return false;
                    }
                }

                it = this.foreignKeys.keySet().iterator();
                while (it.hasNext()) {
                    String n = it.next();
                    ForeignKey foreignKeyA = this.foreignKeys.get(n);
                    // Reads other's private field directly, which Java allows because both objects
                    // are Table.
                    ForeignKey foreignKeyB = other.foreignKeys.get(n);
                    if (foreignKeyB != null) {
                        if (!foreignKeyA.getHash().equals(foreignKeyB.getHash())) {
                            System.err
                                .println("ForeignKeys: " + foreignKeyA.getName() + ": " + foreignKeyA.getHash() + " : " + foreignKeyB.getHash());
                            foreignKeyA.compare(foreignKeyB);
                            if (stopCompareOnDiff)
                                return false;
                        }
                    } else {
                        System.err.println(foreignKeyA.getName() + ": " + foreignKeyA.getHash() + " : ");
                        if (stopCompareOnDiff)
                            return false;
                    }
                }

                // Reached whenever the hashes differ, even if nothing was printed, for example
                // when only indices differ.
                return false;
            }
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return true;
        } catch (SignatureException e) {
            e.printStackTrace();
            return true;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Compares this table with template by column name and appends plain-text messages to ddls,
     * not executable SQL. It adds "add column" for names found only in template, "drop column" for
     * names found only here, and the column's own message for shared names whose hashes differ; it
     * returns true if any message was added. Example: this has a and b, template has b and c, b
     * identical: ddls gets "add column c" then "drop column a", and the result is true.
     */
    public boolean compareColumns(Table template, Vector<String> ddls) {
        boolean changes = false;
        // check if new columns in Template
        Iterator<String> it = template.tableColumns.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            TableColumn tableColumnTemplate = template.tableColumns.get(key);
            TableColumn table = this.tableColumns.get(key);

            if (table == null) {
                ddls.add("add column " + tableColumnTemplate.getName());
                changes = true;
            }
        }

        // check if columns are missing in Template
        it = this.tableColumns.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            TableColumn tableColumn = this.tableColumns.get(key);
            TableColumn tableColumnTemplate = template.tableColumns.get(key);

            if (tableColumnTemplate == null) {
                ddls.add("drop column " + tableColumn.getName());
                changes = true;
            }
        }

        // check if changes in Columns
        it = this.tableColumns.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            TableColumn tableColumn = this.tableColumns.get(key);
            TableColumn tableColumnTemplate = template.tableColumns.get(key);

            if (tableColumnTemplate != null) {
                // Passes template as the table argument, so the message names the template table.
                if (tableColumn.compare(template, tableColumnTemplate, ddls)) {
                    changes = true;
                }
            }
        }
        return changes;
    }
}
