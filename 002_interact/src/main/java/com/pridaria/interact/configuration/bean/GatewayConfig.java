package com.pridaria.interact.configuration.bean;

/**
 * Represents an instance of a Gateway.  Configuration properties for a gateway do not contain anything special.
 */
public class GatewayConfig extends BaseTriggeredMessageOutboundConfig {

  /**
   * Adds nothing to the base class beyond the key name.
   */
  public GatewayConfig(String keyName) {
    super(keyName);
  }
}
