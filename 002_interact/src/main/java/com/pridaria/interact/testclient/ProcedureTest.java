/*
 * Checks through ValidationHelper that a named database procedure exists, and records the outcome
 * as a validation result. execute formats the test name from tableName and audienceLevel, fails at
 * once when procName is null or empty, and otherwise marks success or fails with the message
 * template.
 */
package com.pridaria.interact.testclient;

public class ProcedureTest extends BaseValidationTest
{
	private final String testName = "Validating existence of procedure {0} for XSession AudienceLevel {1}" ;
	private final String fail     = "Since {0} is enabled, check the datasource pointed by jndi {1} for existence of procedure {2}";
	private final String success  = "None";

	
	public String procName;
	public String tableName;
	public String audienceLevel;
	public String checkFlag;

	public String getAudienceLevel() 
	{
		return  audienceLevel;
	}
	public void setAudienceLevel(String audienceLevel) 
	{
		this.audienceLevel = audienceLevel;
	}
	
	public String getCheckFlag() 
	{
		return checkFlag;
	}
	public void setCheckFlag(String checkFlag) 
	{
		this.checkFlag = checkFlag;
	}
	
	public String getProcName() 
	{
		return procName;
	}
	public void setProcName(String procName) 
	{
	  this.procName = procName;
	}
	
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) 
	{
		this.tableName = tableName;
	}
	
	@Override
	public void execute() throws Exception 
	{ 
	    // In testName, {0} is filled with tableName (not procName) and {1} with audienceLevel.
	    Object[] objArray = { this.tableName, audienceLevel};
	    
	    setSuccess(success);
	    setFailure(fail);
	    
	    setName(formatMsg(testName,objArray));
	    
	   
	    if(procName==null ||  procName.length() < 1 )
	    {
	    	// This replaces the fail template set just above with a fixed message before
	    	// setComments runs, so the template's placeholders are never used on this path.
	    	setFailure("Procedure cannot be null");
	    	setSuccessfull(false);
	    	setComments();
	    	return;
	    }
	    boolean valid = ValidationHelper.isProcedureValid(getConfig(), this.procName);
	    if(valid)
	    {
	      setSuccessfull(true);
	      setComments();
	      return;
	    }
	    setSuccessfull(false);
	    if(getSchema() != null && getSchema().trim().length() > 0)
	    	tableName  = getSchema() +"." + tableName;	   
	    // These values fill the fail template in order: {0} gets checkFlag, {1} gets the JNDI name
	    // and {2} gets procName.
	    Object[] objArrayfail = {this.checkFlag,getJndiName(), this.procName };
	    setComments(objArrayfail);
	   
	}

}
