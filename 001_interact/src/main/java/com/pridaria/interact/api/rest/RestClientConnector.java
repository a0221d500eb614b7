/*
 * Sends a batch of commands for one session to a single REST endpoint as a JSON POST and turns the
 * JSON reply into a BatchResponse. The transport is chosen once by initialize, which stores the
 * choice and, for HttpClient, a pooled client in static fields shared by every instance. Each
 * instance holds only its target URL. executeBatch picks the transport and delegates to
 * executeHttpClient or executeBatchJDK, which write the request and return the body as a string;
 * executeBatch then parses that string, and any failure along the way surfaces as a
 * RemoteException.
 */
package com.pridaria.interact.api.rest;

import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * A connection to a server providing the Interact REST API.
 *
 * The sole purpose of this class is to bring up the connection to a REST server
 * 
 * Supported client implementations: Apache's Jakarta HttpClient and Java JDK's client
 */
public class RestClientConnector{
	/**
	 * Target endpoint for every POST; it is set by the constructor and opened anew on each batch.
	 */
	private String url = null;
	
	public static final String CLIENT_JDK = "JDK";
	public static final String CLIENT_HTTPCLIENT = "HttpClient";
	public static final String CLIENT_RESTLET = "Restlet";
	
	public RestClientConnector(String url) {
		this.url = url;
	}
	
	/**
	 * Transport name from the first initialize call, compared case-insensitively by executeBatch.
	 * While it is null, or if it matches neither JDK nor HttpClient, executeBatch sends nothing
	 * and fails with the null-response RemoteException.
	 */
	private static String clientMethod = null;
	/**
	 * Pooled client built only when HttpClient is chosen; executeHttpClient uses it directly, so
	 * initialize must run before the first batch.
	 */
	private static HttpClient client = null;
	
	public static void initialize()
	{
		// Defaults to HttpClient with a pool of one connection, so at most one request is in
		// flight at a time.
		initialize(CLIENT_HTTPCLIENT, 1);
	}
	
	public static void initialize(String clientImpl, int capacity) 
	{
		// Only the first call takes effect; later calls return here even if they pass a different
		// implementation or capacity. The check is repeated inside the lock so that two threads
		// passing this line together cannot both build a client.
		if( clientMethod != null)
			return;
		
		synchronized (RestClientConnector.class) {
			
			if( clientMethod != null )
				return;
			
			if( CLIENT_HTTPCLIENT.equalsIgnoreCase(clientImpl)) {
				MultiThreadedHttpConnectionManager connMgr = new MultiThreadedHttpConnectionManager();
				HttpConnectionManagerParams params =  connMgr.getParams();
				// capacity caps both per-host and total connections, e.g. 5 allows five batches to
				// this server at the same time.
				params.setDefaultMaxConnectionsPerHost(capacity);
				params.setMaxTotalConnections(capacity);
				client = new HttpClient(connMgr);
			}
			
			clientMethod = clientImpl;
		}
	}
	
	/**
	 * Convenience method to call the REST server with a batch request.
	 * 
	 * @param sessionId The session ID
	 * @param commands The commands to execute
	 * @param rawRequestText If not null, receives the JSON request text
	 * @param rawResponseText If not null, receives the JSON response text
	 * @return The parsed batch response
	 * @throws RemoteException
	 */
	public final BatchResponse executeBatch(String sessionId, Command[] commands, StringBuilder rawRequestText, StringBuilder rawResponseText) 
							throws RemoteException 
	{
		URLConnection urlConnection = null;
		PostMethod post = null;
		String responseStr = null;
		
		try {
			if (CLIENT_HTTPCLIENT.equalsIgnoreCase(clientMethod)) {
				post = new PostMethod(url);
				responseStr = executeHttpClient(post, "UTF-8", sessionId, Arrays.asList(commands), rawRequestText, rawResponseText);
			} else if (CLIENT_JDK.equalsIgnoreCase(clientMethod)) {
				// A fresh connection is opened per batch; POST and the JSON content type are set
				// here, before executeBatchJDK writes the body.
				urlConnection = new java.net.URL(url).openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);
				
				if( urlConnection instanceof HttpURLConnection)
					((HttpURLConnection)urlConnection).setRequestMethod("POST");
				
				urlConnection.setRequestProperty("Content-Type", "application/json");
				responseStr = executeBatchJDK(urlConnection, "UTF-8", sessionId, Arrays.asList(commands), rawRequestText, rawResponseText);
			}
		} catch( Exception e) {
			// RemoteExceptions from the helpers pass through unchanged; anything else, such as a
			// malformed URL, is wrapped.
			if( e instanceof RemoteException )
				throw (RemoteException)e;
			else
				throw new RemoteException("Error executing batch", e);
		} finally {
			// Runs on success and failure alike, so the JDK connection is closed and the
			// HttpClient connection goes back to its pool; a connection that is never released
			// stays taken from a pool that may hold only one.
			if( urlConnection != null && urlConnection instanceof HttpURLConnection ) {
				((HttpURLConnection)urlConnection).disconnect();
			}
			if( post != null ) {
				post.releaseConnection();
			}
		}
		
		if( responseStr == null )
			throw new RemoteException("Received null response string");
		
		JSONObject responseJson = null;
		
		try {
			responseJson = new JSONObject(responseStr);
			
			if( rawResponseText != null ) {
				// append stores the JSONObject's own serialization rather than the received text,
				// so its formatting can differ from what the server sent.
				rawResponseText.append(responseJson);
			}
		} catch( JSONException e ) {
			throw new RemoteException("Error transforming the response into JSON object. Here is the original response text: <"+responseStr+">",e);
		}
		
		try {
			BatchResponse response = JSONTransformer.getBatchResponseFromJSON(responseJson);
			return response;
		} catch( JSONException e) {
			throw new RemoteException("Error parsing the response JSON into BatchResponse instance. Here is the JSON: <"+responseJson.toString()+">", e);
		}
	}
	
	/**
	 * Execute batch using the java JDK client.
	 * 
	 * @param urlConnection The desired connection
	 * @param encoding The character encoding of the request
	 * @param commands The commands
	 * 
	 * @return The JSON string returned from the rest servlet
	 * 
	 * @throws RemoteException
	 */
	public final String executeBatchJDK(URLConnection urlConnection, String encoding, String sessionId, 
			List<Command> commands, StringBuilder rawRequestText, StringBuilder rawResponseText) 
				throws RemoteException {
		OutputStream out = null;
		
		try {
			// The request text is captured before sending, so the caller has it even when the
			// write fails.
			String json = JSONTransformer.getJsonRepresentationFromCommandArray(sessionId, commands.toArray(new Command[]{}) );
			
			if( rawRequestText != null ) {
				rawRequestText.append(json);
			}
			
			out = urlConnection.getOutputStream();
			// Body bytes use the caller's encoding, while the response below is always decoded as
			// UTF-8.
			out.write(json.getBytes(encoding));
			out.flush();
		} catch( IOException e) {
			throw new RemoteException("Error write JSON to: "+urlConnection.getURL().toString(), e);
		} catch( JSONException e ) {
			throw new RemoteException("Error transform the command(s) into JSON format", e);
		} finally {
			try {
				if( out != null)
					out.close();
			} catch( IOException e ) {
				throw new RemoteException("Error closing output stream to: "+urlConnection.getURL().toString(), e);
			}
		}
		
		InputStream in = null;
		String respStr = null;
		
		try {
			in = urlConnection.getInputStream();
			// Copies 1024-byte chunks until read returns -1; no status is checked here, and for
			// error statuses the JDK's getInputStream throws an IOException that is reported as a
			// read failure.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			while (true) {
				byte[] buf = new byte[1024];
				int bytesRead = in.read(buf);

				if (bytesRead < 0) {
					respStr = new String(buffer.toByteArray(), "UTF-8");
					break;
				}
				else {
					buffer.write(buf, 0, bytesRead);
				}
			}
		} catch( IOException e ) {
			throw new RemoteException("Error reading response from: "+urlConnection.getURL().toString(), e);
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e) {
					throw new RemoteException("Error closing input stream to: ", e);
				}
			}
		}
		
		return respStr;
	}
	
	/**
	 * Execute batch using the Jakarta HttpClient
	 * 
	 * @param post The post method being used
	 * @param encoding The encoding
	 * @param commands The list of commands
	 * 
	 * @return The JSON string returned from the REST servlet
	 * 
	 * @throws RemoteException
	 */
	public String executeHttpClient(PostMethod post, String encoding, String sessionId,
			List<Command> commands, StringBuilder rawRequestText, StringBuilder rawResponseText)
				 throws RemoteException {
		int responseCode = -1;
		
		try {
			String json = JSONTransformer.getJsonRepresentationFromCommandArray(sessionId, commands.toArray(new Command[]{}) );
			
			if( rawRequestText != null ) {
				rawRequestText.append(json);
			}
			
			// The encoding is used both to convert the body to bytes and as the charset in the
			// Content-Type; an unknown name ends in the Unsupported encoding RemoteException.
			RequestEntity entity = new StringRequestEntity(json, "application/json", encoding);
			post.setRequestEntity(entity);
		} catch( JSONException e ) {
			throw new RemoteException("Error transform the command(s) into JSON format", e);
		} catch (UnsupportedEncodingException e) {
			throw new RemoteException("Unsupported encoding: " + encoding);
		}
		
		try {
			// Any exception from the exchange is wrapped; the connection is released afterwards by
			// executeBatch, not here.
			responseCode = client.executeMethod(post);
		} catch( Exception e) {
			throw new RemoteException("Error executing command(s)", e);
		}
		
		// Only 200 is accepted; any other code, e.g. 201 or 500, fails before the body is read.
		if( responseCode != HttpURLConnection.HTTP_OK )
			throw new RemoteException("Error executing commands since received http code <"+responseCode+"> from the server");
		
		String respStr = null;
		InputStream input = null;
		
		try {
			input = post.getResponseBodyAsStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			
			while(true) {
				byte[] buf = new byte[1024];
				int bytesRead  = input.read(buf);
				
				if( bytesRead < 0 ) {
					NameValuePair nvp = post.getResponseHeader("Content-Encoding");
					// The Content-Encoding header value, when present, is used as the charset name
					// for decoding; an unrecognised name throws UnsupportedEncodingException,
					// which is an IOException, so it surfaces as the read error below.
					String respEncoding = (nvp == null) ? "UTF-8" : nvp.getValue();
					respStr = new String(buffer.toByteArray(), respEncoding);
					break;
				}
				else 
					buffer.write(buf, 0, bytesRead);
			}
		} catch( IOException e) {
			throw new RemoteException("Error reading response from the server", e);
		} finally {
			if( input !=  null ) {
				try {
					input.close();
				} catch( IOException e ) {
					throw new RemoteException("Error closing input streat", e);
				}
			}
		}
		
		return respStr;
	}
}
