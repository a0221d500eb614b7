// Stand-in for the platform's security manager base (not in this tree): answers from the users file via UserManager.
package com.unica.manager.security;

import com.unica.manager.exceptions.SuiteSecurityException;
import com.unica.manager.security.datamodel.Role;
import com.unica.manager.security.datamodel.User;
import com.unica.manager.web.auth.data.USMDBAccess;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSuiteSecurityManager implements SuiteSecurityManager {

    /** The single security manager; BaseSecurityManager.getInstance() returns the same object. */
    public static AbstractSuiteSecurityManager getInstance() {
        return BaseSecurityManager.getInstance();
    }

    @Override
    public User getUserByName(String userName) throws SuiteSecurityException {
        return UserManager.getInstance().getUserByName(userName);
    }

    @Override
    public List<Role> getRolesForUser(long userId) throws SuiteSecurityException {
        User user = UserManager.getInstance().getUserById(userId);
        return user == null ? new ArrayList<Role>() : UserManager.getInstance().getRoles(user.getName());
    }

    @Override
    public AffiniumUser createAffiniumUser(String userName) {
        return UserManager.getInstance().createAffiniumUser(userName);
    }

    @Override
    public USMDBAccess getDbAccess(String userName, String dataSource) throws SuiteSecurityException {
        String[] credentials = UserManager.getInstance().getDataSourceCredentials(userName, dataSource);
        if (credentials == null) {
            throw new SuiteSecurityException("User " + userName + " has no credentials for data source " + dataSource);
        }
        return new USMDBAccess(dataSource, credentials[0], credentials[1]);
    }
}
