/*
 * Reads and writes one audience's event-pattern states in the version-1 binary layout: a version
 * byte, then one fixed-order record per pattern, with no reset time and no attributes.
 * createPatternStatesForAudience reads records until the buffer is used up. It offers each one to
 * the optional notification and keeps the rest by pattern ID. toByteArray writes the same fields
 * in the same order, so the two methods must change together.
 */
package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class EventPatternStateDataParserV1 implements IEventPatternStateDataParser {

	private static final byte VERSION = 1;

	@Override
	public PatternStatesForAudience createPatternStatesForAudience(IAudienceID audienceId, long updateTS, byte[] rawState,
			IEventPatternStateDataParserNotification notification) throws IOException {
		DataInputStream reader = new DataInputStream( new ByteArrayInputStream(rawState) );
		try {
			// A buffer whose first byte is not 1 is rejected before any record is read, and an
			// empty buffer makes readByte throw EOFException.
			byte version = reader.readByte();
			if( version != VERSION )
				throw new IOException( "Incompatible version: " + version );
			Map<Long, PatternState> stateMap = new HashMap<Long, PatternState>();
			// Records carry no count prefix, so the loop ends only when no bytes remain, and a
			// record cut short makes one of the reads throw EOFException. Example: one pattern
			// with two counters takes 8+1+8+8+1+2*2 = 30 bytes after the version byte.
			while( reader.available() > 0 ) {
				Long patternId = reader.readLong();
				EventPatternStatus status = EventPatternStatus.getStatus(reader.readByte());
				long lastUpdateTS = reader.readLong();
				long activationTS = reader.readLong();
				byte numberOfEvents = reader.readByte();
				short[] eventCounters = null;
				if (numberOfEvents > 0){
					eventCounters = new short[numberOfEvents];
					for (int idx = 0; idx < numberOfEvents; idx++){
						eventCounters[idx] = reader.readShort();
					}
				}
				// When the notification returns true the record is left out of the map. The V1
				// layout has no attributes, so null is passed.
				if (notification != null && notification.consume(audienceId, patternId, status, lastUpdateTS, activationTS, numberOfEvents, eventCounters, null))
					//Don't create the pattern state because the notification cared about it
					continue;
				// This layout stores no reset time, so -1 is used in its place.
				PatternState state = new PatternState(status, lastUpdateTS, -1, activationTS, eventCounters, null /*not implemented*/);
				stateMap.put(patternId, state);
			}
			PatternStatesForAudience audieceState = new PatternStatesForAudience(updateTS, stateMap);
			return audieceState;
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
			writer.writeByte( VERSION );		
			
			// With ordered set, the states are copied into a TreeMap so patterns are written by
			// ascending ID and equal state gives equal bytes.
			Map<Long, PatternState> stateMap = ordered ? new TreeMap<Long, PatternState>(audieceState.getAllPatternStates()) : audieceState.getAllPatternStates();
			if (stateMap != null && stateMap.size() > 0) {
				for (Map.Entry<Long, PatternState> e : stateMap.entrySet()) {
					writer.writeLong(e.getKey());
					PatternState state = e.getValue();
					// A missing status is written as Byte.MIN_VALUE. On reading, that byte goes to
					// EventPatternStatus.getStatus like any other.
					writer.writeByte(state.getCurrentStatus() == null ? Byte.MIN_VALUE : state.getCurrentStatus().getNumericValue());
					writer.writeLong(state.getLastUpdateTime());
					writer.writeLong(state.getActivationTime());
					short[] eventCounters = state.getCurrentEventCounters();
					// The count byte is written even when it is zero, because the reader reads it
					// in every record before any counters.
					byte numberOfEvents = (byte)(eventCounters == null ? 0 : eventCounters.length);
					writer.writeByte(numberOfEvents);
					if (numberOfEvents > 0){
						for (short count : eventCounters){
							writer.writeShort(count);
						}
					}
				}
			}
			return out.toByteArray();
		} finally {
			writer.close();
			out.close();
		}
	}

}
