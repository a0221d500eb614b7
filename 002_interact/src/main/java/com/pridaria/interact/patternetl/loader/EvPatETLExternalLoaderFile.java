/*
 * Describes one batch of staging output for the external loader: a Batch folder with one data file
 * for pattern states and one for their items, plus one loader command per target table. The
 * constructor registers both data files with the LoaderFile base and then builds the commands.
 * Those commands need the file names, the table column metadata and the connection data. Tasks
 * append delimited lines through getEvPatStateDataFile and getEvPatStateItemsDataFile, and the two
 * column name arrays fix the order those lines must follow.
 */
package com.pridaria.interact.patternetl.loader;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.flowchart.dataaccess.jdbcImpl.QueryUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.util.ConnectionData;
import com.pridaria.interact.services.DataFile;
import com.pridaria.interact.services.ExternalLoaderCommandUtil;
import com.pridaria.interact.services.FileSystemUtil;
import com.pridaria.interact.services.LoaderCommand;
import com.pridaria.interact.services.LoaderFile;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class EvPatETLExternalLoaderFile extends LoaderFile {

	private static final String EVPATSTATEFILE = "evpatstate";
	private static final String EVPATSTATEITEMFILE = "evpatitems";

	private final DataFile evPatStateDataFile;
	private final DataFile evPatStateItemsDataFile;
	protected final ConnectionData connData;
	private final EvPatETLLoaderConfig loaderConfig;
	private final TableInfo tableInfo;

	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());

	/**
	 * The order must match the fields EvPatETLExternalDataLoaderTask writes per state line:
	 * instance ID, audience ID, pattern ID, state, total and expected count. Reordering one
	 * without the other misaligns the load.
	 */
	private static final String[] patternStateColNames = new String[] { "PatternStateInstanceId",
																		"AudienceId",
																		"PatternId",
																		"State",
																		"TotalCountScore", "ExpectedCountScore"	};
	/**
	 * Matches the item line order: instance ID, event ID, counter, item value.
	 */
	private static final String[] patternstateItemsColNames = new String[] {	"PatternStateInstanceId",
																			"EventId",
																			"EventCount",
																			"EventWeight"							};

	public EvPatETLExternalLoaderFile(String stagingDir, EvPatETLLoaderConfig loaderConfig, TableInfo tableInfo, int batch,
			ConnectionData connData) throws IOException {
		super(stagingDir + FileSystemUtil.DEFAULT_FILE_SEPARATOR + "Batch" + batch);
		// These fields are assigned before createLoaderCommands runs, because that method reads
		// tableInfo, loaderConfig and connData.
		this.loaderConfig = loaderConfig;
		this.tableInfo = tableInfo;
		this.connData = connData;

		// Data files are added before the commands are built, because each command takes its data
		// file's name.
		this.evPatStateDataFile = addDataFile(EvPatETLExternalLoaderFile.EVPATSTATEFILE);
		this.evPatStateItemsDataFile = addDataFile(EvPatETLExternalLoaderFile.EVPATSTATEITEMFILE);

		createLoaderCommands();

		if (logger.isDebugEnabled())
			logger.debug("Created EvPatETLExternalLoaderFile at: " + getCacheFilePath());
	}

	private String getControlledFileName(String tableName) {
		return tableName + ".controlfile";
	}

	protected void createLoaderCommands() throws IOException {

		if (logger.isDebugEnabled()) {
			logger.debug("Creating Loader commands :" + this.getFilePath());
		}

		if (logger.isDebugEnabled())
			logger.debug("Creating Loader command for table:UACI_ETLPatternState");
		// State columns come from the main column map, and item columns come from the sub-table
		// map of the same TableInfo.
		Set<Column> columnFields = getColumnsSet(tableInfo.getColumnMap(), patternStateColNames);

		LoaderCommand patStateCmd = createLoaderComand(columnFields, "UACI_ETLPatternState", this.getCacheFilePath(),
				this.getRunningFilePath(), this.evPatStateDataFile.getFileName(), getControlledFileName("UACI_ETLPatternState"));

		if (logger.isDebugEnabled())
			logger.debug("Creating Loader command for table:UACI_ETLPatternStateItem");
		columnFields = getColumnsSet(tableInfo.getSubTableColumnMap(), patternstateItemsColNames);

		LoaderCommand patStateItemsCmd = createLoaderComand(columnFields, "UACI_ETLPatternStateItem", this.getCacheFilePath(),
				this.getRunningFilePath(), this.evPatStateItemsDataFile.getFileName(),
				getControlledFileName("UACI_ETLPatternStateItem"));

		addLoaderCommand(patStateCmd);
		addLoaderCommand(patStateItemsCmd);
	}

	private Set<Column> getColumnsSet(Map<String, Column> columnMap, String[] columnNames) {
		// LinkedHashSet keeps the order of the name array, so the loader fields follow the line
		// layout.
		Set<Column> columns = new LinkedHashSet<Column>();

		for (String columnName : columnNames) {
			// The key looked up is QueryUtil.caseInsensitive applied to the name, not the name as
			// written in the array.
			columns.add(columnMap.get(QueryUtil.caseInsensitive(columnName)));
		}

		return columns;
	}

	/**
	 * @return the evPatStateDataFile
	 */
	public DataFile getEvPatStateDataFile() {
		return evPatStateDataFile;
	}

	/**
	 * @return the evPatStateItemsDataFile
	 */
	public DataFile getEvPatStateItemsDataFile() {
		return evPatStateItemsDataFile;
	}

	/**
	 * @return the loaderConfig
	 */
	public EvPatETLLoaderConfig getLoaderConfig() {
		return loaderConfig;
	}

	protected LoaderCommand createLoaderComand(Set<Column> loaderFields, String dbTableName, String currentFilePath, String runFilePath,
			String loaderFileName, String controlFileName) throws IOException {
		// The table name is qualified with the configured schema.
		String tableName = QueryUtil.getFullTableName(loaderConfig.getLoaderDatabaseSchema(), dbTableName);

		// The data file is addressed under the running path, while the control file goes under the
		// cache path.
		String loaderFileFullPath = runFilePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + loaderFileName;
		String controlFileFullPath = currentFilePath + FileSystemUtil.DEFAULT_FILE_SEPARATOR + controlFileName;

		String loaderCommand = ExternalLoaderCommandUtil.buildLoaderCommandAndControlFile(loaderConfig.getLoaderCommandForAppend(),
				loaderConfig.getDatabaseName(), connData.getUserName(), connData.getPassword(), tableName, loaderFields.size(),
				loaderFileFullPath, controlFileFullPath, controlFileName, loaderConfig.getLoaderControlFileTemplateForAppend(), loaderFields,
				loaderConfig.getLoaderDatabaseType());

		// A second command string is built for logging, and unlike the first it is given no
		// password.
		String loaderCommandForLogger = ExternalLoaderCommandUtil.buildLoaderCommandForLogging(loaderConfig.getLoaderCommandForAppend(),
				loaderConfig.getDatabaseName(), connData.getUserName(), tableName, loaderFields.size(), loaderFileFullPath, controlFileName);
		return new LoaderCommand(loaderCommand, loaderCommandForLogger);

	}

}
