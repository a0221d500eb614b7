package com.pridaria.interact.dao;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.datamodel.RTDeployment;

import java.util.Map;

/*
 * Interface to access data in the UACI_RTDeployment table.
 */
public interface RTDeploymentDAO {	
	
	/**
	 * Add a new record in UACI_RTDeployment for the given IC
	 * @param dataSourceConfig
	 * @param rtDeployment
	 * @return RTDeployment POJO
	 * @throws SystemException 
	 */
	RTDeployment add(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceConfig, RTDeployment rtDeployment)
 throws SystemException;
	
	/**
	 * Update bytedata and status for an existing record under UACI_RTDeployment
	 * @param ds
	 * @param rtDeploymentId
	 * @param icId
	 * @param data
	 * @param status
	 * @return int number of row updated
	 */
	int updateDeploymentData(com.pridaria.interact.configuration.bean.DataSourceConfig ds, long rtDeploymentId, long icId, byte[] data, int status)
			throws SystemException;
	/*
	 * update the status of the RTDeployment table
	 * 
	 */
	int updateDeploymentStatusByID(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, long rtDeploymentID, int newStatus, int oldSta)
			throws SystemException;

	/**
	 * @param dataSourceInfo
	 * @param rtDeploymentID
	 * @param newStatus
	 * @param previousStatus
	 * @param icId
	 * @throws SystemException
	 */
	int updateDeploymentStatusByICID(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, long rtDeploymentID, int newStatus, int previousStatus, int icId) throws SystemException;

	/**
	 * Update status of the un-finalized deployments,
	 * @param dataSourceInfo
	 * @return
	 * @throws SystemException
	 */
	public int finalizeUnfinishedDeployments(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo) throws SystemException;

	/**
	 * Load only last deployment for each IC from database
	 * @param ds
	 * @param depType
	 * @return
	 */
	Map<Long, RTDeployment> getLatestDeploymentData(com.pridaria.interact.configuration.bean.DataSourceConfig ds, int depType)
			throws SystemException;


	/**
	 * Load last deployment for provided IC id
	 * @param ds
	 * @param deploymentId
	 * @param icId
	 * @return
	 * @throws SystemException
	 */
	RTDeployment getLatestDeploymentDataByICID(com.pridaria.interact.configuration.bean.DataSourceConfig ds, long deploymentId, int icId)
			throws SystemException;
	
	/**
	 * Get a status RTDeployment table
	 * @param dataSourceInfo
	 * @param deploymentId
	 * @return
	 * @throws SystemException
	 */
	
	int getStatusByRTDeploymentID(com.pridaria.interact.configuration.bean.DataSourceConfig dataSourceInfo, long deploymentId) throws SystemException;
	
	
}
