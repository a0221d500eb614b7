/*
 * Turns history message data into delimited rows of staging files and bulk-loads those files
 * through an external loader, one audience level at a time. For each lowercased audience level it
 * caches an executor and a LoaderCommandInfo that holds the staging table description. The first
 * writeLoaderFile call for a level resolves the table from message data and records the audience
 * ID column names in a metadata properties file. uploadFile and reprocessJob have no message data,
 * so they rebuild the table lookup from that file. Subclasses supply the message-data wrapper, the
 * control file writer and the loader-file rebuild, and rows follow the column order from
 * getLoaderFields, which the control file shares.
 */
package com.pridaria.interact.services;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.bean.DataSourceConfigWithLoader;
import com.pridaria.interact.dao.ILoaderDAO;
import com.pridaria.interact.dao.jdbc.ColumnInfo;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DefaultLocale;
import com.pridaria.interact.runtime.QueryUtil;
import com.pridaria.interact.services.externalLoader.LoaderCommandInfo;
import com.pridaria.interact.services.jmx.HistoryDBLoaderStatsBean;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * Base service for history data based external loaders
 */
public abstract class HistoryExternalLoaderService extends BaseExternalLoaderService {
    /**
     * Executors keyed by lowercased audience level, created lazily in getLoaderService.
     */
    private Map<String, ExecutorService> loaderServiceMap;
    /**
     * LoaderCommandInfo per lowercased audience level; once an entry exists, getLoaderCommand
     * reuses its TableInfo without reading the database or the metadata file again.
     */
    private Map<String, LoaderCommandInfo> loaderCommandMap;

    /**
     * Wraps an audience ID rebuilt from the metadata file into message data that the DAO can
     * resolve to a staging table.
     */
    protected abstract IConsumableMessageData createConsumableMessageData(AudienceId audienceId);
    /**
     * Writes the control file for a loader directory; getLoaderCommand passes the ready path as
     * the file name argument.
     */
    protected abstract void createLoaderCommandInfo(TableInfo tableInfo, LoaderFile loaderFile,
                                                    String originalFileName) throws IOException;
    /**
     * Rebuilds a loader file from a leftover directory for reprocessJob; any exception it throws
     * sends that directory to attention.
     */
    protected abstract LoaderFile createLoaderFile(String origFilePath, String audienceLevel,
                                                   String type) throws IOException;

    /**
     * Property key in the metadata file whose value is the comma-joined list of audience ID column
     * names.
     */
    private static final String METADATA_AUDIENCE_COMPONENT_NAMES = "AUDIENCE_COMPONENT_NAMES";
    private static final String METADATA_DELIMETER = ",";

    protected HistoryExternalLoaderService(DataSourceConfigWithLoader config, String serviceName, ILoaderDAO loaderDAO) {
        super(config, serviceName, loaderDAO);

        //Initialize the loader thread pool and command infomation map
        this.loaderServiceMap = new Hashtable<>();
        // Both maps start empty and are filled per audience level on first use.
        this.loaderCommandMap = new Hashtable<>();
    }

    /**
     * Converts to lower case
     */
    protected String getInternalCaseInsensitiveString(String input) {
        // Null passes through as null; both column names and audience component names go through
        // this, so they compare equal regardless of case.
        return input == null ? null : input.toLowerCase();
    }

    /**
     * Retrieve the loader service
     */
    protected synchronized ExecutorService getLoaderService(String audienceLevel) {
        // Keys are lowercased, so "Customer" and "customer" share one executor, and the
        // synchronized method stops two callers from creating two executors for the same level.
        ExecutorService loaderService = this.loaderServiceMap.get(audienceLevel.toLowerCase());

        if (loaderService == null) {
            loaderService = createService("Database Loader - " + audienceLevel);
            this.loaderServiceMap.put(audienceLevel.toLowerCase(), loaderService);
        }

        return loaderService;
    }

    /**
     * Retrieve the loader command data
     * @return LoaderCommandInfo
     */
    protected synchronized LoaderCommandInfo getLoaderCommand(String audienceLevel, IConsumableMessageData msgData,
                                                              HistoryLoaderFile loaderFile,
                                                              boolean createControlFile)
            throws IOException, SystemException {
        // A cached entry skips the whole lookup, so only the first call per level resolves the
        // table and, when message data is given, writes the metadata file.
        LoaderCommandInfo loaderCommandInfo = this.loaderCommandMap.get(audienceLevel.toLowerCase());
        TableInfo tableInfo = null;

        if (loaderCommandInfo == null) {
            // Without message data (upload and recovery), the audience ID column names come from
            // the metadata file; if none are recorded there, the level fails with
            // CANNOT_FIND_AUDIENCE_ID_COMPDEF.
            if (msgData == null) {
                //No message data, read the audience ID components from the metadata file
                String metadataFullPath = loaderFile.getMetadataFileFullPath(this.dataDirectory);
                String audienceIdComponentNames = getPropertyFromMetadataFile(metadataFullPath,
                        METADATA_AUDIENCE_COMPONENT_NAMES);

                if (StringUtil.isBlank(audienceIdComponentNames)) {
                    throw new SystemException(InteractErrorCode.CANNOT_FIND_AUDIENCE_ID_COMPDEF,
                            new Serializable[]{audienceLevel});
                }

                AudienceId audienceId = new AudienceId(audienceLevel);
                audienceId.addComponentNames(getListFromDelimitedValue(audienceIdComponentNames, METADATA_DELIMETER));

                tableInfo = this.loaderDAO.getTableInfo(this.dataSourceConfig,
                        createConsumableMessageData(audienceId));
            }
            else {
                tableInfo = this.loaderDAO.getTableInfo(this.dataSourceConfig, msgData);
            }

            // A null table is reported with the data source and level, and nothing is cached, so
            // the next call for that level tries again.
            if (tableInfo == null) {
                throw new SystemException(InteractErrorCode.CANNOT_FIND_CH_STAGING_TABLE_DEF,
                        new Serializable[]{this.dataSourceConfig.getDataSourceName(), audienceLevel});
            }

            // The metadata file is written only on the message-data path, and only once per level
            // per service instance, because the entry is cached right after.
            if (msgData != null) {
                //Create the meta data property file
                String metadataFullPath = loaderFile.getMetadataFileFullPath(this.dataDirectory);

                if (logger.isDebugEnabled()) {
                    logger.debug("Creating metadata file [" + metadataFullPath + "] for Audience Level: " + audienceLevel);
                }

                Properties properties = new Properties();

                Set<ColumnInfo> columnInfoSet = tableInfo.getAudienceIDCols();
                StringBuilder strBuilder = new StringBuilder();

                for (ColumnInfo columnInfo: columnInfoSet) {
                    strBuilder.append(columnInfo.getColumnName()).append(METADATA_DELIMETER);
                }

                // Drops the trailing delimiter: columns a and b first give "a,b," and then "a,b".
                if (strBuilder.length() > 0) {
                    //Delete the last one
                    strBuilder.delete(strBuilder.length() - METADATA_DELIMETER.length(), strBuilder.length());
                }

                properties.put(METADATA_AUDIENCE_COMPONENT_NAMES, strBuilder.toString());

                // Overwrites any existing metadata file at that path; try-with-resources closes
                // the stream even if store fails.
                try (FileOutputStream outputStream = new FileOutputStream(metadataFullPath)) {
                    properties.store(outputStream, "Property File to store loader related metadata");
                }
            }

            // Cached only after the table lookup and the metadata write both succeed, so a failure
            // leaves the level uncached.
            loaderCommandInfo = createLoaderCommandInfo(tableInfo);
            
            //Store the mapping for next retrieve
            this.loaderCommandMap.put(audienceLevel.toLowerCase(), loaderCommandInfo);
        }

        // The control file is written on every call that asks for it, even when the command info
        // came from the cache; uploadFile asks for it and writeLoaderFile does not.
        if (createControlFile) {
            //Create the control file for this loader
            createLoaderCommandInfo(loaderCommandInfo.getTableInfo(), loaderFile, loaderFile.getReadyFilePath());
        }

        return loaderCommandInfo;
    }

    private LoaderCommandInfo createLoaderCommandInfo(TableInfo tableInfo) throws IOException {
        return new LoaderCommandInfo(tableInfo);
    }

    /**
     * Creates a job and upload the given file
     */
    @Override
    public void uploadFile(LoaderFile loaderFile) throws IOException, SystemException {
        // The audience level and the metadata path both come from the HistoryLoaderFile, so the
        // loader file must be one.
        HistoryLoaderFile historyLoaderFile = (HistoryLoaderFile)loaderFile;
        String audienceLevel = historyLoaderFile.getAudienceLevel().toLowerCase();
        // Null message data means the first upload for a level reads the metadata file, and true
        // writes the control file before the load runs.
        LoaderCommandInfo loaderCommandInfo = getLoaderCommand(audienceLevel, null, historyLoaderFile, true);

        // The job gets its own list, so commands added to the loader file afterwards do not reach
        // it.
        List<LoaderCommand> loaderCommands = new LinkedList<>();
        loaderCommands.addAll(loaderFile.getLoaderCommands());

        if (logger.isDebugEnabled()) {
            logger.debug("Executing upload (base directory=" + loaderFile.getFilePath() + ").");
        }

        // Loads into the table named by the cached TableInfo, passing this service's stats and its
        // saveLoaderFiles setting.
        BaseExternalLoader job = new BaseExternalLoader(this.dataSourceConfig, loaderCommandInfo.getTableInfo()
                .getTableName(),
                loaderCommands, loaderFile, this.loaderDAO, this.msgTypeStats, this.saveLoaderFiles);

        // The job is run by a direct call here, not submitted to an executor from
        // getLoaderService.
        job.run();
    }

    /**
     * Append the data to the proper staging file taking care of DB dependencies
     */
    protected void writeLoaderFile(IConsumableMessageData msgData, LoaderFile loaderFile, IAudienceID audienceID,
                                   Map<String, String> systemDefinedFields, Map<String, Object> userDefinedVars,
                                   Map<String, Object> actualValuesUsed, DataFile dataFile)
                throws IOException, SystemException {
        //Fetch the right columns and its values to be appended to the current staging table
        boolean isSqlServer = this.dataSourceConfig.getDbType().equals("SQLServer");
        // Lowercased to match the map keys; msgData must be history message data for this cast.
        String audienceLevel = ((IConsumableHistoryMessageData)msgData).getAudienceId().getAudienceLevel().toLowerCase();

        long ts1 = System.nanoTime();
        // Passing the message data lets the first call for a level resolve the table from it and
        // write the metadata file; no control file is created while rows are appended.
        TableInfo tableInfo = getLoaderCommand(audienceLevel, msgData, (HistoryLoaderFile)loaderFile, false).getTableInfo();
        long ts2 = System.nanoTime();
        // Elapsed nanoseconds divided by 1000 gives microseconds, so 2,500,000 ns is logged as
        // 2500.
        HistoryDBLoaderStatsBean.getInstance().logMetrics("History.getLoaderCommand", MonitoringStatElementType.CounterAndExecTime, (ts2-ts1)/1000);

        StringBuilder buffer = new StringBuilder();
        // Copied into a list so SQL Server can re-sort it; other databases keep the
        // getLoaderFields order of system, then user-defined, then audience ID columns.
        List<Column> columnList = new ArrayList<>(getLoaderFields(tableInfo, systemDefinedFields.keySet().toArray(new String[0])));
		
        //SQL Server specific - Sort the Columns based on the Column Ordinal Positions as specified in the user table.
		// Needed only for SQL Server to avoid the ColumnID getting messed
        // (e.g. typically which happens only when the target table has an Identity Column) while bulk copying the data
        if (isSqlServer) {
            Collections.sort(columnList, new Comparator <Column>() {
            @Override
            public int compare(Column o1, Column o2) {
                // Ascending by ordinal position, so columns with ordinals 3, 1, 2 are written in
                // the order 1, 2, 3.
                return  o1.getOrdinalPosition() - o2.getOrdinalPosition();
                }
            });
        }

        // Lowercased so the component names match the lowercased column names checked below.
        Set<String> audienceComponents = new HashSet<>(audienceID.getComponentNames().size());
        for(String audienceCom : audienceID.getComponentNames()){
            audienceComponents.add(getInternalCaseInsensitiveString(audienceCom));
        }

        //Add value to the buffer
        boolean isFirstField = true;
        // Each column yields exactly one field, left empty when its value is null, so every row
        // has the same delimiter positions; the checks run in order: system field, then audience
        // component, then user-defined.
        for (Column col : columnList) {

            //Column names are normalized to lower case for case insensitive lookup
            String colName = getInternalCaseInsensitiveString(col.getName());

            // System fields take precedence, and their map keys must be lowercase to match
            // colName.
            if (systemDefinedFields.containsKey(colName)) {
                if(isFirstField) {
                    isFirstField = false;
                } else {
                    // Every field kind tracks isFirstField, so only fields after the first emit
                    // a leading delimiter.
                    buffer.append(this.delimiterForAppend);
                }
                buffer.append(systemDefinedFields.get(colName));
            }
            else if (audienceComponents.contains(colName)) {
                //append the audience ID field
                if (isFirstField) {
                    isFirstField = false;
                } else {
                    buffer.append(this.delimiterForAppend);
                }

                Object val = audienceID.getComponentValue(colName);
                if (val == null) {
                    // A null component leaves an empty field; its delimiter has already been
                    // written.
                    continue;
                }

                if (val instanceof Long) {
                    buffer.append((Long) val);
                } else if (val instanceof Double) {
                    String strVal = String.valueOf((Double) val);

                    // With loaderUserLocaleDP set, the '.' from String.valueOf is swapped for the
                    // locale's decimal separator, so 12.5 becomes "12,5" under a comma locale.
                    if (this.loaderUserLocaleDP) {
                        buffer.append(strVal.replace('.', (new DecimalFormatSymbols (DefaultLocale.getInstance().getLocale())).getDecimalSeparator()));
                    } else {
                        buffer.append(strVal);
                    }
                } else if (val instanceof Date) {
                    buffer.append(getDateString((Date) val));
                } else {
                    buffer.append(val.toString());
                }
            }
            else {
                //Then may be it's user defined field
                if (isFirstField) {
                    isFirstField = false;
                } else {
                    buffer.append(this.delimiterForAppend);
                }

                // User-defined values are checked first; actual values are the fallback, looked up
                // by the upper-cased name.
                Object val = userDefinedVars.get(colName);
                if (val == null && actualValuesUsed != null) {
                    //The actual values map is keyed by upper case names
                    val = actualValuesUsed.get(colName.toUpperCase());
                }

                int columnType = col.getDataType();
                if (val == null) {
                    continue;
                }

                // Numbers go in only for numeric columns and are written as doubles, so an integer
                // 7 becomes "7.0".
                if (val instanceof Number && QueryUtil.isNumericDbType(columnType)) {
                    String strVal = String.valueOf(((Number) val).doubleValue());

                    if (this.loaderUserLocaleDP) {
                        buffer.append(strVal.replace('.', (new DecimalFormatSymbols (DefaultLocale.getInstance().getLocale())).getDecimalSeparator()));
                    } else {
                        buffer.append(strVal);
                    }

                } else if (val instanceof Date && QueryUtil.isDateDbType(columnType)) {
                    buffer.append(getDateString((Date) val));
                } else if (QueryUtil.isStringDbType(columnType)) {
                    // Any other value goes in as text only for string columns; when no branch
                    // matches, such as a string meant for a numeric column, the field stays empty.
                    buffer.append(val.toString());
                }
            }
        }

        // Optional trailing delimiter after the last field, placed before the line separator.
        if (this.delimiterAtEndForAppend) {
            buffer.append(this.delimiterForAppend);
        }

        buffer.append(FileSystemUtil.DEFAULT_LINE_SEPARATOR);

        long ts3 = System.nanoTime();
        // SQL Server rows are encoded as UTF-16LE, rows for all other databases as UTF-8.
        dataFile.addRow(buffer.toString(), isSqlServer ? "UTF-16LE" : "UTF-8");
        long ts4 = System.nanoTime();
        // The transform time runs from the end of getLoaderCommand to just before the write, so it
        // covers only row building.
        HistoryDBLoaderStatsBean.getInstance().logMetrics("History.transform", MonitoringStatElementType.CounterAndExecTime, (ts3-ts2)/1000);
        HistoryDBLoaderStatsBean.getInstance().logMetrics("History.writeToFile", MonitoringStatElementType.CounterAndExecTime, (ts4-ts3)/1000);
    }

    /**
     * Returns the list of columns to be mapped to staging table (ORDER MATTERS)
     */
    protected Set<Column> getLoaderFields(TableInfo tableInfo, String[] systemDefinedColNames) {
        //Make sure the order of columns between ctrl file and data file matches
        //Using Set instead of List to avoid duplicates and allow to eliminate Audience ID from user defined fields
        Set<Column> columns = new LinkedHashSet<>();
		// LinkedHashSet keeps insertion order and drops a repeated column, so an audience ID
		// column also listed as user-defined keeps its earlier position.
		Map<String, Column> columnMap = tableInfo.getColumnMap();

        //Add the system defined columns
        for (String columnName : systemDefinedColNames) {
            // Order is the system columns in array order, then user-defined, then audience ID
            // columns, and both the data rows and the control file depend on it.
            columns.add(columnMap.get(QueryUtil.caseInsensitive(columnName)));
        }
		
		for (ColumnInfo columnInfo : tableInfo.getUserDefinedCols()) {
			columns.add(columnMap.get(QueryUtil.caseInsensitive(columnInfo.getColumnName())));
        }

		for (ColumnInfo columnInfo : tableInfo.getAudienceIDCols()) {
			columns.add(columnMap.get(QueryUtil.caseInsensitive(columnInfo.getColumnName())));
        }
        
        return columns;
    }


    /**
     * Reprocess the file directories from previous service runs
     */
    @Override
    protected void reprocessJob(File[] dirs, String dirType) {
         // The audience level is the directory name up to the first dot, so "customer.waiting"
         // gives "customer".
         for(File dir : dirs) {
            String dirPath = dir.getAbsolutePath();
            String dirName = dir.getName();

            logger.info("Found Ready or Rerun directory [" + dirPath + "], will now try to process it.");   

            int index = dirName.indexOf(".");
            // No dot means no audience level can be read, so the directory is renamed with the
            // attention suffix; the counter is bumped only if the rename succeeds.
            if (index == -1) {
                String attentionDir = LoaderFile.getAttentionFilePath(dirPath);
                logger.error("Can't find Audience Level Information from directory [" + dirPath + "], renaming the directory to [" + attentionDir + "].");
                if(FileSystemUtil.renameDirectory(dir, attentionDir)) {
                    this.msgTypeStats.updateNumberOfLoaderStagingDirMovedToAttention();
                }                
                continue;
            }

            String audienceLevel = dirName.substring(0, index);
            LoaderFile loaderFile = null;

            try {
                // Given the directory's full path, the audience level and the directory type
                // passed by the caller.
                loaderFile = createLoaderFile(dirPath, audienceLevel, dirType);
            }
            catch (Exception e) {
                String attentionDir= LoaderFile.getAttentionFilePath(dirPath);
                logger.error("Failed to add external loader job for contactHist service (directory=" + dirPath + "), renaming the directory to [" + attentionDir + "].", e);
                if(FileSystemUtil.renameDirectory(dir, attentionDir)) {
                    this.msgTypeStats.updateNumberOfLoaderStagingDirMovedToAttention();
                }                
                continue;

            }

            //Rename the directory and upload its data
            renameDirAndUploadFile(dirPath, loaderFile);

            // Counted as recovered once renameDirAndUploadFile returns without throwing.
            this.msgTypeStats.updateNumberOfLoaderStagingDirRecovered();
        }
    }
}
