/*
 * Collects what one process box run produced: the box that ran, its output cells keyed by cell id,
 * an optional exception and the output attribute group. ProcessBoxRunner fills in the completed
 * box, and also the attributes when the box left them unset.
 */
package com.pridaria.interact.flowchart.processbox;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;

import java.util.Hashtable;
import java.util.Map;

public class ProcessBoxResult
{
   private AbstractProcessBox completedPB;
   /**
    * A Hashtable accepts no null keys or values, so setOutputCell throws NullPointerException when
    * the name or the cell is null.
    */
   private Map<String,Cell> outputCells = new Hashtable<String,Cell>();
   private SystemException flowchartException;
   private ProcessBoxAttributeGroup outputAttributes;

   public AbstractProcessBox getCompletedPB()
   {
      return completedPB;
   }

   public void setCompletedPB(AbstractProcessBox completedPB)
   {
      this.completedPB = completedPB;
   }

   public Map<String, Cell> getOutputCells()
   {
      return outputCells;
   }

   public SystemException getFlowchartException()
   {
      return flowchartException;
   }

   public void setFlowchartException(SystemException flowchartException)
   {
      this.flowchartException = flowchartException;
   }
   
   /**
    * A second call with the same name replaces the cell stored earlier.
    */
   public void setOutputCell(String outputCellName, Cell outputCell)
   {
      outputCells.put(outputCellName, outputCell);
   }

   public ProcessBoxAttributeGroup getOutputAttributes()
   {
      return outputAttributes;
   }

   public void setPBOutputAttributes(ProcessBoxAttributeGroup outputAttributes)
   {
      this.outputAttributes = outputAttributes;
   }
}
