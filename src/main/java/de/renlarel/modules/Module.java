package de.renlarel.modules;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * The Module Class is the base of every module of the program.
 *
 * A module is initialized at start, gets every http request to analyze and is
 * terminated when the program stops. It reaches the database of the program.
 *
 *
 */
public abstract class Module {

	/** The system property that holds the JDBC URL of the database */
	public static final String DB_PROPERTY = "modules.db";

	/** The default database: a file database under the working directory */
	public static final String DB_DEFAULT = "jdbc:hsqldb:file:db/modules;hsqldb.write_delay=false";

	/**
	 * getName
	 * @return the name of the Module
	 */
	public abstract String getName();

	/**
	 * getDescription
	 * @return The description of the Module
	 */
	public abstract String getDescription();

	/**
	 * initialize
	 * Called once at start, before any request is analyzed
	 */
	public abstract void initialize();

	/**
	 * analyze
	 * Called for every http request the server gets
	 *
	 * @param request
	 * 			the http request
	 * @param response
	 * 			the http response
	 */
	public abstract void analyze(HttpRequest request, HttpResponse response);

	/**
	 * terminate
	 * Called once when the program stops
	 */
	public abstract void terminate();

	/**
	 * getConnection
	 * Opens a connection to the database named by the system property modules.db
	 * @return the connection, or null if the database can't be reached
	 */
	protected Connection getConnection() {
		String url = System.getProperty(DB_PROPERTY, DB_DEFAULT);

		try {
			return DriverManager.getConnection(url, "SA", "");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * getTableNames
	 * Returns a list with the names of the tables in the database
	 */
	public List getTableNames() {
		List list = new ArrayList();

		try {
			Connection conn = getConnection();
			ResultSet res = conn.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
			while (res.next()) {
				list.add(res.getString("TABLE_NAME"));
			}
			res.close();
			conn.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return list;
	}
}
