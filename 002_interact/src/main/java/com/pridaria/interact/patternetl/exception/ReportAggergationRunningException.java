/*
 * Checked exception signalling that a report aggregation job is running. It can be built with no
 * message, or with a message and a cause.
 */
package com.pridaria.interact.patternetl.exception;

/**
 * Report aggregation job is running exception 
*/
public class ReportAggergationRunningException extends Exception 
{
    private static final long serialVersionUID = 123L;
  
    public ReportAggergationRunningException() {
        super ();
    }
    
    public ReportAggergationRunningException(String msg, Throwable t) {
        super (msg, t);
    }

}
