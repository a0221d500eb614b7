package com.pridaria.interact.configuration.bean;

/**
 * Configuration bean for the 'IBM Interact|server|interactionHistory|contactLog
 * notification (#)|channelSelectorPlugin|(class name)' section of the IBM Interact Runtime configuration.
 *
 */
public class ChannelSelectorConfig extends BaseTriggeredMessageOutboundConfig
{
	/**
	 * This class only fixes the type; the name is passed straight through, and all callout
	 * settings come from the base config.
	 */
	public ChannelSelectorConfig(String name)
	{
		super(name);
	}

}
