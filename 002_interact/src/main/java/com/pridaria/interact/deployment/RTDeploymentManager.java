package com.pridaria.interact.deployment;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.Campaign.interact.deployment.model.IGlobalData;
import com.pridaria.interact.InteractVersion;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.RTDepGlobalDAO;
import com.pridaria.interact.dao.RTDeploymentDAO;
import com.pridaria.interact.dao.jdbc.RTDeploymentDAOJdbcImpl;
import com.pridaria.interact.datamodel.RTDepGlobal;
import com.pridaria.interact.datamodel.RTDeployment;
import com.pridaria.interact.datamodel.baseimpl.RTDepGlobalImpl;
import com.pridaria.interact.datamodel.baseimpl.RTDeploymentImpl;
import com.pridaria.interact.logging.InteractLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Process-wide singleton. Both DAOs are fetched once, but the data source is looked up again on
 * every call through getDataSourceConfig.
 */
public class RTDeploymentManager {

    /**
     * This is created eagerly when the class initializes, so DAOFactory must already be usable
     * then. If the constructor throws, the class fails to initialize.
     */
    private static RTDeploymentManager _thisInstance = new RTDeploymentManager();

    protected InteractLogger logger = InteractLogger.getLogger(this.getClass());

    private final RTDeploymentDAO dao;
    private final RTDepGlobalDAO daoGlobal;
    
    private RTDeploymentManager()
    {
        this.dao = DAOFactory.getRTDeplomentDAO();
        this.daoGlobal = DAOFactory.getRTDepGlobalDAO();
    }

    public static RTDeploymentManager getInstance()
    {
        return _thisInstance;
    }

    /**
     * Finalizes any unfinished deployment and returns the number of deployments affected
     * @return
     * @throws SystemException
     */
    public int finalizeUnfinishedDeployments() throws SystemException
    {
        // The affected-row count from the DAO is returned unchanged.
        return this.dao.finalizeUnfinishedDeployments(getDataSourceConfig());
    }

    /**
     * Finalizes any unfinished global deployment and returns the number of deployments affected
     * @return
     * @throws SystemException
     */
    public int finalizeUnfinishedGlobalDeployments() throws SystemException
    {
        // Same as finalizeUnfinishedDeployments, but applied to the global deployment rows.
        return this.daoGlobal.finalizeUnfinishedDeployments(getDataSourceConfig());
    }

    /**
     * Add temp RT Deployment in pending state. It will be updated when deployment to DB is complete.
     * 
     * @param deploymentID
     * @param icID
     * @param userID
     * @return
     * @throws SystemException
     */
    public RTDeployment addRTDeployment(long deploymentID, long icID, int userID) throws SystemException {
        // isActive defaults to 1. getDeployedIC returns null for rows whose isActive is 0.
        return addRTDeployment(deploymentID, icID, userID, 1);
    }

    /**
     * Add temp RT Deployment in pending state. It will be updated when deployment to DB is complete.
     * 
     * @param deploymentID
     * @param icID
     * @param userID
     * @param isActive
     * @return
     * @throws SystemException
     */
    public RTDeployment addRTDeployment(long deploymentID, long icID, int userID, int isActive) throws SystemException {

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Adding RT Deployment for deploymentID: %d, icID: %d, userID: %d", deploymentID, icID, userID));
        }

        RTDeploymentImpl dep = new RTDeploymentImpl();
        dep.setID(deploymentID);
        dep.setDeploymentData(null); // will be added when deployment is done successfully
        // The row starts with status 2 and null data. updateDeploymentData later stores the data,
        // and markDeploymentFailed sets status 4.
        dep.setDeploymentStatus(2);
        dep.setDeploymentVersion(1L);
        dep.setICID(icID);
        dep.setCreateBy(userID);
        dep.setUpdateBy(userID);
        dep.setVersion(InteractVersion.getFullVersionString());
        dep.setIsActive(isActive);
        // The object returned by the DAO is handed back, not dep itself.
        RTDeployment result = this.dao.add(getDataSourceConfig(), dep);

        if (logger.isDebugEnabled())
        {
            logger.debug("Added RT Deployment: " + result);
        }

        return result;
    }

    /**
     * Update deployment data for the rt deployment ID specified.
     * @param rtDeploymentID
     * @param icID
     * @param deploymentData
     * @param userID
     * @return
     * @throws SystemException
     */
    public boolean updateDeploymentData(long rtDeploymentID, long icID, byte[] deploymentData, int userID) throws SystemException
    {
        int result = this.dao.updateDeploymentData(getDataSourceConfig(), rtDeploymentID, icID, deploymentData, userID);

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Updated RT Deployment Data for id: %d, icID: %d, userID: %d, result: %d", rtDeploymentID, icID, userID, result));
        }

        // Success means exactly one row changed. Zero rows and more than one row are both logged
        // as errors and return false, even though rows may have been updated.
        if (result != 1){
            logger.error(String.format("Failed to update RT Deployment Data for id: %d, icID: %d, userID: %d, result: %d", rtDeploymentID, icID, userID, result));
        }

        return (result == 1);
    }

    /**
     * Mark the rt deployment as failed.
     * @param rtDeploymentID
     * @param userID
     * @return
     * @throws SystemException
     */
    public boolean markDeploymentFailed(long rtDeploymentID, int userID) throws SystemException
    {
        // Status 4 is written by ID. The result is true only when exactly one row was updated.
        int result = this.dao.updateDeploymentStatusByID(getDataSourceConfig(), rtDeploymentID, 4, userID);

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Marked RT Deployment for failure for id: %d, userID: %d, result: %d", rtDeploymentID, userID, result));
        }

        if (result != 1){
            logger.error(String.format("Failed to mark RT Deployment for failure for id: %d, userID: %d, result: %d", rtDeploymentID, userID, result));
        }
        return (result == 1);
    }

    /**
     * Cancel the latest deployment for a particular instance.
     * @param icID
     * @param userID
     * @return
     * @throws SystemException
     */
    public boolean cancelDeployment(long icID, int userID) throws SystemException
    {
        // Passes the same codes 4 and 2 that markDeploymentFailed and addRTDeployment use,
        // matching rows by icID. A result other than exactly one row returns false.
        int result = this.dao.updateDeploymentStatusByICID(getDataSourceConfig(), icID, 4, 2, userID);

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Cancelling RT Deployment for icID: %d, %d): %d", icID, userID, result));
        }

        if (result != 1){
            logger.error(String.format("Failed to cancel RT Deployment for icID: %d, userID: %d, result: %d", icID, userID, result));
        }
        return (result == 1);
    }

    /**
     * Returns the DeploymentPackage for all ICs deployed in the system, keyed by IC ID
     * @return
     * @throws SystemException
     */
    public Map<Long, DeploymentPackage> getAllDeployedICs() throws SystemException
    {
        // The same status code 3 is passed by every latest-data lookup in this class. All of them
        // therefore select rows by the same rule.
        Map<Long, RTDeployment> result = this.dao.getLatestDeploymentData(getDataSourceConfig(), 3);

        // convert result from a bloody byte[] to a Deployment Package
        Map<Long, DeploymentPackage> map = new LinkedHashMap<Long, DeploymentPackage>();
        for (Map.Entry<Long, RTDeployment> entry : result.entrySet())
        {
            // Entries with a null IC ID are skipped, so the returned map never has a null key. The
            // LinkedHashMap keeps the iteration order of the DAO result.
            if (entry.getKey() == null)
            {
                continue;
            }
            RTDeployment rtDep = result.get(entry.getKey());
            // If any single entry fails to deserialize, the whole call throws SystemException and
            // no partial map is returned. A package can be null when its row has no data yet.
            DeploymentPackage dp = getDeploymentObject(rtDep.getDeploymentData(), entry.getKey(), rtDep.getDeploymentVersion(), rtDep.getVersion());

            if (logger.isDebugEnabled())
            {
                logger.debug("Returning RT Deployment for icID: " + entry.getKey() + ", result: " + dp);
            }

            map.put(entry.getKey(), dp);
        }

        return map;
    }

    /**
     * Returns DeploymentPackage created for a deployed instance
     * @param icID
     * @return
     * @throws SystemException
     */
    public DeploymentPackage getDeployedIC(long icID) throws SystemException
    {
        RTDeployment result = getRTDeploymentObj(icID);
        // Inactive deployments are not returned
        if (result == null || result.getIsActive() == 0)
        {
            return null;
        }

        // This can still return null for an active row whose deployment data is not yet set.
        DeploymentPackage dp = getDeploymentObject(result.getDeploymentData(), icID, result.getDeploymentVersion(), result.getVersion());

        if (logger.isDebugEnabled())
        {
            logger.debug("Returning RT Deployment for icID: " + icID + ", result: " + dp);
        }

        return dp;
    }

    /**
     * Returns the latest RTDeployment for a given ICID
     * @param icID
     * @return
     * @throws SystemException
     */
    public RTDeployment getRTDeploymentObj(long icID) throws SystemException
    {
        return this.dao.getLatestDeploymentDataByICID(getDataSourceConfig(), icID, 3);
    }

    /**
     * Returns deployment status for a given RTDeploymentID
     * @param rtDeploymentID
     * @return
     * @throws SystemException
     */
    public int getStatusByRTDeploymentID(long rtDeploymentID) throws SystemException
    {
        int status = this.dao.getStatusByRTDeploymentID(getDataSourceConfig(), rtDeploymentID);

        if (logger.isDebugEnabled())
        {
            logger.debug("Returning status for rtDeploymentID: " + rtDeploymentID + ", result: " + status);
        }

        return status;
    }

    /**
     * Returns the deployment status of the global data
     * @param rtDeploymentID
     * @return
     * @throws SystemException
     */
    public int getGlobalStatusByRTDeploymentID(long rtDeploymentID) throws SystemException
    {
        int status = this.daoGlobal.getStatusByRTDeploymentID(getDataSourceConfig(), rtDeploymentID);

        if (logger.isDebugEnabled())
        {
            logger.debug("Returning status for rtDeploymentID: " + rtDeploymentID + ", result: " + status);
        }

        return status;
    }

    /**
     * Deserialize byte[] into DeploymentPackage object
     * @param data
     * @param srcDeploymentVersion 
     * @return
     * @throws SystemException 
     */
    public static DeploymentPackage getDeploymentObject(byte[] data, long icID, long srcDeploymentVersion, String srcProductVersion) throws SystemException
    {
        DeploymentPackage dp = null;
        // Null data yields a null package. A row from addRTDeployment has null data until
        // updateDeploymentData fills it.
        if (data != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream gz = null;
            ObjectInputStream ois = null;
            try {
                gz = new GZIPInputStream(bais);
                ois = new ObjectInputStream(gz);
                dp = (DeploymentPackage) ois.readObject();
            }
            catch (InvalidClassException ice){
                // A negative srcDeploymentVersion selects the on-deployment error. Any other value
                // selects the on-startup error, which also reports the stored deployment and
                // product versions. Both report 1L, the same deployment version that
                // addRTDeployment writes.
                if (srcDeploymentVersion < 0)
                {
                    throw new SystemException(InteractErrorCode.INCOMPATIBLE_DEPLOYMENT_VERSION_ON_DEPLOYMENT, new Serializable[]{icID, 1L, InteractVersion.getFullVersionString()}, ice);
                }
                else
                {
                    throw new SystemException(InteractErrorCode.INCOMPATIBLE_DEPLOYMENT_VERSION_ON_STARTUP, new Serializable[]{icID, srcDeploymentVersion, srcProductVersion, 1L, InteractVersion.getFullVersionString()}, ice);
                }
            }
            catch (IOException e) {
                throw new SystemException(InteractErrorCode.BAD_RTDEPLOYMENT_DATA, new Serializable[]{icID}, e);
            } catch (ClassNotFoundException e) {
                throw new SystemException(InteractErrorCode.BAD_RTDEPLOYMENT_DATA, new Serializable[]{icID}, e);
            } finally {
                // Close failures are ignored so that they never replace an exception thrown from
                // the try block.
                try {
                if (ois != null) ois.close();
                if (gz != null) gz.close();
                if (bais != null) bais.close();
                }
                catch (IOException e) {
                    // swallow exception
                }
            }
        }
        return dp;
    }

    /**
     * Returns the IGlobalData from the latest deployment 
     * @return
     * @throws SystemException
     */
    public IGlobalData getLatestGlobalData() throws SystemException {
        RTDepGlobal result = this.daoGlobal.getLatestGlobalData(getDataSourceConfig(), 3);

        if (result != null)
        {
            // Returns null when no row matches or when the row's data is null.
            return getDeploymentGlobalObject(result.getDeploymentData());
        }

        return null;
    }


    /**
     * Add RT Global Deployment with the given status.
     * 
     * @param deploymentID
     * @param deploymentData
     * @param deploymentStatus
     * @param userID
     * @return
     * @throws SystemException
     */
    public RTDepGlobal addDeploymentGlobalData(long deploymentID, IGlobalData deploymentData, int deploymentStatus, int userID) throws SystemException {

        // A null IGlobalData becomes null bytes before the row is added.
        byte[] data = getDeploymentGlobalData(deploymentData);

        return addDeploymentGlobalData(deploymentID, data, deploymentStatus, userID);
    }

    /**
     * Add RT Global Deployment with the given status.
     * 
     * @param deploymentID
     * @param deploymentData
     * @param deploymentStatus
     * @param userID
     * @return
     * @throws SystemException
     */
    public RTDepGlobal addDeploymentGlobalData(long deploymentID, byte[] deploymentData, int deploymentStatus, int userID) throws SystemException {

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Adding RT Global Deployment for deploymentID: %d, deploymentStatus: %d, userID: %d", deploymentID, deploymentStatus, userID));
        }

        RTDepGlobalImpl dep = new RTDepGlobalImpl();
        dep.setID(deploymentID);
        dep.setDeploymentData(deploymentData);
        dep.setDeploymentStatus(deploymentStatus);
        dep.setCreateBy(userID);
        dep.setUpdateBy(userID);
        RTDepGlobal result = this.daoGlobal.add(getDataSourceConfig(), dep);

        if (logger.isDebugEnabled())
        {
            logger.debug("Added RT Global Deployment: " + result);
        }

        return result;
    }

    /**
     * Update global deployment data for the rt deployment ID specified.
     * @param rtDeploymentID
     * @param deploymentData
     * @param userID
     * @return
     * @throws SystemException
     */
    public boolean updateDeploymentGlobalData(long rtDeploymentID, IGlobalData deploymentData, int userID) throws SystemException
    {
        // A null IGlobalData is stored as null deployment data.
        return updateDeploymentGlobalData(rtDeploymentID, getDeploymentGlobalData(deploymentData), userID);
    }

    /**
     * Update global deployment data for the rt deployment ID specified.
     * @param rtDeploymentID
     * @param deploymentData
     * @param userID
     * @return
     * @throws SystemException
     */
    public boolean updateDeploymentGlobalData(long rtDeploymentID, byte[] deploymentData, int userID) throws SystemException
    {
        // As with the per-IC update, only exactly one updated row counts as success.
        int result = this.daoGlobal.updateDeploymentData(getDataSourceConfig(), rtDeploymentID, deploymentData, userID);

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Updated RT Global Deployment Data for id: %d, userID: %d, result: %d", rtDeploymentID, userID, result));
        }

        if (result != 1){
            logger.error(String.format("Failed to update RT Global Deployment Data for id: %d, userID: %d, result: %d", rtDeploymentID, userID, result));
        }

        return (result == 1);
    }

    /**
     * Deserialize byte[] into IGlobalData object
     * @param data
     * @return
     */
    public static IGlobalData getDeploymentGlobalObject(byte[] data) throws SystemException
    {
        IGlobalData dp = null;
        if (data != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            GZIPInputStream gz = null;
            ObjectInputStream ois = null;
            try {
                gz = new GZIPInputStream(bais);
                ois = new ObjectInputStream(gz);
                dp = (IGlobalData) ois.readObject();
            }
            catch (IOException e) {
                throw new SystemException(InteractErrorCode.RTDEPGLOBAL_DESERIALIZATION, null, e);
            } catch (ClassNotFoundException e) {
                throw new SystemException(InteractErrorCode.RTDEPGLOBAL_DESERIALIZATION, null, e);
            } finally {
                // closeQuietly ignores both null streams and close errors.
                IOUtils.closeQuietly(ois);
                IOUtils.closeQuietly(gz);
                IOUtils.closeQuietly(bais);
            }
        }
        return dp;
    }

    /**
     * Serialize IGlobalData object into byte[]
     * @param data
     * @return
     */
    public static byte[] getDeploymentGlobalData(IGlobalData data) throws SystemException
    {
        // Null input returns null bytes, so storing a null IGlobalData writes null deployment
        // data.
        byte[] bytes = null;
        if (data != null)
        {
            ByteArrayOutputStream baos = null;
            GZIPOutputStream gz = null;
            ObjectOutputStream oos = null;
            try {
                baos = new ByteArrayOutputStream();
                gz = new GZIPOutputStream(baos);
                oos = new ObjectOutputStream(gz);
                oos.writeObject(data);
                // Pushes the object stream's buffered bytes into gz before gz is finished.
                oos.flush();
                // finish() writes the remaining compressed bytes and the GZIP trailer into baos
                // without closing it. Without this, toByteArray would return a truncated stream
                // that getDeploymentGlobalObject could not read back.
                gz.finish(); //-- force to write stuff to buffer
                bytes = baos.toByteArray();
            }
            catch (IOException e) {
                throw new SystemException(InteractErrorCode.RTDEPGLOBAL_SERIALIZATION, null, e);
            } finally {
                IOUtils.closeQuietly(gz);
                IOUtils.closeQuietly(oos);
                IOUtils.closeQuietly(baos);
            }
        }
        return bytes;
    }


    private DataSourceConfig getDataSourceConfig()
    {
        // This is read on every call rather than cached in a field.
        return ConfigurationManager.getInstance().getRuntimeBean().getSystemTablesDataSource();
    }

    /**
     * Used to remove all deployments in deployed table 
     * DO NOT USE EXCEPT IN ERROR CONDITIONS
     * @return the number of deployments deleted
     * @throws SystemException 
     */
    int removeAllDeployments() throws SystemException {
        // The cast requires DAOFactory to have returned the JDBC implementation. Any other type
        // throws ClassCastException. This method is package-private.
        return ((RTDeploymentDAOJdbcImpl)this.dao).removeAllDeployments(getDataSourceConfig());
    }
}
