/*
 * Rates each attribute of each offer as predictable or not from the entropy of its accept and
 * reject counts across its values. Attributes outside the given learning set are marked INACTIVE,
 * those failing count or RWA checks INVALID, and the rest get a normalized entropy. Without
 * pruning every remaining attribute is PREDICTABLE. With pruning, each offer's scored attributes
 * are sorted by entropy, and their gap from a straight line through the lowest and highest entropy
 * decides which low-entropy ones become PREDICTABLE. The default abnormal-count handling is fixed
 * once, when the class loads.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.logging.InteractLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class PredictivityCalculator {
	/**
	 * In calculateEntropy any value other than IncludeAttribute turns the checks on, so
	 * ExcludeAttributeValue and ExcludeAttribute both make the whole attribute INVALID.
	 */
	public enum AbnormalAttributeAction{
		/** This indicates we want to include the attributes in calculation even if it is abnormal */
		IncludeAttribute,
		/** This indicates we want to exclude the values if it is abnormal */
		ExcludeAttributeValue,
		/** This indicates we want to exclude the entire attribute if it is abnormal */
		ExcludeAttribute
	}
	private static final InteractLogger _logger = InteractLogger.getLogger(PredictivityCalculator.class);
	/**
	 * Indicate a predictable attribute
	 */
	public static final int PREDICTABLE = 1;
	/**
	 * Indicate a not predictable attribute
	 */
	public static final int NOT_PREDICTABLE = 0;
	/**
	 * Indicate a invalid attribute
	 */
	public static final int INVALID = -1;
	/**
	 * Indicate a inactive attribute
	 */
	public static final int INACTIVE = -2;
	/**
	 * Set once in the static block and used by the three-argument overload.
	 */
	private static AbnormalAttributeAction excludeAbnormalAttribute;
	
	private static class SortByAscEntropy implements Comparator<EntropyAttribute> {
		@Override
		public int compare(EntropyAttribute a1, EntropyAttribute a2) {
			// Ordering uses the sign of the difference, so small fractional gaps still sort
			// correctly.
			double diff = a1.getEntropy() - a2.getEntropy();  
			if (diff > 0) return 1;
			else if (diff < 0) return -1;
		
			return 0;
		}
	}
	static{
		if (System.getProperty("com.pridaria.interact.learning.enableCountVerification") != null){
			// When the property is present at all, only the value "true" (any case) gives
			// ExcludeAttribute and anything else gives IncludeAttribute; ExcludeAttributeValue can
			// only come from the configuration manager.
			excludeAbnormalAttribute = Boolean.getBoolean("com.pridaria.interact.learning.enableCountVerification") ? AbnormalAttributeAction.ExcludeAttribute : AbnormalAttributeAction.IncludeAttribute;
		} else {
			excludeAbnormalAttribute = ConfigurationManager.getInstance().getLearningBean().getExcludeAbnormalAttribute();
		}
	}
	private static final String invalidCountFormat = "Offer %d, attribute %s, with value %s is invalid because the acceptCount %d or the rejectCount %d is larger than the presentCount %d. This attribute was skipped for skipped for entropy calculation and predictivity was set to -1";
	private static final String invalidRwaFormat = "Offer %d, attribute %s, with value %s is invalid because the acceptRWA %f and/or the rejectRWA %f is out of [0, 1] range. This attribute was skipped for skipped for entropy calculation and predictivity was set to -1";

	public static List<EntropyAttribute> executePredictivityCalculations(Collection<OfferEntity> list, 
			Set<String> learningAttributes, boolean enablePruning) {
		return executePredictivityCalculations(list, learningAttributes, enablePruning, excludeAbnormalAttribute);
	}
	public static List<EntropyAttribute> executePredictivityCalculations(Collection<OfferEntity> list, 
			Set<String> learningAttributes, boolean enablePruning, AbnormalAttributeAction enableCountVerification) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("Calculating predictivity with pruning enabled? " + enablePruning + " and the restrictions of learning attributes " + learningAttributes);
		}

		List<EntropyAttribute> retList = new ArrayList<EntropyAttribute>();
		for(OfferEntity offer: list) {
			List<EntropyAttribute> predList = new ArrayList<EntropyAttribute>();
			for (AttributeEntity attr: offer.getAttributes()) {
				String attributeName = attr.getAttributeName();
				// With pruning, attributes start NOT_PREDICTABLE and only updatePredictivity can
				// raise them; entropy -1 marks that none was computed.
				int predictivity = enablePruning ? NOT_PREDICTABLE :PREDICTABLE;
				double entropy = -1;
				//means learning attribute restriction is specified in learning configuration and current learning attribute is not part of that
				if (learningAttributes != null && !learningAttributes.contains(attributeName)){ 
					predictivity = INACTIVE;
				} else {
					Double entropyObj = calculateEntropy(offer.getOfferId(), attributeName, attr.getAttributeValues(), enableCountVerification);
					if (entropyObj == null){
						// A null means verification failed; the attribute keeps entropy -1 and is
						// no pruning candidate, since it is no longer NOT_PREDICTABLE.
						predictivity = INVALID;
					} else {
						entropy = entropyObj;
					}
				}
				EntropyAttribute entropyAttr = 
					new EntropyAttribute(offer.getOfferId(), attributeName, entropy, predictivity);
				// Every attribute, inactive and invalid ones included, is returned; predList holds
				// the same objects, so pruning updates retList directly.
				retList.add(entropyAttr);
				if (enablePruning && predictivity == NOT_PREDICTABLE) {
					predList.add(entropyAttr);
				}
			}

			// Pruning is per offer, so entropies are compared only among one offer's attributes.
			if (enablePruning) updatePredictivity(predList);
		}

		return retList;
	}

	private static void updatePredictivity(List<EntropyAttribute> list) 
	{
		if (list.isEmpty()) return;
		
		Collections.sort(list, new SortByAscEntropy());

		// If all entropies are equal the step is zero, every KS is 0, and only the first sorted
		// attribute becomes PREDICTABLE.
		if (list.size() > 1){
			EntropyAttribute attrWithHighestEntropy = list.get(list.size()-1);

			EntropyAttribute attrWithLowestEntropy = list.get(0);
			// equally divide scores into N-1 steps, where N is number of data points
			double stepSize = (attrWithHighestEntropy.getEntropy() - attrWithLowestEntropy.getEntropy())/(double)(list.size() - 1); 
			int index = 0;
			
			int lastUpTick = 0;
			for (EntropyAttribute attr: list){
				double line = attrWithLowestEntropy.getEntropy() + stepSize * index; // line equation: Y = a * X + b
				attr.setLine(line); // set the value of line2 (Y)

				double KS = attr.getEntropy() - attr.getLine(); // the difference between measured and expected

				attr.setKS(KS); // set height differences (for further processing to find max. drop)

				if(index > 0) {
					EntropyAttribute prevAttribute = list.get(index - 1);

					if (prevAttribute.getKS() < attr.getKS()){
						lastUpTick = index-1;
					}
				}
				index++;
			}
			// Index 0, the lowest entropy, is always marked, even when KS never rises.
			for (int i = 0; i < lastUpTick + 1; i++)
			{
				EntropyAttribute a = list.get(i);
				
				a.setPredictivity(PREDICTABLE);
			}			
		} else{ //there is a single entry
			// A single candidate becomes PREDICTABLE without comparison.
			EntropyAttribute a = list.get(0);
			
			a.setPredictivity(PREDICTABLE);
		}
	}

	/**
	 * For each value, adds each outcome count times the negative log of its share of that value's
	 * presents, then divides by total events and by ln 2. Example: one value with 4 presents and 1
	 * accept gives -(3 ln 0.75 + ln 0.25) / 4 / ln 2, about 0.81. Returns null only when checks
	 * are on and a count or RWA is out of range.
	 */
	private static Double calculateEntropy(long offerId, String attributeName, List<AttributeValueEntity> list, AbnormalAttributeAction enableCountVerification){
		double entropy = 0;

		long accumulativeRejects = 0;
		long accumulativeAccepts = 0;
		for(AttributeValueEntity attrValue: list){
			long presentCount = attrValue.getPresentCount();
			long acceptCount = attrValue.getAcceptCount();
			// Rejects are derived, so an accept count above the present count makes this negative;
			// only the check below catches that.
			long rejectCount = presentCount - acceptCount;
			double acceptRWA = attrValue.getAcceptRWA();
			double rejectRWA = attrValue.getRejectRWA();
			if (enableCountVerification != AbnormalAttributeAction.IncludeAttribute){
				if(acceptCount > presentCount || rejectCount > presentCount ){//something is not right, it should not happen under commonsense circumstances
					_logger.warn(String.format(invalidCountFormat, offerId, attributeName, String.valueOf(attrValue.getValue()), acceptCount, rejectCount, presentCount));
					return null;
				} else if (acceptRWA > 1 || acceptRWA < 0 
						|| rejectRWA > 1 || rejectRWA < 0){
					_logger.warn(String.format(invalidRwaFormat, offerId, attributeName, String.valueOf(attrValue.getValue()), acceptRWA, rejectRWA));
					return null;					
				}
			}
			
			// Zero counts are skipped because their log term would be undefined.
			if (rejectCount > 0){
				double rfraction = 1.0 * rejectCount/presentCount;
				entropy -= rejectCount * Math.log(rfraction);
			}
			
			if (acceptCount > 0){
				double afraction = 1.0 * acceptCount/presentCount;
				entropy -= acceptCount * Math.log(afraction);
			}
			
			accumulativeRejects += rejectCount;
			accumulativeAccepts += acceptCount;
		}
		
		// If all events are accepts, or all are rejects, the sum becomes 1 before dividing: 5
		// accepts and no rejects give 1/5/ln 2, about 0.29. With no events at all the division by
		// zero yields positive infinity.
		if (accumulativeRejects == 0 || accumulativeAccepts == 0){
			entropy = 1;
		}

		entropy = entropy/(accumulativeRejects + accumulativeAccepts)/Math.log(2);
		
		return entropy;
	}
}
