/*
 * Pairs a process box with an array of cell ids. toString lists the ids, prints null when there is
 * no array, and summarizes the box through basicInfoToString, so it needs a non-null box.
 */
package com.pridaria.interact.flowchart.processbox;

import java.util.Arrays;

public class ProcessBoxLink
{
   private String[] cellIds;
   private AbstractProcessBox processBox;

   public ProcessBoxLink(String[] cellIds, AbstractProcessBox processBox)
   {
      this.cellIds = cellIds;
      this.processBox = processBox;
   }

   public String[] getCellIds()
   {
      return cellIds;
   }

   public AbstractProcessBox getProcessBox()
   {
      return processBox;
   }

   @Override
   public String toString()
   {
      return "ProcessBoxLink{" +
            "cellIds=" + (cellIds==null? null : Arrays.asList(cellIds)) +
            ", processBox=" + processBox.basicInfoToString() +
            '}';
   }
   
}
