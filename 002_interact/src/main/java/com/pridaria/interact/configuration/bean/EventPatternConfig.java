/*
 * Immutable value object that adds three event-pattern settings to the user-event log settings
 * kept by ServicesSettingsConfig. The constructor hands the first three arguments to the
 * superclass and keeps the rest in final fields. equals and hashCode extend the superclass
 * versions, so two instances match only when both the inherited values and these three fields
 * agree.
 */
package com.pridaria.interact.configuration.bean;

/**
 * Configuration class that encapsulates event pattern related configuration values
 *
 */
public class EventPatternConfig extends ServicesSettingsConfig {
    
    /**
     * persistUnknownUserStates flag
     */
    private final boolean persistUnknownUserStates;
    
    /**
     * mergeUnknowUserInSessionStates flag
     */
    private final boolean mergeUnknowUserInSessionStates;
    
    /**
     * patternStateLoadingThreads number
     */
    private final int patternStateLoadingThreads;
    
    /**
     * Constructor
     * 
     * @param enableUserEventLog
     * @param userEventCacheType
     * @param userEventCacheConfig
     * @param persistUnknownUserStates
     * @param mergeUnknowUserInSessionStates
     * @param patternStateLoadingThreads
     */
    public EventPatternConfig(boolean enableUserEventLog,
                              String userEventCacheType, 
                              LogCacheConfig userEventCacheConfig,
                              boolean persistUnknownUserStates,
                              boolean mergeUnknowUserInSessionStates,
                              int patternStateLoadingThreads) {
        
        super(enableUserEventLog, userEventCacheType, userEventCacheConfig);
        
        this.persistUnknownUserStates = persistUnknownUserStates;
        this.mergeUnknowUserInSessionStates = mergeUnknowUserInSessionStates;
        this.patternStateLoadingThreads = patternStateLoadingThreads;
    }
    
    public boolean isPersistUnknownUserStates() {
        return persistUnknownUserStates;
    }
    
    public boolean isMergeUnknowUserInSessionStates() {
        return mergeUnknowUserInSessionStates;
    }
    
    public int getPatternStateLoadingThreads() {
        return patternStateLoadingThreads;
    }
    
    /**
     * Covers exactly the fields compared in equals, so equal objects hash alike; a new field must
     * be added to both methods.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (mergeUnknowUserInSessionStates ? 1231 : 1237);
        result = prime * result + patternStateLoadingThreads;
        result = prime * result + (persistUnknownUserStates ? 1231 : 1237);
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The inherited fields are checked first, and their mismatch alone makes the result false.
        if (!super.equals(obj))
            return false;
        // Exact class comparison, so an instance of a subclass never equals an EventPatternConfig
        // even when all fields match.
        if (getClass() != obj.getClass())
            return false;
        EventPatternConfig other = (EventPatternConfig) obj;
        // The three own fields are compared in the same order they are hashed.
        if (mergeUnknowUserInSessionStates != other.mergeUnknowUserInSessionStates)
            return false;
        if (patternStateLoadingThreads != other.patternStateLoadingThreads)
            return false;
        if (persistUnknownUserStates != other.persistUnknownUserStates)
            return false;
        return true;
    }
}
