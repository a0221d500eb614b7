/*
 * Turns each treatment's accept probability into an offer weight by adding a confidence margin
 * whose z-value comes from the configured confidence level. getOfferWeights re-reads that level
 * through calculateZ on every call. calculateZ also refreshes targetConfidenceLevel, which the
 * zero-probability branch uses, so it must run before weights are computed. The sample size for
 * the margin comes from estimateAttrPresentCount, which combines historical present counts of the
 * session's attribute values. isApZero sends offers with any zero attribute probability to a
 * fallback bound.
 */
package com.pridaria.interact.treatment.optimization.impl;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IActionSelector;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.ITreatment;
import com.pridaria.interact.treatment.optimization.LearningConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Calculates upper confidence bound for a certain confidence level.
 */
public class IntervalEstimationSelector implements IActionSelector
{
	/**
	 * Stored as a fraction, for example 95 percent becomes 0.95. Only calculateZ assigns it.
	 */
	private double targetConfidenceLevel;
	private static final int DEFAULT_TARGET_CONFIDENCE_LEVEL = 95; // percent
	
	private final InteractLogger logger = InteractLogger.getLogger(IntervalEstimationSelector.class);
	// Maps integer percentage confidence level to z-value
	private static Map<Integer, Double> confidenceLevelToZMap = new HashMap<Integer, Double>();

	/**
	 * Only these 21 levels are accepted. Level 0 maps to NaN, which makes getOfferWeights return
	 * the accept probabilities unchanged.
	 */
	static
	{
		confidenceLevelToZMap.put(0, Double.NaN);
		confidenceLevelToZMap.put(5, -1.6450);
		confidenceLevelToZMap.put(10, -1.2820);
		confidenceLevelToZMap.put(15, -1.0360);
		confidenceLevelToZMap.put(20, -0.8416);
		confidenceLevelToZMap.put(25, -0.6745);
		confidenceLevelToZMap.put(30, -0.5244);
		confidenceLevelToZMap.put(35, -0.3853);
		confidenceLevelToZMap.put(40, -0.2533);
		confidenceLevelToZMap.put(45, -0.1257);
		confidenceLevelToZMap.put(50, 0.0000);
		confidenceLevelToZMap.put(55, 0.1257);
		confidenceLevelToZMap.put(60, 0.2533);
		confidenceLevelToZMap.put(65, 0.3853);
		confidenceLevelToZMap.put(70, 0.5244);
		confidenceLevelToZMap.put(75, 0.6745);
		confidenceLevelToZMap.put(80, 0.8416);
		confidenceLevelToZMap.put(85, 1.0360);
		confidenceLevelToZMap.put(90, 1.2820);
		confidenceLevelToZMap.put(95, 1.6450);
		confidenceLevelToZMap.put(99, 2.3260);
	}

	public IntervalEstimationSelector()
	{
		Integer confidenceLevelInt = DeploymentCacheManager.getInstance().getLearningConfig().getConfidenceLevel();
		// calculateZ also sets targetConfidenceLevel
		calculateZ(confidenceLevelInt);
	}
	
	/**
	 * A null or unlisted level, for example 97, logs a warning and falls back to 95 percent,
	 * giving z = 1.645 and targetConfidenceLevel 0.95.
	 */
	public double calculateZ(Integer confidenceLevelInt)
	{
		double z = 2.326;
		Double zObj=null;
		if(confidenceLevelInt != null)
		{
			targetConfidenceLevel = ((double)confidenceLevelInt.intValue()) / 100;
			zObj = confidenceLevelToZMap.get(confidenceLevelInt);
		}
		if(zObj != null)
		{
			z = zObj.doubleValue();
		}
		else
		{
			logger.warn("Unknown Confidence Level specified: " + confidenceLevelInt +"; should be one of 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 99. Defaulting to "+DEFAULT_TARGET_CONFIDENCE_LEVEL);
			targetConfidenceLevel = ((double)DEFAULT_TARGET_CONFIDENCE_LEVEL) / 100;
			z = confidenceLevelToZMap.get(DEFAULT_TARGET_CONFIDENCE_LEVEL);
		}
		return z;
	}

	@Override
	public List<Double> getOfferWeights(List<ITreatment> treatments,
			List<Double> acceptProbabilities,
			OfferPerformance offerPerformance,
			IInteractSessionData sessionData,
			Set<String> learningAttributes)
	{
		double z = calculateZ(DeploymentCacheManager.getInstance().getLearningConfig().getConfidenceLevel());

		// If with no confidence bound, then simply return the acceptProbability list as-is.
		if (Double.isNaN(z))
		{
			return acceptProbabilities;
		}

		List<Double> offerWeights = new ArrayList<Double>(acceptProbabilities.size());
		// Weights match treatments by index, so acceptProbabilities must hold an entry for every
		// treatment.
		for(int i=0; i<treatments.size(); i++)
		{
			ITreatment treatment = treatments.get(i);
			double acceptProbability = acceptProbabilities.get(i).doubleValue();

			double attrPresentCount = estimateAttrPresentCount(offerPerformance, treatment.getOfferId(), sessionData, learningAttributes);
			double offerWeight=0.0;

			// An offer with no present count for the session's attribute values gets the sentinel
			// LearningConfig.MAX_VALUE instead of a computed bound.
			if(attrPresentCount==0)
			{
				offerWeight = LearningConfig.MAX_VALUE;
			}
			else
			{
				if(acceptProbability!=0 && !isApZero(treatment.getOfferId(), offerPerformance, sessionData, learningAttributes))
				{
					// Example: p = 0.2, count = 100 and z = 1.645 give 0.2 + 1.645 * sqrt(0.2 *
					// 0.8 / 100) = 0.2 + 1.645 * 0.04 = 0.2658.
					offerWeight = acceptProbability + z*Math.sqrt(acceptProbability*(1-acceptProbability)/attrPresentCount);
				}
				else // acceptProbability==0 or some attribute probability given accept is zero
				{
					// The weight here depends only on the count and the target level. For example,
					// level 0.95 and count 10 give 1 - 0.05^0.1 ≈ 0.259, and larger counts shrink
					// it toward 0.
					offerWeight = 1 - Math.pow((1-targetConfidenceLevel), (1/attrPresentCount));
				}
			}
			offerWeights.add(offerWeight);
		}
		return offerWeights;
	}

	// isApZero checks if AP(x) is zero only if none of the learning attributes has zero present count,
	// which is taken care before calling this function
	private boolean isApZero(long offerId, OfferPerformance offerPerformance, IInteractSessionData sessionData, Set<String> learningAttributes)
	{
		double attrProbGivenAccept;
		for (String learningAttribute: learningAttributes)
		{
			// Returns true at the first attribute whose session value has zero probability given
			// accept. An empty attribute set returns false.
			attrProbGivenAccept = offerPerformance.getAttrProbGivenAccept(offerId, learningAttribute, sessionData.getValue(learningAttribute));
			if ( attrProbGivenAccept == 0 )
				return true;
		}
		return false;
	}

	// Computes the present count of the current attribute value and the max. count for that attr type
	private double estimateAttrPresentCount(OfferPerformance offerPerformance, long offerId, IInteractSessionData sessionData, Set<String> learningAttributes)
	{
		long attrIndivPresentCount;
		long attrNamePresentCount;
		double attrPresentCount = 1;
		// Starts at the smallest positive double so that the first real attribute count replaces
		// it.
		double maxAttrPresentCount = Double.MIN_VALUE;
		for (String learningAttribute: learningAttributes)
		{
			// Once a zero count makes the product 0, the remaining attributes are skipped and 0 is
			// returned, which getOfferWeights treats as no history.
			if (attrPresentCount == 0)
				break;
			attrIndivPresentCount = offerPerformance.getHistoricalPresentCount(offerId, learningAttribute, sessionData.getValue(learningAttribute));
			attrNamePresentCount = offerPerformance.getHistoricalPresentCount(offerId, learningAttribute);
			if (maxAttrPresentCount < attrNamePresentCount)
				maxAttrPresentCount = attrNamePresentCount;
			attrPresentCount *= attrIndivPresentCount;
		}
		if (attrPresentCount != 0 && !learningAttributes.isEmpty())
		{
			// Divides the product of per-value counts by the largest per-attribute count raised to
			// n-1. For example, value counts 20 and 30 with attribute totals 50 and 40 give 600 /
			// 50 = 12. An empty attribute set returns 1.
			attrPresentCount /= Math.pow(maxAttrPresentCount, learningAttributes.size()-1);
		}
		return attrPresentCount;
	}
}
