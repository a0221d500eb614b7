/*
 * Runtime learning modes, each carrying a fixed integer id that getById maps back to the constant.
 */
package com.pridaria.interact.treatment.optimization.v2;

public enum LearningMode 
{
	Undefined(0),
    Inherit(1),
    LearningOff(2),
    LearningOn(3);
	
	private final int id;
	
	/**
	 * Runtime learning mode column name in channel table
	 */
	public static final String CH_COLUMN_NAME = "RTLearningMode";

	private LearningMode(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}	
	
	
	public static LearningMode getById(int id) 
	{
		switch (id)
		{
		case 0:
			return Undefined;
		case 1:
			return Inherit;
		case 2:
			return LearningOff;
		case 3:
			return LearningOn;
		}
		// Any id outside 0 to 3 returns null rather than Undefined, so callers must check for
		// null.
		return null; 
	}
	
}
