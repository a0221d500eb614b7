/*
 * Snapshots the profile settings as six scalar values plus one map of per-audience-level
 * snapshots. equals needs both parts to match. getProfileConfigArea compares the two parts
 * separately so a reload can be narrowed to what changed. When only the audience levels changed,
 * it looks inside every level and returns a narrower area if just one kind of part differs.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.configuration.ConfigChangeArea;

import java.util.Map;
import java.util.Objects;

/**
 * Value snapshot of the "profile" settings: the profile-level flags and numbers, and one
 * ProfileForAudienceConfig per audience level. getProfileConfigArea tells which part changed.
 */
public class ProfileConfig {

	private final boolean enableScoreOverrideLookup;
	private final boolean enableOfferSuppressionLookup;
	private final boolean enableProfileLookup;
	private final boolean enableDefaultOfferLookup;
	private final int defaultOfferUpdatePollPeriod;
	private final int offerLoadingThreads;
	/**
	 * Keyed by audience level name and stored as given, not copied.
	 */
	private final Map<String, ProfileForAudienceConfig> audienceLevelConfigs;

	public ProfileConfig(boolean enableScoreOverrideLookup, boolean enableOfferSuppressionLookup,
			boolean enableProfileLookup, boolean enableDefaultOfferLookup, int defaultOfferUpdatePollPeriod,
			int offerLoadingThreads, Map<String, ProfileForAudienceConfig> audienceLevelConfigs) {
		this.enableScoreOverrideLookup = enableScoreOverrideLookup;
		this.enableOfferSuppressionLookup = enableOfferSuppressionLookup;
		this.enableProfileLookup = enableProfileLookup;
		this.enableDefaultOfferLookup = enableDefaultOfferLookup;
		this.defaultOfferUpdatePollPeriod = defaultOfferUpdatePollPeriod;
		this.offerLoadingThreads = offerLoadingThreads;
		this.audienceLevelConfigs = audienceLevelConfigs;
	}

	/**
	 * The area that differs from previousConfig: PROFILE_LEVEL_CONFIG when only the profile-level
	 * settings changed; when only audience levels changed, PROFILE_CUSTOMER_DATASERVICES or
	 * PROFILE_CUSTOMER_OFFERBYRAWSQL if that is the one part that changed in every level, else
	 * AUDIENCE_LEVEL_CONFIG (also when levels were added or removed); PROFILE_ALL_LEVEL_CONFIG when
	 * both changed or there is no previous config.
	 */
	public ConfigChangeArea getProfileConfigArea(ProfileConfig previousConfig) {
		if (previousConfig == null) {
			return ConfigChangeArea.PROFILE_ALL_LEVEL_CONFIG;
		}
		// The two parts are checked apart, so a change in one part does not hide whether the other
		// part also changed.
		boolean profileLevelChanged = !equalsProfileLevel(previousConfig);
		boolean audienceLevelChanged = !Objects.equals(audienceLevelConfigs, previousConfig.audienceLevelConfigs);
		if (profileLevelChanged && audienceLevelChanged) {
			return ConfigChangeArea.PROFILE_ALL_LEVEL_CONFIG;
		}
		if (profileLevelChanged) {
			return ConfigChangeArea.PROFILE_LEVEL_CONFIG;
		}
		// Reached when the profile-level settings match. Different key sets mean a level was added
		// or removed, and a null map on either side also ends here.
		if (audienceLevelConfigs == null || previousConfig.audienceLevelConfigs == null
				|| !audienceLevelConfigs.keySet().equals(previousConfig.audienceLevelConfigs.keySet())) {
			return ConfigChangeArea.AUDIENCE_LEVEL_CONFIG;
		}
		boolean tablesChanged = false;
		boolean dataServicesChanged = false;
		boolean offerByRawSQLChanged = false;
		// ORs together over all levels which parts differ: customer tables, data services, or
		// raw-SQL offers. Matching key sets mean each key has a previous entry.
		for (Map.Entry<String, ProfileForAudienceConfig> e : audienceLevelConfigs.entrySet()) {
			ProfileForAudienceConfig previous = previousConfig.audienceLevelConfigs.get(e.getKey());
			tablesChanged |= !e.getValue().equalsCustomer(previous);
			dataServicesChanged |= !e.getValue().equalsDataSource(previous);
			offerByRawSQLChanged |= !e.getValue().equalsOfferByRawSql(previous);
		}
		// For example, with levels A and B, a data-service change in A alone returns
		// PROFILE_CUSTOMER_DATASERVICES. Adding a raw-SQL change in B sets a second flag and falls
		// through to AUDIENCE_LEVEL_CONFIG.
		if (!tablesChanged && dataServicesChanged && !offerByRawSQLChanged) {
			return ConfigChangeArea.PROFILE_CUSTOMER_DATASERVICES;
		}
		if (!tablesChanged && !dataServicesChanged && offerByRawSQLChanged) {
			return ConfigChangeArea.PROFILE_CUSTOMER_OFFERBYRAWSQL;
		}
		return ConfigChangeArea.AUDIENCE_LEVEL_CONFIG;
	}

	/**
	 * Compares only the six scalar settings. It serves both equals and getProfileConfigArea, so a
	 * field added to the profile level must be added here to count as a change.
	 */
	private boolean equalsProfileLevel(ProfileConfig other) {
		return enableScoreOverrideLookup == other.enableScoreOverrideLookup
				&& enableOfferSuppressionLookup == other.enableOfferSuppressionLookup
				&& enableProfileLookup == other.enableProfileLookup
				&& enableDefaultOfferLookup == other.enableDefaultOfferLookup
				&& defaultOfferUpdatePollPeriod == other.defaultOfferUpdatePollPeriod
				&& offerLoadingThreads == other.offerLoadingThreads;
	}

	@Override
	public int hashCode() {
		return Objects.hash(enableScoreOverrideLookup, enableOfferSuppressionLookup, enableProfileLookup,
				enableDefaultOfferLookup, defaultOfferUpdatePollPeriod, offerLoadingThreads, audienceLevelConfigs);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ProfileConfig other = (ProfileConfig) obj;
		// Map equality calls each level's equals for every key.
		return equalsProfileLevel(other) && Objects.equals(audienceLevelConfigs, other.audienceLevelConfigs);
	}
}
