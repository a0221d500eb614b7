/*
 * Validation tab for the cross-session response service. addConfiguration reports whether the
 * service is enabled. When it is enabled, executeAdditonalTests builds one AudienceLevelTest for
 * each profile audience level that has a response table; each test checks the fixed response
 * columns plus that level's audience id fields. It also adds a ProcedureTest for each
 * stored-procedure tracking code under the services bean's audience levels. It runs all of these
 * tests and returns them for BaseTab to append. The profile bean and the services bean each supply
 * their own list of audience levels.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.OverridePerAudienceBean;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.configuration.bean.ServicesBean;
import com.pridaria.interact.configuration.bean.TrackingCodeBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CrhTab extends BaseTab {
	
	private boolean isXsessionEnabled(){
        ConfigurationManager cm = ConfigurationManager.getInstance();
        ServicesBean service = cm.getServicesBean();
		return service.getEnableXSessionResponseHandlingLog();
	}
	
	/* (non-Javadoc)
	 * @see com.pridaria.interact.testclient.BaseTab#addConfiguration()
	 */
	@Override
	public void addConfiguration() {	
		// The concatenation turns the flag into the text "true" or "false".
		addConfig("Cross session response service enabled ", "" + isXsessionEnabled());
	}
	
	
    public List<BaseValidationTest> executeAdditonalTests() throws Exception{
        // A disabled service returns null, which BaseTab treats as having no extra tests.
        if(!isXsessionEnabled())
        	return null;
        
        ConfigurationManager cm = ConfigurationManager.getInstance();
        ProfileBean sbean = cm.getProfileBean();
        List<String> audienceLevels = sbean.getAudienceLevels();
        // Returning here also skips the procedure checks, even when the services bean lists
        // audience levels.
        if (audienceLevels == null || audienceLevels.size() < 1)
            return null;
        
        List<BaseValidationTest> tests = new ArrayList<BaseValidationTest>();       
        for (String key: audienceLevels)
        {
            ProfileForAudienceBean bean = cm.getProfileForAudienceBean(key);
            // Levels with no profile configuration or no response table configured are skipped
            // rather than failed, as in getTable.
            if(bean == null || StringUtils.isBlank(bean.getXSessionResponseTable())){
                continue;
            }
            // "enableXSessionResponse" becomes {0} in this test's failure message.
            tests.add(createAudienceLevelTest(key, "enableXSessionResponse", bean.getXSessionResponseTable(), fetchRequiredCols(key)));
        }
        
        // Procedure tests go into the same list after the table tests, so they run after them.
        executeProcedureChecks(cm, tests);
        
        // Every test is executed here, because BaseTab only appends the returned list.
        for(BaseValidationTest test:tests)
            test.execute();
        
        return tests;
    }
    
    private void executeProcedureChecks(ConfigurationManager cm, List<BaseValidationTest> tests){
        ServicesBean service = cm.getServicesBean();
        List<String> audienceLevels = service.getXSessionResponseAudienceLevels();
        if(audienceLevels == null || audienceLevels.size() < 1)
            return;
        
        String tableName = null;
        for (String key: audienceLevels){            
            // Only a missing profile configuration skips the level; a blank table name still goes
            // on to the procedure checks.
            tableName = getTable(cm, key);
            if(tableName == null)
                continue;
            OverridePerAudienceBean bean = cm.getOverridePerAudienceBean(key);
            // A level can yield several ProcedureTests, one for each tracking code that uses a
            // stored procedure, each given that code's SQL override as the procedure name.
            for(TrackingCodeBean tc:bean.getAllTrackingCodeBeans()){
                boolean useProc = tc.getUseStoredProcedure();
                if(useProc){
                    ProcedureTest test = new ProcedureTest();
                    test.setDatasource(this.getDatasource());
                    test.setAudienceLevel(key);
                    test.setTableName(tableName);
                    test.setProcName(tc.getSQlOverride());                  
                    test.setCheckFlag("XSession Response Service");                  
                    tests.add(test);
                }
            }          
        }
    }
    
    /**
     * fetches the cross session response table for the given audience level.
     * Returns null if the audience level has no profile configuration
     * @param cm
     * @param audKey
     * @return
     */
    private String getTable(ConfigurationManager cm, String audKey){
        ProfileForAudienceBean bean = cm.getProfileForAudienceBean(audKey);
        if(bean == null)
            return null;
        return bean.getXSessionResponseTable();       
    }
    
    protected List<String> fetchRequiredCols(String audienceLevel){
        List<String> requiredCols = new ArrayList<String>();
        // These nine mixed-case names are upper-cased by AudienceLevelTest before it compares
        // them.
        requiredCols.add("SeqNumber");
        requiredCols.add("ICID");
        requiredCols.add("TrackingCode");
        requiredCols.add("TrackingCodeType");
        requiredCols.add("OfferID");
        requiredCols.add("ResponseType");
        requiredCols.add("ResponseTypeCode");
        requiredCols.add("ResponseDate");
        requiredCols.add("Mark");
        // The audience id field names are added after the fixed nine, so a level with one field
        // gives ten required columns.
        fetchAudienceId(audienceLevel, requiredCols);
        return requiredCols;
    }
}
