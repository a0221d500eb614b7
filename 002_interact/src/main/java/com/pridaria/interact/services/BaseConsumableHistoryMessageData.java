/*
 * Message data for history records that carries an audience id, a selection method code and
 * user-defined variables. Instances sort by the audience level of their audience id, and a missing
 * id or level sorts first.
 */
package com.pridaria.interact.services;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Map;
import java.util.TreeMap;

public abstract class BaseConsumableHistoryMessageData extends BaseConsumableMessageData
                                                       implements IConsumableHistoryMessageData,
                                                                  Comparable<IConsumableHistoryMessageData> {

    private IAudienceID audienceId;
    private Map<String, Object> userDefinedVars;
    private int rtSelectionMethod;

    public BaseConsumableHistoryMessageData() {
    	// With CASE_INSENSITIVE_ORDER, "Score" and "SCORE" are one entry; putting the second only
    	// replaces the value and keeps the first key's spelling.
    	userDefinedVars = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    public IAudienceID getAudienceId() {
    	return audienceId;
    }
    
    public void setAudienceId(IAudienceID audienceId) {
    	this.audienceId = audienceId;
    }
    
    public void addUserDefinedVars(String varName, Object varValue) {
    	userDefinedVars.put(varName, varValue);
    }
    
    @Override
    public Map<String, Object> getUserDefinedVars() {
    	// Returns the live map, so changes the caller makes alter this object.
    	return userDefinedVars;
    }
    
    /**
     * Copies into the existing map instead of adopting the caller's map, so lookups stay
     * case-insensitive; null simply empties it.
     */
    public void setUserDefinedVars(Map<String, Object> userDefinedVars) {
    	this.userDefinedVars.clear();
    	if (userDefinedVars != null)
    		this.userDefinedVars.putAll(userDefinedVars);
    }
    
    public void setSelectionMethod(int v) {
        this.rtSelectionMethod = v;
    }
    
    @Override
    public int getSelectionMethod() {
        return rtSelectionMethod;
    }

    @Override
    public int compareTo(IConsumableHistoryMessageData that) {
        String thisAudLevel = (this.audienceId == null) ? null : this.audienceId.getAudienceLevel();
        String thatAudLevel = (that.getAudienceId() == null) ? null : that.getAudienceId().getAudienceLevel();
        return compareAudienceLevels(thisAudLevel,thatAudLevel);
    }

	/**
	 * @see com.pridaria.interact.services.IConsumableHistoryMessageData#compareAudienceLevels(java.lang.String, java.lang.String)
	 */
	@Override
	public int compareAudienceLevels(String thisAudLevel, String thatAudLevel) {
        // Nulls sort first: (null, "Customer") gives -1 and ("Customer", null) gives 1. Non-null
        // levels compare case-sensitively, so "customer" sorts after "Customer".
        if (thisAudLevel == null && thatAudLevel == null) {
            return 0;
        } else if (thisAudLevel == null) {
            return -1;
        } else if (thatAudLevel == null) {
            return 1;
        } else {
            return thisAudLevel.compareTo(thatAudLevel);
        }
	}
}
