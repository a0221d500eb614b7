/*
 * Holds the fixed inputs for one run of a process box: the flowchart and run ids, the input cells
 * keyed by cell id, the evaluation context, the session data, a debug flag and an optional name.
 * ProcessBoxRunner reads the debug flag to switch logging and uses the name as the key for its
 * metrics. Process boxes such as SampleProcessBox read the input cells. Every field is final, but
 * the map is kept as the caller passed it, so later changes to that map are still visible here.
 */
package com.pridaria.interact.flowchart.processbox;

import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.Map;

public class ProcessBoxExecutionContext
{
   private final long flowchartExecutionId;
   private final long flowchartId;
   private final Map<String, Cell> inputCells;
   private final EvalContext evalContext;
   private final boolean debug;
   private final IInteractSessionData sessionData;
   private final String name;

   public String getName()
   {
      return name;
   }

   /**
    * Builds an unnamed context, so metrics that ProcessBoxRunner logs for it are keyed by a null
    * name.
    */
   public ProcessBoxExecutionContext(long flowchartId, long flowchartExecutionId,
         Map<String, Cell> inputCells, EvalContext evalContext, IInteractSessionData sessionData, boolean debug)
   { 
      // Java requires a final field to be set in every constructor, so the field is set to null
      // here explicitly.
      name = null;
      
      this.flowchartId = flowchartId;
      this.flowchartExecutionId = flowchartExecutionId;
      this.inputCells = inputCells;
      this.evalContext = evalContext;
      this.sessionData = sessionData;
      this.debug = debug;
   }
   
   public ProcessBoxExecutionContext(String name, long flowchartId, long flowchartExecutionId,
         Map<String, Cell> inputCells, EvalContext evalContext, IInteractSessionData sessionData, boolean debug)
   {
      this.name = name;
      this.flowchartId = flowchartId;
      this.flowchartExecutionId = flowchartExecutionId;
      this.inputCells = inputCells;
      this.evalContext = evalContext;
      this.sessionData = sessionData;
      this.debug = debug;
   }

   public boolean isDebug()
   {
      return debug;
   }

   public EvalContext getEvalContext()
   {
      return evalContext;
   }

   public long getFlowchartExecutionId()
   {
      return flowchartExecutionId;
   }

   public long getFlowchartId()
   {
      return flowchartId;
   }

   /**
    * Returns the caller's map itself, so any change made to it also changes what later readers of
    * this context see.
    */
   public Map<String, Cell> getInputCells()
   {
      return inputCells;
   }

   public IInteractSessionData getSessionData()
   {
      return sessionData;
   }
}
