/*
 * Validates the configured schema through ValidationHelper, and skips the test when no schema or
 * only a blank one is set. The name is formatted with the schema, and failure comments get the
 * schema and JNDI name.
 */
package com.pridaria.interact.testclient;

public class SchemaTest extends BaseValidationTest
{
	@Override
	public void execute() throws Exception 
	{
	      
	    if(getSchema() == null || getSchema().trim().length() < 1 )
	    {
	    	setSkipExecution(true);
	    	return;
	    }
	    setSkipExecution(false);
	    
	    Object[] arr = {getConfig().getSchema()};
	    
	    setName(formatMsg(getName(), arr));
	    
		boolean valid = ValidationHelper.isSchemaValid(getConfig());
		if(valid)
		{
			setSuccessfull(true);
			setComments();
			return;
		}
		setSuccessfull(false);
		Object[] objArray = {getSchema(), getJndiName()};
		setComments(objArray);
	}

}
