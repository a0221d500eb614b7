package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.io.Serializable;
import java.util.Date;

/**
 * The LTrim macro calls {@link String#replaceAll(String, String)} to trim 
 * beginning white space of a string.
 */
public class LTrim extends BaseMacro {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public LTrim() {
        super( "LTrim", 1 );
    }

    
    // *************************************************************************
    // **** Overridden Methods                                              ****
    // ************************************************************************* 
    
	/**
	 * Removes leading white space from a <code>String</code>. Date values are
	 * first converted to their date string; other types are rejected.
	 */
    protected Object evaluateSingleValue( Object value )
                                          throws EvaluationException {
        // Dates are converted to CampaignDate and then to their date string, so they are trimmed
        // as text.
        if ( value instanceof Date ) {
            value = new CampaignDate( (Date)value );
        }
        if ( value instanceof CampaignDate ) {
        	value = ((CampaignDate)value).toDateString();
        }
        
        if ( value instanceof String ) {
            // Replace the leading white space with an empty string.
            String text = (String) value;           
            // Only leading white space is removed; trailing white space is kept, e.g. "  a "
            // becomes "a ".
            return text.replaceAll("^\\s+", "");
        }

        Throwable t = 
        new ExprEvalException( InteractErrorCode.WRONG_ARG_TYPE_ERROR,
                                   new Serializable[]{ 1, macroName, "String" } );
        throw new EvaluationException( t );
    }


}
