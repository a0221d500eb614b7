/*
 * Abstract base that gives each callable job step the shared job execution context.
 */
package com.pridaria.interact.patternetl.tasks;

public abstract class CallableContext {
	protected final IJobExecutionContext jobExecutionContext;	
	public CallableContext(IJobExecutionContext jobExecutionContext){
		this.jobExecutionContext = jobExecutionContext;
	}
}
