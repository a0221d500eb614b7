package com.pridaria.interact.evpatetl.loader;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.evpatetl.dao.config.EvPatETLJobSetting;
import com.pridaria.interact.evpatetl.dao.jdbc.ConnectionData;
import com.pridaria.interact.evpatetl.dao.jdbc.EvPatExtLoaderTableDaoJDBC;
import com.pridaria.interact.services.FileSystemUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Implementation of a loader context for external loader.
 * 
 */
public class EvPatETLExternalLoaderContext extends EvPatETLDataLoaderContext {

	/**
	 * -1 means batching has ended; getLoader() then returns null instead of opening a new file.
	 */
	protected int currentBatch = 0;

	/** Maintain the total counts of created EvPatStateItems to be inserted for a given batch */
	protected int insertEvPatStateItemsCounter = 0;

	/** Table information to be inserted into */
	protected TableInfo tableInfo = null;

	/** External loader file object. */
	protected EvPatETLExternalLoaderFile loaderFile = null;

	/** Database connection to the system tables. */
	protected final Connection conn;
	/**
	 * Passed to each new loader file.
	 */
	protected final ConnectionData connData ;
	
	/** Logger object for this class. */
	protected final Logger logger = Logger.getLogger(this.getClass());

	/** Directory where migration records would be staged */
	protected String stagingDirectory = null;

	/** Formatting of the staging directory to be created */
	private static final String stagingDirFormatSep = "_";
	
	
	public EvPatETLExternalLoaderContext(EvPatETLJobSetting conf, Connection conn, ConnectionData connData) {
		super(conf);
		this.conn = conn;
		this.connData = connData;
	}


	/**
	 * Create the staging directory and load the staging table information
	 * 
	 * @throws SQLException
	 * 
	 * 
	 * @see com.pridaria.interact.evpatetl.loader.EvPatETLDataLoaderContext#initialize()
	 */
	@Override
	public void initialize() throws SQLException, SystemException {		
		// Guards make repeated initialize() calls reuse the existing directory and table info.
		logger.debug("Initializing EvPatETLExternalLoaderContext context");
		
		// Process requires a staging directory
		if (stagingDirectory == null)
			stagingDirectory = createStagingDir(conf);
		
		// Process requires a staging table, which the table info
		// contains information about how to insert records into.
		if (tableInfo == null)
			tableInfo = EvPatExtLoaderTableDaoJDBC.getTableInfo(conn);
		
	}

	/**
	 * @return the staging directory path
	 */
	public String getStagingDirectory() {
		return stagingDirectory;
	}

	/**
	 * @return the staging table information
	 */
	public TableInfo getTableInfo() {
		return tableInfo;
	}
	
	/**
	 * Add to the counter that keeps track of how many EvPatStateItems are to be inserted in the current batch
	 * 
	 * @param (int count)
	 * @return int
	 */
	public int addNumberOfPatStItemsToInsert(int count) {
		// Returns the running total after adding, e.g. 3 then 4 give 7; it is reset to 0 when a
		// new batch opens.
		return insertEvPatStateItemsCounter += count;
	}

	/**
	 * Move to the next batch with a new loader file, or end batching when this is the last batch.
	 * 
	 * @throws IOException 
	 */
	public void incrementBatch(boolean lastBatch) throws IOException {
		if (logger.isDebugEnabled()) 
			logger.debug("Before Incrementing batch. Current batch is:" + currentBatch);

		if (logger.isDebugEnabled()) 
			logger.debug("Creating external loader for batch:" + currentBatch);
		
		// Dont create new file for the latest increment by LastBatch call
		if(lastBatch!=true){

			// Batch numbers start at 1, because the first file is opened lazily from 0.
			currentBatch++;
			insertEvPatStateItemsCounter = 0;

			// Create a new loader file
			loaderFile = new EvPatETLExternalLoaderFile(stagingDirectory, conf.getLoaderConfig(),
					                                    tableInfo, currentBatch, connData);
		}else{
			// Set the loaderfile to null and the currentBatch to -1
			currentBatch = -1;
			// getLoader() never reopens a file once currentBatch is -1.
			loaderFile = null;		
		}
	}

	/**
	 * 
	 * @return the current loader file, created when needed; null after the last batch
	 */
	public EvPatETLExternalLoaderFile getLoader() {
		// Opens the first batch file on demand; an IOException is logged and rethrown unchecked.
		if (loaderFile == null && currentBatch != -1){
			try {
				incrementBatch(false);			
			} catch (IOException e) {
				logger.error("EvPatETLExternalLoaderFile: error occured while incrementing batch", e);
				throw new IllegalStateException("EvPatETLExternalLoaderFile: error occured while incrementing batch", e);
			}
		}

		return loaderFile;
	}

	
	/**
	 * Create the staging directory and get the directory and get directory path
	 * 
	 * @throws SystemException
	 */
	private static String createStagingDir(EvPatETLJobSetting conf) throws SystemException {
		Calendar now = Calendar.getInstance();

		// Built from the current time; Calendar.MONTH is zero-based, so January is 0. Runs started
		// within the same second produce the same name.
		String dirFormat = new StringBuilder().append(now.get(Calendar.DAY_OF_MONTH))
                                              .append(stagingDirFormatSep)
                                              .append(now.get(Calendar.MONTH))
                                              .append(stagingDirFormatSep)
                                              .append(now.get(Calendar.YEAR))
                                              .append(stagingDirFormatSep)
                                              .append(stagingDirFormatSep)
                                              .append(now.get(Calendar.HOUR_OF_DAY))
                                              .append(stagingDirFormatSep)
                                              .append(now.get(Calendar.MINUTE))
                                              .append(stagingDirFormatSep)
                                              .append(now.get(Calendar.SECOND))
                                              .toString();

		// The timestamp folder is nested under the configured staging root.
		String stagingDirName = conf.getLoaderConfig().getLoaderStagingDirectory()
							  + FileSystemUtil.DEFAULT_FILE_SEPARATOR
							  + dirFormat;

		try {
			// throws IOException for failing to create directory
			FileSystemUtil.createNewDirectory(stagingDirName, true);
			// return the new created directory
			return stagingDirName;

		} catch (IOException e) {
			// Throw an exception at this point to henceforth stop loader execution.
			throw new SystemException(InteractErrorCode.ERROR_CREATE_DIRECTORY, new Serializable[] { stagingDirName, e.getMessage() }, e);
		}
	}
	
	/**
	 * Nothing to release; the connection is owned by the caller.
	 */
	@Override
	public void cleanup() throws SQLException, SystemException {
	}
}
