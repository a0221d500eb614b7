package com.pridaria.interact.flowchart;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.ExprResult;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.processbox.AbstractProcessBox;
import com.pridaria.interact.flowchart.processbox.InteractionProcessBox;
import com.pridaria.interact.flowchart.processbox.ProcessBoxExecutionContext;
import com.pridaria.interact.flowchart.processbox.ProcessBoxLink;
import com.pridaria.interact.flowchart.processbox.ProcessBoxResult;
import com.pridaria.interact.flowchart.processbox.ProcessBoxRunner;
import com.pridaria.interact.htmi.Performance;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.CustomThreadFactory;
import com.pridaria.interact.util.ThreadPoolUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Schedules and monitors execution of process boxes for a single execution of
 * a flowchart.
 */
public class FlowchartScheduler implements Runnable, IExecContextChangeObserver {


    private final static InteractLogger logger = InteractLogger.getLogger(FlowchartScheduler.class); 

    //  The execution context for this flowchart
    private final FlowchartExecutionContext flowchartExecContext;

    private final Flowchart flowchart;

    private final CompletionService<ProcessBoxResult> processBoxCompletionService;

    // The thread pool used for executing Process Boxes
    private static ThreadPoolExecutor processBoxThreadPool;

    // The ThreadFactory used for initializing the process box thread pool 
    private static ThreadFactory pbRunnerThreadFactory =  new CustomThreadFactory("ProcessBoxRunner");

    // The max concurrent execution paths per flowchart
    private static int maxConcurrentPathsPerExec;

    //  Expected future tasks for a single flowchart
    private Set<Future<ProcessBoxResult>> expectedPBResults;

    private static String SESSIONVAR_PREFIX;

    private static final String INTERACTION_INPUT_CELLNAME = "NONE";


    private volatile FlowchartExecutionState executionState = FlowchartExecutionState.SCHEDULED;


    public FlowchartScheduler(long flowchartExecutionId, Flowchart flowchart, IAudienceID audienceId,
                              boolean debug, boolean keepCellCount, IResultNotification notify, Object executionObject,
                              IInteractSessionData sessionData) {
  
      this.flowchart = flowchart;

      flowchartExecContext = new FlowchartExecutionContext(flowchart, flowchartExecutionId, audienceId,
                                                           debug, keepCellCount, notify, executionObject, sessionData);
      // The completion service wraps the static pool, so initialize() must have run before any
      // scheduler is built; a null pool here fails the first submit, not this constructor.
      processBoxCompletionService = new ExecutorCompletionService <ProcessBoxResult>(processBoxThreadPool); 

      expectedPBResults = new HashSet<Future<ProcessBoxResult>>();
    }

    /**
     * Initialize the FlowchartScheduler processBoxThreadPool and associated parameters from config.
     */
    public static void initialize(){
        
        final int SECS_PER_MIN = 60;

        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        FlowchartBean flowchartBean = configurationManager.getFlowchartBean();
        int corePoolSize = flowchartBean.getMinNumberOfProcessBoxThreads();
        int maximumPoolSize = flowchartBean.getMaxNumberOfProcessBoxThreads();
        // Config holds minutes while the pool takes seconds; for example, 5 minutes becomes 300
        // seconds.
        long keepAliveTime = flowchartBean.getIdleProcessBoxThreadTimeoutInMinutes() * SECS_PER_MIN; 
        TimeUnit timeUnit = TimeUnit.SECONDS;
        maxConcurrentPathsPerExec = flowchartBean.getMaxNumberOfProcessBoxThreadsPerFlowchart();
        // Stored lower-case with a trailing dot so both prefix checks can compare against a
        // lower-cased name; prefix "SessionVar" becomes "sessionvar.". Must run before any prefix
        // check, or SESSIONVAR_PREFIX is null.
        SESSIONVAR_PREFIX = flowchartBean.getSessionVarPrefix().toLowerCase() + ".";

        
        // With an unbounded queue the pool never grows past corePoolSize, because extra threads
        // are only created when the queue refuses a task; maximumPoolSize therefore has no effect
        // here.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        processBoxThreadPool = new ThreadPoolExecutor(
            corePoolSize,
            maximumPoolSize,
            keepAliveTime,
            timeUnit,
            queue,
            pbRunnerThreadFactory,
            new InteractRejectedExecutionHandler()
        );  

        // Start all core process box threads up front.
        processBoxThreadPool.prestartAllCoreThreads();

        logger.info("Successfully initialized Flowchart Scheduler");

    }

    public static void shutdown(){
        processBoxThreadPool.shutdown();
        logger.info("Successfully shutdown Flowchart Scheduler");
    }

    /**
     * Return the status of the scheduler instance. 
     * @return FlowchartExecutionState
     */
    public FlowchartExecutionState getExecutionstate() {
        return executionState;
    }

    public FlowchartExecutionContext getFlowchartExecutionContext() {
        return flowchartExecContext;
    }

    /**
     * This is where processing for an execution of a flowchart happens.  
     * This method kicks off the execution of every Process Box in the flowchart
     * and then waits for them to complete.
     */
    @Override
    public void run() {

        try {
        Performance.begin(Performance.FlowchartScheduler_SUBSYSTEM_BEGIN);

        long startTS = System.nanoTime();

        // Tag the thread name with the flowchart id and execution id while this flowchart runs
        Thread currentThread = Thread.currentThread();
        String threadName = currentThread.getName(); 
        // The original name is restored after the run so the thread carries no stale flowchart id;
        // if an error escapes before the restore, the tagged name and the changed log setting stay
        // on the thread.
        currentThread.setName(threadName + ":" + flowchart.getFlowchartId() 
                              + "-" + flowchartExecContext.getFlowchartExecutionId());

        // Log CFS info only while executing a flowchart in debug mode.
        boolean oldLogSetting = InteractLogger.isLogCfs();
        InteractLogger.setLogCfs(flowchartExecContext.isDebug());
        String fcName = flowchart.getFlowchartName();

        try {
          if (logger.isDebugEnabled()) {
            logger.debug("Starting execution of flowchart: " + fcName + " (" + flowchart.getFlowchartId() + ")");
            }
          long ts1 = System.currentTimeMillis();
          executionState = FlowchartExecutionState.STARTED;
          
          addRootToReadyList();
          long ts2 = System.currentTimeMillis();
          FlowchartExecStatsBean.getInstance().logMetrics(fcName + ".addRoot", MonitoringStatElementType.CounterAndExecTime, ts2-ts1);

          Performance.record(Performance.FlowchartScheduler_addRootToReadyList);

          while (true) {
            /* 
             * 1. Schedule all PBs that are ready to run.
             * 2. Wait for atleast 1 PB to complete.
             * 3. Find the PBs that are ready to run
             * 4. If none are ready then continue (go to step 1)
             * 5. Until all PBs for this FCs flow have been executed.
             *   
             */
              long ts3 = System.currentTimeMillis();
              // Abort is checked at the top of each pass, so an abort request takes effect only
              // after the current take() returns, never while a process box is mid-run.
              boolean completed = scheduleReadyProcessBoxes();
              Performance.record(Performance.FlowchartScheduler_scheduleReadyProcessBoxes);
              long ts4 = System.currentTimeMillis();
              FlowchartExecStatsBean.getInstance().logMetrics(fcName + ".scheduleReadyProcessBoxes", MonitoringStatElementType.CounterAndExecTime, ts4-ts3);
              if (completed) {
                break; 
              } 
              try {
                  long ts5 = System.currentTimeMillis();
                  // take() blocks until one submitted runner finishes; the scheduler only reaches
                  // here when scheduleReadyProcessBoxes returned false, which means at least one
                  // runner is outstanding or the loop would wait forever.
                  Future<ProcessBoxResult> completedProcessBox = processBoxCompletionService.take();
                  Performance.record(Performance.FlowchartScheduler_takeProcessBoxResult);
                  long ts6 = System.currentTimeMillis();
                  FlowchartExecStatsBean.getInstance().logMetrics(fcName + ".takeResult", MonitoringStatElementType.CounterAndExecTime, ts6-ts5);
                  // Removing the future before get() keeps the running count accurate even when
                  // get() throws; an ExecutionException then leaves the loop through the outer
                  // catch, and the remaining futures are drained in waitForRunningProcessBoxes.
                  expectedPBResults.remove(completedProcessBox);
                  ProcessBoxResult pbResult = completedProcessBox.get();
                  Performance.record(Performance.FlowchartScheduler_getCompletedProcessBoxResult);
                  long ts7 = System.currentTimeMillis();
                  handlePBCompletion(pbResult);
                  long ts8 = System.currentTimeMillis();
                  Performance.record(Performance.FlowchartScheduler_handleProcessBoxCompletion);
                  FlowchartExecStatsBean.getInstance().logMetrics(fcName + ".handlePBCompletion", MonitoringStatElementType.CounterAndExecTime, ts8-ts7);
              } catch (InterruptedException e) {
                // go back to the top of this while loop to try again to get a completed process box
              }
          }
        } catch (Exception ex) {
          Performance.record(Performance.FlowchartScheduler_Exception);
          logger.error("Error occurred during execution of flowchart: " + fcName + " (" + flowchart.getFlowchartId() + ")", ex);
          flowchartExecContext.addFlowchartExceptionDetails(new SystemException(
            InteractErrorCode.FLOWCHART_EXECUTION_INTERNAL_ERROR,
            new Serializable[] {flowchart.getFlowchartId(), flowchartExecContext.getFlowchartExecutionId()}, ex ), 0L);
        } finally {
          long ts9 = System.currentTimeMillis();
          handleFlowchartCompletion();
          long ts10 = System.currentTimeMillis();
          FlowchartExecStatsBean.getInstance().logMetrics(fcName + ".handleFlowchartCompletion", MonitoringStatElementType.CounterAndExecTime, ts10-ts9);
          // Set after the completion handling finishes, so FINISHED means the caller has been
          // notified and every submitted runner has been drained.
          executionState = FlowchartExecutionState.FINISHED;
        }

        // restore the logCfs setting and the thread name
        InteractLogger.setLogCfs(oldLogSetting);
        currentThread.setName(threadName);
    
        long finishTS = System.nanoTime();
        FlowchartExecStatsBean.getInstance().logMetrics(fcName, MonitoringStatElementType.CounterExecAndTotalTime, 
                                                        (finishTS-startTS)/1000000, (finishTS-flowchartExecContext.getStartTime())/1000000);
        } finally {
        Performance.end(Performance.FlowchartScheduler_SUBSYSTEM_END);
        }
    }

    public void abortExecution() {
        if (logger.isDebugEnabled()) {
			logger.debug( "abortExecution: requesting execution abortion for flowchart id: " + 
					flowchartExecContext.getFlowchartId() 
					+ " and execution id:" + flowchartExecContext.getFlowchartExecutionId());
		}
        flowchartExecContext.setAborted(true);
    }

    public boolean isDebug() {
        return flowchartExecContext.isDebug();
    }  
  
    public long getExecutionStartTime(){
        return flowchartExecContext.getStartTime();
    } 
    
    public long getFlowchartId() {
		return flowchart.getFlowchartId();
	}

    /**
     * Get the maximum number of threads in the process box thread pool.
     */
    public static int getMaximumProcessBoxThreads() {
        return processBoxThreadPool.getMaximumPoolSize();
    }

    /**
     * Get the number of threads that are currently processing process boxes.
     */
    public static int getActiveProcessBoxThreads() {
        return processBoxThreadPool.getActiveCount();
    }

    /**
     * Get the number of flowchart jobs in the queue to be processed.  If the
     * queue is empty, then the number of active jobs is the same as the number
     * of process box threads in use, but if the queue is not empty, then there
     * are more jobs to be run.
     */
    public static int getCurrentJobsInProcessBoxQueue() {
        return processBoxThreadPool.getQueue().size();
    }

    /**
     * Add the process box that has no predecessors to the list 
     * of process boxes ready for execution.
     */
    private void addRootToReadyList() {
        AbstractProcessBox rootProcessBox = flowchart.getRootProcessBox();
        if (logger.isDebugEnabled()) {
          logger.debug("Adding process box [" + rootProcessBox.getName() + "] to ready queue ");
        }
        flowchartExecContext.addReadyPB(rootProcessBox);
    }

    /**
     * This method schedules Process Boxes from the ready queue.
     * When the ready queue is empty and all PBs are processed it
     * returns true.
     *
     * @return boolean 
     */
    private boolean scheduleReadyProcessBoxes() {
            
                /**
                 *  During each execution of the dag.
                 *  1. Schedule PBs up to maxConcurrentPaths 
                 * 	2. Wait for at least 1 PB to complete
                 *  3. On completion of PBs, schedule other PBs that are ready to execute
                 *  4. Until we are in a state where no more PBs can be scheduled because lack 
                 *  of predecessor PBs, and no more PBs are ready then
                 *  we are done.
                 */

                if (flowchartExecContext.isAborted()) {
        			
                	if (logger.isDebugEnabled()) {
                		logger.debug( "scheduleReadyProcessBoxes: execution has been aborted for flowchart id: " + 
								flowchartExecContext.getFlowchartId() 
								+ " and execution id:" + flowchartExecContext.getFlowchartExecutionId());
		            }
                	
        			Iterator<Future<ProcessBoxResult>> expectedFutureTasks = expectedPBResults.iterator();

        			while (expectedFutureTasks.hasNext()) {

        				if (logger.isDebugEnabled()) {
        					logger.debug("Trying to cancel Process Box Task ");
        				}

        				Future<ProcessBoxResult> processBoxTask = expectedFutureTasks.next();
        				// cancel(false) does not interrupt a runner already executing; those still
        				// complete and are drained later by waitForRunningProcessBoxes, so
        				// expectedPBResults is deliberately left intact here.
        				processBoxTask.cancel(false);

        			}

        			// Returning true ends the main loop even though cancelled or running futures
        			// remain in expectedPBResults.
        			return true;
        		}


                boolean flowchartComplete = false;

                List<AbstractProcessBox> readyPBs = flowchartExecContext.getReadyPBs();
                int numRunningPBs = expectedPBResults.size();
                

                if (readyPBs.size() == 0) {

                    // Nothing ready and nothing running means the DAG is exhausted; nothing ready
                    // but runners outstanding returns false so the caller waits for another
                    // completion that may release successors.
                    if ((numRunningPBs == 0) ) {
                        //no more PBs to run and all finished.
                        flowchartComplete = true;
                    }

                } else {

                    // There are process boxes in the ready list 
                    while (readyPBs.size() > 0 && expectedPBResults.size() < maxConcurrentPathsPerExec) {

                        // Removing from the head keeps ready boxes in the order they were added,
                        // root first, then successors in completion order.
                        AbstractProcessBox firstReadyPB = readyPBs.remove(0);
                        ProcessBoxExecutionContext pbec = createExecutionContext(firstReadyPB);
                        
                        ProcessBoxRunner pbRunner = new ProcessBoxRunner(firstReadyPB, pbec, this);
                        expectedPBResults.add(
                            processBoxCompletionService.submit(pbRunner)
                        );
                    }
                } 
                
                return flowchartComplete;
    }

    /**
     * This method is invoked on completion of a Process Box.
     *
     * @param pbResult ProcessBoxResult The result of executing the completed process box.
     */
    private void handlePBCompletion(ProcessBoxResult pbResult) {
            
            // After an abort, completions are ignored so no successors become ready and no further
            // results are recorded.
            if (flowchartExecContext.isAborted()) {    			
    			return;
    		}

            // check if a flowchart exception occurred
            SystemException flowchartException = pbResult.getFlowchartException();
            if (flowchartException != null) {
            	flowchartExecContext.addFlowchartExceptionDetails(flowchartException, pbResult.getCompletedPB().getId());
            	// A flowchart exception stops propagation along this box's paths only: its
            	// successors are never made ready, while other branches keep running until the
            	// ready list and running set drain.
            	return;
            } 

            Map<String, Set<ProcessBoxLink>> allSuccessors = flowchart.getSuccessors();
            Map<String, Boolean> completedPBs = flowchartExecContext.getCompletedPBs();

            AbstractProcessBox completedPB = pbResult.getCompletedPB();
            // The box must be marked complete before checking its successors, because
            // isProcessBoxReady looks it up in this same map.
            completedPBs.put(completedPB.getName(), Boolean.TRUE);

            Map<String, ProcessBoxResult> allPBResults = flowchartExecContext.getPbResults();
            // Results are keyed by box name, so createExecutionContext can find predecessor output
            // cells; two boxes sharing a name would overwrite each other.
            allPBResults.put(completedPB.getName(), pbResult);

            // If the completed PB is an interaction box, copy the output PDFs to the flowchart execution context.
            // From here, interaction output propagation works like in a selection box: we check if we have all
            // inputs for successor PBs, then if so we run them.
            if (completedPB instanceof InteractionProcessBox) {
                // Interaction output replaces the flowchart-wide profile attributes, and the box's
                // own output group is emptied so the same attributes are not inherited again as
                // predecessor output.
                flowchartExecContext.setProfileAttributes(pbResult.getOutputAttributes());
                pbResult.setPBOutputAttributes(new ProcessBoxAttributeGroup());
            }

            Set<ProcessBoxLink> successors = allSuccessors.get(completedPB.getName());
            if (successors != null) {

                for (ProcessBoxLink successor : successors) {
                    AbstractProcessBox successorProcessBox = successor.getProcessBox();

                    // A successor with several predecessors becomes ready only when the last one
                    // completes; each predecessor's completion re-checks it, and only the final
                    // check passes, so it is added to the ready list once.
                    boolean isPBReady = isProcessBoxReady(successorProcessBox);

                    if (isPBReady) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Adding process box [" + successorProcessBox.getName() + "] to ready queue ");
                        }
                        flowchartExecContext.addReadyPB(successorProcessBox);
                    }
                }
            }
    }  //end of handling pb completion
  
	@Override
	public void addOutputSegment(Segment segment) {
		flowchartExecContext.addOutputSegment(segment);

	}

    @Override
	public void setUserVariableValue(String userVariableName, Object value) {
		flowchartExecContext.setUserVariableValue(userVariableName, value);

	}

	/**
	 * @return the flowchartExecContext.isAborted()
	 */
	@Override
	public boolean isAborted() {
		return flowchartExecContext.isAborted();
	}

	/*
     * Checks the predecessor list for this process box and
     * returns true if all of the predecessors are complete.
     *
     * @param AbstractProcessBox processBoxToCheck
     */
    private boolean isProcessBoxReady(AbstractProcessBox processBoxToCheck) {
        Map<String, Set<ProcessBoxLink>> allPredecessors = flowchart.getPredecessors();
        Map<String, Boolean> completedPBs = flowchartExecContext.getCompletedPBs();

        boolean isPBReady = true;

        Set<ProcessBoxLink> predecessors = allPredecessors.get(processBoxToCheck.getName());
        if (predecessors != null) {
            for (ProcessBoxLink predecessor : predecessors) {
                String predecessorName = predecessor.getProcessBox().getName();
                // Only presence matters; any non-null entry counts as complete. A box with no
                // predecessor entry is always ready.
                if (completedPBs.get(predecessorName) == null) {
                    isPBReady = false;
                    break; 
                }
            }
        }
        return isPBReady;
    } // end of isProcessBoxReady


    /**
     * This method creates the ProcessBoxExecutionContext object using the completed
     * predecessor process box results from which the required input cells can be gathered
     * and the parent attributes inherited.
     *
     * @param AbstractProcessBox readyProcessBox
     * @return processBoxExecContext ProcessBoxExecutionContext
     */
    private ProcessBoxExecutionContext createExecutionContext(AbstractProcessBox readyProcessBox) {

            boolean debug = flowchartExecContext.isDebug();


            Map<String, Cell> inputCells = new Hashtable<String, Cell>();

            Map<String, ProcessBoxResult> allResults = flowchartExecContext.getPbResults();
            Map<String, Set<ProcessBoxLink>> allPredecessors = flowchart.getPredecessors();
            Set<ProcessBoxLink> predecessorsForPB = allPredecessors.get(readyProcessBox.getName());
            ProcessBoxAttributeGroup inheritedPdfs = new ProcessBoxAttributeGroup();

            if (predecessorsForPB != null) {

                for (ProcessBoxLink predecessorLink : predecessorsForPB) {

                    String predecessorPBName = predecessorLink.getProcessBox().getName();

                    // Predecessors are all complete when a box is scheduled, so this result is
                    // expected to be present; a missing result would throw on getOutputCells
                    // below.
                    ProcessBoxResult predecessorResult = allResults.get(predecessorPBName);

                    String[] predecessorCellIds = predecessorLink.getCellIds();
                    for (String predecessorCellId : predecessorCellIds) {
                      Cell outputCell = predecessorResult.getOutputCells().get(predecessorCellId);  
                      if (outputCell != null) {
                        // Cells are keyed by cell id alone, so if two predecessors emit the same
                        // cell id the later one in set iteration order wins.
                        inputCells.put(predecessorCellId, outputCell);	
                      }
                    }
                
                    ProcessBoxAttributeGroup pbOutputAttributes = flowchartExecContext.getPBOutputAttributes(predecessorPBName);	

                    inheritedPdfs.addAll(pbOutputAttributes);  
                }
            } else {
                // The path from the interaction box that takes the place of a flowchart root
			IAudienceID audienceId = flowchartExecContext.getInputAudienceId();       
            List<IAudienceID> audienceIds = new LinkedList<IAudienceID>();
			audienceIds.add(audienceId);
            Cell cell = new Cell();
			cell.setAudienceIds(audienceIds);
			inputCells.put(INTERACTION_INPUT_CELLNAME, cell);	
		  }


            // This creates the eval context for the selection process box from the current PBs propagated att and pdf
            // plus the flowchart global eval context vals passed from flowchart engine.
            EvalContext newEvalContext = readyProcessBox.createEvalContext(
                flowchart.getGlobalEvalContext(),
                flowchartExecContext.getUserVariables(), 
                flowchartExecContext.getProfileAttributes(),
                inheritedPdfs);
      
            newEvalContext.setSessionData(flowchartExecContext.getSessionData());

            String pbName = flowchart.getFlowchartName() + "." + readyProcessBox.getName();

            ProcessBoxExecutionContext pbec = new ProcessBoxExecutionContext(
                                        pbName,
                                        flowchart.getFlowchartId(),
                                        flowchartExecContext.getFlowchartExecutionId(),
                                        inputCells,
                                        newEvalContext,
									    flowchartExecContext.getSessionData(),
                                        debug
            );
	    
            return pbec;
    }
  

    /**
     * Create the FlowchartResult, notify the caller using the callback and
     * wait for any process boxes still running.
     */
    private void handleFlowchartCompletion() {
        
        // Runs from run()'s finally, so the caller is always notified, also after an abort or an
        // exception, with whatever results were gathered so far.
        FlowchartResult flowchartResult = createFlowchartResult();

        // add the output attributes prefixed with sessionvar. to the notification response. 
        Map<String, Object> outputAttributes = computeOutputAttributes();
        flowchartResult.setOutputAttributes(outputAttributes);
		
        flowchartResult.setOutputSegments(flowchartExecContext.getOutputSegments());

	    // When requested, keep the count for each output cell of the process boxes that have successors.
	    if (flowchartExecContext.isKeepCellCount()) {
	            Map<String, ProcessBoxResult> pbResults = flowchartExecContext.getPbResults();
	            Iterator<Map.Entry<String, ProcessBoxResult>> iterator = pbResults.entrySet().iterator();
	            while (iterator.hasNext()) {
	                Map.Entry<String, ProcessBoxResult> entry = iterator.next();
	                String processBoxName = entry.getKey();
	                ProcessBoxResult pbResult = entry.getValue();
	                    // Only boxes that have successors report counts; leaf boxes are skipped
	                    // because no successor entry exists for them.
	                    long processBoxId = pbResult.getCompletedPB().getId();
	                    Set<ProcessBoxLink> successors = flowchart.getSuccessors().get(processBoxName);

	                    if (successors != null) {

	                        Set<String> outputCells = new LinkedHashSet<String>();
	                        // The LinkedHashSet keeps the box's declared cell order and drops
	                        // duplicate cell ids, so each cell is counted once.
	                        outputCells.addAll(pbResult.getCompletedPB().getOutputCellIds());

	                        for (String cellId: outputCells) {
	                            Cell outputCell = pbResult.getOutputCells().get(cellId);  
	                            if (outputCell != null) {
	                                CellInfo cellInfo = this.flowchart.getGlobalEvalContext().
	                                                        getCellInfo(cellId); 
	                                flowchartResult.addPbOutputCount(processBoxId, cellInfo, outputCell.getIdCount());   
	                            }
	                        }
	                     
	                    }
	            }
	    }
        
        // notify against the given callback
        notifyFlowchartCompletion(flowchartResult);
        // Notification goes out before the drain, so the caller is not held up by cancelled or
        // still-running boxes; the scheduler thread itself stays busy until they finish.
        waitForRunningProcessBoxes();

        return;
    }


    /**
     * Wait for any currently running process boxes.
     */
    private void waitForRunningProcessBoxes() {

        int numRemaining = 0;

        while ((numRemaining = expectedPBResults.size()) > 0) {

            if (logger.isDebugEnabled()) {
                logger.debug("Waiting for " + numRemaining + " process boxes to complete");
            }

            try {
                // Cancelled futures also complete through the completion service, so take()
                // returns for them too and the set shrinks to zero.
                Future<ProcessBoxResult> completedProcessBox = processBoxCompletionService.take();
                expectedPBResults.remove(completedProcessBox);
            } catch (InterruptedException e) {
                // just keep looping
            }
        }

        logger.debug("All process boxes are complete");

    } // end of waitForRunningProcessBoxes

    /**
     * This method creates the FlowchartResult object using fields from the execution context
     *
     * @return flowchartResult FlowchartResult
     */
    private FlowchartResult createFlowchartResult(){

        FlowchartResult flowchartResult = new FlowchartResult();
        long executionId = flowchartExecContext.getFlowchartExecutionId();        	  	
     // Set the notification response fields
        flowchartResult.setFlowchartExecutionId(executionId);
        flowchartResult.setFlowchartId(flowchartExecContext.getFlowchartId());
        flowchartResult.setAudienceId(flowchartExecContext.getInputAudienceId());   
        flowchartResult.setExecutionObject(flowchartExecContext.getExecutionObject());
        flowchartResult.setDebug(flowchartExecContext.isDebug());

        if (flowchartExecContext.isAborted()) {
        	flowchartResult.setAborted(true);
        }
        
     // set flowchart exceptions if any
        flowchartResult.setFlowchartExceptionDetails(flowchartExecContext.getFlowchartExceptions(), 
        		flowchartExecContext.getFlowchartExceptionPBIds());

        return flowchartResult;
    }

    /**
     * Collect any derived fields whose names start with "SessionVar." and
     * create runtime attributes for them.  This will make them available to the
     * client runtime.
     *
     * @return Map<String, Object> of attribute names and values
     */
    private Map<String, Object> computeOutputAttributes() {

        Map<String, Object> outputAttributes = new HashMap<String, Object>();

        // Collect attributes from Interact input and all leaf process boxes

        //  The flowchart output attributes is a combination of Interacts input attrs + attrs from all leaf process boxes
        //  (as populated in the pbResults map during the execution flow) sample attr (in input): CQ, Loyalty 
        //  (in process box result): PDF

        ProcessBoxAttributeGroup flowchartOutput = new ProcessBoxAttributeGroup();

        // get the PDFs of Interact Client's input
        flowchartOutput.addAll(flowchartExecContext.getProfileAttributes());

        // For each leaf, we need to collect the final set of attributes for this audience
        for(String leafProcessBox : flowchart.getLeafProcessBoxNames()) {
            ProcessBoxAttributeGroup leafOutputAttributes = flowchartExecContext.getPBOutputAttributes(leafProcessBox);

            if (leafOutputAttributes != null) {
                flowchartOutput.addAll(leafOutputAttributes);
            }
        } 

        // for each derived field, convert to attribute             

        for(DerivedField pdf : flowchartOutput.getAttributes().values()) {

            String outputAttributeName = getOutputAttributeName(pdf.getOriginalName());
            if (outputAttributeName == null) {
                continue;
            }
			Object pdfValue = pdf.getValue();

            // The expression type will be ExprResult or an Attribute type (String, Long, etc)
			IAudienceID audienceId = flowchartExecContext.getInputAudienceId();
            Object resultToSet = null; 

            // The result should always be an ExprResult, but if, for some reason,
            // it has already been resolved to a String, Long, or some other type, then just send that value back.
            if (pdfValue instanceof ExprResult) {
                // A single-value list is unwrapped to that value, and an empty list becomes null;
                // lists of two or more are passed on as lists. For example, [5] yields 5 and []
                // yields null.
                List<Object> resultForId = ((ExprResult) pdfValue).getResult(audienceId);
                resultToSet = resultForId;
                if (resultForId != null) {
                  if (resultForId.size() == 0) {
                    resultToSet = null;
                  } else if (resultForId.size() == 1) {
                    resultToSet = resultForId.get(0);
                  }
	            }
            } else {
                
              resultToSet = pdfValue;
            }
            
            Object runtimeAttributeValue = createRuntimeAttributeValue(resultToSet);

            outputAttributes.put(outputAttributeName, runtimeAttributeValue);
        } 

        return outputAttributes;

    }

    //convert Campaign specific data types to Attribute data types (such as String, Long, etc.)
    private static Object createRuntimeAttributeValue(Object value) {
      if (value == null) {
        return value;
      }

      if (value instanceof List) {
        // Each element is converted on its own, so a list of CampaignDate values becomes a list of
        // dates in the same order.
        List<Object> newValue = new ArrayList<Object>(((List)value).size());
        for (Object listValue: (List)value) {
          newValue.add(createSingleRuntimeAttributeValue(listValue));
        }
        value = newValue;
      } else {
        value = createSingleRuntimeAttributeValue(value);
      }

      return value;
    }


    private static Object createSingleRuntimeAttributeValue(Object value) {
      
      //Convert CampaignDate to Attribute Date type
      if (value instanceof CampaignDate) {
        value = ((CampaignDate)value).getDate();
      }

      return value;
    }


    /**
     * Return the attribute name  with its original case if the given derived field name starts with
     * "SessionVar.". Otherwise, return null to indicate that it doesn't match what is required
     * for an output attribute.
     * @param derivedFieldName
     * @return original case version of the attribute name, or null if it doesn't start with "SessionVar."
     */
    private String getOutputAttributeName(String derivedFieldName) {
        // The match ignores case, while the returned name keeps the field's own case after the
        // prefix. For example, with prefix "sessionvar.", "SessionVar.Score" yields "Score".
        String lowerCaseName = derivedFieldName.toLowerCase();

        if (lowerCaseName.startsWith(SESSIONVAR_PREFIX)) {
          return derivedFieldName.substring(SESSIONVAR_PREFIX.length());
        }

        return null;
    }

    /**
     * Return if the given derived field name starts with
     * "SessionVar."
     * @param derivedFieldName
     * @return true if it matches the session var prefix, false otherwise
     */
    public static boolean isDerivedFieldPrefixedWithSessionVar(String derivedFieldName) {
        String lowerCaseName = derivedFieldName.toLowerCase();

        if (lowerCaseName.startsWith(SESSIONVAR_PREFIX)) {
          return true;
        }

        return false;
    }
    /**
     * Calls the FlowchartEngine's notifyCompletion function to complete
     * the operations of the execution thread for the given flowchart responding asynchronously.
     *
     * @param flowchartResult FlowchartResult
     */
    private void notifyFlowchartCompletion(FlowchartResult flowchartResult){
        FlowchartEngine flowchartEngine = FlowchartEngine.getInstance();
        IResultNotification callback = flowchartExecContext.getCallback();
        flowchartEngine.notifyCompletion(callback, flowchartResult);	
    }
    
    /**
   	 * Apply the current process box thread pool settings from config to the running pool.
   	 */
     public static void reinitialize(){
    	 
    	 final int SECS_PER_MIN = 60;

         ConfigurationManager configurationManager = ConfigurationManager.getInstance();
         FlowchartBean flowchartBean = configurationManager.getFlowchartBean();
         int minimumPoolSize = flowchartBean.getMinNumberOfProcessBoxThreads();
         int maximumPoolSize = flowchartBean.getMaxNumberOfProcessBoxThreads();
         long keepAliveTime = flowchartBean.getIdleProcessBoxThreadTimeoutInMinutes() * SECS_PER_MIN; 
         
         try {
	    	
	    		// Invalid settings are logged and ignored, leaving the running pool unchanged; a
	    		// null pool, meaning initialize() has not run, takes the same path.
	    		if (processBoxThreadPool != null && maximumPoolSize > 0 
	    				&& keepAliveTime > 0 && maximumPoolSize >= minimumPoolSize) {
	    			ThreadPoolUtil.updateThreadPoolExecutor(processBoxThreadPool, 
	    					minimumPoolSize, maximumPoolSize, keepAliveTime);
				} else {
					logger.warn("Reinit FlowchartScheduler config with incorrect settings: " +
							" maximumPoolSize " + maximumPoolSize +
							" minimumPoolSize " + minimumPoolSize +
							" keepAliveTime " + keepAliveTime);
				}
    		
	    	logger.info("Successfully reinitialized Flowchart Scheduler");

         } catch (Exception exp) {
				if (logger.isDebugEnabled()) {
					logger.debug("Reinit ThreadPoolExecutor for Flowchart Process Box catched Exception: " + exp.getMessage());
				}
		}
     }

     static ThreadPoolExecutor getProcessBoxThreadPoolForTest() {
         return processBoxThreadPool;
     }
    
}
