package com.pridaria.interact.dao;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.datamodel.RTDepGlobal;

/**
 * Unlike the other DAOs here, these methods take the configuration bean DataSourceConfig, not
 * com.pridaria.interact.dao.DataSourceConfig, so the two types are not interchangeable.
 */
public interface RTDepGlobalDAO {
	/**
	 * Add global data record to UACI_RTDepGlobal table
	 * @param dataSourceInfo
	 * @param rtDepGlobal
	 * @return
	 * @throws SystemException 
	 */
	public RTDepGlobal add(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, RTDepGlobal rtDepGlobal) throws SystemException ;
	
	/**
	 * Set bytedata and status to UACI_RTDepGlobal table
	 * @param dataSourceInfo
	 * @param rtDeploymentID
	 * @param data
	 * @param status
	 * @return
	 */
	public int updateDeploymentData(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, long rtDeploymentID, byte[] data, int status) throws SystemException;

	/**
	 * Update status in UACI_RTDepGlobal table
	 * @param dataSourceInfo
	 * @param rtDeploymentID
	 * @param newStatus
	 * @param oldStatus
	 * @return
	 * @throws SystemException
	 */
	public int updateDeploymentStatusByID(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, long rtDeploymentID, int newStatus, int oldStatus) throws SystemException;
	
	/**
	 * Update status of the un-finalized deployments
	 * @param dataSourceInfo
	 * @return
	 * @throws SystemException
	 */
	public int finalizeUnfinishedDeployments(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo) throws SystemException;

	/**
	 * Fetch latest active deployment detail from UACI_RTDepGlobal table
	 * @param dataSourceInfo
	 * @param depType
	 * @return
	 * @throws SystemException
	 */
	public RTDepGlobal getLatestGlobalData(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, int depType) throws SystemException;

	/**
	 * Get a status RTDepGlobal table
	 * @param dataSourceInfo
	 * @param deploymentId
	 * @return
	 * @throws SystemException
	 */
	public int getStatusByRTDeploymentID(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, long deploymentId) throws SystemException;
	
}
