// Stand-in for the platform's list of registered applications (not in this tree).
package com.unica.manager.common;

public enum ApplicationEnum {

    interact(9);

    private final int appId;

    ApplicationEnum(int appId) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
