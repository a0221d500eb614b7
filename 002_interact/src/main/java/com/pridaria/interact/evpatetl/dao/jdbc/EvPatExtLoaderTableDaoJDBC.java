/*
 * Gathers column metadata for UACI_ETLPatternState and its item table through the shared metadata
 * DAO and packs both column maps into a TableInfo. The table names are written here as literals,
 * with the state table as the main table and the item table as the sub-table.
 */
package com.pridaria.interact.evpatetl.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.jdbc.TableInfo;

import java.sql.Connection;
import java.util.Map;

import org.apache.log4j.Logger;

public class EvPatExtLoaderTableDaoJDBC 
{
	private static final Logger logger = Logger.getLogger(EvPatExtLoaderTableDaoJDBC.class);

	public static TableInfo getTableInfo(final Connection conn) throws SystemException {
		
		logger.debug("EvPatExtLoaderTableDaoJDBC: Retriving table info");
		
		// Metadata is read over the caller's connection, which must reach the database that holds
		// the ETL tables.
		Table table = DAOFactory.getMetadataDAO().getTableColumnMetadata(conn, "UACI_ETLPatternState", "", false);
    	final Map<String, Column> columnMap = table.getColumnMap();
    	Table subTable = DAOFactory.getMetadataDAO().getTableColumnMetadata(conn, "UACI_ETLPatternStateItem", "", false);
    	final Map<String, Column> subTableColumnMap = subTable.getColumnMap();
    	
		TableInfo tableInfo = new TableInfo("UACI_ETLPatternState", "UACI_ETLPatternStateItem", null, columnMap, subTableColumnMap);
		
		return tableInfo;
	}

}
