/*
 * Holds one interaction session's data as a set of root-node caches: one per profile data source,
 * plus one for session parameters set directly. The caches sit in a TreeMap ordered by descending
 * priority, so lookups see the parameter cache first. Readers such as getValue and findLoadedNode
 * walk the caches in that order under a read lock and return the first non-empty node, and they
 * can lazily load leaf nodes not yet loaded. Writers that replace caches or the profile table name
 * take the write lock. Values written through setValue, addData and addSessionData go into the
 * parameter cache, which reset keeps while dropping the data-source caches; getDataRootNode merges
 * every cache into one root.
 */
package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.api.NVPUtil;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.profiledataservice.ProfileDataServiceContainer;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.InteractDataType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InteractSessionData implements IInteractSessionData, Serializable {
	
	private static final long serialVersionUID = 86794660748820357L;
	
	private IAudienceID audienceId; /* This needs to be the new AudienceId */
	private NodeName profileTableName; /* The profile table name so we know the field name space */
	/**
	 * TreeMap iteration follows ProfileDataServiceWrapper.compareTo, so caches come highest
	 * priority first. The parameter cache key (Integer.MAX_VALUE, null name) sorts before every
	 * other distinct key, because at equal priority a null name sorts first.
	 */
	private final Map<ProfileDataServiceWrapper, ISessionDataRootNode> loadedDataMap;
	final ProfileDataServiceWrapper sessionParameter;
	
	/**
	 * Static initialisation runs before this instance initializer, so the root is named with the
	 * prefix already chosen by the static block.
	 */
	private final SessionDataRootNodeImpl parameterDataCache = new SessionDataRootNodeImpl(null, sessionVarNodeName);
	private static NodeName sessionVarNodeName;
	/**
	 * Guards loadedDataMap and profileTableName; it is transient, so readObject must rebuild it.
	 */
	private transient ReadWriteLock loadedDataLock;
	
	private static InteractLogger _logger;
	
	static {
		String prefix;
		// Any exception while reading the configured prefix, not only a missing value, falls back
		// to the fixed prefix.
		try {
			prefix = ConfigurationManager.getInstance().getFlowchartBean().getSessionVarPrefix();
		} catch (Exception ex) {
			prefix = "SessionVar";
		}
		sessionVarNodeName = NodeName.create(prefix);
		_logger = InteractLogger.getLogger(InteractSessionData.class.getName());
	}

	/**
	 * Call this before creating instances: findLoadedNode recognises the parameter cache by
	 * comparing its name with this prefix, so instances built earlier keep a root name that no
	 * longer matches.
	 */
	public static void initForJUnit(String prefix) {
		sessionVarNodeName = NodeName.create(prefix);
	}
	
	public InteractSessionData() {
		SessionDataUtils.setLoadingStatus(parameterDataCache, true); /* the init map is in essence "loaded" */
		loadedDataMap = new TreeMap<ProfileDataServiceWrapper, ISessionDataRootNode>();
		// Integer.MAX_VALUE with a null name makes this key first in every iteration of
		// loadedDataMap.
		sessionParameter = new ProfileDataServiceWrapper(null, Integer.MAX_VALUE);
		loadedDataMap.put(sessionParameter, parameterDataCache);
		loadedDataLock = new ReentrantReadWriteLock();
	}

	public IAudienceID getAudienceId() {
		return audienceId;
	}

	public void setAudienceId(IAudienceID audienceId) {
		// An AudienceId is converted with AudienceIdV2.create; any other implementation, and null,
		// is stored unchanged.
		if (audienceId instanceof AudienceId) {
			this.audienceId = AudienceIdV2.create((AudienceId)audienceId);
		} else {
			this.audienceId = audienceId;
		}
	}

	/**
	 * A null name leaves the current value in place; the name feeds getNodeNameForSearch,
	 * cleanProfileData and getDataRootNode.
	 */
	public void setProfileTableName(String tableName) {
		if (tableName == null) {
			return; /* don't do anything, this is a valid, default scenario */
		}
		Lock lock = loadedDataLock.writeLock();
		lock.lock();
		try {
			this.profileTableName = NodeName.create(tableName);
		} finally {
			lock.unlock();
		}
	}

NodeName getProfileTableName() {
		return profileTableName;
	}

	@Override
	public Set<String> getParameterNames() {
		return getParameters(false);
	}

	public Set<String> getTopLevelParameterNames() {
		return getParameters(true);
	}

	/**
	 * get the parameter names
	 * @param onlyTopLevelParameter true to reply with only top level parameters
	 * @return the parameter names, one level deep where needed
	 */
	private Set<String> getParameters(boolean onlyTopLevelParameter) {
		Lock lock = loadedDataLock.readLock();
		lock.lock();
		try {
			// Names are unioned across every cache, so a name present in several sources appears
			// once; each call returns a new set.
			Set<String> parameterNames = new HashSet<String>();
			for (ISessionDataRootNode cache : loadedDataMap.values()) {
				parameterNames.addAll(cache.getParameterNames(onlyTopLevelParameter));
			}
			return parameterNames;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * returns true if the input is a session parameter
	 * @param parameterName the name
	 * @return true if it is session variable
	 */
	public boolean isSessionVariable(String parameterName) {
		// Looks only in the parameter cache and passes the raw name, not the form produced by
		// getNodeNameForSearch.
		return SessionDataUtils.findNode(parameterDataCache, parameterName) != null;
	}

	/**
	 * Keeps names that resolve, without lazy loading, to a leaf node in any cache; a leaf with no
	 * values still counts. Names found only as non-leaf nodes or unloaded leaves are left out, and
	 * null or empty input gives an empty set.
	 */
	public Set<String> getExistingParameters(Collection<String> parameterNames) {
		Set<String> existingParameterNames = new HashSet<String>();
		if (parameterNames != null && parameterNames.size() > 0 ) {
			for (String param : parameterNames) {
				ISessionDataNode node = findLoadedNode(param, false);
				if (node instanceof ISessionDataLeafNode) {
					existingParameterNames.add(param);
				}
			}
		}
		return existingParameterNames;
	}

	public ISessionDataRootNode getDataCache(ProfileDataServiceContainer ds) {
		Lock lock = loadedDataLock.readLock();
		lock.lock();
		try {
			// A new wrapper equals the stored key only when both data source name and priority
			// match, so the same source at another priority is a separate entry.
			return loadedDataMap.get(new ProfileDataServiceWrapper(ds));
		} finally {
			lock.unlock();
		}
	}
	
	public void addDataFromDataSource(ProfileDataServiceContainer ds, ISessionDataRootNode newData) {
		Lock lock = loadedDataLock.writeLock();
		lock.lock();
		try {
			ProfileDataServiceWrapper wrapper = new ProfileDataServiceWrapper(ds);
			// Null newData removes the source's cache; otherwise it replaces any cache stored
			// under the same name and priority.
			if (newData == null) {
				loadedDataMap.remove(wrapper);					
			} else {
				loadedDataMap.put(wrapper, newData);		
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * For each data-source cache whose name equals the profile table name (case ignored), removes
	 * every parameter name that cache holds from the parameter cache, so lookups can reach the
	 * source's values. A profile table name must be set, and the map is walked without taking the
	 * lock.
	 */
	public void cleanProfileData() {
		for (ISessionDataRootNode ds : loadedDataMap.values()) {
			if (ds == parameterDataCache) {
				continue;
			}
			String dsName = ds.getName();
			if (dsName.equalsIgnoreCase(profileTableName.getFullName())) {
				Set<String> fNames = ds.getParameterNames(false);
				for (String f : fNames) {
					parameterDataCache.removeChild(f);
				}
			}
		}
	}
	/**
	 * Reset the content of this object.
	 * Does not clean init data and does not fail if it is missing.
	 */
	public void reset() {
		Lock lock = loadedDataLock.writeLock();
		lock.lock();
		try {
			Iterator<Map.Entry<ProfileDataServiceWrapper, ISessionDataRootNode>> iter = loadedDataMap.entrySet().iterator();
			while (iter.hasNext()) {
				// Uses equals, so only the key with a null name and MAX_VALUE priority survives,
				// and parameter values set on the session stay.
				if (! iter.next().getKey().equals(sessionParameter)) {
				   iter.remove();
				}
			}
			this.profileTableName = null;
		} finally {
			lock.unlock();
		}
	}
	/**
	 * Get the top level node called name with its leaf nodes. Obtain it without prompting a lazy load.
	 * @param name name of the node to find
	 * @return A Collection if the node has many leafs or the value if it has only one.
	 */
	Object getValueNoLazyLoading(String name) {
		// Searches every cache but skips unloaded leaves instead of loading them.
		ISessionDataNode node = findLoadedNode(name, false);
		return getValueFromNode(node);
	}
	
	/**
	 * Get the value of the session data node; same as {@link #getValue(String)}.
	 * @param name the full name of the node to get
	 * @param defaultValue not used
	 * @return A collection of values if it is leaf node with many values or just the value if only one.
	 */
	public Object getValueForRTA(String name, Object defaultValue) {
		return getValue(name);
	}
	
	@Override
	public Object getValue(String name) {
		// The parameter cache is searched first; if it lacks the name, a configured real-time
		// attribute default wins; only then are the data-source caches searched, with lazy
		// loading. Example: a name absent from the parameter cache whose attribute default is 0
		// returns 0 without touching any data source.
		ISessionDataNode node = findLoadedNode(name, NodeSearchMode.ParameterOnly, false);
		if (node != null) {
			return getValueFromNode(node);
		} else {
			RealTimeAttribute rtaDef = DeploymentCacheManager.getInstance().getRtAttributeMap().get(name);
			if (rtaDef != null && rtaDef.getDefaultValue() != null) {
				return rtaDef.getDefaultValue();
			}
		}
		node = findLoadedNode(name, NodeSearchMode.NoParameter, true);
		return getValueFromNode(node);
	}
	
	/**
	 * An abstraction of the logic to get the value from a session data node
	 * @param node a session data node
	 * @return the value or a Collection of ISessionDataNode
	 */
	public Object getValueFromNode(ISessionDataNode node) {
		// Non-leaf nodes come back as themselves. A leaf with exactly one value returns the bare
		// value only if it sits directly under a root and, for BaseSessionDataNode, its NodeName
		// has a single component: a top-level leaf with values [42] yields 42. Multi-valued
		// leaves, nested leaves and multi-component names yield the collection, and a null node
		// yields null.
		if (node instanceof ISessionDataNonLeafNode) {
			return node;
		} else {
			Collection<? extends Object> valueCol = getValue(node);
			if (valueCol != null && valueCol.size() == 1) {
				Object value = valueCol.iterator().next();
				if (value instanceof ISessionDataNode) { /* Weird, this should never occur */
					return valueCol;
				}
				if (node.getParent() instanceof ISessionDataRootNode) { /* this is a top level node */
					if ((node instanceof BaseSessionDataNode) && (node instanceof BaseSessionDataNode && ((BaseSessionDataNode)node).getNodeName().getAllNameComponents().length > 1)) { 
						return valueCol;
					}
					return value;
				} else {
					return valueCol;
				}
			} else {
				return valueCol;
			}
		}
	} 
	/**
	 * get the values of a leaf node or the children of a non-leaf node
	 * @param node the session data node
	 * @return the collection of values, null if the node is neither a leaf nor a non-leaf node
	 */
	private Collection<? extends Object> getValue(ISessionDataNode node){
		Collection<? extends Object> values = null;
		if (node instanceof ISessionDataLeafNode) {
			ISessionDataLeafNode valueNode = (ISessionDataLeafNode)node;
			values = valueNode.getValues();
		} else if (node instanceof ISessionDataNonLeafNode) {
			values = ((ISessionDataNonLeafNode)node).getAllChildren();
		}
		return values;
	}
	
	
	public boolean hasNode(String nodeName) {
		return findLoadedNode(nodeName, false) != null;
	}

	public ISessionDataNode findLoadedNode(String parameterName, boolean triggerLazyLoading) {
		return findLoadedNode(parameterName, NodeSearchMode.All, triggerLazyLoading);
	}
	private enum NodeSearchMode {
		ParameterOnly,
		NoParameter,
		All
	}

	/**
	 * ParameterOnly searches just the cache named after the session-variable prefix, NoParameter
	 * every other cache, and All every cache, in priority order. The first node with children or
	 * values ends the search. Empty nodes are kept only as a fallback; each later empty node
	 * overwrites the earlier one, so the lowest-priority empty node is returned when nothing
	 * non-empty is found.
	 */
	private ISessionDataNode findLoadedNode(String parameterName, NodeSearchMode searchMode, boolean triggerLazyLoading) {
		ISessionDataNode theNode = null;			
		ISessionDataNode emptyNode = null;

		// Names under the session-variable prefix or the profile table are normalised; others are
		// looked up as given.
		NodeName nodeNameForSearch = getNodeNameForSearch(parameterName);
		Lock rLock = this.loadedDataLock.readLock(); 
		rLock.lock();
		try {
			for (ISessionDataRootNode cache : loadedDataMap.values()) {
				if (_logger.isTraceEnabled()) {
						_logger.trace("Looking for node " + parameterName + " in cache " + cache.getName());
				}
				if (
					(cache.getName().equals(sessionVarNodeName.getShortName()) && 
					 searchMode == NodeSearchMode.NoParameter)
					||								
					(!cache.getName().equals(sessionVarNodeName.getShortName()) && 
							searchMode == NodeSearchMode.ParameterOnly)) {
					continue;					
				}
				ISessionDataNode node = getChildNode(cache, nodeNameForSearch);
				if (node == null) {
					if (_logger.isTraceEnabled()) {
						_logger.trace("No node found for " + parameterName + " in cache " + cache.getName());	
					}
					continue;
				}
				if (_logger.isTraceEnabled()) {
					_logger.trace("Found node for " + parameterName + ": " + node.toString() + " @" + node.getClass().getName() + 
							" - " + isNodeDataLoaded(node));	
				}
				if (!isNodeDataLoaded(node) && (node instanceof ISessionDataLeafNode)) { // we know we can do the lazy loading for data leaf nodes only
					// Without lazy loading, the unloaded leaf is skipped and the next cache is
					// tried, so a lower-priority loaded copy can still answer.
					if (!triggerLazyLoading) {
						if (_logger.isTraceEnabled()) {
							_logger.trace("Found un-loaded node for " + parameterName + " - no lazy loading is requested" , new Exception());
						}
						continue;
					} else {
						if (_logger.isTraceEnabled()) {
							_logger.trace("Doing lazy loading for node " + parameterName);
						}
						doLazyLoading(cache, nodeNameForSearch);
						// Fetched again because the earlier reference was taken before loading
						// ran.
						node = getChildNode(cache, nodeNameForSearch);
						if (_logger.isTraceEnabled()) {
							_logger.trace("Lazily loaded node " + parameterName + ": " + node.toString());
						}
					}
				}
				// we want to keep track of empty nodes here as well because
				// some data sources put empty nodes where no data is returned into the cache. 
				if (node instanceof ISessionDataNonLeafNode && ((ISessionDataNonLeafNode)node).getAllChildren().size() ==0) {
					if (_logger.isTraceEnabled()) {
						_logger.trace("Found non-leaf node for " + parameterName + ", but it is empty");
					}
					emptyNode = node;
				} else if (node instanceof ISessionDataLeafNode && ((ISessionDataLeafNode)node).getValues().size() == 0) {
					if (_logger.isTraceEnabled()) {
						_logger.trace("Found leaf node for " + parameterName + ", but it is empty");
					}
					emptyNode = node;
				} else if (node != null) {
					theNode = node;
					break;
				}
			}
			// return the empty node only if no non-empty nodes are found
			
			ISessionDataNode result = theNode != null ? theNode : emptyNode; 
			
			return result;
			
		} finally {
			rLock.unlock();
		}
	}

	private NodeName getNodeNameForSearch(String parameterName) {
		NodeName targetNodeName = NodeName.create(parameterName);
		// The session-variable test takes precedence, so the profile table check runs only for
		// names outside the prefix; matching names are normalised and all others are returned as
		// created.
		boolean isSessionVar = targetNodeName.isDescendent(sessionVarNodeName);
		boolean isInProfile = isSessionVar ? false : targetNodeName.isDescendent(this.profileTableName);
		NodeName nodeNameForSearch = (isSessionVar || isInProfile) ? targetNodeName.getNormalizedName() : targetNodeName;
		return nodeNameForSearch;
	}

	private ISessionDataNode getChildNode(ISessionDataRootNode cache, NodeName nodeNameForSearch) {
		// SessionDataRootNodeImpl is searched by NodeName; other roots are given the full name
		// string.
		ISessionDataNode node = (cache instanceof SessionDataRootNodeImpl) ?
			((SessionDataRootNodeImpl)cache).getChild(nodeNameForSearch) :
			cache.getChild(nodeNameForSearch.getFullName());
		return node;
	}
	
	private void doLazyLoading(ISessionDataRootNode dsCache, NodeName parameter) {
		// Synchronising on the cache serialises loading per data source, and the loaded check is
		// repeated inside because another thread may have finished loading while this one waited.
		// A SystemException is logged, and the caller then reads whatever the cache holds.
		synchronized (dsCache) {
			try {
				ISessionDataNode node =  getChildNode(dsCache, parameter);
				// let's check again to avoid multiple loading of the same data
				if (isNodeDataLoaded(node)) {
					return;
				}
				SessionDataManager.doLazyLoading(this, audienceId, parameter);
			} catch (SystemException e) {
				_logger.error(e);
			}
		}
	}
	
	@Override
	public InteractDataType getDataType(String parameterName) {
		// Triggers lazy loading so the type reflects loaded data.
		ISessionDataNode dataNode = findLoadedNode(parameterName, true);
		InteractDataType type = getDataTypeFromNode(null, dataNode);
		return type;
	}
	
	/**
	 * A SessionDataLeafNodeImpl's own type wins. Otherwise the type is inferred from the value,
	 * taken from the node when null: any Number gives Double, a String gives String, a Date gives
	 * Date, and a collection is judged by its first element, so [3, "x"] gives Double. An empty
	 * collection or other first element stays Unknown, and only values of none of these kinds fall
	 * back to a leaf's getType.
	 */
	private InteractDataType getDataTypeFromNode(Object value, ISessionDataNode node) {		
		InteractDataType type = (node instanceof SessionDataLeafNodeImpl)?((SessionDataLeafNodeImpl)node).getType():null;
		if (type != null) {
			return type;
		}
			
		if (value == null) {
			value = getValueFromNode(node);
		}
		type = InteractDataType.Unknown;
		if (value instanceof Number) {
			type = InteractDataType.Double;
		} else if (value instanceof String) {
			type = InteractDataType.String;
		} else if (value instanceof Date) {
			type = InteractDataType.Date;
		} else if (value instanceof Collection) {
			Collection colValue = (Collection)value;
			if (colValue.size() > 0) {
				Object firstValue = colValue.iterator().next();
				if (firstValue instanceof Number) {
					type = InteractDataType.Double;
				} else if (firstValue instanceof String) {
					type = InteractDataType.String;
				} else if (firstValue instanceof Date) {
					type = InteractDataType.Date;
				}
			}
		} else if ((node instanceof ISessionDataLeafNode)) {
			type = ((ISessionDataLeafNode)node).getType();
		}
		return type;
	}

	public NameValuePair getDataAsNameValuePair(String parameterName) {
		Object value = getValue(parameterName);
		return NVPUtil.buildNVP(parameterName, value, null);
	}

	public void addSessionData(IInteractSessionData data) {
		if (data == null) {
			return;
		}
		// Every name the other session reports, nested ones included, is written through setValue
		// into this session's parameter cache.
		Set<String> paramNames = data.getParameterNames();
		for (String param : paramNames) {
			setValue(param, data.getValue(param));
		}
	}

	public void addData(Map<String, ? extends Object> dataMap) {
		// A null or empty map is a no-op; each entry goes through setValue.
		if (dataMap == null || dataMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, ? extends Object> dataEntry : dataMap.entrySet()) {
			setValue(dataEntry.getKey(), dataEntry.getValue());
		}
	}
	
	public void setValue(NameValuePair nvp) {
		// Writes to the parameter cache are serialised on the cache object itself; the read/write
		// lock guards only the map of caches.
		synchronized(parameterDataCache) {
			SessionDataUtils.setValue(parameterDataCache, nvp);
		}
	}
	
	@Override
	public void setValue(String parameterName, Object value) {
		// A node value is added as a child directly and parameterName is not used; other values
		// are stored under the name from getNodeNameForSearch.
		if (value instanceof ISessionDataNode) {
			parameterDataCache.addOrReplaceChild((ISessionDataNode)value);
			return;
		}
		NodeName parameter = getNodeNameForSearch(parameterName);
		synchronized(parameterDataCache) {
			SessionDataUtils.setValue(this.parameterDataCache, parameter, null, value);
		}
	}

	public void removeValue(String parameterName) {
		// Removes by the raw name, with no normalisation.
		this.parameterDataCache.removeChild(parameterName);		
	}
	
	void addSessionDataNode(ISessionDataNode dataNode) {
		if (!(dataNode instanceof ISessionDataLeafNode)) { // not supported yet
			return;
		}
		synchronized(parameterDataCache) {
			// Base nodes pass their NodeName so its components are kept; other nodes pass their
			// plain name.
			SessionDataUtils.createLeafNode(parameterDataCache, 
					(dataNode instanceof BaseSessionDataNode) ? ((BaseSessionDataNode)dataNode).getNodeName() : dataNode.getName(), 					
					((ISessionDataLeafNode)dataNode).getType(), null, ((ISessionDataLeafNode)dataNode).getValues());
		}
	}
	
	public synchronized IInteractSessionData createCopy() {
		return createCopyWithSpecificColumns(null, null);
	}
	
	/**
	 * The copy starts empty, and every copied value, from this session or from overrideValues,
	 * goes into its parameter cache, so it carries no data-source caches, audience or profile
	 * table name. Null columnsToCopy means every parameter name, nested ones included. An override
	 * key mapped to null still wins over the session value, and reading through getValue can
	 * trigger lazy loading.
	 */
	public synchronized InteractSessionData createCopyWithSpecificColumns(Map<String, Object> overrideValues, Set<String> columnsToCopy) {
		InteractSessionData newCopy = new InteractSessionData();
		
		if (columnsToCopy == null) {
			// if not specify what to copy, copy all
			columnsToCopy = getParameterNames();
		}
		
		for (String columnToCopy : columnsToCopy){
			if (overrideValues != null && overrideValues.containsKey(columnToCopy)) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Using override value " + overrideValues.get(columnToCopy) + " for field " + columnToCopy);	
				}
				newCopy.setValue(columnToCopy, overrideValues.get(columnToCopy));
			} else {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Using session value " + getValue(columnToCopy) + " for field " + columnToCopy);	
				}
				newCopy.setValue(columnToCopy, getValue(columnToCopy));
			}
		}
		
		return newCopy;
	}

	public ISessionDataRootNode getDataRootNode() {
		// Needs profileTableName to be set, since the merged root is named after it.
		SessionDataRootNodeImpl mergedRoot = (SessionDataRootNodeImpl)SessionDataUtils.createRootNode(profileTableName.getFullName());
		Lock lock = loadedDataLock.readLock();
		lock.lock();
		try {
			ISessionDataNode[] caches = new ISessionDataNode[this.loadedDataMap.size()];
			// we are going to reverse the order so that we are replacing the "weaker" nodes with the 'stronger' ones in high-to-low order 
			int idx = loadedDataMap.size() - 1;
			for (ISessionDataNode dsCache : this.loadedDataMap.values()) {
				if (!(dsCache instanceof ISessionDataRootNode)) {
					continue;
				}
				caches[idx] = dsCache;
				idx--;
			}
			// Example: map order [parameters, source at 10, source at 5] fills caches as [5, 10,
			// parameters]. Higher-priority children are added later and replace same-named ones.
			for (idx = 0; idx < caches.length; idx++) {
				Collection<ISessionDataNode> allChildren = ((ISessionDataRootNode)caches[idx]).getAllChildren();
				for (ISessionDataNode child : allChildren) {
					mergedRoot.addOrReplaceChild(child);
				} 
			}
		} finally {
			lock.unlock();
		}
		
		
		SessionDataUtils.setLoadingStatus(mergedRoot, true); // mark it as loaded by default
		return mergedRoot;
	}

	/* the lock is transient and not serializable, so it is recreated on deserialization */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		  in.defaultReadObject();
		  // Default deserialisation leaves the transient lock null, and every locked method would
		  // fail on it.
		  this.loadedDataLock = new ReentrantReadWriteLock();
	}

	public ISessionDataRootNode getLoadedDataCache(
			ProfileDataServiceContainer container) {
		// Same lookup as getDataCache, but without taking the read lock.
		return this.loadedDataMap.get(new ProfileDataServiceWrapper(container));
	}
	
	/**
	 * Map key for a cache, made of data source name and priority, both fixed at construction.
	 */
	static class ProfileDataServiceWrapper 
	implements Comparable<ProfileDataServiceWrapper>, Serializable {
		private static final long serialVersionUID = 4578820335939033540L;
		private final String name;
		private final int priority;
		private final int hashcode;
		
		public ProfileDataServiceWrapper(ProfileDataServiceContainer container) {
			// The container must be non-null; its name and priority are read once.
			this(container.getDataSourceName(), container.getPriority());
		}
		
		public ProfileDataServiceWrapper(String name, int priority) {
			this.name = name;
			this.priority = priority;
			
			// Hash is computed once because both fields are final; a null name with priority 5
			// gives 31 * (31 * 1 + 0) + 5 = 966.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((name == null) ? 0 : name.hashCode());
			result = prime * result + priority;
			
			hashcode = result;
		}
		
		public String getName() {
			return name;
		}

		public int getPriority() {
			return priority;
		}

		@Override
		public int hashCode() {
			return hashcode;
		}

		@Override
		public boolean equals(Object obj) {
			// Matches compareTo: both report equality only for equal priority and equal or
			// both-null names, which TreeMap lookups rely on.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ProfileDataServiceWrapper other = (ProfileDataServiceWrapper) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (priority != other.priority)
				return false;
			return true;
		}

		@Override
		public int compareTo(ProfileDataServiceWrapper o) {
			// Orders by descending priority, then ascending name with null names first. For
			// example, priority 10 sorts before 5, and at equal priority a null name precedes "A".
			if (o == null) {
				return -1;
			}
			
			if (this.priority > o.priority) {
				return -1;
			} else if (this.priority < o.priority) {
				return 1;
			}
			
			if ((this.name != null) && (o.name != null)) {
				return this.name.compareTo(o.name);
			} else if ((this.name != null) && (o.name == null)) {
				return 1;
			} else if ((this.name == null) && (o.name != null)) {
				return -1;
			} else {
				return 0;				
			}
		}
	}
	
	public static boolean isNodeDataLoaded(ISessionDataNode node) {
		// Null and nodes that do not implement ISessionDataNodeEx count as loaded, so they are
		// never lazily loaded.
		return (node instanceof ISessionDataNodeEx) ? ((ISessionDataNodeEx)node).isLoaded() : true;
	}
	
}
