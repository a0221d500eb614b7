package com.pridaria.interact.patternetl.exception;

/**
 * Checked exception for a pattern state ETL configuration that is missing, invalid or cannot be
 * saved.
 */
public class InvalidConfigException extends Exception 
{
    /**
     * The same serialVersionUID of 123 is used by every exception in this package.
     */
    private static final long serialVersionUID = 123L;

    public InvalidConfigException(String msg) {
        super (msg);
    }
    
    /**
     * Keeps the cause, e.g. the IOException from a failed read of the file.
     */
    public InvalidConfigException(String msg, Throwable t) {
        super (msg, t);
    }

}
