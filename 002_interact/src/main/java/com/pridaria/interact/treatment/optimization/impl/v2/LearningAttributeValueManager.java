/*
 * Maps session values of learning attributes to the values that learning counts, and keeps a
 * bounded record of the raw values seen. Initialization collects static attribute names from the
 * learning config, loads dynamic attributes from UACI_AttributeList and parses value bins from the
 * deployment config. For each request, getLearningAttributeMap reads static and dynamic values
 * from the session, passes each through getBinForAttributeValue (bin name or the "other" value,
 * plus a raw-value counter) and then figureOutWhatValueNameToLogUnder (caps distinct values per
 * attribute). A background Persister periodically swaps out the shared counter map and
 * batch-inserts it into UACI_LearningAttributeHist. initialize or reinitialize must run before any
 * lookup, since the config, bins and otherBin are set there.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.Campaign.interact.deployment.model.DepInteractLearningConfig;
import com.pridaria.Campaign.interact.deployment.model.DepLearningBinDefinition;
import com.pridaria.interact.api.ServiceAPIMonitorObject;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.dao.jdbc.DataSourceUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.monitoring.PerformanceMeasurementEntry;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.ILearningAttribute;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.impl.AttrValue;
import com.pridaria.interact.util.IMapValueCreator;
import com.pridaria.interact.util.InteractThread;
import com.pridaria.interact.util.MiscellaneousUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("attributeValueManager")
public class LearningAttributeValueManager {
	/**
	 * Logger shared by the manager and its Persister thread.
	 */
	private static final InteractLogger _logger = InteractLogger.getLogger(LearningAttributeValueManager.class);
	protected static final long MINS_PER_HOUR = 60;
	protected static final String UACI_OFFER_STATS_LCK = "UACI_OfferStatsLck";
	/**
	 * Column read from each UACI_AttributeList row as the dynamic attribute's own name.
	 */
	private static final String UACI_LEARNING_ATTR = "AttributeName";
	/**
	 * Column naming the session entry that holds the attribute name or names for a dynamic
	 * attribute.
	 */
	private static final String UACI_LEARNING_ATTR_NAME_KEY = "AttributeNameCol";
	/**
	 * Column naming the session entry that holds the matching value or values.
	 */
	private static final String UACI_LEARNING_ATTR_VALUE_KEY = "AttributeValCol";
	private static final String UACI_LEARNING_ATTR_LIST_TABLE = "UACI_AttributeList";
	/**
	 * Rows are read by column name, so selecting every column is enough for the three columns
	 * above.
	 */
	private static final String SQL_LEARNING_ATTR_QUERY = "Select * from " +UACI_LEARNING_ATTR_LIST_TABLE;

	/**
	 * Volatile because the Persister thread reads the data source name from it while
	 * initialization may replace it.
	 */
	private volatile ILearningConfig learningConfig;
	/**
	 * Lower-cased names from learningConfig.getLearningAttributes(); cleared and refilled in place
	 * on each initialization, so the reference returned by getStaticLearningAttributes sees the
	 * new names.
	 */
	private Set<String> globalStaticLearningAttributes = null;
	// initialized with deployment and updated when deploy/reload on dynamic attribute
	private Set<String> staticAttributesForTracking = new HashSet<String>();
	/**
	 * Dynamic attributes from the last successful load; stays null if no load has ever succeeded.
	 */
	private List<DynamicLearningAttribute> dynamicLearningAttributes = null;
	/**
	 * Lower-cased attribute name to the values already known for it, as set by
	 * setAttributeNamesAndValues.
	 */
	private Map<String, Set<Object>> namesAndValues = new HashMap<String, Set<Object>>();
	/**
	 * Lower-cased attribute name to the values accepted since then, bounded by
	 * getMaxAttributeValuesToCacheTemporarily.
	 */
	private Map<String, Set<Object>> tempNamesAndValues = new HashMap<String, Set<Object>>();

	/**
	 * Read from configuration on every initialization; decides whether a Persister runs and which
	 * raw values are counted.
	 */
	private PersistOption persistOption;

    /**
     * Same as initialize, but also compares the new bins with the current ones and deletes cached
     * and stored statistics for attributes whose bins changed.
     */
    public void reinitialize(ILearningConfig learningConfig)
    {
    	internalInitialize(learningConfig, true);
    }

	/**
	 * First-time setup: parseBins returns null when not reinitializing, so no data is removed.
	 */
	public void initialize(ILearningConfig learningConfig)
	{
		internalInitialize(learningConfig, false);
	}
	/**
	 * Choice of which raw attribute values getBinForAttributeValue counts for persisting, matched
	 * against its configured display text.
	 */
	public enum PersistOption {
		SaveAllValues("All Values"),
		SaveBinnedValues("Binned Values"),
		SaveNone("None");
		private final String display;
		PersistOption(String display) {
			this.display = display;
		}

		/**
		 * Case-insensitive match on the display text, e.g. "binned values" gives SaveBinnedValues;
		 * text matching no option gives null.
		 */
		public static PersistOption getOptionFromDisplay(String display) {
			PersistOption option = null;
			for (PersistOption opt : PersistOption.values())
				if (opt.display.equalsIgnoreCase(display)) {
					option = opt;
					break;
				}
			return option;
		}
	}

	/**
	 * Lock held only while creating a per-attribute set in tempNamesAndValues, so two threads
	 * cannot each install a set for the same name.
	 */
	private Object NEW_TMP_VALUES_FOR_ATTRIBUTE = new Object();
	/**
	 * Order matters: the config is set before loadDynamicLearningAttributes, which needs its data
	 * source, and the static names are filled before it, because its finally step merges them into
	 * the tracking set. The Persister is started or stopped first, to match the current persist
	 * option.
	 */
	private synchronized void internalInitialize(ILearningConfig learningConfig, boolean isReinitialize)
	{		
		persistOption = ConfigurationManager.getInstance().getLearningBean().getSaveOriginalValues();
		if (persistOption != PersistOption.SaveNone) {
			if (persistThread == null) {
				persistThread = new Persister();
				persistThread.setName("LearningValuePersister");
				persistThread.start();
			}
		} else {
			if (persistThread != null) {
				persistThread.shutdown();
				persistThread = null;
			}
		}
		setLearningConfig(learningConfig);
		// Cleared rather than replaced, so callers holding the set from
		// getStaticLearningAttributes see the new contents.
		if (globalStaticLearningAttributes == null)
		    globalStaticLearningAttributes = new HashSet<String>();
        else
            globalStaticLearningAttributes.clear();
		
		for (ILearningAttribute attr : learningConfig.getLearningAttributes())
		{
			// Null or empty names are skipped; the rest are stored lower-cased for
			// case-insensitive matching.
			if(attr != null && attr.getName() != null && attr.getName().length() > 0)
			{
				globalStaticLearningAttributes.add(attr.getName().toLowerCase());
			}
		}
		
		if (_logger.isDebugEnabled())
			_logger.debug("Static learning attributes: " + globalStaticLearningAttributes.toString());
		loadDynamicLearningAttributes();
		otherBin = learningConfig.getOtherAttributeValue();
		// Returns null on first initialization and a set, possibly empty, on reinitialization,
		// hence the null check below.
		Set<String> binChangedAttrs = parseBins(isReinitialize);
		if (_logger.isDebugEnabled())
			_logger.debug("Cleaning data for attributes: " + binChangedAttrs);
		if (binChangedAttrs != null && !binChangedAttrs.isEmpty()) {
			// Removes the attributes from both in-memory value caches first, then deletes their
			// aggregated rows from the database tables.
			cleanChangedBins(binChangedAttrs);
			removeChangedBinData(learningConfig.getDataSourceName(), learningConfig.getSchemaName(), binChangedAttrs);
		}
	}

	public void shutdown() {
		if (persistThread != null)
			persistThread.shutdown();
	}

	public String getOtherAttributeValue() {
		return otherBin;
	}

	/**
	 * Reads every UACI_AttributeList row into a new list and swaps it in only after the whole read
	 * succeeds; on any failure the old list stays and the error is logged. The finally step always
	 * rebuilds the tracking set, so a failed load still picks up config changes.
	 */
	public void loadDynamicLearningAttributes()
	{
			Connection connection = null;
			Statement stmt = null;
			ResultSet rs = null;
			List<DynamicLearningAttribute> list = new ArrayList<DynamicLearningAttribute>();
			try
			{

				connection = DataSourceUtil.getConnection(learningConfig.getDataSourceName());
				stmt = connection.createStatement();
				rs = stmt.executeQuery(SQL_LEARNING_ATTR_QUERY);
				while (rs.next())
				{
					list.add(new DynamicLearningAttribute(rs.getString(UACI_LEARNING_ATTR),rs.getString(UACI_LEARNING_ATTR_NAME_KEY), rs.getString(UACI_LEARNING_ATTR_VALUE_KEY)));
				}

				updateDynamicLearningAttributes(list);
			}
			catch (Exception e)
			{
				_logger.error("Failed to load dynamic attributes:" + e.getMessage());
				System.out.println(e);
			}
			finally
			{
				DataSourceUtil.closeResultSet(rs);
				DataSourceUtil.closeStatement(stmt);
				DataSourceUtil.closeConnection(connection, true);
				// Runs even when the query failed, so staticAttributesForTracking reflects the
				// latest config and static names.
				updateLearningAttributeList();
			}
	}

	/**
	 * Builds a new case-insensitive set from the config's tracking attributes plus the static
	 * names and then swaps it in, so readers iterating the old set are not disturbed. Names
	 * differing only in case collapse, e.g. "Age" from the config and "age" from the static set
	 * keep one entry, the first added.
	 */
	private synchronized void updateLearningAttributeList() {
		Set<String >temp = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		if (learningConfig.getAllLearningAttributesForTracking() != null) {
			 for (ILearningAttribute la:learningConfig.getAllLearningAttributesForTracking()) {
				 temp.add(la.getName());
			 }
		}
		
		temp.addAll(globalStaticLearningAttributes);

		staticAttributesForTracking = temp;
	}

	/**
	 * Replaces the whole list, so readers iterate either the old or the new list, never a
	 * half-built one.
	 */
	private synchronized void updateDynamicLearningAttributes(List<DynamicLearningAttribute> list) {
		dynamicLearningAttributes = list;
	}

	/**
	 * Each dynamic attribute names two session entries: one with attribute names, one with values.
	 * For parallel lists, e.g. names ["Tier","Region"] and values ["Gold","East"], attribute
	 * "Region" puts "region" -> "East" into dataMap. Every pair seen is cached by name, so a later
	 * attribute with a cached name skips the session lookup. Result keys are lower-cased.
	 */
	private void populateDynamicAttributes(IInteractSessionData sessionMap, Collection<DynamicLearningAttribute> attrList, Map<String, Object> dataMap) {
		if (attrList == null)
			return;
		Map<String, Object> cacheMap = new HashMap<String, Object>();

		for (DynamicLearningAttribute attr : attrList) {
			// The cache lookup is an exact-case match on names found in lists scanned for earlier
			// attributes, even if those attributes used other session entries.
			if (cacheMap.containsKey(attr.getAttrName())) {
				dataMap.put(attr.getAttrName().toLowerCase(), cacheMap.get(attr.getAttrName()));
			} else {
				Object keyList = sessionMap.getValue(attr.getAttrNameCol());
				Object valList = sessionMap.getValue(attr.getAttrValueCol());
				// An attribute whose name or value entry is missing from the session adds nothing.
				if (keyList == null || valList == null)
					continue;
				if (keyList instanceof List && valList instanceof List && ((List)keyList).size() == ((List)valList).size()) {
					// parallel lists of attribute names and values
					List kList = (List)keyList;
					List vList = (List)valList;
					if (_logger.isDebugEnabled() && (kList.isEmpty() || vList.isEmpty()))
						_logger.debug("Could not retrieve from session for dynamic attribute:" + attr);

					for (int i = 0; i < kList.size(); i++) {
						// Null names or values in the lists are skipped and not cached.
						if (kList.get(i) == null || vList.get(i) == null)
							continue;

						cacheMap.put(kList.get(i).toString(), vList.get(i));
						if (kList.get(i).equals(attr.getAttrName())) {
							dataMap.put(attr.getAttrName().toLowerCase(), vList.get(i));
						}
					}
				} else {
					// Non-list entries, or lists of different sizes, are treated as one name/value
					// pair: the whole value is used when the name entry's string form equals the
					// attribute name.
					if (keyList.toString().equals(attr.getAttrName())) {
						dataMap.put(keyList.toString().toLowerCase(), valList);
					}
				}
			}
		}
	}

	/**
	 * Used when logging an event: the offer id and action go to getBinForAttributeValue, which
	 * counts raw values only for actions 1, 2 and 3.
	 */
	public Map<String, Object> getLearningAttributeMapToLogEvent(IInteractSession session, long offerId,
            int action)
	{
	    return getLearningAttributeMap(session, offerId, staticAttributesForTracking, action);
	}

    /**
     * Used for computing scores over the current tracking set.
     */
    public Map<String, Object> getLearningAttributeMapToCompute(IInteractSession session)
    {
        return getLearningAttributeMapToCompute(session, staticAttributesForTracking);
    }

    public Map<String, Object> getLearningAttributeMapToCompute(IInteractSession session,
            Set<String> attributeNames)
    {
        // Offer id 0 and action 0 are passed, so this path never adds to the raw-value counters.
        return getLearningAttributeMap(session, 0, attributeNames, 0);
    }
	
	/**
	 * Static values are read from the session by name, then dynamic values are added under
	 * lower-cased keys, and each non-null value is binned and then capped. A dynamic value
	 * replaces a static one with the same lower-cased name. A null session gives an empty map. The
	 * session must be an InteractSession because of the cast. Both phases are timed separately.
	 */
	private Map<String, Object> getLearningAttributeMap(IInteractSession session, long offerId,
			Set<String> attributes, int action)
	{
		if (_logger.isDebugEnabled())
			_logger.debug("Getting values for learning attributes " + attributes);
		Map<String, Object> attrMap = new HashMap<String, Object>();
		if (session != null)
		{
		    long ts0 = System.currentTimeMillis();
		    Map<String, Object> map = new HashMap<String, Object>();
		    for (final String name : attributes) {
		        // Absent values are skipped, so the result holds only attributes that have a value
		        // in the session.
		        final Object value = ((InteractSession) session).getSessionData(name);
	                    
		        if(value != null)
		        {
		            map.put(name.toLowerCase(), value);
		            if(_logger.isTraceEnabled())
		                _logger.trace("Retrieved value for learning attribute "+name.toLowerCase()+"="+value);
		        }
		        else if(_logger.isDebugEnabled())
		            _logger.debug("Unable to retrieve value for learning attribute "+name);
		
		    }
		    
		    long ts1 = System.currentTimeMillis();
		    ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetLearningAttributeMap, ts1 - ts0);
		            
		    // Uses the session data view, which is where the dynamic name and value lists are
		    // read.
		    populateDynamicAttributes(session.getSessionData(), dynamicLearningAttributes, map);
		    for(final Entry<String, Object> attr : map.entrySet()) {
		        String name = attr.getKey();
		        Object value = attr.getValue();
		        if(value != null) {
		            // Binning comes before capping, so for binned attributes the cap counts bin
		            // names rather than raw values.
		            value = getBinForAttributeValue(offerId, name, value, action);
		            final Object valueToUse = figureOutWhatValueNameToLogUnder(name, value);
                    attrMap.put(name.toLowerCase(), valueToUse);
                    if(_logger.isDebugEnabled())
                        _logger.debug("Added value "+valueToUse+" for dynamic learning attribute "+name);
                }
            }
			long ts2 = System.currentTimeMillis();
			ServiceAPIMonitorObject.increaseMeasurementWithDuration(PerformanceMeasurementEntry.GetLearningAttributeMapDynamic, ts2 - ts1);
		}
		return attrMap;
	}

	/**
	 * Returns a new case-insensitive union of dynamic attribute names and the tracking set, so
	 * callers may change it freely.
	 */
	public Set<String> getAllLearningAttributes() {
		Set<String> temp = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		if (dynamicLearningAttributes != null) {
			for (DynamicLearningAttribute d : dynamicLearningAttributes) {
				temp.add(d.getAttrName());
			}
		}

		temp.addAll(staticAttributesForTracking);

		return temp;
	}

	/**
	 * Null or empty input leaves the current state as is. Both maps get the same Set instance for
	 * each lower-cased name, so values added later through tempNamesAndValues also appear in
	 * namesAndValues. The new maps are built aside and assigned at the end; for names differing
	 * only in case, the one iterated last wins.
	 */
	public void setAttributeNamesAndValues(Map<String, Set<Object>> namesAndValues) {
		if (namesAndValues == null || namesAndValues.isEmpty())
			return;
		
		Map<String, Set<Object>> tNamesAndValues = new HashMap<String, Set<Object>>();
		Map<String, Set<Object>> tTempNamesAndValues = new HashMap<String, Set<Object>>();
		for (String name : namesAndValues.keySet())
		{
			if (_logger.isTraceEnabled()) {
				_logger.trace("resetting attribute names and values state:" + name + ":" + namesAndValues.get(name).size());
			}
			
			tNamesAndValues.put(name.toLowerCase(), namesAndValues.get(name));
			tTempNamesAndValues.put(name.toLowerCase(), namesAndValues.get(name));
		}
		
		this.namesAndValues = tNamesAndValues;
		this.tempNamesAndValues = tTempNamesAndValues;
	}

	/**
	 * Decides whether a value is counted as itself or as otherBin. A known value is kept. If the
	 * known set already holds the configured maximum, any new value becomes otherBin. Otherwise
	 * the temporary set accepts new values until it reaches the maximum plus an offset: with
	 * maximum 3, offset 0 and temp {A,B,C}, A stays A and D becomes otherBin.
	 */
	private Object figureOutWhatValueNameToLogUnder(final String name, final Object value) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("Calling figureOutWhatValueNameToLogUnder "+name+":"+value);
		}
		
		Set<Object> values = namesAndValues.get(name.toLowerCase());
		if (values != null) {
			if (values.contains(value)) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Value exists and should be counted:"+value);
				}

				return value;
			}
		}
			
		// For example, with a maximum of 10 and 10 known values for the attribute, any value not
		// among them is reported as otherBin.
		if (values != null && values.size() >= learningConfig.getMaxAttributeValues()) {
			if (values.contains(value)) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Value exists and should be counted:"+value);
				}
				return value;
			} else {
				if (_logger.isTraceEnabled()) {
					_logger.trace("already have enough values - count as OTHER:"+value);
				}
				return otherBin;
			}
		}

		// The temporary set is created lazily and checked again inside the lock, so concurrent
		// first uses of an attribute share one set.
		Set<Object> tempValues = tempNamesAndValues.get(name.toLowerCase());
		if (tempValues == null) {
			synchronized (NEW_TMP_VALUES_FOR_ATTRIBUTE) {
				//just in case somebody else has slipped in before this synch!
				tempValues = tempNamesAndValues.get(name.toLowerCase());
				if (tempValues == null) {
					if (_logger.isTraceEnabled()) {
						_logger.trace("creating new tempValues:"+value);
					}
					
					tempValues = new HashSet<Object>();
					tempNamesAndValues.put(name.toLowerCase(),tempValues);
				}
			}
		}

		// Locking the set makes the contains, size and add steps atomic, so concurrent callers
		// cannot push it past its limit.
		synchronized (tempValues) {
			if (tempValues.contains(value)) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Value exists in tempValues and should be counted:"+value+":"+tempValues.size());
				}
				return value;
			}
			
			if (tempValues.size() >= getMaxAttributeValuesToCacheTemporarily(learningConfig.getMaxAttributeValues())) {
				if (_logger.isTraceEnabled()) {
					_logger.trace("Value does not exist in tempValues which is full and should be counted as OTHER:"+value);
				}
				return otherBin;
			}

			if (_logger.isTraceEnabled()) {
				_logger.trace("Value does not exist in tempValues and should be counted:"+value+":"+tempValues.size());
			}
			
			tempValues.add(value);
			return value;
		}
	}

	/**
	 * Adds an offset from the system property to the configured maximum, e.g. maximum 100 and
	 * property "20" give 120. A missing property means offset 0; text that is not an integer is
	 * logged and also gives 0. The offset may be negative.
	 */
	private int getMaxAttributeValuesToCacheTemporarily(int configuredMaxAttributeValues) {
		int offSet = 0;
		try {
			String offSetString = System.getProperty("com.pridaria.interact.learning.maxAttributeValueSizeOffSet");
			if (offSetString != null) {
				offSet = Integer.parseInt(offSetString);
			}
		} catch (NumberFormatException e) {
			_logger.warn("com.pridaria.interact.learning.maxAttributeValueSizeOffSet not set, defaulting to " + offSet, e);
		}
		return configuredMaxAttributeValues + offSet;
	}

	/**
	 * Removes entries by the exact name given, as the maps' own key lookup matches it.
	 */
	private void cleanChangedBins(Set<String> attributesWithChangedBins) {
		if (_logger.isTraceEnabled())
			_logger.trace("Cleaning data for attributes: " + attributesWithChangedBins + " from cache");
		for (String attr : attributesWithChangedBins) {
			tempNamesAndValues.remove(attr);
			namesAndValues.remove(attr);
		}
	}

	public ILearningConfig getLearningConfig() {
	    return learningConfig;
	}

	/**
	 * Background writer for raw value counts. Each cycle it sleeps, swaps attributeCounter for an
	 * empty map and pushes the old map as a snapshot, then writes every pending snapshot over one
	 * connection, committing each separately. A snapshot that fails is kept for the next cycle and
	 * dropped after its third failure.
	 */
	private class Persister extends InteractThread {
		/**
		 * Interval in milliseconds from a property in minutes, defaulting to 1: a value of 5 gives
		 * 300000.
		 */
		private final long interval = 60000 * Long.getLong("com.pridaria.interact.learning.originalValuePersistIntervalInMin", 1);

		/**
		 * A snapshot of counters with the minute stamp it was taken at and how often writing it
		 * has failed; fresh snapshots also use it, with zero failures.
		 */
		private class FailedData {
			final long ts;
			final Map<AttributeValueKey, AtomicInteger> data;
			int failures;
			public FailedData(long ts, Map<AttributeValueKey, AtomicInteger> data) {
				this.ts = ts;
				this.data = data;
				this.failures = 0;
			}
			@Override
			public String toString() {
				return "FailedData [ts=" + ts + ", data=" + data + ", failures=" + failures + "]";
			}
			
		}

		public Persister() {
		}

		@Override
		public void run() {
			Stack<FailedData> dataToProcess = new Stack<Persister.FailedData>();
			// The minute stamp is formatted as digits only and parsed into a long, so RecordTime
			// values sort in time order.
			final DateFormat df = new SimpleDateFormat("yyyyMMddHHmm");
			long sleepTime = interval;
            while (isActive()) {
                long startTS = System.currentTimeMillis();
                try {
                    // A cycle that took longer than the interval leaves a negative sleepTime,
                    // clamped to no sleep.
                    Thread.sleep(sleepTime > 0 ? sleepTime : 0);
                } catch (InterruptedException e) {
                    _logger.info("The persistence thread of original learning attribute values is stopping");
                }
                // Every row written this cycle, retried snapshots included, gets this cycle's
                // stamp in RecordTime; data.ts appears only in log messages.
                final long time= Long.valueOf(df.format(new Date()));
                final Map<AttributeValueKey, AtomicInteger> currentCounters = attributeCounter;
                // New counts from getBinForAttributeValue go to the fresh map, while this cycle
                // writes the old one.
                attributeCounter = new ConcurrentHashMap<AttributeValueKey, AtomicInteger>();
                // Pushed before the connection is opened, so if opening it fails the stack keeps
                // this and earlier snapshots for the next cycle without counting a failure.
                dataToProcess.push(new FailedData(time, currentCounters));
                Connection conn = null;
                try {
                    if (_logger.isDebugEnabled())
                        _logger.debug("Starting persisting original attribute values");
                    conn = DataSourceUtil.getConnection(learningConfig.getDataSourceName());
                    // Auto-commit is off so each snapshot's batch is committed as one unit.
                    conn.setAutoCommit(false);
                    PreparedStatement stmt = conn
                            .prepareStatement("insert into UACI_LearningAttributeHist (RecordTime, OfferId, AttributeName, StringValue, NumberValue, DateTimeValue, Action, Count) values (?, ?, ?, ?, ?, ?, ?, ?)");
                    // Snapshots to retry are gathered apart so the loop below ends when the stack
                    // empties; they are put back afterwards.
                    Stack<FailedData> newDataToProcess = new Stack<Persister.FailedData>();
                    while (!dataToProcess.isEmpty()) {
                        final FailedData data = dataToProcess.pop();
                        try {
                            int recordSize = data.data.size();
                            int recordsToPersist = 0;
                            if (_logger.isDebugEnabled())
                                _logger.debug("Persisting " + recordSize + " records");
                            for (Entry<AttributeValueKey, AtomicInteger> c : data.data.entrySet()) {
                                final AttributeValueKey key = c.getKey();
                                final long offerId = key.offerId;
                                final String attrName = key.attrName;
                                try {
	                                    // The raw value is converted into a typed value whose type
	                                    // code picks the column to fill; the other two value
	                                    // columns stay null.
	                                    AttrValue attrValueObj = AttrValue.getStringFromObject(key.attrValue);
	                                    Object value = attrValueObj.getValue();
	                                    int action = key.action;
	
	                                    String strValue = null;
	                                    Double numValue = null;
	                                    Date dateValue = null;
	                                    int attrValueType = attrValueObj.getType();
	                                    // 0: numeric, 2: date/time, anything else is stored as a string
	                                    if (attrValueType == 0) {
	                                        // Numbers are widened to Double; any other value is
	                                        // parsed from its string form, which throws for
	                                        // non-numeric text and skips that record.
	                                        numValue = (value instanceof Double) ? (Double) value : (value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value)));
	                                    } else if(attrValueType == 2){
	                                        dateValue = (Date) value;                                    
	                                    } else {
	                                    		strValue = (value instanceof String) ? (String) value : String.valueOf(value);                                    	
	                                    }
	                                    stmt.setLong(1, time);
	                                    stmt.setLong(2, offerId);
	                                    stmt.setString(3, attrName);
	                                    DataSourceUtil.setString(stmt, 4, strValue);
	                                    DataSourceUtil.setDouble(stmt, 5, numValue);
	                                    DataSourceUtil.setTimestamp(stmt, 6, dateValue);
	                                    stmt.setInt(7, action);
	                                    stmt.setInt(8, c.getValue().intValue());
                                    stmt.addBatch();
                                    recordsToPersist++;
                                } catch (Exception exVal) {
                                	// Database errors end the whole snapshot so it is retried;
                                	// other errors skip only the record that caused them.
                                	if (exVal instanceof SQLException)
                                		throw exVal;
                                    _logger.warn("Error persisting raw learning data for offer=" + offerId + ", attribute " + attrName + "=" + key.attrValue, exVal);
                                }
                            }
                            // A snapshot with no usable records runs no batch and no commit.
                            if (recordsToPersist > 0) {
                                int[] recordsPersisted = stmt.executeBatch();
                                conn.commit();
                                for (int r : recordsPersisted)
                                    _logger.debug("Persisted records: " + r);
                            }
                        } catch (Exception e) {
                            data.failures++;
                            // The first and second failures requeue the snapshot; the third drops
                            // it with an error log.
                            if (data.failures < 3) {
                                _logger.warn("Error persisting raw learning attribute value at " + data.ts + ". Will retry", e);
                                newDataToProcess.push(data);
                            } else {
                                _logger.error("Failed to persist raw learning attribute values collected at " + data.ts + " for " + data.failures
                                        + " times. Data will be dropped");
                                if (_logger.isTraceEnabled())
                                    _logger.trace(String.valueOf(data));
                            }
                        }
                    }
                    dataToProcess.addAll(newDataToProcess);
                } catch (Exception ex) {
                    _logger.error("Error opening connection for persisting raw learning attribute values", ex);
                } finally {
                    DataSourceUtil.closeConnection(conn, true);
                }
                long endTS = System.currentTimeMillis();
                // The time spent this cycle is subtracted so cycles start about one interval
                // apart: interval 60000 and 4000 ms of work give a 56000 ms sleep.
                sleepTime = interval - (endTS - startTS);
            }
			
		}
	}

	/**
	 * Attribute name to its value bins, case-insensitive in normal use; parseBins replaces the
	 * whole map, and volatile lets lookup threads see the new map.
	 */
	private volatile Map<String, Set<AttributeValueBin>> attributeBins = new TreeMap<String, Set<AttributeValueBin>>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Null whenever the persist option is SaveNone.
	 */
	private Persister persistThread = null;
	/**
	 * Value reported for a binned attribute's value that fits no bin, or when the distinct-value
	 * cap is reached.
	 */
	private String otherBin;

	/**
	 * Adds to whichever map is current; the next parseBins replaces that map, dropping bins added
	 * here.
	 */
	synchronized void addBin(String attributeName, AttributeValueBin bin) {
		Set<AttributeValueBin> bins = attributeBins.get(attributeName);
		if (bins == null) {
			bins = new HashSet<AttributeValueBin>();
			attributeBins.put(attributeName, bins);
		}
		bins.add(bin);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	Map<String, Set<AttributeValueBin>> getAllBins() {
		return attributeBins;
	}

	/**
	 * Counter key for one raw value of one attribute under one offer and action; all four fields
	 * take part in equals and hashCode, so each distinct combination gets its own counter and
	 * history row.
	 */
	static class AttributeValueKey {
		public AttributeValueKey(long offerId, String attrName, Object attrValue, int action) {
			super();
			this.offerId = offerId;
			this.attrName = attrName;
			this.attrValue = attrValue;
			this.action = action;
		}

		private final long offerId;
        private final String attrName;
        private final Object attrValue;
        private final int action;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + action;
			result = prime * result + ((attrName == null) ? 0 : attrName.hashCode());
			result = prime * result + ((attrValue == null) ? 0 : attrValue.hashCode());
			result = prime * result + (int) (offerId ^ (offerId >>> 32));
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
			AttributeValueKey other = (AttributeValueKey) obj;
			if (action != other.action)
				return false;
			if (attrName == null) {
				if (other.attrName != null)
					return false;
			} else if (!attrName.equals(other.attrName))
				return false;
			if (attrValue == null) {
				if (other.attrValue != null)
					return false;
			} else if (!attrValue.equals(other.attrValue))
				return false;
			if (offerId != other.offerId)
				return false;
			return true;
		}
    }

    /**
     * Shared by request threads, which increment it, and the Persister, which swaps it for an
     * empty map each cycle.
     */
    ConcurrentMap<AttributeValueKey, AtomicInteger> attributeCounter = new ConcurrentHashMap<AttributeValueKey, AtomicInteger>();

	/**
	 * Attributes without bins keep the value unchanged. With bins, the first bin whose belong
	 * accepts the value, in the set's iteration order, gives its bin value, and otherwise
	 * otherBin; an empty bin set therefore maps every value to otherBin. SaveAllValues counts
	 * actions 1 to 3 for every attribute; SaveBinnedValues counts them only for attributes with
	 * bins. The count is keyed by the raw value, e.g. bins Low [0,10) and High [10,∞) map 12 to
	 * High but count 12.
	 */
	public Object getBinForAttributeValue(long offerId, String attributeName, Object value, int action) {
		// only accept (1), reject (2) and positive response (3) events are persisted
		final boolean actionToPersist = action == 1 || action == 2 || action == 3;
		boolean toPersist = actionToPersist && persistOption == PersistOption.SaveAllValues;
		Object binValue = value;
		if (_logger.isTraceEnabled()) {
			_logger.trace("Searching the BIN for attribute " + attributeName + "=" + String.valueOf(value));
		}
		outer : {
			Set<AttributeValueBin> valueBins = attributeBins.get(attributeName);
            if (valueBins != null) {
                if (!toPersist) {
                    toPersist = actionToPersist && persistOption == PersistOption.SaveBinnedValues;
                }
				if (_logger.isTraceEnabled()) {
					_logger.trace("Found BIN definition(s) for attribute " + attributeName);
				}
                binValue = otherBin;
                for(AttributeValueBin bin : valueBins) {
                    if (bin.belong(value)) {
                        binValue = bin.binValue();
                        if (_logger.isTraceEnabled()) {
                            _logger.trace("Found BIN for attribute " + attributeName + "=" + String.valueOf(value) + ": " + String.valueOf(binValue));
                        }
                        break outer;
                    }
                }
			}
        }
 		if (toPersist) {
 			AttributeValueKey key = new AttributeValueKey(offerId, attributeName, value, action);
 			// The creator supplies a zero counter for a key not yet in the map, so the first
 			// increment gives a count of 1.
 			AtomicInteger counter = MiscellaneousUtils.putAndGetFromConcurrentMap(attributeCounter, key, new IMapValueCreator<AttributeValueKey, AtomicInteger>() {
 				@Override
 				public AtomicInteger createValue(AttributeValueKey mapKey) {
 					return new AtomicInteger();
 				}
 			});
 			counter.incrementAndGet();
 		}
        if (_logger.isTraceEnabled()) {
            _logger.trace("The value used for attribute " + attributeName + "=" + String.valueOf(value) + " is " + String.valueOf(binValue));
        }
		return binValue;
	}
    
    /**
     * Returns the live set, cleared and refilled on each initialization.
     */
    public Set<String> getStaticLearningAttributes()
    {
		return globalStaticLearningAttributes;
    }
    
	/**
	 * Setup without configuration lookup or Persister thread: counting is forced to SaveAllValues
	 * and bins come from the given deployment config. Because the bin map is emptied before
	 * parseBins runs with reinitialize set, every attribute with bins counts as changed and its
	 * stored data is deleted.
	 */
	void initializeJUnit(ILearningConfig learningCfg, DepInteractLearningConfig depLearningCfg) {
		persistOption = PersistOption.SaveAllValues;
		learningConfig = learningCfg;
		setLearningConfig(learningConfig);
		if (globalStaticLearningAttributes == null)
		    globalStaticLearningAttributes = new HashSet<String>();
        else
            globalStaticLearningAttributes.clear();
		
		for (ILearningAttribute attr : learningConfig.getLearningAttributes()) {
			if(attr != null && attr.getName() != null && attr.getName().length() > 0) {
				globalStaticLearningAttributes.add(attr.getName().toLowerCase());
			}
		}
		
		loadDynamicLearningAttributes();

		attributeBins = new HashMap<String, Set<AttributeValueBin>>();
		otherBin = learningCfg.getOtherAttributeValue();
		Set<String> binChangedAttrs = parseBins(depLearningCfg, true);
		// Never null here, since parseBins is called with reinitialize set.
		if (!binChangedAttrs.isEmpty()) {
			cleanChangedBins(binChangedAttrs);
			removeChangedBinData(learningConfig.getDataSourceName(), learningConfig.getSchemaName(), binChangedAttrs);
		}
	}

	/**
	 * Deletes rows for the given attributes from four tables in one transaction, matching names
	 * case-insensitively via LOWER(AttributeName). The schema prefix is added only when the schema
	 * is not blank. On a listed failure the transaction is rolled back and an error asks for
	 * redeployment.
	 */
	private void removeChangedBinData(final String dsName, final String schema, final Set<String> binChangedAttrs) {
		if (_logger.isTraceEnabled()) {
			_logger.trace("Cleaning data for attributes: " + binChangedAttrs + " in " + dsName + "." + schema);
		}
		Connection conn = null;
		try {
			conn = DataSourceUtil.getConnection(dsName);
			conn.setAutoCommit(false);
			Statement stmt = conn.createStatement();
			// The table name is left as %s and filled per table; the whole generated IN clause is
			// lower-cased so it matches the lower-cased column.
			final String sql = "delete from " + (StringUtils.isBlank(schema) ? "" : (schema + ".")) + "%s where LOWER(AttributeName) in "
					+ DataSourceUtil.generateInClause(binChangedAttrs, String.class).toLowerCase();
			String modifiedSql = String.format(sql, "UACI_OfferStats");
			int updateCount = stmt.executeUpdate(modifiedSql);
			if (_logger.isTraceEnabled())
				_logger.trace("Updated " + updateCount + " records with SQL: " + modifiedSql);

			//delete old data from UACI_OfferStatsTx
			modifiedSql = String.format(sql, "UACI_OfferStatsTx");
			updateCount = stmt.executeUpdate(modifiedSql);
			if (_logger.isTraceEnabled())
				_logger.trace("Updated " + updateCount + " records with SQL: " + modifiedSql);

            //delete old data from UACI_OfferStatsTx_2
			modifiedSql = String.format(sql, "UACI_OfferStatsTx_2");
            updateCount = stmt.executeUpdate(modifiedSql);
            if (_logger.isTraceEnabled())
                _logger.trace("Updated " + updateCount + " records with SQL: " + modifiedSql);
            
			modifiedSql = String.format(sql, "UACI_AttributeValue");
			updateCount = stmt.executeUpdate(modifiedSql);
			if (_logger.isTraceEnabled())
				_logger.trace("Updated " + updateCount + " records with SQL: " + modifiedSql);

			// One commit after all four deletes, so the tables are cleaned together or not at all.
			conn.commit();
		} catch (SQLException | ClassNotFoundException | InstantiationException | IllegalAccessException | NamingException ex) {
			DataSourceUtil.rollback(conn);
			_logger.error("Error cleaning up the previously aggregated data for attributes " + binChangedAttrs + " Please re-deploy", ex);
		} finally {
			DataSourceUtil.closeConnection(conn, true);
		}
	}

	/**
	 * Uses the learning config from the global deployment cache.
	 */
	private Set<String> parseBins(boolean isReinitialize) {
		return parseBins(DeploymentCacheManager.getInstance().getGlobalData().getLearningConfig(), isReinitialize);
	}

	/**
	 * Builds a new case-insensitive map of bins. A LIST bin's kind follows its first value:
	 * strings give a case-insensitive set, other Comparable values a plain set, and any value of a
	 * different kind, or an empty list, yields no bin. A RANGE bin needs each bound to be null or
	 * Comparable. An attribute whose definitions are all rejected still gets an empty set.
	 */
	Set<String> parseBins(DepInteractLearningConfig depLearningCfg, boolean isReinitialize) {
		Map<String, Set<AttributeValueBin>> theBins = new TreeMap<String, Set<AttributeValueBin>>(String.CASE_INSENSITIVE_ORDER);
		Map<String, Set<DepLearningBinDefinition>> bins = (depLearningCfg == null ? null : depLearningCfg.getAttributeBins());
        if (bins != null && !bins.isEmpty())
        {
            for (Entry<String, Set<DepLearningBinDefinition>> attr : bins.entrySet())
            {
                String attrName = attr.getKey();
                Set<AttributeValueBin> attrBins = new HashSet<AttributeValueBin>();
                Set<DepLearningBinDefinition> depAttrBins = attr.getValue();
                if (depAttrBins != null && !depAttrBins.isEmpty())
                {
                    for (DepLearningBinDefinition depBin : depAttrBins)
                    {
                        AttributeValueBin bin = null;
                        switch (depBin.getType())
                        {
                        case LIST:
							 if (!depBin.getValues().isEmpty()) {
                                Serializable vFirst = depBin.getValues().iterator().next();
								// For example ["Gold", 5] starts with a String, hits 5 and yields
								// no bin, while [1, 2.5] yields a Comparable set.
								if (vFirst instanceof String) {
									// string values are compared ignoring case
									boolean allValid = true;
									Set<String> validValues = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER);
									for (Serializable v : depBin.getValues()) {
										if (v instanceof  String) {
											validValues.add((String)v);
										} else {
											allValid = false;
											break;
										}
									}
									if (allValid)
										bin = AttributeValueBin.createBin(depBin.getName(), validValues);

								} else if (vFirst instanceof Comparable) {
									boolean allValid = true;
									final Set<Comparable> validValues = new HashSet<Comparable>();
									for(Serializable v : depBin.getValues())
                                    {
                                    	if (v instanceof  Comparable) {
									    validValues.add((Comparable)v);
										} else {
											allValid = false;
                                        break;
									}
								}
									if (allValid)
                                    bin = AttributeValueBin.createBin(depBin.getName(), validValues);
								}
							}							
                            break;
                        case RANGE:
                            {
                                Serializable minVal = depBin.getMinValue();
                                Serializable maxVal = depBin.getMaxValue();
								// Bounds are passed with their inclusive flags; a bound that is
								// neither null nor Comparable drops the range.
								if ((minVal == null || minVal instanceof Comparable) && (maxVal == null || maxVal instanceof Comparable)) {
									bin = AttributeValueBin.createBin(depBin.getName(), (Comparable) minVal, depBin.isMinInclusive(), (Comparable)maxVal, depBin.isMaxInclusive());
								}
								break;
									}
                        default:
                            break;
								}
								if (bin != null) 
									attrBins.add(bin);
							}
					}
				if (_logger.isDebugEnabled())
					_logger.debug("BINs for attribute " + attrName + ": " + attrBins);
				theBins.put(attrName, attrBins);
			}
		}
		// Stays null when not reinitializing, which callers check for.
		Set<String> changedAttributes = null;
		// An attribute counts as changed if it lost all bins, gained bins, has a different number
		// of bins, or has an old bin not equal to any new one. For example, old Age {Low, High}
		// and new Age {Low, High, Mid} differ in size, so Age is changed.
		if (isReinitialize) {
			changedAttributes = new HashSet<String>();
			for (String oldBinnedAttr : attributeBins.keySet()) {
				if (!theBins.containsKey(oldBinnedAttr)) {
					changedAttributes.add(oldBinnedAttr);
				}
			}
			for (Entry<String, Set<AttributeValueBin>> entry : theBins.entrySet()) {
				String binnedAttr = entry.getKey();
				Set<AttributeValueBin> oldAttrBins = attributeBins.get(binnedAttr);
				if (oldAttrBins == null) {
					changedAttributes.add(binnedAttr);
					continue;
				} 
				Set<AttributeValueBin> newAttrBins = entry.getValue();
				if (oldAttrBins.size() != newAttrBins.size()) {
					changedAttributes.add(binnedAttr);
					continue;
				} 
				for (AttributeValueBin bin : oldAttrBins) {
					if (!newAttrBins.contains(bin)) {
						changedAttributes.add(binnedAttr);
						break;
					}
				}
			}
			_logger.info("The following attributes have different bins and their old data will be removed: " + changedAttributes);
		}
		// Swapped in only after the comparison, which needs the old map.
		attributeBins = theBins;
		return changedAttributes;
	}
    
    public void setLearningConfig(ILearningConfig learningConfig) {
        this.learningConfig = learningConfig;
    }

    /**
     * Returns the current set; updateLearningAttributeList replaces the reference rather than
     * changing it.
     */
    public Set<String> getStaticAttributesForTracking() {
        return staticAttributesForTracking;
}

}
