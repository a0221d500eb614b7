package com.pridaria.interact.dao.jdbc;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public class RTBaseDAOJdbcImpl {

	/**
	 * Return byte[] of blob data for database column
	 * @param rs - ResultSet object to fetch data from
	 * @param columnName - name of column to fetch data from
	 * @return - byte[] containing blob data from column
	 * @throws SQLException
	 */
	protected byte[] getBlobData(ResultSet rs, String columnName) throws SQLException {
		Blob blob = rs.getBlob(columnName);
		// The blob length is cast to int, so data over 2 GB cannot be read this way; a SQL NULL
		// blob is returned as null.
		if (blob == null) {
			return null;
		}
		byte[] data = blob.getBytes(1, (int)blob.length());
		return data;
	}
	
	/**
	 * Set argument data in blob column
	 * @param stmt - PreparedStatement to set blob data on
	 * @param index - index of parameter in statement
	 * @param data - data to set on parameter
	 * @throws SQLException
	 */
	protected void setBlobData(PreparedStatement stmt, int index, byte[] data) throws SQLException
	{
		// A null array stores SQL NULL rather than an empty blob.
		if (data == null) {
			stmt.setNull(index, Types.BLOB);
		} else {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			stmt.setBinaryStream(index, in, data.length);
		}
	}
	
	/**
	 * Set current timestamp on given database column
	 */
	protected void setTimestamp(PreparedStatement stmt, int index) throws SQLException {
		// Uses the current JVM clock, not the database server time.
		setTimestamp(stmt, index, new Date());
	}
	
	/**
	 * Set given date on given database column
	 */
	protected void setTimestamp(PreparedStatement stmt, int index, Date date) throws SQLException {
		// A null date stores SQL NULL instead of a timestamp.
		if (date == null) {
			stmt.setNull(index, Types.TIMESTAMP);
		} else {
			stmt.setTimestamp(index, new Timestamp(date.getTime()));
		}
	}

}
