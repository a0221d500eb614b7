/*
 * Sends Java-serialized MessageObject commands over HTTP(S) to one fixed URL and reads back a
 * serialized Response or BatchResponse. Each single-command method builds one Command, wraps it in
 * a MessageObject with isBatch false and the session id, and hands it to makeCall, which runs
 * sendRequest, then getResponse, then saves or drops cookies. The mutable fields rtToken,
 * rtUsername and rtPassword are shared by every call on an instance, and the token is replaced or
 * cleared after every response read. Proxy settings are read from JVM system properties each time
 * a connection is opened. A small parser turns a brace-delimited text form into GetOfferRequest
 * objects.
 */
package com.pridaria.interact.api.jsoverhttp;

import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.ConnectionHelper;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.MultiThreadedAuthenticator;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.util.HttpsSSLSocketFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InteractAPI {
	/**
	 * JVM system property names read on every connection open; a proxy is used only when both host
	 * and port are set, and credentials only when both username and password are set.
	 */
	private final static String HTTP_PROXY_PROTOCOL_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyProtocol";
	private final static String HTTP_PROXY_HOST_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyHost";
	private final static String HTTP_PROXY_PORT_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyPort";
	private final static String HTTP_PROXY_USERNAME_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyUsername";
	private final static String HTTP_PROXY_PASSWORD_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyPassword";
	/**
	 * Fixed at construction; every request from this instance is sent to this URL.
	 */
	private final URL _url;

	/**
	 * Sent as the m_tokenId request header; set by setAuthenticationParameter(String), then
	 * overwritten or cleared by setResponseToken after each response is read.
	 */
	private NameValuePair rtToken = null;
	/**
	 * Stored URL-encoded; sent as headers only when both username and password are non-null.
	 */
	private NameValuePair rtUsername = null;
	private NameValuePair rtPassword = null;
	
	public String getUrl() {
		return _url.toString();
	}
	
	/**
	 * new URL checks only syntax and throws MalformedURLException; no connection is made here.
	 */
	protected InteractAPI(final String url) throws MalformedURLException {
		_url = new URL(url);
	}

	/**
	 * Returns a new instance on each call; nothing is cached or shared between instances.
	 */
	public static InteractAPI getInstance(final String URL) throws MalformedURLException {
		return new InteractAPI(URL);
	}

	
	public final Response startSession(final String sessionID, final boolean relyOnExistingSession, final boolean debug,
			final String interactiveChannel, 
			final NameValuePair[] audienceID, final String audienceLevel,
			final NameValuePair[] parameters) throws RemoteException {
		
		final Command command = new CommandImpl();
		command.setMethodIdentifier("startSession");
		// getNVP casts each element to NameValuePairImpl, so another NameValuePair implementation
		// throws ClassCastException before anything is sent.
		command.setAudienceID(getNVP(audienceID));
		command.setAudienceLevel(audienceLevel);
		command.setInteractiveChannel(interactiveChannel);
		command.setEventParameters(getNVP(parameters));
		command.setRelyOnExistingSession(relyOnExistingSession);
		command.setDebug(debug);

		// A one-element array with isBatch false; makeCall then reads the reply as a single
		// Response.
		Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "startSession");
	}

	
	public final Response setDebug(final String sessionID, final boolean debug) throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("setDebug");
		command.setDebug(debug);

		Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "setDebug");
	}

	
	public final Response setAudience(final String sessionID, final NameValuePair[] audienceID, final String audienceLevel,
			final NameValuePair[] parameters) throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("setAudience");
		command.setAudienceID(getNVP(audienceID));
		command.setAudienceLevel(audienceLevel);
		command.setEventParameters(getNVP(parameters));

		Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "setAudience");
	}

	
	public final Response postEvent(final String sessionID, final String eventName, final NameValuePair[] eventParameters)
			throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("postEvent");
		command.setEvent(eventName);
		command.setEventParameters(getNVP(eventParameters));

		final Command commands[] = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "postEvent");
	}

	
	public final Response getVersion() throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("getVersion");

		final Command commands[] = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		// No session id is set, so sendRequest attaches no cookies and makeCall passes a null
		// session id to the cookie helper.
		msg.setCommands(commands);

		return makeCall(msg, "getVersion");
	}

	
	public final Response getProfile(final String sessionID) throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("getProfile");

		final Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "getProfile");
	}

	
	public final Response getOffers(final String sessionID, final String iPoint, final int numberRequested) throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("getOffers");
		command.setInteractionPoint(iPoint);
		command.setNumberRequested(numberRequested);

		final Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "getOffers");
	}

	public final Response getOffersForMultipleInteractionPoints(final String sessionID, final GetOfferRequest[] requests)
			throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("getOffersForMultipleInteractionPoints");

		command.setGetOfferRequests(requests);

		final Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);
		return makeCall(msg, "getOffersForMultipleInteractionPoints");
	}

	/**
	 * Turns the text form into GetOfferRequest objects and delegates to the array overload; a
	 * ParseException becomes a RemoteException carrying the raw string.
	 */
	public final Response getOffersForMultipleInteractionPoints(final String sessionID, final String requestStr)
			throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("getOffersForMultipleInteractionPoints");

		GetOfferRequest[] requests = null;
		try {
			requests = parseGetOfferRequest(requestStr);
		} catch (ParseException e) {
			throw new RemoteException("Invalid request string: " + requestStr, e);
		}
		return this.getOffersForMultipleInteractionPoints(sessionID, requests);
	}

	/**
	 * Each request sits in braces as {ipName,numberRequested,duplicationPolicy[,attributeSpec]},
	 * e.g. "{ip1,3,1}{ip2,2,1,(2,a=5|numeric)}" yields two requests. Text outside braces is
	 * ignored, an unclosed brace ends scanning, and the first '}' always ends a request.
	 */
	private GetOfferRequest[] parseGetOfferRequest(String rawStr) throws ParseException {
		List requests = new ArrayList();
		List requestDetailStr = new ArrayList();

		// pos2 starts at -1 so the first search for '{' begins at index 0.
		int pos1 = -1, pos2 = -1;
		do {
			pos1 = rawStr.indexOf("{", pos2 + 1);
			if (pos1 < 0)
				break;

			pos2 = rawStr.indexOf("}", pos1 + 1);
			if (pos2 < 0)
				break;

			// For "{ip1,3,1}" pos1 is 0, pos2 is 8, and the stored detail is "ip1,3,1".
			requestDetailStr.add(rawStr.substring(pos1 + 1, pos2));
		} while (true);

		// Parse request details
		Iterator iter = requestDetailStr.iterator();
		while (iter.hasNext()) {
			String requestStr = (String) iter.next();
			GetOfferRequest request = new GetOfferRequest();

			// At least two commas are required; with fewer, indexOf returns -1 and substring
			// throws StringIndexOutOfBoundsException rather than ParseException.
			int idx1 = requestStr.indexOf(",");
			request.setIpName(requestStr.substring(0, idx1));

			int idx2 = requestStr.indexOf(",", idx1 + 1);
			request.setNumberRequested(parseIntegerParameter(requestStr.substring(idx1 + 1, idx2)));

			int idx3 = requestStr.indexOf(",", idx2 + 1);
			// A third comma means an attribute spec follows. For "ip1,3,1" idx1 is 3, idx2 is 5,
			// idx3 is -1, so the policy is parsed from "1" by the else branch.
			if (idx3 >= 0) {
				request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1, idx3)));

				// The root is only a container; the request keeps its first child, or null when
				// the spec does not start with '(' and nothing was added.
				OfferAttributeRequirements reqtRoot = new OfferAttributeRequirements();
				parseOfferRequestAttributes(reqtRoot, requestStr.substring(idx3 + 1));
				request.setOfferAttributes(reqtRoot.getChildRequirements() != null && reqtRoot.getChildRequirements().length > 0 ? reqtRoot
						.getChildRequirements()[0] : null);
			} else {
				request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1)));
			}

			requests.add(request);
		}

		return (GetOfferRequest[]) requests.toArray(new GetOfferRequest[0]);
	}

	/**
	 * Wraps NumberFormatException as ParseException with offset 0, so callers handle one checked
	 * type; Integer.parseInt rejects surrounding spaces such as " 3".
	 */
	private int parseIntegerParameter(String str) throws ParseException {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a valid integer: " + str, 0);
		}
	}

	/**
	 * Parses groups of the form (numberRequested,name=value|type;name=value|type) into
	 * OfferAttributeRequirements under parent. Input not starting with '(' adds nothing.
	 */
	private void parseOfferRequestAttributes(OfferAttributeRequirements parent, String attributeRequirements) throws ParseException {
		if (!attributeRequirements.startsWith("("))
			return;

		// Searching from index 1 skips this group's own opening parenthesis.
		int nextStartPos = attributeRequirements.indexOf("(", 1);
		int nextEndPos = attributeRequirements.indexOf(")", 1);

		OfferAttributeRequirements reqt = new OfferAttributeRequirements();

		int pos1 = attributeRequirements.indexOf(",");
		// For "(2,a=5|numeric)" pos1 is 2 and numberRequested becomes 2.
		reqt.setNumberRequested(parseIntegerParameter(attributeRequirements.substring(1, pos1)));

		int pos2 = attributeRequirements.indexOf(",", pos1 + 1);

		String attributeStr;
		// The attribute list ends at the string end when there is no second comma, at ')' when the
		// group closes before that comma, and otherwise at the comma. For "(2,a=5|numeric)" there
		// is no second comma, so attributeStr is "a=5|numeric)".
		if (pos2 < 0) {
			attributeStr = attributeRequirements.substring(pos1 + 1);
		} else if (nextEndPos < pos2) {
			attributeStr = attributeRequirements.substring(pos1 + 1, nextEndPos);
		} else {
			attributeStr = attributeRequirements.substring(pos1 + 1, pos2);
		}

		if ((attributeStr != null) && (attributeStr.trim().length() > 0)) {
			// Each ';'-separated attribute must contain '=' and '|'; the name precedes '=', the
			// value lies between '=' and '|', the type follows '|'.
			String[] attributes = attributeStr.split(";");
			for (int idx = 0, totalAttrs = attributes.length; idx < totalAttrs; idx++) {
				String attr = attributes[idx];

				pos1 = attr.indexOf("=");
				pos2 = attr.indexOf("|");

				NameValuePairImpl nvp = new NameValuePairImpl();
				nvp.setName(attr.substring(0, pos1));

				String attrType = attr.substring(pos2 + 1);
				// Strips every trailing ')' because the attribute text can run to the end of one
				// or more closed groups, e.g. "numeric))" becomes "numeric".
				while (attrType.endsWith(")")) {
					attrType = attrType.substring(0, attrType.length() - 1);
				}

				nvp.setValueDataType(attrType);
				if ("datetime".equals(attrType)) {
					// Parsed in the default time zone; a value not matching MM/dd/yyyy HH:mm:ss
					// makes SimpleDateFormat throw ParseException.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					Calendar dt = Calendar.getInstance();
					dt.setTime(dateFormat.parse(attr.substring(pos1 + 1, pos2)));
					nvp.setValueAsDate(dt.getTime());
				} else if ("numeric".equals(attrType)) {
					// Double.valueOf throws NumberFormatException here, which is not converted to
					// ParseException; "a=5|numeric" stores 5.0.
					nvp.setValueAsNumeric(Double.valueOf(attr.substring(pos1 + 1, pos2)));
				} else {
					// Any type other than datetime or numeric is stored as string, replacing the
					// type set above.
					nvp.setValueDataType("string");
					nvp.setValueAsString(attr.substring(pos1 + 1, pos2));
				}

				reqt.addAttributes(new NameValuePair[] { nvp });
			}
		}

		parent.addChildRequirement(reqt);

		// At this point pos2 holds the '|' index within the last attribute when the loop ran;
		// recursion also stops when no later '(' exists.
		if ((pos2 < 0) || (nextStartPos < 0)) {
			return;
		}

		// When the next '(' precedes the next ')', the following group is nested as a child of
		// reqt; otherwise it becomes a sibling under parent.
		if (nextStartPos < nextEndPos) {
			parseOfferRequestAttributes(reqt, attributeRequirements.substring(nextStartPos));
		} else {
			parseOfferRequestAttributes(parent, attributeRequirements.substring(nextStartPos));
		}
	}

	
	/**
	 * Sends the caller's commands with isBatch true. The reply may be a single Response, which is
	 * wrapped in a BatchResponseImpl with its status code and session id, or a BatchResponse; any
	 * other type returns null.
	 */
	public final BatchResponse executeBatch(final String sessionID, final Command[] commands) throws RemoteException {

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(true);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		URLConnection urlConnection = null;
		try {
			urlConnection = sendRequest(msg,"ExecuteBatch");
			// Also updates the stored token from the m_tokenId header and disconnects in its own
			// finally block.
			final Object respObj = getBatchResponse(urlConnection,"ExecuteBatch");
			BatchResponse response = null;
			if (respObj instanceof Response) {
				final Response errRespObj = (Response) respObj;
				final BatchResponseImpl errResp = new BatchResponseImpl();
				errResp.setBatchStatusCode(errRespObj.getStatusCode());
				errResp.setResponses(new Response[] { errRespObj });
				errResp.setSessionId(errRespObj.getSessionID());
				response = errResp;
			} else if (respObj instanceof BatchResponse) {
				response = (BatchResponse) respObj;
			}

			ConnectionHelper.printResponseHeaders(sessionID, urlConnection);

			// If any command in the batch is endSession, the session's cookie is removed and the
			// token cleared instead of saving new cookies.
			if (includes(msg, "endSession")) {
				ConnectionHelper.getInstance().removeCookie(sessionID);
				//remove the RT headers.
				setResponseToken(null);
			} else {
				getCookies(sessionID, urlConnection);
			}

			return response;
		} finally {
			// Runs on success and failure, so the connection is released even when reading throws.
			closeURLConnection(urlConnection);
		}
	}

	
	public final Response endSession(final String sessionID) throws RemoteException {

		final Command command = new CommandImpl();
		command.setMethodIdentifier("endSession");

		final Command[] commands = new Command[] { command };

		final MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "endSession");
	}

	/**
	 * Order matters: the request is sent, the response read (which updates the token), headers
	 * logged, and only then cookies saved or removed for the session.
	 */
	private Response makeCall(final MessageObject msg, final String method) throws RemoteException {

		URLConnection urlConnection = null;
		try {
			urlConnection = sendRequest(msg, method);
			final Response response = getResponse(urlConnection,method);

			final String sessionId = msg.getSessionID();
			ConnectionHelper.printResponseHeaders(sessionId, urlConnection);
			// Decided by the method name passed in, not by the command contents.
			if ("endSession".equals(method)) {
				ConnectionHelper.getInstance().removeCookie(sessionId);
				//remove the RT headers.
				setResponseToken(null);
			} else {
				getCookies(sessionId, urlConnection);
			}
			return response;
		} finally {
			closeURLConnection(urlConnection);
		}

	}

	private void getCookies(final String sessionID, URLConnection urlConnection) {
		// HttpURLConnection returns only the last value when Set-Cookie appears more than once,
		// and null when absent.
		String cookies = urlConnection.getHeaderField("Set-Cookie");
		ConnectionHelper.getInstance().saveCookie(sessionID, cookies);
	}

	/**
	 * Opens the connection, sets auth headers, attaches saved cookies for a non-blank session id,
	 * and enables output, all before getOutputStream connects, since request properties cannot
	 * change after that. The message is then written with Java serialization.
	 */
	private URLConnection sendRequest(final MessageObject msg,final String method) throws RemoteException
	{
		URLConnection urlConnection = null;
		
		// get a URL connection
        urlConnection = getURLConnection();
        setAuthenticationHeader(urlConnection);
		ObjectOutputStream out = null;
		try {
			final String sessionId = msg.getSessionID();
			if ((sessionId != null) && (sessionId.trim().length() > 0)) {
				ConnectionHelper.getInstance().putCookies(sessionId, urlConnection, null);
			}
			// setDoOutput must precede getOutputStream, which otherwise throws ProtocolException;
			// for HTTP it also turns the request into a POST.
			setExtraConnectionProperties(urlConnection);
			ConnectionHelper.printRequestHeaders(sessionId, urlConnection);

			out = new ObjectOutputStream(urlConnection.getOutputStream());
			out.writeObject(msg);
			out.flush();
		} catch(IOException e) {
			// The message carries the method name and target URL to help locate the failing call.
			throw new RemoteException(method + " : "
					+ urlConnection.getURL().toString(), e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				throw new RemoteException(method, e);
			}
		}
		return urlConnection;
	}

	
	/**
	 * Linear scan that stops at the first command whose identifier equals the given one.
	 */
	private boolean includes(MessageObject message, String identifier) {
		final Command[] commands = message.getCommands();
		final int numberOfCommands = commands.length;
		for (int idx = 0; idx < numberOfCommands; idx++) {
			final Command command = commands[idx];
			if (command.getMethodIdentifier().equals(identifier)) {
				return true; // early termination
			}
		}
		return false;
	}

	/**
	 * Returns Object because the reply may be a Response or a BatchResponse; executeBatch checks
	 * the type. The finally block disconnects, so the caller's later close is a repeat.
	 */
	private Object getBatchResponse(URLConnection urlConnection, String method) throws RemoteException
    {
    	Object response = null;
    	ObjectInputStream in = null;
        try
        {
            in = MessageObject.getMessageInputStream(urlConnection.getInputStream());
            response = in.readObject();
            // Read right after deserialization; a missing or blank header clears the stored token.
            setResponseToken(urlConnection.getHeaderField("m_tokenId"));
            in.close();
        }
        catch(EOFException eof)
        {
        	throw new RemoteException(method, eof);
        }
        catch(IOException e)
        {
        	// EOFException is caught above, so this branch handles other IOExceptions with the
        	// same wrapping.
        	throw new RemoteException(method, e);
        }
        catch(ClassNotFoundException ce)
        {
        	throw new RemoteException(method, ce);
        }
        finally
        {
        	try
            {
                if(in != null)
                {
                    in.close();
                }
            }
            catch(IOException e)
            {
            	throw new RemoteException(method, e);
            }
        	finally {
        		closeURLConnection(urlConnection);
        	}
        }
	    
	    return response;
    }
    
	/**
	 * The cast assumes the server sent a Response; any other serialized type throws
	 * ClassCastException, which is not wrapped.
	 */
	private Response getResponse(final URLConnection urlConnection,final String method) throws RemoteException {

		Response response = null;
		ObjectInputStream in = null;
		try {
			in = MessageObject.getMessageInputStream(urlConnection.getInputStream());
			response = (Response) in.readObject();
			// Same token refresh as in getBatchResponse, so each call's reply sets the token used
			// by the next request.
			setResponseToken(urlConnection.getHeaderField("m_tokenId"));
			in.close();
		} catch (IOException e) {
			throw new RemoteException(method + " : " + urlConnection.getURL().toString(), e);
		} catch (ClassNotFoundException ce) {
			throw new RemoteException(method, ce);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				throw new RemoteException(method, e);
			}
		}
		return response;

	}

	/**
	 * Delegates to the overridable overload and turns a null connection into RemoteException.
	 */
	private URLConnection getURLConnection() throws RemoteException {

		URLConnection conn = null;

		if (_url == null) {
			throw new RemoteException("URL must not be null");
		}

		conn = getURLConnection(_url);

		if (conn == null) {
			throw new RemoteException("Unable to get a connection to URL " + _url.toString());
		}
		return conn;
	}

	/**
	 * Protected so subclasses can supply their own connection; the proxy protocol property is read
	 * on every call, so changes apply to the next request.
	 */
	protected URLConnection getURLConnection(final URL url) throws RemoteException {

		URLConnection conn = null;
		Proxy proxy = null;

		try {
			final String proxyProtocol = System.getProperty(HTTP_PROXY_PROTOCOL_JVM_PROPERTY_NAME);
			proxy = setProxy(proxyProtocol);	

			if (null != proxy) {
				conn = url.openConnection(proxy);
			} else {
				conn = url.openConnection();
			}

		} catch (IOException e) {
			throw new RemoteException("Unable to open a connection to URL " + url.toString(), e);
		}
		return conn;
	}

	/**
	 * Disabling caches keeps each response coming from the server rather than a local cache.
	 */
	private void setExtraConnectionProperties(final URLConnection conn) throws RemoteException {
		// set the connection properties
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
	}

	private void closeURLConnection(final URLConnection conn) {
		// Only HttpURLConnection is disconnected; other connection types are left as they are, and
		// null is ignored.
		if ((conn != null) && (conn instanceof HttpURLConnection)) {
			((HttpURLConnection) conn).disconnect();
		}
	}

	/**
	 * Copies into a new array; null input returns null and null elements stay null.
	 */
	private NameValuePairImpl[] getNVP(final NameValuePair[] input) {
		if (input == null) {
			return null;
		}

		final NameValuePairImpl[] result = new NameValuePairImpl[input.length];
		for (int x = 0; x < input.length; x++) {
			result[x] = (NameValuePairImpl) input[x];
		}
		return result;
	}

	private Proxy setProxy(final String proxyProtocol){

		Proxy proxy = null;
		final String proxyHost = System.getProperty(HTTP_PROXY_HOST_JVM_PROPERTY_NAME);
		final String proxyPort = System.getProperty(HTTP_PROXY_PORT_JVM_PROPERTY_NAME);
		final String proxyUsername = System.getProperty(HTTP_PROXY_USERNAME_JVM_PROPERTY_NAME);
		final String proxyPassword = System.getProperty(HTTP_PROXY_PASSWORD_JVM_PROPERTY_NAME);

		// With protocol "https", opens and immediately closes a socket to the target host and port
		// through HttpsSSLSocketFactory, ignoring any IOException.
		if (null != proxyProtocol && proxyProtocol.equals("https")) {
			HttpsSSLSocketFactory sslSocketFactory = new HttpsSSLSocketFactory();
			try {
				sslSocketFactory.createSocket(_url.getHost(), _url.getPort()).close();
			} catch (IOException e1) {
			}
		}

		if(null != proxyHost && null != proxyPort){
			// Integer.parseInt throws NumberFormatException on a non-numeric port, which escapes
			// getURLConnection unwrapped.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost,Integer.parseInt(proxyPort)));
			if (null != proxyUsername && null != proxyPassword) {
				// Credentials are stored for the current thread, and the JVM-wide default
				// Authenticator is replaced on each connection that has them.
				MultiThreadedAuthenticator.setThreadUsername(proxyUsername);
				MultiThreadedAuthenticator.setThreadPassword(proxyPassword);
				Authenticator.setDefault(new MultiThreadedAuthenticator());
			}

		}
		
		return proxy;
	}

	/**
	 * A blank username or null password leaves existing credentials unchanged; both are
	 * URL-encoded as UTF-8, so "a b" is stored as "a+b".
	 */
	public void setAuthenticationParameter(final String username, final String password)
			throws UnsupportedEncodingException {
		if (StringUtils.isBlank(username) || null == password) {
			return;
		}
		rtUsername = new NameValuePairImpl("m_user_name", "string",
				URLEncoder.encode(username, Charset.forName("UTF-8").name()));
		rtPassword = new NameValuePairImpl("m_user_password", "string",
				URLEncoder.encode(password, Charset.forName("UTF-8").name()));
	}
	
	/**
	 * A blank token is ignored, so this method cannot clear a stored token.
	 */
	public void setAuthenticationParameter(final String rtToken) {
		if (StringUtils.isBlank(rtToken)) {
			return;
		}
		this.rtToken = new NameValuePairImpl("m_tokenId", "string", rtToken);
	}
	
	/**
	 * The token header and the credential headers are independent, so both can be sent on one
	 * request.
	 */
	private void setAuthenticationHeader(final URLConnection urlConnection) {
		if (null != rtToken) {
			urlConnection.setRequestProperty(rtToken.getName(), rtToken.getValueAsString());
		}
		if(null != rtUsername && null != rtPassword){
			urlConnection.setRequestProperty(rtUsername.getName(), rtUsername.getValueAsString());
			urlConnection.setRequestProperty(rtPassword.getName(), rtPassword.getValueAsString());
		}
		
	}
	
	/**
	 * Null or blank clears the token; otherwise the existing pair is updated in place or a new
	 * m_tokenId pair is created.
	 */
	private void setResponseToken(final String rtToken){
		if (StringUtils.isBlank(rtToken)) {
			this.rtToken = null;
			return;
		}
		if( null != this.rtToken ){
			this.rtToken.setValueAsString(rtToken);
		}else{
			this.rtToken = new NameValuePairImpl("m_tokenId", "string", rtToken);
		}
	}
	
	/**
	 * Returns null after endSession or after a response that carried no token.
	 */
	public String getHeaderToken(){
		if( null == rtToken ){
			return null;
		}
		return rtToken.getValueAsString();
	}
}
