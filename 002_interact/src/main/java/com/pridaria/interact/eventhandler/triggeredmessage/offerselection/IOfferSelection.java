package com.pridaria.interact.eventhandler.triggeredmessage.offerselection;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.List;

/**
 *Offer Selection interface for which Dets should have their own implementations.
 *
 */
public interface IOfferSelection
{
	/**
	 * Provides the list of candidate offers
	 * 
	 * @param session
	 * @param deploymentCache
	 * @param offerSelectionBean
	 * @return List<ITreatment>List of top candidate offers for consideration.
	 * @throws SystemException
	 */
	public List<ITreatment> getOffers(InteractSession session, DeploymentCache deploymentCache, OfferSelection offerSelectionBean)
			throws SystemException;

	/**
	 * Provides the name of the Offer selection implementation
	 * @return String name of the offer selection impl name
	 */
	public String getName();

}
