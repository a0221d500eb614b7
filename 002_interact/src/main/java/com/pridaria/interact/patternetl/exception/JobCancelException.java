/*
 * Checked exception signalling that job cancellation was requested, with an optional cause.
 */
package com.pridaria.interact.patternetl.exception;

/**
 * Job Cancelation exception 
*/
public class JobCancelException extends Exception 
{
    private static final long serialVersionUID = 123L;

    public JobCancelException(String msg) {
        super (msg);
    }
    
    public JobCancelException(String msg, Throwable t) {
        super (msg, t);
    }

}
