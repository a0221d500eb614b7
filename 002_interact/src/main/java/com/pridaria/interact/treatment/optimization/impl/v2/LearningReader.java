/*
 * Loads aggregated learning statistics into an ILearningHistoricalData object by running two
 * queries taken from LearningCacheManager under the keys readAttr and readOffer. The entry point
 * that takes a data source name opens a connection and a statement, passes them to the overload
 * that does the reading, and closes them afterwards. Each attribute row is converted from its
 * stored string form by AttrValue and handed to setAttributeValues, and each offer row then goes
 * to setOfferAcceptProb. Failures are wrapped in a SystemException carrying DATA_ACCESS_ERROR.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.impl.AttrValue;
import com.pridaria.interact.treatment.optimization.v2.ILearningHistoricalData;
import com.pridaria.interact.treatment.optimization.v2.ILearningReader;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * This class reads the aggregated offer and attribute stats into the historical learning data.
 */
@Component("learningDataReader")
public class LearningReader implements ILearningReader {

    // Initialize logger
    private final InteractLogger logger = InteractLogger.getLogger(LearningReader.class);

    @Resource
    private LearningCacheManager learningCacheManager;

    /**
     * Reads the aggregated offer stats from the given data source and populates the
     * ILearningHistoricalData
     * 
     * @throws SystemException
     */
    @Override
    public void updateLearningData(String dataSourceName, ILearningHistoricalData data) throws SystemException {

        // Both start as null so the finally block can still run its close calls when getting the
        // connection or creating the statement throws.
        Connection connection = null;
        Statement statement = null;

        try {
            connection = DataSourceUtil.getConnection(dataSourceName);
            statement = connection.createStatement();
            // Both queries in the overload run on this one statement, one after the other.
            updateLearningData(connection, statement, data);

        } catch (Exception e) {
            // The localized message of the caught exception becomes the single argument of the
            // error code, and the exception itself is kept as the cause.
            SystemException se = new SystemException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e);
            throw se;
        } finally {
            // The statement is closed before the connection it came from, and the connection is
            // closed here on every path, whether the read succeeded or not.
            DataSourceUtil.closeStatement(statement);
            DataSourceUtil.closeConnection(connection, false);
            logger.debug("Completed reading aggregated offer stats");
        }
    }

    /**
     * This method reads aggregated into the in-memory data structure before a
     * transaction is completed. In other words, this is dirty reads, and the state
     * of data may change.
     * 
     * @param connection
     * @param statement
     * @param data
     */
    @Override
    public void updateLearningData(Connection connection, Statement statement, ILearningHistoricalData data) throws SystemException {

        ResultSet resultSet = null;
        // The column positions read below must match the select lists of these cached queries:
        // nine columns for readAttr and four for readOffer.
        String attrQuery = learningCacheManager.getQuery("readAttr").getQuery();
        String offerQuery = learningCacheManager.getQuery("readOffer").getQuery();

        logger.debug("\n---- Reading after aggregation before COMMIT---\n");

        try {
            logger.debug(attrQuery);
            // The attribute rows are read first and the per-offer totals second.
            resultSet = statement.executeQuery(attrQuery);

            // Each row gives an offer id, an attribute name, the value as a string with its type
            // code, the present count, the accept and reject values, the accept count and the
            // predictability, in that column order.
            while (resultSet.next()) {
                // these fields match the attribute table
                long offerId = resultSet.getLong(1);
                String attrName = resultSet.getString(2);
                String attrValue = resultSet.getString(3);
                int attrType = resultSet.getInt(4);
                long presentCount = resultSet.getLong(5);
                double acceptRWA = resultSet.getDouble(6);
                double rejectRWA = resultSet.getDouble(7);
                long acceptCount = resultSet.getLong(8);
                int predictability = resultSet.getInt(9);

                processAttrRow(data, offerId, attrName, attrValue, attrType, presentCount, acceptRWA, rejectRWA, acceptCount, predictability);

                // The guard skips building the trace strings for every row when trace logging is
                // off.
                if (logger.isTraceEnabled()) {
                    logger.trace("Attr table:");
                    logger.trace("OfferId[" + offerId + "],");
                    logger.trace("AttrName[" + attrName + "],");
                    logger.trace("AttrValue[" + attrValue + "],");
                    logger.trace("acceptRWA[" + acceptRWA + "],");
                    logger.trace("rejectRWA[" + rejectRWA + "],");
                    logger.trace("acceptCount[" + acceptCount + "],");
                    logger.trace("presentCount[" + presentCount + "],");
                    logger.trace("predictability[" + predictability + "]\n");
                }
            }

            // The first result set is closed before the statement is reused for the offer query.
            DataSourceUtil.closeResultSet(resultSet);

            logger.debug(offerQuery);
            resultSet = statement.executeQuery(offerQuery);

            while (resultSet.next()) {
                // these fields match the overall table
                long offerId = resultSet.getLong(1);
                double acceptRWA = resultSet.getDouble(2);
                long acceptCount = resultSet.getLong(3);
                long presentCount = resultSet.getLong(4);

                // Column order differs from the attribute query: the accept count comes before the
                // present count here, and the setter takes them in that same order.
                data.setOfferAcceptProb(offerId, acceptRWA, acceptCount, presentCount);

                if (logger.isTraceEnabled()) {
                    logger.trace("Overall table:");
                    logger.trace("OfferId[" + offerId + "],");
                    logger.trace("acceptRWA[" + acceptRWA + "],");
                    logger.trace("acceptCount[" + acceptCount + "],");
                    logger.trace("presentCount[" + presentCount + "]\n");
                }
            }

        } catch (Exception e) {
            // Failures in either loop, including type conversion errors in processAttrRow, surface
            // as the same DATA_ACCESS_ERROR.
            SystemException se = new SystemException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[] { e.getLocalizedMessage() }, e);
            throw se;
        } finally {
            // Only the current result set is closed; the statement and connection belong to the
            // caller and stay open.
            DataSourceUtil.closeResultSet(resultSet);
            logger.debug("Completed reading aggregated offer stats before COMMIT");
        }
    }

    /**
     * The type code decides which object AttrValue builds from the string, so the historical data
     * stores typed values rather than raw text.
     */
    private void processAttrRow(ILearningHistoricalData data, long offerId, String attrName, String attrValue, int attrType, long presentCount, double acceptRWA,
            double rejectRWA, long acceptCount, int predictability) {
        // 1) retrieve the object representation of this value according to its datatype
        Object attrValueObj = AttrValue.getObjectFromString(attrValue, attrType);

        // 2) add this row into the in-memory data manager
        data.setAttributeValues(offerId, attrName, attrValueObj, acceptRWA, rejectRWA, acceptCount, presentCount, predictability);
    }
}
