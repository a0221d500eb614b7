/*
 * Assembles a deployment package that arrives as numbered byte chunks into one array, then, on the
 * last chunk, turns it into a deployment object, validates it and records the outcome through
 * RTDeploymentManager. The chunk layout, the target array, the write offset and the total size are
 * instance fields that persist between calls, so a full package is built across several
 * requestToDeploy calls on the same object. getInstance hands every caller one shared instance,
 * while getValidationOnlyInstance gives a separate one. Chunks other than sequence 0 are written
 * at the running offset, so they must come in sequence order. reset returns the fields to their
 * starting values after a failed call.
 */
package com.pridaria.interact.util;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.DeploymentConstants;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.Campaign.interact.deployment.model.DeploymentUtility;
import com.pridaria.Campaign.interact.deployment.model.IGlobalData;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeploymentContextObject 
{
	
	/**
	 * The single instance returned by getInstance; its chunk state is shared by every caller.
	 */
	private static DeploymentContextObject _deploymentContextObject = new DeploymentContextObject();
	
	/**
	 * Length of each chunk, indexed by sequence id; built once, on the first call after a reset.
	 */
	private List<Integer> buffers = null;
	private byte[] depData = null;
	/**
	 * -1 means the total size is not yet known; it is parsed from the first call's totalDataSize
	 * and kept for later chunks.
	 */
	private int dataSize = -1;
	private int chunkSize = 500;
	/**
	 * Offset in depData where the next chunk is copied; grows by each chunk's length.
	 */
	private int pos = 0;
	private InteractLogger LOG = InteractLogger.getLogger(DeploymentContextObject.class);
	private Long deploymentId;
	/**
	 * Set at the start and end of each request and on reset, and exposed through
	 * getLastActivityTime.
	 */
	private long lastActivity = System.currentTimeMillis();
	private boolean deploymentActive = false;
	
	private DeploymentContextObject() {
		super();
	}
	
	/**
	 * The deploymentId argument is not used; every caller gets the same shared object.
	 */
	public static DeploymentContextObject getInstance(String deploymentId){
		return _deploymentContextObject;
	}
	
	/**
	 * A new object with its own chunk state, so this assembly does not touch the shared instance.
	 */
	public static DeploymentContextObject getValidationOnlyInstance(){
		return new DeploymentContextObject();
	}
	
    /**
     * Processes one chunk: validates its sequence id, copies its bytes into depData and, when it
     * is the last chunk, builds, validates and records the deployment. A SystemException is caught
     * and its resource key and arguments are added to errors; validation failures are also
     * reported through errors.
     */
    public void requestToDeploy(String totalDataSize, 
                                String chunkSizeStr, 
                                String deploymentIdStr, 
                                String icidStr, 
                                String sequenceId, 
                                byte[] content,
                                String userIDStr, 
                                Map<String, Serializable[]> errors,
                                DeploymentConstants.DeploymentPurpose deploymentPurpose) throws SystemException{
        // Cleared only at the very end of the try block, so any exception, whether caught here or
        // passed on, leaves it true and makes the finally block reset the state.
        boolean methodDidNotComplete = true;
        try {
            deploymentActive = true;
            lastActivity = System.currentTimeMillis();

            if ( deploymentIdStr == null || deploymentIdStr.trim().length() == 0 ) {
                throw new SystemException( InteractErrorCode.NULL_DEPLOYMENT_ID );
            }
            deploymentId = new Long ( deploymentIdStr );
            long icid = 0;
            if(icidStr != null && icidStr.length() > 0){
               icid = Long.parseLong(icidStr);
            }
            // Only the first call after a reset parses the total size; totalDataSize on later
            // calls is ignored here.
            if(dataSize == -1){
              dataSize = Integer.parseInt(totalDataSize);
            }
            if(dataSize < 0){
              Serializable[] args = {deploymentIdStr, icidStr};
              throw new SystemException(InteractErrorCode.UNABLE_TO_READ_DEPLOYMENT_PACKAGE, args);
            }
            chunkSize = Integer.parseInt(chunkSizeStr);
            int isequenceId = Integer.parseInt(sequenceId);
            if(buffers == null){
              buffers = DeploymentUtil.createDataBuffers(totalDataSize, chunkSize, deploymentIdStr);
            }
            // The target array is sized once from the total, e.g. 1200 bytes, and filled in by the
            // following chunks.
            if(dataSize != -1 && depData == null){
              depData = new byte[dataSize];
            }
            // A sequence id outside 0..buffers.size()-1, e.g. 3 with three chunk lengths, is
            // reported as an unreadable package.
            if(isequenceId < 0 || isequenceId >= buffers.size()){
              Serializable[] args = {deploymentIdStr, icidStr};
              throw new SystemException(InteractErrorCode.UNABLE_TO_READ_DEPLOYMENT_PACKAGE, args);
            }
            int dataBuffer = buffers.get(isequenceId).intValue();
            // The chunk's bytes are taken from the end of content: with 520 bytes received and a
            // chunk length of 500, copying starts at index 20.
            int dataindex = content.length - dataBuffer;
            int isActive = 1;
            // Undeployment registers the deployment as inactive (0); every other purpose uses 1.
            if (deploymentPurpose == DeploymentConstants.DeploymentPurpose.UNDEPLOYMENT){
            	isActive = 0;
            }
            // Only the first chunk of a full deployment or undeployment registers the deployment,
            // as an RT deployment when icid is positive and as global data otherwise.
            if ((deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT 
            		|| deploymentPurpose == DeploymentConstants.DeploymentPurpose.UNDEPLOYMENT)
            		&& isequenceId == 0){
                if(icid > 0) {
                
                RTDeploymentManager.getInstance().addRTDeployment( new Long ( deploymentIdStr ).longValue(), 
                                                                   Long.parseLong(icidStr), 
                                                                   Integer.parseInt(userIDStr), isActive );
                } else {
                	RTDeploymentManager.getInstance().addDeploymentGlobalData( new Long ( deploymentIdStr ).longValue(), 
                            (byte []) null,
                            2,  
                            Integer.parseInt(userIDStr) );
                }
                // Sequence 0 is always written at offset 0, whatever pos holds.
                checkChunkBounds(dataindex, 0, dataBuffer, deploymentIdStr, icidStr);
                System.arraycopy(content, dataindex, depData, 0, dataBuffer);
                pos += dataBuffer;
            } else {
              // Later chunks append at pos, e.g. the second 500-byte chunk lands at 500..999.
              checkChunkBounds(dataindex, pos, dataBuffer, deploymentIdStr, icidStr);
              System.arraycopy(content, dataindex, depData, pos, dataBuffer);
              pos += dataBuffer;
            }
            // Reaching the last sequence id means depData is complete and can be turned into a
            // deployment object.
            if(isequenceId == buffers.size() - 1){
              // A positive icid means a full deployment package; otherwise only its global data is
              // used, in the else branch.
              if(icid > 0){
                DeploymentPackage dp = RTDeploymentManager.getDeploymentObject(depData, icid, -1L, null);
                if ( LOG.isTraceEnabled() )
                {
                  LOG.trace( "Object constructed successfully : " + DeploymentUtility.logDeploymentObj(dp) );
                }
                if(dp == null){
                  Serializable[] args = {deploymentIdStr, icidStr};
                  throw new SystemException(InteractErrorCode.UNABLE_TO_READ_DEPLOYMENT_PACKAGE, args);
                }
                // Starts empty so that undeployment, which runs no checks, counts as passing
                // validation.
                Map<String,Serializable[]> validationErrors = new HashMap<String, Serializable[]>();
                if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT){
                	// A full deployment needs global settings either in this package or in the
                	// cache from an earlier deployment.
                	if (dp.getGlobalData()==null && DeploymentCacheManager.getInstance().getGlobalData()==null) {
                		LOG.error("Deployment package doesn't contain global settings, and no previous settings available; Deployment:"+deploymentIdStr);
                		validationErrors.put(InteractErrorCode.GLOBAL_SETTINGS_REQUIRED.getResourceKey(), null);
                	} else {
                		validationErrors = DeploymentUtil.checkProfileValidity(dp);
                	}
                } else if (deploymentPurpose == DeploymentConstants.DeploymentPurpose.UNDEPLOYMENT){
                  // Do Nothing as no validation is required
                } else if (deploymentPurpose == DeploymentConstants.DeploymentPurpose.PROFILE_VALIDATION_ONLY) {
                	validationErrors = DeploymentUtil.checkProfileValidity(dp);
                	// In profile-only validation, a missing profile table as the key the map
                	// yields first is raised as a FlowchartValidationException instead of being
                	// returned in errors.
                	if (validationErrors!=null && !validationErrors.isEmpty()) {
                		//throw special case exception if the first error is a missing profile table
                		String key = validationErrors.keySet().iterator().next();
                		if (InteractErrorCode.PROFILE_TABLE_MISSING.getResourceKey().equals(key)) {
                			throw new FlowchartValidationException(InteractErrorCode.PROFILE_TABLE_IN_USE,validationErrors.get(key));
                		}
                	}
                } else {
                  // Any other purpose validates offer rules rather than profiles.
                  validationErrors = DeploymentUtil.checkOfferRuleValidity(dp);
                }
                // With validation errors, a full deployment is marked failed, and for every
                // purpose the errors are copied to the caller.
                if(validationErrors != null && !validationErrors.isEmpty()){
                  if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT){
                    boolean isDeploymentFailed = 
                        RTDeploymentManager.getInstance().markDeploymentFailed(deploymentId,
                                                                               Integer.parseInt(userIDStr));
                            LOG.error("Deployment:" + deploymentIdStr + " for icid:" + icidStr + " isDeploymentFailed:" +
                              isDeploymentFailed);
                  }
                  errors.putAll(validationErrors);
                } else {
                  // With no errors, a full deployment stores the package's global data first, if
                  // it has any, and then both full deployment and undeployment store the assembled
                  // bytes.
                  if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT || deploymentPurpose == DeploymentConstants.DeploymentPurpose.UNDEPLOYMENT){
                    if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT && dp.getGlobalData() != null){
                      RTDeploymentManager.getInstance().addDeploymentGlobalData(deploymentId.longValue(), 
                                                                                dp.getGlobalData(), 
                                                                                3, 
                                                                                Integer.parseInt(userIDStr));
                      LOG.info("Copied global data from deployment object to global table");
                    }
                    boolean updateResult = 
                      RTDeploymentManager.getInstance().updateDeploymentData(deploymentId, icid, depData, 
                                                                             Integer.parseInt(userIDStr));
                      if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT) {
                        LOG.info("Deployment complete. Database updation-" + updateResult);
                      } 
                      else {
                        LOG.info("Undeployment complete. Database updation-" + updateResult);
                      }
                  }
                }
              } else {
                //Extract global data only
                DeploymentPackage dp = RTDeploymentManager.getDeploymentObject(depData, icid, -1L, null);
                // Stays null when the package cannot be built, which the check below reports as an
                // unreadable package.
                IGlobalData igd = null;
                if(dp != null) {
                	igd = dp.getGlobalData();
                }
                if( LOG.isDebugEnabled() )
                {
                	StringBuilder sb = new StringBuilder();
                	DeploymentUtility.logGlobalData(igd, sb);
                    LOG.debug( "Object constructed successfully : " + sb.toString());
                }
                if(igd == null){
                  Serializable[] args = {deploymentIdStr, icidStr};
                  throw new SystemException(InteractErrorCode.UNABLE_TO_READ_DEPLOYMENT_PACKAGE, args);
                } else {
                  // Global data is written to the database only for a full deployment; other
                  // purposes just confirm it could be read.
                  if(deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT){
                    boolean updateResult = 
                      RTDeploymentManager.getInstance().updateDeploymentGlobalData(deploymentId.longValue(), 
                                                                                   igd, Integer.parseInt(userIDStr));
                    LOG.info("Global deployment complete. Database updation-" + updateResult);
                  }
                }
              }
            }
            // Marks the request time again so getLastActivityTime reflects when this chunk
            // finished.
            lastActivity = System.currentTimeMillis();
      
            methodDidNotComplete = false;
        }
        catch ( SystemException se ){
          LOG.error(se);
          errors.put(se.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) se.getArguments());
        }
        finally {
            // Clears the chunk state so the next call starts a new assembly instead of adding to a
            // broken one.
            if (methodDidNotComplete) {
                reset();
                if (deploymentPurpose == DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT 
                		|| deploymentPurpose == DeploymentConstants.DeploymentPurpose.UNDEPLOYMENT) {
                    if (deploymentId != null && deploymentId.longValue() != -1L) {

                        RTDeploymentManager.getInstance().markDeploymentFailed( 
                                                                               deploymentId, Integer.parseInt( userIDStr ) );

                    }
                }
            }
        }
	}

	/**
	 * Rejects a copy that would fall outside depData; with depData of 1000 bytes, destPos 600 and
	 * length 500, 600 exceeds 1000-500 and the chunk is rejected.
	 */
	private void checkChunkBounds(int srcPos, int destPos, int length, String deploymentIdStr, String icidStr) throws SystemException {
		if (srcPos < 0 || length < 0 || destPos < 0 || depData == null || destPos > depData.length - length) {
			Serializable[] args = {deploymentIdStr, icidStr};
			throw new SystemException(InteractErrorCode.UNABLE_TO_READ_DEPLOYMENT_PACKAGE, args);
		}
	}

	/**
	 * True only once the chunk lengths are known and seqID is the last index; before the first
	 * chunk it is always false.
	 */
	public boolean isLastChunk(int seqID){
	  
	  if(buffers != null){
		  if(buffers.size() - 1 == seqID){
			  return true;
		  } else {
			  return false;
		  }
	  }
	  return false;
	}
    
    /**
     * Restores the starting values, including the size marker -1 and the chunk size 500, and drops
     * the assembled bytes.
     */
    public void reset(){
      buffers = null;
      depData = null;
      dataSize = -1;
      chunkSize = 500;
      pos = 0;
      deploymentId = null;
      deploymentActive = false;
      lastActivity = System.currentTimeMillis();
    }
    
    /**
     * Returns the status that RTDeploymentManager holds for the deployment; it reads none of this
     * object's chunk state.
     */
    public static int getRTDeploymentStatus( long deploymentId ) throws SystemException {
        return RTDeploymentManager.getInstance().getStatusByRTDeploymentID(deploymentId);
    }
    
    /**
     * The same lookup as getRTDeploymentStatus, but for the global-data status.
     */
    public static int getRTDeploymentGlobalStatus( long deploymentId ) throws SystemException {
        return RTDeploymentManager.getInstance().getGlobalStatusByRTDeploymentID(deploymentId);
    }
    
    public long getLastActivityTime() {
      return lastActivity;
    }
    
    /**
     * Set true when a chunk request begins and false only by reset.
     */
    public boolean isDeploymentActive() {
      return deploymentActive;
    }
}
