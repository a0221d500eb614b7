package com.pridaria.interact.flowchart.macrolang.operators;

/**
 * IS operator: 1.0 when the value matches the criterion, else 0.0; never null.
 */
public class Is extends IsBase {
	
	private static final long serialVersionUID = 1205850799369163993L;

	public Is() {
		this("Is");
	}
	
	public Is(String macroName) {
		super(macroName);
	}
	
	@Override
	public Double performIsOperation(Object value, ComparisonConstants isCriterion) {
		Double result = 0.0;
		switch(isCriterion) {
			case TRUE:
				// Only numbers can be TRUE or FALSE; truth uses the truncated int, so 0.7 IS
				// FALSE.
				if (value != null && value instanceof Double && ((Double)value).intValue() != 0) {
					result = 1.0;
				}
				break;
			case FALSE:
				if (value != null && value instanceof Double && ((Double)value).intValue() == 0) {
					result = 1.0;
				}
				break;
			case NULL:
				if (value == null) {
					result = 1.0;
				}
				break;
			case UNKNOWN:
				// A present value, even null, is never UNKNOWN.
				result = 0.0;
				break;
				
			default:
		}
		return result;
	}
	
	@Override
	protected Double performIsOperation(ComparisonConstants isCriterion) {
		Double result = 0.0;
		if (isCriterion == ComparisonConstants.UNKNOWN) {
			result = 1.0;
		}
		return result;
	}
}
