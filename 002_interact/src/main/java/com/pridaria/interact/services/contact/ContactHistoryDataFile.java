package com.pridaria.interact.services.contact;

import com.pridaria.interact.services.HistoryDataFile;

import java.io.IOException;

/**
 * A data cache implementation backed by contact history loader files.
 *
 */
public class ContactHistoryDataFile extends HistoryDataFile {

    /**
     * Plugs contact-specific loader files into the generic history data file cache.
     */
    @Override
    protected ContactLoaderFile createLoaderFile(String fileDir, String audienceLevel) throws IOException {
        return new ContactLoaderFile(fileDir, audienceLevel);
    }
}
