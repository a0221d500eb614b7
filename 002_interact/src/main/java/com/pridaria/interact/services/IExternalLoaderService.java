package com.pridaria.interact.services;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.services.jmx.MsgTypeFileStats;

import java.io.IOException;
import java.util.Collection;

/**
 * Service that writes data to loader files and loads them through an external loader
 */
public interface IExternalLoaderService {

    /**
     * Initialize the services specific data 
     * @throws SystemException 
     */
    void initialize(int maxQueueSize, String dataDir, MsgTypeFileStats msgTypeStats,
    				String msgType) throws SystemException;
    
    /**
     * Write the passed loader data
     * @param msgData contains the consumable data specific to a service
     * @param extraData contains the extra data specific to a service
     * @param loaderFile contains the input data to be written to appropriate loader file for a service
     */
    void writeLoaderData(IConsumableMessageData msgData, Object extraData, LoaderFile loaderFile)
    		throws IOException, SystemException;
    
    /**
     * Enqueue the queue job for parallel load
     * @param msgDataList contains the consumable data specific to a service
     */
    void addData(Collection<IConsumableMessageData> msgDataList, String controlFileName);

    /**
     * Method to process/ load data queued jobs immediately instead of waiting for queue to fill up 
     * or service to timeout.
     */
    void processAllRunnableJobs();

}
