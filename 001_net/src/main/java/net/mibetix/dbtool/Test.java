package net.mibetix.dbtool;

public class Test {

  public static void main(String[] args) throws Exception {
    for (int i = 401; i <= 599; i++) {
      DbTool.main(new String[] {
          "restore",
          "jarfile:=C:\\dev\\work\\timeglobe\\db-tool\\lib\\crs199",
          getURL(i),
          getKeyReplacement(i),
          "database-type:=mssql",
          "user-id:=sa",
          "password:=<password>"
      });
    }

    System.out.println("Finished the dirty work");

  }

  private static String getURL(int i) {
    String url = "target-db:=jdbc:sqlserver://10.8.10.57;portNumber=1433;databaseName=db_crs_production_";
    url += i + ";";
    return url;
  }

  private static String getKeyReplacement(int i) {
    String keyReplacement = "key-replacements:=client_no:";
    keyReplacement += i;
    return keyReplacement;
  }

}
