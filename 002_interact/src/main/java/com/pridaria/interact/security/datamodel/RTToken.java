package com.pridaria.interact.security.datamodel;

import java.util.Date;

/**
 * Interact API token model definition
 * <p>
 * An API token is used to authenticate requests by software programs rather than client application.
 * Each token contains information to identify the API program belongs to (userId, sessionId), it's
 * allowed destination application and creation date.
 *
 */
public interface RTToken {

    /**
     * These identifying fields travel with the request. The security filter stores the validated
     * token as the "AUTH_TOKEN" request attribute for later handlers.
     */
    public abstract String getTokenId();

    public abstract void setTokenId(String tokenId);

    public abstract long getUserId();

    public abstract void setUserId(long userId);

    public abstract String getSessionId();

    public abstract void setSessionId(String sessionId);

    public abstract Date getCreateDate();

    public abstract void setCreateDate(Date date);
    
    public abstract long getDestApp();

    public abstract void setDestApp(long destApp);
}
