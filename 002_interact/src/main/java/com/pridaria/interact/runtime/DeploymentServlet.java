/*
 * Serves HTTP requests that drive deployment. Each GET or POST names an action, which doPost
 * dispatches to authentication, chunked upload of deployment data, a cache reload or a status
 * query. Every outcome, including failures caught as exceptions, becomes a numeric status plus a
 * map from error resource keys to arguments. DeploymentMessageXMLUtil serializes these, and the
 * result is written as a UTF-8 body with an explicit length. Uploads arrive as numbered chunks
 * handled by a DeploymentContextObject: chunk 0 resets the context, and it is reset again after
 * the last chunk. Status queries compare the context's last activity time with a timeout, in
 * seconds, read once when the class loads.
 */
package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.DeploymentConstants;
import com.pridaria.Campaign.utils.DeploymentMessageXMLUtil;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.DeploymentContextObject;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.PlatformAuthenticator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DeploymentServlet extends HttpServlet {	
	
	private static final long serialVersionUID = 1L;
	private static InteractLogger LOG = InteractLogger.getLogger(DeploymentServlet.class);

	/**deployment timeout, in seconds;*/
	public static final String DEPLOYMENT_TIMEOUT="com.unica.interact.deployment.timeoutInSecs";
	/**
	 * Default of 180 seconds, kept when the property is absent or blank; a non-numeric value makes
	 * Integer.parseInt throw during class initialization.
	 */
	private static int _timeout=180;
	
	// Controls how the Content-Length header for the response is written.
	//
	// Valid values:  setContentLength (default), setHeader, addHeader
	// 
	private static String contentLengthWriteApproach = System.getProperty("Interact.DeploymentServlet.CLWA", "");



	
	static {
		// Runs once when the class loads, so changing the property afterwards has no effect.
		String timeout = System.getProperty(DEPLOYMENT_TIMEOUT);
		if (null != timeout && timeout.trim().length() >0)
			_timeout = Integer.parseInt(timeout);
		

	}
	
	
	/**
	 * GET is handled exactly like POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		doPost(request, response);
	}
	
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
				
		// Error resource keys mapped to message arguments; sent back in the response XML together
		// with the status.
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		// Stays UNKNOWN unless an action or a catch block sets it; deployData and notify set no
		// status themselves, so on success they report UNKNOWN.
		int status = DeploymentConstants.DEPLOY_STATUS_UNKNOWN;

		// Declared outside the try so it can be logged together with the response.
		// 
		String action = "";

		try {			
			// Set before any parameter is read, so parameters are decoded as UTF-8.
			request.setCharacterEncoding("UTF-8");
			response.setContentType("text/html;charset=UTF-8");		

			action = request.getParameter("action");		
			
			if(LOG.isDebugEnabled()) {
				LOG.debug("In class:DeploymentServlet - request action received : " + action);
			}
			
			// A missing or blank action becomes a SystemException and is reported as FAILED; a
			// non-blank action that matches no branch falls through and reports UNKNOWN with no
			// error.
			if(action == null || action.trim().length() == 0) {
				Serializable[] args = {action};
				throw new SystemException(InteractErrorCode.UNSUPPORTED_DEPLOYMENT_ACTION_REQUEST,args);
			}
			
			if(action.equalsIgnoreCase("authenticate")) {
				status = requestToAuthenticate(request);
			} else if(action.equalsIgnoreCase("deployData")) {
				// The subaction parameter is converted to a deployment purpose, which selects the
				// context object that handles the chunk.
				requestToDeploy(request,errors, DeploymentConstants.convertToEnum(request.getParameter("subaction")));
			} else if(action.equalsIgnoreCase("notify")) {
				requestToReload(request);
			} else if(action.equalsIgnoreCase("getStatus")) {
				status = requestToGetStatus(request);
			}
			
			if(LOG.isDebugEnabled()) {
				LOG.debug("doPost():  Processing complete.  action=" + action + " status=" + status);
			}
		}
		catch (SystemException e) {
			// Each catch maps the exception kind to a status: SecurityException gives AUTH_FAILED
			// with no error entry, and the others give FAILED with an error entry keyed by
			// resource key.
			status = DeploymentConstants.DEPLOY_STATUS_FAILED;			
			errors.put(e.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) e.getArguments());
			LOG.error("Caught SystemException in DeploymentServlet",e);
		} 
		catch (SecurityException e) {
			status = DeploymentConstants.DEPLOY_STATUS_AUTH_FAILED;
			LOG.error("Caught SecurityException in DeploymentServlet",e);
		} 
		catch (MissingResourceException mre) {
			status = DeploymentConstants.DEPLOY_STATUS_FAILED;
			Serializable[]args = {mre.getKey()};
			errors.put(InteractErrorCode.MISSING_RESOURCE_BUNDLE.getResourceKey(), args);
			LOG.error("Caught MissingResourceException in DeploymentServlet",mre);
		} 
		catch (Exception e) {
			status = DeploymentConstants.DEPLOY_STATUS_FAILED;
			Serializable[] args = {MiscellaneousUtils.getErrorMessageForDisplay(e)};
			errors.put(InteractErrorCode.UNEXPECTED_DEPLOYMENT_EXCEPTION.getResourceKey(), args);
			LOG.error("Caught Exception in DeploymentServlet",e);
		}
		
		try {	
			// Runs after dispatch whatever the outcome, so a status response is written unless
			// this block itself fails.
			String statusXML = DeploymentMessageXMLUtil.toXML(status, errors);
			
			// Length is counted in UTF-8 bytes rather than characters, so multi-byte characters
			// are sized correctly in the header.
			byte[]responseContentBytes = statusXML.getBytes("UTF-8");
			int responseContentLength = responseContentBytes.length;			
			
			response.setContentType("text/html;charset=UTF-8");	
			
			// Empty or setContentLength selects the default; any other unrecognized value writes
			// no length header at all.
			boolean bUseDefaultApproach = contentLengthWriteApproach.equalsIgnoreCase("") || contentLengthWriteApproach.equalsIgnoreCase("setContentLength");

			if (bUseDefaultApproach) {
				response.setContentLength(responseContentLength);
			}
			else if (contentLengthWriteApproach.equalsIgnoreCase("setHeader")) {
				response.setHeader("Content-Length", ""+responseContentLength);
			}
			else if (contentLengthWriteApproach.equalsIgnoreCase("addHeader")) {
				response.addHeader("Content-Length", ""+responseContentLength);
			}

			
			if(LOG.isDebugEnabled()) {
				// DEPLOYMENT_STATUS_TO_STRING.get returns null for statuses not in the map, and
				// the concatenation prints that as null instead of failing.
				LOG.debug(String.format("doPost():  Writing response.     action=%20s  status=%3d [%30s]\n    requestURL=%s\n    response-contentLength=%d  response-content=[\n%s]",
						action,
						status,
						""+DEPLOYMENT_STATUS_TO_STRING.get(status),
						request.getRequestURL().toString(),
						responseContentLength,
						""+statusXML));
			}
			
			OutputStream os = response.getOutputStream();
			os.write(responseContentBytes);	
			os.flush();

		} 
		catch(Exception e) {
			LOG.error("while trying to write to response" , e);
			// Failures while writing reach the container as a ServletException.
			throw new ServletException(e);
		}
	}
	
	/**
	 * Returns AUTH_FAILED without calling the authenticator when either encrypted parameter is
	 * null or empty; only the lengths are logged, with -1 standing for null.
	 */
	private int requestToAuthenticate(HttpServletRequest request) {
		
		String encryptedUsername = request.getParameter("ext_username_encrypted");
		String encryptedPassword = request.getParameter("ext_password_encrypted");
		
		int encryptedUsernameLen = (encryptedUsername==null)? -1: encryptedUsername.length();
		int encryptedPasswordLen = (encryptedPassword==null)? -1: encryptedPassword.length();
		if (LOG.isDebugEnabled()) {
			LOG.debug("requestToAuthenticate():  Beginning authentication.  encryptedUsernameLen="+encryptedUsernameLen+"  encryptedPasswordLen"+encryptedPasswordLen);
		}
		
		if (StringUtils.isEmpty(encryptedUsername) || StringUtils.isEmpty(encryptedPassword)){
			LOG.error("requestToAuthenticate():  Authentication failed. The username or password string passed in was empty.");
			return DeploymentConstants.DEPLOY_STATUS_AUTH_FAILED;
		}
		
		// PlatformAuthenticator decides the result; the true flag is passed as given.
		boolean isAuthenticated = PlatformAuthenticator.authenticate(encryptedUsername, encryptedPassword, true);
		int returnValue = (isAuthenticated)? DeploymentConstants.DEPLOY_STATUS_AUTH_SUCCESSFUL: DeploymentConstants.DEPLOY_STATUS_AUTH_FAILED;
		if (LOG.isDebugEnabled()) {
			LOG.debug("requestToAuthenticate():  Deployment request user authentication complete.  isAuthenticated="+isAuthenticated+"  requestStatus="+deploymentStatusToString(returnValue));			
		}
		
		return returnValue;
	}
	
	/**
	 * Checks the chunk parameters, picks the context object, reads the body and hands the chunk to
	 * the context. When a parameter is missing, checkData records an error and the body is never
	 * read.
	 */
	private void requestToDeploy(HttpServletRequest request,Map<String, Serializable[]> errors, DeploymentConstants.DeploymentPurpose deploymentPurpose) 
		throws SystemException,IOException {

		boolean result = false;
		DeploymentContextObject depContextObj = null;
		String sequenceId = request.getParameter("chunkSeqNumber");
		String deploymentId = request.getParameter("deploymentId");
		String totalDataSize = request.getParameter("totalDataSize");
		String chunkSizeStr = request.getParameter("chunkSize");
		String icid = request.getParameter("icid");			
		String userIdStr = request.getParameter("userID");
		result = checkData(sequenceId, deploymentId, totalDataSize, chunkSizeStr, 
				icid, userIdStr, errors);
		
		if(result) {
			// create a deployment context object based on the deployment purpose
			if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT || deploymentPurpose == DeploymentConstants.DeploymentPurpose.UNDEPLOYMENT) {
				// Full deployments and undeployments use the context obtained for this
				// deploymentId; every other purpose uses the validation-only context.
				depContextObj = DeploymentContextObject.getInstance(deploymentId);
			}
			else {
				// any other purpose uses the validation-only context
				depContextObj = DeploymentContextObject.getValidationOnlyInstance();
			}
			// Only a first chunk is rejected when a deployment is active; later chunks pass
			// through to the same context.
			if (depContextObj.isDeploymentActive() && sequenceId.equals("0")) {
				LOG.error("Attempt to deploy when current deployment is still in progress");
				throw new SystemException(InteractErrorCode.DEPLOYMENT_ALREADY_PROGRESS);
			}
			// Chunk 0 starts a new deployment, so any leftover state in the context is cleared
			// first.
			if(sequenceId.equals("0")) {
				depContextObj.reset();
			}
			
			// Read the request body in fixed-size packets
			int contentLength = request.getContentLength();
			// The buffer is sized from the request's declared content length.
			byte[]content = new byte[contentLength];			
			InputStream inputStream = request.getInputStream();

			try {
				int pos = 0;
				// Reads up to 500 bytes at a time, appending each packet at pos, until end of
				// stream or until pos reaches the content length. With full reads, a 1200-byte
				// body arrives as 500, 500 and 200 bytes, leaving pos at 1200, and the next pass
				// stops.
				int PACKET_SIZE = 500;
				while (true) {
					byte[] packet = new byte[PACKET_SIZE];
					int readCount = inputStream.read(packet);
					if (readCount == -1 || pos >= contentLength) {
						break;
					}
					System.arraycopy(packet, 0, content, pos, readCount);
					pos += readCount;
				}
				depContextObj.requestToDeploy(totalDataSize,
						 				   chunkSizeStr,
						 				   deploymentId,
						 				   icid,
						 				   sequenceId,
						 				   content,
						 				   userIdStr, 
						 				   errors, 
						 				   deploymentPurpose);
			}
			catch(IOException ioe) {
				// On an I/O failure the context is reset before the exception is rethrown, so the
				// partial upload is abandoned.
				depContextObj.reset();
				throw ioe;
			}
			finally {
				// The stream is closed whether or not the chunk was accepted.
				inputStream.close();
			}

			// After the final chunk the context is reset so that a new deployment can start.
			int iseqId = Integer.parseInt(sequenceId);			
			if(depContextObj.isLastChunk(iseqId)) {
			depContextObj.reset();
				LOG.info("Resetting the object deploymentContextObject. Ready for another deployment");
			}
		}
	}
	
		
	/**
	 * With no active context, uses the recorded runtime status for the deployment id, then the
	 * global one. With an active context, reports STARTED unless the sender has been idle longer
	 * than the timeout.
	 */
	private int requestToGetStatus(HttpServletRequest request) throws SystemException {
		
		String deploymentId = request.getParameter("deploymentId");
		
		if(deploymentId == null) {
			throw new SystemException(InteractErrorCode.NULL_DEPLOYMENT_ID,
						null,
						null,
						"deploymentId not found in request when procesing requestToGetStatus");
		}
		
		int status = -1;
		DeploymentContextObject depContextObj = DeploymentContextObject.getInstance(deploymentId);
		if(depContextObj == null || !depContextObj.isDeploymentActive())
		{
			boolean isGlobal = false;
			// new Long throws NumberFormatException for a non-numeric id, which doPost reports as
			// an unexpected exception.
			int statusID = DeploymentContextObject.getRTDeploymentStatus(new Long(deploymentId));
			if (statusID == DeploymentConstants.DEPLOY_STATUS_UNKNOWN){
			    isGlobal = true;
			    statusID = DeploymentContextObject.getRTDeploymentGlobalStatus(new Long(deploymentId));
			}			
			// Unknown in both records is reported as FAILED.
			if (statusID == DeploymentConstants.DEPLOY_STATUS_UNKNOWN) {
				status = DeploymentConstants.DEPLOY_STATUS_FAILED;
			}
			else if (statusID == DeploymentConstants.DEPLOY_STATUS_STARTED) {
				// A record still marked STARTED with no active context is finalized; the status
				// becomes FAILED only when finalizing returns a positive count, and otherwise
				// stays -1.
				int ret = 0;
				if (isGlobal) {
					ret = RTDeploymentManager.getInstance().finalizeUnfinishedGlobalDeployments();
				}
				else {
					ret = RTDeploymentManager.getInstance().finalizeUnfinishedDeployments();
				}
				if (ret > 0)
					status = DeploymentConstants.DEPLOY_STATUS_FAILED;
			}	
			else {
				status = statusID;
			}
		}
		else {
			long now = System.currentTimeMillis();
			// With the default 180-second timeout, a context idle for 181000 ms exceeds the 180000
			// ms limit. It is reset, both finalizers run and a timeout error naming the deployment
			// id and the timeout is thrown.
			if ((now - depContextObj.getLastActivityTime()) > _timeout*1000) {
				depContextObj.reset();
				RTDeploymentManager.getInstance().finalizeUnfinishedDeployments();
				RTDeploymentManager.getInstance().finalizeUnfinishedGlobalDeployments();
				Serializable[] args = {deploymentId, DeploymentServlet._timeout + ""};
				throw new SystemException(InteractErrorCode.DEPLOYMENT_SENDER_TIMED_OUT, args,
						null,"");
			}
			else {
				status = DeploymentConstants.DEPLOY_STATUS_STARTED;
			}
		}
		
		return status;
	}	
	
	private void requestToReload(HttpServletRequest request)
			throws SystemException {

	    // A missing or blank icid reloads the global cache; otherwise the cache is rebuilt for
	    // that icid, and a non-numeric value throws NumberFormatException.
	    String strIC = request.getParameter("icid");	
	    if (strIC == null || strIC.trim().length() == 0)
	    {
	    	DeploymentCacheManager.initializeGlobal();
	    }
	    else
	    {
	    	long icid = Long.parseLong(strIC);
		    DeploymentCacheManager.initialize(icid);
	    }	     
	}

	/**
	 * Returns false after recording the first missing or empty parameter under the null-parameter
	 * error key; icid is not checked.
	 */
	private boolean checkData(
			String sequenceId, 
			String deploymentId, 
			String totalDataSize, 
			String chunkFactorStr, 
			String icid, 
			String userIDStr, 
			Map<String, Serializable[]> errors) {
	
		// The expected chunk count is the ceiling of total size over chunk size and is used only
		// for logging. For example, 1200 bytes with 500-byte chunks gives ceil(2.4) = 3, so
		// sequence 0 is logged as chunk 1 of 3.
		int totalChunksExpected = (int) Math.ceil(Long.parseLong(totalDataSize) / (Long.parseLong(chunkFactorStr)*1.0));
		LOG.info("checkData():  Deployment Data Chunk Received.  deploymentId=" + deploymentId + "  chunkIndex=" + (Integer.parseInt(sequenceId)+1) + " of " + totalChunksExpected + "  totalDataSizeInBytes=" + totalDataSize+ "  chunkSizeInBytes=" + chunkFactorStr + "  icid=" + icid);
		
		if(sequenceId == null || sequenceId.equals("")) {
			Serializable[] args = {"seqId"};
			errors.put(InteractErrorCode.NULL_PARAMETER_ENCOUNTERED_ON_DEPLOYMENT_REQUEST.getResourceKey(), args);
			return false;
		}
		
		if(deploymentId == null || deploymentId.equals("")) {
			Serializable[] args = {"depId"};
			errors.put(InteractErrorCode.NULL_PARAMETER_ENCOUNTERED_ON_DEPLOYMENT_REQUEST.getResourceKey(), args);
			return false;
		}
		
		if(totalDataSize == null || totalDataSize.equals("")) {
			Serializable[] args = {"totalDataSize"};
			errors.put(InteractErrorCode.NULL_PARAMETER_ENCOUNTERED_ON_DEPLOYMENT_REQUEST.getResourceKey(), args);
			return false;
		}
		
		if(chunkFactorStr == null || chunkFactorStr.equals("")) {
			Serializable[] args = {"chunkFactor"};
			errors.put(InteractErrorCode.NULL_PARAMETER_ENCOUNTERED_ON_DEPLOYMENT_REQUEST.getResourceKey(), args);
			return false;
		}
		
		if(userIDStr == null || userIDStr.equals("")) {
			Serializable[] args = {"userIDStr"};
			errors.put(InteractErrorCode.NULL_PARAMETER_ENCOUNTERED_ON_DEPLOYMENT_REQUEST.getResourceKey(), args);
			return false;
		}
		
		return true;
	}


	/**
	 * Pads the status to three digits and appends its name in brackets, so a status of 5 prints as
	 * 005 followed by the name.
	 */
	private String deploymentStatusToString(int status) {
		return String.format("%03d [%s]", status, ""+DeploymentConstants.getDeploymentStatusString(status));
	}
	
	
	// Return the string representation of the most frequently encountered response statuses.
	// Used in logging to improve the readability of the logs.
	public static final HashMap<Integer, String> DEPLOYMENT_STATUS_TO_STRING = new HashMap<Integer, String>();
	static {
		// Filled when the class loads; statuses missing from this map show as null in doPost's
		// debug log.
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_INITIALIZED, "DEPLOY_STATUS_INITIALIZED");
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_STARTED, "DEPLOY_STATUS_STARTED");
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_SUCCESSFUL, "DEPLOY_STATUS_SUCCESSFUL");
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_FAILED, "DEPLOY_STATUS_FAILED");
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_AUTH_SUCCESSFUL, "DEPLOY_STATUS_AUTH_SUCCESSFUL");
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_AUTH_FAILED, "DEPLOY_STATUS_AUTH_FAILED");
		DEPLOYMENT_STATUS_TO_STRING.put(DeploymentConstants.DEPLOY_STATUS_UNKNOWN, "DEPLOY_STATUS_UNKNOWN");
		
	}

}
