package com.pridaria.interact.dao;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.security.datamodel.RTToken;

/**
 * Token storage keyed by the token data string. Note that these methods take the configuration
 * bean DataSourceConfig, not the DataSourceConfig in this package.
 */
public interface RTTokenDAO {

    // implement to add a token entry in the database.
    // return true if the operation is successful.
    public boolean addToken(com.pridaria.interact.configuration.bean.DataSourceConfig datasource, RTToken rttoken) throws SystemException;

    // implement to update the session id field of a token.
    // return true if the operation is successful. 
    public boolean updateTokenSessionId(com.pridaria.interact.configuration.bean.DataSourceConfig datasource, String tokenData, String newSessionId) throws SystemException;

    // implement to get the details of a token from the database.
    // return null if the token does not exist in the database.
    public RTToken getToken(com.pridaria.interact.configuration.bean.DataSourceConfig datasource, String tokenData) throws SystemException;

    // implement to delete a token entry from the database.
    // return true if the operation is successful.
    public boolean deleteToken(com.pridaria.interact.configuration.bean.DataSourceConfig datasource, String tokenData) throws SystemException;

    // implement to optimize the deletion of an token by running the delete query only if the input token is expired.
    // return true if the operation is successful.
    public boolean deleteToken(com.pridaria.interact.configuration.bean.DataSourceConfig datasource, RTToken rtToken) throws SystemException;
}
