/*
 * Owns the two learning data snapshots the rest of the engine reads: historical data loaded
 * through the reader from the data source named in LearningCacheManager, and in-memory counts of
 * live contacts and accepts. initialize rebuilds both, reinitialize builds only whichever is still
 * null, and addEvent needs the in-memory snapshot to exist first. Both fields are volatile, so a
 * replaced snapshot becomes visible to other threads as a single reference swap.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.treatment.optimization.v2.ILearningInMemoryData;
import com.pridaria.interact.treatment.optimization.v2.ILearningReader;

import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("learningConfigManager")
public class LearningConfigurationManager {
    
    private final InteractLogger logger = InteractLogger.getLogger(LearningConfigurationManager.class);
    
    /** The latest historical model data */
    private volatile ILearningHistoricalData historicalLearningData;
    /** The latest in-memory model data */
    private volatile ILearningInMemoryData inMemoryData;
    
    @Resource(name="learningDataReader")
    private ILearningReader reader;
    
    @Resource
    private LearningCacheManager learningCacheManager;
    
    public LearningConfigurationManager () {
        
    }
    
    public synchronized void initialize() {
        refreshHistoricalData();
        refreshInMemoryLearningData();
    }
    
    /**
     * Keeps existing data across a reconfiguration; only a snapshot that was never built, or that
     * a failed first historical load left null, gets built here.
     */
    public synchronized void reinitialize() {
        if (historicalLearningData == null) {
            refreshHistoricalData();
        }
        
        if (inMemoryData == null) {
            refreshInMemoryLearningData();
        }
    }
    
    /**
     * Swaps in an empty container, so counts gathered in the previous one can no longer be reached
     * through this manager.
     */
    public void refreshInMemoryLearningData() {
        inMemoryData = new LearningInMemoryData();
    }
    
    public void refreshHistoricalData() {
        try {
            // A new container is handed to the reader and only published once that call returns,
            // so readers keep seeing the previous snapshot until the load completes.
            ILearningHistoricalData data = new LearningHistoricalData(learningCacheManager);
            reader.updateLearningData(learningCacheManager.getDataSourceName(), data);
            setHistoricalLearningData(data);
        } catch (SystemException e) {
            // On a read failure the previous snapshot, or null on the first load, stays in place
            // and the error is only logged.
            logger.fatal("Failed to read learning data from database:" + e.getMessage());
        }
    }
    
    /**
     * Records a contact and/or accept of the offer, and of each non-null learning attribute value, in the in-memory data.
     */
    public void addEvent(long offerId, Map<String, Object> learningAttributes, boolean isContact, boolean isAccept, boolean debug) {
        
        // Offer-level counts come first and do not depend on the attributes. inMemoryData must
        // have been built by initialize or reinitialize before any call.
        if (isContact) {
            inMemoryData.addOfferContact(offerId);
        }
        
        if (isAccept) {
            inMemoryData.addOfferAccept(offerId);
        }
        
        if (learningAttributes == null || learningAttributes.isEmpty()) {
            return;
        }
        
        for (Map.Entry<String, Object> attr : learningAttributes.entrySet()) {
            String attributeName = attr.getKey();
            Object attributeValue = attr.getValue();
            if (attributeValue == null) {
                continue;
            }

            if (isContact) {
                inMemoryData.addContact(offerId, attributeName, attributeValue);
            }
            if (isAccept) {
                inMemoryData.addAccept(offerId, attributeName, attributeValue);
            }
        }
    }
    
    /**
     * @return the historicalLearningData
     */
    public ILearningHistoricalData getHistoricalLearningData() {
        return historicalLearningData;
    }

    /**
     * @param historicalLearningData the historicalLearningData to set
     */
    public void setHistoricalLearningData(ILearningHistoricalData historicalLearningData) {
        this.historicalLearningData = historicalLearningData;
    }

    /**
     * @return the inMemoryData
     */
    public ILearningInMemoryData getInMemoryData() {
        return inMemoryData;
    }

    /**
     * @param inMemoryData the inMemoryData to set
     */
    public void setInMemoryData(ILearningInMemoryData inMemoryData) {
        this.inMemoryData = inMemoryData;
    }

    /**
     * @return the reader
     */
    public ILearningReader getReader() {
        return reader;
    }
}
