package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.treatment.optimization.v2.ILearningPredictivityUpdater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * This class calculates the predictivity of the learning attributes for each offer and stores it
 * into UACI_OfferStats.
 */
@Component("predictivityUpdater")
public class LearningPredictivityUpdater implements ILearningPredictivityUpdater {
	
	//	Initialize logger
	private final InteractLogger logger = InteractLogger.getLogger(LearningPredictivityUpdater.class);
	
	@Resource
	private LearningConfigurationManager learningConfigManager; 
	
	@Resource
	private LearningCacheManager learningCacheManager;
	
	/*
	 * LearningAttributeValueManager provides the learning attributes
	 * which are used in predictivity calculation.
	 */
	@Resource
	private LearningAttributeValueManager attributeValueManager;
	
	//constants
	private static final String query = "Update UACI_OfferStats set predictability=? where offerId=? and attributename=?"; 	
	
	
	/**
	 * This method updates the predictability for all offers. Same predictability is applied for different treatment cell. 
	 */
	@Override
	public void update(Connection connection, ILearningHistoricalData data) throws Exception {
		PreparedStatement preparedStatement = null;
        //creating prepared statements for update of predictivity
		preparedStatement = connection.prepareStatement(query);
        // Predictivity is computed for every learning attribute known to the attribute value
        // manager, not only for those present in the historical data.
        Set<String> learningAttributes = attributeValueManager.getAllLearningAttributes();
        boolean enablePruning = learningCacheManager.getLearningConfig().isPruningEnabled();  
        // Each returned entry becomes one UPDATE row, keyed by offer id and attribute name; offers
        // with several treatment cells share the single value written here.
        List<EntropyAttribute> list = PredictivityCalculator.executePredictivityCalculations(data.getOffers(), learningAttributes, enablePruning);
        
        for(EntropyAttribute e : list){
        	//update the predictibility
        	long id = e.getOfferId();
        	String name = e.getName();
        	int pred = e.getPredictivity(); 
        	preparedStatement.setInt(1, pred);
        	preparedStatement.setLong(2, id);
        	preparedStatement.setString(3, name);
        	preparedStatement.addBatch();
        }

		// Rows are only queued by addBatch in the loop above, so nothing reaches UACI_OfferStats
		// until this batch runs; an empty list leaves the statement with no batched rows.
		QueryUtil.executeBatch(preparedStatement, logger);
	}

	public LearningConfigurationManager getLearningConfigManager() {
		return this.learningConfigManager;
	}
}
