package com.pridaria.interact.eventhandler.triggeredmessage.dispatchers;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.configuration.bean.TriggeredMessageBean;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.BaseInteractCallable;
import com.pridaria.interact.util.CircuitBreaker;
import com.pridaria.interact.util.InteractThread;
import com.pridaria.interact.util.MiscellaneousUtils;
import com.pridaria.interact.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Helper for creating batches of offers with different parameters. All offers
 * belonging to the same batch must be associated with the very same
 * {@link UUID}. Once all batches are formed, caller may call
 * {@link #dispatch(UUID, DispatcherContainer, String, String, Collection, NameValuePair[])}
 * with the batch id and no dispatcher or gateway name, which triggers
 * dispatching.
 */
public class DispatchingHelper {

	private static final InteractLogger _logger = InteractLogger.getLogger(DispatchingHelper.class);

	private static DispatchingHelper _instance;

	/**
	 * Initializes the single instance of this class
	 * 
	 * @param configBean
	 *            configuration bean
	 */
	public static synchronized void initialize(TriggeredMessageBean configBean) {
		if (_instance != null) {
			return;
		}
		_instance = new DispatchingHelper(configBean);
	}

	/**
	 * Retrieves the single instance of this class.
	 * 
	 * @return instance
	 */
	public static DispatchingHelper getInstance() {
		return _instance;
	}

	/**
	 * Basic container for keeping the channel and list of offers
	 */
	private static class OfferContainer {
		private final Map<String, Collection<Offer>> channelToOffersMap = new HashMap<String, Collection<Offer>>();

		public void addOffers(String channel, Collection<Offer> moreOffers) {
			Collection<Offer> offers = channelToOffersMap.get(channel);
			if (offers == null) {
				offers = new ArrayList<Offer>();
				channelToOffersMap.put(channel, offers);
			}
			offers.addAll(moreOffers);
		}
	}

	/**
	 * Keeps batch of offers associated with its parameters
	 * 
	 */
	private static class DeliveryBatch {
		private final long createTS = System.currentTimeMillis();
		private final Map<Pair<DispatcherContainer, String>, OfferContainer> waitingOffers = new HashMap<Pair<DispatcherContainer, String>, OfferContainer>();
		private final Map<String, NameValuePair> associatedParameters = new HashMap<String, NameValuePair>();

		/**
		 * Adds list of offer for combination of channel and name
		 */
		public void addBatch(DispatcherContainer dispatcher, String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] parameters) {
			if (offers != null && !offers.isEmpty()) {
				Pair<DispatcherContainer, String> key = new Pair<DispatcherContainer, String>(dispatcher, gatewayName);
				OfferContainer offersForGateway = waitingOffers.get(key);
				if (offersForGateway == null) {
					offersForGateway = new OfferContainer();
					waitingOffers.put(key, offersForGateway);
				}
				offersForGateway.addOffers(channel, offers);
			}

			if (parameters != null && parameters.length > 0) {
				for (NameValuePair nvp : parameters) {
					if (!associatedParameters.containsKey(nvp.getName())) {
						associatedParameters.put(nvp.getName(), nvp);
					}
				}
			}
		}
	}

	private CircuitBreaker executor;

	private DispatchCleaningWorker cleaner;

	private ConcurrentMap<UUID, DeliveryBatch> waitingBatches = new ConcurrentHashMap<UUID, DeliveryBatch>();

	/**
	 * Zero or negative thread settings are passed to the CircuitBreaker as they are; timeout and
	 * queue capacity fall back to 500 ms and 1000 when missing.
	 */
	private DispatchingHelper(TriggeredMessageBean configBean) {

		int dispatchingThreads = configBean.getNumberOfDispatchingThreads();
		Map<String, String> dispatchingConfig = configBean.getDispatchingConfiguration();
		int dispatchTimeOut = MiscellaneousUtils.getNonNegativeIntValueWithDefault(dispatchingConfig,
				"processTimeoutMillis", 500);
		int dispatchQueueSize = MiscellaneousUtils.getNonNegativeIntValueWithDefault(dispatchingConfig,
				"queueCapacity", 1000);

		executor = new CircuitBreaker(dispatchingThreads, dispatchingThreads, dispatchQueueSize, dispatchTimeOut);

		int dispatcherCleanupInSecs = configBean.getDispatcherCleanupInSecs();
		// A negative cleanup interval disables the cleaner, so abandoned batches stay in
		// waitingBatches until the caller closes them; zero still starts it.
		if (dispatcherCleanupInSecs >= 0) {
			int maxWaitForDispatchInSecs = configBean.getMaxWaitForDispatchInSecs();
			// A wait of zero or less falls back to 30 seconds. Both values are turned into
			// milliseconds, for example 30 gives 30000, despite the field names.
			if (maxWaitForDispatchInSecs <= 0) {
				maxWaitForDispatchInSecs = 30;
			}
			cleaner = new DispatchCleaningWorker(maxWaitForDispatchInSecs * 1000, dispatcherCleanupInSecs * 1000);
			cleaner.setName("DispatchingCleaner");
			cleaner.setDaemon(true);
			cleaner.start();
		}
	}

	/**
	 * Triggers dispatching of offers. If bactchId parameter is set, the offers
	 * are added to the batch with that id. The batch is dispatched when this
	 * method is called with the same batchId but without dispatcher or
	 * gateway name.
	 * 
	 * @param batchId
	 *            batch identifier
	 * @param dispatcher
	 *            dispatcher to use
	 * @param channel
	 *            channel of the offers
	 * @param gatewayName
	 *            gateway name of the offers
	 * @param offers
	 *            the offers that need to be added to the batch
	 * @param parameters
	 *            information of the associated parameters
	 * @return depending on the batchId and status of other offers
	 */
	public boolean dispatch(UUID batchId, DispatcherContainer dispatcher, String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] parameters) {
		if (batchId != null) {
			// A call with a batch id but no dispatcher or gateway closes the batch. Removing it
			// before dispatch lets only one caller, or the cleaner, send it. An unknown or
			// already-sent batch returns true.
			if (dispatcher == null || gatewayName == null) {
				DeliveryBatch batch = waitingBatches.remove(batchId);
				if (batch != null) {
					return dispatchBatch(batch);
				}
				return true;
			}
			// Concurrent callers with the same id share one batch. Appends are synchronized on the
			// batch because its maps are plain HashMaps.
			DeliveryBatch batch = MiscellaneousUtils.putAndGetFromConcurrentMap(waitingBatches, batchId, new DeliveryBatch());
			if (batch != null) {
				synchronized (batch) {
					if (waitingBatches.get(batchId) == batch) {
						batch.addBatch(dispatcher, channel, gatewayName, offers, parameters);
						return true;
					}
				}
			}
		}
		// This path runs without a batch id, or if no open batch could be obtained for it; the
		// offers then go straight out.
		return dispatchInternal(dispatcher, channel, gatewayName, offers, parameters);
	}

	private boolean dispatchBatch(DeliveryBatch batch) {
		// The result is true only when every dispatcher, gateway and channel group succeeds. An
		// empty batch returns true, and a failure does not stop later groups.
		boolean dispatched = true;
		if (batch != null) {
			synchronized (batch) {
				for (Map.Entry<Pair<DispatcherContainer, String>, OfferContainer> e : batch.waitingOffers.entrySet()) {
					DispatcherContainer dispatcher = e.getKey().getLeft();
					String gateway = e.getKey().getRight();
					OfferContainer oc = e.getValue();
					for (Map.Entry<String, Collection<Offer>> eOffer : oc.channelToOffersMap.entrySet()) {
						// For each name, the first parameter value added to the batch is sent with
						// every group.
						dispatched &= dispatchInternal(dispatcher, eOffer.getKey(), gateway, eOffer.getValue(), batch.associatedParameters.values().toArray(new NameValuePair[0]));
					}
				}
			}
		}
		return dispatched;
	}

	private boolean dispatchInternal(DispatcherContainer dispatcher, String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] parameters) {
		DispatchingWorker worker = new DispatchingWorker(dispatcher, channel, gatewayName, offers, parameters);
		// Blocks until the CircuitBreaker returns the worker's result; the first element is cast
		// to Boolean.
		Boolean dispatched = executor.submit(worker).get(0);
		return dispatched;
	}

	private class DispatchCleaningWorker extends InteractThread {

		private int maxWaitForDispatchInSecs;
		private int dispatcherCleanupInSecs;

		public DispatchCleaningWorker(int maxWaitForDispatchInSecs, int dispatcherCleanupInSecs) {
			this.maxWaitForDispatchInSecs = maxWaitForDispatchInSecs;
			this.dispatcherCleanupInSecs = dispatcherCleanupInSecs;
		}

		@Override
		public void run() {
			while (isActive()) {
				try {
					// The sleep gets a value in milliseconds. An interrupt only shortens the wait,
					// and the loop stops once isActive is false.
					Thread.sleep(dispatcherCleanupInSecs);
				} catch (InterruptedException e) {
				}
				// A batch older than the maximum wait is sent by the cleaner as if its close call
				// had arrived.
				long cutoff = System.currentTimeMillis() - maxWaitForDispatchInSecs;

				Iterator<Map.Entry<UUID, DeliveryBatch>> iter = waitingBatches.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<UUID, DeliveryBatch> e = iter.next();
					DeliveryBatch batch = e.getValue();
					if (batch == null) {
						iter.remove();
					}
					if (cutoff >= batch.createTS) {
						// The entry is removed before dispatch, so a later close call with the
						// same id finds nothing and returns true.
						iter.remove();
						dispatchBatch(batch);
					}
				}
			}
		}
	}

	private class DispatchingWorker extends BaseInteractCallable<Boolean> {

		private final DispatcherContainer dispatcher;

		private final String channel;
		private final String gatewayName;
		private final Collection<Offer> offers;
		private final NameValuePair[] profileData;

		public DispatchingWorker(DispatcherContainer dispatcher, String channel, String gatewayName, Collection<Offer> offers, NameValuePair[] parameters) {
			this.dispatcher = dispatcher;
			this.channel = channel;
			this.gatewayName = gatewayName;
			this.offers = offers;
			this.profileData = parameters;
		}

		@Override
		public Boolean call() throws Exception {
			if (_logger.isTraceEnabled()) {
				_logger.trace("Dispatching offers " + offers + " to gateway " + gatewayName);
			}

			boolean dispatched = dispatcher.dispatch(channel, gatewayName, offers, profileData);
			return dispatched;
		}
	}
}
