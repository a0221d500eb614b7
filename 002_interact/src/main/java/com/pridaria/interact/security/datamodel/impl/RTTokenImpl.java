/*
 * Holds an API token's identity and routing data (token id, user id, session id, creation date and
 * destination application) as a mutable, serializable bean behind the RTToken interface. It also
 * renders all fields as a multi-line text block.
 */
package com.pridaria.interact.security.datamodel.impl;

import com.pridaria.interact.security.datamodel.RTToken;

import java.io.Serializable;
import java.util.Date;

/**
 * Interact API token data model implementation definition
 * 
 */
public class RTTokenImpl implements Serializable, RTToken {
    /**
     * Fixed serial version, so a serialized token can only be read back by a class that declares
     * this same value.
     */
    private static final long serialVersionUID = -1123668435649465403L;
    private String tokenId;
    private long userId;
    private String sessionId;
    private Date createDate;
    private long destApp;

    public RTTokenImpl() {
    }

    /**
     * Sets every field except sessionId, which stays null until setSessionId is called.
     */
    public RTTokenImpl(String tokenId, long userId, Date date, long destApp) {
        this.tokenId = tokenId;
        this.userId = userId;
        setCreateDate(date);
        this.destApp = destApp;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    @Override
    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public String getTokenId() {
        return tokenId;
    }

    @Override
    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }
    
    @Override
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * Keeps the caller's Date reference, so later changes to that Date object also show through
     * getCreateDate.
     */
    @Override
    public void setCreateDate(Date date) {
        this.createDate = date;
    }

    @Override
    public long getDestApp() {
        return destApp;
    }

    @Override
    public void setDestApp(long destApp) {
        this.destApp = destApp;
    }

    @Override
    public String toString() {
        // The capacity of 110 only presizes the buffer, and longer text grows it; a null token id,
        // session id or date is appended as the text "null".
        StringBuffer userSb = new StringBuffer(110);
        userSb.append("TokenImpl: ").append("\n")
        .append("\t").append("Token ID\t: ").append(getTokenId()).append("\n")
        .append("\t").append("User ID\t: ").append(getUserId()).append("\n")
        .append("\t").append("Session ID\t: ").append(getSessionId()).append("\n")
        .append("\t").append("Creation date\t: ").append(getCreateDate()).append("\n")
        .append("\t").append("Dest application\t: ").append(getDestApp()).append("\n");
        return userSb.toString();
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

}
