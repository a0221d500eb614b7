// Stand-in for the platform's data source credentials as handed to web applications (not in this tree).
package com.unica.manager.web.auth.data;

import com.unica.manager.security.datamodel.DbAccess;
import com.unica.manager.utils.PasswordManager;

public class USMDBAccess extends DbAccess {

    private static final long serialVersionUID = 1L;

    public USMDBAccess(String dataSource, String dbLogin, String dbPassword) {
        super(dataSource, dbLogin, dbPassword);
    }

    public String getDecryptedDbPassword() {
        return PasswordManager.getInstance().decrypt(getDbPassword());
    }
}
