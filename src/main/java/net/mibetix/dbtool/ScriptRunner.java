/*
 * Runs a SQL script statement by statement on a JDBC connection and tells registered observers
 * about each statement just before it executes. runSQLs splits the script with ExtractSQLsSimple,
 * stores each statement in currentSQL and notifies observers, who receive this runner and can read
 * getCurrentSQL, then executes it. The first failure ends the run.
 */
package net.mibetix.dbtool;

import de.taldatec.utils.IObservableSubject;
import de.taldatec.utils.IObserver;
import de.mibetix.db.ExtractSQLsSimple;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScriptRunner implements IObservableSubject {
  
  private Connection connection;
  private List<IObserver> listObserver = new ArrayList<IObserver>();

  
  private String currentSQL;

  public ScriptRunner() {
    
  }

  public void runSQLs(String script, Connection connection) throws Exception {

    // Kept in a field because executeSQL reads it.
    this.connection = connection;
    System.out.println("anfang");

    ArrayList<ExtractSQLsSimple.SQLObject> sqlObjects;

    ExtractSQLsSimple extractSqls = new ExtractSQLsSimple();
    sqlObjects = extractSqls.getSQLs(script);
    System.out.println("anfang2 : " + script);
    for (ExtractSQLsSimple.SQLObject  sqlObject : sqlObjects) {
      // type 1 entries are delimiter markers, not statements
      if (sqlObject.getSqlType() == ExtractSQLsSimple.DELIMITER) {
        continue;
      }
      this.currentSQL = sqlObject.getSql();
      // Notification comes before execution, so after a failure currentSQL still holds the failing
      // statement.
      this.notifyObservers();
      this.executeSQL(sqlObject.getSql());
    }

    System.out.println("fertig");

  }

  private void executeSQL(String sql) throws Exception {
    
    PreparedStatement ps = null;

    // A null statement is skipped silently.
    if (sql != null) {
      try {
        ps = connection.prepareStatement(sql);
        ps.executeUpdate();
      }
      catch (Exception e) {
        // Wraps any failure with the statement text so the caller sees which statement broke.
        throw new Exception("Error running sql: " + sql + " " + e.getMessage(), e);
      }
      finally {
        // Closing in finally releases the statement whether or not the update succeeded.
        if (ps != null) {
          ps.close();
        }
      }
    }
    
  }

  @Override
  public void addEventListener(IObserver observer) {
    this.listObserver.add(observer);
  }

  @Override
  public void removeEventListener(IObserver observer) {
    this.listObserver.remove(observer);
  }

  @Override
  public void notifyObservers() {

    // An observer that adds or removes listeners from inside update makes this iterator throw
    // ConcurrentModificationException.
    Iterator<IObserver> iter = this.listObserver.iterator();
    while (iter.hasNext()) {
      IObserver observer = iter.next();
      observer.update(this);
    }
  }

  public String getCurrentSQL() {
    return currentSQL;
  }

  public void setCurrentSQL(String currentSQL) {
    this.currentSQL = currentSQL;
  }

  
}
