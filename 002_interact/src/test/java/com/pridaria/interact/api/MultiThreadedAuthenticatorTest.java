/*
 * Checks the per-thread proxy credentials of MultiThreadedAuthenticator through the JVM-wide
 * default authenticator, the route java.net takes when a proxy asks for a login. Credentials set
 * on the calling thread come back for a PROXY request and not for a SERVER one. A thread that set
 * none gets null.
 */
package com.pridaria.interact.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The answers of the authenticator that InteractAPI installs for a proxy, asked as the networking code asks.
 */
public class MultiThreadedAuthenticatorTest {

	@Before
	public void setUp() {
		Authenticator.setDefault(new MultiThreadedAuthenticator());
	}

	@After
	public void tearDown() {
		Authenticator.setDefault(null);
		// Clearing the thread's username and password keeps one test's credentials out of the next
		// test run on the same thread, whose null check would otherwise depend on test order.
		MultiThreadedAuthenticator.setThreadUsername(null);
		MultiThreadedAuthenticator.setThreadPassword(null);
	}

	@Test
	public void givesTheProxyCredentialsOnlyToTheProxy() throws Exception {
		MultiThreadedAuthenticator.setThreadUsername("proxyUser");
		MultiThreadedAuthenticator.setThreadPassword("proxyPassword");

		PasswordAuthentication proxy = ask(RequestorType.PROXY);
		assertEquals("proxyUser", proxy.getUserName());
		assertArrayEquals("proxyPassword".toCharArray(), proxy.getPassword());
		assertNull(ask(RequestorType.SERVER));
	}

	@Test
	public void answersNoCredentialsOnAThreadThatSetNone() throws Exception {
		assertNull(ask(RequestorType.PROXY));
	}

	private static PasswordAuthentication ask(RequestorType type) throws Exception {
		return Authenticator.requestPasswordAuthentication("proxy.example", null, 3128, "http", "realm", "basic",
				new URL("http://interact.example/interact/servlet/InteractJSService"), type);
	}
}
