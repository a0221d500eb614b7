/*
 * Builds one Ignite node from a parameter map and exposes the Interact session and pattern-state
 * caches on it. initialize must run first: it sets up optional disk storage, then for the
 * Distributed type a TCP discovery SPI from a list of host:port entries, starts and activates the
 * node, subscribes a local event listener, and finally creates each requested main cache and its
 * companion lock cache. getOrCreateCache wraps every Ignite cache in an InteractIgniteCache inside
 * an InteractCache. The getters and createLockManager read the four cache fields that initialize
 * fills, and a field stays null when its cache name was not requested.
 */
package com.pridaria.interact.cache.ignite;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.cache.BaseCacheManager;
import com.pridaria.interact.cache.IInteractCache;
import com.pridaria.interact.cache.InteractCache;
import com.pridaria.interact.cache.InteractCacheException;
import com.pridaria.interact.cache.loaderwriter.IInteractCacheLoaderWriter;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.CacheConfigurationBean;
import com.pridaria.interact.configuration.bean.CacheLoaderWriterBean;
import com.pridaria.interact.eventhandler.eventpatterns.state.PatternStatesForAudience;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.util.LockHolder;
import com.pridaria.interact.util.LockManager;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.AccessedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.eviction.EvictionPolicy;
import org.apache.ignite.cache.eviction.lru.LruEvictionPolicy;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.TcpDiscoveryIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.multicast.TcpDiscoveryMulticastIpFinder;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * Ignite implementation for cache manager
 */
public class InteractIgniteCacheManager extends BaseCacheManager {
	
	private static final String DISCOVERY_IP_ADDRESSES = "discoveryIPAddresses";
	private static final String LOCAL_PORT = "localPort";
	private static final String NUMBER_OF_BACKUPS = "numberOfBackups";

	/**
	 * Only the value Yes, in any letter case, turns disk storage on; any other value or no value
	 * leaves it off.
	 */
	private static final String OVERFLOW_TO_DISK = "overflowToDisk";
	
	private static final String NETWORK_TIMEOUT = "networkTimeOutInMSec";
	private static final String SOCKET_TIMEOUT = "socketTimeOutInMSec";
	private static final String ACK_TIMEOUT = "ackTimeOutInMSec";
	private static final String JOIN_TIMEOUT = "joinTimeOutInMSec";
	
	/**  Logger. */
	private static InteractLogger _logger = InteractLogger.getLogger(InteractIgniteCacheManager.class);

	/**
	 * Started by initialize; every cache below is created through this node.
	 */
	private Ignite ignite;
	/**
	 * Main caches and their lock caches; each stays null until initialize creates it for a name in
	 * cacheNames.
	 */
	private InteractCache<String, InteractSession> sessionCache;
	private InteractCache<String, LockHolder> sessionLockCache;
	private InteractCache<IAudienceID, PatternStatesForAudience> patternStateCache;
	private InteractCache<IAudienceID, LockHolder> patternLockCache;
	
	/**
	 * Order matters: disk storage and discovery must be in igniteCfg before Ignition.start, and
	 * caches are created only after the cluster is active. A missing or unknown cacheType makes
	 * valueOf throw an unchecked exception, and a missing or non-numeric numberOfBackups makes
	 * parseInt throw NumberFormatException.
	 */
	@Override
	public void initialize(List<String> cacheNames, Map<String,String> parameters) throws InteractCacheException {
		IgniteConfiguration igniteCfg = new IgniteConfiguration();
		configureDiskStore(igniteCfg, parameters);

		IInteractCache.CacheType cacheType = IInteractCache.CacheType.valueOf(parameters.get("cacheType"));

		if (cacheType == IInteractCache.CacheType.Distributed) {
			// The interact.ignitePort system property takes precedence; the port is used only with
			// static discovery below.
			Integer localPort = Integer.getInteger("interact.ignitePort");

			// fall back to the configured local port when no system property is set
			if(localPort == null)
				localPort = MiscellaneousUtils.getIntergerValueWithDefault(parameters, LOCAL_PORT, null);
			
			TcpDiscoverySpi discovery = new TcpDiscoverySpi();
			
			String discoveryAddressesParam = parameters.get(DISCOVERY_IP_ADDRESSES);

			// A null, empty or whitespace-only list fails at once.
			if(StringUtils.isBlank(discoveryAddressesParam)) {
				throw new InteractCacheException("Invalid value for parameter " + DISCOVERY_IP_ADDRESSES);
			}
			
			// if multicast IP is given it should be a single address; the following code will pick up 
			// multicast addresses from the list but any other addresses in the list will be ignored 
			// and only the first multicast address will get configured
			
			List<InetSocketAddress> discoveryAddresses = new ArrayList<>();
			
			TcpDiscoveryIpFinder finder = null;
			for(String address: discoveryAddressesParam.split(",")) {
				address = address.trim();
				try {
					int sepIdx = address.indexOf(":");
					String ip = address.substring(0, sepIdx);
					int port = Integer.parseInt(address.substring(sepIdx + 1));
					
					InetAddress netAdd = InetAddress.getByName(ip);
					
					if(netAdd.isMulticastAddress()) {
						finder = new TcpDiscoveryMulticastIpFinder();
						
						((TcpDiscoveryMulticastIpFinder)finder).setMulticastGroup(ip);
						((TcpDiscoveryMulticastIpFinder)finder).setMulticastPort(port);
						
						_logger.info("Discovery using multicast on " + address);
						
						break;
					} else {
						InetSocketAddress socketAdd = new InetSocketAddress(ip, port);
						discoveryAddresses.add(socketAdd);
					}

				} catch(Exception e) {
					_logger.error("Invalid IP address: " + address, e);
				}
			}
			
			// If every entry failed to parse, no static finder is built and an error is raised here.
			if(finder == null) {
				if(discoveryAddresses.isEmpty()) {
					throw new InteractCacheException("Invalid value for parameter " + DISCOVERY_IP_ADDRESSES);
				}
				// Reached only when no multicast entry was found.
				finder = new TcpDiscoveryVmIpFinder();
				((TcpDiscoveryVmIpFinder)finder).registerAddresses(discoveryAddresses);
				_logger.info("Discovery using static IP addresses " + discoveryAddresses);
				
				// with static IP addresses, make Ignite listen on the supplied local port
				
				if(localPort != null) {
					// The local port is applied only with the static finder; with multicast it is
					// ignored.
					discovery.setLocalPort(localPort);
					if(_logger.isDebugEnabled())
						_logger.debug("Bind to local port " + localPort);
				}
			}
			
		
			discovery.setIpFinder(finder);
						
			// Without a value the defaults are 2000 ms for ack and socket, 5000 ms for network and
			// 10000 ms for join.
			discovery.setAckTimeout(MiscellaneousUtils.getIntergerValueWithDefault(parameters, ACK_TIMEOUT, 2000).intValue());
			discovery.setSocketTimeout(MiscellaneousUtils.getIntergerValueWithDefault(parameters, SOCKET_TIMEOUT, 2000).intValue());
			discovery.setNetworkTimeout(MiscellaneousUtils.getIntergerValueWithDefault(parameters, NETWORK_TIMEOUT, 5000).intValue());
			discovery.setJoinTimeout(MiscellaneousUtils.getIntergerValueWithDefault(parameters, JOIN_TIMEOUT, 10000).intValue());
			
			// For any other cache type no discovery SPI is set, so the node keeps Ignite's default
			// discovery settings.
			igniteCfg.setDiscoverySpi(discovery);				
		}
		
		int numberOfBackups = Integer.parseInt(parameters.get(NUMBER_OF_BACKUPS));
		
		// Ignite records only the event types named in includeEventTypes; the same array goes to
		// localListen, so the listener receives exactly these types.
		int[] listendEvents = new int[] {
				EventType.EVT_CACHE_ENTRY_EVICTED,
				EventType.EVT_CACHE_ENTRY_CREATED,
				EventType.EVT_CACHE_ENTRY_DESTROYED,
				EventType.EVT_CACHE_OBJECT_READ,
				EventType.EVT_CACHE_OBJECT_LOCKED,
				EventType.EVT_CACHE_OBJECT_UNLOCKED,
				EventType.EVT_CACHE_OBJECT_EXPIRED,
				EventType.EVT_CACHE_OBJECT_PUT
		};

		igniteCfg.setIncludeEventTypes(listendEvents);
		
		// Activation follows start because Ignite rejects cache operations on an inactive cluster.
		ignite = Ignition.start(igniteCfg);
		// activate the cluster
		ignite.cluster().active(true);

		
		if(_logger.isDebugEnabled()) {
			_logger.debug("Listening to events:\n\t" +
				"EVT_CACHE_ENTRY_EVICTED=" + EventType.EVT_CACHE_ENTRY_EVICTED + "\n\t" +
				"EVT_CACHE_ENTRY_CREATED=" + EventType.EVT_CACHE_ENTRY_CREATED + "\n\t" +
				"EVT_CACHE_ENTRY_DESTROYED=" + EventType.EVT_CACHE_ENTRY_DESTROYED + "\n\t" +
				"EVT_CACHE_OBJECT_READ=" + EventType.EVT_CACHE_OBJECT_READ + "\n\t" +
				"EVT_CACHE_OBJECT_LOCKED=" + EventType.EVT_CACHE_OBJECT_LOCKED + "\n\t" +
				"EVT_CACHE_OBJECT_UNLOCKED=" + EventType.EVT_CACHE_OBJECT_UNLOCKED + "\n\t" +
				"EVT_CACHE_OBJECT_EXPIRED=" + EventType.EVT_CACHE_OBJECT_EXPIRED + "\n\t" +
				"EVT_CACHE_OBJECT_PUT=" + EventType.EVT_CACHE_OBJECT_PUT 
			);
		}

		// localListen registers the listener on this node only, so it sees the events this node
		// records.
		ignite.events().localListen(new IgniteCacheEventListener(), listendEvents);
		
		try {
			// Each main cache is registered before its lock cache is created; lock caches always
			// get zero backups, whatever numberOfBackups says.
			if (cacheNames.contains("InteractCache")) {
				if(_logger.isDebugEnabled())
					_logger.debug("Initializeing IgniteCacheManager for  " + "InteractCache");
	
				CacheConfigurationBean sessionCacheConfig = ConfigurationManager
						.getInstance().getCacheConfigurationBean(
								"InteractCache");
	
				sessionCache = getOrCreateCache(sessionCacheConfig,
						"InteractCache", String.class,
						InteractSession.class, cacheType, numberOfBackups);
	
				registerCache(sessionCache);
	
				// Lock settings come from the lock cache's own configuration or defaults, with the
				// manager name copied from the main cache.
				CacheConfigurationBean sessionLockConfig = getLockCacheSettings(
						sessionCacheConfig,
						"InteractLockCache");
	
				sessionLockCache = getOrCreateCache(sessionLockConfig,
						"InteractLockCache",
						String.class, LockHolder.class, cacheType, 0);
	
				registerCache(sessionLockCache);
	
			}
	
			if (cacheNames.contains("PatternStateCache")) {
				if(_logger.isDebugEnabled())
					_logger.debug("Initializeing IgniteCacheManager for  " + "PatternStateCache");
	
				CacheConfigurationBean patternCacheConfig = ConfigurationManager
						.getInstance().getCacheConfigurationBean(
								"PatternStateCache");
	
				patternStateCache = getOrCreateCache(patternCacheConfig,
						"PatternStateCache",
						IAudienceID.class, PatternStatesForAudience.class,
						cacheType, numberOfBackups);
	
				registerCache(patternStateCache);
	
				CacheConfigurationBean patternLockConfig = getLockCacheSettings(
						patternCacheConfig,
						"PatternStateLockCache");
	
				patternLockCache = getOrCreateCache(patternLockConfig,
						"PatternStateLockCache",
						IAudienceID.class, LockHolder.class, cacheType, 0);
	
				registerCache(patternLockCache);
			}
		} catch (SystemException | CalloutException ce) {
			throw new InteractCacheException(ce);
		}

	}

	/**
	 * Uses the named lock cache's bean if configured, else a fresh bean, then lets system
	 * properties override its size and timeout; a bean returned by ConfigurationManager is changed
	 * in place.
	 */
	private CacheConfigurationBean getLockCacheSettings(
			CacheConfigurationBean baseCacheConfig, 
			String lockCacheName) {
		CacheConfigurationBean lockCacheConfig = ConfigurationManager.getInstance().getCacheConfigurationBean(lockCacheName);
		if(lockCacheConfig == null)
			lockCacheConfig = new CacheConfigurationBean();

		lockCacheConfig.setMgrName(baseCacheConfig.getMgrName());

		// system properties override the configured settings
		int maxELements = Integer.getInteger(getClass().getName() + "." + lockCacheName + ".maxElements", lockCacheConfig.getMaxElements());
		// Non-positive results fall back, so a configured 0 with no property gives 1000, and a
		// timeout of 0 or -1 below gives 5 seconds.
		lockCacheConfig.setMaxElements(maxELements > 0 ? maxELements : 1000);
		
		int timeout = Integer.getInteger(getClass().getName() + "." + lockCacheName + ".timeoutInSecs", lockCacheConfig.getTimeoutInSecs());
		lockCacheConfig.setTimeoutInSecs(timeout > 0 ? timeout : 5);
		return lockCacheConfig;
	}


	/**
	 * Returns the absolute storage path, or null when overflow is off, and only in the first case
	 * is a DataStorageConfiguration set on the node configuration.
	 */
	private String configureDiskStore(IgniteConfiguration igniteConfiguration, Map<String, String> parameters) throws InteractCacheException {
		boolean overflowToDisk = "Yes".equalsIgnoreCase(parameters.get(OVERFLOW_TO_DISK));
		String diskStore = null;

		if (overflowToDisk) {
			File diskStoreFile = null;

			diskStore = overflowToDisk ? parameters.get("diskStore") : null;

			// if overflow is on and no disk store location provided a read-write temporary location will be used 
			if (diskStore == null) {
				diskStoreFile = createTempDir();
			} else {
				diskStoreFile = new File(diskStore);
			}
			
			// normalize the disk store location to an absolute path
			diskStore = diskStoreFile.getAbsolutePath();
			
			// Only the storage path is set; every other data storage setting keeps Ignite's
			// default.
			DataStorageConfiguration storeCfg = new DataStorageConfiguration();
			
			storeCfg.setStoragePath(diskStore);
			
			igniteConfiguration.setDataStorageConfiguration(storeCfg);
			
			_logger.info("The location for cache overflow is " + diskStore);
		}

		return diskStore;
	}
	
	/**
	 * Returns a new temporary folder that is empty.
	 * The folder will be read-write
	 */
	private static File createTempDir() {
		// Names are interact_cache followed by a non-negative decimal number, such as
		// interact_cache42. A name that already exists is skipped and a failed mkdir retries with
		// a new number, so the loop ends only with a directory it created itself.
		String tmpdir = System.getProperty("java.io.tmpdir");
		boolean success = false;
		SecureRandom randomGenerator = new SecureRandom();
		File createdDir = null;

		do {
			// generates a cryptographically secure random long value
			long randNum = randomGenerator.nextLong();
			// Math.abs(Long.MIN_VALUE) would stay negative
			if (randNum == Long.MIN_VALUE)
				randNum = 0L;
			else
				randNum = Math.abs(randNum);
			String name = "interact_cache" + (Long.toString(randNum));
			createdDir = new File(tmpdir, name);
			if (!createdDir.exists())
				success = createdDir.mkdir();
		} while (!success);

		return createdDir;
	}

	private <K extends Serializable, V extends Serializable> InteractCache<K, V> 
		getOrCreateCache(CacheConfigurationBean cacheBean, String cacheName, Class<K> keyClazz, Class<V> valueClazz, IInteractCache.CacheType type, int numberOfBackups) throws SystemException, CalloutException {
		
		// ignite.cache returns null when no cache of that name exists in the cluster; an existing
		// one, perhaps created by another node, is reused as is and the bean's size and timeout
		// are not applied.
		IgniteCache<K, V> cache = ignite.cache(cacheName);
		
		// Read before the null check because the loader-writer is attached to the wrapper whether
		// the cache was found or created.
		CacheLoaderWriterBean loaderWriterBean = cacheBean.getLoaderWriter();	
		
		if(cache == null) {	
			int maxElementsInMemory = cacheBean.getMaxElements();
			// Used as the idle expiry in createCacheConfiguration, not as a fixed lifetime.
			int timeToIdleAndLiveSecs = cacheBean.getTimeoutInSecs() ;
		
			if(_logger.isDebugEnabled())
				_logger.debug("Creating cache instance for " + cacheName + " with capacity="
						+ maxElementsInMemory + " and timeout=" + timeToIdleAndLiveSecs);

			CacheConfiguration<K, V> cacheCfg = createCacheConfiguration(cacheName, maxElementsInMemory, timeToIdleAndLiveSecs, type, numberOfBackups);
			
			cache = ignite.createCache(cacheCfg);
		}
		

		InteractCache<K, V> interactCache;
		
		if (loaderWriterBean != null) {
			
			if(_logger.isDebugEnabled())
				_logger.debug("Adding loader writer for " + cacheName);

			// Whenever a loader-writer bean exists, the writer is the shared pattern-state
			// singleton with the bean's delay and batch size; its first creation opens a database
			// connection, so SystemException can come from here.
			IInteractCacheLoaderWriter writer = PatternStateIgniteLoaderWriter.getInstance();
			
			interactCache = 
					new InteractCache<K, V>(
							new InteractIgniteCache<K, V>(
									ignite, 
									cache, 
									type, 
									writer, 
									loaderWriterBean.getMaxDelayInSecs(), 
									loaderWriterBean.getWriteBatchSize()
									));
		} else {
			// Without a loader-writer bean the wrapper gets no writer and zero delay and batch
			// size.
			interactCache = new InteractCache<K, V>(new InteractIgniteCache<K, V>(ignite, cache, type, null, 0, 0));
		}

		return interactCache;

	}

	/**
	 * Every type maps to a PARTITIONED cache, since Ignite 2.16 has no LOCAL mode; on a node alone
	 * in its cluster that holds every entry locally. Entries live on heap
	 * under an LRU cap of maxElementsInMemory, and timeToIdleSecs counts from the last access, so
	 * any read extends an entry's life.
	 */
	private <K, V> CacheConfiguration<K, V> createCacheConfiguration(String cacheName, int maxElementsInMemory, int timeToIdleSecs, IInteractCache.CacheType type, int numberOfBackups) {
		CacheConfiguration<K, V> cacheConfiguration = new CacheConfiguration<K, V>();
		
		cacheConfiguration.setName(cacheName);
		
		cacheConfiguration.setCacheMode(CacheMode.PARTITIONED);

		cacheConfiguration.setOnheapCacheEnabled(true);
		// With a cap of 1000, adding a 1001st entry pushes the least recently used one out of the
		// on-heap layer.
		EvictionPolicy<K, V> evictPlc = new LruEvictionPolicy<K, V>(maxElementsInMemory);
		
		cacheConfiguration.setEvictionPolicy(evictPlc);
		cacheConfiguration.setExpiryPolicyFactory(AccessedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, timeToIdleSecs)));
		
		// Eager TTL has expired entries removed in the background, not only when they are next
		// touched.
		cacheConfiguration.setEagerTtl(true);
		
		// A cache store, if one is set, receives entries in binary form.
		cacheConfiguration.setStoreKeepBinary(true);
		
		// With numberOfBackups 1 each partition keeps one extra copy on another node, and reads
		// may be served from that copy.
		cacheConfiguration.setBackups(numberOfBackups);
		cacheConfiguration.setReadFromBackup(true);
		
		return cacheConfiguration;
	}


	/**
	 * Null until initialize has created PatternStateCache; the same holds for the session getter
	 * below with InteractCache.
	 */
	@Override
	public InteractCache<IAudienceID, PatternStatesForAudience> getPatternStateCache() {
		return patternStateCache;
	}

	@Override
	public InteractCache<String, InteractSession> getSessionCache() {
		return sessionCache;
	}

	/**
	 * The lock cache passed on is whatever the matching field holds at call time; initialize fills
	 * each lock field just after registering its main cache.
	 */
	@Override
	protected LockManager<? extends Object> createLockManager(String cacheName) {
		// other caches get no lock manager
		if("InteractCache".equals(cacheName))
			return IgniteLockManager.createInstance("InteractCache", sessionLockCache);
		else if("PatternStateCache".equals(cacheName))
			return IgniteLockManager.createInstance("PatternStateCache", patternLockCache);

		return null;
	}

}
