/*
 * Adds timeouts to the InteractAPI client: the constructor stores connect and read timeouts, and
 * each connection built by the base class gets them applied before it is returned.
 */
package com.pridaria.interact.samples.api;

import com.pridaria.interact.api.jsoverhttp.InteractAPI;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;

public class SampleCustomizedInteractAPI extends InteractAPI {

	private int connectTimeout;
	private int readTimeout;
	
	public SampleCustomizedInteractAPI(String URL, int connect_timeout, int read_timeout) throws MalformedURLException {
		super(URL);
		connectTimeout = connect_timeout;
		readTimeout = read_timeout;
	}
	
	@Override
	protected URLConnection getURLConnection(URL url) throws RemoteException {
		URLConnection conn = super.getURLConnection(url);
		// Values are milliseconds; 0 means wait indefinitely and a negative value throws
		// IllegalArgumentException.
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		return conn;
	}

}
