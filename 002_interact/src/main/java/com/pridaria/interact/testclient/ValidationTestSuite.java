/*
 * Runs an optional root test before a list of child tests and collects the tests whose results
 * count.
 */
package com.pridaria.interact.testclient;

import java.util.ArrayList;
import java.util.List;

public class ValidationTestSuite {
	private List<BaseValidationTest> childTests;
	private BaseValidationTest rootTest;

	public ValidationTestSuite() {
		super();
	}

	public List<BaseValidationTest> getChildTests() {
		return childTests;
	}

	public void setChildTests(List<BaseValidationTest> childTests) {
		this.childTests = childTests;
	}

	public BaseValidationTest getRootTest() {
		return rootTest;
	}

	public void setRootTest(BaseValidationTest rootTest) {
		this.rootTest = rootTest;
	}
	
	/**
	 * With no root test, every child runs. When the root fails, the list holds only the root, and
	 * no child is executed.
	 */
	public List<BaseValidationTest> execute() throws Exception {
		List<BaseValidationTest> list = new ArrayList<BaseValidationTest>();
		if( rootTest != null ) {
			rootTest.execute();
			list.add(rootTest);
			//If a root test fails,don't execute any child tests
			if( !rootTest.isSuccessfull() || childTests==null || childTests.isEmpty()) return list;
		}
		if( childTests==null ) return list;
		
		//execute child tests
		for(BaseValidationTest test : childTests ){
			test.execute();
			// A child that marks itself skipped is still executed but is left out of the returned
			// list.
			if( test.isSkipExecution() ) continue;
			list.add(test);
		}
		return list;
	}

	
}
