/*
 * Holds one inbound activity message. It carries an interactive channel name, an audience id,
 * global parameters, an optional session id, debug and endSession flags, and a list of named
 * events, each with its own parameters. The JSON constructor parses and validates message text and
 * drops events with blank names. toJSON writes the same fields back, leaving out flags that equal
 * their defaults. Event converts one event to JSON in the layout the constructor reads.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.rest.JSONTransformer;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.lang.StringUtils;

/**
 * JMS message received from an external source.
 */
public class JMSMessage {
    private static final InteractLogger _logger = InteractLogger.getLogger(BaseInboundGateway.class);
    
    public static class Event {
        private String eventName;
        private NameValuePair[] parameters;
        
        public Event(final String eventName, final NameValuePair[] parameters) {
            this.eventName = eventName;
            this.parameters = parameters;
        }
        
        public String getEventName() {
            return eventName;
        }

        public NameValuePair[] getParameters() {
            return parameters;
        }
        
        /**
         * Produces an object with event and parameters keys, the same per-event shape the JSON
         * constructor parses.
         */
        public JSONObject makeJSONObj() throws JSONException {
        	JSONObject evtJsonObj = new JSONObject();
        	evtJsonObj.put("event", eventName);
        	JSONTransformer.addParametersToJson("parameters", parameters, evtJsonObj);
        	return evtJsonObj;
        }

        /**
         * Formats the pair as name,value,dataType, e.g. a numeric 5 named price gives
         * "price,5,numeric"; any type other than string or numeric is read as a date.
         */
        private static String nvpToStr(final NameValuePair nvp) {
            String dataType = nvp.getValueDataType();
            String value = dataType.equals("string") ? nvp.getValueAsString()
                    : (dataType.equals("numeric") ? nvp.getValueAsNumeric().toString()
                            : nvp.getValueAsDate().toString()); 
            return nvp.getName() + "," + value + "," + dataType;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Name: " + eventName + "\n");
            if (parameters != null) {
                for (NameValuePair nvp : parameters) {
                    sb.append("  " + nvp.toString() + "\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * These keys are used both when parsing and when writing, which keeps the two layouts in step.
     */
    public static final String EVENTS = "events";
    public static final String END_SESSION = "endSession";

    private String icName = null;
    private IAudienceID audienceId = null;
    private boolean debug = false;
    private NameValuePair[] parameters = null;
    private String sessionId = null;
    private boolean relyOnExistingSession = false;
    private Event[] events = null;
    /**
     * Defaults to true both here and in the parser, so a message asks to end its session unless it
     * says otherwise.
     */
    private boolean endSession = true;
    
    public String getIcName() {
        return icName;
    }

    public void setIcName(final String icName) {
        this.icName = icName;
    }

    public IAudienceID getAudienceId() {
        return audienceId;
    }

    public void setAudienceId(final IAudienceID audienceId) {
        this.audienceId = audienceId;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    public NameValuePair[] getParameters() {
        return parameters;
    }

    public void setParameters(final NameValuePair[] parameters) {
        this.parameters = parameters;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(final String sessionId) {
    	// A non-null id means relying on the existing session; a null id clears that flag.
    	setSessionId(sessionId, sessionId != null);
    }

    public void setSessionId(final String sessionId, final boolean relyOnExistingSession) {
        this.sessionId = sessionId;
        // A null id always forces relyOnExistingSession to false, whatever the caller passed.
        if (sessionId != null) {
        	this.relyOnExistingSession = relyOnExistingSession;
        }
        else {
        	this.relyOnExistingSession = false;
        }
    }


    public boolean getRelyOnExistingSession() {
        return relyOnExistingSession;
    }

    public Event[] getEvents() {
        return events;
    }

    public void setEvents(final Event[] events) {
        this.events = events;
    }

    public boolean isEndSession() {
        return endSession;
    }

    public void setEndSession(final boolean endSession) {
        this.endSession = endSession;
    }
    
    /**
     * Throws IllegalArgumentException when the channel or audience id is missing, or when the
     * events array is missing or empty; a JSONException from malformed text propagates.
     */
    public JMSMessage(final String msgJSON) throws JSONException {
        JSONObject json = new JSONObject(msgJSON);
        icName = json.optString("ic");
        if (icName == null) {
            throw new IllegalArgumentException(
                    "Cannot retrieve interactive channel from message: " + msgJSON);
        }
        audienceId = JSONTransformer.getAudienceIDs(json);
        if (audienceId == null) {
            throw new IllegalArgumentException(
                    "Cannot retrieve audience Id from message: " + msgJSON);
        }
        
        JSONArray jsonEvents = json.optJSONArray(EVENTS);
        if ((jsonEvents == null) || jsonEvents.isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot retrieve events from message: " + msgJSON);
        }

        parameters = JSONTransformer.parseParameters(json, "parameters");
        List<NameValuePair> globalParameters = new ArrayList<NameValuePair>();
        if ((parameters != null) && (parameters.length > 0)) {
            for (NameValuePair nvp : parameters) {
                globalParameters.add(nvp);
            }
        }
        
        debug = json.optBoolean("debug", false);
        sessionId = json.optString("sessionId");
        if (sessionId == null) {
            relyOnExistingSession = false;
        }
        else {
            // When a sessionId is present, relyOnExistingSession defaults to true unless the
            // message sets it.
            relyOnExistingSession = json.optBoolean("relyOnExistingSession", true);
        }

        endSession = json.optBoolean(END_SESSION, true);
        
        int numberOfEvents = jsonEvents.size();
        List<Event> tmpEvents = new ArrayList<Event>();
        for (int idx = 0; idx < numberOfEvents; idx++) {
            JSONObject jsonEvt = jsonEvents.getJSONObject(idx);
            String evtName = jsonEvt.optString("event");
            if (StringUtils.isBlank(evtName)) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Empty event name - skipped: " + jsonEvt.toString());
                }
                continue;
            }
            
            // Event names are trimmed, e.g. " click " is stored as "click"; blank names were
            // already skipped above.
            Event curEvt = new Event(evtName.trim(), JSONTransformer.parseParameters(jsonEvt, "parameters"));
            tmpEvents.add(curEvt);
        };
        // Sized to the kept events so skipped ones leave no null entries
        Event[] eventArr = new Event[tmpEvents.size()];
        events = tmpEvents.toArray(eventArr);
    }
 
    /**
     * Leaves every field at its default; setIcName and setEvents must be called before toJSON,
     * which rejects a null channel and loops over events.
     */
    public JMSMessage() {
    }
    
    public String toJSON() throws JSONException {
        JSONObject jsonObj = new JSONObject();
        
        if (icName == null) {
            throw new IllegalArgumentException("No interactive channel name provided.");
        }
        jsonObj.put("ic", icName);
        JSONTransformer.formatAudienceIDs(jsonObj, audienceId);
        JSONArray eventArray = new JSONArray();
        for (Event e : events) {
            eventArray.add(e.makeJSONObj());
        }
        jsonObj.put(EVENTS, eventArray);
        JSONTransformer.addParametersToJson("parameters", parameters, jsonObj);
        
        // debug is written only when true, matching the parser's false default.
        if (debug) {
            jsonObj.put("debug", debug);
        }
        if (sessionId != null) {
            jsonObj.put("sessionId", sessionId);
            // Written only when false, because the parser defaults it to true whenever a sessionId
            // exists, so the round trip keeps the value.
            if (!relyOnExistingSession) {
                jsonObj.put("relyOnExistingSession", relyOnExistingSession);
            }
        }

        // endSession defaults to true, so it is only written when false
        if (!endSession) {
        	jsonObj.put(END_SESSION, endSession);
        }
        
        return jsonObj.toString();
    }
}
