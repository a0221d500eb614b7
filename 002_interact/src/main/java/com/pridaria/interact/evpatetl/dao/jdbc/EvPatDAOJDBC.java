package com.pridaria.interact.evpatetl.dao.jdbc;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class EvPatDAOJDBC {
    
    /**
     * Given an instance of ResultSet and a column name for blob column, this method
     *  returns byte array stored in BLOB field.
     */
	
	protected byte[] getBlobData(final ResultSet rs, final String columnName) throws SQLException {
	        final Blob blob = rs.getBlob(columnName);
	        if (blob == null) {
	            return null;
	        }
	        // JDBC Blob positions start at 1, so this reads the whole value. The length must fit
	        // in an int for the cast. A null column gives null, not an empty array.
	        final byte[] data = blob.getBytes(1, (int) blob.length());
	        return data;
	 }
	
}
