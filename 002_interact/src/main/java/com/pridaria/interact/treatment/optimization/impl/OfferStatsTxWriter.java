package com.pridaria.interact.treatment.optimization.impl;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.LearningBean;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * Collects and flushes offer level, attribute value level stats.
 *
 */

public class OfferStatsTxWriter
{	
	/*
	 * Data source to be used. 
	 */
	protected String dataSourceName;
	
	/*
	 * Schema to be used.
	 */
	protected String schemaName;
	
	/*
	 * Keeps a performance object reference for all offers in the transaction time frame.
	 */
	protected volatile OfferPerformance offerPerformance;
	
	/*
	 * Logger object. 
	 */
	private final InteractLogger logger = InteractLogger.getLogger(OfferStatsTxWriter.class);
	
	/*
	 * Flags that the offer writer has been shutdown.
	 */
	protected volatile boolean shutdown = false;
	
	/*
	 * Worker thread to collect and persist stats. 
	 */
	protected OfferTxWriterThread writerThread;

	/*
	 * Milliseconds per minute. 
	 */
	protected static final long MILLIS_PER_MIN = 60000L;
	
	/*
	 * Default sleep time, in case configured sleep time not found. 
	 */
	protected static final int DEFAULT_SLEEP_TIME_IN_MINS = 5; 
	
	/*
	 * Kick off thread flag.
	 */
	protected boolean kickOffThread = true; 
	
	/*
	 * Initializes data members and start the persister thread.
	 */
	public void initialize(String dataSourceName, String schemaName)
	{
		this.dataSourceName = dataSourceName;
		
		if (!StringUtils.isEmpty(schemaName)) 
		{
			// A non-empty schema becomes a prefix with a trailing dot, so "dbo " turns into "dbo."
			// in front of each table name.
			this.schemaName = schemaName.trim() + ".";
		} 
		else 
		{
			// An empty prefix leaves the table names unqualified in both insert statements.
			this.schemaName = "";
		}
		
		// Contains offer performance data for all offers in the last transaction time frame.
		offerPerformance = new OfferPerformance();

		// Kick off the writer thread. 
		if(kickOffThread)
		{
			// The thread is started after offerPerformance is set, so its first flush never sees a
			// null collector.
			writerThread = new OfferTxWriterThread();
			writerThread.start();
		}
		
		logger.info("Initialized offer stats writer");
	} // End of initialize method. 
	
	/*
	 * Shuts down the thread. 
	 */
	public void shutdown()
	{
		// Set the process shutdown flag.
		shutdown = true;
		// writerThread exists only when kickOffThread was set at initialize time, so it must not
		// be touched otherwise.
		if(kickOffThread)
		{
			// Wakes the writer out of its sleep so shutdown does not wait a full interval.
			writerThread.interrupt();
		}
	} // End of shutdown method. 
	
	/**
	 * Records a contact (presentation) of the supplied offer in the current performance data.
	 * @param offerId
	 * @param sessionData
	 */
	public void addContact(long offerId, IInteractSessionData sessionData, Set<String> learningAttributes, boolean debug)
	{
		// Update the performance data.
		offerPerformance.addContact(offerId, sessionData, learningAttributes);
	} // End of addContact method.
	
	/**
	 * Records an acceptance of the supplied offer in the current performance data.
	 * @param offerId
	 * @param sessionData
	 */
	public void addAccept(long offerId, IInteractSessionData sessionData, Set<String> learningAttributes, boolean debug)
	{
		// Update the performance data.
		offerPerformance.addAccept(offerId, sessionData, learningAttributes);
	} // End of addAccept method.
	
	/**
	 * Write offer performance data to the database. 
	 * @throws Exception 
	 */
	protected void writerOfferStats() throws Exception
	{ 
		Connection connection = null;		
		PreparedStatement preparedStatement1 = null;
		PreparedStatement preparedStatement2 = null;
		String attrQuery = "Insert into "+schemaName+"UACI_OfferStatsTx (OfferId, AttributeName, AttributeValue, AttributeType, AcceptCount, PresentCount) "+
                           "values (?, ?, ?, ?, ?, ?)";
		String offerQuery = "Insert into "+schemaName+"UACI_OfferTxAll (OfferId, AcceptCount, PresentCount) values (?, ?, ?) ";
		
		logger.debug("\n---- Tx writer ---\n");
		
		try
		{
			// Make a backup of the offerPerformance object, just in case one or more updates
			// happen while the write to the database is in progress.
			OfferPerformance offerPerformanceCopy = offerPerformance;
			
			// Point this offerPerformance to a new map with all performance attributes refreshed.
			offerPerformance = new OfferPerformance();
			
			// Get connection to the data source.
			connection = DataSourceUtil.getConnection(dataSourceName);
			// Auto-commit is off so that both batches commit together, and a failure rolls back
			// both tables as one unit.
			connection.setAutoCommit(false);
				
			// Insert offer - attribute level stats.
            preparedStatement1 = connection.prepareStatement(attrQuery);
			
			// Go through the data collected for all offers in the last time frame.
            for(Map.Entry<OfferPerformance.AttributeValueKey, Long> entry : offerPerformanceCopy.getAttrCurrentPresentCountEntries())
            {
            	// Capture data from the hashmap.
            	OfferPerformance.AttributeValueKey attributeKey = entry.getKey();
            	long offerId = attributeKey.getOfferId();
            	String attrName = attributeKey.getAttributeName();
            	Object attrValue = attributeKey.getValue();
            	
            	// Translate the attribute value to the entry in database.
            	AttrValue attrValueStr = AttrValue.getStringFromObject(attrValue);
            	
            	Long presentCount = entry.getValue();
            	// Rows come only from keys that have a present count; the accept count is looked
            	// up with the same offer, name and value.
            	Long acceptCount = offerPerformanceCopy.getCurrentAcceptCount(offerId, attrName, attrValue);

                // Insert a row into the UACI_OfferStatsTx table for this offer - attribute combination. 
    			preparedStatement1.setLong(1, offerId);
    			preparedStatement1.setString(2, attrName);
    			preparedStatement1.setString(3, attrValueStr.getValue());
    			preparedStatement1.setInt(4, attrValueStr.getType());
    			preparedStatement1.setLong(5, acceptCount);
    			preparedStatement1.setLong(6, presentCount);
    			preparedStatement1.addBatch();
    			
    			// Some debugging data. 
    			logger.debug("Tx table:");
    			logger.debug("OfferId[" + offerId + "],");
    			logger.debug("AttrName[" + attrName + "],");
    			logger.debug("AttrValue[" + attrValue + "],");
    			logger.debug("acceptCount[" + acceptCount + "],");
    			logger.debug("presentCount[" + presentCount + "]\n");
            }
            // Runs all attribute-level inserts at once; the rows are not visible to other sessions
            // until the commit below.
            QueryUtil.executeBatch(preparedStatement1, logger);
			
			// Insert offer level stats.
            preparedStatement2 = connection.prepareStatement(offerQuery);
			
			// Go through the data collected for all offers in the last time frame.
            for(Map.Entry<Long, Long> entry : offerPerformanceCopy.getOfferCurrentPresentCountEntries())
            {
            	// Capture data from the hashmap.
            	Long offerId = entry.getKey();
            	Long presentCount = entry.getValue();
            	// Rows come only from offers that have a present count; the accept count is looked
            	// up by the same offer id.
            	Long acceptCount = offerPerformanceCopy.getCurrentAcceptCount(offerId);

                // Insert a row into the UACI_OfferTxAll table for this offer.
            	preparedStatement2.setLong(1, offerId);
            	preparedStatement2.setLong(2, acceptCount);
            	preparedStatement2.setLong(3, presentCount);
    			preparedStatement2.addBatch();
    				
    			// Some debugging data. 
    			logger.debug("TxAll table:");
    			logger.debug("OfferId[" + offerId + "],");
    			logger.debug("acceptCount[" + acceptCount + "],");
    			logger.debug("presentCount[" + presentCount + "]\n");
            }
            // Runs all offer-level inserts at once, still inside the same open transaction.
            QueryUtil.executeBatch(preparedStatement2, logger);

			// Commit only after both batches have run, so UACI_OfferStatsTx and UACI_OfferTxAll
			// always change together.
			connection.commit();
		} 
		// An error occurred.
		catch (Exception e)
		{
			// Roll-back the transaction.
			DataSourceUtil.rollback(connection);
			// Rethrown after rollback so the writer thread logs the failure; the finally block
			// still closes statements and connection.
			throw e;
		} 
		// Close all resources, etc.
		finally
		{
			// Close statements for both queries.
			DataSourceUtil.closeStatement(preparedStatement1);
			DataSourceUtil.closeStatement(preparedStatement2);
			// Closes the connection in every case, after the statements opened on it have been
			// closed.
			DataSourceUtil.closeConnection(connection, true);
		}
	} // End of writerOfferStats method. 
	
	/*
	 * Get the sleep time in milliseconds for the writer thread.
	 */
	protected long getSleepTimeInMillis()
	{
		// Get the configured insert interval. The following will throw an exception
		// if the config attributes are not defined.
		int sleepTimeInMins = 0;
		try
		{
			// Get the sleep time from the configuration. 
			LearningBean learningBean = ConfigurationManager.getInstance().getLearningBean();
			// Any failure reading the configured interval, including a missing learning bean,
			// falls back to the default of 5 minutes.
			sleepTimeInMins = learningBean.getInsertRawStatsIntervalInMinutes();
		} 
		catch (Exception ex)
		{
			logger.error("Error occurred while getting sleep time for offer stats write", ex);

			// Defaulting. 
			sleepTimeInMins = DEFAULT_SLEEP_TIME_IN_MINS;
		}
		
		// Convert the time interval from minutes to millis. 
		long sleepTimeInMillis = sleepTimeInMins * MILLIS_PER_MIN; 
		
		// Return the computed value.
		return(sleepTimeInMillis);
	} // End of getSleepTimeInMillis method.
	
	/**
	 * 
	 * Background thread that writes offer stats to UACI_OfferTxAll and 
	 * UACI_OfferStatsTx tables every "interval" number of minutes.
	 *
	 */
	public class OfferTxWriterThread extends Thread
	{
		/**
		 * Contains the main thread processing. 
		 */
		@Override
		public void run() 
		{ 
			// Set the name of the thread. 
	        Thread.currentThread().setName("OfferTxWriterThreadThread");

	    	// We will continue with the writes to the database till it is flagged for
	    	// shutdown.
			while(!shutdown)
			{
				// Compute the sleep time. 
				long sleepTimeInMillis = getSleepTimeInMillis();
				
				// The check avoids building the message string when debug logging is off.
				if(logger.isDebugEnabled())
				{
					logger.debug("Sleeping for " + sleepTimeInMillis + " milliseconds before writing offer stats");
				}

				// Sleep for a bit of time. 
				try
				{
					// An interrupt from shutdown() ends this sleep early; the exception is only
					// logged, so the loop still runs one last flush before it sees the shutdown
					// flag and exits.
					Thread.sleep(sleepTimeInMillis);
				} 
				catch (InterruptedException ie)
				{
					logger.error("", ie);
				} 

				// Write offer data gathered from the last time frame to the database.
				try
				{
					writerOfferStats();
				} 
				catch (Exception ex)
				{
					// Errors are logged and not rethrown, so one failed flush does not stop the
					// thread; the next interval tries again.
					logger.error("An error occured in the writer thread for offer learning", ex);
				}

				logger.debug("Completed writing offer stats to transaction table");
			}
		} // End of run method. 
	} // End of OfferTxWriterThread class. 
} // End of OfferStatsTxWriter class.
