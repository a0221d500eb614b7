package com.pridaria.interact.configuration.bean;

/**
 * <code>BaseExternalCalloutConfig</code> extension with a <code>name</code>
 *
 */
public abstract class BaseTriggeredMessageOutboundConfig extends BaseExternalCalloutConfig
{
	/**
	 * Name of this config
	 */
	private final String name;

	/**
	 * The name is fixed at construction and may be null; nothing here checks it.
	 */
	public BaseTriggeredMessageOutboundConfig(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

}
