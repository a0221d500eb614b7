/*
 * Persists one batch of learning counts to the database on a single connection and transaction.
 * Each LearningTxDataUnit adds one row to the offer statement, and one row per usable attribute
 * value to the attribute statement. Both statement texts come from the LearningCacheManager under
 * the keys writeOfferTx and writeAttrTx. Rows are only queued while iterating; then both batches
 * run, offers first, and one commit follows. Any exception rolls the whole transaction back and is
 * logged, not rethrown, so the caller sees no failure.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.treatment.optimization.impl.AttrValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker class for writing the offer and attribute values to the DB Tx tables.
 */
public class LearningTxWriterWorker implements Runnable {
    /**
     * Constructor
     * 
     * @param valueEntities List of LearningTxDataUnit that has the offers and their corresponding attributes and values. We need it to get the 
     * present count and the accept count for the offers and attribute values.
     * @param cacheMgr The LearningCacheManager
     */
    public LearningTxWriterWorker(List<LearningTxDataUnit> valueEntities, LearningCacheManager cacheMgr) {
        // The list is kept by reference, not copied, and getWorkSize and perform read it later.
        attributeValues = valueEntities;
        learningCacheManager = cacheMgr;
	}
    
    /**
     * @return Returns the number of records to be inserted into the Tx tables by this worker.
     */
	public int getWorkSize() {
		return attributeValues.size();
	}

	private List<LearningTxDataUnit> attributeValues;
	private LearningCacheManager learningCacheManager;
	private final InteractLogger logger = InteractLogger.getLogger(LearningTxWriterWorker.class);

	/**
	 * Shared by all instances, so each run() call gets a distinct name suffix, starting at 1 and
	 * rising by one per call, even across concurrent workers.
	 */
	private static AtomicInteger threadCounter = new AtomicInteger(1);
	public void run() {
		String threadName = "LearningTxWriterWorker_" + threadCounter.getAndIncrement();
		perform(threadName);
	}
	/**
	 * Can be called directly with a chosen name instead of through run(); the current thread keeps
	 * the new name after this returns.
	 */
	public void perform(String threadName) {		
		long startTS = System.currentTimeMillis();
		Thread.currentThread().setName(threadName);

		if (logger.isDebugEnabled()) { 
			logger.debug(String.format("Starting persisting <%d> learning attribute values using thread <%s>", this.attributeValues.size(), threadName)); 
		}
  		
		Connection con = null;
		PreparedStatement offerStmt = null;
		PreparedStatement attrStmt = null;
		try {
			con = DataSourceUtil.getConnectionWithRetries(learningCacheManager.getDataSourceName(), 
														  2, 
			  											  10);
			// With autocommit off, the offer rows and attribute rows are committed together by the
			// single commit below, or undone together by the rollback in the catch block.
			con.setAutoCommit(false);

			String offerQuery = learningCacheManager.getQuery("writeOfferTx").getQuery();
			offerStmt = con.prepareStatement(offerQuery);
			
			String attrQuery = learningCacheManager.getQuery("writeAttrTx").getQuery();
			attrStmt = con.prepareStatement(attrQuery);
			
			int offerCounter = 0;
			int attrCounter = 0;
			for (Iterator<LearningTxDataUnit> iterAttrValue = this.attributeValues.iterator(); iterAttrValue.hasNext(); ){
				LearningTxDataUnit dataUnit = iterAttrValue.next();
								
				long offerId = dataUnit.getOfferId();
				long offerPresentCount = dataUnit.getOfferPresentCount();
				long offerAcceptCount = dataUnit.getOfferAcceptCount();
				
				// Parameter order is offer id, accept count, present count, which must match the
				// placeholders of the writeOfferTx query.
				offerStmt.setLong(1, offerId);
				offerStmt.setLong(2, offerAcceptCount);
				offerStmt.setLong(3, offerPresentCount);
				offerStmt.addBatch();
				
				offerCounter++;
				if (logger.isDebugEnabled()) {
					logger.debug("TxAll table:");
					logger.debug("OfferId[" + offerId + "],");
					logger.debug("acceptCount[" + offerAcceptCount + "],");
					logger.debug("presentCount[" + offerPresentCount + "]\n");
				}		

				// Each data unit queues its offer row even when it has no attribute values at all.
				for(Map.Entry<String, List<AttributeValueEntity>> attrEntry: dataUnit.getAttributeValues()) {
					String attributeName  = attrEntry.getKey();
					List<AttributeValueEntity> attributeValues = attrEntry.getValue();
					
					for(AttributeValueEntity value : attributeValues) {
						Object attrValue = value.getValue();
						AttrValue attrValueObj = AttrValue.getStringFromObject(attrValue);
						// Values that AttrValue cannot turn into a non-null string are skipped:
						// they add no row and are not counted in attrCounter.
						if (attrValueObj != null && attrValueObj.getValue() != null){
							long presentCount = value.getPresentCount();
							long acceptCount = value.getAcceptCount();
							
							// Six parameters: offer id, attribute name, value string, value type
							// code, accept count, present count; accept again comes before
							// present.
							attrStmt.setLong(1, offerId);
							attrStmt.setString(2, attributeName);
							attrStmt.setString(3, attrValueObj.getValue());
							attrStmt.setInt(4, attrValueObj.getType());
							attrStmt.setLong(5, acceptCount);
							attrStmt.setLong(6, presentCount);
							
							attrStmt.addBatch();
							
							attrCounter++;
							if (logger.isDebugEnabled()) {
								logger.debug("Tx table:");
								logger.debug("OfferId[" + offerId + "],");
								logger.debug("AttrName[" + attributeName + "],");
								logger.debug("AttrValue[" + attrValue + "],");
								logger.debug("acceptCount[" + acceptCount + "],");
								logger.debug("presentCount[" + presentCount + "]\n");
							}
						}
					}
				}
			}		
			
			// Splits the reported time into building the batches and executing them.
			long beforeDBTS = System.currentTimeMillis();
			// Nothing reaches the database until here; a failure in either batch skips the commit
			// and jumps to the rollback.
			QueryUtil.executeBatch(offerStmt, logger);
			QueryUtil.executeBatch(attrStmt, logger);
			con.commit();
			if (logger.isDebugEnabled()) { logger.debug(String.format("Finished persisting <%d> offers and <%d> attribute values using thread <%s>, which took <%d> msec to populate and <%d> msec to execute",
					 														offerCounter, attrCounter, threadName, (beforeDBTS - startTS), (System.currentTimeMillis() - beforeDBTS))); }
		} catch (Exception e) {
			DataSourceUtil.rollback(con);
			logger.error("Error persisting learning offers and attribute values", e);
			return;
		} finally {
			// Reached on success and on failure, including when acquisition failed earlier and
			// some of these references are still null.
			DataSourceUtil.closeStatement(offerStmt);
			DataSourceUtil.closeStatement(attrStmt);
			DataSourceUtil.closeConnection(con, true);
		}
	}

}
