/*
 * Builds an admin view of one deployed interactive channel. getInteractiveChannel looks up that
 * channel's deployment cache by name and copies the channel's id, name and description into a new
 * channel object. It then attaches events and interaction points built by the two protected
 * helpers from the same cache. Failures are not thrown: an unknown name or any exception is
 * reported through the response's status and message instead.
 */
package com.pridaria.interact.admin;

import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.eventhandler.EventDefinition;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.DeploymentCacheManager;

import java.util.ArrayList;

public class InteractAdminServiceImpl implements InteractAdminService {

    private static InteractLogger logger = InteractLogger
            .getLogger(InteractAdminServiceImpl.class);

    public void InteractServiceImpl( )
    {
    }

    @Override
    public InteractiveChannelResponse getInteractiveChannel( String interactiveChannelName ) {
        InteractiveChannelResponseImpl response = new InteractiveChannelResponseImpl();

        try
        {
            // The cache manager is a shared singleton; a null result is handled below as an
            // unknown channel name.
            DeploymentCache deploymentCache = DeploymentCacheManager
                .getInstance().getDeploymentCache(interactiveChannelName);

            if (deploymentCache != null)
            {
                DepInteractChannel depIC = deploymentCache.getIC();
                InteractiveChannelImpl ic = new InteractiveChannelImpl(
                    depIC.getId(),
                    depIC.getName(),
                    depIC.getDescription() );

                // Events and interaction points come from the same cache instance, so both reflect
                // one deployment; flowcharts and strategies are not filled in here.
                ic.setEvents( getEvents( deploymentCache ) );
                ic.setInteractionPoints( getInteractionPoints( deploymentCache ) );

                response.setInteractiveChannel( ic );
            }
            else
            {
                // message code 3: no deployment cache for the interactive channel
        		String message = AdvisoryMessageCodesUtil.createMsg(
        				AdvisoryMessageCodes.INVALID_INTERACTIVE_CHANNEL,
        				"WebConnector",
        				interactiveChannelName);
            	logger.warn(message);
                response.setStatusCode(InteractiveChannelResponseImpl.STATUS_ERROR);
                response.setMessage(message);
            }
        }
        catch (Exception e)
        {
             // Any exception, including one from the helpers, becomes an error response whose
             // message is the exception class name, a colon and its message; the channel stays
             // unset because it is only attached as the last step of the try block.
             response.setStatusCode(InteractiveChannelResponseImpl.STATUS_ERROR);
             response.setMessage(e.getClass().getName() + ":" + e.getMessage());
        }
        return response;
    }

    /**
     * Wraps each user event from the cache in an EventImpl in the cache's iteration order; with no
     * events the result is an empty array, not null.
     */
    protected Event[] getEvents( DeploymentCache deploymentCache )
    {
        ArrayList<Event> result = new ArrayList<Event>();

        for( EventDefinition event : deploymentCache.getAllUserEvents() )
        {
            Event e = new EventImpl( event.getId(),
                event.getName(), event.getDescription() );

            result.add( e );
        }

        return result.toArray( new Event[] {} );
    }

    protected InteractionPoint[] getInteractionPoints( DeploymentCache deploymentCache )
    {
        ArrayList<InteractionPoint> result = new ArrayList<InteractionPoint>();

        // Order follows the iteration order of the cache's interaction point map.
        for( DepIntPoint ip : deploymentCache.getIPMap().values() )
        {
            InteractionPoint i = new InteractionPointImpl( ip.getId(),
                    ip.getName(), ip.getDescription() );

            // The default string is copied separately because the constructor takes only id, name
            // and description.
            i.setDefaultString( ip.getDefaultString() );

            result.add( i );
        }

        return result.toArray( new InteractionPoint[] {} );
    }
}
