package com.pridaria.interact.treatment.optimization;

import java.util.Map;
import java.util.Set;

/**
 * Interface to access the results of score override expression evaluation for the offer being logged.  Built-in learning handles this.
 *
 */
public interface IScoreOverride {
	// ----------------------------------------------------------------------------------------------
	// Constants - actual column names for use in SQLs
	// ----------------------------------------------------------------------------------------------

	// The final score for the offer after score override expression has been evaluated.
	public static final String SCORE_COLUMN = "SCORE";

	// This is basically the type of score override. If NULL then no score override, 0, 1 Global score overrides.
	// MUST match ZONE, PREDICATE and LIKELIHOODSCORE is set. For different scoring override types these are set
	public static final String OVERRIDE_TYPE_ID_COLUMN = "OVERRIDETYPEID";

	// The zone name when one is used in the exploratory score override.
	public static final String ZONE_COLUMN = "ZONE";

	// The predicate used in the exploratory score override
	public static final String PREDICATE_COLUMN = "PREDICATE";

	// The ML LikleyHood score, or the difference between the LikleyHood score and the score captured when the first exploratory score override is set up.
	public static final String LIKELIHOOD_SCORE_COLUMN = "LIKELIHOODSCORE";

	// The exploratory score, or the difference between the exploratory score and the score captured when the first exploratory score override is set up.
	public static final String ADJ_EXPLORE_SCORE_COLUMN = "ADJEXPLORESCORE";

	// An alphabetic code associated with an offer when it is presented (this is generated when the Offer is presented). This has the following tags appended in this order:-
	// a) Replacement offer at the end of the string (when offer substitution is used in the score override expression). e.g. "-R"
	// b) Suppression denotes that the Offer was suppressed to other Offer(s). e.g. "-S"
	// c) Default Offer is used for special cases when only shown to control groups or unregistered users. e.g. "-D"
	//
	// The width of this column depends on rdbms type.
	public static final String CELL_CODE_COLUMN = "CELLCODE";

	// What score override context was enabled for the offer. Possible values are
	// 10 - Interactive Channel
	// 20 - Interactive Cell
	// 30 - Offer Override
	// Null/NA - Not found
	public static final String ENABLE_STATE_ID_COLUMN = "ENABLESTATEID";


	// ----------------------------------------------------------------------------------------------
	// Column names used for retrieving values from internal map and calling #getValue() within the
	// score override expression. These columns are only retrieved when split run cell code is used.
	// ----------------------------------------------------------------------------------------------

	// Estimated Present Count column name in match history table.
	public static final String ESTIMATED_PRESENT_COUNT = "ESTPC";

	// MarketerScore column name in match history table.
	public static final String MARKETER_SCORE = "MarketerScore";

	// Final score column name in match history table.
	public static final String FINAL_SCORE_COLUMN			= "FINALSCORE";

	// Predicate score column name in match history table.
	public static final String PREDICATE_SCORE				= "PREDICATESCORE";

	// Suppress count column name in match history table.
	public static final String SUPPRESS_COUNT				= "SUPPRESSCOUNT";

	// Max score column name in match history table.
	public static final String MAX_SCORE					= "MAXSCORE";

	// ----------------------------------------------------------------------------------------------
	// Instance methods
	// ----------------------------------------------------------------------------------------------

	/**
	 * Method getParameterNames returns the set of column names for which the
	 * original values can be looked up using #getValue(column name) which is
	 * used in the  score override expression in Campaign. For example,
	 * OfferListLearningParameters.OVERRIDE_TYPE_ID_COLUMN_NAME can be looked up
	 * as follows : Object overrideTypeId =
	 * getValue(OfferListLearningParameters.OVERRIDE_TYPE_ID_COLUMN_NAME);
	 * 
	 * @return Set<String>
	 */
	public Set<String> getParameterNames();

	/**
	 * Method getValue returns the original value for a column present in
	 * OfferListLearningParameters.SCORE_OVERRIDE_COLUMNS. This value is passed
	 * to learning optimizer when tracking offer presentation, acceptance,
	 * contact and log other transactions.
	 * 
	 * @param columnName String
	 * @return Object
	 */
	public Object getValue(String columnName);

	/**
	 * @return The offer code of the offer being logged
	 */
	public IOfferCode getOfferCode();

	/**
	 * Method getScoreOverrideMap
	 * @return Map<String,Object>
	 */
	public Map<String, Object> getScoreOverrideMap();
}
