/*
 * Ranks a list of offer treatments in four stages, each recorded through setActualValueUsed and
 * each overridable through the treatment's override values. First it removes duplicate offers.
 * Second it computes a naive-Bayes acceptance probability from historical accept and reject rates,
 * both per offer and per attribute value. Third it turns that probability into an optimistic
 * weight, using the upper bound of a Wilson score interval over an estimated present count. Fourth
 * it multiplies by the learning score and sorts descending. Every per-step list is index-aligned
 * with the deduplicated treatment list, and each step's elapsed time is added to a performance
 * measurement.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;
import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.LearningConfig;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.v2.ILearningAlgorithmManager;
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class LearningAlgorithmManager implements ILearningAlgorithmManager
{

    private static InteractLogger logger = InteractLogger.getLogger(LearningAlgorithmManager.class);

    /**
     * Supplies the tie-break method, the z value for the confidence bound and the minimum
     * present-count threshold.
     */
    @Resource
    private LearningCacheManager learningCacheManager;

    /**
     * Supplies the static attribute set used when a treatment is not in LearningOn mode or has no
     * learning model.
     */
    @Resource
    private LearningAttributeValueManager attributeValueManager;

    /**
     * Shared by every TreatmentComparatorWithRandomTieBreaker instance to decide otherwise-equal
     * comparisons.
     */
    private static Random randomGenerator = new Random();

    /**
     * Runs the stages in a fixed order because each stage consumes the previous stage's list by
     * index. Reordering or filtering treatments between stages would misalign probabilities,
     * weights and scores.
     */
    @Override
    public List<ITreatment> optimizeRecommendList(ILearningHistoricalData learningData, List<ITreatment> treatments, IClientArgs clientArgs,
            Map<String, Object> learningAttributesMap, boolean debug) throws LearningException
    {
        long ts1 = System.currentTimeMillis();
        // Deduplication must come first: the comparators in rankOffers key scores by offer id, so
        // a repeated id would let one score overwrite another.
        treatments = removeDuplicateOffersAndSetSelectionMethod(treatments, 2);
        long ts2 = System.currentTimeMillis();
        ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.LearningAlgorithmStep2, ts2 - ts1);
        List<Double> probabilitiesForAccept = computeOfferAcceptanceProbability(treatments, learningData, learningAttributesMap);
        long ts3 = System.currentTimeMillis();
        ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.LearningAlgorithmStep3, ts3 - ts2);
        List<Double> offerWeights = getOfferWeights(treatments, probabilitiesForAccept, learningData, learningAttributesMap);
        long ts4 = System.currentTimeMillis();
        ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.LearningAlgorithmStep4, ts4 - ts3);
        List<Double> scores = computeScore(treatments, offerWeights);
        long ts5 = System.currentTimeMillis();
        ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.LearningAlgorithmStep5, ts5 - ts4);
        // The tie-break method comes from configuration; 2 selects the random tie-breaker, and any
        // other value breaks ties by offer id.
        List<ITreatment> topOffers = rankOffers(treatments, scores, learningCacheManager.getOfferTieBreakMethod());
        long ts6 = System.currentTimeMillis();
        ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.LearningAlgorithmStep6, ts6 - ts5);
        return topOffers;
    }

    /**
     * Keeps one treatment per offer id. A later duplicate replaces the stored one only if its
     * learning score is strictly greater, so equal scores keep the first seen. The result follows
     * HashMap iteration order, not input order.
     */
    public static List<ITreatment> removeDuplicateOffersAndSetSelectionMethod(List<ITreatment> treatments,
            Integer selectionMethod)
    {
        Map<Long, ITreatment> offerTreatmentMap = new HashMap<Long, ITreatment>();
        for(ITreatment treatment : treatments)
        {
            long offerId = treatment.getOffer().getOfferId();
            Double score = treatment.getLearningScore();
            ITreatment prevTreatment = offerTreatmentMap.get(offerId);
            if (prevTreatment == null || (prevTreatment != null && prevTreatment.getLearningScore() < score))
            {
                // A null selectionMethod leaves each treatment's existing selection method
                // untouched; only treatments that were stored in the map at some point get it set.
                if (selectionMethod != null)
                {
                    treatment.setSelectionMethod(selectionMethod);
                }
                offerTreatmentMap.put(offerId, treatment);
            }
        }

        return new ArrayList<ITreatment>(offerTreatmentMap.values());
    }

    /**
     * For each treatment, uses a LIKELIHOODSCORE override if present. Otherwise it computes
     * P(accept | attributes) = P(attrs|accept)·P(accept) / (P(attrs|accept)·P(accept) +
     * P(attrs|reject)·P(reject)), treating the attributes as independent factors. Example: offer
     * accept rate 0.2 and one attribute with accept rate 0.6 and reject rate 0.3 give 0.12 / (0.12
     * + 0.24) ≈ 0.333.
     */
    @Override
    public List<Double> computeOfferAcceptanceProbability(List<ITreatment> treatments, ILearningHistoricalData offerPerformance, Map<String, Object> learningAttributesMapGlobal)
    {
        List<Double> offersAcceptanceProb = new ArrayList<Double>(treatments.size());
        String key = "LIKELIHOODSCORE";

        for (ITreatment treatment : treatments)
        {
            // calculate acceptance probability for each offer
            // check if override is specified and use that instead
            Double ap = treatment.getOverrideValues() == null ? null : (Double) treatment.getOverrideValues().getValue(key);

            // The override bypasses all historical lookups for this treatment, and the value is
            // recorded as the one actually used.
            if (ap != null)
            {
                // use the override value
                offersAcceptanceProb.add(ap);
                treatment.setActualValueUsed(key, ap);
            }
            else
            {
                // calculate the acceptance probability
                long ts0 = System.currentTimeMillis();
                long offerId = treatment.getOffer().getOfferId();
                OfferEntity offerEntity = offerPerformance.getOfferEntity(offerId);
                // An offer with no history gets an accept prior of 0. Its attribute products then
                // stay 1, so the final probability is 0 / (0 + 1) = 0.
                double offerAcceptProb = offerEntity != null ? offerEntity.getAcceptRwa() : 0.0;
                double offerRejectProb = 1 - offerAcceptProb;
                double attrsProbGivenAccept = 1.0;
                double attrsProbGivenReject = 1.0;

                // Restricts the global attribute values to the attributes tracked for this
                // treatment, which are either its model's attributes or the static set.
                Map<String, Object> learningAttributesMap = getLearningAttributesMap(learningAttributesMapGlobal, treatment);
                long ts1 = System.currentTimeMillis();
                ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.ComputeProbabilityStep1, ts1 - ts0);
                if (offerEntity != null)
                {
                    // iterate through the attributes and compute the joint probability of the attributes
                    for (String learningAttribute : learningAttributesMap.keySet())
                    {

                        AttributeEntity attributeEntity = offerPerformance.getAttributeEntity(offerEntity, learningAttribute);
                        // Attributes are visited in HashMap key order, so which attributes have
                        // been combined before this break depends on that order.
                        if (attributeEntity == null)
                        {
                            // no attributeEntity created for this attribute yet, stop combining attribute probabilities
                            break;
                        }
                        AttributeValueEntity attributeValueEntity = offerPerformance.getAttributeValueEntity(attributeEntity, learningAttributesMap
                                .get(learningAttribute));
                        AttributeValueEntity other = null;
                        if (attributeValueEntity == null)
                        {
                            other = offerPerformance.getAttributeValueEntity(attributeEntity,
                                    learningAttributesMap.get(learningAttribute));
                        }

                        // Once both products are zero, further factors cannot change them, so the
                        // loop stops early.
                        if (attrsProbGivenAccept == 0.0 && attrsProbGivenReject == 0.0)
                        {
                            break;
                        }
                        // Attributes failing the predictability, present-count or range checks
                        // contribute nothing; the products are left unchanged, as if the attribute
                        // were absent.
                        if (includeInCalculation(offerEntity, attributeEntity, attributeValueEntity, other))
                        {
                            double attrProbGivenAccept = 0.0;
                            double attrProbGivenReject = 0.0;
                            if (attributeValueEntity != null)
                            {
                                attrProbGivenAccept = attributeValueEntity.getAcceptRWA();
                                attrProbGivenReject = attributeValueEntity.getRejectRWA();
                            }
                            else if (other != null)
                            {
                                attrProbGivenAccept = other.getAcceptRWA();
                                attrProbGivenReject = other.getRejectRWA();
                            }
                            // Each included attribute multiplies into the running likelihoods.
                            // Values above 1 are excluded by includeInCalculation only while the
                            // offer prior lies strictly between 0 and 1.
                            attrsProbGivenAccept = attrsProbGivenAccept * attrProbGivenAccept;
                            attrsProbGivenReject = attrsProbGivenReject * attrProbGivenReject;
                        }

                    }
                }
                long ts2 = System.currentTimeMillis();
                ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.ComputeProbabilityStep2, ts2 - ts1);

                // compute offer acceptance given attributes
                attrsProbGivenAccept *= offerAcceptProb;
                // Applies the priors; offerRejectProb is simply 1 minus the accept prior.
                attrsProbGivenReject *= offerRejectProb;

                double offerAcceptProbGivenAttrs = 0.0;
                // A zero denominator (both likelihood paths zero) yields probability 0 instead of
                // a division by zero.
                if (attrsProbGivenAccept + attrsProbGivenReject != 0)
                {
                    offerAcceptProbGivenAttrs = attrsProbGivenAccept / (attrsProbGivenAccept + attrsProbGivenReject);
                }

                offersAcceptanceProb.add(offerAcceptProbGivenAttrs);
                treatment.setActualValueUsed(key, offerAcceptProbGivenAttrs);
                if(logger.isTraceEnabled()){
                    logger.trace(key + ":" + offerId + ":" + offerAcceptProbGivenAttrs );
                }
                long ts3 = System.currentTimeMillis();
                ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.ComputeProbabilityStep3, ts3 - ts2);

            }
        }

        return offersAcceptanceProb;
    }

    /**
     * Returns true only for an attribute whose predictability equals 1 and whose value has at
     * least the configured minimum present count. While the offer's accept rate lies strictly in
     * (0,1), both attribute rates must also lie in (0,1]. A null attributeValueEntity counts as
     * present count 0, so it passes only when the threshold is 0 or less.
     */
    private boolean includeInCalculation(OfferEntity offerEntity, AttributeEntity attributeEntity,
            AttributeValueEntity attributeValueEntity, AttributeValueEntity other)
    {
        if (logger.isTraceEnabled()) logger.trace("Calling includeInCalculation for:"+offerEntity+":"+attributeEntity+":"+attributeValueEntity);

        boolean include = true;
        // A null attribute entity, or any predictability other than 1, fails here.
        if (attributeEntity != null && attributeEntity.getPredictability() == 1)
        {
            // check whether the presentCount is >= minPresentCount
            long pc = attributeValueEntity == null ? 0 : attributeValueEntity.getPresentCount();
            if (pc < learningCacheManager.getLearningConfig().getMinPresentCountThreshold())
            {
                if (logger.isTraceEnabled()) logger.trace("Failed min present count test");
                return false;
            }

            double attrProbGivenAccept = 0.0;
            double attrProbGivenReject = 0.0;
            if (attributeValueEntity != null)
            {
                attrProbGivenAccept = attributeValueEntity.getAcceptRWA();
                attrProbGivenReject = attributeValueEntity.getRejectRWA();
            }
            else if (other != null)
            {
                attrProbGivenAccept = other.getAcceptRWA();
                attrProbGivenReject = other.getRejectRWA();
            }

            double offerAcceptProb = offerEntity != null ? offerEntity.getAcceptRwa() : 0.0;
            // When the offer's accept rate is exactly 0 or 1, or the offer entity is null, the
            // range check is skipped and out-of-range attribute rates are still accepted.
            if (offerAcceptProb > 0 && offerAcceptProb < 1.0 
                    && (attrProbGivenAccept <= 0 || attrProbGivenAccept > 1 || attrProbGivenReject <= 0 || attrProbGivenReject > 1))
            {
                // if offer acceptProb is in (0,1), attrProb has to be in (0,1], else we are better off not using attrProb
                if (logger.isTraceEnabled()) logger.trace("Failed (0, 1] attrProb test");
                return false;
            }
        }
        else
        {
            if (logger.isTraceEnabled()) logger.trace("Failed predictivity test");
            return false;
        }

        return include;
    }
    
    /**
     * Produces each treatment's final score from its offer weight, unless a FINALSCORE override
     * exists. It also records the non-learning score under SCORE.
     */
    @Override
    public List<Double> computeScore(List<ITreatment> treatments, List<Double> offerWeights)
    {
        List<Double> expectedValues = new ArrayList<Double>(treatments.size());
        String key = "FINALSCORE";

        for (int i = 0; i < treatments.size(); i++)
        {
            // compute expected value
            ITreatment treatment = treatments.get(i);
            // The predicate score takes precedence; the marketer score is used only when the
            // predicate score is null.
            Double nonLearningScore = treatment.getPredicateScore();
            if (nonLearningScore == null)
            {
                nonLearningScore = treatment.getMarketerScore();
            }
            treatment.setActualValueUsed("SCORE", nonLearningScore);
            // check if override is specified and use that instead
            Double score = treatment.getOverrideValues() == null ? null : (Double) treatment.getOverrideValues().getValue(key);

            if (score != null)
            {
                // use the override value
                expectedValues.add(score);
                treatment.setActualValueUsed(key, score);
            }
            else
            {
                // calculate the expected values
                double offerWeight = offerWeights.get(i);
                double expectedValue = 0.0;
                // A weight equal to LearningConfig.MAX_VALUE is kept as the score itself, without
                // multiplying by the learning score. The comparators rank ties at that value by
                // learning score instead.
                if (offerWeights.get(i).equals(LearningConfig.MAX_VALUE))
                {
                    expectedValue = offerWeight; 
                }
                else
                {
                    // Example: learning score 10 and weight 0.596 give a final score of 5.96.
                    expectedValue = treatment.getLearningScore() * offerWeight;
                }

                expectedValues.add(expectedValue);
                treatment.setActualValueUsed(key, expectedValue);
                
                if(logger.isTraceEnabled()){
                    logger.trace(key + ":" + treatment.getOffer().getOfferId() + ":" +expectedValue );
                }
            }
        }

        return expectedValues;
    }

    /**
     * Get the offer weights with a given Z.
     */
    @Override
    public List<Double> getOfferWeights(List<ITreatment> treatments, List<Double> acceptProbabilities, ILearningHistoricalData offerPerformance, Map<String, Object> learningAttributesMapGlobal)
    {
        // Computes an exploration weight per treatment from its acceptance probability and an
        // estimated present count. The fewer the observations, the further the weight is pushed
        // above the probability, so rarely shown offers get ranked up.
        long ts0 = System.currentTimeMillis();
        double z = learningCacheManager.calculateZ();
        List<Double> offerWeights = new ArrayList<Double>(acceptProbabilities.size());
        String key = "ADJEXPLORESCORE";

        // A NaN z disables the confidence bound entirely. Weights become the acceptance
        // probabilities, or ADJEXPLORESCORE overrides where present, and no ESTPC value is
        // recorded on this path.
        if (Double.isNaN(z))
        {
            // we cannot calculate an offer weight, fall back to the acceptance probabilities
            for (int i = 0; i < treatments.size(); i++)
            {
                ITreatment treatment = treatments.get(i);
                // check if override is specified and use that instead
                Double ow = treatment.getOverrideValues() == null ? null : (Double) treatment.getOverrideValues().getValue(key);
                if (ow == null)
                {
                    ow = acceptProbabilities.get(i);
                }
                offerWeights.add(ow);
                treatment.setActualValueUsed(key, ow);
            }

            return offerWeights;
        }
        long ts1 = System.currentTimeMillis();
        ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetOfferWeightsStep1, ts1 - ts0);
        for (int i = 0; i < treatments.size(); i++)
        {
            long ts2 = System.currentTimeMillis();
            ITreatment treatment = treatments.get(i);
            Map<String, Object> learningAttributesMap = getLearningAttributesMap(learningAttributesMapGlobal, treatment);
            long offerId = treatment.getOffer().getOfferId();
            double acceptProbability = acceptProbabilities.get(i);
            // check if override is specified and use that instead
            double attrPresentCount = 0.0;
            Double epc = treatment.getOverrideValues() == null ? null : (Double) treatment.getOverrideValues()
                    .getValue("ESTPC");
            // An ESTPC override replaces the estimated present count. It is still used below even
            // when an ADJEXPLORESCORE override then replaces the weight.
            if (epc != null)
            {
                attrPresentCount = epc;
            }
            else
            {
                attrPresentCount = estimateAttrPresentCount(offerPerformance, offerId, learningAttributesMap);
            }
            treatment.setActualValueUsed("ESTPC", attrPresentCount);
            long ts3 = System.currentTimeMillis();
            ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetOfferWeightsStep2, ts3 - ts2);
            // no present data available, offerWeight should be very high
            Double ow = treatment.getOverrideValues() == null ? null : (Double) treatment.getOverrideValues().getValue(key);

            if (ow != null)
            {
                // use the override value
                offerWeights.add(ow);
                treatment.setActualValueUsed(key, ow);
            }
            else
            {
                double offerWeight = .0;
                // With no observations the bound is undefined (division by n), so the weight is
                // set to LearningConfig.MAX_VALUE.
                if (attrPresentCount == 0.0)
                {
                    offerWeight = LearningConfig.MAX_VALUE;
                }
                else
                {
                    // upper bound of the confidence interval for the acceptance probability
                    double ap = acceptProbability;
                    double n = attrPresentCount;
                    double zz = (z * z) / n;
                    // Upper bound of the Wilson score interval: (p + z²/2n + z·sqrt(p(1−p)/n +
                    // z²/4n²)) / (1 + z²/n), written with zz = z²/n. Example: p = 0.5, n = 100, z
                    // = 1.96 give zz ≈ 0.0384 and a weight ≈ 0.619 / 1.038 ≈ 0.596.
                    offerWeight = (ap + (zz / 2.0) + (z * Math.sqrt((ap * (1 - ap)) + (zz / 4.0)) / Math.sqrt(n))) / (1 + zz);
                    // Written as negated comparisons so that NaN, which fails both comparisons,
                    // also falls back to the acceptance probability, as does any result outside
                    // [0,1].
                    if(!(offerWeight >= 0.0) || !(offerWeight <= 1.0)){
                        if (logger.isTraceEnabled()) logger.trace("offerWeight calculation did not get a reasonable double value :"+offerWeight+":resorting to input prob:"+ap);
                        offerWeight = ap;
                    }
                }
                offerWeights.add(offerWeight);
                treatment.setActualValueUsed(key, offerWeight);
                if(logger.isTraceEnabled()){
                    logger.trace(key + ":" + offerId + ":" + offerWeight );
                }
                long ts4 = System.currentTimeMillis();
                ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetOfferWeightsStep3, ts4 - ts3);
            }
        }

        return offerWeights;
    }

    /**
     * Sorts the treatments by score, highest first. Treatments tied at MAX_VALUE are ranked by learning score; remaining
     * ties are broken by offer id, or randomly when offerTieBreakMethod is 2.
     * 
     * @param treatments
     * @param scores
     * @param offerTieBreakMethod 
     * @return list of ranked and sorted offers
     */
    public static List<ITreatment> rankOffers(List<ITreatment> treatments, List<Double> scores, int offerTieBreakMethod)
    {
        // Sorts the passed list in place and then returns a separate copy of the sorted order, so
        // callers see both lists reordered.
        if(offerTieBreakMethod==2){
            //Treatment comparator with random tie breaker
            TreatmentComparatorWithRandomTieBreaker c = new TreatmentComparatorWithRandomTieBreaker(treatments, scores);
            // Shuffling first gives otherwise-equal treatments a random starting order before the
            // random-tie-break sort.
            Collections.shuffle(treatments);
            try
            {
                Collections.sort(treatments, c);
            }
            catch (IllegalArgumentException iae)
            {
                if(iae.getMessage().contains("Comparison method violates its general contract")){
                }
                throw iae;
            }
        }else{
            //Treatment comparator with offerid as tie breaker
            TreatmentComparator c = new TreatmentComparator(treatments, scores);
            Collections.sort(treatments, c);
        }

        // Copies the sorted order into a new list of the same size.
        List<ITreatment> topOffers = new ArrayList<ITreatment>(treatments.size());
        for (int i = 0; i < treatments.size(); i++)
        {
            topOffers.add(treatments.get(i));
        }

        return topOffers;
    }

    /**
     * LearningOn treatments with a model track that model's attributes; all others track the
     * manager's static attributes. Attributes missing from learningAttributeValues map to null
     * values rather than being dropped.
     */
    protected Map<String, Object> getLearningAttributesMap(Map<String, Object> learningAttributeValues, ITreatment treatment)
    {
        Set<String> attributesToTrack = LearningMode.LearningOn.equals(treatment.getLearningMode()) && treatment.getLearningModel() != null ? treatment
                .getLearningModel().getAttributes() : attributeValueManager.getStaticLearningAttributes();
        Map<String, Object> attrValues = new HashMap<String, Object>();

        for (String attrName : attributesToTrack)
        {
            attrValues.put(attrName, learningAttributeValues.get(attrName));
        }

        return attrValues;
    }

    /**
     * Orders treatments by score descending; scores are looked up by offer id from index-aligned
     * lists captured at construction.
     */
    public static class TreatmentComparator implements Comparator<ITreatment>
    {

        /**
         * Keyed by offer id, so a repeated id in the constructor lists keeps only the last score
         * given.
         */
        private Map<Long, Double> scoreMap = new Hashtable<Long, Double>();

        public TreatmentComparator(List<ITreatment> treatments, List<Double> scores)
        {
            for (int i = 0; i < treatments.size(); i++)
            {
                scoreMap.put(treatments.get(i).getOffer().getOfferId(), scores.get(i));
            }
        }

        @Override
        public int compare(ITreatment treatment1, ITreatment treatment2)
        {
            double score1 = scoreMap.get(treatment1.getOffer().getOfferId());
            double score2 = scoreMap.get(treatment2.getOffer().getOfferId());

            int compare = -1;

            // Arguments are swapped (score2 first) to get descending order.
            compare = Double.compare(score2, score1);
            if (compare != 0)
            {
                return compare;
            }
            // Only scores at LearningConfig.MAX_VALUE fall back to learning score, also
            // descending. Other equal scores go straight to the offer-id rule.
            if (score1 == LearningConfig.MAX_VALUE)
            {
                double s1 = treatment1.getLearningScore();
                double s2 = treatment2.getLearningScore();
                compare = Double.compare(s2, s1);
            }
            // Final tie-break puts the higher offer id first, which makes the order deterministic
            // for distinct ids.
            if (compare == 0)
            {
                return new Long(treatment2.getOffer().getOfferId()).compareTo(new Long(treatment1.getOffer().getOfferId()));
            }

            return compare;
        }

    }
    
    //This comparator should be same as above, but with random tiebreaker
    public static class TreatmentComparatorWithRandomTieBreaker implements Comparator<ITreatment>
    {
        /**
         * Built the same way as in TreatmentComparator and keyed by offer id.
         */
        private Map<Long, Double> scoreMap = new Hashtable<Long, Double>();

        public TreatmentComparatorWithRandomTieBreaker(List<ITreatment> treatments, List<Double> scores)
        {
            for (int i = 0; i < treatments.size(); i++)
            {
                scoreMap.put(treatments.get(i).getOffer().getOfferId(), scores.get(i));
            }
        }

        @Override
        public int compare(ITreatment treatment1, ITreatment treatment2)
        {
            double score1 = scoreMap.get(treatment1.getOffer().getOfferId());
            double score2 = scoreMap.get(treatment2.getOffer().getOfferId());

            int compare = -1;

            compare = Double.compare(score2, score1);
            if (compare != 0)
            {
                return compare;
            }
            if (score1 == LearningConfig.MAX_VALUE)
            {
                double s1 = treatment1.getLearningScore();
                double s2 = treatment2.getLearningScore();
                compare = Double.compare(s2, s1);
            }
            // Remaining ties resolve to 1 or -1 with equal chance on every call, independent of
            // any earlier answer for the same pair.
            if (compare == 0)
            {
                if(randomGenerator.nextInt(2) == 0){
                    return 1;
                }
                return -1;
            }
            return compare;
        }
    }

    /**
     * Estimates how many times this offer was shown with the treatment's attribute values. It
     * multiplies the present counts of the included attribute values and divides by the largest
     * attribute-level present count raised to (included − 1). Example: value counts 40 and 30 with
     * attribute counts 200 and 100 give 1200 / 200 = 6, while a single included attribute returns
     * its value count unchanged.
     */
    private double estimateAttrPresentCount(ILearningHistoricalData offerPerformance, long offerId, Map<String, Object> learningAttributesMap)
    {
        // Both start at 1, the neutral values for the product and for the division when no
        // attribute raises the maximum.
        double attrPresentCount = 1;
        double maxAttrPresentCount = 1;
        boolean flag = true;
        int count = 0;
        OfferEntity offerEntity = offerPerformance.getOfferEntity(offerId);
        for (String learningAttribute : learningAttributesMap.keySet())
        {
            // estimate the present count from the present counts of the included attribute values
            AttributeEntity attributeEntity = offerPerformance.getAttributeEntity(offerEntity, learningAttribute);
            // The first attribute with no entity ends the scan; attributes later in HashMap order
            // are never considered.
            if (attributeEntity == null)
            {
                break;
            }
            AttributeValueEntity attributeValueEntity = offerPerformance.getAttributeValueEntity(attributeEntity, learningAttributesMap.get(learningAttribute));
            AttributeValueEntity other = null;
            if (attributeValueEntity == null)
            {
                other = offerPerformance.getAttributeValueEntity(attributeEntity, learningAttributesMap.get(learningAttribute));
            }

            // A zero product cannot recover, so scanning stops and the offer history count is used
            // below.
            if (attrPresentCount == 0.0)
            {
                break;
            }
            if (includeInCalculation(offerEntity, attributeEntity, attributeValueEntity, other))
            {
                long attrIndivPresentCount = attributeValueEntity != null ? attributeValueEntity.getPresentCount() : 0;
                long attrNamePresentCount = attributeEntity != null ? attributeEntity.getPresentCount() : 0;
                if (maxAttrPresentCount < attrNamePresentCount)
                {
                    maxAttrPresentCount = attrNamePresentCount;
                }
                // A null value entity contributes 0 here, which zeroes the product and forces the
                // history fallback.
                attrPresentCount = attrPresentCount * attrIndivPresentCount;
                flag = false;
                count = count + 1;
            }
        }

        // With count 0 the divisor is max^−1; the product is still 1 then, and the flag check
        // below discards the result anyway.
        if (attrPresentCount != 0.0)
        {
            attrPresentCount = attrPresentCount / Math.pow(maxAttrPresentCount, count - 1);
        }

        // Falls back to the offer's own present count when no attribute was included or the
        // product reached 0. A missing offer entity gives 0, which makes getOfferWeights use
        // LearningConfig.MAX_VALUE.
        if (flag || attrPresentCount == 0.0)
        {
            // no attributes were considered - use offerHistory
            double histCount = offerEntity != null ? offerEntity.getPresentCount() : 0.0;
            if(logger.isTraceEnabled()){
                logger.trace("offerId:"+offerId+" presentCount from history:"+histCount+" includeflag:"+flag);
            }
            return histCount;
        }
        
        if(logger.isTraceEnabled()){
            logger.trace("offerId:"+offerId+" presentCount from estimating accross attrs:"+attrPresentCount);
        }

        return attrPresentCount;
    }
}
