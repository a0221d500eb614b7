/*
 * Declares how a caller reserves a block of IDs of one kind from a data source in a single call.
 */
package com.pridaria.interact.dao;

import com.pridaria.interact.exceptions.DataAccessException;

public interface IIDsByTypeDAO {

	long getNextBulkIDs(final DataSourceConfig dataSourceConfig, 
						final IDType idType, 
						final long batchSize) throws DataAccessException;

	/**
	 * Enum to carry the mapping of IDs generated Or Needed. 
	 */
	public enum IDType{
		
		/**
		 * Each constant carries a fixed numeric id, from 1 through 6, which getId returns.
		 */
		CONTACT_HISTORY(1L),
		RESPONSE_HISTORY(2L),
		TRIGGERED_MESSAGE(3L),
		JMX_ATTRIBUTES(4L),
		JMX_STATES(5L),
		TREATMENT(6L);
		
		private final long id;
		
		public long getId(){
			return id;
		}

		private IDType(long id){
			this.id = id;
		}
		
	}


}
