package com.pridaria.interact.api.jsoverhttp;

import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.OfferAttributeRequirements;
import com.pridaria.interact.api.Response;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides remote API methods for accessing Interact
 * features.  The API methods take command input values and sends them to
 * a Unica Interact runtime.
 *  The following system properties can be set for a Java client application:
 *  <br>&nbsp;
 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;com.unica.interact.api.SessionIDCookieName = (Interact Server session ID cookie name, the default is jsessionid)
 *  <br>&nbsp;&nbsp;&nbsp;&nbsp;com.unica.interact.api.insertSessionIDAsCookie = (true - set the session ID cookie, false - set as HTTP request header)
 *  <br>&nbsp;
 * 
 */
public class InteractAPI {

	/**
	 * Default Interact Server session ID cookie name
	 */
	public static final String DEFAULT_SESSION_ID_COOKIE_NAME = "jsessionid";
		
	/**
	 * System property name to specify the Interact Server session ID cookie name
	 */
	public static final String SESSION_ID_COOKIE_NAME_PROPERTY = "com.unica.interact.api.SessionIDCookieName";
		
	/**
	 * System property name to specify whether to use the session ID cookie
	 */
	public static final String INSERT_SESSION_ID_AS_COOKIE_PROPERTY = "com.unica.interact.api.insertSessionIDAsCookie";
		
	/**
	 * HTTP cookie header name
	 */
	public static final String COOKIE_HEADER_NAME = "Cookie";
		
	/**
	 * '=' constant
	 */
	public static final String EQUALS = "=";
	
	private static String _sessionIDCookieName = DEFAULT_SESSION_ID_COOKIE_NAME;
	
	private static boolean _insertSessionIDAsCookie = false;
	
	private final URL _url;

	static{
		String cookieName = System.getProperty(SESSION_ID_COOKIE_NAME_PROPERTY);
		if(cookieName != null && cookieName.trim().length() > 0)
			_sessionIDCookieName = cookieName;		
		
		String insertSessionIDAsCookie = System.getProperty(INSERT_SESSION_ID_AS_COOKIE_PROPERTY);
		if(insertSessionIDAsCookie != null && insertSessionIDAsCookie.trim().equalsIgnoreCase("true"))
			_insertSessionIDAsCookie = true;		
	}

	/**
	 * This method returns the HttpServer URL configured when the class is
	 * instantiated.
	 * 
	 * @return The Http Server URL.
	 */
	public String getUrl(){
		return _url.toString();
	}

	/**
	 * This constructor initializes the URL to the Unica Interact Web Application
	 * or Web Service.
	 * 
	 * @param url
	 * The URL Interact or its web service
	 * @throws java.net.MalformedURLException
	 * Return an exception if the URL is not valid
	 */
	protected InteractAPI(String url) throws MalformedURLException {
		_url = new URL(url);
	}

	/**
	 * This static method creates an InteractAPI for the given url.
	 * 
	 * @param url
	 * The URL of the Interact server of which the InteractAPI resides
	 * @return an InteractAPI object
	 * @throws java.net.MalformedURLException
	 * Returns an exception if the URL is not valid
	 */
	public static InteractAPI getInstance(String url) throws MalformedURLException {
		return new InteractAPI(url);
	}

	/*
	 * Constructs a command with startSession as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID The session ID that identifies the current session
	 * @param relyOnExistingSession See@com.pridaria.interact.api.Command.setRelyOnExistingSession()
	 * @param debug See@com.pridaria.interact.api.Command.setDebug()
	 * @param
	 * interactiveChannel-See@com.pridaria.interact.api.Command.setInteractiveChannel()
	 * @param
	 * audienceID-See@com.pridaria.interact.api.Command.setAudienceID()
	 * @param
	 * audienceLevel-See@com.pridaria.interact.api.Command.setAudienceLevel()
	 * @param
	 * parameters-See@com.pridaria.interact.api.Command.setEventParameters()
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response startSession(String sessionID, boolean relyOnExistingSession, boolean debug, String interactiveChannel,
			NameValuePair[] audienceID, String audienceLevel, NameValuePair[] parameters) throws RemoteException {

		Command command = new CommandImpl();
		command.setMethodIdentifier("startSession");
		command.setAudienceID(getNVP(audienceID));
		command.setAudienceLevel(audienceLevel);
		command.setInteractiveChannel(interactiveChannel);
		command.setEventParameters(getNVP(parameters));
		command.setRelyOnExistingSession(relyOnExistingSession);
		command.setDebug(debug);
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "startSession");
	}

	/*
	 * Constructs a command with setDebug as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID
	 * The session ID that identifies the current session
	 * @param debug
	 * See@com.pridaria.interact.api.Command.setDebug()
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response setDebug(String sessionID, boolean debug) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("setDebug");
		command.setDebug(debug);
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);
		
		return makeCall(msg, "setDebug");
	}

	/*
	 * Constructs a command with setAudience as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID
	 * The session ID that identifies the current session
	 * @param
	 * audienceID-See@com.pridaria.interact.api.Command.setAudienceID()
	 * @param
	 * audienceLevel-See@com.pridaria.interact.api.Command.setAudienceLevel()
	 * @param
	 * parameters-See@com.pridaria.interact.api.Command.setEventParameters()
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response setAudience(String sessionID, NameValuePair[] audienceID, String audienceLevel, NameValuePair[] parameters)
			throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("setAudience");
		command.setAudienceID(getNVP(audienceID));
		command.setAudienceLevel(audienceLevel);
		command.setEventParameters(getNVP(parameters));
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "setAudience");
	}

	/*
	 * Constructs a command with postEvent as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID
	 * The session ID that identifies the current session
	 * @param eventName
	 * The event to be processed. See also: @com.pridaria.interact.api.Command.setEvent()
	 * @param
	 * eventParameters-See@com.pridaria.interact.api.Command.setEventParameters()
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response postEvent(String sessionID, String eventName, NameValuePair[] eventParameters) throws RemoteException {

		Command command = new CommandImpl();
		command.setMethodIdentifier("postEvent");
		command.setEvent(eventName);
		command.setEventParameters(getNVP(eventParameters));
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "postEvent");
	}

	/*
	 * Constructs a command with getVersion as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response getVersion() throws RemoteException {

		Command command = new CommandImpl();
		command.setMethodIdentifier("getVersion");
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setCommands(commands);

		return makeCall(msg, "getVersion");
	}

	/*
	 * Constructs a command with getProfile as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID The session ID that identifies the current session
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response getProfile(String sessionID) throws RemoteException {

		Command command = new CommandImpl();
		command.setMethodIdentifier("getProfile");
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		return makeCall(msg, "getProfile");
	}

	/*
	 * Constructs a command with getOffers as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID
	 * The session ID that identifies the current session
	 * @param
	 * iPoint-See@com.pridaria.interact.api.Command.setInteractionPoint
	 * @param
	 * numberRequested-See@com.pridaria.interact.api.Command.setNumberRequested()
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response getOffers(String sessionID, String iPoint, int numberRequested) throws RemoteException {

		Command command = new CommandImpl();
		command.setMethodIdentifier("getOffers");
		command.setInteractionPoint(iPoint);
		command.setNumberRequested(numberRequested);

		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);
		
		return makeCall(msg, "getOffers");
	}

	/**
	 * Constructs a command with getOffersForMultipleInteractionPoints as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID The session ID that identifies the current session
	 * @param requests The get offer requests.
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException When the call to the server fails
	 */
	public final Response getOffersForMultipleInteractionPoints(String sessionID, GetOfferRequest[] requests)
			throws RemoteException {
		
		Command command = new CommandImpl();
		command.setMethodIdentifier("getOffersForMultipleInteractionPoints");
		command.setGetOfferRequests(requests);
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);
		
		return makeCall(msg, "getOffersForMultipleInteractionPoints");
	}

	/**
	 * Parses the given request string into the request objects and delegates
	 * the call to getOffersForMultipleInteractionPoints(String, GetOfferRequest[]).
	 * 
	 * The format of each single request is {interactionPointName, numberRequested, overridePolicy, 
	 * (attributeRequirement; attributeRequirement; ...)}
	 * @param sessionID The session ID that identifies the current session
	 * @param requestStr The string represents which ipoints should be involved and the associated 
	 * requirements to get the offers.
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException When the string cannot be parsed or the call to the server fails
	 */
	public final Response getOffersForMultipleInteractionPoints(String sessionID, String requestStr)
			throws RemoteException {
		
		Command command = new CommandImpl();
		command.setMethodIdentifier("getOffersForMultipleInteractionPoints");

		// Parse requests from the string for multiple ipoints. 
		GetOfferRequest[] requests = null;
		try {
			requests = parseGetOfferRequest(requestStr);
		} catch (ParseException pe) {
			throw new RemoteException("Invalid request string: " + requestStr, pe);
		}

		return getOffersForMultipleInteractionPoints(sessionID, requests);
	}

	/**
	 * Parse the requests of all ipoints from a complete string.
	 * 
	 * Format of the complete string:
	 * [ipoint1{ipName, numberRequested, overridePolicy, (requirements)}[ipoint2{ipName,numberRequested,overridePolicy,
	 * (requirements)} ... ]]
	 * Each of the {} part represents the request of single ipoint.
	 * @param rawStr The given string
	 * @return The GetOfferRequest objects for all ipoints included 
	 * @throws ParseException When the parsing failed.
	 */
	private GetOfferRequest[] parseGetOfferRequest(String rawStr)	throws ParseException {
		List requests = new ArrayList();
		
		int pos1 = -1;
		int pos2 = -1;
		List requestDetailStr = new ArrayList();
		while ((pos1 = rawStr.indexOf("{", pos2 + 1)) >= 0) {
			pos2 = rawStr.indexOf("}", pos1 + 1);
			if (pos2 < 0) {
				break;
			}
			requestDetailStr.add(rawStr.substring(pos1 + 1, pos2));
		}

		for (Iterator iter = requestDetailStr.iterator(); iter.hasNext();) {
			String requestStr = (String)iter.next();
			GetOfferRequest request = new GetOfferRequest();
			// Format of the string: {ipName, numberRequested, overridePolicy,(attributeRequirements)}
			int idx1 = requestStr.indexOf(","); 
			request.setIpName(requestStr.substring(0, idx1));
			int idx2 = requestStr.indexOf(",", idx1 + 1);
			request.setNumberRequested(parseIntegerParameter(requestStr.substring(idx1 + 1, idx2)));
		
			int idx3 = requestStr.indexOf(",", idx2 + 1);
			if (idx3 >= 0) { // The attribute requirements part is optional.
				request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1, idx3)));
				OfferAttributeRequirements reqtRoot = new OfferAttributeRequirements();
				parseOfferRequestAttributes(reqtRoot, requestStr.substring(idx3 + 1));
				request.setOfferAttributes(reqtRoot.getChildRequirements() != null &&
						reqtRoot.getChildRequirements().length > 0 ? reqtRoot.getChildRequirements()[0] : null);
			} else {
				request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1)));
			}
			
			requests.add(request);
		}
		
		return (GetOfferRequest[])requests.toArray(new GetOfferRequest[0]);
	}

	/**
	 * To parse an integer value represented in string.
	 * @param val The string format integer value
	 * @return The integer value
	 * @throws ParseException when the parsing failed
	 */
	private int parseIntegerParameter(String val) throws ParseException {
		try {
			return Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
			throw new ParseException("Not a valid integer: " + val, 0);
		}
	}
	
	/**
	 * Parse the attribute requirements specified in a string.
	 * Format of the requirements in string:
	 * (numberRequested, attr1=strVal1|string;attr2=strVal2|numeric;attr3=dateStr|datetime; (childRequirement); )
	 * @param parent The parent requirement of this one retrieved from the string.
	 * @param attributeRequirements The requirement string
	 * @throws ParseException if the parsing failed.
	 */
	private void parseOfferRequestAttributes(OfferAttributeRequirements parent, String attributeRequirements) throws ParseException {
		if (!attributeRequirements.startsWith("(")) { // Reach the end
			return;
		}
		
		int nextStartPos = attributeRequirements.indexOf("(", 1);
		int nextEndPos = attributeRequirements.indexOf(")", 1);
		
		OfferAttributeRequirements reqt = new OfferAttributeRequirements();

		String attributeStr;
		int pos1, pos2;
		
		pos1 = attributeRequirements.indexOf(",");
		reqt.setNumberRequested(parseIntegerParameter(attributeRequirements.substring(1, pos1)));

		pos2 = attributeRequirements.indexOf(",", pos1 + 1);
		if (pos2 < 0){
			attributeStr = attributeRequirements.substring(pos1 + 1);
		} else if (nextEndPos < pos2) {
			attributeStr = attributeRequirements.substring(pos1 + 1, nextEndPos);
		} else {
			attributeStr = attributeRequirements.substring(pos1 + 1, pos2);
		}

		if (attributeStr != null && attributeStr.trim().length() > 0) {
			
			String[] attributes = attributeStr.split(";");
			
			for (int idx = 0, totalAttrs = attributes.length; idx < totalAttrs; idx++) {
				String attr = attributes[idx];
				
				pos1 = attr.indexOf("=");
				pos2 = attr.indexOf("|");

				NameValuePairImpl nvp = new NameValuePairImpl();
				nvp.setName(attr.substring(0, pos1));
				String attrType = attr.substring(pos2 + 1);
				while (attrType.endsWith(")")){
					attrType = attrType.substring(0,(attrType.length() - 1));
				}
				nvp.setValueDataType(attrType);
				
				if ("datetime".equals(attrType)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
					Calendar dt = Calendar.getInstance();
					dt.setTime(dateFormat.parse(attr.substring(pos1 + 1, pos2)));
					nvp.setValueAsDate(dt.getTime());
				} else if ("numeric".equals(attrType)) {
					nvp.setValueAsNumeric(new Double(attr.substring(pos1 + 1, pos2)));
				} else {
					nvp.setValueDataType("string");
					nvp.setValueAsString(attr.substring(pos1 + 1, pos2));
				}
				
				reqt.addAttributes(new NameValuePair[]{nvp});
			}
		}

		parent.addChildRequirement(reqt);

		if (pos2 >= 0 && nextStartPos >= 0){
			if (nextStartPos < nextEndPos) {
				parseOfferRequestAttributes(reqt, attributeRequirements.substring(nextStartPos));
			} else {
				parseOfferRequestAttributes(parent, attributeRequirements.substring(nextStartPos));
			}
		}
		
	}

	/*
	 * Executes a batch at once from a list of commands
	 * 
	 * @param sessionID
	 * The session ID that identifies the current session
	 * @param
	 * commands-See@com.pridaria.interact.api.Command
	 * @return See: @com.pridaria.interact.api.BatchResponse
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final BatchResponse executeBatch(String sessionID, Command[] commands) throws RemoteException {
		MessageObject msg = new MessageObject();
		msg.setIsBatch(true);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);

		URLConnection urlConnection = null;

		try {
			urlConnection = sendRequest(msg, "ExecuteBatch");
			BatchResponse response = getBatchResponse(urlConnection, "ExecuteBatch");
			return response;
		} finally {
			closeURLConnection(urlConnection);
		}

	}

	/*
	 * Constructs a command with endSession as the method identifier
	 * and delegates the call to (@makeCall(MessageObject, String))
	 * 
	 * @param sessionID
	 * The session ID that identifies the current session
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	public final Response endSession(String sessionID) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("endSession");
		
		Command[] commands = new Command[1];
		commands[0] = command;
		
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);
		
		return makeCall(msg, "endSession");
	}

	/*
	 * This method is responsible for the mechanics of connecting to
	 * Interact.
	 * The message is sent to Interact and the response is
	 * read.
	 * 
	 * @param msg The message holding the commands
	 * @param method The name of the called method, used in error messages
	 * @return See: @com.pridaria.interact.api.Response
	 * @throws RemoteException
	 * When the call to the server fails
	 */
	private Response makeCall(MessageObject msg, String method) throws RemoteException {
		URLConnection urlConnection = null;

		try {
			urlConnection = sendRequest(msg, method);
			Response response = getResponse(urlConnection, method);
			return response;
		} finally {
			closeURLConnection(urlConnection);
		}

	}

	/*
	 * A URLConnection will be set up to the URL specified in the constructor
	 * and the serialized Message object will be posted to it.
	 * The session ID is sent either as a cookie or as a request header.
	 */
	private URLConnection sendRequest(MessageObject msg, String method) throws RemoteException {
		ObjectOutputStream out = null;
		URLConnection urlConnection = getURLConnection();
		try {
			String sessionId = msg.getSessionID();
			if(sessionId != null && sessionId.trim().length() > 0){
				if(_insertSessionIDAsCookie){
					StringBuilder sb = new StringBuilder();
					sb.append(_sessionIDCookieName).append(EQUALS).append(sessionId);
					urlConnection.setRequestProperty(COOKIE_HEADER_NAME, sb.toString());					
				}else{
					urlConnection.setRequestProperty(_sessionIDCookieName, sessionId);
				}
			}
			setExtraConnectionProperties(urlConnection);
			out = new ObjectOutputStream(urlConnection.getOutputStream());
			out.writeObject(msg);
			out.flush();
		} catch (IOException e) {
			throw new RemoteException(method + " : " + urlConnection.getURL().toString(), e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				throw new RemoteException(method, e);
			}
		}
		return urlConnection;
	}

	private BatchResponse getBatchResponse(URLConnection urlConnection, String method) throws RemoteException {
		BatchResponse response = null;
		ObjectInputStream in = null;

		try {
			in = MessageObject.getMessageInputStream(urlConnection.getInputStream());
			response = (BatchResponse) in.readObject();
			in.close();

		} catch (EOFException eof) {
			throw new RemoteException(method, eof);
		} catch (IOException e) {
			throw new RemoteException(method, e);
		} catch (ClassNotFoundException ce) {
			throw new RemoteException(method, ce);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				throw new RemoteException(method, e);
			} finally {
				closeURLConnection(urlConnection);
			}
		}
		return response;
	}

	private Response getResponse(URLConnection urlConnection, String method) throws RemoteException {
		Response response = null;
		ObjectInputStream in = null;

		try {

			in = MessageObject.getMessageInputStream(urlConnection.getInputStream());
			response = (Response) in.readObject();
			in.close();

		} catch (IOException e) {
			throw new RemoteException(method + " : " + urlConnection.getURL().toString(), e);

		} catch (ClassNotFoundException ce) {
			throw new RemoteException(method, ce);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				throw new RemoteException(method, e);
			}
		}

		return response;
	}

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

	protected URLConnection getURLConnection(URL url) throws RemoteException {
		URLConnection conn = null;

		try {
			conn = url.openConnection();
		} catch (IOException e) {
			throw new RemoteException("Unable to open a connection to URL " + url.toString(), e);
		}

		return conn;
	}

	/*
	 * Set additional connection properties
	 */
	private void setExtraConnectionProperties(URLConnection conn) throws RemoteException {
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
	}

	/*
	 * Clean up the connection
	 */
	private void closeURLConnection(URLConnection conn) {
		if (conn != null && conn instanceof HttpURLConnection) {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.disconnect();
		}
	}

	/*
	 * This method casts the argument to an array of NameValuePairImpl instead
	 * of NameValuePair.
	 */
	private NameValuePairImpl[] getNVP(NameValuePair[] nvp) {
		if (nvp == null)
			return null;
		
		NameValuePairImpl[] retNVPImpl = new NameValuePairImpl[nvp.length];
		for (int x = 0; x < nvp.length; x++) {
			retNVPImpl[x] = (NameValuePairImpl) nvp[x];
		}
		return retNVPImpl;
	}
}
