/*
 * Builds JMXMP connectors that authenticate with the UNICA_SASL mechanism, using the user name and
 * password from the caller's credentials entry.
 */
package com.pridaria.interact.monitoring;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.Security;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.jmxmp.JMXMPConnector;

public class UnicaJMXClientProvider implements JMXConnectorProvider {
    public JMXConnector newJMXConnector(JMXServiceURL serviceURL, Map environment) 
		throws IOException {
		if (!serviceURL.getProtocol().equals("jmxmp")) {
		    throw new MalformedURLException(
		    "Protocol is not jmxmp: " + serviceURL.getProtocol());
		}
		// Credentials must be a String array holding the user name, then the password. The
		// caller's environment map is then extended in place with the SASL profile and the
		// callback handler.
		String[] credentials =
		    (String[]) environment.get(JMXConnector.CREDENTIALS);
		String userName = credentials[0];
		String password = credentials[1];

		Security.addProvider(new UnicaSaslProvider());
		environment.put("jmx.remote.profiles", "SASL/UNICA_SASL");
		environment.put("jmx.remote.sasl.callback.handler", new UserPasswordCallbackHandler(userName, password));
		return new JMXMPConnector(serviceURL, environment);
    }
}
