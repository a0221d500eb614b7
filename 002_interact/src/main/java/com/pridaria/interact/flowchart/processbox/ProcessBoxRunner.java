/*
 * Wraps one process box execution as a Callable so it can be submitted to an executor. call
 * renames the thread with the flowchart and run ids and switches the logger's CFS flag to the
 * context's debug setting. It then runs the box, turns a failure into an empty result, fills in
 * the completed box and the default attributes, and restores the thread name and the flag. A
 * failure is then rethrown; on success, execution time and total time are logged under the
 * context's name.
 */
package com.pridaria.interact.flowchart.processbox;

import com.pridaria.interact.flowchart.FlowchartExecStatsBean;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.MonitoringStatElementType;

import java.util.concurrent.Callable;

public class ProcessBoxRunner implements Callable<ProcessBoxResult>
{

   protected static final InteractLogger logger = InteractLogger.getLogger(ProcessBoxRunner.class);
   private AbstractProcessBox pbox;
   private ProcessBoxExecutionContext pbec;
   private IExecContextChangeObserver observer;
   private long initTS;


   public ProcessBoxRunner(AbstractProcessBox pbox, ProcessBoxExecutionContext pbec,
         IExecContextChangeObserver observer)
   {
      this.pbox = pbox;
      this.pbec = pbec;
      this.observer = observer;
      // Taken at construction so that endTS minus initTS also counts time spent waiting in a
      // queue, while endTS minus startTS counts only running time.
      this.initTS = System.currentTimeMillis();
   }

   public ProcessBoxResult call() throws Exception
   {
      long startTS = System.currentTimeMillis();
      Thread currentThread = Thread.currentThread();
      String threadName = currentThread.getName();
      currentThread.setName(
            threadName + ":" + pbec.getFlowchartId() + "-" + pbec.getFlowchartExecutionId());

      // The previous setting is saved so that it can be restored once this box finishes.
      boolean oldLogSetting = InteractLogger.isLogCfs();
      InteractLogger.setLogCfs(pbec.isDebug());
      ProcessBoxResult pbResult = null;
      Exception exception = null;
      if (logger.isDebugEnabled())
         logger.debug("Starting execution of process box " + pbox.getName());
      try
      {
         pbResult = pbox.execute(pbec, observer);
      }
      catch (Exception ex)
      {
         logger.error("Error occurred during execution of flowchart with process box " + pbox.getName(), ex);
         exception = ex;
         // An empty result lets the completion steps below run the same way on failure; it is
         // discarded when the exception is rethrown.
         pbResult = new ProcessBoxResult();
      }


      pbResult.setCompletedPB(pbox);
      // Falls back to the inherited attributes of the evaluation context when the box set no
      // output attributes itself.
      if (pbResult.getOutputAttributes() == null)
         pbResult.setPBOutputAttributes(pbec.getEvalContext().getInheritedAttributes());

      
      if (logger.isDebugEnabled())
         logger.debug("Completed execution of process box " + pbox.getName());

      InteractLogger.setLogCfs(oldLogSetting);
      currentThread.setName(threadName);

      // The rethrow comes only after the thread name and the log setting are restored, so both are
      // reset even on failure; metrics are not recorded for failed runs.
      if (exception != null)
         throw exception;

      long endTS = System.currentTimeMillis();

      FlowchartExecStatsBean.getInstance().logMetrics(pbec.getName(),
            MonitoringStatElementType.CounterExecAndTotalTime,
            endTS - startTS,
            endTS - initTS
      );


      return pbResult;
   }

}
