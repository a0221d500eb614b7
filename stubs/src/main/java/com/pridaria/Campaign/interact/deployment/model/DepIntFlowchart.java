// Stand-in for the design-time product's deployment model (not in this tree): an interactive flowchart.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** An interactive flowchart of one audience level, as its XML definition. */
public class DepIntFlowchart implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String audienceLevel;
	private String flowchartXML;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAudienceLevel() {
		return audienceLevel;
	}

	public void setAudienceLevel(String audienceLevel) {
		this.audienceLevel = audienceLevel;
	}

	public String getFlowchartXML() {
		return flowchartXML;
	}

	public void setFlowchartXML(String flowchartXML) {
		this.flowchartXML = flowchartXML;
	}

	@Override
	public String toString() {
		return "Flowchart[id=" + id + ", name=" + name + ", audienceLevel=" + audienceLevel + "]";
	}
}
