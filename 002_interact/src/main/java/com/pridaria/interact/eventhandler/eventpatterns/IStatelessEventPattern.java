package com.pridaria.interact.eventhandler.eventpatterns;

/**
 * <code>IStatelessEventPattern</code> is an interface that should be implemented by event patterns that don't need to be 
 * tracked overtime (ie, stateless). Examples of implementations of this interface are composite event patterns as well 
 * as anything that is not based on event counts of various types.
 */
public interface IStatelessEventPattern extends IEventPattern {

}
