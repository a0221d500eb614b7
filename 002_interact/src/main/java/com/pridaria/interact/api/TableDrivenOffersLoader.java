/*
 * Loads per-audience score overrides and suppressed offers into an InteractSession, written as a
 * Callable so it can be submitted to an executor. The two loads run in order, and each runs only
 * when its manager reports the feature enabled for the audience level and the deployment's getIC
 * value. A SystemException in either load becomes an error message on the response and a log
 * entry, and the other load still runs. Timings go both to the ServiceAPIMonitorObject duration
 * totals and to APIDetailStatsBean.
 */
package com.pridaria.interact.api;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.OfferSuppressionManager;
import com.pridaria.interact.runtime.ScoreOverrideManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.concurrent.Callable;

public class TableDrivenOffersLoader implements Callable<Boolean> {

    private static final InteractLogger _logger = InteractLogger
            .getLogger(TableDrivenOffersLoader.class);
    /**
     * The session and the response belong to the request being processed, and call writes into
     * both.
     */
    private final InteractSession session;
    private final ResponseImpl res;
    private final DeploymentCache deploymentCache;

    public TableDrivenOffersLoader(InteractSession session, ResponseImpl res, DeploymentCache deploymentCache) {
        this.session = session;
        this.res = res;
        this.deploymentCache = deploymentCache;
    }

    /**
     * load score overrides (whitelist) and suppressed offers (blacklist) for the session's audience
     */
    @Override
    public Boolean call() throws Exception {
        // Returns TRUE whenever it finishes, even after a failed load, so such failures show only
        // as response messages; any exception other than SystemException escapes from call.
        IAudienceID audienceId = session.getAudienceId();
        long ts1 = System.currentTimeMillis();
        try {
            ScoreOverrideManager sm = null;
            sm = ScoreOverrideManager.getInstance();
            if (ScoreOverrideManager.isScoreOverrideEnabled(
                    audienceId.getAudienceLevel(), deploymentCache.getIC())) {
                // Score override time is added only when the feature is enabled, and it is timed
                // from here rather than from ts1.
                long time1 = System.currentTimeMillis();
                session.addScoreOverrideByOfferCodeMap(sm.getScoreOverrideMap(
                        audienceId, deploymentCache));
                ServiceAPIMonitorObject.getInstance()
                        .increaseLoadScoreOverrideDuration(
                                System.currentTimeMillis() - time1);
            }
        } catch (SystemException e) {
            // The message names the session and the audience, and processing continues with the
            // suppression load.
            String message = AdvisoryMessageCodesUtil.createMsg(
                    AdvisoryMessageCodes.SCORE_OVERRIDE_LOAD_FAILED,
                    session.getId(), audienceId.toString());
            ResponseImpl.addMessage(res, Response.STATUS_ERROR,
                    AdvisoryMessageCodes.SCORE_OVERRIDE_LOAD_FAILED,
                    message, e.getMessage());
            _logger.error(message, e);
        }
        // ts2 ends the whitelist timing and starts the suppression timing.
        long ts2 = System.currentTimeMillis();
        APIDetailStatsBean.getInstance().logMetrics("processAudience.loadWhiteList",
                MonitoringStatElementType.CounterAndExecTime, ts2 - ts1);
        try {
            OfferSuppressionManager sm = null;
            sm = OfferSuppressionManager.getInstance();
            if (OfferSuppressionManager.isOfferSuppressionEnabled(
                    audienceId.getAudienceLevel(), deploymentCache.getIC())) {
                session.addBlacklistOfferCodes(sm.getSuppressedOffers(
                        audienceId, deploymentCache));
                ServiceAPIMonitorObject.getInstance()
                        .increaseLoadOfferSuppressionDuration(
                                System.currentTimeMillis() - ts2);
            }
        } catch (SystemException e) {
            String message = AdvisoryMessageCodesUtil.createMsg(
                    AdvisoryMessageCodes.OFFER_SUPPRESSION_LOAD_FAILED,
                    session.getId(), audienceId.toString());
            ResponseImpl.addMessage(res, Response.STATUS_ERROR,
                    AdvisoryMessageCodes.OFFER_SUPPRESSION_LOAD_FAILED,
                    message, e.getMessage());
            _logger.error(message, e);
        }
        // Measured from ts1, so loadBlackList covers both loads: for example, 30 ms for overrides
        // and 20 ms for suppression logs 50 ms here.
        APIDetailStatsBean.getInstance().logMetrics("processAudience.loadBlackList",
                MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts1);
        return Boolean.TRUE;
    }

}
