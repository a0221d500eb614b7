package com.pridaria.interact.api.rest;

import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.ConnectionHelper;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.util.HttpConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

/**
 * Responsible to hand over the REST/JSON request to the server and get the
 * server side reponse JSON message text.
 * <p>
 * This class is not threadsafe
 */
public class RestClientConnector
{
	/**
	 * Version specific system property name for Interact specific system
	 * property: http.proxyProtocol
	 */
	private static final String HTTP_PROXY_PROTOCOL_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyProtocol";
	/**
	 * Version specific system property name for Interact specific system
	 * property: http.proxyHost
	 */
	private static final String HTTP_PROXY_HOST_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyHost";
	/**
	 * Version specific system property name for Interact specific system
	 * property: http.proxyPort
	 */
	private static final String HTTP_PROXY_PORT_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyPort";
	/**
	 * Version specific system property name for Interact specific system
	 * property: http.proxyUsername
	 */
	private static final String HTTP_PROXY_USERNAME_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyUsername";
	/**
	 * Version specific system property name for Interact specific system
	 * property: http.proxyPassword
	 */
	private static final String HTTP_PROXY_PASSWORD_JVM_PROPERTY_NAME = "com.hcl.interact.http.proxyPassword";
	
	
	/**
	 * Interact server's runtime service URL
	 */
	private String url;
	private NameValuePair rtToken = null;
	private NameValuePair rtUsername = null;
	private NameValuePair rtPassword = null;

	public RestClientConnector(String url){
		this.url = url;
	}
	
	/**
	 * Used in Java's JDK standard library.
	 * 
	 * @see #initialize(String,int)
	 */
	public static final String CLIENT_JDK = "JDK";
	/**
	 * Used in Apache http component http client library.
	 * 
	 * @see #initialize(String,int)
	 */
	public static final String CLIENT_HTTPCLIENT = "HttpClient";
	/**
	 * Used in third party http ReST client library, reserved for future use.
	 * 
	 * @see #initialize(String,int)
	 */
	public static final String CLIENT_RESTLET = "Restlet";
	/**
	 * Selected request/response message transport implementation
	 */
	private static String clientMethod = null;
	private static HttpClient client;
	/**
	 * Initializes the HttpClient transport with a capacity of one connection.
	 */
	public static void initialize() {
		initialize(CLIENT_HTTPCLIENT, 1);
	}
	
	/**
	 * Initialize the client connection parameter for optimization.
	 * <p>
     * Note that, once initialized, it cannot be re-initialized.
	 * 
	 * @param clientImpl
	 *           should be one of CLIENT_HTTPCLIENT, CLIENT_JDK or CLIENT_RESTLET
	 * @param capacity
	 */
	public static void initialize(String clientImpl, int capacity) {
		// Unsynchronized fast path: once clientMethod is set, later calls return without taking
		// the class lock. The first call wins; later calls with a different implementation or
		// capacity are ignored.
		if (clientMethod != null) { // don't initialize if we already did
			return;
		}
    	
		synchronized (RestClientConnector.class) {
	        // Checked again under the lock, so two threads racing past the first check still build
	        // only one HttpClient.
	        if (clientMethod != null) { // don't initialize if we already did
	            return;
	        }
			if (CLIENT_HTTPCLIENT.equalsIgnoreCase(clientImpl)) {
				MultiThreadedHttpConnectionManager connMgr = new MultiThreadedHttpConnectionManager();
				HttpConnectionManagerParams params = connMgr.getParams();
				// Both the per-host limit and the total limit equal capacity. Every
				// RestClientConnector shares this one static client, so at most capacity requests
				// are in flight across the JVM, and further callers wait for a pooled connection.
				params.setDefaultMaxConnectionsPerHost(capacity);
				params.setMaxTotalConnections(capacity);
				client = new HttpClient(connMgr);
				String proxyProtocol = System.getProperty(HTTP_PROXY_PROTOCOL_JVM_PROPERTY_NAME); // http or https
				String proxyHost = System.getProperty(HTTP_PROXY_HOST_JVM_PROPERTY_NAME);
				String proxyPort = System.getProperty(HTTP_PROXY_PORT_JVM_PROPERTY_NAME);
				String proxyUsername = System.getProperty(HTTP_PROXY_USERNAME_JVM_PROPERTY_NAME);
				String proxyPassword = System.getProperty(HTTP_PROXY_PASSWORD_JVM_PROPERTY_NAME);
				// The proxy settings come from the com.hcl.interact.* JVM properties, not the
				// standard http.proxy* ones. They are read once here, so changing them after
				// initialization has no effect.
				HttpConnectionUtils.setProxy(client, proxyProtocol, proxyHost, proxyPort, proxyUsername, proxyPassword);
			}
				
			// This is set even for JDK, Restlet or unknown values, and then no HttpClient is
			// built. Only HttpClient and JDK get a branch in executeBatch. Any other value leaves
			// responseStr null, which surfaces as "Received null response string".
			clientMethod = clientImpl;
        }
	}
	
	/**
	 * Sends the commands as one batch and parses the server's response.
	 * 
	 * @param sessionId
	 *           - session level parameter
	 * @param commands
	 *           - array of API commands
	 * @return response message from ReST service
	 * @throws RemoteException
	 */
	public final BatchResponse executeBatch(String sessionId, Command[] commands, StringBuilder rawRequestText, StringBuilder rawResponseText) throws RemoteException {
		URLConnection urlConnection = null;
		PostMethod post = null;
		String responseStr = null;
		try {
			// If initialize was never called, clientMethod is null, both branches are skipped, and
			// the call fails with the null-response RemoteException.
			if (CLIENT_HTTPCLIENT.equalsIgnoreCase(clientMethod)) {
				post = new PostMethod(url);
				responseStr = executeHttpClient(post, "UTF-8", sessionId, Arrays.asList(commands), rawRequestText, rawResponseText);
			}
			else if (CLIENT_JDK.equalsIgnoreCase(clientMethod)) {
				urlConnection = new URL(url).openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				if (urlConnection instanceof HttpURLConnection) {
					((HttpURLConnection) urlConnection).setRequestMethod("POST");
				}
				// set the url connection header for the request
				urlConnection.setRequestProperty("Content-Type", "application/json"); // set the request type
				responseStr = executeBatchJDK(urlConnection, "UTF-8", sessionId, Arrays.asList(commands), rawRequestText, rawResponseText);
			}
		}
		catch (Exception e) {
			// A RemoteException from the executors is rethrown unchanged so its message isn't
			// wrapped a second time. Everything else, such as MalformedURLException or IOException
			// from openConnection, is wrapped.
			if (e instanceof RemoteException) {
				throw (RemoteException) e;
			} else {
				throw new RemoteException("Error executing batch", e);
			}
		}
		finally {
			if (urlConnection != null) {
				if (urlConnection instanceof HttpURLConnection) {
					((HttpURLConnection) urlConnection).disconnect();
				}
			}
			// The response body has already been fully read into a String by this point, so
			// releasing the connection back to the shared pool here loses nothing.
			if (post != null) {
				post.releaseConnection();
			}
		}
		
		if (responseStr == null) {
			throw new RemoteException("Received null response string");
		}
		
		JSONObject responseJson;
		try {
			responseJson = new JSONObject(responseStr);
			if (rawResponseText != null) {
				// This appends the re-serialized JSONObject, not the raw bytes received, so key
				// order and whitespace may differ from the wire text.
				rawResponseText.append(responseJson);
			}
		}
		catch (JSONException e) {
			throw new RemoteException(
				"Error transforming the response into JSON object. " +
					"Here is the original response text: <" +
				responseStr + ">"
				, e);
		}

		try {
			BatchResponse response = JSONTransformer.getBatchResponseFromJSON(responseJson);
			return response;
		}
		catch (JSONException e) {
			throw new RemoteException(
				"Error parsing the response JSON into BatchResponse instance. " +
					"Here is the JSON: <" +
				responseJson.toString() + ">"
				, e);
		}
	}

	private boolean includes(List<Command> commands, String string) {
		for (Command command : commands) {
			// This is an exact, case-sensitive match on the method identifier. One matching
			// command anywhere in the batch counts.
			if (command.getMethodIdentifier().equals(string)) {
				return true;
			}
		}
		return false;
	}

	private void getCookies(String sessionID, URLConnection urlConnection) {
		String cookies = urlConnection.getHeaderField("Set-Cookie");
		ConnectionHelper.getInstance().saveCookie(sessionID, cookies);
	}

	private void getCookies(String sessionID, HttpMethod method) {
		Header cookieHeader = method.getResponseHeader("Set-Cookie");
		// On later batches the server may not resend Set-Cookie. In that case the previously saved
		// cookie stays in place.
		if (cookieHeader != null) { // can be null at start of session
			String cookies = cookieHeader.getValue();
			ConnectionHelper.getInstance().saveCookie(sessionID, cookies);
		}
	}

	public final String executeBatchJDK(URLConnection urlConnection, String encoding, String sessionId, List<Command> commands, StringBuilder rawRequestText, StringBuilder rawResponseText) throws RemoteException {
	    int BUFFER_SIZE = 1024;
		
		OutputStream out = null;
		try {
			// add authenticaion headers (if provided)
			setAuthenticationHeader(urlConnection);
			// Send the body of the request
			String json = JSONTransformer.getJsonRepresentationFromCommandArray(
				sessionId,
				commands.toArray(new Command[] {}));
			if (rawRequestText != null) {
				rawRequestText.append(json);
			}
			// Put the Cookies for this session on the connection
			ConnectionHelper.getInstance().putCookies(sessionId, urlConnection, null);
			// Headers must be added before getOutputStream, because writing the body commits the
			// request and later setRequestProperty calls fail.
			ConnectionHelper.printRequestHeaders(sessionId, urlConnection);
			
			out = urlConnection.getOutputStream();
			out.write(json.getBytes(encoding));
			out.flush();
		}
		catch (IOException e) {
			// If either the write or the close fails, the response is never read.
			throw new RemoteException("Error write JSON to: " + urlConnection.getURL().toString(), e);
		}
		catch (JSONException e) {
			throw new RemoteException("Error transform the command(s) into JSON format", e);
		}
		finally {
			try {
				if (out != null) {
					out.close();
				}
			}
			catch (IOException e) {
				throw new RemoteException("Error closing output stream to: " + urlConnection.getURL().toString(), e);
			}
		}

		InputStream in = null;
		String respStr = null;
		try {
			in = urlConnection.getInputStream();

			// TODO replace with a more efficient re-useable buffer
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	        // read the entire response from the server
			for (;;) {
				byte[] buf = new byte[BUFFER_SIZE];
				int bytesRead = in.read(buf);
	
				if (bytesRead < 0) {
					break;
				}
				buffer.write(buf, 0, bytesRead);
			}
				
			//TODO use encoding from the response if provided
			respStr = new String(buffer.toByteArray(), "UTF-8");	
			ConnectionHelper.printResponseHeaders(sessionId, urlConnection);
	        // This reads the rotating token back from the response. A missing or blank header
	        // clears rtToken, so the next request falls back to username and password.
	        setResponseToken(urlConnection.getHeaderField("m_tokenId"));
			// When a batch contains endSession, the session's cookies and token are discarded and
			// Set-Cookie from this response is ignored.
			if (includes(commands, "endSession"))
			{ // clean up the cookies and m_tokenId if session ended
				ConnectionHelper.getInstance().removeCookie(sessionId);
			    setResponseToken(null);
			    return respStr;
			}
			getCookies(sessionId, urlConnection);
			return respStr;
		}
		catch (IOException e) {
			throw new RemoteException("Error reading response from: " + urlConnection.getURL().toString(), e);
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (IOException e) {
				throw new RemoteException("Error closing input stream to: ", e);
			}
		}
	}
	
	/**
	 * Sends the http request to the server
	 */
	public String executeHttpClient(PostMethod post, String encoding, String sessionId, List<Command> commands, StringBuilder rawRequestText, StringBuilder rawResponseText) throws RemoteException {
		int BUFFER_SIZE = 1024;
		// set the cookie header (if a cookie is available from the response)
		ConnectionHelper.getInstance().putCookies(sessionId, null, post);
		// add authenticaion headers (if provided)
		setAuthenticationHeader(post);
		
		int responseCode = -1;
	
		try {
			String json = JSONTransformer.getJsonRepresentationFromCommandArray(
				sessionId,
				commands.toArray(new Command[] {}));
			if (rawRequestText != null) {
				rawRequestText.append(json);
			}
			
			// set the request body
			StringRequestEntity entity = new StringRequestEntity(json, "application/json", encoding);
			post.setRequestEntity(entity);			
		}
		catch (JSONException e) {
			throw new RemoteException("Error transform the command(s) into JSON format", e);
		}
		catch (UnsupportedEncodingException e) {
			throw new RemoteException("Unsupported encoding: " + encoding);
		}
		try {
			ConnectionHelper.printRequestHeaders(sessionId, post);
			// This uses the static client. If initialize was never run with HttpClient, client is
			// null here and the error surfaces as "Error executing command(s)".
			responseCode = client.executeMethod(post);
			ConnectionHelper.printResponseHeaders(sessionId, post);
		}
		catch (Exception e) {
			throw new RemoteException("Error executing command(s)", e);
		}
	
		// Only 200 is accepted. Any other status, including other 2xx codes, fails without reading
		// the body, and the body is not included in the message.
		if (responseCode != 200) {
			throw new RemoteException("Error executing commands since received http code <" + responseCode + "> from the server");
		}
	
	
		String respStr = null;
		InputStream input = null;
		try {
			// TODO replace with a more efficient re-useable buffer
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	        input = post.getResponseBodyAsStream();
	        // read the entire response from the server
			for (;;) {
				byte[] buf = new byte[BUFFER_SIZE];
				int bytesRead = input.read(buf);
	
				if (bytesRead < 0) {
					break;
				}
				buffer.write(buf, 0, bytesRead);
			}
	
		    Header responseHeader = post.getResponseHeader("Content-Encoding");
		    // The value of the Content-Encoding header is used as the charset name. Without the
		    // header, UTF-8 is assumed. A value that is not a charset name throws
		    // UnsupportedEncodingException, which is reported as a read error.
		    String respEncoding = (responseHeader == null)? "UTF-8" : responseHeader.getValue();
			respStr = new String(buffer.toByteArray(), respEncoding);
	
		    responseHeader = post.getResponseHeader("m_tokenId");
	        setResponseToken(null == responseHeader ? null : responseHeader.getValue());
	        
			if (includes(commands, "endSession"))
			{ // clean up the cookies and m_tokenId if session ended
				ConnectionHelper.getInstance().removeCookie(sessionId);
			    setResponseToken(null);
			    return respStr;
			}
	        getCookies(sessionId, post);
	
			return respStr;
		}
		catch (IOException e) {
			throw new RemoteException("Error reading response from the server", e);
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch (IOException e) {
					throw new RemoteException("Error closing input streat", e);
				}
			}
		}
	}

	private static final String ENCODING = "UTF-8";
	public void setAuthenticationParameter(String username, String password) throws UnsupportedEncodingException {
		if (StringUtils.isBlank(username) || null == password) return;
		// Both values are URL-encoded as UTF-8 because they travel as header values. For example,
		// "a b&c" is sent as "a+b%26c".
		rtUsername = new NameValuePairImpl("m_user_name", "string", URLEncoder.encode(username, Charset.forName(ENCODING).name()));
		rtPassword = new NameValuePairImpl("m_user_password", "string", URLEncoder.encode(password, Charset.forName(ENCODING).name()));
	}

	public void setAuthenticationParameter(String rtToken) {
		// A blank token is ignored, which keeps any token already held. It does not clear it.
		if (StringUtils.isBlank(rtToken)) return;
		this.rtToken = new NameValuePairImpl("m_tokenId", "string", rtToken);
	}
	
	private void setAuthenticationHeader(URLConnection urlConnection) {
		// The JDK path sends the token instead of the credentials. The HttpClient version below
		// sends both when both are held.
		if (null != rtToken) {
			urlConnection.setRequestProperty(rtToken.getName(), rtToken.getValueAsString());
		}
		else if (null != rtUsername && null != rtPassword) {
			urlConnection.setRequestProperty(rtUsername.getName(), rtUsername.getValueAsString());
			urlConnection.setRequestProperty(rtPassword.getName(), rtPassword.getValueAsString());
		}	
	}
	
	private void setAuthenticationHeader(PostMethod post) {
		if (null != rtToken) {
			post.setRequestHeader(rtToken.getName(), rtToken.getValueAsString());
		}
		if (null != rtUsername && null != rtPassword) {
			post.setRequestHeader(rtUsername.getName(), rtUsername.getValueAsString());
			post.setRequestHeader(rtPassword.getName(), rtPassword.getValueAsString());
		}
	}

    private void setResponseToken(String rtToken) {
        // A blank value drops the token object entirely. It is not kept with an empty value.
        if (StringUtils.isBlank(rtToken)) {
            this.rtToken = null;
            return;
        }
        if (null != this.rtToken) {
            // This updates the existing pair in place rather than replacing it.
            this.rtToken.setValueAsString(rtToken);
        } else {
            this.rtToken = new NameValuePairImpl("m_tokenId", "string", rtToken);
        }
    }

    public String getHeaderToken() {
        if (null == rtToken) return null;
        return rtToken.getValueAsString();
    }

}
