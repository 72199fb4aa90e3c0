package net.mibetix.dbtool;

import de.taldatec.utils.IObservableSubject;
import de.taldatec.utils.IObserver;
import de.mibetix.db.ExtractSQLsSimple;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class ScriptRunner implements IObservableSubject {

	private Connection connection;

	private List<IObserver> listObserver = new ArrayList<IObserver>();

	private String currentSQL;

	public void runSQLs(String script, Connection c) throws Exception {
		this.connection = c;
		ArrayList<ExtractSQLsSimple.SQLObject> sqlObjects = new ArrayList<ExtractSQLsSimple.SQLObject>();
		ExtractSQLsSimple extractSqls = new ExtractSQLsSimple();
		sqlObjects = extractSqls.getSQLs(script);
		for (ExtractSQLsSimple.SQLObject sqlObject : sqlObjects) {
			// type 1 statements are skipped
			if (sqlObject.getSqlType() != 1) {
				currentSQL = sqlObject.getSql();
				this.notifyObservers();
				executeSQL(sqlObject.getSql());
			}
		}
	}

	private void executeSQL(String sql) throws Exception {

		PreparedStatement ps = null;
		if (sql != null) {
			try {
				ps = connection.prepareStatement(sql);
				ps.executeUpdate();
			} catch (Exception e) {
				throw new Exception("Error running sql: " + sql + " " + e.getMessage(), e.getCause());
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		}

	}

	@Override
	public void addEventListener(IObserver iObserver) {
		listObserver.add(iObserver);
	}

	@Override
	public void removeEventListener(IObserver iObserver) {
		listObserver.remove(iObserver);
	}

	@Override
	public void notifyObservers() {
		for (IObserver iObserver : this.listObserver) {
			iObserver.update(this);
		}
	}

	public String getCurrentSQL() {
		return currentSQL;
	}

	public void setCurrentSQL(String currentSQL) {
		this.currentSQL = currentSQL;
	}

}
