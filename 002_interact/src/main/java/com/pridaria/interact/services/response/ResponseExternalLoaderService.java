/*
 * Writes response records into external-loader files and builds the loader commands that load them
 * into the response history table. A single instance is created eagerly and shared, built over the
 * system tables data source and the response data loader DAO. writeLoaderData turns one response
 * into ordered system column values, then hands them with the audience id and user-defined
 * variables to the inherited writeLoaderFile, aimed at the response history staging file. The
 * loader files it works with come from createLoaderFile, which the casts in the other methods
 * depend on.
 */
package com.pridaria.interact.services.response;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.services.HistoryExternalLoaderService;
import com.pridaria.interact.services.IConsumableMessageData;
import com.pridaria.interact.services.LoaderCommand;
import com.pridaria.interact.services.LoaderFile;
import com.pridaria.interact.services.jmx.HistoryDBLoaderStatsBean;
import com.pridaria.interact.session.AudienceId;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseExternalLoaderService extends HistoryExternalLoaderService {

	private static final ResponseExternalLoaderService thisInstance = new ResponseExternalLoaderService();
	/**
	 * Order matters: writeLoaderData fills values by stepping an index through this array, and
	 * createLoaderCommandInfo derives the loader fields from it, so a new column needs a matching
	 * put at the same position.
	 */
	private static final String[] systemDefinedColNames = {"SeqNum", "TreatmentCode", "ResponseDate", "ResponseType", "ResponseTypeCode", "RTSelectionMethod", "Mark"};

	private ResponseExternalLoaderService() {
		super(ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource(),
				"systemTablesDataSource", DAOFactory.getResponseDataLoaderDAO());
	}

	public static ResponseExternalLoaderService getInstance() {
		return thisInstance;
	}

	@Override
	public void writeLoaderData(IConsumableMessageData msgData, Object key,
			LoaderFile loaderFile) throws IOException, SystemException {
		IResponseData data = (IResponseData)msgData;
		// The cast needs a ResponseLoaderFile, as createLoaderFile produces; any other LoaderFile
		// throws ClassCastException.
		ResponseLoaderFile historyLoaderFile = (ResponseLoaderFile)loaderFile;
		// A LinkedHashMap keeps insertion order, so the values come out in the same order as the
		// column names.
		Map<String, String> systemDefinedFields = new LinkedHashMap<String, String>(systemDefinedColNames.length);
		int index = 0;

		long ts1 = System.nanoTime();
		final long seqNum = getNextPKID();
		long ts2 = System.nanoTime();
		// Elapsed nanoseconds are divided by 1000 to log microseconds, e.g. 2,500,000 ns logs
		// 2500.
		HistoryDBLoaderStatsBean.getInstance().logMetrics("ResponseHistory.getNextPKID", MonitoringStatElementType.CounterAndExecTime, (ts2-ts1)/1000L);

		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), blankIfNull(String.valueOf(seqNum)));
		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), blankIfNull(data.getTreatmentCode()));
		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), blankIfNull(getDateString(data.getResponseDate())));
		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), blankIfNull(String.valueOf(data.getResponseType())));
		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), blankIfNull(data.getResponseTypeCode()));
		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), blankIfNull(String.valueOf(data.getSelectionMethod())));
		// Mark is always written as "0".
		systemDefinedFields.put(getInternalCaseInsensitiveString(systemDefinedColNames[index++]), "0");

		writeLoaderFile(msgData, loaderFile, data.getAudienceId(), systemDefinedFields, data.getUserDefinedVars(), null,
				historyLoaderFile.getRhStagingFile());
	}

	@Override
	protected IConsumableMessageData createConsumableMessageData(
			AudienceId audienceId) {
		ResponseData responseData = new ResponseData();
		responseData.setAudienceId(audienceId);
		return responseData;
	}

	@Override
	protected void createLoaderCommandInfo(TableInfo tableInfo,
			LoaderFile loaderFile, String currentFilePath) throws IOException {
		ResponseLoaderFile responseLoaderFile = (ResponseLoaderFile)loaderFile;
		// The control file name is chosen per target table name.
		LoaderCommand loaderCommand = createLoaderComand(getLoaderFields(tableInfo, systemDefinedColNames), 
				tableInfo.getTableName(), currentFilePath, responseLoaderFile.getRunningFilePath(), 
				responseLoaderFile.getRhStagingFile().getFileName(), responseLoaderFile.getControlFileName(tableInfo.getTableName()));
		responseLoaderFile.addLoaderCommand(loaderCommand);

	}

	@Override
	protected LoaderFile createLoaderFile(String filePath, String audienceLevel, String type) throws IOException {
		return new ResponseLoaderFile(filePath, audienceLevel, type);
	}
}
