package com.pridaria.interact.monitoring;

import java.security.Provider;

/**
 * This class is a SASL provider for the UNICA_SASL mechanism. It registers
 * the client and server factories of the mechanism.
 */
public class UnicaSaslProvider  extends Provider {

	/**
	 * Provider Name = "UnicaSasl" <br>
	 * Provider Version = 1.0
	 */
	public UnicaSaslProvider()  {
		super("UnicaSasl", 1.0, "UNICA SASL MECHANISM PROVIDER");

		// Sasl finds factories by these exact key names, and loads the class names reflectively,
		// so renames must be mirrored here.
		put("SaslClientFactory." + "UNICA_SASL", "com.pridaria.interact.monitoring.UnicaSaslClientFactory");
		put("SaslServerFactory." + "UNICA_SASL", "com.pridaria.interact.monitoring.UnicaSaslServerFactory");
	}
}
