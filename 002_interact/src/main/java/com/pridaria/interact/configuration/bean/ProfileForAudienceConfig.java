/*
 * Holds one audience level's settings as final fields, built by
 * ProfileForAudienceBean.getProfileForAudienceConfig. equals and hashCode compare every field
 * except audienceLevel, so two levels with identical settings count as equal. Three partial
 * comparisons check separate parts: equalsCustomer compares only the table names and mode,
 * equalsDataSource only the data-service list, and equalsOfferByRawSql only the raw-SQL config.
 * Together they let two snapshots be compared part by part.
 */
package com.pridaria.interact.configuration.bean;

import java.util.List;

public class ProfileForAudienceConfig 
{

	private final String audienceLevel;

	private final String profileTable;

	private final String offerSuppressionTable;

	private final String scoreOverrideTable;

	private final String contactHistoryTable;

	private final String chOfferAttribTable;

	private final String responseHistoryTable;

	private final String xSessionResponseTable;

	private final String userEventLoggingTable;

	private final String patternStateTable;

	private final String treatmemtTable;
	
	/**
	 * Compared with == in the equality methods, which suffices because enum constants are single
	 * instances.
	 */
	private final ProfileForAudienceBean.SetAudienceMode  setAudienceMode;

	/**
	 * Stored as the reference passed in, not copied, so later changes to that list alter this
	 * object's equality and hash.
	 */
	private final List<ProfileDataServiceConfig> dataSource;

	private final OffersByRawSQLConfig offerByRawConfig;

	/**
	 * Performs no null checks; every argument, including the list and the raw-SQL config, may be
	 * null, and the equality and hash methods treat null as a distinct value.
	 */
	public ProfileForAudienceConfig(String _audienceLEvel, String _profileTable,
			String _offerSuppressionTable, String _scoreOverrideTable,
			String _contactHistoryTable, String _chOfferAttribTable,
			String _responseHistoryTable, String _xSessionResponseTable,
			String _userEventLoggingTable, String _patternStateTable,
			String _treatmemtTable, ProfileForAudienceBean.SetAudienceMode _setAudienceMode,
			List<ProfileDataServiceConfig> _dataSource,
			OffersByRawSQLConfig _offerByRawConfig) {
		
		super();
		this.audienceLevel = _audienceLEvel;
		this.profileTable = _profileTable;
		this.offerSuppressionTable = _offerSuppressionTable;
		this.scoreOverrideTable = _scoreOverrideTable;
		this.contactHistoryTable = _contactHistoryTable;
		this.chOfferAttribTable = _chOfferAttribTable;
		this.responseHistoryTable = _responseHistoryTable;
		this.xSessionResponseTable = _xSessionResponseTable;
		this.userEventLoggingTable = _userEventLoggingTable;
		this.patternStateTable = _patternStateTable;
		this.treatmemtTable = _treatmemtTable;
		this.setAudienceMode = _setAudienceMode;
		this.dataSource = _dataSource;
		this.offerByRawConfig = _offerByRawConfig;
	}

	/**
	 * @return the audienceLevel
	 */
	public String getAudienceLevel() { 
		return audienceLevel; 
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines thirteen fields in a fixed order with the usual multiplier 31, using 0 for a
		// null field. With every field null, the result is 31 to the 13th power, wrapped in int
		// arithmetic. audienceLevel is left out, matching equals, so objects that equals treats as
		// equal hash the same.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((chOfferAttribTable == null) ? 0 : chOfferAttribTable
						.hashCode());
		result = prime
				* result
				+ ((contactHistoryTable == null) ? 0 : contactHistoryTable
						.hashCode());
		result = prime
				* result
				+ ((offerSuppressionTable == null) ? 0 : offerSuppressionTable
						.hashCode());
		result = prime
				* result
				+ ((patternStateTable == null) ? 0 : patternStateTable
						.hashCode());
		result = prime * result
				+ ((profileTable == null) ? 0 : profileTable.hashCode());
		result = prime
				* result
				+ ((responseHistoryTable == null) ? 0 : responseHistoryTable
						.hashCode());
		result = prime
				* result
				+ ((scoreOverrideTable == null) ? 0 : scoreOverrideTable
						.hashCode());
		result = prime * result
				+ ((setAudienceMode == null) ? 0 : setAudienceMode.hashCode());
		result = prime * result
				+ ((treatmemtTable == null) ? 0 : treatmemtTable.hashCode());
		result = prime
				* result
				+ ((userEventLoggingTable == null) ? 0 : userEventLoggingTable
						.hashCode());
		result = prime
				* result
				+ ((xSessionResponseTable == null) ? 0 : xSessionResponseTable
						.hashCode());

		// The list's hash follows the List contract, so it depends on each element's hashCode and
		// on element order.
		result = prime * result
				+ ((dataSource == null) ? 0 : dataSource.hashCode());
		result = prime * result
				+ ((offerByRawConfig == null) ? 0 : offerByRawConfig.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		ProfileForAudienceConfig other = (ProfileForAudienceConfig) obj;
		if (chOfferAttribTable == null) {
			if (other.chOfferAttribTable != null)
				return false;
		} else if (!chOfferAttribTable.equals(other.chOfferAttribTable))
			return false;
		if (contactHistoryTable == null) {
			if (other.contactHistoryTable != null)
				return false;
		} else if (!contactHistoryTable.equals(other.contactHistoryTable))
			return false;
		if (offerSuppressionTable == null) {
			if (other.offerSuppressionTable != null)
				return false;
		} else if (!offerSuppressionTable.equals(other.offerSuppressionTable))
			return false;
		if (patternStateTable == null) {
			if (other.patternStateTable != null)
				return false;
		} else if (!patternStateTable.equals(other.patternStateTable))
			return false;
		if (profileTable == null) {
			if (other.profileTable != null)
				return false;
		} else if (!profileTable.equals(other.profileTable))
			return false;
		if (responseHistoryTable == null) {
			if (other.responseHistoryTable != null)
				return false;
		} else if (!responseHistoryTable.equals(other.responseHistoryTable))
			return false;
		if (scoreOverrideTable == null) {
			if (other.scoreOverrideTable != null)
				return false;
		} else if (!scoreOverrideTable.equals(other.scoreOverrideTable))
			return false;
		if (setAudienceMode != other.setAudienceMode)
			return false;
		if (treatmemtTable == null) {
			if (other.treatmemtTable != null)
				return false;
		} else if (!treatmemtTable.equals(other.treatmemtTable))
			return false;
		if (userEventLoggingTable == null) {
			if (other.userEventLoggingTable != null)
				return false;
		} else if (!userEventLoggingTable.equals(other.userEventLoggingTable))
			return false;
		if (xSessionResponseTable == null) {
			if (other.xSessionResponseTable != null)
				return false;
		} else if (!xSessionResponseTable.equals(other.xSessionResponseTable))
			return false;

		// List equality is element by element and order-sensitive, so the same services in a
		// different order make the objects unequal.
		if (dataSource == null) {
			if (other.dataSource != null)
				return false;
		} else if (!dataSource.equals(other.dataSource))
			return false;
		if (offerByRawConfig == null) {
			if (other.offerByRawConfig != null)
				return false;
		} else if (!offerByRawConfig.equals(other.offerByRawConfig))
			return false;
		return true;
	}

	/**
	 * Checks the same table fields and mode as equals but ignores the data-service list, the
	 * raw-SQL config and audienceLevel. Two snapshots that differ only in their services therefore
	 * return true here.
	 */
	public boolean equalsCustomer(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProfileForAudienceConfig other = (ProfileForAudienceConfig) obj;
		if (chOfferAttribTable == null) {
			if (other.chOfferAttribTable != null)
				return false;
		} else if (!chOfferAttribTable.equals(other.chOfferAttribTable))
			return false;
		if (contactHistoryTable == null) {
			if (other.contactHistoryTable != null)
				return false;
		} else if (!contactHistoryTable.equals(other.contactHistoryTable))
			return false;
		if (offerSuppressionTable == null) {
			if (other.offerSuppressionTable != null)
				return false;
		} else if (!offerSuppressionTable.equals(other.offerSuppressionTable))
			return false;
		if (patternStateTable == null) {
			if (other.patternStateTable != null)
				return false;
		} else if (!patternStateTable.equals(other.patternStateTable))
			return false;
		if (profileTable == null) {
			if (other.profileTable != null)
				return false;
		} else if (!profileTable.equals(other.profileTable))
			return false;
		if (responseHistoryTable == null) {
			if (other.responseHistoryTable != null)
				return false;
		} else if (!responseHistoryTable.equals(other.responseHistoryTable))
			return false;
		if (scoreOverrideTable == null) {
			if (other.scoreOverrideTable != null)
				return false;
		} else if (!scoreOverrideTable.equals(other.scoreOverrideTable))
			return false;
		if (setAudienceMode != other.setAudienceMode)
			return false;
		if (treatmemtTable == null) {
			if (other.treatmemtTable != null)
				return false;
		} else if (!treatmemtTable.equals(other.treatmemtTable))
			return false;
		if (userEventLoggingTable == null) {
			if (other.userEventLoggingTable != null)
				return false;
		} else if (!userEventLoggingTable.equals(other.userEventLoggingTable))
			return false;
		if (xSessionResponseTable == null) {
			if (other.xSessionResponseTable != null)
				return false;
		} else if (!xSessionResponseTable.equals(other.xSessionResponseTable))
			return false;
		return true;
	}

	/**
	 * Returns true whenever the data-service lists are equal (or both null), however the tables or
	 * mode differ.
	 */
	public boolean equalsDataSource(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProfileForAudienceConfig other = (ProfileForAudienceConfig) obj;

		if (dataSource == null) {
			if (other.dataSource != null)
				return false;
		} else if (!dataSource.equals(other.dataSource))
			return false;

		return true;
	}

	/**
	 * Like equalsDataSource, but limited to the raw-SQL config, using that config's own equals.
	 */
	public boolean equalsOfferByRawSql(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProfileForAudienceConfig other = (ProfileForAudienceConfig) obj;

		if (offerByRawConfig == null) {
			if (other.offerByRawConfig != null)
				return false;
		} else if (!offerByRawConfig.equals(other.offerByRawConfig))
			return false;
		return true;
	}

	
	
	
}
