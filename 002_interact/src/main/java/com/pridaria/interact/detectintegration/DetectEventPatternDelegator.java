/*
 * Holds one remote pattern's settings (duration, rolling-window flag and remote id) and forwards
 * status lookups to RemotePatternEvaluationUtils, but only after checking that the session is the
 * concrete InteractSession type.
 */
package com.pridaria.interact.detectintegration;

import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.eventhandler.eventpatterns.InteractEventPattern;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;

public class DetectEventPatternDelegator 
{
    /**
     * The three public fields are set once in the constructor and are not read anywhere in this
     * class.
     */
    public final long duration ;
    public final boolean rollingwindow  ;
    public final String remoteId ;
    private final InteractLogger logger = InteractLogger.getLogger(DetectEventPatternDelegator.class);

    public DetectEventPatternDelegator(long duration, boolean rollingwindow, String remoteId)
    {
        this.duration = duration ;
        this.rollingwindow = rollingwindow ;
        this.remoteId = remoteId ;

    }

    public  EventPatternStatus fetchCurrentStatus(InteractEventPattern evPattern,IInteractSession session)
    {
        // A null session, or any IInteractSession that is not an InteractSession, fails the
        // instanceof test, so the caller gets a null status rather than an exception and must
        // handle null.
        InteractSession interactsession = (session instanceof InteractSession) ? (InteractSession) session  : null ;
        if ( interactsession == null )
        {
            if ( logger.isDebugEnabled())
            {
                logger.debug("Internal error: did not receive valid interact session reference.") ;
            }
            return null ;
        }
        return RemotePatternEvaluationUtils.fetchCurrentStatus(evPattern, interactsession) ;
    }

}
