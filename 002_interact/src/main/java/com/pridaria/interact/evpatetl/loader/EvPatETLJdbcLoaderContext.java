/*
 * Holds the JDBC connection, the two insert prepared statements and the pending-row counter that
 * every EvPatETLJdbcDataLoaderTask shares. initialize must run before the getters are used, since
 * both statements start as null. cleanup closes them and sets them back to null. None of these
 * fields is synchronized.
 */
package com.pridaria.interact.evpatetl.loader;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLQueryConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class EvPatETLJdbcLoaderContext extends EvPatETLDataLoaderContext {			
	
	public final Connection conn;
	
	/**
	 * Rows batched since the last flush, compared against the max insert size.
	 */
	private int insertEvPatStateOrItemsCounter = 0;
	
	private PreparedStatement prepSeqInsertEvPatState = null;
	private PreparedStatement prepSeqInsertEvPatStateItem = null;

	
	protected final Logger logger = Logger.getLogger(this.getClass());
	
	public EvPatETLJdbcLoaderContext(EvPatETLJobSetting conf, Connection conn) {
		super(conf);
		this.conn = conn;
	}	

	/**
	 * Returns the new total, e.g. 998 plus 5 returns 1003.
	 */
	public int incrementEvPatStateOrItemsCounter(int count){
		return insertEvPatStateOrItemsCounter += count;
	}
	
	public void resetEvPatStateOrItemsCounter(){
		insertEvPatStateOrItemsCounter = 0;
	}
	
	public PreparedStatement getInsertEvPatStatePreparedStatement(){
		return prepSeqInsertEvPatState;
	}
	
	public PreparedStatement getprepSeqInsertEvPatStateItem(){
		return prepSeqInsertEvPatStateItem;
	}
	
	@Override
	public void initialize() throws SQLException {
		createInsertEvPatStatePreparedStatement();
		createInsertEvPatStateItemsPreparedStatement();
	}
	
	protected void createInsertEvPatStatePreparedStatement() throws SQLException{
		// The null check lets repeated initialize calls reuse the existing statement.
		if (prepSeqInsertEvPatState == null){
			logger.debug("Creating InsertEvPatStatePreparedStatement.");

			String sql = EvPatETLQueryConfig.sqlToInsertEvPatstate;
				
			prepSeqInsertEvPatState = conn.prepareStatement(sql);
		}
	}
	
	protected void createInsertEvPatStateItemsPreparedStatement() throws SQLException{
		if (prepSeqInsertEvPatStateItem == null){
			logger.debug("Creating InsertEvPatStateItemsPreparedStatement.");

			String sql = EvPatETLQueryConfig.sqlToInsertEvPatstateItem;
				
			prepSeqInsertEvPatStateItem = conn.prepareStatement(sql);
		}
	}
	
	@Override
	public void cleanup() throws SQLException, SystemException {
			// Setting each statement to null after closing lets a later initialize create a fresh
			// one.
			if(prepSeqInsertEvPatStateItem != null){
				prepSeqInsertEvPatStateItem.close();
				prepSeqInsertEvPatStateItem = null;
			}
			if(prepSeqInsertEvPatState != null){
				prepSeqInsertEvPatState.close();
				prepSeqInsertEvPatState = null;
			}
	}	
}
