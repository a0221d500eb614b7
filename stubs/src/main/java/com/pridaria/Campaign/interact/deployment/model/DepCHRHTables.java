// Stand-in for the design-time product's deployment model (not in this tree): the history tables mapped for one audience level.
package com.pridaria.Campaign.interact.deployment.model;

import java.io.Serializable;

/** Contact, detailed contact, response and treatment history tables of one audience level. */
public class DepCHRHTables implements Serializable {

	private static final long serialVersionUID = 1L;

	private String chTable;
	private String detailCHTable;
	private String rhTable;
	private String treatmentTable;

	public String getCHTable() {
		return chTable;
	}

	public void setCHTable(String chTable) {
		this.chTable = chTable;
	}

	public String getDetailCHTable() {
		return detailCHTable;
	}

	public void setDetailCHTable(String detailCHTable) {
		this.detailCHTable = detailCHTable;
	}

	public String getRHTable() {
		return rhTable;
	}

	public String getTreatmentTable() {
		return treatmentTable;
	}

	public void setTreatmentTable(String treatmentTable) {
		this.treatmentTable = treatmentTable;
	}

}
