// Stand-in for the platform's data source credential store (not in this tree): entries of the users file.
package com.unica.manager.security;

import com.unica.manager.exceptions.DbAccessException;
import com.unica.manager.security.datamodel.DbAccess;

public final class DbAccessManager {

    private static final DbAccessManager INSTANCE = new DbAccessManager();

    private DbAccessManager() {
    }

    public static DbAccessManager getInstance() {
        return INSTANCE;
    }

    /** @return the credentials with the password still encoded, or null when the user has none for the data source */
    public DbAccess getDbAccess(String userName, String dataSource) throws DbAccessException {
        String[] credentials = UserManager.getInstance().getDataSourceCredentials(userName, dataSource);
        return credentials == null ? null : new DbAccess(dataSource, credentials[0], credentials[1]);
    }
}
