package com.pridaria.interact.flowchart.macrolang;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * To hold results from an IXXXPath evaluate operation
 * 
 */
public class ExprResult implements Cloneable
{
    /**
     * Maps each audience to its result list. Hashtable rejects null keys and null values, so
     * neither setResult(id, null) nor a null id is allowed.
     */
    private Map<IAudienceID, List<Object>> values = new Hashtable<IAudienceID, List<Object>>(); // need to test access to hashtable from all threads
    
    public ExprResult() {
    }
    
    public void addResult(IAudienceID id, Object result) {
        List<Object> valuesObj = values.get(id);
        if (valuesObj == null) {
        	valuesObj = new LinkedList<Object>();
            values.put(id, valuesObj);
        }
        valuesObj.add(result);
    }
    
    public void setResult(IAudienceID id, List<Object> result) {
    	values.put(id, result);
    }
    
    public List<Object> getResult(IAudienceID id) {
        return values.get(id);
    }
    
    public Set<IAudienceID> getAudienceIds() {
        // This is the live key view, so changes to the map show through it while a caller
        // iterates.
        return values.keySet();
    }
        
    /**
     * Merge the results from the other ExprResult in to this order.  
     * Elements with the same audience IDs will replace result from entities in this object already. 
     */
    public void merge(ExprResult another) {
    	if (another == null) return;
    	Map<IAudienceID, List<Object>> otherValues = another.values; 
    	// Null lists from the other result are skipped. The lists that are kept are shared with
    	// the other result, not copied.
    	for ( Map.Entry<IAudienceID, List<Object>> entry : otherValues.entrySet() ) {
    		IAudienceID audienceId = entry.getKey();
    		List<Object> value = entry.getValue();
    		if ( value != null ) {
    			values.put(audienceId, value);
    		}
    	}
    }
    
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for ( IAudienceID audienceId : values.keySet() ) {
        	List<Object> valuesForId = values.get(audienceId);
            sb.append(audienceId.toString() + "=");
            for ( Object value : valuesForId ) {
               sb.append(value + ",");
            }
        }
		// Drops the trailing comma. Commas between audiences stay, so two audiences give output
		// like "a=1,2,b=3".
		if ( sb.length() > 0 ) {
			if ( sb.charAt(sb.length()-1) == ',' ) {
				sb.deleteCharAt(sb.length()-1);
			}
		}
        return sb.toString();
    }
    
    public Object clone() {
        ExprResult clone = null;
        try {
            clone = (ExprResult)super.clone();
            // the clone gets its own map so changes to it do not reach this object
            clone.values = new Hashtable<IAudienceID, List<Object>>();
            for ( IAudienceID audienceId : values.keySet() ) {
            	List<Object> valuesForId = values.get(audienceId);
            	// Copies each list so the clone's lists can change independently. The elements
            	// themselves are still shared.
            	List<Object> clonedValuesForId = new LinkedList<Object>(valuesForId);
            	
            	clone.setResult(audienceId, clonedValuesForId);
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
    
}
