package com.pridaria.interact.eventhandler.triggeredmessage.offerselection;

import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;

import java.util.HashMap;
import java.util.Map;

/**
 * Offer selection implementation manager.
 *
 */
public class OfferSelectionMethodManager {

	/**
	 * Singleton instance
	 */
	private static OfferSelectionMethodManager _instance =  null;


	/**
	 * Offer selection implementation map. Consisting of implementation names to their corresponding implementations.
	 */
	private Map<String,BaseOfferSelection> offerSelectionMap;

	/**
	 * Initializes the singleton instance.
	 * 
	 * @param maxCandidateOffers Can be considered as deployment config parameter that determines the max number of candidate offers to be returned.
	 */
	public static synchronized void initialize(int maxCandidateOffers){
		// Only the first call takes effect; later calls with a different max count are ignored and
		// the first value stays in force.
		if(_instance == null)
		{
			_instance = new OfferSelectionMethodManager(maxCandidateOffers);
		}
	}

	/**
	 * Private constructor for singleton instance.
	 * 
	 * @param maxCandidateOffers maxCandidateOffers Can be considered as deployment config parameter that determines the max number of candidate offers to be returned.
	 */
	private OfferSelectionMethodManager(int maxCandidateOffers){

		// The map is never set before this point in a new instance, so this guard does not return.
		if(offerSelectionMap != null)
		{
			return;
		}

		// Keys are simple class names, so the method strings accepted are "SpecificOffers" and
		// "NextBestOffer".
		offerSelectionMap = new HashMap<String,BaseOfferSelection>();

		SpecificOffers specificOfferMet = new SpecificOffers(maxCandidateOffers);
		offerSelectionMap.put(specificOfferMet.getName(),specificOfferMet);

		NextBestOffer bestOfferMet = new NextBestOffer(maxCandidateOffers);
		offerSelectionMap.put(bestOfferMet.getName(),bestOfferMet);
	}

	/**
	 * Provides a reference to the BaseOfferSelection impl specified by the DET  
	 * @param sel OfferSelection object reference that is part of the Details DET. 
	 * @return BaseOfferSelection reference for the impl or null otherwise.
	 */
	public static BaseOfferSelection getOfferSelectionMethod(OfferSelection sel)
	{
		// Throws a NullPointerException if initialize was never called; an unknown method name
		// returns null, as does a null selection.
		return (sel==null)?null: _instance.offerSelectionMap.get(sel.getMethod());
	}

}
