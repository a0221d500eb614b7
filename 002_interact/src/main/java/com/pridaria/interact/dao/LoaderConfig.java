/*
 * Holds the settings for one loader connection: a database name, an append command, a control-file
 * template, a delimiter and two flags. All six are final, set once in the constructor and only
 * read back through getters.
 */
package com.pridaria.interact.dao;

/**
 * The configuration details of a loader connection
 */

public class LoaderConfig {
	
	private final String databaseName;
	private final String loaderCommandForAppend;
	private final String loaderControlFileTemplateForAppend;
	private final String loaderDelimiterForAppend;
	private final boolean loaderDelimiterAtEndForAppend;
	private final boolean loaderUserLocaleDP;
	
	/**
	 * Values are stored exactly as passed, with no null or blank checks, so each getter returns
	 * whatever the caller supplied, including null.
	 */
	public LoaderConfig(String loaderDatabaseName, String loaderCommandForAppend, String loaderControlFileTemplateForAppend, String loaderDelimiterForAppend, boolean loaderDelimiterAtEndForAppend, boolean loaderUserLocaleDP) {
		this.databaseName = loaderDatabaseName;
		this.loaderCommandForAppend = loaderCommandForAppend;
		this.loaderControlFileTemplateForAppend = loaderControlFileTemplateForAppend; 
		this.loaderDelimiterForAppend = loaderDelimiterForAppend;
		this.loaderDelimiterAtEndForAppend = loaderDelimiterAtEndForAppend;
		this.loaderUserLocaleDP = loaderUserLocaleDP;
	}
	
	public String getDatabaseName() {
		return databaseName;
	}
	
	public String getLoaderCommandForAppend() {
		return loaderCommandForAppend;
	}
	
	public String getLoaderControlFileTemplateForAppend() {
		return loaderControlFileTemplateForAppend;
	}
	
	public String getLoaderDelimiterForAppend() {
		return loaderDelimiterForAppend;
	}
	
	public boolean getLoaderDelimiterAtEndForAppend() {
		return loaderDelimiterAtEndForAppend;
	}

	public boolean getLoaderUserLocaleDP() {
		return loaderUserLocaleDP;
	}
}
