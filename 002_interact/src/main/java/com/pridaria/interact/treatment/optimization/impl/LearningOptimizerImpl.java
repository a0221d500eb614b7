package com.pridaria.interact.treatment.optimization.impl;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.treatment.optimization.IActionSelector;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IOptimizer;
import com.pridaria.interact.treatment.optimization.ITreatment;
import com.pridaria.interact.treatment.optimization.LearningConfig;
import com.pridaria.interact.treatment.optimization.OptimizerException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * <p>Learns from its past recommendations to optimize its future
 * recommendations.</p>
 *
 * This optimizer learns alternative ways in which the scores of offers
 * can be determined. An example is conversion rate which is the proportion
 * of times an offer was seen, and offered by this optimizer, and yielded
 * a desired event.
 */
public class LearningOptimizerImpl
	implements IOptimizer
{
	protected IActionSelector actionSelector;

	/**
	 * Class to persist offer performance history.
	 */
	protected OfferStatsTxWriter offerStatsWriter;

	/**
	 * Class to fetch offer performance from history and cache it in memory.
	 */
	protected IOfferStatsAggregator offerStatsAggregator;

	private Random random = new Random();

	// Used to keep track of how many times randomization was the logic to decide which offer to give
	protected int numTimesRandomizationApplied = 0;

	public int getNumTimesRandomizationApplied()
	{
		return numTimesRandomizationApplied;
	}

	/**
	 * @param numTimesRandomizationApplied
	 * @deprecated
	 */
	@Deprecated
	public void setNumTimesRandomizationApplied(int numTimesRandomizationApplied)
	{
		this.numTimesRandomizationApplied = numTimesRandomizationApplied;
	}

	/**
	 * @return percentage of random selection from the learning configuration
	 * @deprecated
	 */
	@Deprecated
	public int getPercentRandomSelection()
	{
		Integer percentRandom = DeploymentCacheManager.getInstance().getLearningConfig().getPercentRandomSelection();
		// A deployment without the setting never selects randomly, as OptimizerManager reads it.
		return percentRandom == null ? 0 : percentRandom;
	}

	/**
	 * @param aggregator the offer statistics aggregator to be used
	 */
	public void setOfferStatsAggregator(IOfferStatsAggregator aggregator)
	{
		this.offerStatsAggregator = aggregator;
	}

	/**
	 * @param offerStatsWriter the offer statistics writer to be used
	 */
	public void setOfferStatsWriter(OfferStatsTxWriter offerStatsWriter)
	{
		this.offerStatsWriter = offerStatsWriter;
	}

	/**
	 * @param actionSelector the action selector to be used
	 */
	public void setActionSelector(IActionSelector actionSelector)
	{
		this.actionSelector = actionSelector;
	}

	/**
	 *
	 * @param managerConfig configuration parameters.
	 */
	@Override
	public void initialize(Map<String, String> managerConfig)
		throws OptimizerException
	{
		try {
			ConfigurationManager configurationManager = ConfigurationManager.getInstance();
			DataSourceConfig dataSourceConfig = configurationManager.getRuntimeBean().getLearningTablesDataSource();
			// Collaborators set through the setters before initialize are kept; only missing ones
			// are created with defaults.
			if (this.actionSelector == null)
				this.actionSelector = new IntervalEstimationSelector();
			if (this.offerStatsWriter == null)
				this.offerStatsWriter = new OfferStatsTxWriter();
			this.offerStatsWriter.initialize(dataSourceConfig.getJndiName(), dataSourceConfig.getSchema());
			if (this.offerStatsAggregator == null)
				this.offerStatsAggregator = new OfferStatsAggregator();
			this.offerStatsAggregator.initialize(dataSourceConfig.getJndiName(), dataSourceConfig.getType(), dataSourceConfig.getSchema());
		}
		catch (SystemException se)
		{
			throw new OptimizerException(se);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown(Map<String, String> managerConfig)
	{
		// Throws NullPointerException if initialize was never called and no writer or aggregator
		// was set.
		this.offerStatsWriter.shutdown();
		this.offerStatsAggregator.shutdown();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ITreatment> optimizeRecommendList(int numberRequested, List<ITreatment> treatments, IInteractSessionData session)
	{
		OfferPerformance offerPerformance = getOfferPerformance();
		Set<String> learningAttributes = getLearningAttributes(session);
		// Must run before acceptance probabilities are computed, so the weight list lines up
		// one-to-one with the deduplicated treatments.
		treatments = removeDuplicateOffers(treatments);
		List<Double> acceptProbabilities = computeOfferAcceptanceProbability(session, treatments, offerPerformance, learningAttributes);
		List<Double> offerWeights = actionSelector.getOfferWeights(treatments, acceptProbabilities, offerPerformance, session, learningAttributes);
		List<ITreatment> topOffers = pickOffers(treatments, offerWeights, numberRequested);

		return topOffers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addContact(long offerId, IInteractSessionData sessionData, boolean debug)
	{
		offerStatsWriter.addContact( offerId, sessionData, getLearningAttributes(sessionData), debug );
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addAccept(long offerId, IInteractSessionData sessionData, boolean debug)
	{
		offerStatsWriter.addAccept( offerId, sessionData, getLearningAttributes(sessionData), debug );
	}

	public OfferPerformance getOfferPerformance()
	{
		return offerStatsAggregator.getOfferPerformance();
	}

	/**
	 * Any one offer has possibly more than one Treatment associated with it, depending on
	 * eligibility status and the scores of those Treatments. Randomization techniques compute
	 * offer weights based on offer acceptance probabilities and attribute present counts.
	 * Thus, duplicate offers are removed, retaining only the instance of the offer with
	 * the highest score.
	 *
	 * @param treatments
	 * @return
	 */
	protected List<ITreatment> removeDuplicateOffers(List<ITreatment> treatments)
	{
		Map<Long, ITreatment> offerTreatmentMap = new HashMap<Long, ITreatment>();
		for (ITreatment treatment:treatments)
		{
			long offerId = treatment.getOfferId();
			int score = treatment.getScore();
			ITreatment prevTreatment = offerTreatmentMap.get(offerId);
			// Strictly greater keeps the first treatment seen when scores tie; the result order
			// comes from a HashMap and is not the input order.
			if ( prevTreatment == null || ( prevTreatment != null && prevTreatment.getScore() < score) )
			{
				offerTreatmentMap.put(offerId, treatment);
			}
		}
		return new ArrayList<ITreatment>(offerTreatmentMap.values());
	}

	/**
	 * p(offer) = p(offerAccept)p(attroffer/offerAccept) + p(offerReject)p(attroffer/offerReject)
	 * @param sessionData
	 * @param treatments
	 * @return
	 */
	protected List<Double> computeOfferAcceptanceProbability(IInteractSessionData sessionData, List<ITreatment> treatments, OfferPerformance offerPerformance, Set<String> learningAttributes)
	{
		double attrsProbGivenAccept, attrsProbGivenReject, offerAcceptProb, offerRejectProb;
		double offerAcceptProbGivenAttrs;
 		double attrProbGivenReject, attrProbGivenAccept;
 		List<Double> offersAcceptanceProb = new ArrayList<Double>(treatments.size());

		for (ITreatment treatment: treatments)
		{
			long offerId = treatment.getOfferId();
			// Naive Bayes over the learning attributes: P(accept|attrs) = P(a)Π P(x|a) / (P(a)Π
			// P(x|a) + P(r)Π P(x|r)).
			offerAcceptProb = offerPerformance.getAcceptProb(offerId);
			offerRejectProb = 1 - offerAcceptProb;
			attrsProbGivenAccept = 1;
			attrsProbGivenReject = 1;

			//  If any attr is 0, its taken as the conditional probability would exhibit the same
			//  behavior. In case either of them had the property p(a) != 0, then the resulting
			//  probability on coming to old scheme should not be zero.
			for (String learningAttribute: learningAttributes)
			{
				// stop early once both products are zero
				if (attrsProbGivenAccept == 0 && attrsProbGivenReject == 0)
					break;

				attrProbGivenAccept = offerPerformance.getAttrProbGivenAccept(offerId, learningAttribute, sessionData.getValue(learningAttribute));
				attrProbGivenReject = offerPerformance.getAttrProbGivenReject(offerId, learningAttribute, sessionData.getValue(learningAttribute));
				// An attribute is skipped whenever either conditional is zero, so one unseen value
				// cannot zero out the whole product.
				if ( attrProbGivenAccept != 0 && attrProbGivenReject != 0 )
				{
					attrsProbGivenAccept *= attrProbGivenAccept;
					attrsProbGivenReject *= attrProbGivenReject;
				}
			}
			attrsProbGivenAccept *= offerAcceptProb;
			attrsProbGivenReject *= offerRejectProb;
			offerAcceptProbGivenAttrs = 0;
			// Guards against division by zero when both weighted products are zero; the
			// probability is then 0.
			if (attrsProbGivenAccept + attrsProbGivenReject != 0)
				offerAcceptProbGivenAttrs = attrsProbGivenAccept / (attrsProbGivenAccept + attrsProbGivenReject);
			offersAcceptanceProb.add(offerAcceptProbGivenAttrs);
		}
		return offersAcceptanceProb;
	}

	protected Set<String> getLearningAttributes(IInteractSessionData sessionData)
	{
		// Only attributes with a non-null session value are kept, so the same session can use
		// different attribute sets over time.
		Set<String> learningAttributesSubset = new HashSet<String>();
		Set<String> allLearningAttributes = getAllLearningAttributes();
		for (String name: allLearningAttributes)
		{
			if (sessionData.getValue(name) != null)
				learningAttributesSubset.add(name);
		}
		return learningAttributesSubset;
	}

	public static Set<String> getAllLearningAttributes()
	{
		Set<String> learningAttributes = DeploymentCacheManager.getInstance().getLearningConfig().getLearningAttributes();
		return learningAttributes;
	}

	protected List<Double> computeExpectedValue(List<ITreatment> treatments, List<Double> offerWeights)
	{
		double expectedValue;
		ITreatment treatment;
		List<Double> expectedValues = new ArrayList<Double>(treatments.size());
		for (int i=0;i<treatments.size();i++)
		{
			treatment = treatments.get(i);
			double offerWeight = offerWeights.get(i).doubleValue();
			expectedValue = 0;
			// Treatments at the MAX_VALUE weight keep that sentinel rather than being scaled by
			// score.
			if (offerWeights.get(i).equals(LearningConfig.MAX_VALUE) )
				expectedValue = offerWeight;
			else
				expectedValue = treatment.getScore() * offerWeight;
			expectedValues.add(expectedValue);
		}
		return expectedValues;
	}

	@Deprecated
	protected int randInteger()
	{
		int start=1;
		int end=100;
		long range = (long)end - (long)start + 1;
		long num = (long)(range * random.nextDouble());
		return (int)(num+start);
	}

	protected List<ITreatment> pickOffers(List<ITreatment> treatments, List<Double> offerWeights, int numberRequested)
	{
		List<ITreatment> topOffers;
		TreatmentComparator c = new TreatmentComparator(treatments, offerWeights);
		Collections.sort(treatments, c);
		// On percentRandomSelection calls in 100 a random order replaces the weighted one, and
		// only those calls are counted.
		if (randInteger() <= getPercentRandomSelection())
		{
			Collections.shuffle(treatments);
			setNumTimesRandomizationApplied(getNumTimesRandomizationApplied()+1);
		}
		// if number of offers requested greater then total number of offers pick up all the rows
		if (numberRequested > treatments.size())
			numberRequested = treatments.size();
		topOffers = new ArrayList<ITreatment>(numberRequested);
		for (int i=0; i<numberRequested; i++)
			topOffers.add(treatments.get(i));

		return topOffers;
	}

	private static class TreatmentComparator implements Comparator<ITreatment>, Serializable
	{
		private Map<Long, Double>offerWeightMap;

		public TreatmentComparator(List<ITreatment> treatments, List<Double> offerWeights)
		{
			offerWeightMap = new Hashtable<Long, Double>();

			for (int i=0;i<treatments.size();i++)
				offerWeightMap.put(treatments.get(i).getOfferId(), offerWeights.get(i));
		}

		@Override
		public int compare(ITreatment treatment1, ITreatment treatment2)
		{
			// Both offer IDs must have weights in the map, or unboxing null throws
			// NullPointerException.
			double weight1 = offerWeightMap.get(treatment1.getOfferId()).doubleValue();
			double weight2 = offerWeightMap.get(treatment2.getOfferId()).doubleValue();
			if ( weight1 == weight2 && weight1 == LearningConfig.MAX_VALUE )
			{
				// tie, so use the scores and offer IDs to break tie
				int compare = treatment2.getScore() - treatment1.getScore();
				if (compare == 0)
					return new Long(treatment2.getOfferId()).compareTo(new Long(treatment1.getOfferId()));
				return compare;
			}
			else
			{
				// A MAX_VALUE weight stays unscaled so unexplored offers still sort ahead of
				// scored ones.
				weight1 = weight1 == LearningConfig.MAX_VALUE ? weight1: weight1*treatment1.getScore();
				weight2 = weight2 == LearningConfig.MAX_VALUE ? weight2: weight2*treatment2.getScore();
				int compare = Double.compare(weight2,weight1);
				if (compare == 0)
					return new Long(treatment2.getOfferId()).compareTo(new Long(treatment1.getOfferId()));
				return compare;
			}
		}
	}
}
