/*
 * Checks that getSecondLevelDomain keeps the last two labels, leaves a two-label host unchanged
 * and returns a host without dots whole.
 */
package de.renlarel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tests the rule of HttpDomain.
 */
public class HttpDomainTest {

	@Test
	public void keepsTheLastTwoLabels() {
		assertEquals("example.com", new HttpDomain("www.shop.example.com").getSecondLevelDomain());
		assertEquals("example.com", new HttpDomain("example.com").getSecondLevelDomain());
		assertEquals("localhost", new HttpDomain("localhost").getSecondLevelDomain());
	}
}
