package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import java.util.Calendar;

/**
 * Macro class for CurrentDay.  Returns the current day of the month.
 */
public class CurrentDay extends CurrentDateBaseMacro{

    private static final long serialVersionUID = 1L;

    public CurrentDay() {
        // DAY_OF_MONTH already starts at 1, so no offset is needed.
        super("CurrentDay", -1, Calendar.DAY_OF_MONTH);
    }
    
}
