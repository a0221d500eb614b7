// Stand-in for the platform's security manager interface (not in this tree).
package com.unica.manager.security;

import com.unica.manager.exceptions.SuiteSecurityException;
import com.unica.manager.security.datamodel.Role;
import com.unica.manager.security.datamodel.User;
import com.unica.manager.web.auth.data.USMDBAccess;

import java.util.List;

public interface SuiteSecurityManager {

    /** @return null when the name is unknown */
    User getUserByName(String userName) throws SuiteSecurityException;

    /** @return the user's roles; empty for an unknown id */
    List<Role> getRolesForUser(long userId) throws SuiteSecurityException;

    AffiniumUser createAffiniumUser(String userName);

    /** @throws SuiteSecurityException when the user has no credentials stored for the data source */
    USMDBAccess getDbAccess(String userName, String dataSource) throws SuiteSecurityException;
}
