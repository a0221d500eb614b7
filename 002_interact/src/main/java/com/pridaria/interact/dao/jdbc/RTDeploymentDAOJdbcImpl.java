/*
 * Manages per-interactive-channel deployment rows in UACI_RTDeployment, where each row carries a
 * channel ID (ICID), a status and a data blob. Every method delegates execution to
 * DataSourceUtil.genericUpdate or genericQuery, passing an anonymous StatementSetter or
 * QueryWorker that binds placeholders by position and maps result rows onto RTDeploymentImpl.
 * Writes follow status rules in the SQL itself: a data update applies only to a row at status 2
 * and moves it to 3, a per-channel status change applies only to that channel's highest-ID row
 * when it has the expected former status, and finalizing moves all status-2 rows to 4. Reads
 * return the highest-ID row per channel for a requested status.
 */
package com.pridaria.interact.dao.jdbc;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.dao.RTDeploymentDAO;
import com.pridaria.interact.datamodel.RTDeployment;
import com.pridaria.interact.datamodel.baseimpl.RTDeploymentImpl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JDBC based implementation of {@link RTDeploymentDAO}. 
 */
public class RTDeploymentDAOJdbcImpl  extends RTBaseDAOJdbcImpl implements RTDeploymentDAO {

    /**
     * @see com.pridaria.interact.dao.RTDeploymentDAO#add(com.pridaria.interact.configuration.bean.DataSourceConfig, RTDeployment)
     */
	@Override
	public RTDeployment add(DataSourceConfig dsConfig, final RTDeployment deployment) throws SystemException {

        // Eleven placeholders whose order must match the positional binds below.
        String sql = "INSERT INTO UACI_RTDeployment (RTDeploymentID,ICID,DeploymentData,RTDepStatusID,DeploymentVersion,CreateDate,CreateBy,UpdateDate,UpdateBy,Version,IsActive) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        String errorMsg = "Error inserting the data of deployment " + deployment.toString();
        
        int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {
        		
				stmt.setLong(1, deployment.getID());
				stmt.setLong(2, deployment.getICID());
				setBlobData(stmt, 3, deployment.getDeploymentData());
				stmt.setInt(4, deployment.getDeploymentStatus());
				stmt.setLong(5, deployment.getDeploymentVersion());
				setTimestamp(stmt, 6, deployment.getCreateDate());
				stmt.setInt(7, (int)deployment.getCreateBy());
				setTimestamp(stmt, 8, deployment.getUpdateDate());
				stmt.setInt(9, (int)deployment.getUpdateBy());
				stmt.setString(10, deployment.getVersion());
				stmt.setInt(11, deployment.getIsActive());				
			}          	
        }, errorMsg);
        
        // The same object is returned only when exactly one row was inserted; otherwise null is
        // returned, so callers need a null check.
        return (affectedRows == 1) ? deployment : null;
    }

    /**
     * @see com.pridaria.interact.dao.RTDeploymentDAO#updateDeploymentData(com.pridaria.interact.configuration.bean.DataSourceConfig, long, long, byte[], int)
     */
    @Override
    public int updateDeploymentData(
    		DataSourceConfig dsConfig,
    		final long rtDeploymentID,
    		final long icID,
    		final byte[] deploymentData, 
    		final int userID) throws SystemException {
        // Both the deployment ID and the channel ID must match and the row must be at status 2. A
        // row with the right ID but a different ICID or status is not touched and the method
        // returns 0.
        String sql = "UPDATE UACI_RTDeployment SET " + 
        		"DeploymentData = ? " +
        		",RTDepStatusID = 3" + 
        		",UpdateDate = ? " + 
        		",UpdateBy = ? " + 
        		"where " +
        		"RTDeploymentID = ? and " +
        		"ICID = ? " +
        		"and RTDepStatusID = 2";
        
        String errorMsg = "Error updating the data of deployment " + rtDeploymentID +
        		" for interactive channel " + icID;
        
        int affectedRows = DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {		
				setBlobData(stmt, 1, deploymentData);
				setTimestamp(stmt, 2);
				stmt.setInt(3, userID);
				stmt.setLong(4, rtDeploymentID);
				stmt.setLong(5, icID);				
			}          	
        }, errorMsg);
        
        return affectedRows;
    }

    /**
     * @see com.pridaria.interact.dao.RTDeploymentDAO#updateDeploymentStatusByID(com.pridaria.interact.configuration.bean.DataSourceConfig, long, int, int)
     */
    @Override
    public int updateDeploymentStatusByID(
    		DataSourceConfig dsConfig, 
    		final long rtDeploymentID, 
    		final int deploymentStatus, 
    		final int userID) throws SystemException {
		
    	// No status guard: the row with this ID gets the new status whatever it was before.
    	String sql = "update UACI_RTDeployment set" +
    			" RTDepStatusID = ?" +
    			", UpdateDate = ?" +
    			", UpdateBy = ?" +
    			" where RTDeploymentID = ?";
    	
        String errorMsg = "Error updating the status of deployment " + rtDeploymentID + 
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
     * @see com.pridaria.interact.dao.RTDeploymentDAO#updateDeploymentStatusByICID(com.pridaria.interact.configuration.bean.DataSourceConfig, long, int, int, int)
     */
    @Override
    public int updateDeploymentStatusByICID(
    		DataSourceConfig dsConfig, 
    		final long icID, 
    		final int deploymentStatus, 
    		final int formerDeploymentStatus, 
    		final int userID) throws SystemException {
    	
    	// Only the channel's highest-ID deployment is considered, whatever its status, and it
    	// changes only if currently at formerDeploymentStatus. Example: channel 10 has deployments
    	// 3 and 6. If row 6 is at status 2 and formerDeploymentStatus is 2, row 6 is updated. If
    	// row 6 is at status 3, nothing changes even when row 3 is at status 2.
    	String sql = "update UACI_RTDeployment set" +
    			" RTDepStatusID = ?" +
    			", UpdateDate = ?" +
    			", UpdateBy = ?" +
    			" where RTDepStatusID = ?" +
    			" and RTDeploymentID in" +
    			" (select max(RTDeploymentID) from UACI_RTDeployment" +
    			" where ICID = ?)";

        String errorMsg = "Error updating the status of the most recent deployment" +
        		" for interactive channel " + icID +
        		" from " + formerDeploymentStatus +
        		" to " + deploymentStatus;
    	
        return DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {			
				stmt.setInt(1, deploymentStatus);
				setTimestamp(stmt, 2);
				stmt.setInt(3, userID);
				// Binds follow SQL order: new status, timestamp, user, then the former status in
				// the outer WHERE, and the ICID in the subquery last.
				stmt.setInt(4, formerDeploymentStatus);
				stmt.setLong(5, icID);
			}          	
        }, errorMsg);  
    }
    
   /**
    * @see com.pridaria.interact.dao.RTDeploymentDAO#finalizeUnfinishedDeployments(com.pridaria.interact.configuration.bean.DataSourceConfig)
    */
    @Override
    public int finalizeUnfinishedDeployments(
    		DataSourceConfig dsConfig
    		) throws SystemException {
		
    	// Moves every status-2 row to status 4 in one statement, across all channels, and returns
    	// the count changed.
    	String sql = "update UACI_RTDeployment" +
    			" set RTDepStatusID = 4" +
    			" where RTDepStatusID = 2";
    	
        String errorMsg = "Error deleting ALL deployments";
    	
        return DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {		        
			}    	
        }, errorMsg);
    }    

	/**
	 * Deletes all records from the deployment table.
	 */    
	public int removeAllDeployments(
    		DataSourceConfig dsConfig
    		) throws SystemException {
		
		// Deletes every row in the table unconditionally; unlike the other writes it has no status
		// or channel filter.
		String sql = "delete from UACI_RTDeployment";
    	
        String errorMsg = "Error deleting ALL deployments";
    	
        return DataSourceUtil.genericUpdate(dsConfig, sql, new StatementSetter(){
        	@Override
			public void setParameters(PreparedStatement stmt)
					throws SQLException {		        
			}    	
        }, errorMsg);
    }
	
    /**
     * @see com.pridaria.interact.dao.RTDeploymentDAO#getLatestDeploymentData(com.pridaria.interact.configuration.bean.DataSourceConfig, int)
     */
	@Override
    public Map<Long, RTDeployment> getLatestDeploymentData(DataSourceConfig dsConfig,
    		final int deploymentStatus) throws SystemException {

		// For each ICID, the subquery keeps the highest RTDeploymentID among rows at the given
		// status, and the outer query returns those rows ordered by UpdateDate, oldest first. The
		// \t sequences are only whitespace inside the SQL.
		String sql = "select RTDeploymentID, ICID, DeploymentData, DeploymentVersion, Version from UACI_RTDeployment" +
        		" where RTDeploymentID in" +
        		" \t(select max(RTDeploymentID) from UACI_RTDeployment" +
        		" \twhere RTDepStatusID = ?" + 
        		" \tgroup by ICID) order by UpdateDate asc";

    	String errorMsg = "Error retrieving the most recent deployments" +
    			" with status " + deploymentStatus;
        
		// A LinkedHashMap keeps the UpdateDate order of the query in its iteration order; it stays
		// empty when no row has the status.
		final Map<Long, RTDeployment> map = new LinkedHashMap<Long, RTDeployment>();
        
        // The worker fills the captured map directly, so the value genericQuery returns is not
        // needed and the same map is returned below.
        DataSourceUtil.genericQuery(dsConfig,  sql, new QueryWorker() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                stmt.setInt(1, deploymentStatus);
            }
            
            @Override
            public Object parseResultSet(ResultSet rs) throws SQLException {
            	
                while(rs.next()){
                	RTDeploymentImpl dep = new RTDeploymentImpl();
                	dep.setID(rs.getLong("RTDeploymentID"));
                	dep.setICID(rs.getLong("ICID"));
                	dep.setDeploymentData(getBlobData(rs, "DeploymentData"));
                	dep.setDeploymentVersion(rs.getLong("DeploymentVersion"));
                	dep.setVersion(rs.getString("Version"));
                	
                	// The map is keyed by channel ID; since the subquery groups by ICID, each
                	// channel contributes one highest-ID row.
                	map.put(dep.getICID(), dep);
                }
                return map;
            }
            
        }, errorMsg);
        
        return map;
    }
	
    /**
     * @see com.pridaria.interact.dao.RTDeploymentDAO#getLatestDeploymentDataByICID(com.pridaria.interact.configuration.bean.DataSourceConfig, long, int)
     */
	@Override
    public RTDeployment getLatestDeploymentDataByICID(DataSourceConfig dsConfig,
    		final long icID, 
    		final int deploymentStatus) throws SystemException {

		// Same highest-ID selection as getLatestDeploymentData but limited to one channel. It also
		// reads IsActive and UpdateDate, which the multi-channel version does not set.
		String sql = "select RTDeploymentID, ICID, DeploymentData, DeploymentVersion, IsActive, Version, UpdateDate from UACI_RTDeployment" +
        		" where RTDeploymentID in" +
        		" \t(select max(RTDeploymentID) from UACI_RTDeployment" +
        		" \twhere ICID = ? and  RTDepStatusID = ?)";

    	String errorMsg = "Error retrieving the most recent deployments" +
    			" with status " + deploymentStatus +
    			" for interactive channel " + icID;
        
    	RTDeploymentImpl dep = (RTDeploymentImpl)DataSourceUtil.genericQuery(dsConfig,  sql, new QueryWorker() {
            
            @Override
            public void setParameters(PreparedStatement stmt) throws SQLException {
                stmt.setLong(1, icID);
                stmt.setInt(2, deploymentStatus);
            }
            
            @Override
            public Object parseResultSet(ResultSet rs) throws SQLException {
            	
                // Stays null when the channel has no row at the requested status, and that null is
                // returned to the caller.
                RTDeploymentImpl dep = null;
                if (rs.next()) {
                	dep = new RTDeploymentImpl();
                	dep.setID(rs.getLong("RTDeploymentID"));
                	dep.setICID(rs.getLong("ICID"));
                	dep.setDeploymentData(getBlobData(rs, "DeploymentData"));
                	dep.setDeploymentVersion(rs.getLong("DeploymentVersion"));
                	dep.setIsActive(rs.getInt("IsActive"));
                	dep.setVersion(rs.getString("Version"));
                	dep.setUpdateDate(rs.getTimestamp("UpdateDate"));
                }
                
                return dep;
            }
            
        }, errorMsg);
        
        return dep;
    }    
	
    /**
     * @see com.pridaria.interact.dao.RTDeploymentDAO#getStatusByRTDeploymentID(com.pridaria.interact.configuration.bean.DataSourceConfig, long)
     */
    @Override
    public int getStatusByRTDeploymentID(
    		DataSourceConfig dsConfig,
    		final long rtDeploymentID)
    				throws SystemException {
    	
        String sql = "select RTDepStatusID from UACI_RTDeployment" +
        		" where RTDeploymentID = ?";
    	
        String errorMsg = "Error retrieving the status for deployment " + rtDeploymentID;
        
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
        
        // rs.getInt maps SQL NULL to 0, so no row, a NULL status, or a status of 0 or below all
        // come back as 100.
        return ((status != null) && (status > 0)) ? status : 100;
    }
}
