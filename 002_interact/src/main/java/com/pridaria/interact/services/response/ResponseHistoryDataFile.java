/*
 * History data file whose factory hook supplies response loaders, each of which adds a response
 * history staging file.
 */
package com.pridaria.interact.services.response;

import com.pridaria.interact.services.HistoryDataFile;

import java.io.IOException;

public class ResponseHistoryDataFile extends HistoryDataFile {

	/**
	 * CTOR
	 */
	public ResponseHistoryDataFile() {
		super();
	}

	@Override
	protected ResponseLoaderFile createLoaderFile(
			String fileDir, String audienceLevel) throws IOException {
		
		// Uses the two-argument loader constructor, so no type is passed.
		return new ResponseLoaderFile(fileDir, audienceLevel);
	}
}
