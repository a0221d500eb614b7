/*
 * Validates one table, given through an ITableCondition, with ValidationHelper. The condition's
 * executeTest decides whether the test runs or is skipped. On failure, the comments get the table
 * name, prefixed with the schema when one is set, and the JNDI name.
 */
package com.pridaria.interact.testclient;

public class TableTest extends BaseValidationTest 
{
	private ITableCondition table;
	
	public ITableCondition getTable() {
		return table;
	}

	public void setTable(ITableCondition table) {
		this.table = table;
	}

	@Override
	public String getName()
	{
		// table must be set before this is called. The table name is appended to the base name
		// with no separator.
		return super.getName() + table.getTableName();
	}

	@Override
	public void execute() throws Exception 
	{
		if(!getTable().executeTest())
		{
	    	setSkipExecution(true);
	    	return;
		}
		setSkipExecution(false);
		
		boolean valid = ValidationHelper.isTableValid(getConfig(),getTable().getTableName() );
		if(valid)
		{
			setSuccessfull(true);
			setComments();
			return;
		}
		setSuccessfull(false);
		String tableName = getTable().getTableName();
		
    	if(getSchema() != null && getSchema().trim().length() > 0)
    		tableName = getSchema()+"."+tableName;
    	
    	Object[] objArray = {tableName, getJndiName()};
		setComments(objArray);

	}	

}
