package com.pridaria.interact.eventhandler.eventactions;

/**
 * Defines the processing modes available for user-defined 
 * and system-defined actions.
 * A default value is also supported so that callers can 
 * defer the setting to another layer to decide. 
 */
public enum ProcessingMode
{
   /**
    * Synchronous mode specifies that the action is executed
    * in the current thread.  
    */
   Synchronous, 
   /**
    * Asynchronous mode specifies that the action is executed 
    * in a different thread.  
    */
   Asynchronous, 
   /**
    * Default processing indicates we'll let the caller (ex, the event action)
    * decide what to use. 
    */
   Default;
}
