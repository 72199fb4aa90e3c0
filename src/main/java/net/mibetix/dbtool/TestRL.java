/*
 * Drives DbTool's schema-compare command, passing a connection URL, database type, user and
 * password for each of two databases. The suffixes -1 and -2 on each option name tell the two sets
 * apart.
 */
package net.mibetix.dbtool;

public class TestRL {

  public static void main(String[] args) throws Exception {

      args = new String[9];
      args[0] = "schema-compare";
      args[1] = "source-db-1:=jdbc:sqlserver://10.9.181.1;portNumber=1433;databaseName=db_customer_a";
      args[2] = "database-type-1:=mssql";
      args[3] = "user-id-1:=sa";
      args[4] = "password-1:=PASSWORD";
      args[5] = "source-db-2:=jdbc:sqlserver://192.168.231.1;portNumber=1433;databaseName=db_customer_b";
      args[6] = "database-type-2:=mssql";
      args[7] = "user-id-2:=sa";
      args[8] = "password-2:=PASSWORD";
      net.mibetix.dbtool.DbTool.main(args);

  }


  
}
