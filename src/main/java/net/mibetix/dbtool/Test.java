/*
 * Drives DbTool's restore command with options in "name:=value" form. The loop runs once, for i =
 * 0, and the index picks both the target database name and the key replacement.
 */
package net.mibetix.dbtool;

public class Test {

  public static void main(String[] args) throws Exception {

    for (int i = 0; i <= 0; i++) {
      args = new String[7];
      args[0] = "restore";
      args[1] = "jarfile:=C:\\temp\\demo_crs_backup";
      args[2] = getURL(i);
      args[3] = getKeyReplacement(i);
      args[4] = "database-type:=mssql";
      args[5] = "user-id:=sa";
      args[6] = "password:=PASSWORD";
      net.mibetix.dbtool.DbTool.main(args);
      System.err.println("Finished " + i);
    }
    
    System.err.println("Finished the dirty work");
    
  }
  
  private static String getURL(final int i) {
    String url = "target-db:=jdbc:sqlserver://10.8.10.57;portNumber=1433;databaseName=db_crs_production_";
    // For i = 0 the URL ends with "databaseName=db_crs_production_0;".
    url = url + i + ";";
    return(url);
  }

  private static String getKeyReplacement(final int i) {
    String keyReplacement = "key-replacements:=client_no:";
    // For i = 0 this gives "key-replacements:=client_no:0".
    keyReplacement = keyReplacement + i;
    return(keyReplacement);
  }
  
}
