// Stand-in for the platform's store of application message bundles (not in this tree): the bundles I18nUtility knows.
package com.unica.manager.utils.i18n;

import com.unica.manager.exceptions.DbAccessException;
import com.unica.manager.utils.i18n.datamodel.DbResourceBundle;

public final class DbResourceBundleManager {

    private static final DbResourceBundleManager INSTANCE = new DbResourceBundleManager();

    private DbResourceBundleManager() {
    }

    public static DbResourceBundleManager getInstance() {
        return INSTANCE;
    }

    /** @return the bundle, or null when it was never registered and is not on the classpath */
    public DbResourceBundle getDbResourceBundleByName(String bundleName) throws DbAccessException {
        return I18nUtility.isKnownBundle(bundleName) ? new DbResourceBundle(bundleName) : null;
    }
}
