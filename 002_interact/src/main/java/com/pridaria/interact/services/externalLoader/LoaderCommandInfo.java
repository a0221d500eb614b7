package com.pridaria.interact.services.externalLoader;

import com.pridaria.interact.dao.jdbc.TableInfo;

/**
 * Structure that keeps data required to run the appropriate loader command.
 */
public class LoaderCommandInfo {

    /**
     * Final, so the table a command targets cannot change after construction; null is not checked.
     */
    private final TableInfo tableInfo;

    public LoaderCommandInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    /**
     * @return the tableInfo
     */
    public TableInfo getTableInfo() {
        return tableInfo;
    }

}
