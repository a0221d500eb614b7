/*
 * Carries JDBC connection settings (driver class, database URL, user, data source name and a
 * connection limit), with the database type kept by BaseDBConnectionBean.
 */
package com.pridaria.interact.configuration.bean;

/**
 * JDBC Bean
 */
public class JDBCBean extends BaseDBConnectionBean{
    private String driverClassName;
    private String databaseURL;
    private String asmUser;
    private String asmDataSource;
    private int maxConnection;


    /**
     * dbType is the fifth argument and goes only to the superclass; the other values are stored as
     * given, with no checks.
     */
    public JDBCBean(String driverClassName,
                    String databaseURL,
                    String asmUser,
                    String asmDataSource,
                    String dbType,
                    int maxConnection) {
        super(dbType);
        this.driverClassName = driverClassName;
        this.databaseURL = databaseURL;
        this.asmUser = asmUser;
        this.asmDataSource = asmDataSource;
        this.maxConnection = maxConnection;
    }


    public String getDriverClassName() {
        return driverClassName;
    }

    public String getDatabaseURL() {
        return databaseURL;
    }

    public String getAsmUser() {
        return asmUser;
    }

    public String getAsmDataSource() {
        return asmDataSource;
    }

    public int getMaxConnection() {
        return maxConnection;
    }
}
