/*
 * Recommends treatments for the offer entries listed in an offer selection, scoring them against
 * one default target cell. The cell is resolved on the first call that has entries, from the
 * configured default cell code through the deployment cache, and is kept on the instance for later
 * calls. The result is capped at the configured maximum candidate count.
 */
package com.pridaria.interact.eventhandler.triggeredmessage.offerselection;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.datamodel.triggeredmessage.OfferSelection;
import com.pridaria.Campaign.interact.deployment.model.DepTargetCell;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.TriggeredMessageBean;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.TreatmentManager;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.Collection;
import java.util.List;

public class SpecificOffers extends BaseOfferSelection {

	
	/**
	 * Default Target cell for optimization calls in Event Pattern
	 */
	private DepTargetCell defaultCell;
	
	protected SpecificOffers(int maxCandidateOffers_) {
		super(maxCandidateOffers_);
	}

	@Override
	public List<ITreatment> getOffers(InteractSession session, DeploymentCache deploymentCache, OfferSelection offerSelectionBean)
			throws SystemException {
		List<ITreatment> returnList = null;
		Collection<OfferSelection.OfferEntry> offerEntries= offerSelectionBean.getOfferEntries();
		// With no offer entries there is nothing to score, so null is returned and the default
		// cell is not resolved.
		if(offerEntries == null || offerEntries.isEmpty())
		{
			return null;
		}
		
		if(defaultCell == null)
		{
			/**
			 * Create Default Target Cell, falling back to an empty cell with the configured code
			 */
			TriggeredMessageBean configBean = ConfigurationManager.getInstance().getTriggeredMessageBean();
			String cellCode = configBean.getDefaultCellCode();
			DepTargetCell cell = deploymentCache.getDepCell(cellCode);
			// When the deployment holds no cell for that code, a new cell is built with id 0 and
			// an empty name, keeping the configured code.
			if(cell == null){
				cell =  new DepTargetCell();
				cell.setCellCode(cellCode);
				cell.setId(0L);
				cell.setName("");

			}
			if(defaultCell == null)
			{
				defaultCell = cell;
			}

		}
		
		returnList = TreatmentManager.getInstance().getRecommendedTreatment(deploymentCache, session, defaultCell, offerEntries,
				getMaxCandidateOffers(),false);
		 
		return returnList;
	}


}
