package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import java.util.Calendar;

/**
 * Returns the current month; the offset of 1 makes January 1.
 */
public class CurrentMonth extends CurrentDateBaseMacro{

    private static final long serialVersionUID = 1L;

    public CurrentMonth() {
        // Calendar.MONTH is zero based, so the offset of 1 gives 1 through 12.
        super("CurrentMonth", -1, Calendar.MONTH, 1);
    }
    
}
