/*
 * Turns the JSON sent for a simulator run into the settings of the run. The constructor stores the
 * channel name and result table, then reads the scenario details and after that the separate
 * parameter string. From the details it takes the audience level, builds a SQL condition fragment
 * from the audience conditions, and collects zone IDs, profile field names and parameters.
 * Parameters from both sources go through parseParameter into one set. Any malformed entry makes
 * the constructor throw JSONException.
 */
package com.pridaria.interact.simulator.restservice;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds the properties of a Simulator Request: the interactive channel, audience
 * condition, zones, profile fields and parameters to use in the simulation.
 */
public class SimulationRequest {
    private String icName;
    private String audienceLevel;
    private String resultTable;
    private String audienceCondition;
    /**
     * A HashSet, so a zone ID listed more than once is kept only once.
     */
    private Set<Long> zones = new HashSet<Long>();
    /**
     * The names are case-insensitive, so "Age" and "age" count as one field, and the spelling
     * added first is the one kept.
     */
    private Set<String> profileFields = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Holds the parameters from both the "parameters" array in the details and the separate
     * parameter string.
     */
    private Set<NameValuePair> parameters = new HashSet<NameValuePair>();
    
    
    /**
     * The details are parsed before the parameter string, so both sets of parameters end up in the
     * same collection.
     */
    public SimulationRequest(String ic, String resultTable, String details, String parameters) throws JSONException {
        this.icName = ic;
        this.resultTable = resultTable;
        parseScenarioDetails(details);
        parseSimulationParameters(parameters);
    }
    
    private void parseScenarioDetails(String details) throws JSONException {
        JSONObject json = new JSONObject(details);
        
        if(json.has("audienceLevel")) {
            audienceLevel = json.getString("audienceLevel");
        }
        
        if(json.has("audienceID")) {
            StringBuilder sql = new StringBuilder();
            JSONArray jsonAudienceConditions = json.getJSONArray("audienceID");
            for(int idx = 0; idx < jsonAudienceConditions.length(); idx++) {
                JSONObject jsonCondition = jsonAudienceConditions.getJSONObject(idx);
                String field = jsonCondition.getString("field");
                // A field name must begin with a letter or underscore, followed by letters,
                // digits, "_", "$", "#" or "."; for example "CUST.Age" passes, while "1st" or "a
                // b" throws.
                if(field == null || !field.matches("[\\p{L}_][\\p{L}\\p{N}_$#.]*")) {
                    throw new JSONException("Invalid field name: " + field);
                }
                String operator = getOperatorFromCode(jsonCondition.getInt("opr"));
                Object value = jsonCondition.get("value");
                
                // Every condition starts with a space, and conditions after the first are joined
                // with AND; Age/6/30 and Name/7/"O'Neil" give " Age >= 30 AND Name LIKE
                // '%O''Neil%'".
                if(idx > 0) {
                    sql.append(" AND");
                }
                sql.append(" ").append(field).append(" ").append(operator).append(" ");
                // Numbers go in unquoted, and every non-number is quoted as a string literal.
                if(value instanceof Number) {
                    sql.append(value);
                }
                else if(value instanceof Date) {
                    sql.append("'").append(((Date)value).toString()).append("'");
                }
                else {
                    // escape single quotes inside the SQL string literal
                    String valStr = String.valueOf(value).replace("'", "''");
                    // With LIKE the value is wrapped in "%" wildcards, so it matches anywhere in
                    // the column.
                    sql.append("'").append(
                            ("LIKE".equalsIgnoreCase(operator)) ? "%" + valStr + "%" : valStr)
                        .append("'");
                }
            }
            // If there is no "audienceID" key, audienceCondition stays null; an empty array sets
            // it to an empty string.
            audienceCondition = sql.toString();
        }
        
        if(json.has("zoneID")) {
            JSONArray jsonZones = json.getJSONArray("zoneID");
            for(int idx = 0; idx < jsonZones.length(); idx++) {
                // Each entry must be readable as a long; if it is not, getLong throws
                // JSONException.
                zones.add(jsonZones.getLong(idx));
            }
        }
         
        if(json.has("profile")) {
            JSONArray jsonProfile = json.getJSONArray("profile");
            for(int idx = 0; idx < jsonProfile.length(); idx++) {
                profileFields.add(jsonProfile.getString(idx));
            }
        }
        
        // Parameters here are parsed the same way as the separate parameter string and go into the
        // same set.
        if(json.has("parameters")) {
            JSONArray jsonParams = json.getJSONArray("parameters");
            parseParameter(jsonParams);
        }
    }
    
    /**
     * The code maps 1, 2, 3, 5, 6 and 7 to <, =, >, <=, >= and LIKE; any other code, 4 included,
     * throws.
     */
    private String getOperatorFromCode(int code) throws JSONException {
        String operator;
        
        switch (code) {
        case 1:
            operator = "<";
            break;
        case 2:
            operator = "=";
            break;
        case 3:
            operator = ">";
            break;
        case 5:
            operator = "<=";
            break;
        case 6:
            operator = ">=";
            break;
        case 7:
            operator = "LIKE";
            break;
        default:
            throw new JSONException("Invalid operator code: " + code);
        }
        
        return operator;
    }
    
    /**
     * Each entry needs "n" and "t". "v" is read as a String, a Double, or epoch milliseconds
     * turned into a Date; for any other type "v" is not read and the value stays null.
     */
    private void parseParameter(JSONArray jsonParams) throws JSONException {
        for(int idx = 0; idx < jsonParams.length(); idx++) {
            JSONObject jsonNVP = jsonParams.getJSONObject(idx);
            String name = jsonNVP.getString("n");
            String type = jsonNVP.getString("t");
            Object value = null;
            if ("string".equalsIgnoreCase(type)) {
                value = jsonNVP.getString("v");
            } else if ("numeric".equalsIgnoreCase(type)) {
                value = jsonNVP.getDouble("v"); 
            } else if ("datetime".equalsIgnoreCase(type)) {
                value = new Date(jsonNVP.getLong("v"));
            }
            NameValuePair nvp = new NameValuePairImpl(name, type, value);
            parameters.add(nvp);
        }
    }
    
    private void parseSimulationParameters(String parameterStr) throws JSONException {
        // A null, empty or whitespace-only string adds no parameters.
        if(StringUtils.isBlank(parameterStr)) {
            return;
        }
        
        JSONArray json = new JSONArray(parameterStr);
        parseParameter(json);
    }
    
    /**
     * Gets the icId value for this <tt>SimulationRequest</tt>.
     * 
     * @return The icId value.
     */
    public String getIcId() {
        return icName;
    }
    

    /**
     * Gets the audienceLevel value for this <tt>SimulationRequest</tt>.
     * 
     * @return The audienceLevel value.
     */
    public String getAudienceLevel() {
        return audienceLevel;
    };
    
    

    /**
     * Sets the resultTable value for this <tt>SimulationRequest</tt>.
     * 
     * @param resultTable The resultTable value to set.
     */
    public void setResultTable(String resultTable) {
        this.resultTable = resultTable;
    }

    /**
     * Gets the resultTable value for this <tt>SimulationRequest</tt>.
     * 
     * @return The resultTable value.
     */
    public String getResultTable() {
        return resultTable;
    }

    /**
     * Gets the audienceCondition value for this <tt>SimulationRequest</tt>.
     * 
     * @return The audienceCondition value.
     */
    public String getAudienceCondition() {
        return audienceCondition;
    }

    /**
     * Gets the zones value for this <tt>SimulationRequest</tt>.
     * 
     * @return The zones value.
     */
    public Set<Long> getZones() {
        // The set the request holds is returned itself, so changes a caller makes show up in later
        // reads.
        return zones;
    }

    /**
     * Gets the profileFields value for this <tt>SimulationRequest</tt>.
     * 
     * @return The profileFields value.
     */
    public Set<String> getProfileFields() {
        return profileFields;
    }

    /**
     * Gets the parameters value for this <tt>SimulationRequest</tt>.
     * 
     * @return The parameters value.
     */
    public Set<NameValuePair> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "SimulationRequest [icId=" + icName + ", resultTable=" + resultTable
                + ", audienceCondition=" + audienceCondition + ", zones=" + zones
                + ", profileFields=" + profileFields + ", parameters=" + parameters + "]";
    }
}
