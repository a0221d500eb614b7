/*
 * Freezes one audience level's raw-SQL offer settings so that reloads can be compared. equals and
 * hashCode cover all five values.
 */
package com.pridaria.interact.configuration.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Value snapshot of one audience level's "Offers By Raw SQL" settings, for change detection.
 */
public class OffersByRawSQLConfig {

	private final boolean enableOffersByRawSQL;
	private final String defaultSQLTemplate;
	private final int cacheSize;
	private final int cacheLifeInMinutes;
	private final Map<String, String> sqlTemplates;

	/**
	 * sqlTemplates must not be null, because the HashMap copy constructor throws
	 * NullPointerException on null.
	 */
	public OffersByRawSQLConfig(boolean enableOffersByRawSQL, String defaultSQLTemplate, int cacheSize,
			int cacheLifeInMinutes, Map<String, String> sqlTemplates) {
		this.enableOffersByRawSQL = enableOffersByRawSQL;
		this.defaultSQLTemplate = defaultSQLTemplate;
		this.cacheSize = cacheSize;
		this.cacheLifeInMinutes = cacheLifeInMinutes;
		// copied, so later changes to the bean's live table do not change this snapshot
		this.sqlTemplates = new HashMap<String, String>(sqlTemplates);
	}

	@Override
	public int hashCode() {
		return Objects.hash(enableOffersByRawSQL, defaultSQLTemplate, cacheSize, cacheLifeInMinutes, sqlTemplates);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		OffersByRawSQLConfig other = (OffersByRawSQLConfig) obj;
		// HashMap equality ignores insertion order, so the same templates added in a different
		// order still compare equal.
		return enableOffersByRawSQL == other.enableOffersByRawSQL && cacheSize == other.cacheSize
				&& cacheLifeInMinutes == other.cacheLifeInMinutes
				&& Objects.equals(defaultSQLTemplate, other.defaultSQLTemplate)
				&& Objects.equals(sqlTemplates, other.sqlTemplates);
	}
}
