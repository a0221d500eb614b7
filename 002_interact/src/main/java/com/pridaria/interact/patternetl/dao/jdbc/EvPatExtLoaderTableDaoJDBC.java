/*
 * Builds the TableInfo for an external loader from live database metadata. getTableInfo asks the
 * metadata DAO for the columns of the ETL pattern state table and then of its item table, over the
 * caller's connection. It wraps both column maps together with the two table names, passing null
 * as the third TableInfo argument. Any SystemException from either metadata lookup propagates to
 * the caller.
 */
package com.pridaria.interact.patternetl.dao.jdbc;

import com.unica.campaign.core.datamodel.metadata.Column;
import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.jdbc.TableInfo;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.patternetl.dao.config.TableNames;

import java.sql.Connection;
import java.util.Map;

public class EvPatExtLoaderTableDaoJDBC {

	private static final InteractLogger logger = InteractLogger.getLogger(EvPatExtLoaderTableDaoJDBC.class);

	
	public static TableInfo getTableInfo(Connection conn) throws SystemException {
		logger.debug("EvPatExtLoaderTableDaoJDBC: Retriving table info");
		Table table = DAOFactory.getMetadataDAO().getTableColumnMetadata(conn, TableNames.ETLPATTERNSTATE_TABLE, "", false);
		final Map<String, Column> columnMap = table.getColumnMap();
		Table subTable = DAOFactory.getMetadataDAO().getTableColumnMetadata(conn, TableNames.ETLPATTERNSTATEITEM_TABLE, "", false);
		Map<String, Column> subTableColumnMap = subTable.getColumnMap();
		
		TableInfo tableInfo = new TableInfo(TableNames.ETLPATTERNSTATE_TABLE,TableNames.ETLPATTERNSTATEITEM_TABLE, null,columnMap, subTableColumnMap);
		return tableInfo;
	}

}
