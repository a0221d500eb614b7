package com.pridaria.interact.flowchart.macrolang.affiniummacros;

import com.singularsys.jep.EvaluationException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.ExprEvalException;
import com.pridaria.interact.flowchart.macrolang.BaseMacro;
import com.pridaria.interact.flowchart.macrolang.datatype.CampaignDate;

import java.io.Serializable;
import java.util.Date;

/**
 * The Lower macro calls {@link String#toLowerCase()} to convert a string to
 * all "lower case".
 */
public class Lower extends BaseMacro {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     */
    public Lower() {
        super( "Lower", 1 );
    }

    // *************************************************************************
    // **** Overridden Methods                                              ****
    // ************************************************************************* 
    
    /**
     * Converts a <code>String</code> to lower case. Date values are first
     * converted to their date string; other types are rejected.
     */    
    protected Object evaluateSingleValue( Object value )
                                          throws EvaluationException {
        // First convert any Date values to CampaignDate values.
        if ( value instanceof Date ) {
            // Dates are converted to CampaignDate and then to their date string, so they are
            // lowered as text.
            value = new CampaignDate( (Date)value );
        }
        if ( value instanceof CampaignDate ) {
        	value = ((CampaignDate)value).toDateString();
        }
        
        // Now convert the String to lower case.                               
        if ( value instanceof String ) {
            String text = (String) value;           
            // toLowerCase without an argument uses the JVM's default locale.
            return text.toLowerCase();
        }
                                    

        Throwable t = 
        new ExprEvalException( InteractErrorCode.WRONG_ARG_TYPE_ERROR,
                                   new Serializable[]{ 1, macroName, "String" } );
        throw new EvaluationException( t );
    }


}
