/*
 * Sets up a per-batch staging directory for bulk-loading event pattern state with an external
 * database loader. The constructor registers two data files, one for pattern state rows and one
 * for their item rows. It then builds one loader command per target table, pairing each data file
 * with a control file and with the columns taken from the table metadata. Each command carries the
 * full command line plus a second form for logs, which is built without the password. Config,
 * table info and connection data are assigned before createLoaderCommands runs, because that
 * method reads all three.
 */
package com.pridaria.interact.evpatetl.loader;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.evpatetl.dao.jdbc.ConnectionData;
import com.pridaria.interact.flowchart.dataaccess.jdbcImpl.QueryUtil;
import com.pridaria.interact.services.DataFile;
import com.pridaria.interact.services.ExternalLoaderCommandUtil;
import com.pridaria.interact.services.FileSystemUtil;
import com.pridaria.interact.services.LoaderCommand;
import com.pridaria.interact.services.LoaderFile;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EvPatETLExternalLoaderFile extends LoaderFile {
    /**
     * Base names handed to addDataFile; the two DataFile fields below keep what it returns.
     */
    private static final String EVPATSTATEFILE      = "evpatstate";
    private static final String EVPATSTATEITEMFILE  = "evpatitems";
	
	
	private final DataFile evPatStateDataFile;
	private final DataFile evPatStateItemsDataFile;
	protected final ConnectionData connData;
	private final EvPatETLLoaderConfig loaderConfig;
	private final TableInfo tableInfo;

	protected final Logger logger = Logger.getLogger(this.getClass());

	public EvPatETLExternalLoaderFile(String stagingDir, EvPatETLLoaderConfig loaderConfig, TableInfo tableInfo, int batch, ConnectionData connData) throws IOException {
		// Each batch gets its own directory under the staging dir, e.g. batch 3 becomes stagingDir
		// + separator + "Batch3".
		super(stagingDir + FileSystemUtil.DEFAULT_FILE_SEPARATOR + "Batch" + batch);
		
		this.loaderConfig = loaderConfig;
		this.tableInfo = tableInfo;
		this.connData = connData;

		// The data files must be registered before createLoaderCommands, which reads their file
		// names.
		this.evPatStateDataFile = addDataFile(EVPATSTATEFILE);
		this.evPatStateItemsDataFile = addDataFile(EVPATSTATEITEMFILE);
		
		// Called from the constructor so both commands exist once the object does; a subclass
		// override would run before the subclass's own fields are set.
		createLoaderCommands();
		if (logger.isDebugEnabled()) {
			logger.debug("Created EvPatETLExternalLoaderFile at: " + this.getCacheFilePath());
		}
	}
    
    /**
     * Column names in the order the loader fields are built; getColumnsSet keeps this order when
     * it hands the set to the command builder.
     */
    private final static String[] patternStateColNames = new String[] { "PatternStateInstanceId","AudienceId", "PatternId", "State", "TotalCountScore", "ExpectedCountScore"};
    private final static String[] patternstateItemsColNames = new String[] { "PatternStateInstanceId", "EventId", "EventCount", "EventWeight"};
    
    /**
     * e.g. "UACI_ETLPatternState" gives "UACI_ETLPatternState.controlfile".
     */
    private String getControlledFileName(String tableName) {
		return tableName + ".controlfile";
    }
    
	/**
	 * Creates the loader commands.
	 * 
	 * @throws IOException
	 */
	protected void createLoaderCommands() throws IOException {
		if (logger.isDebugEnabled()) {
		    logger.debug("Creating Loader commands :" + this.getFilePath());
		}

		if (logger.isDebugEnabled()) {
		        logger.debug("Creating Loader command for table:UACI_ETLPatternState");
		}

		// Create a patstate table command
		Set<Column> columnFields = getColumnsSet(tableInfo.getColumnMap(), patternStateColNames);
		// The state data file is read from the running file path, while its control file is placed
		// under the cache file path.
		LoaderCommand patStateCmd = this.createLoaderComand(columnFields, "UACI_ETLPatternState", this.getCacheFilePath(), this.getRunningFilePath(), evPatStateDataFile.getFileName(), this.getControlledFileName("UACI_ETLPatternState"));

		if (logger.isDebugEnabled()) {
		        logger.debug("Creating Loader command for table:UACI_ETLPatternStateItem");
		}

		// Create a patstateitem table command
		columnFields = getColumnsSet(tableInfo.getSubTableColumnMap(), patternstateItemsColNames);
		LoaderCommand patStateItemsCmd = this.createLoaderComand(columnFields, "UACI_ETLPatternStateItem", this.getCacheFilePath(), this.getRunningFilePath(), evPatStateItemsDataFile.getFileName(), this.getControlledFileName("UACI_ETLPatternStateItem"));

		
		// Commands are added in table order, state table first and item table second.
		addLoaderCommand(patStateCmd);
		addLoaderCommand(patStateItemsCmd);
	}

	/**
	 * Looks each name up in its case-insensitive key form, and uses a LinkedHashSet so the result
	 * keeps the order of columnNames.
	 */
	private Set<Column> getColumnsSet(Map<String, Column> columnMap, String[] columnNames) {
		Set<Column> columns = new LinkedHashSet<Column>();
		for (String columnName : columnNames) {
			columns.add(columnMap.get(QueryUtil.caseInsensitive(columnName)));
		}
		return columns;
	}

	
	public DataFile getEvPatStateDataFile() {
		return evPatStateDataFile;
	}

	public DataFile getEvPatStateItemsDataFile() {
		return evPatStateItemsDataFile;
	}
	
	public EvPatETLLoaderConfig getLoaderConfig() {
		return this.loaderConfig;
	}
	
	/**
	 * Creates the loader comand.
	 * 
	 * @param loaderFields
	 * @param dbTableName
	 * @param currentFilePath
	 * @param runFilePath
	 * @param loaderFileName
	 * @param controlFileName
	 * @return the loader command together with its loggable form
	 * @throws IOException
	 */
	protected LoaderCommand createLoaderComand(Set<Column> loaderFields, String dbTableName, String currentFilePath, String runFilePath, String loaderFileName, String controlFileName) throws IOException {
		// The table name is qualified with the configured loader schema.
		String tableName = QueryUtil.getFullTableName(loaderConfig.getLoaderDatabaseSchema(), dbTableName);
		String loaderFileFullPath = runFilePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + loaderFileName;
		String controlFileFullPath = currentFilePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + controlFileName;

		// Builds the command and writes the control file from the append template; the field count
		// is the set size, 6 for the state table and 4 for the item table when every lookup found
		// a column.
		String loaderCommand = ExternalLoaderCommandUtil.buildLoaderCommandAndControlFile(loaderConfig.getLoaderCommandForAppend(), 
				loaderConfig.getDatabaseName(),
				connData.getUserName(), 
				connData.getPassword(), 
				tableName, 
				loaderFields.size(), 
				loaderFileFullPath, 
				controlFileFullPath, 
				controlFileName,
				loaderConfig.getLoaderControlFileTemplateForAppend(), 
				loaderFields, 
				loaderConfig.getLoaderDatabaseType());
		// Gets the same inputs except the password, the control template and the full control
		// path, so this string can go into logs.
		String loaderCommandForLogger = ExternalLoaderCommandUtil.buildLoaderCommandForLogging(loaderConfig.getLoaderCommandForAppend(), loaderConfig.getDatabaseName(),
				connData.getUserName(), 
				tableName, 
				loaderFields.size(), 
				loaderFileFullPath, 
				controlFileName);
		return new LoaderCommand(loaderCommand, loaderCommandForLogger);
	}

}
