package com.pridaria.interact.eventhandler.triggeredmessage.offerselection;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.TreatmentManager;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Offer Selection Implementation that returns the best offers from the deployment zones.
 * 
 *
 */
public class NextBestOffer extends BaseOfferSelection {

	/**
	 * Constructor that takes max candidate offers (usually specified by deployment config parameter) which the offer selection implementation will return.
	 * 
	 * @param maxCandidateOffers_ Max number of candidate offers to be returned.
	 */
	protected NextBestOffer(int maxCandidateOffers_) {
		super(maxCandidateOffers_);
	}


	/**
	 * Provides the recommended offers for the requested zones.
	 * @return List<ITreatment> list of top candidate offers
	 */
	@Override
	public final List<ITreatment> getOffers(InteractSession session, DeploymentCache deploymentCache, OfferSelection offerSelectionBean)
			throws SystemException {
		Collection<Long> zoneIds = offerSelectionBean.getZones();
		
		// If for some reason there is an empty zone id passed in, we will just remove it from the zones.
		
		List<Long> requestedZoneIds = new ArrayList<Long>();
		if (zoneIds != null && !zoneIds.isEmpty()) {
			for (Long zId : zoneIds) {
				// Unboxing makes a null entry throw here; only strictly positive ids are kept, so
				// zero and negative ids are dropped rather than failing the request.
				if (zId > 0) {
					requestedZoneIds.add(zId);
				}
			}
		}
		
		// Waits for the session's flowchart before asking for recommendations, so that treatments
		// reflect the latest flowchart results.
		session.waitForFlowchart(null);
		// An empty zone list is still passed through when no valid zones remain; the count cap
		// comes from the value given at construction.
		List<ITreatment> returnList = TreatmentManager.getInstance().getRecommendedTreatmentList(requestedZoneIds,getMaxCandidateOffers() , session,deploymentCache,false);
		

		return returnList;
	}
	
	
}
