package com.pridaria.interact.services;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Map;

/**
 * Interface to be implemented by message data consumed either local or remote
 */
public interface IConsumableHistoryMessageData extends IConsumableMessageData {

    /**
     * Gets the audienceID object.
     * @return Returns an AudienceID object
     */
    IAudienceID getAudienceId();

    /**
     * Compare the two audience levels
     */
    int compareAudienceLevels(String audienceLevel1, String audienceLevel2);

    Map<String, Object> getUserDefinedVars();

    int getSelectionMethod();
    
}
