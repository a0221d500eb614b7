/*
 * Converts event pattern reset definitions between deployment records, EventPatternReset objects
 * and a compact JSON form, and works out reset-cycle timing. jsonToDepEventPatternResets splits a
 * JSON array into deployment records and stores each criteria object as a JSON string.
 * depEprsToEventPatternResets parses those strings back into objects. eventPatternResetsToJson
 * writes objects out again under the same keys ("id", "t", "c"). calcLastResetTime places the
 * current time on a grid of reset-interval days counted from the start time, and
 * isLastResetTimeStale checks a stored pattern state against that grid.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state.reset;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternReset;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternState;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.DateUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class EventPatternResetUtil {
	private static final InteractLogger LOGGER = InteractLogger.getLogger(EventPatternResetUtil.class);	
	
	// Based on current active instance's 'Start Time', return the EPS creation timestamp 
	//  (or minimum Last Reset Time) associated with an instance
	public static long calcLastResetTime(EventPatternReset epr) {
		// Stays -1 if the start time cannot be parsed.
		long lastResetTime = -1L;
		long msSinceStartTime = -1L; // ms between epr's Start Time and current time
		long daysSinceStartTime = -1L; // days between epr's Start Time and current time
		// The interval is in days and is the divisor below, so it must be non-zero.
		int resetInterval = epr.getCriteria().getResetInterval();
		
		// EPR rollover days since start time (always an even multiple of resetInterval starting from epr Start Time)
		int daysToResetTime = -1;
		
		try {
			// Elapsed ms are truncated to whole days, then rounded down to a multiple of the
			// interval. For example, 10.5 days with a 7-day interval gives 10, then 7, so the
			// result is start plus 7 days. At exactly 14 days the result is start plus 14.
			msSinceStartTime = DateUtil.getDifferenceBetweenFormattedTimestamps(
					epr.getCriteria().getStartTime(), DateUtil.getFormattedCurrentTimstamp());
			
			// calculate days between epr's Start Time and current time
			daysSinceStartTime = TimeUnit.DAYS.convert(msSinceStartTime, TimeUnit.MILLISECONDS);
			
			// calculate nearest multiple of resetInterval since start time
			if (daysSinceStartTime % resetInterval == 0)
				daysToResetTime = (int)daysSinceStartTime;
			else
				daysToResetTime = (int)(daysSinceStartTime / resetInterval) * resetInterval;
			
			// add daysToResetTime to 'Start Time'
			lastResetTime = DateUtil.add(epr.getCriteria().getStartTime(), Calendar.DATE, daysToResetTime);
		} catch (ParseException e) {
			// Logs and falls through, so callers receive -1.
			LOGGER.error("Failed to parse \"Start Time\" -" + epr.getCriteria().getStartTime());
		}
		
		return lastResetTime;
	}
	
	// stale when the delta between the stored and the calculated last reset time
	// is not a multiple of the reset interval
	public static boolean isLastResetTimeStale(PatternState eps, EventPatternReset epr) {
		long resetInterval = -1L;
		// Stale means the stored and the recalculated reset times are not a whole number of
		// intervals apart. With a 7-day interval (604,800,000 ms), a gap of one full cycle leaves
		// remainder 0 and is not stale. A gap one hour off leaves 3,600,000 and is stale.
		long lastResetDelta = -1L; // ms between last reset cycle and current cycle based off start time
		
		try {
			// convert reset interval (days) into ms to make it compatible
			// with getDifferenceBetweenFormattedTimestamps(), which returns ms
			resetInterval = 
					TimeUnit.MILLISECONDS.convert(epr.getCriteria().getResetInterval(), TimeUnit.DAYS);
			
			lastResetDelta = 
					DateUtil.getDifferenceBetweenFormattedTimestamps(eps.getLastResetTime(), 
							calcLastResetTime(epr));
		} catch (ParseException e) {
			// If parsing fails the delta stays -1, which is not a multiple of a positive interval,
			// so the state is reported stale.
			LOGGER.error("Failed to parse one of the timestamps");
		}
		
		// return true if the last reset is stale
		return ((lastResetDelta % resetInterval) != 0);
	}
	
	public static List<EventPatternReset> depEprsToEventPatternResets(Set<DepEventPatternReset> depEprs) {
		// A null set gives null rather than an empty list.
		if (depEprs == null)
			return null;
		
		List<EventPatternReset> eprs = new ArrayList<EventPatternReset>();

		for (DepEventPatternReset depEpr : depEprs) {
			// A record whose criteria are null or unparsable adds a null element to the list. List
			// order follows the set's iteration order.
			eprs.add(jsonToEventPatternReset(depEpr.getResetId(), depEpr.getResetType(), 
					depEpr.getCriteria()));
		}
		
		return eprs;
	}
	
	public static String eventPatternResetsToJson(List<EventPatternReset> eprs) {
		JSONArray eprJsonArr = new JSONArray();

		// The list itself must be non-null; null elements are skipped.
		for (EventPatternReset epr : eprs) {
			if (epr == null)
				continue;

			JSONObject eprJsonObj = new JSONObject();
			JSONObject criteriaJsonObj = new JSONObject();
			EventPatternResetCriteria criteria = epr.getCriteria();

			eprJsonObj.put("id", epr.getResetId());
			eprJsonObj.put("t", epr.getResetType());
			
			// EVENT resets write only their event ids. Other types write the interval type as a
			// one-character string and the interval. PERIODIC resets also write startTime,
			// matching the keys jsonToEventPatternReset reads back.
			if (epr.getResetType() != EventPatternResetType.EVENT.val()) {
				criteriaJsonObj.put("intervalType", Character.toString(criteria.getResetIntervalType()));
				criteriaJsonObj.put("interval", criteria.getResetInterval());
				if (epr.getResetType() == EventPatternResetType.PERIODIC.val())
					criteriaJsonObj.put("startTime", criteria.getStartTime());
			} else {
				JSONArray eventJsonArr = new JSONArray();
				for (Long event : criteria.getEvents()) {
					JSONObject eventJsonObj = new JSONObject();
					eventJsonObj.put("eid", event);
					eventJsonArr.add(eventJsonObj);
				}
				criteriaJsonObj.put("events", eventJsonArr); 
			}

			
			eprJsonObj.put("c", criteriaJsonObj);

			eprJsonArr.add(eprJsonObj);
		}
		
		return eprJsonArr.toString();
	}
	
	public static Set<DepEventPatternReset> jsonToDepEventPatternResets(long patternId, String resetInfo) {
		JSONArray resetInfoJsonArr = null;
		
		try {
			// A parse failure logs an empty message and returns null.
			resetInfoJsonArr = JSONArray.parse(resetInfo);
		} catch (IOException e) {
			LOGGER.error("");
			return null;
		}
		
		Set<DepEventPatternReset> depEprs = new HashSet<DepEventPatternReset>();
		
		for (Object resetInfoObj : resetInfoJsonArr) {
			DepEventPatternReset depEpr = new DepEventPatternReset();
			JSONObject resetInfoJsonObj = (JSONObject)resetInfoObj;
			
			// Each element must be an object with numeric "id" and "t" and a non-null "c".
			// Otherwise the cast or toString throws.
			long resetId = ((Number)resetInfoJsonObj.get("id")).longValue();
			int resetType = ((Number)resetInfoJsonObj.get("t")).intValue();
			// The criteria object is re-serialised to a string so depEprsToEventPatternResets can
			// parse it later.
			String criteria = resetInfoJsonObj.get("c").toString();
			
			depEpr.setPatternId(patternId);
			depEpr.setResetId(resetId);
			depEpr.setResetType(resetType);
			depEpr.setCriteria(criteria);
			
			depEprs.add(depEpr);
		}
		
		return depEprs;
	}
	
	private static EventPatternReset jsonToEventPatternReset(long resetId, int resetType, String criterionStr) {
		if (criterionStr == null)
			return null;
		
		JSONObject criterionJsonObj = null;
		
		try {
			// Null or unparsable criteria yield null instead of an exception.
			criterionJsonObj = JSONObject.parse(criterionStr);
		} catch (IOException e) {
			LOGGER.error("Unable to parse Event Pattern Reset criterion: " + criterionStr);
			return null;
		}
		
		// Absent keys keep these defaults: interval type 0, interval -1, start time -1 and events
		// null.
		char resetIntervalType = 0;
		int resetInterval = -1;
		long startTime = -1;
		HashSet<Long> events = null;
		EventPatternResetCriteria criteria = null;
		
		// Only the first character of the interval type string is kept.
		if (criterionJsonObj.get("intervalType") != null)
			resetIntervalType = ((String)criterionJsonObj.get("intervalType")).charAt(0);

		if (criterionJsonObj.get("interval") != null)
			resetInterval = ((Number)criterionJsonObj.get("interval")).intValue();
		
		if (criterionJsonObj.get("startTime") != null)
			startTime = ((Number)criterionJsonObj.get("startTime")).longValue();
		
		if (criterionJsonObj.get("events") != null)
			events = jsonToEvents((JSONArray)criterionJsonObj.get("events"));
		
		criteria = new EventPatternResetCriteria(resetIntervalType, resetInterval, startTime, events);
		return new EventPatternReset(resetId, resetType, criteria);
	}
	
	private static HashSet<Long> jsonToEvents(JSONArray eventsJsonArr) {
		if (eventsJsonArr == null)
			return null;

		HashSet<Long> events = new HashSet<Long>();
		
		for (Object eventObj : eventsJsonArr) {
			JSONObject eventJsonObj = (JSONObject)eventObj;
			// Each element needs a numeric "eid"; repeated ids collapse into one set entry.
			events.add(((Number)eventJsonObj.get("eid")).longValue());
		}
		
		return events;
	}
	
	// each event can have parameters
	
	// events - eventid -> NVPs
	
	@SuppressWarnings("unused")
	private static Map<Long, ArrayList<NameValuePair>> jsonToEvents(JSONArray... eventsJsonArr) {
		// Only the first array passed is read. Each event id maps to the parameter list under
		// "param", and a repeated id keeps the last list.
		if (eventsJsonArr == null)
			return null;
		
		Map<Long, ArrayList<NameValuePair>> events = new HashMap<Long, ArrayList<NameValuePair>>();

		for (Object eventObj : eventsJsonArr[0]) {
			JSONObject eventJsonObj = (JSONObject)eventObj;
			
			long eventId = ((Number)eventJsonObj.get("eid")).longValue();
			ArrayList<NameValuePair> parameters = jsonToNVP((JSONArray)eventJsonObj.get("param"));
			
			events.put(eventId, parameters);
		}
		
		return events;
	}
	
	@SuppressWarnings("unused")
	private static ArrayList<NameValuePair> jsonToNVP(JSONArray paramsJsonArr) {
		if (paramsJsonArr == null)
			return null;
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		for (Object paramsObj : paramsJsonArr) {
			JSONObject paramsJsonObj = (JSONObject)paramsObj;
			// The "n", "v" and "t" strings are passed to the constructor in that order; a missing
			// key passes null.
			params.add(new NameValuePairImpl((String)paramsJsonObj.get("n"), (String)paramsJsonObj.get("v"), 
					(String)paramsJsonObj.get("t")));
		}
		
		return params;
	}
}
