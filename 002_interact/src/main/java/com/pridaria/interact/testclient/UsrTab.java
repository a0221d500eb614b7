/*
 * Builds and runs validation tests for the tables named in each audience level of the profile
 * configuration. For every audience level key it fetches that level's bean and, for each of the
 * three lookups switched on in the profile bean whose table name is not blank, creates one test
 * through createAudienceLevelTest. The score override and offer suppression tests get a required
 * column list from the two fetch helpers; the profile table test gets none. All tests are built
 * first, then executed in list order, and the same list is returned.
 */
package com.pridaria.interact.testclient;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileBean;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * User properties test group
 *
 */
public class UsrTab extends BaseTab {

	public UsrTab() {
		super();
	}

	@Override
	public void addConfiguration() {
		return;	
	}
	
	@Override
	public List<BaseValidationTest> executeAdditonalTests() throws Exception {
		ConfigurationManager cm = ConfigurationManager.getInstance();
		ProfileBean sbean = cm.getProfileBean();
		List<String> audienceLevels = sbean.getAudienceLevels();
		// Returns null rather than an empty list when no audience levels are configured, so
		// callers must check for null.
		if( audienceLevels==null || audienceLevels.size()<1 ) return null;
		
		boolean sol = sbean.getEnableScoreOverrideLookup();
		boolean osl = sbean.getEnableOfferSuppressionLookup();
		boolean ptl = sbean.getEnableProfileLookup();
		
		List<BaseValidationTest> tests = new ArrayList<BaseValidationTest>();
		for(String key : audienceLevels ) {
				ProfileForAudienceBean bean = cm.getProfileForAudienceBean(key);
				// A level with no matching bean is skipped silently and adds no tests.
				if( bean == null ) continue;
				if( sol && !StringUtils.isBlank(bean.getScoreOverrideTable()) ){
					List<String> requiredCols = fetchRequiredSOLCols(key);
					tests.add(createAudienceLevelTest(key,"enableScoreOverrideLookup", bean.getScoreOverrideTable(), requiredCols));
				}
				if( osl && !StringUtils.isBlank(bean.getOfferSuppressionTable()) ) {
					List<String> requiredCols = fetchRequiredOSLCols(key);
					tests.add(createAudienceLevelTest(key, "enableOfferSuppressionLookup",bean.getOfferSuppressionTable(), requiredCols));
				}
				if( ptl && !StringUtils.isBlank(bean.getProfileTable()) ) {
					tests.add(createAudienceLevelTest(key,"enableProfileLookup",bean.getProfileTable()));
				}
		}
		
		// Tests run only after every one has been built; an exception from one execute stops the
		// loop, so later tests are not run and nothing is returned.
		for(BaseValidationTest test : tests ) {
			test.execute();
		}
		return tests;
	}

	/**
	 * Starts with a fixed set of eight column names, such as OfferCode1 and FinalScore, and hands
	 * the list to fetchAudienceId before returning it.
	 */
	protected List<String> fetchRequiredSOLCols(String audienceLevel) {
		List<String> requiredCols = new ArrayList<String>();
		requiredCols.add("OfferCode1");
		requiredCols.add("Score");
		requiredCols.add("OverrideTypeID");
		requiredCols.add("Predicate");
		requiredCols.add("FinalScore");
		requiredCols.add("CellCode");
		requiredCols.add("Zone");
		requiredCols.add("EnableStateID");
		this.fetchAudienceId(audienceLevel, requiredCols);
		return requiredCols;
	}
	
	/**
	 * Same as the score override case, but the fixed part is only OfferCode1.
	 */
	protected List<String> fetchRequiredOSLCols(String audienceLevel) {
		List<String> requiredCols = new ArrayList<String>();
		requiredCols.add("OfferCode1");
		this.fetchAudienceId(audienceLevel, requiredCols);
		return requiredCols;
	}
	

}
