// Stand-in for the design-time product's deployment model (not in this tree): an audience level and its ID fields.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An audience level (such as customer or household) and the fields that make up its audience ID. */
public class DepAudienceLevel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String audienceName;
	private List<DepAudienceField> audienceFields = new ArrayList<DepAudienceField>();

	public DepAudienceLevel(String audienceName) {
		this.audienceName = audienceName;
	}

	public String getAudienceName() {
		return audienceName;
	}

	public List<DepAudienceField> getAudienceFields() {
		return audienceFields;
	}

	/** Same as {@link #getAudienceName()}. */
	public String getName() {
		return audienceName;
	}

	public void addField(DepAudienceField field) {
		audienceFields.add(field);
	}

	@Override
	public String toString() {
		return "AudienceLevel[" + audienceName + ", fields=" + audienceFields + "]";
	}
}
