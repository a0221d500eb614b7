/*
 * Reads and writes one audience's event-pattern states as a version byte of 3 followed by UTF-8
 * JSON text. The JSON object has a "ps" array with one object per pattern, using short keys for
 * ID, status, update, reset and activation times, counters and attributes. parseJSON and getJSON
 * must agree on these keys and on how dates are encoded. Unlike the binary layouts, this one keeps
 * the reset time and stores attributes as JSON values rather than serialized Java objects.
 * Decoding offers each pattern to the optional notification and keeps only the ones it does not
 * take.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Like EventPatternStateDataParserV2, but it supports support to read and write JSON
 */
public class EventPatternStateDataParserV3 implements IEventPatternStateDataParser {

	private static final InteractLogger _logger = InteractLogger.getLogger(EventPatternStateDataParserV3.class);
	private static final byte VERSION = 3;
	/**
	 * The same charset is used both to encode the JSON text and to decode it, so reading does not
	 * depend on the platform default charset.
	 */
	private static final String ENCODING = "UTF-8";
	//JSON properties
	private static final String patternsFlag = "ps";
	private static final String patternFlag = "p";
	private static final String statusFlag = "s";
	private static final String updateTimeFlag = "u";
	private static final String resetTimeFlag = "rt";
	private static final String activatedTimeFlag = "a";
	private static final String counterFlag = "c";
	private static final String attributesFlag = "r";
	//There is no standard on how to store dates on JSON. Date is stored as the number of milis between
	//Jan 1, 1970 UTC and the date time. We add this string prefix
	//to identify the string as a java.util.Date
	private static final String attributesDateTimeValueFlag = "{jdt}";

	@Override
	public PatternStatesForAudience createPatternStatesForAudience(IAudienceID audienceId, long updateTS, byte[] rawState,
			IEventPatternStateDataParserNotification notification) throws IOException {
		DataInputStream reader = new DataInputStream( new ByteArrayInputStream(rawState) );
		try {
			byte version = reader.readByte();
			if( version != VERSION )
				throw new IOException( "Incompatible version: " + version );
			// Everything after the version byte is JSON, so the buffer is sized to the raw length
			// minus that one byte.
			byte[] statesData = new byte[ rawState.length - 1 ];
			reader.read( statesData );
			String jsonStr = new String( statesData, ENCODING );
			Map<Long, PatternState> stateMap = parseJSON( audienceId, jsonStr, notification );
			PatternStatesForAudience audieceState = new PatternStatesForAudience(updateTS, stateMap);
			if( _logger.isDebugEnabled() ) {
				_logger.debug( "Parsed PatternStates for audience " + audienceId + "\n\t" + jsonStr + "\n\t" + audieceState );
			}
			return audieceState;
		} catch( JSONException e ) {
			throw new IOException( "Error while deserializing states of audience ID "  + audienceId, e );
		} finally { 
			reader.close();
		}
	}

	@Override
	public byte[] toByteArray(IAudienceID audienceId, PatternStatesForAudience audieceState, boolean ordered)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		try {
			writer.writeByte(VERSION);
			String json = getJSON( audieceState, ordered );
			if( _logger.isDebugEnabled() ) {
				_logger.debug( "Transformed PatternStates for audience " + audienceId + "\n\t" + audieceState + "\n\t" + json ); 
			}
			// The JSON follows the version byte directly, with no length prefix. The reader takes
			// all remaining bytes as the text.
			byte[] rawData = json.getBytes(ENCODING);
			writer.write( rawData );
			return out.toByteArray();
		} catch(JSONException e ) {
			throw new IOException( "Error while serializing states of audience ID "  + audienceId, e );
		} finally {
			writer.close();
			out.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Map<Long, PatternState> parseJSON( IAudienceID audienceId, String jsonStr, IEventPatternStateDataParserNotification notification ) throws JSONException {
		Map<Long, PatternState> stateMap = new HashMap<Long, PatternState>();
		JSONObject json = new JSONObject(jsonStr);
		// A document without "ps" yields an empty map rather than an error.
		if( json.containsKey( patternsFlag ) ) {
			JSONArray jsonStates = json.getJSONArray(patternsFlag);
			int numberOfPatterns = jsonStates.length();
			for( int idxPattern = 0; idxPattern < numberOfPatterns; idxPattern++ ) {
				JSONObject jsonPattern = jsonStates.getJSONObject(idxPattern);
				// Status is stored as a JSON number and narrowed to a byte before the lookup.
				EventPatternStatus status = EventPatternStatus.getStatus((byte)jsonPattern.getShort(statusFlag));
				long patternId = jsonPattern.getLong( patternFlag );
				long updateTime = jsonPattern.getLong(updateTimeFlag);
				// -1 stands for "no reset time". This matches getJSON, which omits "rt" when the
				// value is -1.
				long resetTime = -1;
				long activatedTime = jsonPattern.getLong(activatedTimeFlag);
				short[] eventCounters = null;
				byte numberOfEvents = 0;
				if(jsonPattern.containsKey(resetTimeFlag)) {
					resetTime = jsonPattern.getLong(resetTimeFlag);
				}
				// Without "c" the pattern gets null counters and a count of zero.
				if( jsonPattern.containsKey(counterFlag) ) {
					JSONArray jsonCounters = jsonPattern.getJSONArray(counterFlag);
					numberOfEvents = (byte) jsonCounters.length();
					eventCounters = new short[numberOfEvents];
					for (int idxEvt = 0; idxEvt < numberOfEvents; idxEvt++){
						short counter = jsonCounters.getShort( idxEvt );
						eventCounters[idxEvt] = counter;
					}
				}
				Map<String, Object> attrArray = null;
				if( jsonPattern.containsKey( attributesFlag ) ) {
					Set<Map.Entry<String, Object>> jsonAttributes = jsonPattern.getJSONObject(attributesFlag).entrySet();
					int numberOfAttributes = jsonAttributes.size();
					attrArray = new HashMap<String, Object>( numberOfAttributes );
					for( Map.Entry<String, Object> e : jsonAttributes ) {
						String attrName = e.getKey();
						Object attrValue = e.getValue();
						// Only a string starting with the date prefix is converted, and the rest
						// of it is parsed with Long.valueOf. If that fails the string is kept as
						// is. Any string attribute made of the prefix plus a valid long therefore
						// comes back as a Date.
						if( attrValue instanceof String ) {
							String attrValueStr = (String)attrValue;
							if( attrValueStr.startsWith( attributesDateTimeValueFlag ) ) {
								try {
									Date dt = new Date(Long.valueOf(attrValueStr.substring(attributesDateTimeValueFlag.length())));
									attrValue = dt;
								}catch( NumberFormatException e1 ) {
									// not a date, keep the original string value
								}
							}
						}
						attrArray.put(attrName, attrValue);
					}
				}
				// A pattern the notification takes (returns true) is not added to the map.
				if (notification != null && notification.consume(audienceId, patternId, status, updateTime, activatedTime, numberOfEvents, eventCounters, attrArray))
					//Don't create the pattern state because the notification cared about it
					continue;
				PatternState state = new PatternState(status, updateTime, resetTime, activatedTime, eventCounters, attrArray );
				stateMap.put(patternId, state);
			}
		}
		return stateMap;
	}

	private static String getJSON( PatternStatesForAudience state, boolean ordered ) throws JSONException {
		// When ordered is set, OrderedJSONObject is used together with the TreeMap copies below,
		// so the written order follows ascending pattern IDs and attribute names.
		JSONObject json = ordered ? new OrderedJSONObject() : new JSONObject();
		JSONArray jsonStates = new  JSONArray();
		Map<Long, PatternState> stateMap = ordered ? new TreeMap<Long, PatternState>(state.getAllPatternStates()) : state.getAllPatternStates();
		for (Map.Entry<Long, PatternState> e : stateMap.entrySet()) {
			Long patternId = e.getKey();
			PatternState pState = e.getValue();
			EventPatternStatus status = pState.getCurrentStatus();
			long updateTime = pState.getLastUpdateTime();
			long resetTime = pState.getLastResetTime();
			long activationTime = pState.getActivationTime();
			short[] counters = pState.getCurrentEventCounters();
			Map<String, Object> attributeMap = ordered ? new TreeMap<String, Object>( pState.getAttributes() ) : pState.getAttributes();
			JSONObject jsonPState = ordered ? new OrderedJSONObject() : new JSONObject();
			jsonPState.put( patternFlag, patternId );
			// A null status is written as 0 here, not as Byte.MIN_VALUE as in the binary layouts.
			jsonPState.put( statusFlag, status == null ? (short)0 : (short)status.getNumericValue() );
			jsonPState.put( updateTimeFlag, updateTime );
			// "rt" is left out for -1, and the reader restores -1 when the key is absent.
			if( resetTime != -1 )
				jsonPState.put( resetTimeFlag, resetTime );
			jsonPState.put( activatedTimeFlag, activationTime );
			// Null counters leave out "c", which the reader turns back into null counters. An
			// empty array is written as "c":[] and read back as a zero-length array.
			if( counters != null ) {
				JSONArray jsonCounters = new JSONArray(counters.length);
				for( short c : counters ) {
					jsonCounters.add(c);
				}
				jsonPState.put(counterFlag, jsonCounters);
			}
			if( attributeMap != null ) {
				JSONObject jsonAttributes = ordered ? new OrderedJSONObject() : new JSONObject();
				for( Map.Entry<String, Object> eAttr : attributeMap.entrySet() ) {
					String attrName = eAttr.getKey();
					Object attrValue= eAttr.getValue();
					// Dates are written as the prefix followed by the epoch milliseconds: a Date
					// whose getTime() is 1000 becomes "{jdt}1000", and parseJSON turns it back
					// into new Date(1000). Other values are put into the JSON object unchanged.
					if( attrValue instanceof Date ) {
						attrValue = attributesDateTimeValueFlag + ((Date)attrValue).getTime();
					}
					jsonAttributes.put(attrName, attrValue);
				}
				jsonPState.put(attributesFlag, jsonAttributes);
			}
			jsonStates.add(jsonPState);
		}
		json.put(patternsFlag, jsonStates);
		return json.toString();
	}

}
