/*
 * Authenticates callers either by a stored token or by user name and password. validateToken first
 * loads the token through RTTokenDAOManager and accepts it if it is younger than the InteractCache
 * timeout and bound to the same session. Otherwise it checks the credentials against UserManager,
 * generates a new token and stores it once a session id is known. The second validateToken
 * overload finishes that step for a status left by the first. The fetch methods read the token,
 * user name and password from request headers, and every outcome is reported through the caller's
 * AtomicInteger status.
 */
package com.pridaria.interact.security;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.unica.manager.common.ApplicationEnum;
import com.unica.manager.security.UserManager;
import com.unica.manager.security.datamodel.User;
import com.unica.manager.web.auth.server.PWValidater;
import com.unica.manager.web.auth.util.TokenGenerator;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.security.datamodel.RTToken;
import com.pridaria.interact.security.datamodel.impl.RTTokenImpl;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class handles all the token related requests for validation.<br>
 * It also provides capabilities to generate a token and validate user credentials.
 */
public class RTTokenManager implements Serializable{

    private static Logger logger = Logger.getLogger(RTTokenManager.class);

    private static final long serialVersionUID = 2321748237467009128L;

    /**
     * Table and column names of the token store, exposed as public constants for code that works
     * with that table.
     */
    public static final String COL_TOKEN_ID = "token_id";
    public static final String COL_USER_ID = "user_id";
    public static final String COL_SESSION_ID = "session_id";
    public static final String COL_CREATE_DATE = "create_date";
    public static final String COL_DEST_APP = "dest_app";
    public static final String TABLE_NAME = "UACI_RTToken";
    public static final int COL_TOKEN_MAX_LENGTH = 128;
    public static final String ERROR_AUTHENTICATION = "ERROR_AUTHENTICATION";
    public static final String STATUS_AUTHENTICATION = "STATUS_AUTHENTICATION";
    public static final String AUTH_TOKEN = "AUTH_TOKEN";
    /**
     * Status codes written into the status argument of validateToken, which callers read back from
     * the AtomicInteger after the call.
     */
    public static final int VALID_TOKEN = 1;
    public static final int VALID_CREDENTIALS = 2;
    public static final int INVALID = 0;


    private static final String APPLICATION_NAME = "interact";

    /**
     * Created when the class loads; getInstance builds a new one only if this field is null.
     */
    private static volatile RTTokenManager rtTokenManager  = new RTTokenManager();

    private RTTokenManager(){
    }

    public static synchronized RTTokenManager getInstance(){
        if(null==rtTokenManager)
        {
            rtTokenManager =  new RTTokenManager();
        }
        return rtTokenManager;
    }

    /**
     * Validates tokens (based on interact session timeout) <br>
     * First checks if the token is valid <br>
     * then checks for the interact session and the token's session match <br>
     * return appropriate status<br>
     * other wise attempts to validate the credentials <br>
     * if valid generate a new token <br>
     * add a new token to RTToken table and <br>
     * return appropriate status
     * @param tokenId
     * @param username
     * @param password
     * @param sessionId
     * @param status
     * @param rtToken
     * @return
     * @throws Exception
     */
    public RTToken validateToken(String tokenId, String username, String password, String sessionId, AtomicInteger status,  RTToken rtToken ) throws Exception{

            //priority is given to token Id and validated first.
            if(!StringUtils.isBlank( tokenId ))
            {
                // The incoming rtToken argument is overwritten here or on the credentials path
                // before any read, so its value on entry is never used.
                rtToken = validateTokenLife(tokenId);

                if(null!=rtToken)
                {
                    // A null sessionId accepts any live token; an empty string is not treated like
                    // null and must equal the stored session id.
                    if(null==sessionId)
                    {
                        status.set(VALID_TOKEN);
                        return rtToken;
                    }
                    else if(rtToken.getSessionId().equals(sessionId))
                    {
                        status.set(VALID_TOKEN);
                        return rtToken;
                    }
                }

            }

            if(!StringUtils.isBlank(username))
            {
                Long userId = validateCredentials(username, password);

                if(null!=userId)
                {
                    rtToken = generateToken(userId);

                    // With a blank sessionId the new token is returned with VALID_CREDENTIALS but
                    // is not stored; the second overload stores it once a session id is supplied.
                    if(!StringUtils.isBlank(sessionId ))
                    {
                        rtToken.setSessionId(sessionId);
                        boolean isAdded = addRTToken(rtToken);
                        
                        // A failed insert turns a correct login into INVALID with a null result.
                        if(! isAdded ){
                        	status.set(INVALID);
                        	return null;
                        }
                    }
                    status.set(VALID_CREDENTIALS);
                    return rtToken;
                }
            }

            status.set(INVALID);
            return null;
    }

	/**
	 * Expects status and rtToken as left by the first overload. A VALID_TOKEN whose token carries
	 * a session id must match sessionId exactly. A VALID_CREDENTIALS token is bound to sessionId,
	 * stored and upgraded to VALID_TOKEN, or raises the session-unavailable SecurityException when
	 * sessionId is blank. INVALID status, a VALID_TOKEN without a stored session id, or a mismatch
	 * all end in the mismatch SecurityException.
	 */
	public RTToken validateToken(String tokenId, String sessionId, AtomicInteger status, RTToken rtToken)
			throws Exception {
		// forces even valid token to check the session
		if((status.intValue() == VALID_TOKEN)
				&& !StringUtils.isBlank(rtToken.getSessionId())) {
			if(rtToken.getSessionId().equals(sessionId)) {
				status.set(VALID_TOKEN);
				return rtToken;
			}
		} else if(status.intValue() == VALID_CREDENTIALS) {
			if(!StringUtils.isBlank(sessionId)) {
				rtToken.setSessionId(sessionId);
				boolean isAdded = addRTToken(rtToken);
				if(isAdded) {
					status.set(VALID_TOKEN);
					return rtToken;
				} else {
					status.set(INVALID);
					return null;
				}
			} else {
				throw new SecurityException(
						AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_SESSIONID_UNAVAILABLE));
			}
		}
		
		throw new SecurityException(
				AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_TOKEN_SESSION_MISMATCH));
	}

    /**
     * Returns the user's id only when the name is non-blank, the user exists, its status is
     * neither 2 nor 3, and the password matches; every other outcome, including any exception from
     * the user lookups, yields null rather than an error.
     */
    public Long  validateCredentials(String userName, String password)
    {
        User user = null;
        try
        {
            boolean validateUserNamePassword=false;
            if (StringUtils.isBlank(userName))
            {
                return null;
            }

            user = UserManager.getInstance().getUserByName(userName);

            if ( null == user )
            {
                return null;
            }

            int userStatus = user.getStatus();
            if (userStatus == 2) //account locked by user (max try reached)
            {
                return null;
            }
            else if (userStatus == 3) //account expired
            {
                return null;
            }

            //validate the credentials
            validateUserNamePassword = UserManager.getInstance().validateUserNamePassword(user, password);
            if (!validateUserNamePassword)
            {
                // A wrong password records a failed attempt using the user's current failed-try
                // count. A correct one resets the count below, keyed by the name as passed in.
                PWValidater.getInstance().addFailedAttempt(user.getName(), user.getFailedTries());
                return null;
            }

            PWValidater.getInstance().resetFailedAttemptsCount(userName);
        }
        catch (Exception e) 
        {
            return null;
        }

        return user.getId();
    }
    
    public String fetchTokenFromRequestHeader( HttpServletRequest request ){

        if( logger.isDebugEnabled() ){
            logger.debug("Checking if token is present or not before proceeding.");
        }

        String tokenId =request.getHeader("m_tokenId");

        // A missing, empty or whitespace-only m_tokenId header is reported as null, so callers
        // only need to test for null.
        if(StringUtils.isBlank(tokenId))
        {
            return null;
        }

        return tokenId;
    }

    public String fetchUsernameFromRequestHeader( HttpServletRequest request ) throws UnsupportedEncodingException{

        if( logger.isDebugEnabled() ){
            logger.debug("Checking if username is present or not before proceeding.");
        }

        String username =request.getHeader("m_user_name");

        if(StringUtils.isBlank(username))
        {
            return null;
        }

        // Decoded as UTF-8 URL encoding, so "a%20b" or "a+b" becomes "a b"; a malformed escape
        // such as a lone "%" makes URLDecoder throw IllegalArgumentException.
        return URLDecoder.decode(username, Charset.forName("UTF-8").name());

    }


    public String fetchPasswordFromRequestHeader( HttpServletRequest request ) throws UnsupportedEncodingException{

        if( logger.isDebugEnabled() ){
            logger.debug("Checking if username is present or not before proceeding.");
        }

        String password =request.getHeader("m_user_password");

        // Unlike the user name, the password is not blank-checked: an empty header decodes to an
        // empty string, and only an absent header gives null.
        return null == password ? null : URLDecoder.decode(password, Charset.forName("UTF-8").name());
    }
    
    private long getApplicationIdByName(String application)
    {
        int applicationId =0;
        ApplicationEnum appEnumInst =null;

        try
        {
            // valueOf needs the exact enum constant name; any failure, including no matching
            // constant, leaves appEnumInst null and the id 0.
            appEnumInst = ApplicationEnum.valueOf(application);
        }
        catch (Exception e) {
            // ignore exception
        }

        if(appEnumInst != null)
        {
            applicationId = appEnumInst.getAppId();
        }
        else
        {
            applicationId = 0;
        }

        return applicationId;
    }

    public RTToken generateToken(long userId) {
        if (RTTokenManager.logger.isTraceEnabled()) {
        	RTTokenManager.logger.trace("Entering RTTokenManager.generateToken()...");
        }

        // The token string is built by TokenGenerator from the user id's decimal text, and destApp
        // is the id resolved for the "interact" application, or 0 if none is found.
        String tokenId = TokenGenerator.getToken("" + userId);
        long destApp =  getApplicationIdByName(RTTokenManager.APPLICATION_NAME);
        Date currentDate = new Date();
        
        RTToken rtToken = makeRTToken(tokenId , userId , currentDate , destApp ); 
        return rtToken;
    }

    private RTToken makeRTToken(String tokenId, long userId, Date currentDate ,long destApp){

        if (RTTokenManager.logger.isTraceEnabled()) {
            RTTokenManager.logger.trace("Entering RTTokenManager.makeRTToken()...");
        }

        RTToken rtToken = null;
        try{

            // This IllegalArgumentException is caught by the handler in this same method, so a
            // blank id makes makeRTToken log at debug level and return null instead of throwing.
            if ( StringUtils.isBlank(tokenId) ) {
            	throw new IllegalArgumentException(
            			AdvisoryMessageCodesUtil.createMsg(AdvisoryMessageCodes.ERROR_AUTHENTICATION_FAILED_GENERATING_TOKEN));
            }

            // Ids longer than 128 characters are cut to their first 127; an id of exactly 128
            // characters is kept whole.
            if(tokenId.length()> RTTokenManager.COL_TOKEN_MAX_LENGTH)
                tokenId = tokenId.substring(0,127);

            rtToken = new RTTokenImpl(tokenId, userId, new Date(), destApp );

            if(logger.isDebugEnabled())
                logger.debug("RTTokenManager.makeToken(): rtToken: "+rtToken);

        }catch (Exception e) {
            if(logger.isDebugEnabled())
                logger.debug("RTTokenManager.makeToken(): error occured while making token: "+e.getMessage());
        }
        return rtToken;
    }

    public boolean addRTToken( RTToken rtToken ) throws SystemException{

        if( logger.isDebugEnabled() ){
            logger.debug("Entered in RTTokenManager.addToken(): token: "+ rtToken.getTokenId());
        }

        // Persistence is delegated to the DAO manager and its boolean is returned as is;
        // validateToken treats false as a failed login.
        boolean result = RTTokenDAOManager.getInstance().addToken(rtToken);

        return result;
    }

    public boolean updateTokenSessionId( String tokenId, String sessionId ) throws SystemException{

        if( logger.isDebugEnabled() ){
            logger.debug("Entered in RTTokenManager.updateTokenSessionId(): token: "+ tokenId );
        }

        boolean result = RTTokenDAOManager.getInstance().updateTokenSessionId(tokenId, sessionId);

        return result;
    }

    private RTToken getToken( String tokenId ) throws SystemException{

        if( logger.isDebugEnabled() ) {
    		logger.debug("Get token details - " + tokenId);
    	}

    	RTToken result = RTTokenDAOManager.getInstance().getToken(tokenId);

    	return result;
    }

    public RTToken validateTokenLife(String tokenId) throws SystemException{

        if (RTTokenManager.logger.isTraceEnabled()) {
        	RTTokenManager.logger.trace("Entering RTTokenManager.validateToken("+ tokenId + ")...");
        }

        RTToken persistedToken = getToken(tokenId);

        if(null == persistedToken)
            return null;

        long now = new Date().getTime();
        long createTime = persistedToken.getCreateDate().getTime();
        // Lifetime is the InteractCache timeout in seconds, converted to milliseconds. With a
        // 300-second timeout, a token created 300000 ms ago is still valid, and one created 300001
        // ms ago returns null.
        int maxLifeTime = 1000 * ConfigurationManager.getInstance()
                                                     .getCacheConfigurationBean("InteractCache")
                                                     .getTimeoutInSecs();

        if(now - createTime > maxLifeTime ) {

        	if(logger.isDebugEnabled()){
                logger.debug("Token expired");
            }
            // An expired token only yields null here; it is not removed from the store.
            return null;
        }
        if(logger.isDebugEnabled()){
            	logger.debug("maxLifeTime: "+ maxLifeTime);
        }

        return persistedToken;
    }

}
