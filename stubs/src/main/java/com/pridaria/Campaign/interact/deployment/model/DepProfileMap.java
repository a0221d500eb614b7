// Stand-in for the design-time product's deployment model (not in this tree): the table mapping of one audience level.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** The profile table mapping of an audience level, as XML. */
public class DepProfileMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private String audienceLevel;
	private String profileMapXML;

	public String getAudienceLevel() {
		return audienceLevel;
	}

	public void setAudienceLevel(String audienceLevel) {
		this.audienceLevel = audienceLevel;
	}

	public String getProfileMapXML() {
		return profileMapXML;
	}

	public void setProfileMapXML(String profileMapXML) {
		this.profileMapXML = profileMapXML;
	}

}
