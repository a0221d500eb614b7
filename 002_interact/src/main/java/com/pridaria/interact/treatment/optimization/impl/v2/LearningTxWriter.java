package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.v2.ILearningInMemoryData;
import com.pridaria.interact.treatment.optimization.v2.ILearningTxWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Writes the in-memory learning data to the staging tables in batches, using a thread pool of
 * LearningTxWriterWorker instances or the calling thread when the pool size is not positive.
 */
@Component("learningWriter")
public class LearningTxWriter implements ILearningTxWriter {
	private final InteractLogger logger = InteractLogger.getLogger(LearningTxWriter.class);	
	/**
	 * The batch size counts stats rows (offer, counts and attribute values), not offers; the
	 * default is 5000.
	 */
	private final int defaultMaxBatchSize = 5000;
	private int maxBatchSize;
	/**
	 * A pool size of zero or less makes every batch run on the calling thread.
	 */
	private final int defaultThreadPoolSize = 3;
	private int threadPoolSize;	
	
	@Resource
	private LearningConfigurationManager learningConfigManager;
	
	@Resource
	private LearningCacheManager learningCacheManager;
	
	private ExecutorService executor;

	private int getPropertyWithDefault(String propertyName,
			int defaultValue) {
		// Both settings come from JVM system properties; a missing or non-numeric value falls back
		// to the default.
		String valueStr = System.getProperty(propertyName);
		
		int value;
		if (valueStr == null) {
			value = defaultValue;
		}
		else {
			try {
				value = Integer.parseInt(valueStr);
			} catch (NumberFormatException e) {
				value = defaultValue;
			}
		}
		return value;
	}
	
	@Override
	public void initialize() {
		BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
		maxBatchSize = getPropertyWithDefault("maxLearningTxBatchSize",
				defaultMaxBatchSize);
		threadPoolSize = getPropertyWithDefault("learningTxThreadPoolSize",
				defaultThreadPoolSize);
		
		// Calling initialize again resizes the existing pool in place rather than creating a new
		// executor, and a pool size that is no longer positive leaves the old executor as it is.
		if (threadPoolSize > 0) {
			if (executor == null) {
				// The queue is unbounded, so batches queue up and are never rejected while the
				// pool is busy.
				executor = new ThreadPoolExecutor(
						threadPoolSize, threadPoolSize, 60L, TimeUnit.SECONDS, queue);
			} else {
				((ThreadPoolExecutor)executor).setCorePoolSize(threadPoolSize);
				((ThreadPoolExecutor)executor).setMaximumPoolSize(threadPoolSize);
			}
		}
	}
	
	@Override
	public void shutdown() {
		// no executor is created when the thread pool size is not positive
		if (executor != null) {
			executor.shutdown();
		}
	}
	
	/**
	 * Writes the in-memory offer stats to the staging tables. Resetting of the in-memory data
	 * structure may occur concurrently while this method is executing, for example, during a new offer day.
	 */
	@Override
	public void writeLearningDataToStagingTables() throws Exception {
		
		if ( logger.isDebugEnabled())
			logger.debug("\n---- Tx writer ---\n");

		// The data reference is taken before the refresh, so a new-day reset during this call does
		// not change which offers are written.
		ILearningInMemoryData data = this.learningConfigManager.getInMemoryData();
		
		// Refresh one time in case of new day
		this.learningConfigManager.refreshInMemoryLearningData();
		try {
			List<OfferEntity> offerList = data.getOffers();
			
            
			int counter = 0;
			/*
			 Iteration for writing in small batch, so that a complete tx unit will be a vector of LearningTxDataUnit
			 
			 Offer						LearningTxDataUnit
			 Attribute					Offer attrib
			 Attribute value			Offer attrib-value
			*/			
			List<LearningTxDataUnit> learningTxData = new ArrayList<LearningTxDataUnit>(Math.min(5000, maxBatchSize));
			
			for( OfferEntity offer : offerList)
	        {
	        	// Each offer counts 1 for its stats plus 1 for present and accept counts, and 1
	        	// more for each attribute value; for example 3 values give 5.
	        	int counterForThisOffer = 1; //at least 1 offer stats
				//Offer to LearningTxDataUnit
	        	LearningTxDataUnit dataUnit = new LearningTxDataUnit(offer.getOfferId() , offer.getPresentCount(), offer.getAcceptCount());
	        	
				//presentCount+acceptCount for offer
				counterForThisOffer += 1;
				//Attribute to LearningTxDataUnit
	        	java.util.Iterator<AttributeEntity> iterAttribute = offer.getAttributes().iterator();
				
	        	while( iterAttribute.hasNext() )
	        	{
	        		AttributeEntity attribute = iterAttribute.next();
	        		String attributeName = attribute.getAttributeName();
	        		List<AttributeValueEntity> attributeValues = attribute.getAttributeValues();
	        	
		        	java.util.Iterator<AttributeValueEntity> iterAttrValue = attributeValues.iterator();
		        	while( iterAttrValue.hasNext() )
		        	{
		        		AttributeValueEntity attributeValue = iterAttrValue.next();
		        		counterForThisOffer += 1;
		        		//Attribute value to LearningTxDataUnit
		        		dataUnit.addOfferAttribute(attributeName, attributeValue);
		        	}//inner iteration
	        	}
	        	
				counter += counterForThisOffer;
				//Data unit (offer to attribute value for one offer) done
				learningTxData.add(dataUnit);
				
				//Detect if meet batch size
				if(counter + counterForThisOffer >= this.maxBatchSize) {
					//Give up the current batch job to a new worker
					learningTxData = submitPersistenceWork(learningTxData);
					//Reset control flags;
					counter = 0;
				} //////if batch size breached
				// No matter what counterForThisOffer is, regardless of empty attributes, keep outer iteration for the offer list
	        }//outer iteration

			//Deliver to LearningTxWriterWorker the rest of offer stats as the last entry of batch
			submitPersistenceWork(learningTxData);
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * <p>Wrap current offer stats into a LearningTxWriterWorker implementation using data sources to update the stats.
	 * 
	 * @param learningTxData	A list of offers, there corresponding attributes and values
	 * @return	A new list of offer-attribute-value, representing a new batch
	 */
	private List<LearningTxDataUnit> submitPersistenceWork(List<LearningTxDataUnit> learningTxData) {
		int elementsToSubmit = (learningTxData == null ? 0 : learningTxData.size()); 
		if ( logger.isDebugEnabled())
			logger.debug("Calling LearningTxWriter.submitPersistenceWork: "
					+ elementsToSubmit);
		if (elementsToSubmit == 0) {
			// An empty or null list is returned as it is, without creating a worker.
			return learningTxData;
		}
		
		//	Wrap the interface of ExecutorService
		Runnable worker = new LearningTxWriterWorker(learningTxData, learningCacheManager);
		
		// The pool size decides sync or async; with a pool, writes finish after this method
		// returns and their errors do not reach the caller.
		if (this.threadPoolSize > 0) {
			this.executor.execute(worker);
		} else {
			((LearningTxWriterWorker) worker).perform(Thread.currentThread()
					.getName());
		}
		return new ArrayList<>(Math.min(5000, maxBatchSize));
	}

	public LearningCacheManager getLearningCacheManager() {
		return this.learningCacheManager;
	}
}
