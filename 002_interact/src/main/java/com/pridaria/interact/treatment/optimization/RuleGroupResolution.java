package com.pridaria.interact.treatment.optimization;

/**
 * Ways to merge learning and non-learning treatments into one list; the values are plain ints, so
 * callers must pass one of the constants below.
 */
public interface RuleGroupResolution {

	// The most common case: treatments returned exactly as recommended by the learning component.
	public static final int TYPE_INTERMIX = 1;
	
	// Like TYPE_INTERMIX, except that the ordering is such that non-learning treatments are elevated above those 
	// based on actual learning recommendations. 
	// Ordering within the learning and non-learning groups is unaffected.
	public static final int TYPE_PRIORITIZE_NON_LEARNING = 2;
	
	// Like TYPE_INTERMIX, except that the ordering is such that learning treatments are elevated above 
	// non-learning ones. 
	// Ordering within the learning and non-learning groups is unaffected.
	public static final int TYPE_PRIORITIZE_LEARNING = 3;

	// Like TYPE_PRIORITIZE_NON_LEARNING, except that for a given offer, treatments are deduped, 
	// so that only the non-learning variant remains, if present.
	// All offers will be presented, except learning-only.
	public static final int TYPE_PRIORITIZE_NON_LEARNING_DEDUPE = 4;

	// Like TYPE_PRIORITIZE_LEARNING, except that for a given offer, treatments are deduped, 
	// so that only the learning variant remains, if present.
	// All offers will be presented, except non-learning-only.
	public static final int TYPE_PRIORITIZE_LEARNING_DEDUPE = 5;

}
