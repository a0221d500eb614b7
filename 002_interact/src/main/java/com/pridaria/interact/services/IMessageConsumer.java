package com.pridaria.interact.services;

/**
 * Message consumer interface.
 */
public interface IMessageConsumer extends Runnable {
}
