// Stand-in for the platform's security manager (not in this tree): the file-backed one.
package com.unica.manager.security;

public class BaseSecurityManager extends AbstractSuiteSecurityManager {

    private static final BaseSecurityManager INSTANCE = new BaseSecurityManager();

    protected BaseSecurityManager() {
    }

    public static BaseSecurityManager getInstance() {
        return INSTANCE;
    }
}
