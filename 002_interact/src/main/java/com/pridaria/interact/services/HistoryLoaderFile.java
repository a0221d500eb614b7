package com.pridaria.interact.services;

import java.io.IOException;

/**
 * An extension to LoaderFile for use by history services, keyed by audience level
 */
public class HistoryLoaderFile extends LoaderFile {

    private String audienceLevel;

    /**
     * Strips the action suffix from baseDir and creates no directory, for reopening an existing
     * staging directory.
     */
    protected HistoryLoaderFile(String baseDir, String audienceLevel, String action) throws IOException {
        super(baseDir, action);
        this.audienceLevel = audienceLevel;
    }

    public HistoryLoaderFile(String baseDir, String audienceLevel) throws IOException {
        // Creates the caching directory for a new staging area.
        super(baseDir);
        this.audienceLevel = audienceLevel;
    }

    public String getAudienceLevel() {
        return audienceLevel;
    }

    /**
     * Returns the history service specific control file name
     */
    public String getControlFileName(String contactHistoryTableName) {
        // Lower-cased level keeps file names consistent with the lower-cased cache keys.
        return getAudienceLevel().toLowerCase() + "." + contactHistoryTableName + LoaderFile.CONTROLFILE;
    }

    /**
     * Returns the history service specific metadata file path
     */
    public String getMetadataFileFullPath(String dataDirPath) {
        return dataDirPath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + getAudienceLevel().toLowerCase() + LoaderFile.METADATA;
    }
}
