package com.pridaria.interact.testclient;

/**
 * Pairs a configuration check with the table that must exist when the check is true.
 */
public interface ITableCondition {
    /**
     * The test to be executed
     * @return
     */
    boolean executeTest();
    
    /**
     * the table to be returned if the test returns true
     * @return
     */
    String getTableName();

}
