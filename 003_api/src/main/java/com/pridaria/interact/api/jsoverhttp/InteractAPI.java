/*
 * Sends commands to a remote service over HTTP by writing a MessageObject holding one or more
 * Command objects with Java object serialization, then reading back a serialized Response or
 * BatchResponse. Each public call builds a Command and wraps it in a MessageObject. It then goes
 * through makeCall, or executeBatch for batches, which use sendRequest to open the connection,
 * attach auth headers and cookies and write the message, and then read the reply. The instance
 * shares the target URL and the token and credential pairs across calls. The token is replaced
 * from the m_tokenId response header after each read and cleared when a session ends, while
 * ConnectionHelper keeps cookies per session ID. A small parser also turns a compact string form
 * of multi-point offer requests into GetOfferRequest objects.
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang3.StringUtils;

/**
 * InteractAPI provides an interface for making API calls to
 * Unica Interact, exchanging POJOs when calling the API, over the HTTP transport protocol.
 */
public class InteractAPI {
	/**
	 * JVM system properties read again on every connection open, so changing them takes effect on
	 * the next call; a proxy is used only when both host and port are set.
	 */
	private static final String HTTP_PROXY_PROTOCOL_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyProtocol";
	private static final String HTTP_PROXY_HOST_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyHost";
	private static final String HTTP_PROXY_PORT_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyPort";
	private static final String HTTP_PROXY_USERNAME_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyUsername";
	private static final String HTTP_PROXY_PASSWORD_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyPassword";

	/**
	 * Fixed at construction; every request of this instance goes to this one URL.
	 */
	private final URL _url;
	/**
	 * Sent as the m_tokenId request header; set by setAuthenticationParameter(String) and then
	 * overwritten or cleared by setResponseToken after each response.
	 */
	private NameValuePair rtToken = null;
	/**
	 * Username and password hold URL-encoded values and are sent as headers only when both are
	 * non-null.
	 */
	private NameValuePair rtUsername = null;
	private NameValuePair rtPassword = null;

    /**
     * Retrieves the data provider service URL as a string.  For example,
     * 'http://localhost:7001/interact/'
     *
     * @return String
     */
	public String getUrl() {
		return _url.toString();
	}

	/**
	 * Throws MalformedURLException for an unparsable url; subclasses can change how connections
	 * are opened by overriding getURLConnection(URL).
	 */
	protected InteractAPI(String url) throws MalformedURLException {
		this._url = new URL(url);
	}

	public static InteractAPI getInstance(String url)
        throws MalformedURLException {
		return new InteractAPI(url);
	}

    /**
     * Make a start-session call.
     *
     * @param sessionID Session identifier
     * @param relyOnExistingSession If true and the cookies indicate a session, its values will be used
     * @param debug A boolean flag indicating if calls corresponding to the audience should produce
     *                 debugging output
     * @param interactiveChannel The API name associated with the session
     * @param audienceID Audience ID as Name value pair compositions
     * @param audienceLevel Audience level
     * @param parameters Name value pair compositions
     * @return The Response object
     * @throws RemoteException
     */
    public final Response startSession(String sessionID, boolean relyOnExistingSession,
			boolean debug, String interactiveChannel, NameValuePair[] audienceID, String audienceLevel,
			NameValuePair[] parameters) throws RemoteException {
		// The session ID travels on the MessageObject, not on the Command; getNVP requires every
		// pair to be a NameValuePairImpl or it throws ClassCastException.
		Command command = new CommandImpl();
		command.setMethodIdentifier("startSession");
		command.setAudienceID(getNVP(audienceID));
		command.setAudienceLevel(audienceLevel);
		command.setInteractiveChannel(interactiveChannel);
		command.setEventParameters(getNVP(parameters));
		command.setRelyOnExistingSession(relyOnExistingSession);
		command.setDebug(debug);
		Command[] commands = { command };	
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);	
		// The method name goes into error messages, and makeCall checks it to handle endSession.
		return makeCall(msg, "startSession");		
	}

	/**
	 * Set the debug setting.
	 * @param sessionID Session identifier
	 * @param debug A boolean flag indicating the setting
	 * @return The Response object
	 * @throws RemoteException
	 */
	public final Response setDebug(String sessionID, boolean debug) throws RemoteException {
		// Like every single-call method here, this sends a one-command message with the batch flag
		// false.
		Command command = new CommandImpl();
		command.setMethodIdentifier("setDebug");
		command.setDebug(debug);
		Command[] commands = { command };	
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);	
		return makeCall(msg, "setDebug");		
	}
	
	/**
	 * Change audience for a session.
	 * @param sessionID Session identifier
	 * @param audienceID Audience ID as Name value pair compositions
	 * @param audienceLevel Audience level
	 * @param parameters Name value pair compositions
	 * @return The Response object
	 * @throws RemoteException
	 */
	public final Response setAudience(String sessionID, NameValuePair[] audienceID, String audienceLevel, 
			NameValuePair[] parameters) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("setAudience");
		command.setAudienceID(getNVP(audienceID));
		command.setAudienceLevel(audienceLevel);
		command.setEventParameters(getNVP(parameters));
		Command[] commands = new Command[] { command };
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);	
		return makeCall(msg, "setAudience");	
	}

	/**
	 * Posts an event.
	 * @param sessionID Session identifier
	 * @param eventName Name of the event
	 * @param eventParameters Parameters of this event
	 * @return The Response object
	 * @throws RemoteException
	 */
	public final Response postEvent(String sessionID, String eventName, NameValuePair[] eventParameters) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("postEvent");
		command.setEvent(eventName);
		command.setEventParameters(getNVP(eventParameters));
		Command[] commands = new Command[] { command };
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);	
		return makeCall(msg, "postEvent");	
	}

	/**
	 * Retrieves the version string of Interact.
	 * @return The Response object
	 * @throws RemoteException
	 */
	public final Response getVersion() throws RemoteException {
		// No session ID is set, so sendRequest attaches no session cookies to this request.
		Command command = new CommandImpl();
		command.setMethodIdentifier("getVersion");
		Command[] commands = new Command[] { command };
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setCommands(commands);	
		return makeCall(msg, "getVersion");
	}
	
	/**
	 * Retrieves the profile for a session.
	 * @param sessionID Session identifier
	 * @return The Response object
	 * @throws RemoteException
	 */
	public final Response getProfile(String sessionID) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("getProfile");
		Command[] commands = new Command[] { command };
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);	
		return makeCall(msg, "getProfile");	
	}
	
	/**
	 * Get offers for an interaction point.
	 * @param sessionID Session identifier
	 * @param iPoint Name string of the interaction point
	 * @param numberRequested The number of requested offers
	 * @return The Response object
	 * @throws RemoteException
	 */
	public final Response getOffers(String sessionID, String iPoint, int numberRequested) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("getOffers");
		command.setInteractionPoint(iPoint);
		command.setNumberRequested(numberRequested);
		Command[] commands = new Command[] { command };
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);	
		return makeCall(msg, "getOffers");	
	}

    /**
     * Get offers for multiple interaction points.
     * @param sessionID Session identifier
     * @param requests An array of GetOfferRequest objects
     * @return The Response object
     * @throws RemoteException
     */
    public final Response getOffersForMultipleInteractionPoints(String sessionID, GetOfferRequest[] requests) throws RemoteException {
        Command command = new CommandImpl();
        command.setMethodIdentifier("getOffersForMultipleInteractionPoints");
        command.setGetOfferRequests(requests);
        Command[] commands = new Command[] { command };
        MessageObject msg = new MessageObject();
        msg.setIsBatch(false);
        msg.setSessionID(sessionID);
        msg.setCommands(commands);
        return makeCall(msg, "getOffersForMultipleInteractionPoints");
    }

    /**
     * Get offers for multiple interaction points.
     * @param sessionID Session identifier
     * @param requestStr A string representation of the GetOfferRequest[]
     * @return The Response object
     * @throws RemoteException
     */
    public final Response getOffersForMultipleInteractionPoints(String sessionID, String requestStr) throws RemoteException {
            // Only ParseException is wrapped as RemoteException carrying the raw string; a clause
            // missing its first or second comma makes substring throw
            // StringIndexOutOfBoundsException, which propagates unchanged.
            Command command = new CommandImpl();
            command.setMethodIdentifier("getOffersForMultipleInteractionPoints");
            GetOfferRequest[] requests = null;
            try {
                requests = parseGetOfferRequest(requestStr);
            } catch (ParseException e) {
                throw new RemoteException("Invalid request string: " + requestStr, e);
            }
            return getOffersForMultipleInteractionPoints(sessionID, requests);
    }

    /**
     * Parse a string representing an array of GetOfferRequest to a GetOfferRequest[]
     * @param rawStr GetOfferRequest[] representation of the form:
     *               "{ip1,numberRequested,duplicationPolicy}{ip2,numberRequested,duplicationPolicy,requirements}..."
     *               where the requirements is a clause of the form
     *               "(numRequested,name1=value1|type1;name2=value2|type2...)",
     *               optionally followed by nested child clauses of the same syntax.
     *              e.g."{iPoint1,10,1}{iPoint2,5,2,(4,a1=v1|string)}"
     *
     * @return The GetOfferRequest[]
     * @throws ParseException
     */
    private GetOfferRequest[] parseGetOfferRequest(String rawStr) throws ParseException {
        // Works in two passes: first it cuts out the text of each brace pair, then it splits each
        // clause on commas.
        List<GetOfferRequest> requests = new ArrayList<GetOfferRequest>();
        List<String> requestDetailStr = new ArrayList<String>();
        int pos1 = -1;
        int pos2 = -1;
        // For "{iPoint1,10,1}{iPoint2,5,2,(4,a1=v1|string)}" this yields "iPoint1,10,1" and
        // "iPoint2,5,2,(4,a1=v1|string)"; text outside braces is skipped, and a "{" with no later
        // "}" ends the scan.
        while(true) {
            pos1 = rawStr.indexOf("{", pos2 + 1);
            if(pos1 < 0 ) {
                break;
            }
            pos2 = rawStr.indexOf("}", pos1 + 1);
            if( pos2 < 0 ) {
                break;
            }
            requestDetailStr.add(rawStr.substring(pos1 + 1, pos2));
        }

        // For "iPoint1,10,1" idx1=7 and idx2=10 and there is no third comma, so the policy is "1";
        // for "iPoint2,5,2,(4,a1=v1|string)" idx3=11, so the policy is "2" and "(4,a1=v1|string)"
        // is parsed as requirements.
        for(Iterator iter = requestDetailStr.iterator(); iter.hasNext(); ) {
            String requestStr = (String)iter.next();
            GetOfferRequest request = new GetOfferRequest();
            int idx1 = requestStr.indexOf(",");
            request.setIpName(requestStr.substring(0, idx1));
            int idx2 = requestStr.indexOf(",", idx1 + 1);
            request.setNumberRequested(parseIntegerParameter(requestStr.substring(idx1 + 1, idx2)));
            int idx3 = requestStr.indexOf(",", idx2 + 1);
            if (idx3 >= 0) {
                request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1, idx3)));
                // A throwaway root collects the top-level requirement clauses, and only its first
                // child becomes the request's offer attributes; if the rest does not start with
                // "(", no child is added and the attributes stay null.
                OfferAttributeRequirements reqtRoot = new OfferAttributeRequirements();
                parseOfferRequestAttributes(reqtRoot, requestStr.substring(idx3 + 1));
                request.setOfferAttributes(reqtRoot.getChildRequirements()!=null && reqtRoot.getChildRequirements().length > 0 ?
                        reqtRoot.getChildRequirements()[0]: null);
            } else {
                request.setDuplicationPolicy(parseIntegerParameter(requestStr.substring(idx2 + 1)));
            }
            requests.add(request);
        }

        // An input with no brace pairs gives an empty array, not null.
        return requests.toArray(new GetOfferRequest[]{});
    }

    /**
     * Parse the string format of an integer to its value
     * @param str A string representation of the integer value
     * @return The integer value of the given string
     * @throws ParseException
     */
    private int parseIntegerParameter(String str) throws ParseException {
        // Integer.parseInt does not trim, so " 10" fails; the ParseException always reports error
        // offset 0.
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            throw new ParseException("Not a valid integer: " + str, 0);
        }
    }

    /**
     *  Parse the offer attribute requirements from the string to OfferAttributeRequirements objects
     * @param parent Parent requirement
     * @param attributeRequirements Requirements are specified using the following parens notation
     *                              "(numRequested,name1=value1|type1;name2=value2|type2...)",
     *                              optionally followed by nested child clauses of the same syntax,
     *                              e.g."(4,a1=v1|string)"
     * @throws ParseException
     */
    private void parseOfferRequestAttributes(OfferAttributeRequirements parent, String attributeRequirements) throws ParseException  {
        // Each call parses one "(n,attrs...)" clause into a new requirement under parent, then
        // recurses on the next "(" either as a child or as a sibling.
        if(!attributeRequirements.startsWith("(")) {
            return;
        }
        // Searching from index 1 skips this clause's own opening paren; nextEndPos is the first
        // ")" anywhere after it, which may belong to this clause or to a nested one.
        int nextStartPos = attributeRequirements.indexOf("(", 1);
        int nextEndPos = attributeRequirements.indexOf(")", 1);
        OfferAttributeRequirements reqt = new OfferAttributeRequirements();
        int pos1 = attributeRequirements.indexOf(",");
        reqt.setNumberRequested(parseIntegerParameter(attributeRequirements.substring(1, pos1)));

        int pos2 = attributeRequirements.indexOf(",", pos1+1);
        String attributeStr = null;
        // Three cases for where the attribute list ends: with no second comma it runs to the end
        // (trailing parens are stripped below); a ")" before the second comma ends this clause, so
        // that comma belongs to a later clause; otherwise it stops at the second comma, which
        // introduces a nested clause.
        if ( pos2 < 0 ) {
            attributeStr = attributeRequirements.substring(pos1+1);
        } else if ( nextEndPos < pos2) {
            // For "(4,a=1|numeric)(2,b=x|string)" pos1=2, pos2=17 and nextEndPos=14, so the
            // attributes are "a=1|numeric".
            attributeStr = attributeRequirements.substring(pos1+1, nextEndPos);
        } else {
            attributeStr = attributeRequirements.substring(pos1+1, pos2);
        }
        if ( attributeStr != null && attributeStr.trim().length() > 0) {
            // Each attribute has the form name=value|type; the value is the text between "=" and
            // "|", and the type is everything after "|".
            String attributes[] = attributeStr.split(";");
            for ( int idx = 0, totalAttrs = attributes.length; ( idx < totalAttrs ); ++idx ) {
                String attr = attributes[idx];
                pos1 = attr.indexOf("=");
                // pos2 is reused here, so after the loop it holds the "|" position of the last
                // attribute; if no attributes were parsed it still holds the second comma
                // position. The recursion check below reads that value.
                pos2 = attr.indexOf("|");

                NameValuePairImpl nvp = new NameValuePairImpl();
                nvp.setName(attr.substring(0, pos1));
                String attrType = attr.substring(pos2+1);
                // The last attribute of a clause ending at the end of the string carries the
                // closing parens, e.g. "string))", so they are stripped before the type is
                // compared.
                while( attrType.endsWith(")")) {
                    attrType = attrType.substring(0, attrType.length()-1);
                }
                nvp.setValueDataType(attrType);
                if("datetime".equals(attrType)) {
                    // Dates must match MM/dd/yyyy HH:mm:ss in the JVM default time zone, and a
                    // mismatch throws ParseException to the caller.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss" );
                    Calendar dt = Calendar.getInstance();
                    dt.setTime(dateFormat.parse(attr.substring(pos1+1, pos2)));
                    nvp.setValueAsDate(dt.getTime());
                } else if("numeric".equals(attrType)) {
                    // A non-numeric value here throws NumberFormatException, which is not turned
                    // into ParseException.
                    nvp.setValueAsNumeric(Double.valueOf(attr.substring(pos1+1, pos2)));
                } else {
                    // Any unrecognised type is stored as a string, and the type itself is
                    // rewritten to "string".
                    nvp.setValueDataType("string");
                    nvp.setValueAsString(attr.substring(pos1+1, pos2));
                }
                reqt.addAttributes(new NameValuePair[] { nvp });
            }
        }

        // The requirement is attached before recursing, so children and siblings keep the order
        // they have in the string.
        parent.addChildRequirement(reqt);

        if (pos2 >= 0 && nextStartPos >= 0) {
            // In "(4,a=1|numeric,(2,b=x|string))" nextStartPos=15 comes before nextEndPos=28, so
            // the inner clause becomes a child; in the sibling example above nextStartPos=15 is
            // past nextEndPos=14, so it is attached to parent.
            if (nextStartPos < nextEndPos) {
                parseOfferRequestAttributes(reqt, attributeRequirements.substring(nextStartPos) );
            } else {
                parseOfferRequestAttributes(parent, attributeRequirements.substring(nextStartPos) );
            }
        }

    }

    /**
     * Executes a batch by passing an array of commands.
     * @param sessionID  Session identifier
     * @param commands   An array of commands
     * @return BatchResponse The BatchResponse object
     * @throws RemoteException
     */
	public final BatchResponse executeBatch(String sessionID, Command[] commands) throws RemoteException {
		// The caller's commands are sent unchanged with the batch flag true; endSession handling
		// depends on them containing that identifier.
		MessageObject msg = new MessageObject();
		msg.setIsBatch(true);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);		
		URLConnection urlConnection = null;
		try {
			urlConnection = sendRequest(msg, "ExecuteBatch");
			Object respObj = getBatchResponse(urlConnection, "ExecuteBatch");
			BatchResponse response = null;
			// The server may answer a batch with a single Response, for example an error. That
			// Response is wrapped into a one-element BatchResponseImpl with its status code and
			// session ID, so callers always receive a BatchResponse.
			if (respObj instanceof Response) {
				Response errRespObj = (Response) respObj;
				BatchResponseImpl errResp = new BatchResponseImpl();
				errResp.setBatchStatusCode(errRespObj.getStatusCode());
				errResp.setResponses(new Response[] { errRespObj });
				errResp.setSessionId(errRespObj.getSessionID());
				response = errResp;
			} else if (respObj instanceof BatchResponse) {
				// A reply that is neither type leaves response null, and null is returned.
				response = (BatchResponse) respObj;
			}			
			ConnectionHelper.printResponseHeaders(sessionID, urlConnection);
			// If any command in the batch ends the session, the session's cookie and the token are
			// dropped instead of saving new cookies.
			if (includes(msg, "endSession")) {
				ConnectionHelper.getInstance().removeCookie(sessionID);
				setResponseToken(null);
			} else {
				getCookies(sessionID, urlConnection);			
			}			
			return response;
		} finally {
			closeURLConnection(urlConnection);
		}		
	}	

	/**
	 * Ends a session
	 * @param sessionID Session identifier
	 * @return Response The Response object
	 * @throws RemoteException
	 */
    public final Response endSession(String sessionID) throws RemoteException {
		Command command = new CommandImpl();
		command.setMethodIdentifier("endSession");
		Command[] commands = new Command[] { command };
		MessageObject msg = new MessageObject();
		msg.setIsBatch(false);
		msg.setSessionID(sessionID);
		msg.setCommands(commands);
		return makeCall(msg, "endSession");
	}

	/**
	 * The steps run in a fixed order: send, read (which stores the m_tokenId header), log headers,
	 * then cookie handling. For endSession the token is cleared after the read, so the value just
	 * stored does not survive.
	 */
	private Response makeCall(MessageObject msg, String method) throws RemoteException {
		URLConnection urlConnection = null;
		try {
			urlConnection = sendRequest(msg, method);
			Response response = getResponse(urlConnection, method);
			String sessionId = msg.getSessionID();
			ConnectionHelper.printResponseHeaders(sessionId, urlConnection);
			if ("endSession".equals(method)) {
				ConnectionHelper.getInstance().removeCookie(sessionId);
				setResponseToken(null);
			} else {
				getCookies(sessionId, urlConnection);
			}
			return response;
		} finally {
			closeURLConnection(urlConnection);
		}		
	}

	/**
	 * getHeaderField returns only one Set-Cookie value, the last one sent, or null when the header
	 * is absent; that value is handed to saveCookie as is.
	 */
	private void getCookies(String sessionID, URLConnection urlConnection) {
		String cookies = urlConnection.getHeaderField("Set-Cookie");
		ConnectionHelper.getInstance().saveCookie(sessionID, cookies);
	}	

	/**
	 * Headers, cookies and the doOutput flag must all be set before getOutputStream, because that
	 * call connects and later request properties are rejected.
	 */
	private URLConnection sendRequest(MessageObject msg, String method) throws RemoteException {
		URLConnection urlConnection = getURLConnection();
		setAuthenticationHeader(urlConnection);
		ObjectOutputStream out = null;
		try {
			String sessionId = msg.getSessionID();
			// Cookies are attached only for a non-blank session ID, so session-less calls such as
			// getVersion send none.
			if (sessionId != null && sessionId.trim().length() > 0) {
				ConnectionHelper.getInstance().putCookies(sessionId, urlConnection, null);
			}
			setExtraConnectionProperties(urlConnection);
			ConnectionHelper.printRequestHeaders(sessionId, urlConnection);
			out = new ObjectOutputStream(urlConnection.getOutputStream());
			out.writeObject(msg);
			out.flush();
		} catch (IOException e) {
			// The wrapped exception names both the method and the target URL.
			throw new RemoteException(method + " : " + urlConnection.getURL().toString(), e);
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
	 * Compares each command's method identifier exactly, so every command must have a non-null
	 * identifier or this throws NullPointerException.
	 */
	private boolean includes(MessageObject message, String identifier) {
		Command[] commands = message.getCommands(); 
		for (int idx = 0, numberOfCommands =commands.length; (idx < numberOfCommands ); ++idx) {
			Command command = commands[idx];
			if (command.getMethodIdentifier().equals(identifier)) {
				return true;
			}			
		}
		return false;
	}

	/**
	 * Returns a plain Object because a batch reply may be either a Response or a BatchResponse;
	 * executeBatch sorts out which.
	 */
	private Object getBatchResponse(URLConnection urlConnection, String method) throws RemoteException {
		Object response = null;
		ObjectInputStream in = null;
		try {
			in = MessageObject.getMessageInputStream(urlConnection.getInputStream());
			response = in.readObject();
			// The token header is read only after the body has been read successfully; a missing
			// or blank header clears the stored token.
			setResponseToken(urlConnection.getHeaderField("m_tokenId"));
			in.close();
		} catch (EOFException eof) {
			throw new RemoteException(method, eof);
		} catch (IOException e) {
			throw new RemoteException(method, e);
		} catch (ClassNotFoundException ce) {
			throw new RemoteException(method, ce);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				throw new RemoteException(method, e);
			} finally {
				// The connection is disconnected here whether or not the read succeeded.
				closeURLConnection(urlConnection);
			}
		}
		return response;
	}		

	/**
	 * Reads a single serialized object and casts it; a reply of any other type fails with
	 * ClassCastException rather than RemoteException.
	 */
	private Response getResponse(URLConnection urlConnection, String method) throws RemoteException {
		Response response = null;
		ObjectInputStream in = null;
		try {
			in = MessageObject.getMessageInputStream(urlConnection.getInputStream());
			response = (Response) in.readObject();
			// Like the batch path, each successful reply replaces or clears the token used on the
			// next request.
			setResponseToken(urlConnection.getHeaderField("m_tokenId"));
			in.close();
		} catch (IOException e) {
			throw new RemoteException(method + " : " + urlConnection.getURL().toString(), e);
		} catch (ClassNotFoundException ce) {
			throw new RemoteException(method, ce);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					throw new RemoteException(method, e);
				}
			}
		}
		return response;
	}

	/**
	 * The null checks turn a missing URL, or a null from an overriding getURLConnection(URL), into
	 * RemoteException.
	 */
	private URLConnection getURLConnection() throws RemoteException {
		URLConnection conn = null;
		if (_url == null) {
			throw new RemoteException(("URL must not be null"));
		}
		conn = getURLConnection(_url);
		if (conn == null) {
			throw new RemoteException(("Unable to get a connection to URL " + this._url.toString()));
		}
		return conn;
	}

	/**
	 * A proxy from setProxy is used when one is configured; otherwise the default connection path
	 * is taken.
	 */
	protected URLConnection getURLConnection(URL url) throws RemoteException {
		URLConnection conn = null;
		Proxy proxy = null;
		try {
			String proxyProtocol = System.getProperty(HTTP_PROXY_PROTOCOL_JVM_PROPERTY_NAME);
			proxy = setProxy(proxyProtocol);
			if(null != proxy){
				conn = url.openConnection(proxy);
			}		
			else{
				conn = url.openConnection();
			}
			// The HttpsURLConnection cast requires the URL itself to use https whenever the
			// protocol property is "https".
			if(null != proxyProtocol && proxyProtocol.equals("https"))
				((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			return conn;
		} catch (IOException e) {
			throw new RemoteException(("Unable to open a connection to URL " + url.toString()), e);
		}
	}

	private void setExtraConnectionProperties(URLConnection conn) throws RemoteException {
		conn.setDoInput(true);
		// Without doOutput, getOutputStream in sendRequest throws ProtocolException; caching is
		// off so each call reaches the server.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
	}

	private void closeURLConnection(URLConnection conn) {
		// Only HTTP connections are disconnected; other connection types are left as they are.
		if ((conn != null) && (conn instanceof HttpURLConnection)) {
			((HttpURLConnection) conn).disconnect();
		}
	}

	/**
	 * A null array gives null; each element is cast, so any other NameValuePair implementation
	 * throws ClassCastException, while null elements pass through.
	 */
	private NameValuePairImpl[] getNVP(NameValuePair[] input) {
		if (input == null) {
			return null;
		}
		NameValuePairImpl[] result = new NameValuePairImpl[input.length];
		for (int x = 0; x < input.length; x++) {
			result[x] = (NameValuePairImpl) input[x];
		}
		return result;
	}
	
	private Proxy setProxy(String proxyProtocol){

		Proxy proxy = null;
		String proxyHost = System.getProperty(HTTP_PROXY_HOST_JVM_PROPERTY_NAME);
		String proxyPort = System.getProperty(HTTP_PROXY_PORT_JVM_PROPERTY_NAME);
		String proxyUsername = System.getProperty(HTTP_PROXY_USERNAME_JVM_PROPERTY_NAME);
		String proxyPassword = System.getProperty(HTTP_PROXY_PASSWORD_JVM_PROPERTY_NAME);
		// The proxy protocol only decides whether this socket step runs; the Proxy built below is
		// always of type HTTP.
		if(null != proxyProtocol && proxyProtocol.equals("https")){
			HttpsSSLSocketFactory sslSocketFactory = new HttpsSSLSocketFactory();
			try {
				sslSocketFactory.createSocket(_url.getHost(), _url.getPort()).close();
			} catch (IOException e) {
				// failures here are ignored; the connection is opened later
			}
		}
		if(null != proxyHost && null != proxyPort){
			// A non-numeric port property throws NumberFormatException, which is unchecked and
			// escapes getURLConnection.
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
			if(null != proxyUsername && null != proxyPassword){
				MultiThreadedAuthenticator.setThreadUsername(proxyUsername);
				MultiThreadedAuthenticator.setThreadPassword(proxyPassword);
				// setDefault replaces the JVM-wide default authenticator each time both
				// credentials are present; the credentials themselves are stored through
				// MultiThreadedAuthenticator's thread-scoped setters.
				Authenticator.setDefault(new MultiThreadedAuthenticator());
			}
		}

		return proxy;
	}
	
	/**
	 * A blank username or a null password is ignored and keeps any earlier values; values are
	 * URL-encoded as UTF-8, so "a b" is sent as "a+b".
	 */
	public void setAuthenticationParameter(String username, String password) throws UnsupportedEncodingException {
		if(StringUtils.isBlank(username) || null == password)
			return;
		else {
			this.rtUsername = new NameValuePairImpl("m_user_name","string", URLEncoder.encode(username, Charset.forName("UTF-8").name()));
			this.rtPassword = new NameValuePairImpl("m_user_password","string", URLEncoder.encode(password, Charset.forName("UTF-8").name()));
		}
	}
	
	/**
	 * A blank token is ignored; a non-blank one can later be replaced by the server through
	 * setResponseToken.
	 */
	public void setAuthenticationParameter(String rtToken) {
		if(StringUtils.isBlank(rtToken))
			return;
		else {
			this.rtToken = new NameValuePairImpl("m_tokenId","string", rtToken);
		}
	}
	
	/**
	 * The token header and the credential headers are independent, so both may be sent on the same
	 * request.
	 */
	private void setAuthenticationHeader(URLConnection urlConnection){
		if(null != rtToken){
			urlConnection.setRequestProperty(rtToken.getName(), rtToken.getValueAsString());
		}
		
		if(null != rtUsername && null != rtPassword){
			urlConnection.setRequestProperty(rtUsername.getName(), rtUsername.getValueAsString());
			urlConnection.setRequestProperty(rtPassword.getName(), rtPassword.getValueAsString());
		}
	}
	
	/**
	 * An existing token pair is updated in place rather than replaced, so the pair made by
	 * setAuthenticationParameter keeps its value current.
	 */
	private void setResponseToken(String rtToken){
		if(StringUtils.isBlank(rtToken)){
			this.rtToken = null;
			return;
		}
		if(null != this.rtToken){
			this.rtToken.setValueAsString(rtToken);
		}
		else
			this.rtToken = new NameValuePairImpl("m_tokenId","string", rtToken);
	}
	
	/**
	 * Returns the token for the next request: the latest m_tokenId from the server, or null after
	 * endSession, a blank header, or if no token was ever set.
	 */
	public String getHeaderToken() {
		if(null == rtToken)
			return null;
		else
			return rtToken.getValueAsString();
	}
}
