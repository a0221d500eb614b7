// Stand-in for the design-time product's deployment model (not in this tree): a campaign and its run dates.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/** A campaign; offers of its cells are served only between its start and end dates. */
public class DepCampaign implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Date startDate;
	private Date endDate;
	private Calendar endDateAsCalendar;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Calendar getEndDateAsCalendar() {
		return endDateAsCalendar;
	}

}
