package de.renlarel.referer;

import de.renlarel.modules.Module;
import de.renlarel.util.HttpDomain;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.log.LogFactory;

/**
 * The RefererModule extends the Module Class.
 *
 * This class is able to analyse the referer field of the http request and to persit it.
 *
 *
 */
// TODO: Regex Filtern
public class RefererModule extends Module {

	/** Logging */
	private static Log log = LogFactory.getLog(RefererModule.class);

	private static final String name = "RefererModule";

	private static final String description = "This is a Module, that analyses Referer";

	private Connection conn;

	/**
	 * The constructor.
	 */
	public RefererModule() {

	}

	/**
	 * getName
	 * @return the name of the Module
	 * @see de.renlarel.modules.Module#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * getDescription
	 * @return The description of the Module
	 * @see de.renlarel.modules.Module#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * initialize
	 *
	 * If the Module is initialized by the Webhistory, the Database is checked for
	 * the existing Referer Table, if not, a new one is created
	 *
	 * @see de.renlarel.modules.Module#initialize()
	 */
	@Override
	public void initialize() {

		// The connection is kept for every later query. initialize must run before any other
		// method, or conn is still null.
		this.conn = getConnection();

		boolean found = false;
		// If the list is empty, the table is created.
		List tableList = getTableNames();

		// check db for existing referer Table
		for (int t = 0; t < tableList.size(); t++) {
			String tableName = (String) tableList.get(t);
			// The name is compared ignoring case, so a table reported as REFERER also counts as
			// existing and is not created twice.
			if (tableName.equalsIgnoreCase("Referer")) {
				found = true;
			}
		}
		if (!found) {
			createRefererTable();
		}
	}

	/**
	 * analyze
	 * First the domain of the host is indentified an compared with the referer host domain.
	 * If its not the same, we have a third party referer.
	 * The referer and the domain of the host are then saved to the Referer table.
	 *
	 * @see de.renlarel.modules.Module#analyze(org.mortbay.http.HttpRequest, org.mortbay.http.HttpResponse)
	 */
	// TODO: Crawler rauslassen
	@Override
	public void analyze(HttpRequest request, HttpResponse response) {

		String host = request.getHost();

		HttpDomain domain = new HttpDomain(host);

		try {
			// The host is reduced to its second-level domain before the comparison, and it is
			// stored in that reduced form, so one row serves every subdomain.
			host = domain.getSecondLevelDomain();

			String referer = request.getField("Referer");

			// Requests without a Referer header leave nothing in the table.
			if (referer == null) {
				return;
			}

			URL refererUrl;

			// An unparsable referer throws MalformedURLException, which is caught below, so that
			// request is simply not recorded.
			refererUrl = new URL(referer);
			String refererHost = refererUrl.getHost();

			HttpDomain refererDomain = new HttpDomain(refererHost);

			refererHost = refererDomain.getSecondLevelDomain();

			// Only third-party referers are stored. A referer with the same second-level domain as
			// the requested host counts as internal and is skipped.
			if (!refererHost.equals(host)) {

				insertValues(referer, host);
			}

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * terminate
	 * The terminate method, not needed by the RefererModule
	 *
	 * @see de.renlarel.modules.Module#terminate()
	 */
	@Override
	public void terminate() {
		// nothing here
	}

	/**
	 * getResultByDomain
	 * Returns the referers stored for a domain, preceded by a header row
	 * @param domain
	 * 			the search value for the Referer Database
	 */
	public Object getResultByDomain(String domain) {
		String selectSql = "SELECT * FROM Referer WHERE DOMAIN=?;";

		PreparedStatement stm = null;
		ResultSet res = null;
		try {
			stm = this.conn.prepareStatement(selectSql);
			stm.setString(1, domain);
			res = stm.executeQuery();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		List list = new ArrayList();

		// A header row always comes first, so the result is never empty. One with no matches has
		// size 1. Each row is a one-element String array.
		String[] head = new String[1];
		head[0] = "Referer";
		list.add(head);

		if (res != null) {
			try {

				while (res.next()) {
					String[] s = new String[1];
					s[0] = res.getString("Referer");
					list.add(s);
				}
				stm.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * getResultByValue
	 * Returns a list with all referers containing the given value
	 *
	 * @param value
	 * 			the text searched for in the referer
	 */
	public Object getResultByValue(String value) {
		String selectSql = "SELECT REFERER FROM Referer WHERE REFERER LIKE ?;";

		PreparedStatement stm = null;
		ResultSet res = null;
		try {
			stm = this.conn.prepareStatement(selectSql);
			// The value is wrapped in % for a substring match. A % or _ inside the value also acts
			// as a LIKE wildcard.
			stm.setString(1, "%" + value + "%");
			res = stm.executeQuery();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		List list = new ArrayList();

		if (res != null) {
			try {

				while (res.next()) {
					// Unlike the other lookups, this returns plain strings and has no header row.
					list.add(res.getString("Referer"));
				}
				stm.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * getFullResultByDomainAndValue
	 * Returns a list with the referer of a domain and Value
	 *
	 * @param domain
	 * 			the search term for the referer Domain
	 * @param value
	 * 			the search value for anything
	 */
	public Object getFullResultByDomainAndValue(String domain, String value) {
		String selectSql = "SELECT REFERER FROM Referer WHERE REFERER LIKE ? AND DOMAIN = ?;";

		PreparedStatement stm = null;
		ResultSet res = null;
		try {
			stm = this.conn.prepareStatement(selectSql);
			// The value is wrapped in % for a substring match, but the domain must match exactly.
			stm.setString(1, "%" + value + "%");
			stm.setString(2, domain);
			res = stm.executeQuery();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		List list = new ArrayList();

		// This uses the same layout as getResultByDomain: a header row first, then one
		// single-element array per referer.
		String[] head = new String[1];
		head[0] = "Referer";
		list.add(head);

		if (res != null) {
			try {

				while (res.next()) {
					String[] s = new String[1];
					s[0] = res.getString("Referer");
					list.add(s);
				}
				stm.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * createRefererTable
	 * creates the Referer Table in the db
	 */
	public void createRefererTable() {
		// Id is generated by the database. Domains longer than 200 characters or referers longer
		// than 1000 characters do not fit the columns.
		String createSql = "CREATE TABLE Referer(Id IDENTITY, Domain VARCHAR(200), Referer VARCHAR(1000));";

		try {
			Statement stm = this.conn.createStatement();
			stm.executeUpdate(createSql);
			stm.close();
			log.info("RefererTable created");
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * dropTable
	 * deletes the Referer table from the db
	 */
	public void dropTable() {
		// This removes the table structure itself. Inserts fail until createRefererTable or
		// initialize runs again.
		String dropSql = "DROP TABLE Referer;";

		try {
			Statement stm = this.conn.createStatement();
			stm.executeUpdate(dropSql);
			stm.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * deleteAllRows
	 * deletes all rows of the db table
	 */
	public void deleteAllRows() {
		// This empties the table but keeps its structure, so inserts continue to work.
		String deleteSql = "DELETE FROM Referer;";

		try {
			Statement stm = this.conn.createStatement();
			stm.executeUpdate(deleteSql);
			stm.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * insertValues
	 * inserts the referer and domain from the analyze method, unless the pair is already stored
	 *
	 * @param referer
	 * 			the value of the referer
	 * @param domain
	 * 			the domain of the requested host
	 */
	private void insertValues(String referer, String domain) {
		// The pair is stored only if the same domain and referer are not already present, so
		// repeated visits from one referer add no new rows.
		String countSql = "SELECT COUNT (*) FROM Referer WHERE Domain =? AND Referer=?;";
		String insertSql = "INSERT INTO Referer (Domain, Referer) VALUES (?, ?);";

		try {

			PreparedStatement stm = this.conn.prepareStatement(countSql);
			stm.setString(1, domain);
			stm.setString(2, referer);
			ResultSet res = stm.executeQuery();
			res.next();
			int cnt = res.getInt(1);
			stm.close();

			if (cnt == 0) {
				stm = this.conn.prepareStatement(insertSql);
				stm.setString(1, domain);
				stm.setString(2, referer);
				stm.executeUpdate();
				stm.close();
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
