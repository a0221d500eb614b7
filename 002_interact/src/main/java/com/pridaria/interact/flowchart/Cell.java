package com.pridaria.interact.flowchart;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.LinkedList;
import java.util.List;

/** 
 * A cell in a Campaign flowchart essentially represents the set of people who have made it to that point in the flowchart.
 * 
 * The main functionality in this class is holding the set of audience IDs requesting the flowchart.
 *
 */
public class Cell {
	/**
	 * The list is handed out and replaced by reference, so callers share and may mutate the same
	 * list.
	 */
	private List<IAudienceID> audienceIds = new LinkedList<IAudienceID>();

	public List<IAudienceID> getAudienceIds() {
		return this.audienceIds;
	}

	public void addAudienceId(IAudienceID audienceId) {
		this.audienceIds.add(audienceId);
	}

	public void setAudienceIds(List<IAudienceID> audienceIds) {
		this.audienceIds = audienceIds;
	}

	public int getIdCount() {
		// Guards against a null list passed to setAudienceIds, so a cell with no list counts as
		// empty.
		if (audienceIds == null) {
			return 0;
		}
		return audienceIds.size();
	}

}
