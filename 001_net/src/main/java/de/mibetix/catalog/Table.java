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
import java.util.LinkedHashMap;

public class Table implements Serializable {

  private static final long serialVersionUID = 1L;

  private LinkedHashMap<String, ForeignKey> foreignKeys = new LinkedHashMap<String, ForeignKey>();

  private LinkedHashMap<String, Index> indices = new LinkedHashMap<String, Index>();

  private LinkedHashMap<String, TableColumn> tableColumns = new LinkedHashMap<String, TableColumn>();

  private LinkedHashMap<String, LinkedHashMap<String, ForeignKey>> childRefs = new LinkedHashMap<String, LinkedHashMap<String, ForeignKey>>();

  private LinkedHashMap<String, String> constants = new LinkedHashMap<String, String>();

  private String name;

  private String replication;

  public Table(String name) {
    this.setName(name);
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public TableColumn addTableColumn(TableColumn tableColumn) throws Exception {
    if(this.tableColumns.get(tableColumn.getName()) != null) {
      throw new Exception("table " + this.getName() + " column already specified: " + tableColumn.getName());
    }
    this.tableColumns.put(tableColumn.getName(), tableColumn);
    return tableColumn;
  }

  public ForeignKey addForeignKey(ForeignKey foreignKey) throws Exception {
    if(this.foreignKeys.get(foreignKey.getName()) != null) {
      throw new Exception("table " + foreignKey.getTable().getName() + " duplicate foreign key "
          + foreignKey.getName());
    }
    this.foreignKeys.put(foreignKey.getName(), foreignKey);
    return foreignKey;
  }

  public Index addIndex(Index index) throws Exception {
    if(this.indices.get(index.getName()) != null) {
      throw new Exception("table " + this.getName() + " duplicate index " + index.getName());
    }
    this.indices.put(index.getName(), index);
    return index;
  }

  public void addChildRef(ForeignKey foreignKey) throws Exception {
    // check for integrity
    for(String tcn : foreignKey.getForeignKeyColumns().keySet()) {
      ForeignKeyColumn fkc = foreignKey.getForeignKeyColumns().get(tcn);
      TableColumn tc = this.tableColumns.get(fkc.getReferencedName());
      if(tc == null) {
        throw new Exception("table " + foreignKey.getTable().getName() + " foreign key " + this.name
            + ": invalid column: " + foreignKey.getRefTable().getName() + "." + fkc.getReferencedName());
      }
      else if(!(tc instanceof PrimaryKeyColumn)) {
        throw new Exception("table " + foreignKey.getTable().getName() + " foreign key " + this.name
            + ": not a primary key member: " + foreignKey.getRefTable().getName() + "."
            + fkc.getReferencedName());
      }
    }
    LinkedHashMap<String, ForeignKey> fks = this.childRefs.get(foreignKey.getTable().getName());
    if(fks == null) {
      fks = new LinkedHashMap<String, ForeignKey>();
      this.childRefs.put(foreignKey.getTable().getName(), fks);
    }
    fks.put(foreignKey.getName(), foreignKey);
  }

  public void solveReferences(Catalog catalog) throws Exception {
    for(String fkn : this.getForeignKeys().keySet()) {
      ForeignKey fk = this.getForeignKeys().get(fkn);
      fk.solveReferences(catalog);
    }
  }

  public LinkedHashMap<String, ForeignKey> getForeignKeys() {
    return this.foreignKeys;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<table name=\"" + this.name + "\">\n");
    for(String tcn : this.tableColumns.keySet()) {
      TableColumn tc = this.tableColumns.get(tcn);
      buf.append(tc);
    }
    buf.append("</table>\n");
    return buf.toString();
  }

  public TableColumn getTableColumn(String name) {
    return this.tableColumns.get(name);
  }

  public String getDDLCreate(int dialect) {
    StringBuffer buf = new StringBuffer();
    StringBuffer pk = new StringBuffer();
    String sep = "";
    String pkSep = "";
    buf.append("CREATE TABLE " + this.name + " (\r\n");
    for(String tcn : this.tableColumns.keySet()) {
      TableColumn tc = this.tableColumns.get(tcn);
      if(tc instanceof PrimaryKeyColumn) {
        pk.append(pkSep + tc.getName());
        pkSep = ", ";
      }
      buf.append(sep + tc.getDDLCreate(dialect));
      sep = ",\r\n";
    }
    buf.append(sep + "PRIMARY KEY (" + pk.toString() + ")\r\n)");
    return buf.toString();
  }

  public LinkedHashMap<String, Index> getIndices() {
    return this.indices;
  }

  public String getDDLDrop(int dialect) {
    return "DROP TABLE " + this.name;
  }

  public void backup(Connection c, IBackupWriter w, PrintWriter printWriter) throws SQLException, IOException {
    String sql = "SELECT * FROM " + this.name;
    try (Statement s = c.createStatement()) {
      try (ResultSet r = s.executeQuery(sql)) {
        w.writeMetadata(r.getMetaData());
        while(r.next()) {
          w.writeRow(r);
        }
      }
    }
  }

  public void backupTableWithMeta(Connection c, IBackupWriter w, PrintWriter printWriter) throws SQLException, IOException {
    String sql = "SELECT * FROM " + this.name;
    try (Statement s = c.createStatement()) {
      try (ResultSet r = s.executeQuery(sql)) {
        w.writeTableMetadata(this);
        while(r.next()) {
          w.writeRow(r);
        }
      }
    }
  }

  private class RestoreWriter implements IRestoreWriter {

    private PreparedStatement ps = null;

    public RestoreWriter() {
    }

    public void prepare(Connection c) throws SQLException {
      StringBuffer buf = new StringBuffer();
      StringBuffer cols = new StringBuffer();
      StringBuffer vars = new StringBuffer();
      String sep = "";
      buf.append("INSERT INTO " + Table.this.name + " (");
      for(String tcn : Table.this.tableColumns.keySet()) {
        TableColumn tc = Table.this.tableColumns.get(tcn);

        cols.append(sep + tc.getName());
        vars.append(sep + "?");
        sep = ",";
      }
      buf.append(cols);
      buf.append(") VALUES (");
      buf.append(vars);
      buf.append(")");
      this.ps = c.prepareStatement(buf.toString());
    }

    public void writeRow(LinkedHashMap<String, Integer> fieldNames, LinkedHashMap<Integer, Object> values)
        throws SQLException, IOException {

      int p = 1;
      for(String tcn : Table.this.tableColumns.keySet()) {
        TableColumn tc = Table.this.tableColumns.get(tcn);
        Integer pos = fieldNames.get(tc.getName());
        Object value = null;
        if(pos != null) {
          value = values.get(pos);
        }
        if(value == null) {
          ps.setString(p++, null);
          continue;
        }
        int jType = Types.VARCHAR;
        if(value instanceof Integer) {
          jType = Types.INTEGER;
        }
        else if(value instanceof Long) {
          jType = Types.BIGINT;
        }
        else if(value instanceof Integer) {
          jType = Types.INTEGER;
        }
        else if(value instanceof Short) {
          jType = Types.SMALLINT;
        }
        else if(value instanceof Byte) {
          jType = Types.TINYINT;
        }
        else if(value instanceof Boolean) {
          jType = Types.BOOLEAN;
        }
        else if(value instanceof Double) {
          jType = Types.DOUBLE;
        }

        switch(tc.getSqlType().getType()) {
          case Types.INTEGER: {
            switch(jType) {
              case Types.INTEGER: {
                ps.setInt(p++, (Integer)value);
                break;
              }
            }
            break;
          }
          case Types.BIGINT: {
            switch(jType) {
              case Types.BIGINT: {
                ps.setLong(p++, (Long)value);
                break;
              }
            }
            break;
          }
          case Types.SMALLINT: {
            switch(jType) {
              case Types.SMALLINT: {
                ps.setShort(p++, (Short)value);
                break;
              }
            }
            break;
          }
          case Types.TINYINT: {
            switch(jType) {
              case Types.TINYINT: {
                ps.setInt(p++, ((Byte)value).byteValue());
                break;
              }
            }
            break;
          }
          case Types.DOUBLE: {
            switch(jType) {
              case Types.DOUBLE: {
                ps.setDouble(p++, (Double)value);
                break;
              }
            }
            break;
          }
          case Types.VARCHAR: {
            switch(jType) {
              case Types.VARCHAR: {
                ps.setString(p++, (String)value);
                break;
              }
            }
            break;
          }
          default: {
            ps.setString(p++, null);
            break;
          }
        }
      }
      this.ps.execute();
    }

    public void close() {
      if(this.ps != null) {
        try {
          this.ps.close();
        }
        catch(SQLException se) {
        }
      }
    }

  }

  public IRestoreWriter getRestoreWriter() {
    return new RestoreWriter();
  }

  public LinkedHashMap<String, TableColumn> getTableColumns() {
    return this.tableColumns;
  }

  public void addConstant(String name, String value) {
    this.constants.put(name, value);
  }

  public LinkedHashMap<String, String> getConstants() {
    return this.constants;
  }

  public String getReplication() {
    return this.replication;
  }

  public void setReplication(String replication) {
    this.replication = replication;
  }

  public String getHash() throws InvalidKeyException, SignatureException, NoSuchAlgorithmException,
      UnsupportedEncodingException {
    StringBuffer b = new StringBuffer();
    b.append(this.name + ".");
    for(String n : this.tableColumns.keySet()) {
      b.append(this.tableColumns.get(n).getHash());
    }
    b.append(".");
    for(String n : this.foreignKeys.keySet()) {
      b.append(this.foreignKeys.get(n).getHash());
    }
    b.append(".");
    for(String n : this.indices.keySet()) {
      b.append(this.indices.get(n).getHash());
    }
    return CatalogUtils.getHash(b.toString());
  }

  public boolean compare(Table o, boolean stopCompareOnDiff) {
    try {
      if(!this.getHash().equals(o.getHash())) {
        for(String n : this.tableColumns.keySet()) {
          TableColumn tableColumnA = this.tableColumns.get(n);
          TableColumn tableColumnB = o.getTableColumn(n);
          if(tableColumnB != null) {
            if(!tableColumnA.getHash().equals(tableColumnB.getHash())) {
              System.err.println("TableColumns: " + tableColumnA.getName() + ": " + tableColumnA.getHash() + " : "
                  + tableColumnB.getHash());
              tableColumnA.compare(tableColumnB);
              if(stopCompareOnDiff)
                return false;
            }
          }
          else {
            System.err.println(tableColumnA.getName() + ": " + tableColumnA.getHash() + " : " + "");
            if(stopCompareOnDiff)
              return false;
          }
        }

        for(String n : this.foreignKeys.keySet()) {
          ForeignKey foreignKeyA = this.foreignKeys.get(n);
          ForeignKey foreignKeyB = o.foreignKeys.get(n);
          if(foreignKeyB != null) {
            if(!foreignKeyA.getHash().equals(foreignKeyB.getHash())) {
              System.err.println("ForeignKeys: " + foreignKeyA.getName() + ": " + foreignKeyA.getHash() + " : "
                  + foreignKeyB.getHash());
              foreignKeyA.compare(foreignKeyB);
              if(stopCompareOnDiff)
                return false;
            }
          }
          else {
            System.err.println(foreignKeyA.getName() + ": " + foreignKeyA.getHash() + " : " + "");
            if(stopCompareOnDiff)
              return false;
          }
        }
        return true;
      }
      else {
        return true;
      }
    }
    catch(InvalidKeyException e) {
      e.printStackTrace();
    }
    catch(SignatureException e) {
      e.printStackTrace();
    }
    catch(NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    catch(UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return true;
  }
}
