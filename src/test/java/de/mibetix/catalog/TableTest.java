package de.mibetix.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Types;

import org.junit.Test;

public class TableTest {

  @Test
  public void ddlOfEachDialect() throws Exception {
    Table t = new Table("T");
    t.addTableColumn(new PrimaryKeyColumn("ID", new SqlType(Types.INTEGER, 10, 0), true));
    t.addTableColumn(new PrimaryKeyColumn("NO", new SqlType(Types.SMALLINT, 5, 0), false));
    t.addTableColumn(new TableColumn("NAME", new SqlType(Types.VARCHAR, 50, 0), false));
    t.addTableColumn(new TableColumn("TEXT", new SqlType(Types.NVARCHAR, 2147483647, 0), true));
    t.addTableColumn(new TableColumn("AMOUNT", new SqlType(Types.DECIMAL, 10, 2), true));
    t.addTableColumn(new TableColumn("SCORE", new SqlType(Types.DOUBLE, 15, 0), true));
    t.addTableColumn(new TableColumn("FLAG", new SqlType(Types.BIT, 1, 0), true));
    t.addTableColumn(new TableColumn("AT", new SqlType(Types.TIMESTAMP, 29, 9), true));
    t.addTableColumn(new TableColumn("DAY", new SqlType(Types.DATE, 10, 0), true));
    // On the key column ID, true adds IDENTITY, while on plain columns true leaves out NOT NULL.
    // Length 2147483647 becomes NVARCHAR(MAX), DOUBLE becomes FLOAT and TIMESTAMP becomes
    // DATETIME2.
    assertEquals("CREATE TABLE T (\r\nID INT NOT NULL  IDENTITY ,\r\nNO SMALLINT NOT NULL ,\r\nNAME VARCHAR(50) NOT NULL ,\r\n"
        + "TEXT NVARCHAR(MAX),\r\nAMOUNT DECIMAL(10,2),\r\nSCORE FLOAT,\r\nFLAG BIT,\r\nAT DATETIME2,\r\nDAY DATE,\r\n"
        + "PRIMARY KEY (ID, NO)\r\n)", t.getDDLCreate(Catalog.MSSQL));
    String derby = t.getDDLCreate(Catalog.DERBY);
    // Derby writes ID without IDENTITY and maps BIT to BOOLEAN.
    assertTrue(derby, derby.contains("\r\nID INTEGER NOT NULL ,\r\n") && derby.contains("\r\nSCORE DOUBLE,\r\nFLAG BOOLEAN,\r\nAT TIMESTAMP,"));
    // A compare string is the java.sql.Types code plus size: 12 VARCHAR(50), 3 DECIMAL(10,2), and
    // 93 TIMESTAMP with no size.
    assertEquals("12(50)", t.getTableColumn("NAME").getSqlType().toCompareString());
    assertEquals("3(10,2)", t.getTableColumn("AMOUNT").getSqlType().toCompareString());
    assertEquals("93", t.getTableColumn("AT").getSqlType().toCompareString());
  }

}
