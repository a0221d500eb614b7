/*
 * Runs a Callable as a Task and, when the callable is a CallableContext, turns a failed run into
 * cancellation of the whole job.
 */
package com.pridaria.interact.patternetl.tasks;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.logging.LogLevel;
import com.pridaria.interact.patternetl.util.GeneralUtil;
import com.pridaria.interact.patternetl.util.MessagesUtil;

import java.util.concurrent.Callable;

public class CancellableTask extends Task{

	protected final CallableContext callableContext;
	protected final InteractLogger logger = InteractLogger.getLogger(this.getClass());
    public CancellableTask(Callable<Void> callable) {
        super(callable);
        
        // Other callables leave callableContext null, so done() only delegates to Task.
        if(callable instanceof CallableContext){
        	callableContext = (CallableContext) callable;
        }
        else {
        	callableContext = null;
        }
    }
 
    @Override
    protected void done(){
    	if(callableContext != null){
	    	Exception error = null;
	    	boolean shouldInvokeCancellation = false;
	    	// A cancelled task is skipped: no error is shown and the job is not cancelled again.
	    	if(!isCancelled()){ 
	    		try {
					get();
				} catch (Exception e) {
					shouldInvokeCancellation=true;
					error = e;
				}
	    		
	    		if(shouldInvokeCancellation){
	    			GeneralUtil.show(LogLevel.ERROR, MessagesUtil.createMsg("uaci.patstateetl.internalerror"));
	    			logger.error("Failed job: "+this.name + " this will abort current ETL run. Error :", error);
	    			// Cancels the job that owns this task's context, which stops the remaining
	    			// steps of the current ETL run.
	    			callableContext.jobExecutionContext.getJob().cancel(callableContext.jobExecutionContext);
	    		}
	    	}	    	
    	}
    	
    	// Runs on every path, whether or not a failure was handled above.
    	super.done();
    }
}
