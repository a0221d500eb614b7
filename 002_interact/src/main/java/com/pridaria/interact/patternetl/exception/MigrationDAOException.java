/*
 * Checked exception for migration data-access failures, carrying a message and an optional cause.
 */
package com.pridaria.interact.patternetl.exception;

public class MigrationDAOException extends Exception 
{
    
    private static final long serialVersionUID = 123L;

    public MigrationDAOException(String msg) {
        super (msg);
    }
    
    public MigrationDAOException(String msg, Throwable t) {
        super (msg, t);
    }

}
