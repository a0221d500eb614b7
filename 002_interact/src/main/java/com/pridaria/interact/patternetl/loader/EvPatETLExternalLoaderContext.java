/*
 * Holds the shared batching state for the external loader: the staging directory, the current
 * batch number, the count of lines written to it and the open EvPatETLExternalLoaderFile.
 * initialize must run before the first getLoader call, since new batch files are placed under
 * stagingDirectory. Tasks call getLoader to write, addNumberOfPatStItemsToInsert to count lines,
 * and incrementBatch to rotate to a new file set or to finish.
 */
package com.pridaria.interact.patternetl.loader;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.app.conf.ConfigurationManager;
import com.pridaria.interact.patternetl.dao.config.JobConfiguration;
import com.pridaria.interact.patternetl.exception.MigrationDAOException;
import com.pridaria.interact.services.FileSystemUtil;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Calendar;

public class EvPatETLExternalLoaderContext extends EvPatETLDataLoaderContext {

	/**
	 * This is 0 before any batch is opened, then 1, 2 and so on, one per batch. After the last
	 * batch it is -1, which stops getLoader from opening another.
	 */
	protected int currentBatch = 0;
	/**
	 * Lines written to the current batch, reset to 0 whenever a new batch opens.
	 */
	protected int insertEvPatStateItemsCounter = 0;
	protected TableInfo tableInfo = null;
	protected EvPatETLExternalLoaderFile loaderFile = null;

	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());
	// The staging directory for holding application csv files to be used for
	// batched bulk sending
	protected String stagingDirectory = null;

	private static final String stagingDirFormatSep = "_";

	@Override
	public void initialize() throws SQLException, SystemException, MigrationDAOException {
		logger.debug("Initializing EvPatETLExternalLoaderContext context");
		// Only the first call creates the directory, so repeated calls reuse one timestamped
		// folder.
		if (stagingDirectory == null)
			stagingDirectory = createStagingDir(ConfigurationManager.getCurrentConfiguration().getJobConfiguration());

		if (tableInfo == null) {
			// tableInfo is not initialized here
		}
	}

	/**
	 * @return the stagingDirectory
	 */
	public String getStagingDirectory() {
		return stagingDirectory;
	}

	public TableInfo getTableInfo() {
		return tableInfo;
	}

	public int addNumberOfPatStItemsToInsert(int count) {
		// Returns the new running total, which the task compares with its 500-line limit.
		return (insertEvPatStateItemsCounter += count);
	}

	public void incrementBatch(boolean lastBatch) throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Before Incrementing batch. Current batch is:" + currentBatch);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Creating external loader for batch:" + currentBatch);
		}
		// This does not close the previous loader file; the task closes its channels before
		// calling here.
		if (!lastBatch) {
			currentBatch++;
			insertEvPatStateItemsCounter = 0;
			// Batch n files go to stagingDirectory/Batch n. Loader settings and the target
			// connection are read from the current configuration on each rotation.
			loaderFile = new EvPatETLExternalLoaderFile(this.stagingDirectory, ConfigurationManager.getCurrentConfiguration()
					.getJobConfiguration().getLoaderConfig(), this.tableInfo, currentBatch, ConfigurationManager.getCurrentConfiguration()
					.getTargetConnectionData());
		} else { // Last Batch
			currentBatch = -1;
			loaderFile = null;
		}

	}

	public EvPatETLExternalLoaderFile getLoader() {
		// Opens the first batch lazily. After the last batch this returns null, and a failed open
		// throws an IllegalStateException carrying the cause.
		if (loaderFile == null && currentBatch != -1)
			try {
				this.incrementBatch(false);
			} catch (IOException e) {
				logger.debug("EvPatETLExternalLoaderFile: error occured while incrementing batch");
				throw new IllegalStateException("EvPatETLExternalLoaderFile: error occured while incrementing batch", e);
			}
		return loaderFile;
	}

	private static String createStagingDir(JobConfiguration conf) throws SystemException {
		Calendar now = Calendar.getInstance();
		// The name is day_month_year__hour_minute_second, unpadded, with a doubled separator
		// before the hour. Calendar.MONTH is zero-based, so January is written as 0.
		String dirFormat = new StringBuilder().append(now.get(Calendar.DAY_OF_MONTH)).append(stagingDirFormatSep)
				.append(now.get(Calendar.MONTH)).append(stagingDirFormatSep).append(now.get(Calendar.YEAR)).append(stagingDirFormatSep)
				.append(stagingDirFormatSep).append(now.get(Calendar.HOUR_OF_DAY)).append(stagingDirFormatSep)
				.append(now.get(Calendar.MINUTE)).append(stagingDirFormatSep).append(now.get(Calendar.SECOND)).toString();
		String stagingDirName = conf.getLoaderConfig().getLoaderStagingDirectory() + FileSystemUtil.DEFAULT_FILE_SEPARATOR + dirFormat;

		try {
			FileSystemUtil.createNewDirectory(stagingDirName, true);
		} catch (IOException e) {
			// Wraps the failure under ERROR_CREATE_DIRECTORY, together with the directory name and
			// the cause's message.
			throw new SystemException(InteractErrorCode.ERROR_CREATE_DIRECTORY, new Serializable[] { stagingDirName, e.getMessage() }, e);
		}
		return stagingDirName;
	}

	@Override
	public void cleanup() throws SQLException, SystemException {

	}

}
