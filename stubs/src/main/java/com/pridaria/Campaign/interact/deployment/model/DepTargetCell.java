// Stand-in for the design-time product's deployment model (not in this tree): a target cell.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** A target cell: the code under which contacts and responses are counted. */
public class DepTargetCell implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String cellCode;
	private Long campaignId;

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

	public String getCellCode() {
		return cellCode;
	}

	public void setCellCode(String cellCode) {
		this.cellCode = cellCode;
	}

	public Long getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Long campaignId) {
		this.campaignId = campaignId;
	}

}
