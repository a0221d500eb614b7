package com.pridaria.interact.datamodel;

import java.util.Date;

/**
 * Read-only view of one deployment row for an interactive channel, carrying its status, version,
 * binary data and audit fields.
 */
public interface RTDeployment
{

    /**
     * Values returned by getIsActive.
     */
    public final static int IC_STATUS_ACTIVE = 1;
    public final static int IC_STATUS_INACTIVE = 0;

    /**
     * Returns the ID for this database row.
     * @return the ID for this database row.
     */
    public long getID();

    /**
     * Returns the deploy status.
     * @return the deploy status.
     */
    public int getDeploymentStatus();

    /**
     * Returns the IC ID.
     * @return the IC ID.
     */
    public long getICID();

    /**
     * Returns the binary deploy data
     * @return the binary deploy data
     */
    public byte[] getDeploymentData();

    /**
     * Returns deployment Version of this row
     * @return deployment Version of this row
     */
    public long getDeploymentVersion();

    /**
     * Returns the create date.
     * @return the create date.
     */
    public Date getCreateDate();

    /**
     * Returns the user that created the database entry.
     * @return the user that created the database entry.
     */
    public long getCreateBy();

    /**
     * Returns the update date.
     * @return the update date.
     */
    public Date getUpdateDate();

    /**
     * Returns the user that updated the database entry.
     * @return the user that updated the database entry.
     */
    public long getUpdateBy();

    /**
     * Returns interact version associated with this IC.
     * @return version.
     */
    public String getVersion();

    /**
     * Returns the active state of IC - 1 for active.
     * @return the active state of IC - 1 for active.
     */
    public int	getIsActive();

}
