/*
 * Extends the common loader settings with a staging directory, a database type and a schema for
 * the event pattern loader. The constructor only forwards to the parent. The three extra values
 * stay null until their setters run, so they must be set before commands are built from them.
 */
package com.pridaria.interact.evpatetl.loader;

import com.pridaria.interact.dao.LoaderConfig;

public class EvPatETLLoaderConfig extends LoaderConfig {
	
	private String loaderStagingDirectory = null;
	private String loaderDatabaseType = null;
	/**
	 * Used to qualify table names in loader commands; null until set.
	 */
	private String loaderDatabaseSchema = null;
	
	
	public EvPatETLLoaderConfig(String databaseName, String loaderCommandForAppend, String loaderControlFileTemplateForAppend,
			String loaderDelimiterForAppend, boolean loaderDelimiterAtEndForAppend, boolean loaderUserLocaleDP) {
		super(databaseName, loaderCommandForAppend, loaderControlFileTemplateForAppend, loaderDelimiterForAppend,
				loaderDelimiterAtEndForAppend, loaderUserLocaleDP);
	}
	
	public String getLoaderStagingDirectory() {
		return loaderStagingDirectory;
	}
	public void setLoaderStagingDirectory(String loaderStagingDirectory) {
		this.loaderStagingDirectory = loaderStagingDirectory;
	}

	public String getLoaderDatabaseType() {
		return loaderDatabaseType;
	}

	public void setLoaderDatabaseType(String loaderDatabaseType) {
		this.loaderDatabaseType = loaderDatabaseType;
	}

	public String getLoaderDatabaseSchema() {
		return loaderDatabaseSchema;
	}

	public void setLoaderDatabaseSchema(String loaderDatabaseSchema) {
		this.loaderDatabaseSchema = loaderDatabaseSchema;
	}

}
