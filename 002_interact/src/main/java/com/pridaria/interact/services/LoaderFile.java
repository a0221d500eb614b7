package com.pridaria.interact.services;

import com.pridaria.interact.logging.InteractLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a generic directory structure for storing staging files for any kind of
 * external bulk loader functionality.  May contain multiple data
 * files underneath.  Also, contains all of the commands needed to be generated in order
 * to insert the data located in the underlying files.
 * Once created,
 * the writer can call methods on this object to add additional data files.
 * 
 */
public class LoaderFile implements IConsumableMessageData {
	//These constants are used to direct what phase/stage this directory is in
	public static final String CACHE = ".caching";
	/**
	 * A directory's state is its base path plus one of these suffixes; renaming between them moves
	 * it through the load stages.
	 */
	public static final String READY = ".waiting";
	public static final String RUN = ".running";
	public static final String PROCESSED = ".processed";
	public static final String ERROR = ".error";
	public static final String ATTN = ".attention"; 
	public static final String RERUN = ".rerun";
	public static final String CONTROLFILE = ".controlfile";
	public static final String METADATA = ".metadata";

	private InteractLogger logger = InteractLogger.getLogger(getClass());
	//The current full path of the bulk load directory.
	private String filePath;
	//The data files housed by this base container.
	private List<DataFile> dataFiles = new LinkedList<DataFile>();
	//The loader commands needed in order to make a call.
	private final List<LoaderCommand> loaderCommands = new LinkedList<LoaderCommand>();
	
	/**
	 * Constructor initializes this bulk loader file with no data
	 * associated with any underlying data files.
	 * @param filePath
	 * @param existingAction	Suffix that is stripped from the file path if present.
	 */
	public LoaderFile(String filePath, String existingAction) {
		// Stripping the suffix lets state paths be rebuilt, e.g. "x.waiting" becomes base "x" and
		// then "x.running".
		if (filePath.endsWith(existingAction)) {
			// clean out the action from the current path
			this.filePath = filePath.substring(0, filePath.length() - existingAction.length());
		}
		else {
			this.filePath = filePath;
		}
	}
	
	/**
	 * Constructor initializes this bulk loader file with no data
	 * associated with any underlying data files.
	 * @param filePath			File path
	 * @throws IOException
	 */
	public LoaderFile(String filePath) throws IOException {
		// New data is written under the caching path; the base path itself is never created here.
		this.filePath = filePath;
		
		//initializes the base loader directory by creating a directory
		FileSystemUtil.createNewDirectory(getCacheFilePath(), false);
	}
	
	/**
	 * Returns file path to this object.
	 * @return		File path
	 */
	public String getFilePath() {
		return this.filePath;
	}
	
	/**
	 * Returns the directory path to be used by the cache for holding currently
	 * open channels for writing to data files underneath.
	 */
	public String getCacheFilePath() {
		return this.filePath + CACHE;
	}
	
	/**
	 * Returns the ready path of the directory, which marks the directory as
	 * finished by the data writer so the appropriate loader can pick up the
	 * data for processing.
	 * @return		String directory path
	 */
	public String getReadyFilePath() {
		return this.filePath + READY;
	}
	
	/**
	 * Returns the run path of the directory, which marks the directory as
	 * currently being actively loaded by the appropriate loader.
	 * @return		String directory path
	 */
	public String getRunningFilePath() {
		return this.filePath + RUN;
	}
	
	/**
	 * Returns the rerun path of the directory, which marks the directory as
	 * to be loaded again.
	 * @return		String directory path
	 */
	public String getRerunFilePath() {
		return this.filePath + RERUN;
	}
	
	/**
	 * Returns the path of the directory marked as processed.
	 * @return		String directory path.
	 */
	public String getProcessedFilePath() {
		return this.filePath + PROCESSED;
	}
	
	/**
	 * Returns the path of the directory marked as an error, denoting that 
	 * a problem occurred during the loader's run.
	 * @param directoryPath		String of the original directory path.
	 * @return		String of the directory's error path.
	 */
	public static String getErrorFilePath(String directoryPath) {
		return directoryPath + ERROR;
	}
	
	/**
	 * Marks file as needing attention because an error occurred earlier when
	 * trying to create the data files in the staging directory.
	 * @param directoryPath		String of the original directory path.
	 * @return		String of the original directory path + attention.
	 */
	public static String getAttentionFilePath(String directoryPath) {
		return directoryPath + ATTN;
	}
	
	/**
	 * Fetches a collection of DataFile objects that underlie this
	 * particular loader object.
	 * @return		Collection of DataFile objects.
	 */
	public List<DataFile> getDataFiles() {
		return this.dataFiles;
	}
	
	/**
	 * Takes the passed in path and renames that path and it's contents as 
	 * errored.
	 * @param directoryPath		String of the directory path.
	 * @return		True if rename is successful, else false.
	 */
	public boolean renamePathForError(String directoryPath) {
		// Uses the given path, not this object's path, so it can mark any stage directory as
		// error.
		if (! FileSystemUtil.renameDirectory(directoryPath, getErrorFilePath(directoryPath))) {
			this.logger.error("Problem renaming directory from [" + directoryPath + "] to [" + getErrorFilePath(directoryPath) + "]");
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Fetches a list of file names for data files underneath this loader file.  
	 * @return		List of data file names.
	 */
	public List<String> getFileNames() {
		List<String> fileNames = new ArrayList<String>(this.dataFiles.size());
		for (DataFile dataFile : this.dataFiles) {
			fileNames.add(dataFile.getFileName());
		}
		
		return fileNames;
	}

	/**
	 * Adds a data file located at an existing path to this holding container.
	 * @param fileName		Name of file to add as a new data file.
	 * @param existingFullPath			Existing path of the data file.
	 * @return		The added data file.
	 * @throws IOException 
	 */
	public DataFile addDataFile(String fileName, String existingFullPath) throws IOException {
		// The existing-file form refers to data already on disk, as when recovering a directory.
		DataFile dataFile = new DataFile(existingFullPath, fileName, true);
		this.dataFiles.add(dataFile);
		
		return dataFile;
	}
	
	/**
	 * Adds a new data file in the cache directory to this holding container.
	 * @param fileName		Name of file to add as a new data file.
	 * @return		The added data file.
	 * @throws IOException 
	 */
	public DataFile addDataFile(String fileName) throws IOException {
		// New files always go under the caching directory.
		DataFile dataFile = new DataFile(getCacheFilePath(), fileName, false);
		this.dataFiles.add(dataFile);
		
		return dataFile;
	}
	
	/**
	 * Loops through data files within the loader and closes each channel
	 * so the loader can be moved on to the loading phase.
	 * @throws IOException
	 */
	public void closeAllChannels() throws IOException {
		for(DataFile dataFile : this.dataFiles) {
			dataFile.closeChannel();
		}
	}
	
	/**
	 * Adds a loader command object that is used for performing this loader's operation.
	 * @param loaderCommand		Loader command object for this loader operation.
	 */
	public void addLoaderCommand(LoaderCommand loaderCommand) {
		this.loaderCommands.add(loaderCommand);
	}
	
	/**
	 * Fetches a list of loader commands.
	 * @return		List of loader commands.
	 */
	public List<LoaderCommand> getLoaderCommands() {
		// Returns the live list, so callers' changes affect this loader.
		return this.loaderCommands;
	}

	/**
	 * Not used by loader file.  Returns null.
	 */
	public Object getExtraData() {
		return null;
	}

	/**
	 * Not used by loader file.  Does nothing.
	 */
	public void setExtraData(Object extra) {
	}
	
	/**
	 * Returns a count of the total number of records underneath the consumable loader.
	 * @return		Total number of rows housed underneath the loader.
	 */
	public int getMessageCount() {
		// Counts rows, not messages, so the count fits the IConsumableMessageData contract.
		return this.getTotalNumberOfRows();
	}
	
	/**
	 * Returns a count of the total number of records underneath the consumable loader.
	 * Loops over all the underlying data files and sums the number
	 * of rows stored in each data file.
	 * @return		Total number of rows housed underneath the loader.
	 */
	public int getTotalNumberOfRows() {
		// An int sum; counts above Integer.MAX_VALUE would wrap.
		int numberOfRows = 0;
		for(DataFile dataFile : this.dataFiles) {
			numberOfRows += dataFile.getNumberOfRows();
		}
		
		return numberOfRows;
	}
}
