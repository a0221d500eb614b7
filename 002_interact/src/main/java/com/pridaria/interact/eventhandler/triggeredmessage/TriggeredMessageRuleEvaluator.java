/*
 * Evaluates a rule expression for one interaction session and reduces the result to a boolean. A
 * single shared instance holds a pooled parser factory. Each call builds a fresh evaluation
 * context from the session's interactive-channel deployment, its audience-level table mapping, its
 * session data and its segments. It then parses the expression, reads the first result for the
 * session's audience, releases the parser and records the call time as a metric.
 */
package com.pridaria.interact.eventhandler.triggeredmessage;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.interact.api.APIDetailStatsBean;
import com.pridaria.interact.flowchart.Segment;
import com.pridaria.interact.flowchart.dataaccess.CachedRuntimeDBAccess;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprParser;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.JepFactory;
import com.pridaria.interact.flowchart.macrolang.PoolableJepFactory;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Rule parser  based on JEP expression
 */
public class TriggeredMessageRuleEvaluator {

	/** My Logger Instance */
	private static final InteractLogger _logger = InteractLogger.getLogger(TriggeredMessageRuleEvaluator.class);

	/**
	 * Pooled factory shared by all evaluations; each call's context is pointed at it so that
	 * parsers come from the same pool.
	 */
	protected JepFactory jepFactory;

	private final static TriggeredMessageRuleEvaluator _instance = new TriggeredMessageRuleEvaluator();

	private TriggeredMessageRuleEvaluator() {
		EvalContext evalContext = new EvalContext();
		jepFactory = new PoolableJepFactory(evalContext);
	}

	public static TriggeredMessageRuleEvaluator getInstance() {
		return _instance;
	}

	/** Evaluate the rule expression 
	 * @throws SystemException */
	public boolean evaluateExpr(String ruleExpr, InteractSession session) throws SystemException {

		if (_logger.isDebugEnabled()) {
			_logger.debug("Evaluting expression " + ruleExpr);
		}
		long ts = System.currentTimeMillis();

		long icId = session.getInteractiveChannelId();
		// The deployment cache is looked up on every call by interactive channel ID. Its table
		// mapping for the session's audience level supplies the profile table name and database
		// access.
		DeploymentCache deploymentCache = DeploymentCacheManager.getInstance().getDeploymentCache( icId );
		IAudienceID audienceId = session.getAudienceId();
		TableMappingInfo tableMappingInfo = deploymentCache.getTableMappingInfo(audienceId.getAudienceLevel());

		EvalContext evalContext = new EvalContext();
		evalContext.setSessionId(session.getId());
		CachedRuntimeDBAccess runtimeDBAccess = CachedRuntimeDBAccess.createCachedRuntimeDBAccess(tableMappingInfo, true);
		evalContext.setRuntimeDBAccess(runtimeDBAccess);
		evalContext.setInteractionTableName(tableMappingInfo.getProfileTableName());
		evalContext.addDerivedFields(createDerivedFields(session));
		evalContext.setJepFactory(jepFactory);
		IInteractSessionData sessionData = session.getSessionData();
		evalContext.setSessionData(sessionData);
		// Only the session's own audience ID is set, and the result is read back for that same ID.
		List<IAudienceID> audienceIds = new LinkedList<IAudienceID>();
		audienceIds.add(audienceId);
		evalContext.setAudienceIds(audienceIds);

		ExprParser exprParser = null;
		ExprResult exprResult = null;
		try {
			exprParser = new ExprParser(ruleExpr, evalContext);
			exprResult = exprParser.getValue();
			List<Object> results = exprResult.getResult(audienceId);

			if (_logger.isTraceEnabled()) {
				_logger.trace("Result returned from JEP: " + results);
			}

			// A null or empty result list counts as false.
			if (results == null || results.size() == 0) {
				return false;
			}

			// Only the first result counts. A Boolean is returned as it is. A Number is true only
			// when it equals exactly 1.0, so 1 gives true while 0.5 or 2 give false. Any other
			// type gives false.
			Object objRes = results.get(0);
			if (objRes instanceof Boolean) {
				return (Boolean) objRes;
			}
			else if (objRes instanceof Number) {
				return Double.compare(((Number) objRes).doubleValue(), 1.0) == 0;
			}

			return false;
		}
		catch (SystemException se) {
			// A SystemException is rethrown unchanged, and the finally block still runs.
			throw se;
		}
		finally {
			// The parser is released on every path that created it, including when getValue
			// throws. The elapsed milliseconds are logged as a metric even when evaluation fails.
			if (exprParser != null) {
				exprParser.release();
			}
			APIDetailStatsBean.getInstance().logMetrics("Parser.evaluateExpr", 
					MonitoringStatElementType.CounterAndExecTime, System.currentTimeMillis() - ts);
		}
	}

	/**
	 * Add Segment derived Parameters from runtime to the expression evaluator.
	 */
	private List<DerivedField> createDerivedFields(InteractSession session) {
		List<DerivedField> derivedFields = new ArrayList<DerivedField>();
		Set<Segment> segments = session.getSegments();
		DerivedField dfSegment = createDerivedField("Segment", segments);
		derivedFields.add(dfSegment);
		return derivedFields;
	}

	private DerivedField createDerivedField(String attrName, Object attrValue) {
		DerivedField derivedField =	new DerivedField(attrName, "", false);
		derivedField.setValue(attrValue);
		return derivedField;
	}
}
