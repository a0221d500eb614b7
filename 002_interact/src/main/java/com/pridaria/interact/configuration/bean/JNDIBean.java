/*
 * Carries a JNDI lookup name, provider URL and initial context factory class name, passing the
 * database type to BaseDBConnectionBean.
 */
package com.pridaria.interact.configuration.bean;

/**
 * JNDI Bean
 */
public class JNDIBean extends BaseDBConnectionBean{
    private String jndiName;
    private String providerUrl;
    private String initialContextFactory;

    /**
     * Values are stored unchecked; dbType, the last argument, is kept only by the superclass.
     */
    public JNDIBean(String jndiName,
                    String providerUrl,
                    String initialContextFactory,
                    String dbType) {
        super(dbType);
        this.jndiName = jndiName;
        this.providerUrl = providerUrl;
        this.initialContextFactory = initialContextFactory;
    }

    public String getJndiName() {
        return jndiName;
    }

    public String getProviderUrl() {
        return providerUrl;
    }

    public String getInitialContextFactory() {
        return initialContextFactory;
    }
}
