package com.pridaria.interact.dao;

/**
 * 
 * Data Source definition which specifies
 * <ul>
 * <li>name of the data source.
 * <li>Database schema name
 * <li>Database type
 * <li>Connection retry period.
 * <li>Connection retry Delay.
 * <li>Default Date time format for this database.
 * </ul>
 * 
 */
public class DataSourceConfig {

    /**
     * Sentinel values for connectionRetryPeriod; any positive value is a retry count.
     */
    public static final int NO_CONNECTION_RETRY = -1;
    public static final int ALWAYS_CONNECTION_RETRY = 0;
    
    private final String dataSourceName; 
    private final String aliasPrefix;
    private final String dbType;
    private final String schemaName;
    private final int connectionRetryPeriod;
    private final int connectionRetryDelay;
    private final String defaultDateFormat;
    
    /**
     * Null when the data source was built without loader settings, so callers of getLoaderConfig
     * must check for null first.
     */
    private final LoaderConfig loaderConfig;
                                                 
    /**
     * Constructor for data source which doesn't support Loader. 
     * 
     * @param dataSourceName Name of the data source
     * @param aliasPrefix Table alias
     * @param schemaName Database schema name
     * @param dbType Database type
     * @param connectionRetryPeriod Connection retry period. Number of times to
     *            retry. Use <code>-1</code> to specify no retry and <code>0</code> to specify
     *            always retry.
     * @param connectionRetryDelay Connection retry Delay
     * @param defaultDateFormat Default date format for this data source
     * 
     */
    public DataSourceConfig(final String dataSourceName, 
                          final String aliasPrefix, 
                          final String schemaName,
                          final String dbType,
                          final int connectionRetryPeriod,
                          final int connectionRetryDelay,
                          final String defaultDateFormat) {
        this.dataSourceName = dataSourceName;
        this.aliasPrefix = aliasPrefix;
        this.schemaName = schemaName;
        this.dbType = dbType;
        this.connectionRetryPeriod = connectionRetryPeriod;
        this.connectionRetryDelay = connectionRetryDelay;
        this.defaultDateFormat = defaultDateFormat;
        // Marks this data source as having no loader support; equals and hashCode treat the null
        // as a distinct value.
        this.loaderConfig = null;
    }
    
    /**
     * Constructor for data source which support Loader. 
     * 
     * @param dataSourceName Name of the data source
     * @param aliasPrefix Table alias
     * @param schemaName Database schema name
     * @param dbType Database type
     * @param connectionRetryPeriod Connection retry period. Number of times to
     *            retry. Use <code>-1</code> to specify no retry and <code>0</code> to specify
     *            always retry.
     * @param connectionRetryDelay Connection retry Delay
     * @param defaultDateFormat Default date format for this data source
     * 
     * Following arguments are for loader support.
     * @param databaseName Name of the database. (Required by loader config) 
     * @param loaderCommandForAppend Only second part of the command comprising \ 
     *                                    of database name, user name, password. 
     * @param loaderControlFileTemplateForAppend Loader control file template
     * @param loaderDelimiterForAppend Loader delimiter  
     * @param loaderDelimiterAtEndForAppend Loader delimiter at end of file
     * @param loaderUserLocaleDP User's locale DP	
     * 
     */
    public DataSourceConfig(final String dataSourceName, 
            final String aliasPrefix, 
            final String schemaName,
            final String dbType,
            final int connectionRetryPeriod,
            final int connectionRetryDelay,
            final String defaultDateFormat,
            
            //Loader properties
            final String databaseName,
            final String loaderCommandForAppend, 
            final String loaderControlFileTemplateForAppend,                                       
            final String loaderDelimiterForAppend,
            final boolean loaderDelimiterAtEndForAppend,
        	final boolean loaderUserLocaleDP
            ) {
    	
    	//Data source properties
		this.dataSourceName = dataSourceName;
		this.aliasPrefix = aliasPrefix;
		this.schemaName = schemaName;
		this.dbType = dbType;
		this.connectionRetryPeriod = connectionRetryPeriod;
		this.connectionRetryDelay = connectionRetryDelay;
		this.defaultDateFormat = defaultDateFormat;	
		
		//Loader properties
		this.loaderConfig = new LoaderConfig(databaseName, 
		                                     loaderCommandForAppend, 
		                                     loaderControlFileTemplateForAppend, 
		                                     loaderDelimiterForAppend, 
		                                     loaderDelimiterAtEndForAppend,
		                                     loaderUserLocaleDP);
	}

	/**
	 * @return name of the data source.
	 */
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * @return table alias.
	 */
	public String getAliasPrefix() {
		return aliasPrefix;
	}

	/**
	 * @return Database type.
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * @return Database schema name.
	 */
	public String getSchemaName() {
		return schemaName;
	}

	/**
	 * @return connection retry period. Number of times to retry.
	 *         Use {@link #NO_CONNECTION_RETRY} to specify no retry 
	 *         and {@link #ALWAYS_CONNECTION_RETRY} to specify always retry.
	 */
	public int getConnectionRetryPeriod() {
		return connectionRetryPeriod;
	}

	/**
	 * @return connection Retry Delay.
	 */
	public int getConnectionRetryDelay() {
		return connectionRetryDelay;
	}

	/**
	 * @return Default date format for this data source.
	 */
	public String getDefaultDateFormat() {
		return defaultDateFormat;
	}
	
	
	/**
	 * Returns null for data sources created with the seven-argument constructor.
	 */
	public LoaderConfig getLoaderConfig() {
		return loaderConfig;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	    // loaderConfig is left out of the text, so two configs that print the same may still be
	    // unequal.
	    StringBuilder sb = new StringBuilder();
	    sb.append("DataSourceConfig [");
	    sb.append("dataSourceName :").append(dataSourceName);
	    sb.append(", aliasPrefix :").append(aliasPrefix);
	    sb.append(", dbType :").append(dbType);
	    sb.append(", schemaName :").append(schemaName);
	    sb.append(", connectionRetryPeriod :").append(connectionRetryPeriod);
	    sb.append(", connectionRetryDelay :").append(connectionRetryDelay);
	    sb.append(", defaultDateFormat :").append(defaultDateFormat);
	    sb.append("]");
	    
	    return sb.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
	    // Combines every field that equals compares, loaderConfig included, keeping equal objects
	    // at equal hash codes; null fields add 0. Any field added to equals must be added here
	    // too.
	    final int prime = 31;
	    int result = 1;
	    result = prime * result
		    + ((aliasPrefix == null) ? 0 : aliasPrefix.hashCode());
	    result = prime * result + connectionRetryDelay;
	    result = prime * result + connectionRetryPeriod;
	    result = prime * result
		    + ((dataSourceName == null) ? 0 : dataSourceName.hashCode());
	    result = prime * result + ((dbType == null) ? 0 : dbType.hashCode());
	    result = prime
		    * result
		    + ((defaultDateFormat == null) ? 0 : defaultDateFormat
			    .hashCode());
	    result = prime * result
		    + ((loaderConfig == null) ? 0 : loaderConfig.hashCode());
	    result = prime * result
		    + ((schemaName == null) ? 0 : schemaName.hashCode());
	    return result;
	}
	
    @Override
    public boolean equals(final Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	// Exact class match rather than instanceof, so a subclass instance is never equal to a plain
	// DataSourceConfig, which keeps equals symmetric.
	if (getClass() != obj.getClass()) {
	    return false;
	}
	DataSourceConfig other = (DataSourceConfig) obj;
	if (aliasPrefix == null) {
	    if (other.aliasPrefix != null) {
		return false;
	    }
	} else if (!aliasPrefix.equals(other.aliasPrefix)) {
	    return false;
	}
	if (connectionRetryDelay != other.connectionRetryDelay) {
	    return false;
	}
	if (connectionRetryPeriod != other.connectionRetryPeriod) {
	    return false;
	}
	if (dataSourceName == null) {
	    if (other.dataSourceName != null) {
		return false;
	    }
	} else if (!dataSourceName.equals(other.dataSourceName)) {
	    return false;
	}
	if (dbType == null) {
	    if (other.dbType != null) {
		return false;
	    }
	} else if (!dbType.equals(other.dbType)) {
	    return false;
	}
	if (defaultDateFormat == null) {
	    if (other.defaultDateFormat != null) {
		return false;
	    }
	} else if (!defaultDateFormat.equals(other.defaultDateFormat)) {
	    return false;
	}
	// Two configs without loader support compare equal here; a config with loader support never
	// equals one without.
	if (loaderConfig == null) {
	    if (other.loaderConfig != null) {
		return false;
	    }
	} else if (!loaderConfig.equals(other.loaderConfig)) {
	    return false;
	}
	if (schemaName == null) {
	    if (other.schemaName != null) {
		return false;
	    }
	} else if (!schemaName.equals(other.schemaName)) {
	    return false;
	}
	return true;
    }
}
