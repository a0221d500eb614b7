package com.pridaria.interact.services;

import com.unica.campaign.core.exceptions.checked.SystemException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

/**
 * The data file for messages.
 * The messages are written to loader files, one per audience level.
 */
public class HistoryDataFile extends BaseDataFile {
	
	/**
	 * Map the audience level to the corresponding HistoryLoaderFile.
	 */
	private Map<String, IConsumableMessageData> dataFileMap;		
	
	/**
	 * Store the message data to the data file of its audience level.
	 * 
	 * @param msgData The data need to be written to the flat files.
	 * @param key The key for the data (message id). 
	 * @throws SystemException When the data cannot be flatten/transformed into an object.
	 * @throws IOException When the file specified cannot be opened (e.g. no permission, out of disk space).
	 */
	@Override
	protected void addToDataCache(IConsumableMessageData msgData, Object key) throws IOException, SystemException {
		// Lower-cased here so the key matches the one used to create and store the loader file for
		// that level.
		String audienceLevel = ((IConsumableHistoryMessageData)msgData).getAudienceId().getAudienceLevel().toLowerCase();
		loaderService.writeLoaderData(msgData, key, getDataFile(audienceLevel));
	}

	/**
	 * Create an empty map for the flat files.
	 */
	@Override
	protected void createNewCache() throws SystemException {
		dataFileMap = new Hashtable<String, IConsumableMessageData>();
	}	

	/**
	 * Get all the data files, one per audience level.
	 * 
	 * @return A collection of the data files, or an empty collection if none were created.
	 */
	@Override
	protected Collection<IConsumableMessageData> getDataFiles() {
		if(dataFileMap == null){
			return Collections.emptyList();
		}

		// A live view of the map values, not a copy.
		Collection<IConsumableMessageData> dataFiles = dataFileMap.values();
		return dataFiles;
	}
	
	// Creates the loader file for the given audience level; subclasses may
	//     override this to supply their own loader file type
	protected HistoryLoaderFile createLoaderFile(String fileDir, String audienceLevel) throws IOException {
		return new HistoryLoaderFile(fileDir, audienceLevel);
	}
	
	// If this is the first message seen with this audience level, then create a loader file
	//     for the given audience level type
	private synchronized LoaderFile getDataFile(String audienceLevel) throws IOException {
		// The map is declared with IConsumableMessageData values but holds LoaderFile instances,
		// as the put below shows, hence the cast.
		LoaderFile dataFile = (LoaderFile)dataFileMap.get(audienceLevel);
		if (dataFile == null) {
			String fileDir = dataDirectory + FileSystemUtil.DEFAULT_FILE_SEPARATOR + createUniqueSubDirName(audienceLevel);
			if (logger.isDebugEnabled()) {
				logger.debug("Creating new base work directory: " + fileDir);
			}
			dataFile = createLoaderFile(fileDir, audienceLevel);
			// Counted once per new staging directory, not once per message.
			msgTypeStats.updateNumberOfLoaderStagingDirCreated();
			// Put the new LoaderFile in the map to be tracked for this session
			dataFileMap.put(audienceLevel, dataFile);
		}
		return dataFile;
	}
	
}
