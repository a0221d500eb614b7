/*
 * Runs the HTTP client InteractAPI against an in-process JDK HttpServer on a loopback port picked
 * by the system. Each test sets reply, the handler serializes it with Java serialization, and the
 * client call deserializes it into a Response. One test reads back a profile holding a date, a
 * number and a collection value. The other plants a java.io.File in the reply, once inside a
 * pair's collection and once as the whole reply, and expects a RemoteException whose cause is an
 * InvalidClassException.
 */
package com.pridaria.interact.api.jsoverhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's reading of the serialized replies, against a local HTTP server that answers every post with the
 * serialized object in {@code reply}.
 */
public class InteractAPITest {

	private HttpServer server;
	/**
	 * The object the handler writes back on the next request; each test sets it before calling the
	 * API, and the server's thread reads it.
	 */
	private Object reply;
	private InteractAPI api;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/interact/servlet/InteractJSService", exchange -> {
			InputStream in = exchange.getRequestBody();
			// The request body is read to its end and discarded; the reply never depends on what
			// the client sent.
			while (in.read() != -1) {
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(reply);
			}
			// The content length must be the exact byte count of the serialized reply, which is
			// why the reply is buffered in memory before the headers go out.
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(bytes.toByteArray());
			}
		});
		server.start();
		// Port 0 let the system choose a free port, so the URL is built from the port the server
		// actually got.
		api = InteractAPI.getInstance("http://127.0.0.1:" + server.getAddress().getPort() + "/interact/servlet/InteractJSService");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void readsAProfileWithDatesAndNumbers() throws Exception {
		Date memberSince = new Date(1425168000000L);
		NameValuePairImpl visits = new NameValuePairImpl("visits", NameValuePair.DATA_TYPE_NUMERIC, Double.valueOf(3));
		// The collection mixes a java.sql.Timestamp with a Double; the test checks only that both
		// elements survive, by counting them.
		visits.setValueAsCollection(new ArrayList<Object>(Arrays.asList(new Timestamp(1425168000000L), 2.5d)));
		reply = profileReply(new NameValuePairImpl("memberSince", NameValuePair.DATA_TYPE_DATETIME, memberSince), visits);

		Response response = api.getProfile("s1");

		assertEquals(memberSince, response.getProfileRecord()[0].getValueAsDate());
		assertEquals(Double.valueOf(3), response.getProfileRecord()[1].getValueAsNumeric());
		assertEquals(2, ((NameValuePairImpl) response.getProfileRecord()[1]).getValueAsCollection().size());
	}

	@Test
	public void refusesAReplyHoldingAClassThatIsNoPartOfAMessage() throws Exception {
		NameValuePairImpl files = new NameValuePairImpl("files", NameValuePair.DATA_TYPE_STRING, "reply");
		files.setValueAsCollection(new ArrayList<Object>(Collections.singletonList(new File("reply"))));
		reply = profileReply(files);
		assertRefused(() -> api.getProfile("s1"));

		reply = new File("reply");
		CommandImpl getVersion = new CommandImpl();
		getVersion.setMethodIdentifier("getVersion");
		assertRefused(() -> api.executeBatch("s1", new Command[] {getVersion}));
	}

	private static Response profileReply(NameValuePair... profile) {
		ResponseImpl response = new ResponseImpl();
		response.setSessionID("s1");
		response.setProfileRecord(profile);
		return response;
	}

	private interface Call {
		Object run() throws Exception;
	}

	private static void assertRefused(Call call) throws Exception {
		try {
			Object result = call.run();
			fail("reply read: " + result);
		} catch (RemoteException e) {
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof InvalidClassException);
		}
	}
}
