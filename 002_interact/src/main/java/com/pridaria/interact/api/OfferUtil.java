/*
 * Turns a list of recommended treatments into Offer objects for an API reply, copying treatment
 * and static offer data and deriving an integer score. Each offer also carries name-value
 * attributes built from the treatment's offer attributes, plus learning details unless the
 * configured optimization type is NoLearning. Offer codes move between part lists, arrays and
 * comma-joined strings through the helpers at the end.
 */
package com.pridaria.interact.api;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.OfferCode;
import com.pridaria.interact.treatment.PersonalizedTreatment;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class OfferUtil {

	/**
	 * Converts the treatments recommended in the session to offers; see
	 * {@link #convertTreatmentToOffer(List)}.
	 */
	public static Offer[] convertTreatmentToOffer(InteractSession session, List<ITreatment> treatmentList) {
		return convertTreatmentToOffer(treatmentList);
	}

	public static Offer[] convertTreatmentToOffer(List<ITreatment> treatmentList) {
		// Null or empty input yields this zero-length array, never null.
		Offer[] offers = new Offer[0];

		if(treatmentList != null && treatmentList.size()>0){
			offers = new Offer[treatmentList.size()];

			int x = 0;
			for(ITreatment itreatment : treatmentList){
				// The cast throws ClassCastException for any other ITreatment implementation.
				PersonalizedTreatment treatment = (PersonalizedTreatment)itreatment;
				OfferImpl offer = new OfferImpl();
				offer.setTreatmentCode(treatment.getTreatmentCode());
				offer.setDescription(treatment.getStaticData().getOfferDescription());
				offer.setOfferName(treatment.getStaticData().getOfferName());
				offer.setOfferId(treatment.getOfferId());
				offer.setSegmentId(treatment.getStaticData().getSegmentId());
				offer.setZoneId(treatment.getZoneId());
				Double score = null;
				// The score prefers FINALSCORE from the actual values used and falls back to the
				// learning score; a FINALSCORE of 7.5 rounds to 8, and anything above
				// Integer.MAX_VALUE is clamped there.
				if(treatment.getActualValuesUsed() != null && (score = (Double)treatment.getActualValuesUsed().get("FINALSCORE")) != null) {
					if(score > Integer.MAX_VALUE) {
						offer.setScore(Integer.MAX_VALUE);
					}
					else {
						offer.setScore((int)Math.round(score.doubleValue()));
					}
				}				
				else {
					offer.setScore((int)Math.round(treatment.getLearningScore().doubleValue()));
				}
				offer.setOfferCode(convertOfferCode(treatment.getStaticData().getOfferCode()));
				offer.setAdditionalAttributes(getAdditionalAttributes(treatment));

				// Offers keep the order of the input list.
				offers[x++] = offer;
			}
		}
		return offers;
	}


	 private static NameValuePair[] getAdditionalAttributes(PersonalizedTreatment treatment){
		 
		 // a copy: the treatment's map is read-only, and the entries added below are only for this reply
		 Map<String, Object> attributes = new LinkedHashMap<String, Object>(treatment.getAllOfferAttributesMapByName());
		 
		 if(! "NoLearning".equalsIgnoreCase(ConfigurationManager.getInstance().getOfferServingBean().getOptimizationType())){
			 
			 // The mode is sent as its ordinal, so reordering LearningMode constants changes the
			 // numbers clients see.
			 attributes.put("RTLearningMode", treatment.getLearningMode().ordinal());
			 if(treatment.getLearningMode().equals(LearningMode.LearningOn) && treatment.getLearningModel() != null) {
				 attributes.put("RTLearningModelID", treatment.getLearningModel().getLearningModelID());
			 }
			 attributes.put("MarketerScore", treatment.getLearningScore());
			 // getActualValuesUsed is null-checked here, as in convertTreatmentToOffer.
			 if(treatment.getActualValuesUsed() != null && treatment.getActualValuesUsed().get("FINALSCORE") != null) {
				 attributes.put("FINALSCORE", treatment.getActualValuesUsed().get("FINALSCORE"));
			 }
		 }
		 
		 // Put after the copied attributes, so it replaces any attribute of the same name;
		 // LinkedHashMap keeps that key at its earlier position.
		 attributes.put("RTSelectionMethod", treatment.getStaticData().getSelectionMethod());
		 
		 return NVPUtil.convertMapToNVP(attributes);
	 }

	public static String[] convertOfferCode(OfferCode offerCode) {
		// Sized by getPartCount, so this relies on it matching the number of parts getParts
		// returns.
		String[] result = new String[offerCode.getPartCount()];
		int x = 0;

		for (String part : offerCode.getParts()) {
			result[x++] = part;
		}

		return result;
	}

	/**
	 * Joins the offer code parts with commas, the form {@link #getOfferCode(String)} reads back.
	 */
	public static String convertOfferCodeToString(IOfferCode offerCode) {
		return String.join(",", offerCode.getParts());
	}

	public static IOfferCode getOfferCode(String offerCode) {
		List<String> offerCodes = new ArrayList<String>();
	    // StringTokenizer drops empty tokens, so "A,,B" gives two parts and an empty string gives
	    // none; parts containing commas do not survive a round trip through
	    // convertOfferCodeToString.
	    StringTokenizer topParse = new StringTokenizer(offerCode, ",");

	    while (topParse.hasMoreTokens()) {
	        // each token is one offer code part
	        offerCodes.add(topParse.nextToken());
	    }

		return new OfferCode(offerCodes);
	}

}
