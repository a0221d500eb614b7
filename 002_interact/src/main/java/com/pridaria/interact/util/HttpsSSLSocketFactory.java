package com.pridaria.interact.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * Socket factory for https connections of the API clients (HttpClient 3 and URL connections). It
 * uses the JVM's default SSL context, so server certificates are checked against the trust store
 * configured for the JVM (javax.net.ssl.trustStore).
 */
public class HttpsSSLSocketFactory implements SecureProtocolSocketFactory {

    private SSLSocketFactory getFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return getFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        return getFactory().createSocket(host, port, localAddress, localPort);
    }

    /**
     * Opens the connection within the connection timeout of the parameters (0 waits without limit).
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        if (params == null) {
            throw new IllegalArgumentException("Parameters may not be null");
        }
        int timeout = params.getConnectionTimeout();
        // A timeout of 0 means no limit, so the plain connecting call is used.
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        // An unconnected socket is made first so the connect can take a timeout. The bind must
        // come before the connect; binding a connected socket fails.
        Socket socket = getFactory().createSocket();
        SocketAddress local = new InetSocketAddress(localAddress, localPort);
        SocketAddress remote = new InetSocketAddress(host, port);
        socket.bind(local);
        try {
            socket.connect(remote, timeout);
        } catch (java.net.SocketTimeoutException e) {
            // The unconnected socket is closed before the timeout is rethrown, so it is not left
            // open.
            socket.close();
            throw new ConnectTimeoutException("Connection to " + host + ":" + port + " timed out after " + timeout + " ms");
        }
        return socket;
    }

    /**
     * Layers SSL over an existing socket, e.g. one tunnelled through a proxy.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {
        return getFactory().createSocket(socket, host, port, autoClose);
    }

    /**
     * HttpClient compares protocols, and with them their socket factories, to reuse connections;
     * all instances of this factory are alike.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass();
    }

    @Override
    public int hashCode() {
        // Matches equals: all instances hash alike.
        return getClass().hashCode();
    }
}
