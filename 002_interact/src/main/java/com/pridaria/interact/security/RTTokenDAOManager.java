/*
 * Singleton facade over the RTToken data access object. Each add, get, delete and session-update
 * call looks up the system tables data source from the runtime configuration and passes it with
 * its arguments to the DAO. Each call logs the request and the result at debug level. The DAO is
 * taken once from DAOFactory when the single instance is created at class load.
 */
package com.pridaria.interact.security;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.RTTokenDAO;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.security.datamodel.RTToken;

/**
* This class provides methods to add, delete and retrieve user's token and session id.
*/
public class RTTokenDAOManager { 
	
	private static final RTTokenDAOManager _thisInstance = new RTTokenDAOManager();

    protected InteractLogger logger = InteractLogger.getLogger(getClass());

    private final RTTokenDAO dao = DAOFactory.getRTTokenDAO();

    private RTTokenDAOManager(){
    	
    }
    
    public static RTTokenDAOManager getInstance(){
    	return _thisInstance;
    }
    
    public boolean addToken( RTToken rtToken ) throws SystemException{
    	
    	if( logger.isDebugEnabled() ){
    		logger.debug("Adding RT Token - " + rtToken.getTokenId());
    	}
    	
    	// The DAO's result is returned unchanged; this class adds no checks of its own.
    	boolean result = dao.addToken(getDataSourceConfig(), rtToken);
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Added RT Token: " + result);
    	}
    	
    	return result;
    }

    public RTToken getToken( String tokenId ) throws SystemException{
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Fetching token details - " + tokenId);
    	}
    	
    	RTToken result = dao.getToken(getDataSourceConfig(), tokenId);
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Token details: " + result);
    	}
    	return result;
    }
    
    public boolean deleteToken( String tokenId ) throws SystemException{
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Deleting token details - " + tokenId);
    	}
    	
    	boolean result = dao.deleteToken(getDataSourceConfig(), tokenId);
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Deleted token: " + result);
    	}
    	return result;
    }
    
    public boolean updateTokenSessionId( String tokenId, String sessionId ) throws SystemException{
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Updating token details - " + tokenId);
    	}
    	
    	boolean result = dao.updateTokenSessionId(getDataSourceConfig(), tokenId, sessionId);
    	
    	if( logger.isDebugEnabled() ) {
    		logger.debug("Updated token: " + result);
    	}
    	return result;
    }
    
    /**
     * The data source is read again on every call rather than cached, so a changed runtime
     * configuration takes effect on the next operation.
     */
    private DataSourceConfig getDataSourceConfig(){
    	return ConfigurationManager.getInstance()
        		.getRuntimeBean().getSystemTablesDataSource();
    }
}
