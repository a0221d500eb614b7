// Stand-in for the design-time product's deployment model (not in this tree): a learning model.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** A learning model: the attributes learning tracks for the zones and rule groups that use it. */
public class DepLearningModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long learningModelID;
	private String name;
	private String description;
	private int isEnabled;
	private Collection<DepLearningModelAttribute> learningModelAttributes = new ArrayList<DepLearningModelAttribute>();

	public long getLearningModelID() {
		return learningModelID;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getIsEnabled() {
		return isEnabled;
	}

	public Collection<DepLearningModelAttribute> getLearningModelAttributes() {
		return learningModelAttributes;
	}

}
