/*
 * Declares the JAX-RS resource classes the REST application exposes. getClasses returns the v1
 * session, offer, event, profile, audience, deployment, event pattern and statistics services plus
 * the simulator service. It builds a fresh set on each call.
 */
package com.pridaria.interact.webservices;

import com.pridaria.interact.simulator.restservice.SimulatorService;
import com.pridaria.interact.webservices.rest.v1.InteractRTAudienceService;
import com.pridaria.interact.webservices.rest.v1.InteractRTDeploymentService;
import com.pridaria.interact.webservices.rest.v1.InteractRTEventPatternService;
import com.pridaria.interact.webservices.rest.v1.InteractRTEventService;
import com.pridaria.interact.webservices.rest.v1.InteractRTOfferService;
import com.pridaria.interact.webservices.rest.v1.InteractRTProfileService;
import com.pridaria.interact.webservices.rest.v1.InteractRTSessionService;
import com.pridaria.interact.webservices.rest.v1.InteractRTStatisticsService;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public class InteractRTApplication extends Application {

	@Override
	public Set<Class<?>> getClasses() {

		// A HashSet keeps no order, and adding the same class twice would leave a single entry.
		Set<Class<?>> classes = new HashSet<Class<?>>();

		classes.add( InteractRTSessionService.class);
		classes.add( InteractRTOfferService.class);
		classes.add( InteractRTEventService.class);
		classes.add( InteractRTProfileService.class);
		classes.add( InteractRTAudienceService.class);
		classes.add( InteractRTDeploymentService.class);
		classes.add( InteractRTEventPatternService.class);
		classes.add( InteractRTStatisticsService.class);
		classes.add( SimulatorService.class);

		return classes;
	}

}
