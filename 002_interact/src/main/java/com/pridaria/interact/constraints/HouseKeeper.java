package com.pridaria.interact.constraints;

/**
 * Runnable with an empty run; the running house keeper is ConstraintManager.HouseKeeper.
 */
public class HouseKeeper implements Runnable {

	@Override
	public void run() {
		// nothing to do here; the house keeping runs in ConstraintManager.HouseKeeper
	}

}
