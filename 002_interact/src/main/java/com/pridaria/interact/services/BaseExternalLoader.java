/*
 * Runs one loader job: the ready directory is renamed to its running path, the DAO loads it with
 * the given commands, and the directory is then deleted or renamed to its processed path. A data
 * access failure renames it to the error path instead. Statistics are reported in the outer
 * finally block, so early returns and thrown exceptions still report them.
 */
package com.pridaria.interact.services;

import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.ILoaderDAO;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.services.jmx.MsgTypeFileStats;
import com.pridaria.interact.services.jmx.MsgTypeStats;

import java.io.IOException;
import java.util.List;

/**
 * BaseExternalLoader is the Runnable implementation of loading the data into database.
 */
public class BaseExternalLoader implements Runnable {

    private InteractLogger logger = InteractLogger.getLogger(getClass());
    
	private final ILoaderDAO loaderDAO;
	private final DataSourceConfig dataSourceConfig;
	private final String lockTableName;
	private final List<LoaderCommand> loaderCommands;
	private final LoaderFile loaderFile;
	private final MsgTypeFileStats msgTypeStats;
	private final boolean saveLoaderFiles;

	
	/**
	 * Constructor
	 * @param loaderFile file being run by the external loader
	 * @param loaderCommands The loader commands to be executed
	 * @param msgTypeStats mbean for writing back statistics on executing loader
	 * @param saveLoaderFiles determines whether to keep the loader files after a successful run
	 */
	public BaseExternalLoader( final DataSourceConfig dataSourceConfig, 
	final String lockTableName,
	final List<LoaderCommand> loaderCommands,
	final LoaderFile loaderFile,
	final ILoaderDAO loaderDAO,
	final MsgTypeStats msgTypeStats, 
	final boolean saveLoaderFiles) {

		this.loaderDAO = loaderDAO;
		this.dataSourceConfig = dataSourceConfig; 
		this.lockTableName = lockTableName;
		this.loaderCommands = loaderCommands;
		this.loaderFile = loaderFile;
		// The stats passed in must be a MsgTypeFileStats, or this cast throws ClassCastException
		// when the loader is built.
		this.msgTypeStats = (MsgTypeFileStats) msgTypeStats;
		this.saveLoaderFiles = saveLoaderFiles;

	}

	
	/**
	 * Runs the loader.
	 */
	@Override
	public void run() {

		long start, startDB, endDB;
		
		long numberOfLoaderRuns = 0L;
		long numberOfRowInserted = 0L;
		
		// All three timestamps start equal, so a run that stops before loading reports zero
		// database time.
		start = startDB = endDB = System.currentTimeMillis();
	
		try{
	
		    if (logger.isDebugEnabled())
		       logger.debug("Starting working on base directory: " + loaderFile.getFilePath());

		    // rename directory
		    String path = this.loaderFile.getReadyFilePath();
		    String targetPath = this.loaderFile.getRunningFilePath();
		    // If the rename fails, nothing is loaded and the directory stays at the ready path;
		    // the stats still report zero runs and zero rows.
		    if (!FileSystemUtil.renameDirectory(path, targetPath)) {

			    logger.error("When executing the loader command, problem renaming directory [" + path + "] to [" + targetPath + "].");
			    return;
		    }
		    
		    try {
		    	
		    	if (logger.isDebugEnabled())
		    		logger.debug("Starting to execute loader command.");

		    	startDB = System.currentTimeMillis();
		    	this.loaderDAO.loadData(dataSourceConfig, lockTableName, loaderCommands, targetPath);
			
		    	// Rows are counted only after loadData returns normally, so a failed load reports
		    	// 0 rows.
		    	numberOfRowInserted = this.loaderFile.getTotalNumberOfRows();
    		} 
    		catch (DataAccessException e) {
    
    			logger.error("Caught data access exception when trying to load data in directory [" + targetPath + "], renaming the directory to [" + LoaderFile.getErrorFilePath(targetPath) + "]", e);
    			// The error counter goes up only when the rename to the error path succeeds.
    			if (this.loaderFile.renamePathForError(targetPath)) {
				
				msgTypeStats.updateNumberOfLoaderStagingDirMovedToError();
    		    }
    		    return;
    		}
    		finally {
    	    	
    			// This runs in finally, so failed loads also count every command. For example,
    			// three commands whose load throws report 3 runs and 0 rows.
    			numberOfLoaderRuns = loaderCommands.size();
    			endDB = System.currentTimeMillis();
    		}
    
    		// When files are not kept, the running directory is deleted. If deletion fails, it is
    		// renamed to the processed path instead, and only a warning is logged.
    		if (!saveLoaderFiles) {

    			try {
    		    
					FileSystemUtil.deleteDirectory(targetPath, true);
					msgTypeStats.updateNumberOfLoaderStagingDirRemoved();
				} catch (IOException e) {
				    
				    // rename directory
				    String processedPath = this.loaderFile.getProcessedFilePath();
				    logger.warn("Problem deleting directory [" + targetPath + "] at the end of external, renaming the directory to [" + processedPath + "].", e);
				    if (!FileSystemUtil.renameDirectory(targetPath, processedPath)) {
					logger.warn("When executing the loader command, problem renaming directory [" + targetPath + "] to [" + processedPath + "].");
				    }
				}
		    }
		    else {
		    	
		    	// rename directory
		    	String processedPath = this.loaderFile.getProcessedFilePath();
		    	logger.debug("interact.services.loader.saveLoaderFiles is set to true, data files will not be removed at the end of external, renaming the directory to [" + processedPath + "].");
		    	if (!FileSystemUtil.renameDirectory(targetPath, processedPath)) {

		    		logger.warn("When executing the loader command, problem renaming directory [" + targetPath + "] to [" + processedPath + "].");
		    	}
		    }
		}
		finally {

		    // The first value is the whole run time, including renames and deletion. The second
		    // covers only the loadData call.
		    this.msgTypeStats.updateDBLoaderStats(System.currentTimeMillis() - start, endDB - startDB, numberOfLoaderRuns, numberOfRowInserted );
		}
	}
}
