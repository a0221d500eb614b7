package com.pridaria.interact.api;

import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConnectionHelper is a global helper class to keep track of the JSESSIONID cookies
 * to be reused in every Java EE connection.
 */
public class ConnectionHelper {
    // logger
    private static final Logger _logger = LogManager.getLogger(ConnectionHelper.class);

    // lifetime of a cookie, allow overriding if needed
    public static long COOKIE_DURATION_MS = 3600000;

    // default session id cookie name
    public static final String DEFAULT_SESSION_ID_COOKIE_NAME = "jsessionid";
    // system property to set the session id cookie name, defaults to DEFAULT_SESSION_ID_COOKIE_NAME
    public static final String SESSION_ID_COOKIE_NAME_PROPERTY = "com.unica.interact.api.SessionIDCookieName";
    //system property to control how session id is set in
    // Cookie request header (if false in session id request header)
    public static final String INSERT_SESSION_ID_AS_COOKIE_PROPERTY = "com.unica.interact.api.insertSessionIDAsCookie";
    // whether the session id is sent as a Cookie header
    private static final boolean _insertSessionIDAsCookie;

    // session id cookie name to use
    private static String _sessionIDCookieName;

    static {
        // A null or all-blank property falls back to the default name. Any other value is used as
        // given, without trimming.
        String cookieName = System.getProperty(SESSION_ID_COOKIE_NAME_PROPERTY);
        if (cookieName != null && cookieName.trim().length() > 0) {
            _sessionIDCookieName = cookieName;
        } else {
            _sessionIDCookieName = DEFAULT_SESSION_ID_COOKIE_NAME;
        }

        // Boolean.getBoolean is true only when the property equals "true", ignoring case. If it is
        // unset, the session ID goes in a header named after the cookie.
        _insertSessionIDAsCookie = Boolean.getBoolean(INSERT_SESSION_ID_AS_COOKIE_PROPERTY);
    }

    //
    // Class structures
    //

    // a cookie
    private class Cookie {
        // name-value pair of the cookie
        public final String nameValuePair;
        // time the cookie stops being useful
        private final Date expirationDate;

        /**
         * A cookie to be used with Interact
         * 
         * @param nameValuePair name-value pair of the cookie
         */
        public Cookie(String nameValuePair) {
            // The expiry is fixed at construction: now plus COOKIE_DURATION_MS. Reusing a cookie
            // does not extend it.
            Date expirationDate = new Date();
            expirationDate.setTime(expirationDate.getTime() + COOKIE_DURATION_MS);

            this.nameValuePair = nameValuePair;
            this.expirationDate = expirationDate;
        }

        /**
         * Check if expired (no longer usable)
         */
        public boolean isExpired() {
            Date now = new Date();
            return now.after(expirationDate);
        }
    }

    // sessionID to cookie map
    private static final HashMap<String, Cookie> _sessionCookies = new HashMap<String, Cookie>();

    // singleton
    private static ConnectionHelper _instance = new ConnectionHelper();

    /**
     * Get connection helper singleton
     * @return helper singleton
     */
    public static ConnectionHelper getInstance() {
        return _instance;
    }

    /**
     * Private constructor for singleton
     */
    private ConnectionHelper() {
        // This is a daemon thread, so it does not keep the JVM alive. Only one is started, because
        // the constructor is private and runs once.
        CookieCleaner cleaner = new CookieCleaner();
        cleaner.setDaemon(true);
        cleaner.start();
    }

    /**
     * Returns the cookie to use in connections for the given sessionID, creating a new one
     * if none is cached or the cached one has expired.
     */
    private String getCookie(String sessionId) {
        // With no session ID there is no cookie, and putCookies adds nothing.
        if (sessionId == null) {
            return null;
        }

        synchronized (_sessionCookies) {
            Cookie cookie = _sessionCookies.get(sessionId);
            // A missing or expired entry is replaced by a made-up "name=sessionId" cookie, so a
            // cookie is always returned for a non-null ID.
            if (cookie == null || cookie.isExpired()) {
                String cookieStr = ConnectionHelper._sessionIDCookieName + "=" + sessionId;
                cookie = new Cookie(cookieStr);
                _sessionCookies.put(sessionId, cookie);
            }

            return cookie.nameValuePair;
        }
    }

    /**
     * Save a cookie for future reuse.
     * Search cookie string for the cookie we are interested in, remove any surrounding whitespace and save it.
     * 
     * @param sessionId sessionID the cookie is associated to
     * @param cookieStr list of all the cookies you received from a response header (cookie-m1=xyz; cookie-m2=abc; ...)
     */
    public void saveCookie(String sessionId, String cookieStr) {
        if (sessionId == null || cookieStr == null || cookieStr.isEmpty()) {
            return;
        }

        // A Set-Cookie style list such as "a=1; jsessionid=xyz; b=2" is split on ';'. Only the
        // first entry starting with the cookie name is kept, whole, as "jsessionid=xyz".
        final String[] cookies = cookieStr.split(";");
        for (String rawCookie : cookies) {
            String cookie = rawCookie.trim();
            // This is a prefix match and case-sensitive. A cookie whose name merely begins with
            // the configured name also matches.
            if (cookie.startsWith(ConnectionHelper._sessionIDCookieName)) {
                synchronized (_sessionCookies) {
                    _sessionCookies.put(sessionId, new Cookie(cookie));
                }
                break;
            }
        }
    }

    /**
     * Remove a session from the cookie cache
     * @param sessionId sessionID to remove
     */
    public void removeCookie(String sessionId) {
        synchronized (_sessionCookies) {
            _sessionCookies.remove(sessionId);
        }
    }

    /**
     * Adds the session ID to the request, either as a Cookie header or as a header named
     * after the session id cookie. The URLConnection is used if given, otherwise the HttpMethod.
     */
    public void putCookies(String sessionID, URLConnection urlConnection, HttpMethod method) {
        // This also creates and caches a cookie for the session if none is held.
        String cookie = getCookie(sessionID);

        if (cookie != null) {
            if (urlConnection != null) {
                // Cookie mode sends the full name=value cookie. Header mode sends only the raw
                // session ID as the header value.
                if (ConnectionHelper._insertSessionIDAsCookie) {
                    urlConnection.addRequestProperty("Cookie", cookie);
                } else {
                    urlConnection.setRequestProperty(ConnectionHelper._sessionIDCookieName, sessionID);
                }
            } else if (method != null) {
                if (ConnectionHelper._insertSessionIDAsCookie) {
                    method.addRequestHeader("Cookie", cookie);
                } else {
                    method.setRequestHeader(ConnectionHelper._sessionIDCookieName, sessionID);
                }
            }                
        }
    }

    /**
     * Cookie cleaner thread.
     * Removes expired cookies.
     */
    private class CookieCleaner extends Thread {
        private volatile boolean running = true;

        @Override
        public void run() {
            // running is never cleared in the code shown, so the loop lasts for the life of the
            // JVM.
            while (running) {
                // pause for 5 minutes before checking again
                try {
                    // 5 * 60000 ms is 5 minutes between sweeps. An interrupt only cuts the wait
                    // short and does not stop the thread.
                    sleep(5 * 60000);
                } catch (InterruptedException e) {
                }

                // run through and remove the expired cookies
                synchronized (_sessionCookies) {
                    Iterator<Map.Entry<String, Cookie>> iter = ConnectionHelper._sessionCookies.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Cookie> e = iter.next();
                        Cookie cookie = e.getValue();

                        if (cookie == null || cookie.isExpired()) {
                            iter.remove();
                        }
                    }
                }
            }
        }
    }

    /***************************************************************************
     * Utility methods
     **************************************************************************/

    /**
     * Print all the request headers (debugging msgs)
     */
    public static void printRequestHeaders(String sessionId, URLConnection urlConnection) {
        // Returning early skips building the header dump when debug logging is off.
        if (!_logger.isDebugEnabled()) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        msg.append("Header in the request for session ").append(sessionId).append(":");

        // getRequestProperties must be called before the connection is opened. URLConnection
        // throws IllegalStateException once it is connected.
        Map<String, List<String>> headers = urlConnection.getRequestProperties();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            String hName = e.getKey();
            List<String> hValues = e.getValue();
            msg.append("\n\t").append(hName).append(":").append(hValues);
        }

        _logger.debug(msg.toString());
    }

    /**
     * Print all the response headers (debugging msgs)
     * 
     * @param sessionId sessionID associated to this response
     * @param urlConnection the response was received through this URLConnection
     */
    public static void printResponseHeaders(String sessionId, URLConnection urlConnection) {
        if (!_logger.isDebugEnabled()) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        msg.append("Header in the response for session ").append(sessionId).append(":");

        // The status line shows up here under a null key.
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        for (Map.Entry<String, List<String>> e : headers.entrySet()) {
            String hName = e.getKey();
            List<String> hValues = e.getValue();

            msg.append("\n\t").append(hName).append(":").append(hValues);
        }

        _logger.debug(msg.toString());
    }

    /**
     * Print all the request headers (debugging msgs)
     */
    public static void printRequestHeaders(String sessionId, PostMethod post) {
        if (!_logger.isDebugEnabled()) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        msg.append("Header in the request for session ").append(sessionId).append(":");

        Header[] headers = post.getRequestHeaders();
        for (int idx = 0; idx < headers.length; idx++) {
            Header h = headers[idx];
            msg.append("\n\t").append(h.getName()).append(":").append(h.getValue());
        }

        _logger.debug(msg.toString());
    }

    /**
     * Print all the response headers (debugging msgs)
     * 
     * @param sessionId sessionID associated to this response
     * @param post the response was received through this PostMethod
     */
    public static void printResponseHeaders(String sessionId, PostMethod post) {
        if (!_logger.isDebugEnabled()) {
            return;
        }

        StringBuilder msg = new StringBuilder();
        msg.append("Header in the response for session ").append(sessionId).append(":");

        Header[] headers = post.getResponseHeaders();
        for (int idx = 0; idx < headers.length; idx++) {
            Header h = headers[idx];
            msg.append("\n\t").append(h.getName()).append(":").append(h.getValue());
        }

        _logger.debug(msg.toString());
    }
}
