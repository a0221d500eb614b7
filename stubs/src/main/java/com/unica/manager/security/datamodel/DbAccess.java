// Stand-in for the platform's stored data source credentials (not in this tree): the password stays encoded.
package com.unica.manager.security.datamodel;

import java.io.Serializable;

public class DbAccess implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dataSource;
    private final String dbLogin;
    private final String dbPassword;

    public DbAccess(String dataSource, String dbLogin, String dbPassword) {
        this.dataSource = dataSource;
        this.dbLogin = dbLogin;
        this.dbPassword = dbPassword;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getDbLogin() {
        return dbLogin;
    }

    /** The password in the PasswordManager encoding. */
    public String getDbPassword() {
        return dbPassword;
    }
}
