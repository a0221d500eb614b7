/*
 * Returns a UnicaSaslServer only for the exact mechanism name UNICA_SASL, and null otherwise to
 * signal that the mechanism is unsupported. The callback handler and the other arguments are
 * ignored.
 */
package com.pridaria.interact.monitoring;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public class UnicaSaslServerFactory implements SaslServerFactory {

    public SaslServer createSaslServer(String mechs, String protocol,
        String serverName, Map<String, ?> props, CallbackHandler cbh)
        throws SaslException {
        if (mechs.equals("UNICA_SASL")) {
            return new UnicaSaslServer();
        } else {
            return null;
        }
    }

    public String[] getMechanismNames(Map<String, ?> props) {
        return new String[] { "UNICA_SASL" };
    }

}
