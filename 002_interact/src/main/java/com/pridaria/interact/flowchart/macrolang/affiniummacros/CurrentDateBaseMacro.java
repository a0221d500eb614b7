package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.GlobalConstantMacro;
import com.pridaria.interact.flowchart.util.CampaignDateFormatMap;

import java.util.Calendar;
import java.util.Map;

/**
 * This class is a base class for macros returning a field of the current date.
 */
public class CurrentDateBaseMacro extends BaseMacro implements GlobalConstantMacro {
	private static final long serialVersionUID = 1L;
	/**
	 * This is the Calendar field constant passed to Calendar.get, such as Calendar.YEAR.
	 */
	private final int calendarType;
	
    private int offset;
	
	
	/**
	 * @param name - macro name
	 * @param numberOfParameters
	 * @param calType - calendar field to be used with Calendar.get, i.e. Calendar.YEAR
	 * @param offset - value added to the calendar field of the current date
	 */
	public CurrentDateBaseMacro(String name, int numberOfParameters, int calType, int offset) {
		super(name, numberOfParameters);
		calendarType = calType;
        // The offset is added to the raw field value, e.g. Calendar.MONTH is zero-based, so an
        // offset of 1 turns March (2) into 3.
        this.offset = offset;
	}
	
    public CurrentDateBaseMacro(String name, int numberOfParameters, int calType) {
        this(name, numberOfParameters, calType, 0);
    }
	
	/**
	 * Returns the global constants for this macro, i.e. the valid date formats.
	 * @return map of global contants
	 */
	@Override
	public Map<String, Object> getGlobalConstants() {
		return CampaignDateFormatMap.getGlobalConstants();
	}
	
    @Override
	protected Object evaluateSingleValue() throws EvaluationException {
    	// The Calendar uses the current time in the default time zone.
    	Calendar calendar = Calendar.getInstance();
    	int value = calendar.get(calendarType) + offset;
	    // The result is boxed as a Double because macro results are handled as numbers.
	    return new Double((double)(value));
	}

}
