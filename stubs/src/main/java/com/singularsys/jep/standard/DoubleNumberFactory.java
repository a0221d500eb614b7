// Stand-in for the third-party expression-parser library (no registry serves it): turns number literals into Doubles.
package com.singularsys.jep.standard;

import com.singularsys.jep.ParseException;

public class DoubleNumberFactory {
    public Object createNumber(String text) throws ParseException {
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid number \"" + text + "\"", e);
        }
    }
}
