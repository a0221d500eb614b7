/*
 * Holds one global deployment row: a status, an opaque byte array of deployment data and who
 * created or updated it and when. createBy and updateBy are kept as nullable Integers, and their
 * getters report an unset value as 0. equals treats the dates as matching when
 * DateUtil.roughlyEquals says so. The naming, folder and entity-key methods of the entity
 * interfaces are not supported and throw BugException.
 */
package com.pridaria.interact.datamodel.baseimpl;

import com.unica.campaign.core.datamodel.EntityKey;
import com.unica.campaign.core.datamodel.EntityTypeInterface;
import com.unica.campaign.core.datamodel.FolderInterface;
import com.unica.campaign.core.datamodel.UpdatableAuditableEntity;
import com.unica.campaign.core.datamodel.UpdatableEntity;
import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.datamodel.RTDepGlobal;
import com.pridaria.interact.util.DateUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class RTDepGlobalImpl implements RTDepGlobal, UpdatableEntity, UpdatableAuditableEntity, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long rtDepGlobalID;
	private int deploymentStatus;
	private byte[] deploymentData;
	private Date createDate;
	/**
	 * Integer rather than int so that never-set is kept as null; getCreateBy turns that into 0.
	 */
	private Integer createBy;
	private Date updateDate;
	private Integer updateBy;
	
	@Override
	public long getID() {
		return rtDepGlobalID;
	}

	public void setID(long id) {
		this.rtDepGlobalID = id;
	}

	@Override
	public int getDeploymentStatus() {
		return deploymentStatus;
	}

	public void setDeploymentStatus(int deploymentStatus) {
		this.deploymentStatus = deploymentStatus;
	}

	@Override
	public byte[] getDeploymentData() {
		return deploymentData;
	}

	public void setDeploymentData(byte[] deploymentData) {
		this.deploymentData = deploymentData;
	}

	@Override
	public java.util.Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Override
	public long getCreateBy() {
		return createBy == null ? 0 : createBy;
	}

	public void setCreateBy(int createBy) {
		this.createBy = createBy;
	}

	/**
	 * The cast to int keeps only the low 32 bits; for example, 4294967301 (2^32 + 5) is stored as
	 * 5.
	 */
	public void setCreateBy(long createBy) {
		this.createBy = (int) createBy;
	}

	@Override
	public java.util.Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	@Override
	public long getUpdateBy() {
		return updateBy == null ? 0 : updateBy;
	}

	public void setUpdateBy(int updateBy) {
		this.updateBy = updateBy;
	}

	public void setUpdateBy(long updateBy) {
		this.updateBy = (int) updateBy;
	}

	/**
	 * Decimal form of the ID, for example 42 becomes "42".
	 */
	public String getIDAsString() {
		return this.rtDepGlobalID + "";
	}

	/**
	 * Always false, so callers should not reach the folder methods below.
	 */
	public boolean hasFolderSupport() {
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null audit field adds 0; the array adds its content hash, not its identity.
		result = prime * result + ((createBy == null) ? 0 : createBy.hashCode());
		result = prime * result + ((createDate == null) ? 0 : createDate.hashCode());
		result = prime * result + ((updateBy == null) ? 0 : updateBy.hashCode());
		result = prime * result + ((updateDate == null) ? 0 : updateDate.hashCode());
		result = prime * result + Arrays.hashCode(deploymentData);
		result = prime * result + deploymentStatus;
		// Folds the 64-bit ID into 32 bits by XOR-ing its high and low halves.
		result = prime * result + (int) (rtDepGlobalID ^ (rtDepGlobalID >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RTDepGlobalImpl other = (RTDepGlobalImpl) obj;
		// Objects.equals makes two null creators equal and a null one unequal to a set one.
		if (!Objects.equals(createBy, other.createBy))
			return false;
		// Dates are compared through DateUtil.roughlyEquals instead of Date.equals.
		if (!DateUtil.roughlyEquals(createDate, other.createDate))
			return false;
		if (!Objects.equals(updateBy, other.updateBy))
			return false;
		if (!DateUtil.roughlyEquals(updateDate, other.updateDate))
			return false;
		if (!Arrays.equals(deploymentData, other.deploymentData))
			return false;
		if (deploymentStatus != other.deploymentStatus)
			return false;
		if (rtDepGlobalID != other.rtDepGlobalID)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RTDepGlobal: " + "{rtDepGlobalID=" + rtDepGlobalID + ", deploymentStatus=" + this.deploymentStatus + ", createDate=" + this.createDate
				+ ", createBy=" + this.createBy + ", updateDate=" + this.updateDate + ", updateBy=" + this.updateBy + "}";
	}

	/**
	 * Each of these throws BugException, so code that treats this as a general named entity fails
	 * at run time.
	 */
	public String getDescription() {
		throw new BugException("Method not supported");
	}

	public String getDisplayName() {
		throw new BugException("Method not supported");
	}

	public EntityKey getEntityKey() {
		throw new BugException("Method not supported");
	}

	public EntityTypeInterface getEntityType() {
		throw new BugException("Method not supported");
	}

	public String getFullyQualifiedName(char arg0) {
		throw new BugException("Method not supported");
	}

	public boolean getIsRetired() {
		throw new BugException("Method not supported");
	}

	public String getName() {
		throw new BugException("Method not supported");
	}

	public FolderInterface getParentFolder() {
		throw new BugException("Method not supported");
	}

	public long getParentFolderID() {
		throw new BugException("Method not supported");
	}
}
