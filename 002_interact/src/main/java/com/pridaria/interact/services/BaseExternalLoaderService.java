package com.pridaria.interact.services;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.unica.manager.web.auth.data.USMDBAccess;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfigWithLoader;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoaderDAO;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.flowchart.dataaccess.jdbcImpl.QueryUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DefaultLocale;
import com.pridaria.interact.services.jmx.MsgTypeFileStats;
import com.pridaria.interact.util.CustomThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * BaseExternalLoaderService is the base implementation of providing the external system functionalities.
 * It implements the methods for uploading data files into databases.
 * It implements the main logic for creating the work directory, processing suspended jobs etc.
 */
public abstract class BaseExternalLoaderService implements IExternalLoaderService {
    
    protected InteractLogger logger = InteractLogger.getLogger(getClass());
    protected String dataDirectory;
	protected String messageType;
	protected MsgTypeFileStats msgTypeStats;
	protected boolean saveLoaderFiles;

	// for external loader
	protected DataSourceConfig dataSourceConfig;
	protected ILoaderDAO loaderDAO;
	protected String configDatasourceName;
	protected String userName;
	protected String password;
	
	protected String loaderCommandForAppend;
	protected String loaderControlFileTemplateForAppend;
	protected String databaseName;
	protected String delimiterForAppend;
	protected boolean delimiterAtEndForAppend;
    protected boolean loaderUserLocaleDP;
    
    // loader file size
    private int threshold;
    /**
     * The first key of the block reserved from the DAO. Keys are handed out as startPKID plus
     * recordNumber.
     */
    private long startPKID;
    /**
     * -1 means no block has been reserved yet. initialize sets it, and getNextPKID then fetches a
     * block on first use.
     */
    private int recordNumber;
    
    protected abstract void uploadFile(LoaderFile loaderFile) throws IOException, SystemException;
    protected abstract void reprocessJob(File[] dirs, String directoryProcessType);
    
	/**
	 *	Default constructor for subclasses.
	 */
	protected BaseExternalLoaderService() {

	}

	protected BaseExternalLoaderService(DataSourceConfigWithLoader cfg, String configDatasourceName, ILoaderDAO loaderDAO) {

		this.configDatasourceName = configDatasourceName;
		this.loaderDAO = loaderDAO; 
		// Only the JNDI name, schema, type and retry settings are kept. The empty strings leave
		// the other connection fields blank.
		this.dataSourceConfig = new DataSourceConfig(cfg.getJndiName(), "", cfg.getSchema(), cfg.getType(), cfg.getConnectionRetryPeriod(), cfg.getConnectionRetryDelay(), "");	
		this.loaderCommandForAppend = cfg.getLoaderCommandForAppend();
		this.loaderControlFileTemplateForAppend = cfg.getLoaderControlFileTemplateForAppend();
		this.databaseName = cfg.getDatabaseName();
		this.delimiterForAppend = cfg.getLoaderDelimiterForAppend();
		this.delimiterAtEndForAppend = cfg.getLoaderDelimiterAtEndForAppend();
        this.loaderUserLocaleDP = cfg.getLoaderUserLocaleDP();
	}
	
    
	/**
	 * Initialize this service instance.
	 * @param dataDirectory The work directory for the cache collection. When a data source fail or recovered, current data gets
	 * 		flushed and written to external data source service, for example the database. The data flow is
	 * 		Current Cache -> Work Directory -> External Data Source Service (database).
	 * @param statsService the statistics object
	 */
	@Override
	public synchronized void initialize (
		int threshold,
		String dataDirectory,
		MsgTypeFileStats statsService,
		String messageType) throws SystemException {

	    logger.info("Initializing External Loader Service for message type: " + messageType);
    
	    this.threshold = threshold;
	    this.dataDirectory = dataDirectory;
	    this.messageType = messageType;
	    this.msgTypeStats = statsService;

	    // configuration
	    this.saveLoaderFiles = ConfigurationManager.getInstance().getServicesBean().isSaveLoaderFiles();

	    // The credentials come from the data source util or from the pooled web app entry,
	    // depending on pooling. Any failure is wrapped as ERROR_RETRIEVING_DB_CREDENTIAL.
	    try {
		
	    	if(!DataSourceUtil.getIsUseWebAppPooling()) {
		    
	    		userName = DataSourceUtil.getUserName();
	    		password = DataSourceUtil.getPassword();
	    	}
	    	else {
		    
	    		USMDBAccess dbAccess = DefaultLocale.getInstance().getDBAccess(configDatasourceName);
	    		userName = dbAccess.getDbLogin();
	    		password = dbAccess.getDecryptedDbPassword();
	    	}
	    }
	    catch (Exception e) {
		
	    	throw new SystemException(InteractErrorCode.ERROR_RETRIEVING_DB_CREDENTIAL, new Serializable[]{configDatasourceName, e.getMessage()}, e);    
	    }
	    
	    // open and handle existent "*.caching" and "*.running" directories at start up.
	    File[] cacheDirs = getCacheDirs(dataDirectory);
	    attentionJob(cacheDirs);
	    File[] runDirs = getRunDirs(dataDirectory);
	    attentionJob(runDirs);
	    
	    // open and handle existent ".waiting and ".rerun directories at startup
	    processAllRunnableJobs();
	    
	    // Set last, so the first getNextPKID after initialize always reserves a fresh block.
	    recordNumber = -1;
	}
	
	/**
	 * Process the waiting and rerun jobs at start up or when need to reschedule waiting jobs.
	 */
	@Override
	public void processAllRunnableJobs()
	{
	    // Re-run waiting job
	    reprocessJob(getReadyDirs(this.dataDirectory), ".waiting");
	    
	    // Re-run failed rerun jobs
	    reprocessJob(getRerunDirs(this.dataDirectory), ".rerun");
	}
	
	private void attentionJob(final File[] dirs) {

	    for (final File dir : dirs) {
		
	    	final String dirName = dir.getAbsolutePath();
	    	final String attentionDir = LoaderFile.getAttentionFilePath(dirName);
	    	
	    	logger.info("Found Caching or Running directory [" + dirName + "], renaming the directory to [" + attentionDir);
	    	if (FileSystemUtil.renameDirectory(dir, attentionDir)){
	    	    	    
	    		msgTypeStats.updateNumberOfLoaderStagingDirMovedToAttention();
	    	}
	    }
	}
	
	protected File[] getReadyDirs(final String path) {
	        
	    return FileSystemUtil.listDirectoriesAndFiles(path, new FilenameFilter() {
						
		@Override
		public boolean accept(File dir, String name) {
	
        		// The dir argument is the parent folder being listed, not the entry, so this
        		// isDirectory test does not check the matched entry.
        		return dir.isDirectory() && name.endsWith(".waiting");
	    	}
	    }, new FileSystemUtil.FileComparatorOrderByLastModAsc());
	    
	}
	
	protected File[] getRerunDirs(final String path) {
	        
		return FileSystemUtil.listDirectoriesAndFiles(path, new FilenameFilter() {
						
	    @Override
	    public boolean accept(File dir, String name) {

    		return dir.isDirectory() && name.endsWith(".rerun");
	    	}
	    }, new FileSystemUtil.FileComparatorOrderByLastModAsc());

	}
	
	protected File[] getCacheDirs(final String path) {
	        
	    return FileSystemUtil.listDirectoriesAndFiles(path, new FilenameFilter() {
						
	    @Override
	    public boolean accept(File dir, String name) {

    		return dir.isDirectory() && name.endsWith(".caching");
	    	}
	    });	
	}
	
	protected File[] getRunDirs(final String path) {
	    
		return FileSystemUtil.listDirectoriesAndFiles(path, new FilenameFilter() {
					
	    @Override
	    public boolean accept(File dir, String name) {

    		return dir.isDirectory() && name.endsWith(".running");
	    	}
	    });
	}
	
	/**
	 * Add data to the external system, for example the database. It closes the cached files
	 * and moves their directories to the ready state.
	 * @param data the collection of data cache that is ready to be added into the external system.
	 */
	@Override
	public void addData( final Collection<IConsumableMessageData> data, final String messageType ) {

	    if (logger.isDebugEnabled())
		logger.debug("Adding data to be loaded (type is " + messageType + ").");

	    for ( final IConsumableMessageData messageData : data ) {

		// The cast assumes every cached item is a LoaderFile, and any other type throws.
		final LoaderFile loaderFile = (LoaderFile)messageData;
		String path = loaderFile.getCacheFilePath();
		
		try {
		    
		    // Channels are closed before the rename so the files are complete when the loader
		    // reads them. A failure sends only this directory to error, and the loop goes on.
		    loaderFile.closeAllChannels();
		} catch (IOException e) {
		    
		    logger.error("Failed to add external loader job for message type: " + messageType + " (directory=" + path + "). Problem closing files under this directory. Renaming the directory to [" + LoaderFile.getErrorFilePath(path) + "].", e);
		    if (loaderFile.renamePathForError(path)){
			
			msgTypeStats.updateNumberOfLoaderStagingDirMovedToError();
		    }
		    continue;
		}
		
		renameDir(path, loaderFile);
	    }
	}

	protected void renameDir(String path, LoaderFile loaderFile) {
		
	    String targetPath = loaderFile.getReadyFilePath();
	    // Skips the rename when the directory is already at the ready path. A failed rename is
	    // logged, and the directory keeps its old name.
	    if (!targetPath.equals(path) && !FileSystemUtil.renameDirectory(path, targetPath)) {

		logger.error("Failed to add external loader job for message type: " + messageType + " (directory=" + path + "). Problem renaming directory from [" + path + "] to [" + targetPath + "].");
	    }
	}
	
	protected void renameDirAndUploadFile(String path, LoaderFile loaderFile) {
	    
	    String targetPath = loaderFile.getReadyFilePath();
	    if (!targetPath.equals(path) && !FileSystemUtil.renameDirectory(path, targetPath)) {

		logger.error("Failed to add external loader job for message type: " + messageType + " (directory=" + path + "). Problem renaming directory from [" + path + "] to [" + targetPath + "].");
		// If the rename fails, nothing is uploaded, so a half-moved directory is never loaded.
		return;
	    }

	    // upload results from memory file channel
	    try {

		uploadFile(loaderFile);
	    }
	    catch (Exception e) {

		logger.error("Failed to add external loader job for message type: " + messageType + " (directory=" + targetPath + "). Renaming the directory to [" + LoaderFile.getErrorFilePath(targetPath) + "].", e);
		if (loaderFile.renamePathForError(targetPath)){
		    
		    msgTypeStats.updateNumberOfLoaderStagingDirMovedToError();
		}
	    }
	}
	
	  /**
		 * Create new executor service
		 * @param name name of the service
		 * @return ExecutorService
		 */
	protected ExecutorService createService(final String name) {

	    if (logger.isDebugEnabled())
	    	logger.debug("Creating executor service: " + name);
		// A single thread with an unbounded queue runs loader jobs one at a time in submit order.
		// Submit never rejects, but the queue can grow without limit.
		return new ThreadPoolExecutor (
		    1,  
			1,
			0, 
			TimeUnit.SECONDS,  
			new LinkedBlockingQueue<Runnable>(), 
			new CustomThreadFactory(name));
	}

	/**
	 * @return next PKID value
	 */
	protected synchronized long getNextPKID() throws SystemException{

		// start = first time OR end of threshold
		if (recordNumber == -1 || recordNumber >= threshold) {

			final long start = System.currentTimeMillis();
			
			// Stats are updated only when the DAO returns. An exception leaves recordNumber
			// unchanged, so the next call tries again.
			startPKID = loaderDAO.getNextPKID(dataSourceConfig, threshold);

			msgTypeStats.updateExecTimeOfRetrievePKDBAccess(System.currentTimeMillis() - start);
			
			recordNumber = 0;
		}
		
		return startPKID + recordNumber++;
	}
	
	
	/**
	 * Create LoaderCommand object
	 * @param loaderFields Set of Column objects 
	 * @param dbTableName table name to use in loader
	 * @param currentFilePath path for control file name
	 * @param runFilePath path to file name (gathering data) to load
	 * @param loaderFileName name of the data file to load
	 * @param controlFileName name of the control file
	 * @return LoaderCommand object
	 * @throws IOException if loader command fails to prepare
	 */
	protected LoaderCommand createLoaderComand(final Set<Column> loaderFields, 
	final String dbTableName,  
	final String currentFilePath, 
	final String runFilePath, 
	final String loaderFileName, 
	final String controlFileName) throws IOException {

		final String tableName = QueryUtil.getFullTableName (dataSourceConfig.getSchemaName(), dbTableName);
		// The data file is under the run path, while the control file is under the current path,
		// and the two may differ.
		final String loaderFileFullPath = runFilePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + loaderFileName;
		final String controlFileFullPath = currentFilePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + controlFileName;
		
		final String loaderCommand =  
			ExternalLoaderCommandUtil.buildLoaderCommandAndControlFile (
			loaderCommandForAppend, 
			databaseName, 
			userName, 
			password, 
			tableName, 
			loaderFields.size(), 
			loaderFileFullPath, 
        	controlFileFullPath, 
        	controlFileName, 
        	loaderControlFileTemplateForAppend, 
        	loaderFields, 
        	dataSourceConfig.getDbType()
        );
		
		// Built without the password so the command can be logged.
		final String loaderCommandForLogger =
		ExternalLoaderCommandUtil.buildLoaderCommandForLogging(
		    	loaderCommandForAppend, 
			databaseName, 
			userName, 
			tableName, 
			loaderFields.size(), 
			loaderFileFullPath,
			controlFileName
			);
        
		return new LoaderCommand(loaderCommand, loaderCommandForLogger);
	}
	
	protected String getPropertyFromMetadataFile(final String fileName, final String propertyName) throws IOException {

	    final Properties properties = new Properties();
	    try (FileInputStream in = new FileInputStream(fileName)) {
	        properties.load(in);
	    }
	    
	    return properties.getProperty(propertyName);
	}

	/**
	 * Utility method that formats a collection of values as a delimited string.
	 * @param valueList the collection of values
	 * @param delimiter delimiter used to split the values
	 * @return a delimited string
	 */
	protected static String getDelimitedValueFromList(Collection<String> valueList, String delimiter) {

	    final StringBuilder retValue = new StringBuilder();
	    boolean isFirstField = true;
	    for (final String value : valueList) {
		
	    	if (isFirstField) {
		    
	    		retValue.append(value);
	    		isFirstField = false;
	    	}
	    	else {
		    
	    		retValue.append(delimiter).append(value);
	    	}
	    }
	    
	    return retValue.toString();
	}
	
	
	/**
	 * Utility method that returns a list from a delimited string.
	 * @param value the string value to be broken up.
	 * @param delimiter delimiter used to split the values
	 * @return a list from a delimited string
	 */
	protected static List<String> getListFromDelimitedValue(String value, String delimiter) {

		// The delimiter is a regular expression, so characters like | or . must be escaped.
		// Trailing empty fields are dropped, and the list has a fixed size.
		return Arrays.asList(value.split(delimiter));
	}

	/**
	 * Utility method that returns a SimpleDateFormat string representation of the passed in Date object.
	 * @param date the Date object whose string representation is to be retrieved
	 * @return string representation of the Date object
	 */
	protected String getDateString(Date date) {

		if (date == null) 
			return null;

		// A new formatter each call because SimpleDateFormat is not thread-safe. It uses the JVM
		// default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
		
		return formatter.format (date);
	}

	/**
	 * Utility method that returns an empty string if the string value is null.
	 * @param strValue the String value whose nullity will be evaluated 
	 * @return empty string if the string value is null or the value if it is not null
	 */
	protected String blankIfNull(String strValue) {

		return (strValue != null) ? strValue : "";
	}
}
