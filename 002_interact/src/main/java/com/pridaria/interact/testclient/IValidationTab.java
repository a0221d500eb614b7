/*
 * Exposes the tests a tab has run, matching BaseTab's getter signature.
 */
package com.pridaria.interact.testclient;

import java.util.List;

public interface IValidationTab {
    public List<BaseValidationTest> getExecutedTests();
}
