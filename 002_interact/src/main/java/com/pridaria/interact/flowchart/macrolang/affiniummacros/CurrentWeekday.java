package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import java.util.Calendar;

/**
 * Macro class for CurrentWeekday.  Returns the current day of the week,
 * shifted by -1 so that Sunday is 0.
 */
public class CurrentWeekday extends CurrentDateBaseMacro{

    private static final long serialVersionUID = 1L;

    public CurrentWeekday() {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; minus 1 gives 0 through 6.
        super("CurrentWeekday", -1, Calendar.DAY_OF_WEEK, -1);
    }
    
}
