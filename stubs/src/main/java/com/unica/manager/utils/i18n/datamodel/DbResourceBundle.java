// Stand-in for the platform's stored message bundle record (not in this tree).
package com.unica.manager.utils.i18n.datamodel;

import java.io.Serializable;

public class DbResourceBundle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public DbResourceBundle(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
