package com.pridaria.interact.services.response;

import com.pridaria.interact.services.DataFile;
import com.pridaria.interact.services.HistoryLoaderFile;

import java.io.IOException;

/**
 * Loader file that registers its staging data file on construction. The two constructors differ
 * only in whether the file path is passed to addDataFile.
 */
public class ResponseLoaderFile extends HistoryLoaderFile {
	
	/**
	 * CTOR
	 * @param filePath
	 * @throws IOException
	 */
	public ResponseLoaderFile(String filePath, 
			String audienceLevel, 
			String type) throws IOException {
		super(filePath, audienceLevel, type);

		// The staging file must be added in the constructor because writeLoaderData and
		// createLoaderCommandInfo read it without a null check.
		this.rhStagingFile = this.addDataFile(rhStagingFileName, filePath);
	}

	/**
	 * CTOR
	 * @param filePath
	 * @throws IOException
	 */
	public ResponseLoaderFile(String filePath, 
			String audienceLevel) throws IOException {
		super(filePath, audienceLevel);

		this.rhStagingFile = this.addDataFile(rhStagingFileName);
	}

	/**
	 * @return Returns the response history staging file.
	 */
	public DataFile getRhStagingFile() {
		return rhStagingFile;
	}

	/**
	 * The response history staging data file
	 */
	private DataFile rhStagingFile;
	
	/**
	 * The response history staging file name
	 */
	private static final String rhStagingFileName = "RH_Staging.data";
}
