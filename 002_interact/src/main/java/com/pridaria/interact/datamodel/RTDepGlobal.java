package com.pridaria.interact.datamodel;

import java.util.Date;

/**
 * Read-only view of the single global deployment row, with its status, binary data and audit
 * fields.
 */
public interface RTDepGlobal
{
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
     * Returns the binary deploy data
     * @return the binary deploy data
     */
    public byte[] getDeploymentData();

    /**
     * Returns the create date.
     * @return the create date.
     */
    public Date getCreateDate();

    /**
     * Returns the systemUser that created the database entry.
     * @return the systemUser that created the database entry.
     */
    public long getCreateBy();

    /**
     * Returns the update date.
     * @return the update date.
     */
    public Date getUpdateDate();

    /**
     * Returns the systemUser that updated the database entry.
     * @return the systemUser that updated the database entry.
     */
    public long getUpdateBy();
}
