/*
 * Base class for a validation tab. execute clears the config and executed-test lists and records
 * the JNDI and schema pairs, then lets the subclass add its own pairs. It then runs each suite in
 * suiteList and collects the tests it returns, and finally appends whatever executeAdditonalTests
 * returns. datasource and suiteList must be set before execute, because addBaseConfiguration and
 * the suite loop both dereference them. The factory methods build AudienceLevelTests that share
 * the tab's datasource. fetchAudienceId adds audience field names from the deployment cache to a
 * column list.
 */
package com.pridaria.interact.testclient;

import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTab {

    private List<ValidationTestSuite> suiteList;
    
    private List<BaseValidationTest> executedTests;
    
    private List<ValidationConfig> configList;
    
    private IDataSource datasource;
    
    private String name;

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public List<ValidationConfig> getConfigList() {
        return configList;
    }
    
    public void setConfigList(List<ValidationConfig> configList) {
        this.configList = configList;
    }
    
    public IDataSource getDatasource() {
        return datasource;
    }
    
    public void setDatasource(IDataSource datasource) {
        this.datasource = datasource;
    }
    
    public List<BaseValidationTest> getExecutedTests() {
        return executedTests;
    }
    
    public void setExecutedTests(List<BaseValidationTest> executedTests) {
        this.executedTests = executedTests;
    }
    
    public List<ValidationTestSuite> getSuiteList() {
        return suiteList;
    }
    
    public void setSuiteList(List<ValidationTestSuite> suiteList) {
        this.suiteList = suiteList;
    }
    
    public void execute() throws Exception {
        // Both lists are recreated on each run so that a second execute does not keep entries from
        // the first; addConfig needs configList, so it only works once execute has started.
        this.configList = new ArrayList<ValidationConfig>();
        this.executedTests = new ArrayList<BaseValidationTest>();
        addBaseConfiguration();
        addConfiguration();
        for(ValidationTestSuite suite: suiteList) {
            // Tests are appended in suite order and, within a suite, in the order that suite
            // returns them.
            for(BaseValidationTest test :suite.execute()) {
                this.executedTests.add(test);
            }    
        }
        
        List<BaseValidationTest> additionalTests = executeAdditonalTests();
        // A null result and an empty result both mean there are no extra tests.
        if(additionalTests != null && !additionalTests.isEmpty()) {
            for(BaseValidationTest test :additionalTests) {
                this.executedTests.add(test);
            }   
        }
    }
    
    public void addBaseConfiguration() {
        addConfig("JNDI Name", this.datasource.getConfig().getJndiName());
        addConfig("Schema Name", this.datasource.getConfig().getSchema());
    }
    
    public abstract void addConfiguration();
    
    /**
     * execute only appends the returned tests and never runs them, so an override must execute
     * them itself, as CrhTab does.
     */
    public List<BaseValidationTest> executeAdditonalTests() throws Exception {
        return null;
    }
    
    public void addConfig(String name, String value) {
        configList.add(new ValidationConfig(name, value));
    }
    
    /**
     * 
     * This creates base test according to the parameter.
     * @param audienceLevel - audience level
     * @param checkFlag - flag being tested
     * @param table - base table associated with audience level
     * @return
     */
    public AudienceLevelTest createAudienceLevelTest(String audienceLevel, String checkFlag, String table) {
        // reqCols stays null here, so the column check is skipped and only the table's existence
        // is tested.
        AudienceLevelTest test = new AudienceLevelTest();
        test.setAudienceLevel(audienceLevel);
        test.setTable(table);
        test.setCheckFlag(checkFlag);
        test.setDatasource(this.getDatasource());
        return test;
    }
    
    /**
     * 
     * Create a new AudienceLevelTest with the list of required columns
     * @param audienceLevel
     * @param checkFlag
     * @param table
     * @param reqCols
     * @return
     */
    public AudienceLevelTest createAudienceLevelTest(String audienceLevel, String checkFlag, String table, List<String> reqCols) {
        AudienceLevelTest test = new AudienceLevelTest();
        test.setAudienceLevel(audienceLevel);
        test.setTable(table);
        test.setCheckFlag(checkFlag);
        test.setDatasource(this.getDatasource());
        test.setReqCols(reqCols);
        return test;
    }
    
    /**
     * Appends to the caller's list. When the level is missing from the deployment cache or has no
     * fields, a message is added instead of a column name; that text then sits in the
     * required-column list and appears in the missing-columns message when no such column is
     * found.
     */
    protected void fetchAudienceId(String key, List<String> cols){
        DeploymentCacheManager dcm = DeploymentCacheManager.getInstance();
        DepAudienceLevel audienceLevel = dcm.getAudienceLevel(key);
        if(audienceLevel == null){
            cols.add("Audience Level Defn for:" + key + " not found in runtime deployment");
            return;
        }
        List<DepAudienceField> audienceId = audienceLevel.getAudienceFields();
        if(audienceId == null){
            cols.add("Audience Level Defn for:" + key + " not found in runtime deployment");
            return;
        }
        
        // Field names are appended in the order the level's field list gives them, after any
        // entries already in cols.
        for (DepAudienceField field : audienceId) {
            cols.add(field.getName());
        }
    }   
}
