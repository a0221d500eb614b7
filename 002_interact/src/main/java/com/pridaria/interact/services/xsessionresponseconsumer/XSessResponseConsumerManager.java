/*
 * Sweeps the cross-session response table of each configured audience level and turns pending rows
 * into logged responses, learning updates and fired treatment-effect events. initialize and
 * reinitialize read the one-response setting and the keep-alive threshold, then run
 * logResponseAndLearning. For each audience level that has a deployed definition and cross-session
 * logging enabled, it locks the table, marks rows per tracking code type, reads them into one
 * list, groups them by sequence number and processes each group newest contact first. It then
 * marks results, fails stale rows, resets the rest for retry, purges successes and commits once
 * per level; any exception rolls that level back and ends the sweep.
 */
package com.pridaria.interact.services.xsessionresponseconsumer;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.chrhetl.types.ResponseType;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.OfferUtil;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.configuration.bean.OverridePerAudienceBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.configuration.bean.TrackingCodeBean;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.eventhandler.EventHandler;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.EventProcessor;
import com.pridaria.interact.eventhandler.eventactions.BaseSystemDefinedAction;
import com.pridaria.interact.eventhandler.eventactions.LogResponseEventAction;
import com.pridaria.interact.exceptions.XSessResponseConsumerManagerException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.runtime.types.TrackingCodeType;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.services.jmx.XSessResponseConsumerStats;
import com.pridaria.interact.services.response.ResponseTypeCodeAction;
import com.pridaria.interact.services.xsessionresponse.IXSessionResponseData;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is the manager class of XSession Response Consumer system task that sweeps through cross session
 * response table.
 *
 */

/*
 *
 * There are three major steps that XSession Response Consumer task performs:
 * 1. call acquireLock on the cross session response table of the audience level.
 *
 * 2. markRecordsForProcessing marks what is subject for processing in this run. When this is done
 * xSessResponseConsumerDBManager.getXSessionResponse invoke a select query to populate XSessionResponseObject,
 * which is analyzed and put into action in the logResponseAndLearning method.
 * The successfully processed records are marked for SUCCESS_STATUS.
 * And records that are fail to logResponseAndLearning are retried.
 *
 * 3. The markRecordsForFailure traverse through the xsession table again to mark those ancient records as FAILED, so
 * that in future runs, they can be ignored. This is to handle those that we have tried logResponseAndLearning for
 * longer than the keep alive time. We will not try to process them anymore, and assume they will not succeed.
 *
 * Finished above steps leads to committing DB operation once.
 */

public class XSessResponseConsumerManager {
    /**
     * Eager singleton; initialize calls logResponseAndLearning through this same instance, so
     * instance fields such as keepAliveTime set on this are the ones the sweep reads.
     */
    private static XSessResponseConsumerManager _manager = new XSessResponseConsumerManager();
    private static InteractLogger _logger = InteractLogger.getLogger(XSessResponseConsumerManager.class);
    /**
     * Static data source set only by initialize; reinitialize and getConnection read it without
     * reloading, so they depend on an earlier initialize call.
     */
    private static DataSourceConfig dataSourceConfig = null;
    /**
     * Status values handed to the DB manager for a row; this class itself passes MARK_SUCCESS and
     * MARK_FAILED per row.
     */
    public static int MARK_RETRY = 0;
    public static int MARK_PROCESSING = 1;
    public static int MARK_SUCCESS = 2;
    public static int MARK_FAILED = -1;

    /**
     * Holds all the SQL and row marking; this class only decides the order of its calls and which
     * status each row gets.
     */
    private XSessResponseConsumerDBManager xSessResponseConsumerDBManager = XSessResponseConsumerDBManager.getInstance();

    private XSessResponseConsumerManager() {
    }

    /**
     * Default of 180 minutes (180 × 60 × 1000 = 10,800,000 ms), replaced before each sweep by the
     * purge threshold; a threshold of 60 minutes gives 3,600,000 ms.
     */
    private long keepAliveTime = 1000l * 60l * 180l;
    /**
     * When true, each sequence-number group stops after its first successfully processed record.
     */
    private boolean generateOnlyOneResponse = false;

    public static XSessResponseConsumerManager getInstance() {
        return _manager;
    }

    /**
     * Synchronized with reinitialize so two sweeps of the same tables never run at once in this
     * manager; statistics are reset and the start time recorded before any configuration is read.
     */
    public synchronized void initialize() throws SystemException {
        XSessResponseConsumerStats.getInstance().reset();
        long start = System.currentTimeMillis();
        XSessResponseConsumerStats.getInstance().setLastExecutionStart(start);

        dataSourceConfig = ConfigurationManager.getInstance().getRuntimeBean()
                .getContactResponseHistoryDataSource();

        // A missing or empty JNDI name fails before any database work, outside the try, so it
        // reaches the caller instead of being logged.
        final String jndi = dataSourceConfig.getJndiName();
        if (jndi == null || jndi.length() == 0) {
            throw new XSessResponseConsumerManagerException(InteractErrorCode.XSESSION_RESPONSE_JNDI_NOT_CONFIGURED);
        }

        // The system property wins over configuration; Boolean.parseBoolean yields true only for
        // "true" in any case, so any other value, such as "yes", turns the option off.
        String generateOnlyOneResponseProp = System.getProperty("interact.XSessResponseConsumerManager.generateOnlyOneResponse");
        if (generateOnlyOneResponseProp == null) {
            generateOnlyOneResponse = ConfigurationManager.getInstance().getServicesBean().getXsessionOneResponseRecord();
        } else {
            generateOnlyOneResponse = Boolean.parseBoolean(generateOnlyOneResponseProp);
        }

        try {
            xSessResponseConsumerDBManager.validate();

            // The threshold is in minutes; for example 120 minutes becomes 120 × 60 × 1000 =
            // 7,200,000 ms.
            this.keepAliveTime = ServicesManager.getPurgeOrphanResponseThresholdInMinutes() * 60L * 1000L;

            _manager.logResponseAndLearning();
            // Run duration is added only when the sweep returns normally; a SystemException is
            // logged here and not passed on.
            XSessResponseConsumerStats.getInstance().increaseLastRunDuration(System.currentTimeMillis() - start);
        } catch (SystemException se) {
            _logger.error("Failed to initialize the XSession response manager", se);
        }
    }

    /**
     * Unlike initialize, this neither resets statistics, records a duration, reloads the data
     * source nor checks the JNDI name, and it logs every Exception instead of only
     * SystemException.
     */
    public synchronized void reinitialize() throws SystemException {

        String generateOnlyOneResponseProp = System.getProperty("interact.XSessResponseConsumerManager.generateOnlyOneResponse");
        if (generateOnlyOneResponseProp == null) {
            generateOnlyOneResponse = ConfigurationManager.getInstance().getServicesBean().getXsessionOneResponseRecord();
        } else {
            generateOnlyOneResponse = Boolean.parseBoolean(generateOnlyOneResponseProp);
        }

        try {
            xSessResponseConsumerDBManager.validate();
            this.keepAliveTime = ServicesManager.getPurgeOrphanResponseThresholdInMinutes() * 60L * 1000L;
            _manager.logResponseAndLearning();
        } catch (Exception exp) {
            _logger.error("Failed to reinitialize the XSession response manager", exp);
        }
    }

    /**
     * Get the crossSessionResponseTable configured for the audience level.
     *
     * @return the configured table name
     * @throws XSessResponseConsumerManagerException
     */
    private String getTable(String audienceLevel) throws XSessResponseConsumerManagerException {
        // Resolves the cross-session table for one audience level, checking first that the level
        // is among the configured ones.
        _logger.debug("Calling XSessResponseReader.getTable:" + audienceLevel);
        List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean()
                .getAudienceLevels();

        boolean isAudienceLevelInvalid = true;
        // Null or empty level is rejected before the configured list is scanned.
        if (audienceLevel == null || audienceLevel.length() == 0) {
            throw new XSessResponseConsumerManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_PASSED_IN);
        } else {
            String audienceLevelFromConfig = null;
            // Match is case-insensitive, so "customer" passes for a configured "Customer".
            for (int x = 0; x < audienceLevels.size(); x++) {
                audienceLevelFromConfig = audienceLevels.get(x);
                if (audienceLevel.equalsIgnoreCase(audienceLevelFromConfig)) {
                    isAudienceLevelInvalid = false;
                    break;
                }
            }
            if (isAudienceLevelInvalid) {
                final Serializable[] args = {audienceLevel};
                throw new XSessResponseConsumerManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, args);
            }
        }

        // The per-audience bean is looked up with the caller's spelling, which may differ in case
        // from the configured entry just matched.
        ProfileForAudienceBean config = ConfigurationManager.getInstance()
                .getProfileForAudienceBean(audienceLevel);
        if (config == null) {
            throw new XSessResponseConsumerManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED);
        }

        // A level that is configured but has no table name is an error rather than a skipped
        // level.
        String table = config.getXSessionResponseTable();
        if (table == null || table.length() == 0) {
            final Serializable[] args = {audienceLevel};
            throw new XSessResponseConsumerManagerException(InteractErrorCode.XSESSION_RESPONSE_TABLE_NOT_CONFIGURED, args);
        }

        _logger.debug("crossSessionResponseTable:" + table);
        return table;
    }


    /**
     * Perform the real task, complete logging response and learning.
     */
    private void logResponseAndLearning() throws XSessResponseConsumerManagerException {
        // Processes every audience level in configuration order; each level gets its own
        // connection and transaction.
        _logger.debug("calling XSessResponseConsumerManager.logResponseAndLearning");

        // Declared outside the loop and reassigned for each level; the finally block closes them
        // at the end of every iteration.
        Connection connection = null;
        Statement statement = null;
        PreparedStatement preparedStatement = null;

        List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean()
                .getAudienceLevels();

        for (int i = 0; i < audienceLevels.size(); i++) {
            String audienceLevel = audienceLevels.get(i);
            // Fresh per level; each getXSessionResponse call appends to it, so rows of all
            // tracking code types end up in one list.
            List<IXSessionResponseData> accumulateResults = new ArrayList<IXSessionResponseData>();
            // Kept only for the error message; it holds the last query built by getSQL and stays
            // null in the default branch.
            String sql = null;

            // Levels without a deployed definition are skipped, since the read queries are built
            // from that definition.
            AudienceId audienceDefinition = DeploymentCacheManager.getInstance().getAudienceLevelDefinition(audienceLevel);
            if (audienceDefinition == null) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Not processing XSessionResponse for Audience Level:" + audienceLevel + " because no deployed audience definition is available - try deploying an IC");
                }
            } else {
                if (!ServicesManager.isXSessionResponseHistLogEnabled(audienceLevel)) {
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("Not processing XSessionResponse for Audience Level:" + audienceLevel + " because it is not enabled");
                    }
                } else {
                    try {
                        // Auto commit is off on this connection, so the lock, marks and all
                        // per-row updates below stay uncommitted until the commit at the end of
                        // this level.
                        connection = getConnection();

                        String xSessResponseTableName = getTable(audienceLevel);

                        statement = connection.createStatement();
                        // The lock is taken before any row is marked, on the same statement used
                        // later for marking, retry and purge.
                        xSessResponseConsumerDBManager.acquireLock(xSessResponseTableName, statement, dataSourceConfig.getType());
                        OverridePerAudienceBean overridePerAudienceBean = null;
                        // Any failure to read the override configuration is treated as no
                        // override, which falls back to the default pair of queries.
                        try {
                            overridePerAudienceBean = ConfigurationManager.getInstance().getOverridePerAudienceBean(audienceLevel);
                        } catch (Exception e) {
                            overridePerAudienceBean = null;
                        }
                        if (overridePerAudienceBean != null) {
                            // Each tracking code type is marked right before its rows are read, so
                            // a read sees the rows just marked for its type.
                            List<TrackingCodeBean> listOfTrackingCodeBean = new ArrayList<TrackingCodeBean>(overridePerAudienceBean.getAllTrackingCodeBeans());
                            for (TrackingCodeBean trackingCodeBean : listOfTrackingCodeBean) {
                                int trackingCodeType = trackingCodeBean.getType();
                                // Mark xSessResponseTable using type
                                xSessResponseConsumerDBManager.markRecordsForProcessing(statement, xSessResponseTableName, trackingCodeType);
                                sql = getSQL(trackingCodeBean, xSessResponseTableName, audienceDefinition);
                                xSessResponseConsumerDBManager.getXSessionResponse(connection, sql, xSessResponseTableName, audienceDefinition, trackingCodeBean.getUseStoredProcedure(), dataSourceConfig.getType(), accumulateResults);
                            }
                        } else {
                            // Everything Default
                            // Mark treatment code records and read them with the offer id match query
                            xSessResponseConsumerDBManager.markRecordsForProcessing(statement, xSessResponseTableName, TrackingCodeType.TreatmentCode.ordinal());
                            // Default pairing matches getSQL: treatment code rows are read with
                            // the offer ID match query and offer code rows with the treatment code
                            // match query.
                            xSessResponseConsumerDBManager.getXSessionResponseBySql(connection, xSessResponseConsumerDBManager.getOfferIDMatchSQL(xSessResponseTableName, audienceDefinition),
                                    xSessResponseTableName, audienceDefinition, accumulateResults);
                            // Mark offer code records and read them with the treatment code match query
                            xSessResponseConsumerDBManager.markRecordsForProcessing(statement, xSessResponseTableName, TrackingCodeType.OfferCode.ordinal());
                            xSessResponseConsumerDBManager.getXSessionResponseBySql(connection, xSessResponseConsumerDBManager.getTreatmentCodeMatchSQL(xSessResponseTableName, audienceDefinition),
                                    xSessResponseTableName, audienceDefinition, accumulateResults);
                        }
                        // One prepared statement takes every per-row terminal mark in this level;
                        // it is replaced below by the failure statement.
                        preparedStatement = connection.prepareStatement(xSessResponseConsumerDBManager.getMarkRecordsSQL(xSessResponseTableName));

                        // Captured before processing, so the closing call further down is made
                        // only when at least one row was read.
                        boolean executeBatch = accumulateResults.size() > 0;

                        if (_logger.isDebugEnabled()) {
                            _logger.debug("XsessionReponseConsumerManager::logResponseAndLearning. Number of records to process => " + accumulateResults.size());
                        }

                        // accumulateResults is a flat list of XSessData records. Group them by sequence number
                        // so that each group can be processed with the most recent contact first.
                        Map<Long, List<IXSessionResponseData>> organizedXSessData = new HashMap<Long, List<IXSessionResponseData>>();
                        for (IXSessionResponseData xSessionResponseData : accumulateResults) {
                            Long seq = xSessionResponseData.getSeqNumber();
                            List<IXSessionResponseData> respData = organizedXSessData.get(seq);
                            if (respData == null) {
                                respData = new ArrayList<IXSessionResponseData>();
                                organizedXSessData.put(seq, respData);
                            }
                            respData.add(xSessionResponseData);
                        }

                        for (List<IXSessionResponseData> xDataForSeq : organizedXSessData.values()) {
                            // Counts successful records in this group; failed records do not
                            // advance it.
                            int counter = 0;
                            // reverse sort the list by contact date, records without contact date last
                            Collections.sort(xDataForSeq, new Comparator<IXSessionResponseData>() {
                                @Override
                                public int compare(IXSessionResponseData xData1, IXSessionResponseData xData2)
                                {
                                    Date contactDate1 = xData1.getContactDate();
                                    Date contactDate2 = xData2.getContactDate();
                                    if (contactDate1 == null) {
                                        if (contactDate2 == null) {
                                            return 0;
                                        }
                                        return 1;
                                    }
                                    if (contactDate2 == null) {
                                        return -1;
                                    }
                                    // Negating compareTo turns the natural ascending date order
                                    // into newest first.
                                    return -1 * contactDate1.compareTo(contactDate2);
                                }
                            });

                            for (IXSessionResponseData xData : xDataForSeq) {
                                if (_logger.isDebugEnabled()) {
                                    _logger.debug("XsessionReponseConsumerManager::logResponseAndLearning. Processing record => " + xData);
                                }
                                // Captured before the try so the catch block can mark this row as
                                // failed.
                                long seqNumber = xData.getSeqNumber();
                                try {
                                    // Validation applies only when response history logging is
                                    // enabled: a missing treatment code fails Accept and Reject
                                    // rows, other response types pass through.
                                    if (ServicesManager.isResponseHistLogEnabled(audienceLevel)) {
                                        if (xData.getTreatmentCode() == null) {
                                            if (xData.getResponseType() == ResponseType.Accept.ordinal()) {
                                                throw new SystemException(InteractErrorCode.TREATMENT_CODE_REQUIRED_FOR_LOG_AS_ACCEPT_REQUEST);
                                            } else if (xData.getResponseType() == ResponseType.Reject.ordinal()) {
                                                throw new SystemException(InteractErrorCode.TREATMENT_CODE_REQUIRED_FOR_LOG_AS_REJECT_REQUEST);
                                            }
                                        }

                                        // A non-positive offer id fails Accept or Reject rows only
                                        // when learning is also enabled.
                                        if (xData.getOfferId() <= 0 && DeploymentCacheManager.getInstance().isLearningEnabled()) {
                                            if (xData.getResponseType() == ResponseType.Accept.ordinal()) {
                                                throw new SystemException(InteractErrorCode.OFFER_ID_REQUIRED_FOR_LOG_AS_ACCEPT_REQUEST);
                                            } else if (xData.getResponseType() == ResponseType.Reject.ordinal()) {
                                                throw new SystemException(InteractErrorCode.OFFER_ID_REQUIRED_FOR_LOG_AS_REJECT_REQUEST);
                                            }
                                        }
                                    }
                                    IOffer offer = null;
                                    // Looked up for every row, because handleInferredOfferEvents
                                    // reads the interactive channel from it even when learning is
                                    // off.
                                    DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache(xData.getInteractiveChannelId());

                                    // Offer resolution order: a positive offer id first, else the
                                    // tracking code parsed as an offer code when the row's type is
                                    // OfferCode; with learning off, the offer stays null and is
                                    // passed on as null.
                                    if (DeploymentCacheManager.getInstance().isLearningEnabled()) {
                                        long offerId = xData.getOfferId();
                                        if (offerId > 0) {
                                            offer = deploymentCache.getOffer(offerId);
                                            if (offer == null) {
                                                _logger.debug("Offer with offerId " + offerId + " is missing in the Deployment Cache.");
                                            }
                                        } else if (xData.getTrackingCodeType() == TrackingCodeType.OfferCode.ordinal()) {
                                            IOfferCode offerCode = OfferUtil.getOfferCode(xData.getTrackingCode());
                                            offer = deploymentCache.getOffer(offerCode);
                                            if (offer == null) {
                                                _logger.debug("Offer with offer code " + xData.getTrackingCode() + " is missing in the Deployment Cache.");
                                            }
                                        }

                                        // With learning on, an unresolved offer fails the row so
                                        // learning is never fed a missing offer.
                                        if (offer == null) {
                                            throw new SystemException(InteractErrorCode.VALID_OFFER_REQUIRED_FOR_LOG_LEARNING);
                                        }
                                    }

                                    TreatmentData trmt = new TreatmentData(xData, offer);

                                    // Inferred events fire before the response is logged, so a
                                    // SystemException from logResponse or logLearning still leaves
                                    // those events fired.
                                    handleInferredOfferEvents(trmt, xData, offer, deploymentCache);
                                    // The following two if conditions are not mutually exclusive.
                                    if (ServicesManager.isResponseHistLogEnabled(audienceLevel)) {
                                        ServicesManager.getServicesInstance().logResponse(xData);
                                    }

                                    if (DeploymentCacheManager.getInstance().isLearningEnabled()) {
                                        ServicesManager.getServicesInstance().logLearning(deploymentCache, trmt, xData);
                                    }

                                    // The true flag is used for each processed row; the closing
                                    // call after the loop uses false.
                                    xSessResponseConsumerDBManager.markRecordsWithTerminalState(preparedStatement, MARK_SUCCESS, seqNumber, true);
                                    XSessResponseConsumerStats.getInstance().increaseSuccessfulRecordsProcessed();

                                    // When configured to generate only one response, stop after the first logged record.
                                    if (generateOnlyOneResponse && (counter == 0)) {
                                        break;
                                    }
                                    counter++;
                                } catch (SystemException e) {
                                    _logger.warn("When logging xSessionResponse data (" + xData.toString() + "): " + e.getLocalizedMessage());

                                    // Age is measured from the response date: with 180 minutes
                                    // keep-alive, a row 200 minutes old is marked failed now,
                                    // while one 100 minutes old stays for the next run.
                                    if (xData.getResponseDate().getTime() + this.keepAliveTime < System.currentTimeMillis()) {
                                        _logger.warn("Marking xSessionResponse data (" + xData.toString() + ") to failure because it could not be logged for longer than " + (this.keepAliveTime / 60000) + " minutes.");
                                        xSessResponseConsumerDBManager.markRecordsWithTerminalState(preparedStatement, MARK_FAILED, seqNumber, true);
                                    }
                                    XSessResponseConsumerStats.getInstance().increaseUnsuccessfulRecordsProcessed();
                                }
                            }
                        }
                        // Closing call with placeholder status and sequence -1, made only when
                        // rows were read, so the per-row marks above are applied through the
                        // prepared statement.
                        if (executeBatch) {
                            xSessResponseConsumerDBManager.markRecordsWithTerminalState(preparedStatement, -1, (long) -1, false);
                        }

                        // Closed here because the variable is reassigned next; the finally block
                        // only closes the second statement.
                        DataSourceUtil.closeStatement(preparedStatement);

                        preparedStatement = connection.prepareStatement(xSessResponseConsumerDBManager.getMarkRecordsForFailureSql(xSessResponseTableName));

                        // Records older than the keep alive time are marked as failed
                        xSessResponseConsumerDBManager.markRecordsForFailure(preparedStatement, System.currentTimeMillis() - this.keepAliveTime);

                        // Retry reset runs after success and failure marks and before purging, so
                        // rows left in processing become retryable next run.
                        xSessResponseConsumerDBManager.markRecordsForRetry(statement, xSessResponseTableName);
                        xSessResponseConsumerDBManager.purgeSuccessfulRecords(statement, xSessResponseTableName);

                        // The single commit for this level, covering lock, marks, failures,
                        // retries and purge together.
                        connection.commit();
                    }
                    catch (Exception e) {

                        // Rollback discards every mark made for this level; the rethrow leaves the
                        // loop, so later audience levels are not processed in this run.
                        DataSourceUtil.rollback(connection);
                        throw new XSessResponseConsumerManagerException(InteractErrorCode.DATA_ACCESS_ERROR_WITH_QUERY,
                                new Serializable[]{e.getLocalizedMessage(), sql}, e);
                    }
                    finally {
                        // Runs for every processed level, success or failure, so each iteration
                        // starts without open statements or connection.
                        DataSourceUtil.closeStatement(statement);
                        DataSourceUtil.closeStatement(preparedStatement);
                        DataSourceUtil.closeConnection(connection, true);
                        _logger.debug("XSessResponseConsumerManager.logResponseAndLearning completed for audience level " + audienceLevel);
                    }
                }
            }
        }
    }


    /**
     * Helper method to handle any inferred offer events /flowchart triggers as a result of the response we
     * logged by firing the treatment effect binder.
     *
     * @param trmt
     * @param xData
     * @param depOffer
     * @param deploymentCache
     */
    protected void handleInferredOfferEvents(TreatmentData trmt, IXSessionResponseData xData, IOffer depOffer, DeploymentCache deploymentCache) {
        // Construct the log response event that we will pass to the treatment effect binder method so that it can fire any relevant events.

        InteractSession session = new InteractSession();
        // A fresh session carrying only the interactive channel and the row's audience id, used as
        // the context for fired events.
        session.setInteractiveChannel(deploymentCache.getIC().getId(), deploymentCache.getIC().getName());
        session.setAudienceId(xData.getAudienceId());

        EventHandlingContext ctx = new EventHandlingContext(session, (NameValuePair[]) null);
        EventActionEnum triggeringAction = null;
        // Response type 1 maps to LogAccept and 2 to LogReject; any other value leaves the action
        // null, and null is still passed to the context and binder.
        switch (xData.getResponseType()) {
            case 1:
                triggeringAction = EventActionEnum.LogAccept;
                break;
            case 2:
                triggeringAction = EventActionEnum.LogReject;
                break;
            default:
                // We are only concerned with treatment effects caused by accept or reject.
                triggeringAction = null;
        }

        ctx.addParameter("Internal_BaseEventType", triggeringAction);
        ctx.addParameter("Internal_TargetTreatment", trmt);
        String respTypeCode = xData.getResponseTypeCode();
        // The response type code parameter is added only when the row carries one.
        if (respTypeCode != null) {
            ctx.addParameter("UACIResponseTypeCode", respTypeCode);
        }

        // Determine from the triggering action and response type code
        // if we would consider the response type code to be a "counted" response.
        ResponseTypeCodeAction responseAction = LogResponseEventAction.getResponseTypeAction(triggeringAction, respTypeCode, false);
        // Example: if the row's type code maps to LogAccept, countAsResponse is true; a code that
        // maps to any other action makes it false.
        boolean countAsResponse = responseAction == ResponseTypeCodeAction.LogAccept || responseAction == ResponseTypeCodeAction.LogReject;

        // Null or empty result means no treatment effect fired, and nothing further happens.
        List<EventHandler> inferredEvents = BaseSystemDefinedAction.handleLoggedTreatments(triggeringAction, countAsResponse, ctx, trmt);
        if (inferredEvents != null && inferredEvents.size() > 0) {
            for (EventHandler evtHandler : inferredEvents) {
                // Each handler is processed with its own originating event and context,
                // independently of the others.
                EventProcessor evtProc = new EventProcessor(null, evtHandler.getOriginatingEvent(), evtHandler.getContext());
                evtProc.process();
            }
        }
    }

    /**
     * Get a connection from the configured data source with auto commit
     * disabled and read committed isolation.
     *
     * @return the connection
     */
    private Connection getConnection() throws Exception {

        // Auto commit is turned off so the caller controls the transaction; read-committed
        // isolation is set on every connection handed out.
        Connection connection = DataSourceUtil.getConnection(dataSourceConfig.getJndiName());
        connection.setAutoCommit(false);
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        return connection;
    }

    /**
     * Picks the read query for one tracking code bean: offer ID match for TreatmentCode, treatment
     * code match for OfferCode, and null for any other type unless overridden.
     */
    private String getSQL(TrackingCodeBean trackingCodeBean, String table, AudienceId audienceDefinition) throws SystemException {
        String sql = null;
        int trackingCodeType = trackingCodeBean.getType();
        if (trackingCodeType == TrackingCodeType.TreatmentCode.ordinal()) {
            sql = xSessResponseConsumerDBManager.getOfferIDMatchSQL(table, audienceDefinition);
        } else if (trackingCodeType == TrackingCodeType.OfferCode.ordinal()) {
            sql = xSessResponseConsumerDBManager.getTreatmentCodeMatchSQL(table, audienceDefinition);
        }
        // Override applies only when the mode is exactly "Override SQL" and the override text is
        // non-empty; otherwise the generated query is kept.
        if (trackingCodeBean.getSQl().equals("Override SQL") && StringUtils.isNotEmpty(trackingCodeBean.getSQlOverride())) {
            sql = trackingCodeBean.getSQlOverride();
        }
        return sql;
    }

}
