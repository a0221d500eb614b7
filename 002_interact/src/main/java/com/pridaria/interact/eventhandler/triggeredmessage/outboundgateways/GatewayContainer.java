package com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.monitoring.GatewayStats;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.util.BaseInteractCallable;
import com.pridaria.interact.util.CircuitBreaker;
import com.pridaria.interact.util.InteractCallable;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.Pair;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Container to encapsulate a gateway.  Adds Circuit Breaker Functionality and 
 * functions to initialize a gateway, obtain its name, and shut it down.
 * 
 *
 */
public final class GatewayContainer {
	private static final InteractLogger _logger = InteractLogger.getLogger(GatewayContainer.class);

	private static final String VALIDATION_TIMEOUT = "validationTimeoutMillis";
	private static final String DELIVERY_TIMEOUT   = "deliveryTimeoutMillis";

	private final IGateway gateway;
	private CircuitBreaker validator;
	private CircuitBreaker sender;
	protected GatewayStats mbean;
	
	public GatewayContainer(IGateway gateway, Map<String, String> parameters, GatewayStats mbean) {
		this.gateway = gateway;
		this.mbean = mbean;
		
		// Each breaker gets a copy of the parameters with its own processTimeoutMillis, so the
		// caller's map is not modified and the two timeouts stay independent.
		Map<java.lang.String, java.lang.String> validationParams = new HashMap<String, String>(parameters);
		// Validation defaults to 500 ms and delivery to 1000 ms when the parameter is absent.
		int validationTimeout = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, VALIDATION_TIMEOUT, 500);
		validationParams.put("processTimeoutMillis", Integer.toString(validationTimeout));
		validator = new CircuitBreaker(validationParams);
		
		Map<java.lang.String, java.lang.String> deliveryParams = new HashMap<String, String>(parameters);
		int deliveryTimeout   = MiscellaneousUtils.getNonNegativeIntValueWithDefault(parameters, DELIVERY_TIMEOUT, 1000);
		deliveryParams.put("processTimeoutMillis", Integer.toString(deliveryTimeout));
		sender = new CircuitBreaker(deliveryParams);
	}

	public void shutdown() throws CalloutException {
		// Breakers are shut down before the gateway so no new work reaches a closed gateway.
		if (validator != null) validator.shutdown();
		if (sender    != null) sender.shutdown();
		if (gateway   != null) gateway.shutdown(Collections.EMPTY_MAP);
	}

	public void setMBean(GatewayStats mbean) {
		this.mbean = mbean;
	}

	/**
	 * Wrapper method to validate offers for delivery using this IGateway and the Circuit Breaker. 
	 * 
	 * @param sessionData IInteractSessionData This allows access to all the session data information available while executing the gateway implementation.
	 * @param offersForDelivery Collection<Offer>Offers to be delivered to the implementation.
	 * @param parameterMap Map populated by the implementation to indicate information about the offer delivery like offer attributes that need to be persisted, etc. 
	 * @param channel String representing the channel to which the offers are eligible for delivery.
	 * @return Collection<Offer> Offers that can be delivered to the contact by the gateway, or null if validation did not succeed.
	 */
	public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> offersForDelivery, Map<String, Object> parameterMap, String channel) {
		GatewayValidatorWorker validationWorker = new GatewayValidatorWorker(sessionData, offersForDelivery, channel);
		
		// Takes the first result from the breaker; its value is used only when the worker reports
		// SUCCESS, so a timeout or open breaker yields null below.
		Pair<Collection<Offer>,Map<String,Object>> returnValue = validator.submit(validationWorker).get(0);
		InteractCallable.Status validationStatus = validationWorker.getStatus();
		
		if (validationStatus == InteractCallable.Status.SUCCESS) {
			Collection<Offer> offersEligibleForDelivery = returnValue.getLeft();
			Map<java.lang.String, java.lang.Object> paramMap = returnValue.getRight();
			if(_logger.isTraceEnabled())
			{
				_logger.trace("Required parameters by channel "+channel+": "+paramMap);
			}
			// Gateway-reported parameters are merged into the caller's map only when both maps
			// exist and something was reported.
			if(parameterMap != null && paramMap != null && !paramMap.isEmpty())
			{
				parameterMap.putAll(paramMap);
			}
			return offersEligibleForDelivery;
		}
	
		// Null signals validation failure, distinct from an empty collection meaning no offers are
		// eligible.
		return null;
	}

	/**
	 * Wrapper method to deliver offers using this gateway implementation and circuit breaker to the channel.
	 * 
	 * @param offers Collection<Offer> offers to be delivered using the gateway implementation.
	 * @param parameters NameValuePair array consisting of parameter values populated by the gateway implementation to the deployment.
	 * @param channel String representing the channel to which the offers are eligible for delivery.
	 */
	public void deliver(Collection<Offer> offers, NameValuePair[] parameters, String channel) {
		GatewayDeliveryWorker deliveryWorker = new GatewayDeliveryWorker(offers, parameters, channel);
		// Delivery outcome, including timeouts, is not reported to the caller.
		sender.submit(deliveryWorker); // the return value is not used
	}

	/**
	 * Class that fires the validate call so that breaker control logic can be
	 * invoked.
	 * 
	 *
	 */
	private class GatewayValidatorWorker extends BaseInteractCallable<Pair<Collection<Offer>, Map<String, Object>>> {
		/**
		 * Offers to be delivered to the implementation.
		 */
		private final Collection<Offer> offers;
		/**
		 * All the session data information available.
		 */
		private final IInteractSessionData sessionData;
		
		/**
		 * Channel for triggered message 
		 */
		private final String channel;
		
		/**
		 * Constructor for a validator worker object.
		 * 
		 * @param sessionData IInteractSessionData object for accessing all data information available.
		 * @param offers Collection<Offer> to be delivered to the implementation.
		 * @param channel String channel to deliver to
		 */
		public GatewayValidatorWorker(IInteractSessionData sessionData, Collection<Offer> offers, String channel) {
			this.offers = offers;
			this.sessionData = sessionData;
			this.channel = channel;
		}
		
		@Override
		public Pair<Collection<Offer>, Map<String, Object>> call() throws Exception {
			
			// Counts the request before the call, so failed validations are counted as requests
			// but not as validated.
			mbean.validationRequest();
			
			long ts = System.currentTimeMillis();

			if (_logger.isTraceEnabled())
				_logger.trace("Validating offer " + offers + " using gateway " + gateway.getName());

			// Case-insensitive keys let gateways report parameter names in any case and still
			// match.
			Map<String, Object> parametersForDelivery = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			Collection<Offer> offersToDeliver = gateway.validate(sessionData, offers, parametersForDelivery, channel);

			
			// Reached only when validate returns normally, so the elapsed time from ts covers
			// successful calls only.
			mbean.messageValidated(ts);

			if (_logger.isTraceEnabled())
				_logger.trace("Valid offers " + offersToDeliver + " with profile attributes " + parametersForDelivery + " using gateway " + gateway.getName());

			return new Pair<Collection<Offer>, Map<String, Object>>(offersToDeliver, parametersForDelivery);
		}
	}

	/**
	 * Class that fires the deliver call so that breaker control logic can be
	 * invoked.
	 * 
	 *
	 */
	private class GatewayDeliveryWorker extends BaseInteractCallable<Void> {
		/**
		 * Offers to be delivered by the implementation.
		 */
		private Collection<Offer> offers;
		
		/**
		 * parameters that are read from the triggered message and are provided to implementation. key is parameter DET name and value is parameter DET value.
		 */
		private NameValuePair[] parameters;
		
		/**
		 * Channelout specified in the triggered message tha specifies where the message needs to be sent.
		 */
		private final String channel;

		public GatewayDeliveryWorker(Collection<Offer> offers, NameValuePair[] parameters, String channel) {
			this.offers = offers;
			this.parameters = parameters;
			this.channel=channel;
		}

		@Override
		public Void call() throws Exception {
			// Counts the request before delivery; messageDelivered runs only if deliver does not
			// throw.
			mbean.deliveryRequest();

			long ts = System.currentTimeMillis();
			if (_logger.isTraceEnabled()) {
				_logger.trace("Sending offers " + offers + " with parameters " + (parameters == null ? "<null>" : Arrays.asList(parameters)) + " using gateway " + gateway.getName());
			}

			gateway.deliver(offers, parameters, channel);

			mbean.messageDelivered(ts);
			return null;
		}
	}

	/**
	 * Get the name of this gateway.
	 * 
	 * @return String the name of this gateway
	 */
	public String getName() {
		return gateway.getName();
	}

	/**
	 * Method to initialize class implementation initializes all the helper and
	 * external objects, using the provided parameters.
	 * 
	 * @param parameters
	 *            Map<String, String> containing initialization parameters
	 */
	public void initialize(Map<String, String> parameters) throws CalloutException {
		gateway.initialize(parameters);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Equality and hash depend only on the wrapped gateway; breakers and stats are ignored, so
		// two containers around the same gateway are equal.
		result = prime * result + ((gateway == null) ? 0 : gateway.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GatewayContainer other = (GatewayContainer) obj;
		if (gateway == null) {
			if (other.gateway != null)
				return false;
		} else if (!gateway.equals(other.gateway))
			return false;
		return true;
	}
	
}
