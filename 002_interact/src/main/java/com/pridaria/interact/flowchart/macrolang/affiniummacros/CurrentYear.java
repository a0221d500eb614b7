package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import java.util.Calendar;

/**
 * Sets the macroName to CurrentYear and returns the current year.
 */
public class CurrentYear extends CurrentDateBaseMacro{

    private static final long serialVersionUID = 1L;

    public CurrentYear() {
        // YEAR is the full year, so no offset is needed.
        super("CurrentYear", -1, Calendar.YEAR);
    }
    
    
}
