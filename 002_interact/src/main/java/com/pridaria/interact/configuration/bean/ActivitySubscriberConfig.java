package com.pridaria.interact.configuration.bean;

/**
 * A monitoring activity subscriber: a class loaded from configuration.
 */
public class ActivitySubscriberConfig extends BaseExternalCalloutConfig {
}
