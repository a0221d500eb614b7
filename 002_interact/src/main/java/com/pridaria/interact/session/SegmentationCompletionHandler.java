/*
 * Receives the result of a finished segmentation flowchart and stores it on the session named in
 * the result's callback data. It opens the session manager to hold the session's cache lock, adds
 * the result to the session, tells SegmentationResultUtil and marks the session updated. It then
 * closes the manager, so the last close writes the session back to the cache.
 */
package com.pridaria.interact.session;

import com.pridaria.interact.flowchart.FlowchartResult;
import com.pridaria.interact.flowchart.IResultNotification;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.DateUtil;

public class SegmentationCompletionHandler implements IResultNotification {
	
	private InteractLogger _logger = InteractLogger.getLogger(SegmentationCompletionHandler.class);

	@Override
	public void notify(FlowchartResult result) {
		// Follows the result's debug flag for logging during this call; the flag is set back to
		// false at the end.
		InteractLogger.setLogCfs(result.isDebug());
		SegmentationCallbackData data = (SegmentationCallbackData)result.getExecutionObject();
		String sessionId = data.getSessionId();
		if(_logger.isDebugEnabled()) {
			_logger.debug("Notifying on the completion of segmentation for session "+sessionId);
		}
		// Leaves the session untouched if the lock is not obtained in time.
		InteractSessionManager sessMgr = InteractSessionManager.open(sessionId);
		if(sessMgr==null){ 
			_logger.error(DateUtil.getFormattedCurrentTimstamp() + "Unable to get the lock for notifying segmentation completion of session "+sessionId);
			return;
		}
		try {
			InteractSession session = sessMgr.getSession();
			if(session==null){
				StringBuffer sb = new StringBuffer();
				sb.append("SegmentationCompletionHandler.notify(): No session exists for sessionID:");
				sb.append(result.getExecutionObject());
				sb.append(" even though flowchart just completed for flowchartexecution id: ");
				sb.append(result.getFlowchartExecutionId());
				_logger.warn(sb.toString());
			} else {
				if(_logger.isDebugEnabled()) {
					_logger.debug("SegmentationCompletionHandler.notify() @"+System.identityHashCode(session)+":"+result.getFlowchartExecutionId()+":"+data.toString());
				}
				if(_logger.isDebugEnabled()) {
					_logger.debug("Updating segmentation result for session "+sessionId);
				}
				session.addFlowchartResult(result);
				SegmentationResultUtil.getInstance().updated(sessionId, session);
				if(_logger.isDebugEnabled()) {
					_logger.debug("Updating session manager for session "+sessionId);
				}
				// Marks the manager dirty so that close writes the session, now holding the new
				// result, back to the cache.
				sessMgr.updateSession(session);
				if(_logger.isDebugEnabled()) {
					_logger.debug("Updated segmentation results for session: "+session.getId());
				}
			}
		} finally {
			// Balances the open above even if the update throws.
			InteractSessionManager.close(sessionId);
		}
		InteractLogger.setLogCfs(false);
	}

}
