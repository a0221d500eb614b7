/*
 * Checks JMX remote credentials. The credentials must be a String array whose first two elements
 * are a user name and a password; these are passed to PlatformAuthenticator. On success the method
 * returns a read-only Subject carrying a single JMXPrincipal, and every rejection logs a line and
 * throws SecurityException.
 */
package com.pridaria.interact.monitoring;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.PlatformAuthenticator;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

/**
 * This implementation of JMXAuthenticator <br/>
 * uses credentials = String[] { USERNAME, PASSWORD } <br/>
 * and calls {@link PlatformAuthenticator#authenticate(String, String)} 
 * internally to authenticate
 *
 */
public class JMXAuthenticatorImpl implements JMXAuthenticator {
    private static InteractLogger _logger = InteractLogger.getLogger(JMXAuthenticator.class);

    public JMXAuthenticatorImpl() {
    }

    @Override
    public Subject authenticate(Object credentials) {
        // A null value and a value of the wrong type are both rejected; they differ only in the
        // log text and the exception message.
        if (!(credentials instanceof String[])) { // JMX spec says we have to throw SecurityException if this is the case
            if (credentials == null) {
                _logger.warn("calling JMXAuthenticatorImpl.authenticate with null credentials");
                throw new SecurityException("Credentials required");
            } else {
                _logger.warn("calling JMXAuthenticatorImpl.authenticate with credentials datatype that isn't a String[] but instead:" + credentials.getClass().getName());
                throw new SecurityException("Credentials should be String[]");
            }
        }
        String[] aCredentials = (String[]) credentials;
        // Elements beyond the second are ignored.
        if (aCredentials.length < 2) {
            _logger.warn("calling JMXAuthenticatorImpl.authenticate but credentials has less than 2 elements");
            throw new SecurityException("Credentials should have 2 elements");
        }

        String username = aCredentials[0];
        String password = aCredentials[1];

            boolean authResp = PlatformAuthenticator.authenticate(username, password);
            if (authResp) {
                // The Subject is built read-only, its one principal is named after the user, and
                // it holds no public or private credentials.
                return new Subject(true,
                        Collections.singleton(new JMXPrincipal(username)),
                        Collections.EMPTY_SET,
                        Collections.EMPTY_SET);
            } else {
                _logger.debug("jmx authentication unsuccessful");
                throw new SecurityException("Invalid credentials");
            }
    }
}
