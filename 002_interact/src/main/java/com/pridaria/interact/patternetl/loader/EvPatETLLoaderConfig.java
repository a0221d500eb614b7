/*
 * Extends the base loader settings with three values set after construction: the parent folder for
 * staging directories, the database type and the schema. Each stays null until its setter runs.
 */
package com.pridaria.interact.patternetl.loader;

import com.pridaria.interact.dao.LoaderConfig;

public class EvPatETLLoaderConfig extends LoaderConfig {
	private String loaderStagingDirectory = null;
	private String loaderDatabaseType = null;
	private String loaderDatabaseSchema = null;

	public EvPatETLLoaderConfig(String databaseName, String loaderCommandForAppend, String loaderControlFileTemplateForAppend,
			String loaderDelimiterForAppend, boolean loaderDelimiterAtEndForAppend, boolean loaderUserLocaleDP) {
		super(databaseName, loaderCommandForAppend, loaderControlFileTemplateForAppend, loaderDelimiterForAppend, loaderDelimiterAtEndForAppend,
				loaderUserLocaleDP);
	}

	public String getLoaderStagingDirectory() {
		return loaderStagingDirectory;
	}

	public void setLoaderStagingDirectory(String loaderStagingDirectory) {
		this.loaderStagingDirectory = loaderStagingDirectory;
	}

	/**
	 * The value "SQLServer" switches staged files to UTF-16LE, and this value is also passed to
	 * the control file builder.
	 */
	public String getLoaderDatabaseType() {
		return loaderDatabaseType;
	}

	public void setLoaderDatabaseType(String loaderDatabaseType) {
		this.loaderDatabaseType = loaderDatabaseType;
	}

	/**
	 * Used to qualify the target table names in loader commands.
	 */
	public String getLoaderDatabaseSchema() {
		return loaderDatabaseSchema;
	}

	public void setLoaderDatabaseSchema(String loaderDatabaseSchema) {
		this.loaderDatabaseSchema = loaderDatabaseSchema;
	}
}
