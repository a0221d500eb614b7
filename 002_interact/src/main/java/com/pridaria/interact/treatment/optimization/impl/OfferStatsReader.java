package com.pridaria.interact.treatment.optimization.impl;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the aggregated offer stats (UACI_OfferStatsAll and UACI_OfferStats) into an
 * {@link OfferPerformance}. Each read builds a new object and then replaces the one in use, so
 * readers never see a half-filled one.
 */
public class OfferStatsReader
{
	private final InteractLogger logger = InteractLogger.getLogger(OfferStatsReader.class);

	protected String dataSourceName;
	protected String schemaName;
	protected String dataSourceType;

	/**
	 * Volatile, so a caller that reads the new reference also sees every map filled before
	 * readOfferPerf assigned it.
	 */
	protected volatile OfferPerformance offerPerformance = new OfferPerformance();

	/**
	 * Keeps the data source and reads the stats a first time. A failed first read leaves empty stats;
	 * the aggregator thread reads again after each aggregation.
	 */
	public void initialize(String dataSourceName, String type, String schemaName)
	{
		this.dataSourceName = dataSourceName;
		this.dataSourceType = type;
		// A non-blank schema becomes a dotted prefix: "dbo" gives "dbo.UACI_OfferStats". A blank
		// or null schema leaves table names unqualified.
		if (!StringUtils.isBlank(schemaName)) {
			this.schemaName = schemaName.trim() + ".";
		} else {
			this.schemaName = "";
		}
		try {
			readOfferPerf();
		} catch (SystemException e) {
			logger.error("Failed to read offer stats; learning starts without history", e);
		}
	}

	public OfferPerformance getOfferPerformance()
	{
		return offerPerformance;
	}

	/**
	 * Reads the aggregated stats and puts them in use.
	 * 
	 * @throws SystemException when the stats cannot be read
	 */
	public void readOfferPerf() throws SystemException
	{
		// Filled apart and assigned only after both queries succeed; on any failure the stats in
		// use stay as they were.
		OfferPerformance newPerformance = new OfferPerformance();
		DepInteractLearningConfig learningConfig = DeploymentCacheManager.getInstance().getLearningConfig();
		if (learningConfig != null) {
			newPerformance.setOtherAttributeValue(learningConfig.getOtherAttributeValue());
		}

		String attrQuery = "Select OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, AcceptRWA, RejectRWA from "
				+ schemaName + "UACI_OfferStats";
		String offerQuery = "Select OfferId, AcceptRWA from " + schemaName + "UACI_OfferStatsAll";

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = DataSourceUtil.getConnection(dataSourceName);
			statement = connection.createStatement();

			logger.debug(attrQuery);
			resultSet = statement.executeQuery(attrQuery);
			while (resultSet.next()) {
				long offerId = resultSet.getLong(1);
				String attrName = resultSet.getString(2);
				// The stored string is turned back into the typed value the session holds.
				Object attrValue = AttrValue.getObjectFromString(resultSet.getString(3), resultSet.getInt(4));
				long presentCount = resultSet.getLong(5);
				double acceptRWA = resultSet.getDouble(6);
				double rejectRWA = resultSet.getDouble(7);
				newPerformance.setAttributeValueStats(offerId, attrName, attrValue, acceptRWA, rejectRWA, presentCount);
			}
			// The first result set is closed before the statement runs the second query.
			DataSourceUtil.closeResultSet(resultSet);

			logger.debug(offerQuery);
			resultSet = statement.executeQuery(offerQuery);
			while (resultSet.next()) {
				newPerformance.setOfferAcceptProb(resultSet.getLong(1), resultSet.getDouble(2));
			}

			offerPerformance = newPerformance;
		} catch (Exception e) {
			// Any failure, runtime exceptions included, is rethrown as a data access error with
			// its cause kept.
			throw new SystemException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e);
		} finally {
			DataSourceUtil.closeResultSet(resultSet);
			DataSourceUtil.closeStatement(statement);
			DataSourceUtil.closeConnection(connection, false);
			logger.debug("Completed reading offer stats");
		}
	}
}
