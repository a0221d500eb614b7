package com.pridaria.interact.util;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;

public class HttpConnectionUtils {

    /**
     * If the provided protocol is https, this method registers the HttpsSSLSocketFactory to provide https connections,
     * using the default port of the currently registered https protocol.
     * Otherwise the existing https protocol/socket factory (if any) is unregistered.
     * To enable https connections, make sure to call this method to register the appropriate SocketFactory when required.
     */
    public static void registerHTTPSProtocol(String proxyProtocol) {

        // Any other protocol, including null, unregisters https for every HttpClient in the
        // process, because Protocol registration is global.
        if ((null != proxyProtocol) && proxyProtocol.equals("https")) {
            // Register the HTTPS support for httpClient
            int httpsPort = Protocol.getProtocol(proxyProtocol).getDefaultPort();
            Protocol.registerProtocol("https", new Protocol(
                    "https",
                    new com.pridaria.interact.util.HttpsSSLSocketFactory(),
                    httpsPort));
        }
        else {             // See if we need to unregister.
            Protocol.unregisterProtocol("https");
        }

    }


    /**
     *  Configures the httpClient to connect through the local proxy server.
     *
     *  If the provided proxyProtocol is https then the correct protocol implementation is registered.
     *
     *  If the proxyHost or proxyPort is null then no proxy is set.
     *
     *  If the user name or password parameter is null then no credentials are set.
     */
    public static void setProxy(
            HttpClient httpClient,
            String proxyProtocol,
            String proxyHost,
            String proxyPort,
            String proxyUsername,
            String proxyPassword)
    {
        registerHTTPSProtocol(proxyProtocol);

        if ((null != proxyHost) && (null != proxyPort)) {
            HostConfiguration config     = httpClient.getHostConfiguration();
            // The port must be numeric text; anything else throws NumberFormatException.
            config.setProxy(proxyHost, Integer.parseInt(proxyPort));

            if ((null != proxyUsername) && (null != proxyPassword)) {
                //If user name and password parameters are present, then set the credentials used
                Credentials credentials = new UsernamePasswordCredentials(
                        proxyUsername,
                        proxyPassword);

                // The credentials apply only to this proxy's host and port.
                AuthScope authScope = new AuthScope(proxyHost, Integer.parseInt(proxyPort));
                httpClient.getState().setProxyCredentials(authScope, credentials);
            }
        }

    }


}
