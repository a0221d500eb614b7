/*
 * Holds one deployment row for an interactive channel: status, channel ID, deployment version,
 * opaque deployment bytes, a version string, an active flag and create and update audit fields.
 * Nullable Integer audit fields read as 0 and a null active flag reads as 1 through the getters.
 * equals and hashCode cover every field except the version string, with dates compared through
 * DateUtil.roughlyEquals. The naming, folder and entity-key methods throw BugException.
 */
package com.pridaria.interact.datamodel.baseimpl;

import com.unica.campaign.core.datamodel.EntityKey;
import com.unica.campaign.core.datamodel.EntityTypeInterface;
import com.unica.campaign.core.datamodel.FolderInterface;
import com.unica.campaign.core.datamodel.UpdatableAuditableEntity;
import com.unica.campaign.core.datamodel.UpdatableEntity;
import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.datamodel.RTDeployment;
import com.pridaria.interact.util.DateUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

public class RTDeploymentImpl implements RTDeployment, UpdatableEntity, UpdatableAuditableEntity, Serializable {
	private static final long serialVersionUID = 1L;
	private long rtDeploymentID;
	private int deploymentStatus;
	private long icid;
	private byte[] deploymentData;
	private long deploymentVersion;
	private Date createDate;
	/**
	 * Kept as null until set; getCreateBy maps null to 0.
	 */
	private Integer createBy;
	private Date updateDate;
	private Integer updateBy;
	private String version;
	/**
	 * Null means never set; getIsActive reports that as 1.
	 */
	private Integer isActive;

	@Override
	public long getID() {
		return rtDeploymentID;
	}

	public String getIDAsString() {
		return this.rtDeploymentID + "";
	}

	public void setID(long rtDeploymentID) {
		this.rtDeploymentID = rtDeploymentID;
	}

	public boolean hasFolderSupport() {
		return false;
	}

	@Override
	public int getDeploymentStatus() {
		return deploymentStatus;
	}

	public void setDeploymentStatus(int deploymentStatus) {
		this.deploymentStatus = deploymentStatus;
	}

	@Override
	public long getICID() {
		return icid;
	}

	public void setICID(long icid) {
		this.icid = icid;
	}

	@Override
	public byte[] getDeploymentData() {
		// Hands out the field's own array, so caller changes alter equality and hash.
		return deploymentData;
	}

	public void setDeploymentData(byte[] deploymentData) {
		this.deploymentData = deploymentData;
	}

	@Override
	public long getDeploymentVersion() {
		return deploymentVersion;
	}

	public void setDeploymentVersion(long deploymentVersion) {
		this.deploymentVersion = deploymentVersion;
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

	@Override
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The version string is left out here and in equals, so two deployments differing only in
		// it compare equal and hash alike.
		result = prime * result + ((createBy == null) ? 0 : createBy.hashCode());
		result = prime * result + ((createDate == null) ? 0 : createDate.hashCode());
		result = prime * result + Arrays.hashCode(deploymentData);
		result = prime * result + deploymentStatus;
		result = prime * result + (int) (deploymentVersion ^ (deploymentVersion >>> 32));
		result = prime * result + (int) (icid ^ (icid >>> 32));
		result = prime * result + (int) (rtDeploymentID ^ (rtDeploymentID >>> 32));
		result = prime * result + ((updateBy == null) ? 0 : updateBy.hashCode());
		result = prime * result + ((updateDate == null) ? 0 : updateDate.hashCode());
		// Uses the raw field, so a null flag and an explicit 1 hash differently though getIsActive
		// returns 1 for both.
		result = prime * result + ((isActive == null) ? 0 : isActive.hashCode());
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
		RTDeploymentImpl other = (RTDeploymentImpl) obj;
		// Null creators on both sides count as equal; null on only one side does not.
		if (createBy == null) {
			if (other.createBy != null)
				return false;
		} else if (!createBy.equals(other.createBy))
			return false;
		// Dates match when DateUtil.roughlyEquals accepts them rather than by exact Date.equals.
		if (!DateUtil.roughlyEquals(createDate, other.createDate))
			return false;
		if (!Arrays.equals(deploymentData, other.deploymentData))
			return false;
		if (deploymentStatus != other.deploymentStatus)
			return false;
		if (deploymentVersion != other.deploymentVersion)
			return false;
		if (icid != other.icid)
			return false;
		if (rtDeploymentID != other.rtDeploymentID)
			return false;
		if (updateBy == null) {
			if (other.updateBy != null)
				return false;
		} else if (!updateBy.equals(other.updateBy))
			return false;
		if (!DateUtil.roughlyEquals(updateDate, other.updateDate))
			return false;
		// Compared as stored, so null and 1 are unequal here even though both read as active.
		if (isActive == null) {
			if (other.isActive != null)
				return false;
		} else if (!isActive.equals(other.isActive))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "RTDeployment: " + "{rtDeploymentID=" + rtDeploymentID + ", icid=" + this.icid + ", deploymentStatus=" + this.deploymentStatus
				+ ", deploymentVersion=" + this.deploymentVersion + ", createDate=" + this.createDate + ", createBy=" + this.createBy + ", updateDate="
				+ this.updateDate + ", updateBy=" + this.updateBy + ", version=" + this.version + ", isActive=" + this.isActive + "}";
	}

	/**
	 * Each of these throws BugException, so this object cannot stand in where entity names or
	 * folders are read.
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

	@Override
	public int getIsActive() {
		// A row that never set the flag counts as active, for example null gives 1, 0 gives 0.
		return isActive == null ? 1 : isActive;
	}

	public void setIsActive(Integer isActive) {
		this.isActive = isActive;
	}

    /**
     * The cast keeps only the low 32 bits of the long, so values outside the int range wrap.
     */
    public void setUpdateBy(long updateBy) {
        this.updateBy = (int) updateBy;
    }

    public void setCreateBy(long createBy) {
        this.createBy = (int) createBy;
    }

}
