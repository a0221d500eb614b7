package com.pridaria.interact.runtime;

/**
 * The parameters that are used in context parameters in multiple places of code
 */
public enum ReservedParameters {

	UACIResponseTypeCode("string"),
	UACIContactStatusCode("string"),
	UACILogToLearning("string", "numeric"),
	UACIOfferTrackingCode("string"),
	UACIOfferTrackingCodeType("string", "numeric"),
	ResetEventPattern("string"),
	PatternToReset("string"),
	ResetOfferSuppression("string"),
	OfferToResetSuppression("string"),
	UACICustomLoggerTableName("string"),
	UACIExecuteFlowchartByName("string"),
	UACIOffersBySQLTemplate("string"),
	UACIQueryOffersBySQL("string", "numeric"),
	UACIGetProfileShowDimFields("string", "numeric"),
	UACIProfileFields("string"),
	UACIOfferFields("string"),
	UACIExcludeOfferFields("string"),
	UACIPurgePriorBlackListOnLoad("string"),
	UACIPurgePriorWhiteListOnLoad("string"),
	UACIMergePatternStates("string"),
	UACIResetMergedPatternStates("string"),
	UACISavePatternStates("string"),
	UACIShowPatternStates("string"),
	UACIOfferDedupeAttribute("string"),
	UACINoAttributeDedupeIfFewerOffer("string"),
	UACIIgnoreBlackList("string"),
	UACIIgnoreSuppressionRules("string");
	
	/**
	 * One or more allowed type names per parameter, compared case-insensitively. The first one
	 * listed comes first in the error text.
	 */
	private final String[] dataType;

	private ReservedParameters(String... dataType) {
		this.dataType = dataType;
	}

	/**
	 * Returns the internal array itself, so a caller that changes it changes the allowed types for
	 * every later check.
	 */
	public String[] getDataType() {
		return this.dataType;
	}

	/**
	 * Checks the type of a reserved parameter.
	 * @return an empty string if the name is not reserved or the type is allowed,
	 *         otherwise the allowed types separated by "/"
	 */
	public static String validateBuiltInParameters(String paramName, String paramType) {
		// The parameter name must match exactly, case included. An unknown name, like a valid
		// type, returns "".
		for(ReservedParameters reservedParameters : ReservedParameters.values()) {
			if(reservedParameters.name().equals(paramName)) {
				String expectedParamType = "";
				boolean valid = false;
				for(int i = 0; i < reservedParameters.getDataType().length; i++) {
					// Types are gathered only up to the matching one. On failure all of them are
					// listed. For example, UACILogToLearning with "date" returns "string/numeric".
					expectedParamType = expectedParamType + "/" + reservedParameters.getDataType()[i];
					if(reservedParameters.getDataType()[i].equalsIgnoreCase(paramType)) {
						valid = true;
						break;
					}
				}
				if(valid) {
					return "";
				} else {
					// Drops the leading "/" added before the first type.
					return expectedParamType.substring(1);
				}
			}
		}
		return "";
	}
}
