/*
 * Finds the offer codes suppressed for one audience ID by resolving a suppression table, querying
 * it and turning each returned row into an OfferCode. getSuppressedOffers first resolves the JNDI
 * name of the production user data source and then the table for the audience level. The table
 * comes from the deployed channel's offers-by-table map when that map has an entry for the level,
 * and otherwise from the per-audience profile configuration. The static isOfferSuppressionEnabled
 * checks use the same two sources, in the same order, to decide whether a lookup applies.
 */
package com.pridaria.interact.runtime;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffersByTbl;
import com.pridaria.Campaign.interact.deployment.model.DepOffersByTblKey;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.exceptions.OfferSuppressionManagerException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.OfferCode;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/*
 * This class retrieves the list of suppressed offer codes from the OfferSuppression customer table
 */

public class OfferSuppressionManager {
    
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking; the private
	 * constructor keeps this the only instance.
	 */
	private static OfferSuppressionManager _manager = new OfferSuppressionManager();
    private static InteractLogger _logger = InteractLogger.getLogger(
			OfferSuppressionManager.class);
    private OfferSuppressionManager(){
    }
    
    public static OfferSuppressionManager getInstance(){
        return _manager;
    }

    
    private String getJndiString() throws OfferSuppressionManagerException{
        // A null or empty JNDI name fails here, before any table lookup or query is attempted.
        String jndi=ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource().getJndiName();
        if(jndi==null||jndi.length()==0){
            throw new OfferSuppressionManagerException(InteractErrorCode.PROFILE_JNDI_NOT_CONFIGURED);
        }
        return jndi;

    }
    
    private String getTable(String audienceLevel, DeploymentCache deploymentCache) throws OfferSuppressionManagerException{

        _logger.debug("Calling OfferSuppressionManager.setAudience:"+audienceLevel);
        String table=null;
        // This is the same key that isOfferSuppressionEnabled checks, so both methods agree on
        // when the deployed table applies.
        DepOffersByTblKey depOffersByTblKey = new DepOffersByTblKey(1, audienceLevel);
        // When the deployed channel maps this key to a table, that table wins and none of the
        // configuration checks below run.
        if(deploymentCache.getIC().getOffersByTblMap() != null && deploymentCache.getIC().getOffersByTblMap().get(depOffersByTblKey) !=null){
        	DepOffersByTbl depOffersByTbl = deploymentCache.getIC().getOffersByTblMap().get(depOffersByTblKey);
        	String schema = ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource().getSchema();
        	// A blank schema leaves the bare physical table name; schema "S" with table "T" gives
        	// "S.T".
        	if (StringUtils.isBlank(schema)) {
        		table = depOffersByTbl.getPhysicalTable();
        	} else {
        		table = schema + "." + depOffersByTbl.getPhysicalTable();
        	}
        }else {
	        boolean isAudienceLevelInvalid=true;
	
	        List<String> audienceLevels = ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();
	        
	        // The audience level is only validated on this configuration path, not when the
	        // deployed map supplied the table.
	        if(audienceLevel==null||audienceLevel.length()==0){
	            throw new OfferSuppressionManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_PASSED_IN);
	        }
	        String audienceLevelFromConfig=null;
	        // The match ignores case, so "Customer" matches a configured "customer"; if nothing
	        // matches, the level is reported back in the exception arguments.
	        for(int x=0; x < audienceLevels.size(); x++) {
	            audienceLevelFromConfig = audienceLevels.get(x);
	            if(audienceLevel.equalsIgnoreCase(audienceLevelFromConfig)) {
	                isAudienceLevelInvalid=false;
	                break;
	            }
	        }
	        if(isAudienceLevelInvalid){
	            Serializable[] args= {audienceLevel};
	            throw new OfferSuppressionManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED,args);
	
	        }
	
	        //if the audience level is found in the configuration, get the offer suppressionBean to get the offer suppression table for this audience level
	       
	        ProfileForAudienceBean config =
	            ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
	        // A level listed in the profile but with no per-audience bean fails with the same
	        // error code, but without the level as an argument.
	        if(config==null){
	            throw new OfferSuppressionManagerException(InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED);
	        }
	        table=config.getOfferSuppressionTable();
	        // A configured but blank suppression table is an error here, whereas
	        // isOfferSuppressionEnabled treats it as the feature being off.
	        if(table==null||table.length()==0){
	            Serializable[] args= {audienceLevel};
	            throw new OfferSuppressionManagerException(InteractErrorCode.OFFER_SUPPRESSION_TABLE_NOT_CONFIGURED,args);
	        }
        }

        _logger.debug("offerSuppressionTable:"+table);
        return table;


    }

   //The method that returns to Interact core the list of suppressed offer codes
    public List<IOfferCode> getSuppressedOffers(IAudienceID audienceId, DeploymentCache deploymentCache) throws OfferSuppressionManagerException{
        // audienceId must not be null, because it is dereferenced here before anything else.
        _logger.debug("calling OfferSuppressionManager.getSuppressedOffers:"+audienceId.toString());
        // The data source is resolved before the table, so a missing JNDI name is reported even
        // when the table is also misconfigured.
        String jndi=getJndiString();
        String table = getTable(audienceId.getAudienceLevel(), deploymentCache);
        QueryUtil.SqlTemplate sqlTemplate = QueryUtil.buildSqlTemplate(table,audienceId);
        List<Map<String, Object>> listOfRows = null;
        try {
            listOfRows = 
      QueryUtil.executeQuery(jndi, sqlTemplate, true, true);
        } catch (SystemException e) {
            // The query failure keeps the original error code bundle and cause, and adds the SQL
            // template text as the message argument.
            Serializable[] args= {sqlTemplate.toString()};//added all applicable message parameters here
            throw new OfferSuppressionManagerException(e.getErrorCodeWithBundle(),args,e,e.getMessage());
        }

        // retrieve the offer codes from the listofrows and add to offer codes list
         List<IOfferCode>list =new ArrayList<IOfferCode>();;
        // A null result from the query yields an empty list rather than null.
        if (listOfRows != null)
                {
                    for(int x=0; x < listOfRows.size(); x++) {
                        Map<String, Object> row = listOfRows.get(x);
                        try {
                            // The first row that cannot become an OfferCode aborts the whole call,
                            // so callers never get a partial list.
                            OfferCode oc=new OfferCode(row);
                            _logger.debug("suppressedOfferCode:"+oc.toString()+" for audience id:"+audienceId.toString());
                            list.add(oc);
                            
                        } catch (SystemException e) {
                            Serializable[] args= {sqlTemplate.toString()};//added all applicable message parameters here
                            throw new OfferSuppressionManagerException(InteractErrorCode.OFFER_CODE_NOT_FOUND_IN_OFFER_SUPPRESSION_TABLE,args,e,e.getMessage());
                        }
                    }
             }
            return list;
     }
     public static boolean isOfferSuppressionEnabled(){
         return ConfigurationManager.getInstance().getProfileBean().getEnableOfferSuppressionLookup();
     }
     
     /**
      * The checks run in a fixed order: the global lookup flag, then the deployed channel's table
      * map, then a non-blank table in the per-audience configuration. A null channel or map goes
      * straight to the configuration check.
      */
     public static boolean isOfferSuppressionEnabled(String audienceLevel, DepInteractChannel depInteractChannel) {
    	 if (!isOfferSuppressionEnabled()) {
    		 return false;
    	 }
    	 if (depInteractChannel != null && depInteractChannel.getOffersByTblMap() != null && depInteractChannel.getOffersByTblMap().containsKey(new DepOffersByTblKey(1, audienceLevel))) {
    		 return true;
    	 } else {
    		 ProfileForAudienceBean configBean = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
    		 if (configBean == null) {
    			 if(_logger.isDebugEnabled()){
    			 	_logger.debug("No profile settings for audience:"+audienceLevel);
    			 }
    			 return false;
    		 } else {
    			 String tableName = configBean.getOfferSuppressionTable();
    			 // A blank table name falls through to the final return false.
    			 if(StringUtil.isBlank(tableName)){
    				 if(_logger.isDebugEnabled()) {
    					_logger.debug("OfferSuppression feature is disabled for this audience level since the table name is blank:"+audienceLevel);
    				 }
    			 }else{
    				 if(_logger.isDebugEnabled()) {
    					 _logger.debug("OfferSuppression is enabled for this audiencelevel:"+audienceLevel+" and the table is:"+tableName);
    				 }
    				 return true;
    			 } 
    		 }    		 
    	 }
    	 return false;
     }
}
