package com.pridaria.interact.evpatetl.dao.jdbc;

import com.pridaria.interact.evpatetl.dao.config.EvPatETLQueryConfig;
import com.pridaria.interact.evpatetl.datamodel.BasicIDEntityETL;
import com.pridaria.interact.evpatetl.datamodel.EntityETL;
import com.pridaria.interact.evpatetl.datamodel.EntityRegistryETL;
import com.pridaria.interact.evpatetl.datamodel.EventPatternEntityETL;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class EvPatDetailsDAOJDBC extends EvPatDAOJDBC{
	
	protected static final Logger logger = Logger.getLogger(EvPatDetailsDAOJDBC.class);

	
	/**
	 * Writes one UACI_ETLPatternEventInfo row per BasicIDEntityETL in the registry as a single
	 * batch, committed once at the end. Other entity types are skipped. An empty registry returns
	 * before any statement is prepared.
	 */
	public void writeAllEventPatternDetails(final Connection conn, final String sourceDB) throws SQLException{
		logger.info("In EvPatDetailsDAOJDBC.writeAllEventPatternDetails...");
		Iterator<EntityETL> it = EntityRegistryETL.instance.getIterator();
		if (!it.hasNext()){
			return;
		}
		
		String sql = EvPatETLQueryConfig.sqlToInsertEvPatInfo; // PatternEventId, Name, CategoryID, CategoryName, ICId, ICName, SourceDB, Type - FirstItemName not needed 
		// Prepared before the try block, so a failure here leaves nothing to close. If the batch
		// fails, the statement is closed but no rollback happens in this method.
		PreparedStatement stmt = conn.prepareStatement(sql);
		
		try {
			while(it.hasNext()){
				EntityETL entity = it.next();

				if (!(entity instanceof BasicIDEntityETL)){
					continue;
				}
				
				BasicIDEntityETL idEntity = (BasicIDEntityETL) entity;
				/* Adds the changes to the statement and return */
				writeBasicIDEntityBatch(idEntity, conn, stmt, sourceDB);
				
			}

			int[] retStatus = stmt.executeBatch();
			conn.commit();
			
			if (logger.isDebugEnabled()){
			    logger.debug("writeAllEventPatternDetails return status of batch operation " + retStatus);
			}
		} finally {
			DataSourceUtil.closeStatement(stmt);
		}
		
		return;
	}
		
	/* insert into UACI_ETLPatternEventInfo */
	protected void writeBasicIDEntityBatch(final BasicIDEntityETL idEntity, final Connection conn, final PreparedStatement stmt, final String sourceDB) throws SQLException {
			
		if (logger.isDebugEnabled()){
		    logger.debug("In EvPatDetailsDAOJDBC.writeBasicIDEntity...");
		    logger.debug("Writing entity details for id:" + idEntity.id + " name: " + idEntity.name);
		}
	
		/* Setting up the parameters for the insert into UACI_ETLPatternEventInfo */ 
		stmt.setLong(1, idEntity.id); 
		stmt.setString(2, idEntity.name); 
		/* Use only one categoryId - May need to update while writing out */
		stmt.setLong(3,idEntity.details.CategoryId);
		stmt.setString(4, idEntity.details.CategoryName);
		stmt.setLong(5, idEntity.details.ICId);
		stmt.setString(6, idEntity.details.ICName);
		stmt.setString(7, sourceDB); 
		// Column 8 (Type) holds the pattern type for event patterns and -1 for every other entity.
		if (idEntity instanceof EventPatternEntityETL){
			stmt.setInt(8, ((EventPatternEntityETL)idEntity).getPatternType());
		}else{
			stmt.setInt(8, -1);
		}
		
		/* After all the parameters are set, add to the batch entry */
		stmt.addBatch();
		
		return; /* Statement returned with batch entries */
	}

}
