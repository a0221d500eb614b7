package com.pridaria.interact.eventhandler.eventpatterns.state;

import static org.junit.Assert.assertArrayEquals;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;

import org.junit.Test;

/**
 * Counters of one visitor's pattern state: a persisted base and the unsaved increments on top of it.
 */
public class PatternStateTest {

	@Test
	public void resetOfTheDeltasKeepsThePersistedCounts() {
		PatternState state = new PatternState(EventPatternStatus.CONDITION_NOT_MET, 1L, -1L, -1L, new short[] { 3, 1 }, null);
		state.incrementEventCount(0);
		state.incrementEventCount(1);

		state.reset(false, true);

		assertArrayEquals(new short[] { 3, 1 }, state.getCurrentEventCounters());
	}
}
