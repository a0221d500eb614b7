/*
 * Checked exception for bad migration data. PatStateBlobDecryptor throws it when a pattern state
 * blob fails to parse.
 */
package com.pridaria.interact.patternetl.exception;

public class MigrationDataException extends Exception 
{
    
    private static final long serialVersionUID = 123L;

    public MigrationDataException(String msg) {
        super (msg);
    }
    
    public MigrationDataException(String msg, Throwable t) {
        super (msg, t);
    }

}
