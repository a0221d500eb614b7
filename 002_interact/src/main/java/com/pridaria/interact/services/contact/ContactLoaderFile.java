/*
 * Sets up the loader files for contact history: each constructor registers a staging file and an
 * offer attribute file with the base class. The message count is taken from the staging file's row
 * count. The three-argument constructor passes filePath to addDataFile, while the two-argument one
 * leaves the location to the base class.
 */
package com.pridaria.interact.services.contact;

import com.pridaria.interact.services.DataFile;
import com.pridaria.interact.services.HistoryLoaderFile;

import java.io.IOException;

/**
 * This is the extended class from HistoryLoaderFile. It creates all the loader files that
 * are required for contact history data.
 *
 */
public class ContactLoaderFile extends HistoryLoaderFile {
	private static final String chStagingFileName = "CH_Staging.data";
	private static final String chOfferAttribFileName = "CH_OfferAttrib.data";

	private DataFile chStagingFile;
	private DataFile chOfferAttribFile;

	public ContactLoaderFile(String filePath, String audienceLevel, String type) throws IOException {
		super(filePath, audienceLevel, type);

		chStagingFile = addDataFile(chStagingFileName, filePath);
		chOfferAttribFile = addDataFile(chOfferAttribFileName, filePath);
	}

	public ContactLoaderFile(String filePath, String audienceLevel) throws IOException {
		super(filePath, audienceLevel);

		chStagingFile = addDataFile(chStagingFileName);
		chOfferAttribFile = addDataFile(chOfferAttribFileName);
	}

	public DataFile getChStagingFile() {
		return chStagingFile;
	}

	public DataFile getChOfferAttribFile() {
		return chOfferAttribFile;
	}

	@Override
	public int getMessageCount() {
		// Only staging rows are counted; rows in the offer attribute file don't affect the message
		// count.
		return getChStagingFile().getNumberOfRows();
	}
}
