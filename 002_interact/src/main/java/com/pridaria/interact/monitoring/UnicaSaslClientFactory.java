/*
 * Creates a UnicaSaslClient, passing along the callback handler, when the requested mechanisms
 * include UNICA_SASL. The other parameters are not used.
 */
package com.pridaria.interact.monitoring;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

public class UnicaSaslClientFactory implements SaslClientFactory {

    public SaslClient createSaslClient(String[] mechs, String authzId,
        String protocol, String serverName, Map<String, ?> props,
        CallbackHandler cbh)
        throws SaslException {
            for (String mech: mechs) {
                if (mech.equals("UNICA_SASL")) {
                    return new UnicaSaslClient(cbh);
                }
            }
            // Null tells the caller that this factory supports none of the requested mechanisms.
            return null;
    }

    public String[] getMechanismNames(Map<String, ?> props) {
        return new String[] { "UNICA_SASL" };
    }

}
