/*
 * Pairs a CellInfo with an integer count; RunStat.updateOutputCounts reads both fields and adds
 * the count to that cell's running total under one process box.
 */
package com.pridaria.interact.flowchart;

public class LinkIdCount  {
    private CellInfo cellInfo;
    private int idCount;

    public CellInfo getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(CellInfo cellInfo) {
        this.cellInfo = cellInfo;
    }

    public int getIdCount() {
        return idCount;
    }

    public void setIdCount(int idCount) {
        this.idCount = idCount;
    }

    @Override
    public String toString() {
        return "LinkIdCount{" +
                "cellInfo='" + cellInfo + '\'' +
                ", idCount=" + idCount +
                '}';
    }
}
