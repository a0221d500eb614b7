/*
 * Reads and writes global deployment rows in UACI_RTDepGlobal. Each method builds its SQL and an
 * error message, then passes them to DataSourceUtil.genericUpdate or genericQuery with an
 * anonymous StatementSetter or QueryWorker. That object binds parameters in placeholder order and,
 * for queries, turns the ResultSet into the returned object. Status values move in a fixed way: a
 * data update applies only to a row at status 2 and moves it to 3, and finalizing moves every row
 * at status 2 to 4. Lookups pick the row with the highest ID at a given status.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.dao.RTDepGlobalDAO;
import com.pridaria.interact.datamodel.RTDepGlobal;
import com.pridaria.interact.datamodel.baseimpl.RTDepGlobalImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JDBC based implementation of {@link RTDepGlobalDAO}. 
 */
public class RTDepGlobalDAOJdbcImpl  extends RTBaseDAOJdbcImpl implements RTDepGlobalDAO {

    /**
     * @see com.pridaria.interact.dao.RTDepGlobalDAO#add(com.pridaria.interact.configuration.bean.DataSourceConfig, RTDepGlobal)
     */
	@Override
	public RTDepGlobal add(DataSourceConfig dsConfig, final RTDepGlobal depGlobal) throws SystemException {

        // Seven placeholders; the setter below must bind them in exactly this column order, since
        // positions 1 to 7 are matched by index.
        String sql = "INSERT INTO UACI_RTDepGlobal (RTDepGlobalID,DeploymentData,RTDepStatusID,CreateDate,CreateBy,UpdateDate,UpdateBy) VALUES (?, ?, ?, ?, ?, ?, ?)";

        String errorMsg = "Error inserting the data of global deployment " + depGlobal.toString();
        
        int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {
        		
				stmt.setLong(1, depGlobal.getID());
				setBlobData(stmt, 2, depGlobal.getDeploymentData());
				stmt.setInt(3, depGlobal.getDeploymentStatus());
				setTimestamp(stmt, 4, depGlobal.getCreateDate());
				stmt.setInt(5, (int)depGlobal.getCreateBy());
				setTimestamp(stmt, 6, depGlobal.getUpdateDate());
				stmt.setInt(7, (int)depGlobal.getUpdateBy());			
			}          	
        }, errorMsg);
        
        // The same object passed in is returned when exactly one row was inserted; any other count
        // yields null, so callers must check for null.
        return (affectedRows == 1) ? depGlobal : null;
    }

    /**
     * @see com.pridaria.interact.dao.RTDepGlobalDAO#updateDeploymentData(com.pridaria.interact.configuration.bean.DataSourceConfig, long, byte[], int)
     */
    @Override
    public int updateDeploymentData(
    		DataSourceConfig dsConfig,
    		final long rtDeploymentID,
    		final byte[] deploymentData, 
    		final int userID) throws SystemException {
        // The status is fixed in the SQL: only a row still at status 2 is written, and it moves to
        // 3. With no such row, or a row at any other status, nothing changes.
        String sql = "UPDATE UACI_RTDepGlobal SET " + 
        		"DeploymentData = ? " +
        		",RTDepStatusID = 3" + 
        		",UpdateDate = ? " + 
        		",UpdateBy = ? " + 
        		"where " +
        		"RTDepGlobalID = ? " + 
        		"and RTDepStatusID = 2";
        
        String errorMsg = "Error updating the data of global deployment " + rtDeploymentID;
        
        int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {		
				setBlobData(stmt, 1, deploymentData);
				setTimestamp(stmt, 2);
				stmt.setInt(3, userID);
				stmt.setLong(4, rtDeploymentID);			
			}          	
        }, errorMsg);
        
        // The row count is returned as-is: 0 means the ID was missing or not at status 2, and 1
        // means the data was stored.
        return affectedRows;
    }

    /**
     * @see com.pridaria.interact.dao.RTDepGlobalDAO#updateDeploymentStatusByID(com.pridaria.interact.configuration.bean.DataSourceConfig, long, int, int)
     */
    @Override
    public int updateDeploymentStatusByID(
    		DataSourceConfig dsConfig, 
    		final long rtDeploymentID, 
    		final int deploymentStatus, 
    		final int userID) throws SystemException {
		
    	// Unlike updateDeploymentData, there is no status guard here, so the row's status is
    	// overwritten whatever its current value.
    	String sql = "update UACI_RTDepGlobal set" +
    			" RTDepStatusID = ?" +
    			", UpdateDate = ?" +
    			", UpdateBy = ?" +
    			" where RTDepGlobalID = ?";
    	
        String errorMsg = "Error updating the status of global deployment " + rtDeploymentID + 
        		" to " + deploymentStatus;
    	
        return DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {			
				stmt.setInt(1, deploymentStatus);
				setTimestamp(stmt, 2);
				stmt.setInt(3, userID);
				stmt.setLong(4, rtDeploymentID);
			}          	
        }, errorMsg);    	
    }
    
   /**
    * @see com.pridaria.interact.dao.RTDepGlobalDAO#finalizeUnfinishedDeployments(com.pridaria.interact.configuration.bean.DataSourceConfig)
    */
    @Override
    public int finalizeUnfinishedDeployments(
    		DataSourceConfig dsConfig
    		) throws SystemException {
		
    	// Moves every row at status 2 to status 4 in one statement and returns how many changed;
    	// there are no parameters.
    	String sql = "update UACI_RTDepGlobal" +
    			" set RTDepStatusID = 4" +
    			" where RTDepStatusID = 2";
    	
        String errorMsg = "Error deleting ALL global deployments";
    	
        // The setter is empty because the SQL has no placeholders, but genericUpdate still
        // requires one.
        return DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {		        
			}    	
        }, errorMsg);
    }    
    
    /**
     * @see com.pridaria.interact.dao.RTDepGlobalDAO#getLatestGlobalData(com.pridaria.interact.configuration.bean.DataSourceConfig, int)
     */
    @Override
    public RTDepGlobal getLatestGlobalData(DataSourceConfig dsConfig, 
    		final int deploymentStatus) throws SystemException {
        
    	// The subquery picks the highest ID among rows at the given status. For IDs 5 and 8 at
    	// status 3 and 9 at status 2, asking for status 3 returns row 8. With no row at that
    	// status, max is NULL and the IN matches nothing.
    	String sql = "select RTDepGlobalID, DeploymentData" +
        		" from UACI_RTDepGlobal" +
        		" where RTDepGlobalID in" +
        		" (select max(RTDepGlobalID) from" +
        		" UACI_RTDepGlobal where RTDepStatusID = ?)";

    	String errorMsg = "Error retrieving the most recent global deployment" +
    			" with status " + deploymentStatus;
        
        RTDepGlobalImpl rtDepGlobal = (RTDepGlobalImpl)DataSourceUtil.genericQuery(dsConfig,  sql, new QueryWorker() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                stmt.setInt(1, deploymentStatus);
            }
            
            @Override
            public Object parseResultSet(ResultSet rs) throws SQLException {
            	
                // Stays null when the query returns no row; only the ID and deployment data are
                // read, and no other field of the result is set from the database.
                RTDepGlobalImpl dep = null;
                if (rs.next()) {
                	dep = new RTDepGlobalImpl();
                	dep.setID(rs.getLong("RTDepGlobalID"));
                	
                	dep.setDeploymentData(getBlobData(rs, "DeploymentData"));
                }
                
                return dep;
            }
            
        }, errorMsg);
        
        return rtDepGlobal;
    }
    
    /**
     * @see com.pridaria.interact.dao.RTDepGlobalDAO#getStatusByRTDeploymentID(com.pridaria.interact.configuration.bean.DataSourceConfig, long)
     */
    @Override
    public int getStatusByRTDeploymentID(
    		DataSourceConfig dsConfig,
    		final long rtDeploymentID)
    				throws SystemException {
    	
        String sql = "select RTDepStatusID from UACI_RTDepGlobal" +
        		" where RTDepGlobalID = ?";
    	
        String errorMsg = "Error retrieving the status for global deployment " + rtDeploymentID;
        
        Integer status = (Integer) DataSourceUtil.genericQuery(dsConfig,  sql, new QueryWorker() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                stmt.setLong(1, rtDeploymentID);
            }
            
            @Override
            public Object parseResultSet(ResultSet rs) throws SQLException {
            	
            	Integer status = null;
                if (rs.next()) {
                	status = rs.getInt("RTDepStatusID");
                }                
                return status;
            }
            
        }, errorMsg);
        
        // rs.getInt returns 0 for SQL NULL, so a missing row, a NULL status or any value of 0 or
        // less all yield 100; for example, an unknown ID gives 100, not 0.
        return ((status != null) && (status > 0)) ? status : 100;
    }   
}
