/*
 * Runs the real server from ModuleHandler.main on a free port with its database set to an
 * in-memory HSQLDB, and opens a second RefererModule on the same database. Tests send raw HTTP
 * requests with chosen Host and Referer headers over sockets. They then read the stored referers
 * back through that second module. Every test shares one database, so each test uses its own host
 * domains.
 */
package de.renlarel.referer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.renlarel.modules.Module;
import de.renlarel.modules.ModuleHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the jobs of the RefererModule through the server that ModuleHandler.main starts,
 * on an in-memory database.
 */
public class RefererModuleTest {

	private static int port;

	private static RefererModule module;

	/**
	 * Starts the program on a free port and opens a second module on its database.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// This must be set before main runs, since getConnection reads the property on every
		// connection; a named mem database is shared across connections in one JVM.
		System.setProperty(Module.DB_PROPERTY, "jdbc:hsqldb:mem:referertest");
		// Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		ModuleHandler.main(new String[] { String.valueOf(port) });
		// This module reaches the same database through the property, so it sees rows the server's
		// module stored.
		module = new RefererModule();
		module.initialize();
	}

	/**
	 * Sends a request with the given Host and Referer (none if null) and returns the status line.
	 */
	private static String get(String host, String referer) throws Exception {
		Socket socket = new Socket("localhost", port);
		// HTTP/1.0 makes the server close the connection after answering, which lets readAllBytes
		// below finish.
		String request = "GET / HTTP/1.0\r\nHost: " + host + "\r\n";
		if (referer != null) {
			request += "Referer: " + referer + "\r\n";
		}
		OutputStream out = socket.getOutputStream();
		// The extra CRLF is the blank line that ends the headers.
		out.write((request + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		InputStream in = socket.getInputStream();
		String answer = new String(in.readAllBytes(), "ISO-8859-1");
		socket.close();
		// Only the status line is kept, up to the first CRLF.
		return answer.substring(0, answer.indexOf("\r\n"));
	}

	/**
	 * Returns the referers of getResultByDomain, without the header row.
	 */
	private static List referers(Object result) {
		List list = (List) result;
		// Row 0 must be the header row holding the single column name Referer.
		assertArrayEquals(new String[] { "Referer" }, (String[]) list.get(0));
		String[] referers = new String[list.size() - 1];
		for (int i = 1; i < list.size(); i++) {
			String[] row = (String[]) list.get(i);
			assertEquals(1, row.length);
			referers[i - 1] = row[0];
		}
		return Arrays.asList(referers);
	}

	@Test
	public void startFindsTheTableAndKeepsItsRows() throws Exception {
		// Only the status prefix is checked, since the handler writes no page.
		assertTrue(get("www.start.de", "http://other.org/").startsWith("HTTP/1.1 "));
		RefererModule later = new RefererModule();
		later.initialize();
		assertEquals(Arrays.asList("http://other.org/"), referers(later.getResultByDomain("start.de")));
	}

	@Test
	public void recordsThirdPartyReferersOnce() throws Exception {
		get("www.shop.example.com", "http://news.example.org/a");
		get("example.com", "http://news.example.org/a");
		get("www.shop.example.com", "http://blog.example.com/b");
		get("www.shop.example.com", null);
		get("www.shop.example.com", "not a url");
		// Of the five requests only the first is stored: the repeat is kept once, the same-domain
		// referer from example.com is left out, and the missing and malformed referers add
		// nothing.
		assertEquals(Arrays.asList("http://news.example.org/a"), referers(module.getResultByDomain("example.com")));
	}

	@Test
	public void looksUpByDomainAndValue() throws Exception {
		get("a.lookup.net", "http://search.org/?q=shoes");
		get("a.lookup.net", "http://search.org/?q=hats");
		get("b.other.net", "http://search.org/?q=shoes+red");
		// Matching is by substring, so q=shoes also finds q=shoes+red from another domain.
		assertEquals(Arrays.asList("http://search.org/?q=shoes", "http://search.org/?q=shoes+red"),
				module.getResultByValue("q=shoes"));
		assertEquals(Arrays.asList("http://search.org/?q=shoes"),
				referers(module.getFullResultByDomainAndValue("lookup.net", "shoes")));
		assertEquals(Arrays.asList(), referers(module.getResultByDomain("nothing.net")));
	}

	@Test
	public void upkeepEmptiesDropsAndCreatesTheTable() throws Exception {
		get("keep.com", "http://first.org/");
		module.deleteAllRows();
		assertEquals(Arrays.asList(), referers(module.getResultByDomain("keep.com")));
		get("keep.com", "http://second.org/");
		assertEquals(Arrays.asList("http://second.org/"), referers(module.getResultByDomain("keep.com")));

		module.dropTable();
		// After the drop no table is left at all.
		assertTrue(module.getTableNames().isEmpty());
		module.createRefererTable();
		assertEquals(Arrays.asList("REFERER"), module.getTableNames());
		assertEquals(Arrays.asList(), referers(module.getResultByDomain("keep.com")));
	}
}
