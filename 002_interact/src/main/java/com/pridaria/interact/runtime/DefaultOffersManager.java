/*
 * Loads default offers from database tables and keeps them in memory in two lookup maps. The first
 * holds the rows of the schema-qualified UACI_DefaultOffers table, grouped by upper-cased audience
 * level and keyed by cell code, offer code and zone. The second, per deployed interactive channel
 * id, holds that channel's own default offer table for each audience level. initialize reloads
 * both, the global map first, and getDefaultOffers prefers the channel map and falls back to the
 * global one. Each reload builds a whole new map before replacing the field, and getInstance
 * returns an installed test instance in place of the singleton.
 */
package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffersByTbl;
import com.pridaria.Campaign.interact.deployment.model.DepOffersByTblKey;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.DataSourceConfig;
import com.pridaria.interact.exceptions.DefaultOffersManagerException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.monitoring.DefaultOffersStats;
import com.pridaria.interact.session.AudienceId;
import com.pridaria.interact.treatment.DefaultOffer;
import com.pridaria.interact.treatment.OfferCodeCellCodeKey;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * handles the loading and transformations for default offers
 */
public class DefaultOffersManager {

	/**
	 * initialize always reloads this eager singleton, even when it is called on a test instance.
	 */
	private static DefaultOffersManager _manager = new DefaultOffersManager();
	private static DefaultOffersManager _testImpl = null;

	/*
	 * default offers by audience level, and per IC:
	 * Map<IC, Map<Audience Level, Map<default offer key (cell code offer code zone),
	 * default offer score override data>>>
	 */
	private Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> _defaultOffers = new Hashtable<String, Map<OfferCodeCellCodeKey, IScoreOverride>>();
	/**
	 * Keyed by interactive channel id, then by upper-cased audience level. It is replaced as a
	 * whole on each reload.
	 */
	private Map<Long, Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>>> _defaultOffersByIC = new Hashtable<Long, Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>>>();
	private static InteractLogger _logger = InteractLogger
			.getLogger(DefaultOffersManager.class);
	public static final String DEFAULT_OFFERS_TABLE_NAME = "UACI_DefaultOffers";
	
	/**
	 * Protected so that a test subclass can be made and installed through initializeUnitTestMode.
	 */
	protected DefaultOffersManager() {
	}

	public static DefaultOffersManager getInstance() {
		if (_testImpl != null) {
			return _testImpl;
		} else {
			return _manager;
		}
	}
	
	/**
	 * Passing null brings getInstance back to the singleton.
	 */
	public static void initializeUnitTestMode(DefaultOffersManager testImpl) {
		_testImpl = testImpl;
	}

	/**
	 * initializes the DefaultOffersManager by loading the default offers table
	 * and transforming the data in the methods below
	 * 
	 * @throws SystemException
	 */
	public synchronized void initialize() throws SystemException {
		long start = System.currentTimeMillis();
		DefaultOffersStats.getInstance().increaseDefaultOffersDuration(
				System.currentTimeMillis() - start);

		_logger.info("calling DefaultOffersManager.initialize: " + new Date());
		// The global map is replaced before the channel maps are loaded, so if the second load
		// throws, the new global map stays with the old channel maps. The call counter is only
		// increased when both loads succeed.
		_manager.setDefaultOffers();
		_manager.setDefaultOffersByIC();
		DefaultOffersStats.getInstance().increaseDefaultOffersCalls();
	}

	/**
	 * reads the JNDI name of the production user data source
	 * 
	 * @return the jndi string
	 * @throws DefaultOffersManagerException if no JNDI name is configured
	 */
	private String getJndiString() throws DefaultOffersManagerException {
		String jndi = ConfigurationManager.getInstance().getRuntimeBean()
				.getProdUserDataSource().getJndiName();
		// An empty JNDI name is rejected the same way as a missing one.
		if (jndi == null || jndi.length() == 0) {
			throw new DefaultOffersManagerException(
					InteractErrorCode.PRODRUNDATASOURCE_JNDI_NOT_CONFIGURED);
		} else {
			return jndi;
		}
	}

	/**
	 * builds the default offers table name, prefixed with the configured schema
	 * 
	 * @return the table name
	 */
	private String getTable() {
		String table;
		ConfigurationManager configurationManager = ConfigurationManager
				.getInstance();
		DataSourceConfig dataSourceConfig = configurationManager
				.getRuntimeBean().getProdUserDataSource();
		String name = dataSourceConfig.getSchema();
		// A blank schema (null, empty or only spaces) gives the bare table name. Schema "RT" gives
		// "RT.UACI_DefaultOffers".
		if (name == null || name.trim().length() < 1)
			table = DEFAULT_OFFERS_TABLE_NAME;
		else
			table = new StringBuilder().append(name).append(".")
					.append(DEFAULT_OFFERS_TABLE_NAME).toString();
		return table;
	}

	/**
	 * Checks every deployed audience level against the channel's table map. Only levels that have
	 * a default offer table get an entry, under the upper-cased audience name, so other levels
	 * fall back to the global map in getDefaultOffers.
	 */
	private Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> getDefaultOffersMap(long icid) throws SystemException {
		Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> defaultOffersByAudienceLevel = new Hashtable<String, Map<OfferCodeCellCodeKey, IScoreOverride>>();
		
		// get the valid audience levels
		Collection<DepAudienceLevel> audienceLevels = DeploymentCacheManager.getInstance().getAudienceLevels();
		for (DepAudienceLevel depAudienceLevel : audienceLevels) {
			// get the default offers table of each audience level (table kind 3)
			DepOffersByTblKey key = new DepOffersByTblKey(3, depAudienceLevel.getAudienceName());
			// The channel is looked up again on each pass of the loop over audience levels.
			DepInteractChannel ic = DeploymentCacheManager.getInstance().getInteractiveChannel(icid);
			if (ic.getOffersByTblMap() != null && ic.getOffersByTblMap().containsKey(key)) {
				DepOffersByTbl depOffersByTbl = ic.getOffersByTblMap().get(key);
				Map<OfferCodeCellCodeKey, IScoreOverride> defaultOffers = getDefaultOffersMap(depOffersByTbl);
				defaultOffersByAudienceLevel.put(depAudienceLevel.getAudienceName().toUpperCase(), defaultOffers);
			}
		}
		
		return defaultOffersByAudienceLevel;
	}
	
	/**
	 * loads the default offers of the given table and returns them keyed by
	 * cell code, offer code and zone
	 * 
	 * @return the Map<OfferCodeCellCodeKey, IScoreOverride>
	 * 
	 * @throws SystemException
	 */
	private Map<OfferCodeCellCodeKey, IScoreOverride> getDefaultOffersMap(DepOffersByTbl depOffersByTbl)
			throws SystemException {

		String table = null;
		String schema = ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource().getSchema();
		// StringUtils.isBlank treats null, empty and whitespace-only strings alike, the same rule
		// getTable uses for the schema.
		if (StringUtils.isBlank(schema))
			table = depOffersByTbl.getPhysicalTable();
		else
			table = schema + "." + depOffersByTbl.getPhysicalTable();
		QueryUtil.SqlTemplate sqlTemplate = QueryUtil.buildSqlTemplate(table, (AudienceId) null);
		List<Map<String, Object>> listOfRows = null;

		try {
			listOfRows = QueryUtil.executeQuery(getJndiString(), sqlTemplate, true, true);
		} catch (SystemException e) {
			// A query failure is rethrown with the SQL text as its argument, keeping the original
			// error code, cause and message.
			Serializable[] args = { sqlTemplate.toString() };
			throw new DefaultOffersManagerException(
					e.getErrorCodeWithBundle(),
					args,
					e,
					e.getMessage());
		}

		Map<OfferCodeCellCodeKey, IScoreOverride> result = new HashMap();
		// Rows that share cell code, offer code and zone overwrite each other, so the last such
		// row returned wins.
		for (Map<String, Object> row : listOfRows) {
			DefaultOffer defaultOffer = new DefaultOffer(row);
			result.put(
					new OfferCodeCellCodeKey(defaultOffer.getCellCode(),
							defaultOffer.getOfferCode(), defaultOffer.getZone()),
					defaultOffer);
		}

		if (_logger.isDebugEnabled()) {
			if (listOfRows != null && !listOfRows.isEmpty()) {
				if (_logger.isDebugEnabled())
					_logger.debug("loading this many default offers :"
							+ listOfRows.size()+ " for " + depOffersByTbl);
			} else {
				_logger.debug("no records from the default offers table");
			}
		}

		return result;
	}
	
	/**
	 * gets the default offers and returns a Map<String AudienceLevel,
	 * Map<OfferCodeCellCodeKey, IScoreOverride>>; rows without an audience
	 * level are skipped
	 * 
	 * @return the Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>>
	 * 
	 * @throws SystemException
	 */
	private Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> getDefaultOffersMap()
			throws SystemException {
		_logger.debug("calling DefaultOffersManager.getDefaultOffersMap");
		String jndi = getJndiString();
		String table = getTable();
		QueryUtil.SqlTemplate sqlTemplate = QueryUtil.buildSqlTemplate(table,
				(AudienceId) null);

		// Concatenating with "" turns the template into its toString text for the message.
		String debugMessage = String.format(
				"Executing query to retrieve rows.              "
						+ "jndiDataSource=%s  table=%s  query=[%s]", jndi,
				table, "" + sqlTemplate);
		_logger.debug(debugMessage);

		List<Map<String, Object>> listOfRows = null;

		try {
			listOfRows = QueryUtil.executeQuery(jndi, sqlTemplate, true, true);
		} catch (SystemException e) {
			Serializable[] args = { sqlTemplate.toString() };
			throw new DefaultOffersManagerException(
					e.getErrorCodeWithBundle(),
					args,
					e,
					e.getMessage());
		}

		debugMessage = String
				.format("Query returned the following number of rows.   "
						+ "jndiDataSource=%s  table=%s  rowCount=%d",
						jndi, table, listOfRows.size());
		_logger.debug(debugMessage);

		Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> result = new HashMap();
		for (Map<String, Object> row : listOfRows) {
			DefaultOffer defaultOffer = new DefaultOffer(row);

			String audienceLevel = defaultOffer.getAudienceLevel();
			// Upper-casing lets any case of the same name group together and match the upper-cased
			// lookups, for example "customer" and "Customer" both map to "CUSTOMER".
			audienceLevel = (audienceLevel != null) ? audienceLevel
					.toUpperCase() : null;

			if (_logger.isDebugEnabled()) {
				debugMessage = String
						.format("Creating default offer from row.               "
								+ "jndiDataSource=%s  table=%s  row=%s  audienceLevel=%s",
								jndi, table, "" + row, audienceLevel);
				_logger.debug(debugMessage);
			}

			// A row without an audience level is logged as an error and left out, and the load
			// goes on with the next row.
			if (audienceLevel == null) {
				/* skip this row as AudienceLevel cannot be NULL */
				_logger.error(
						String.format("Skipping row as AudienceLevel column is NULL.  "
								+ "jndiDataSource=%s  table=%s  row=%s  audienceLevel=%s  remedy='Enter a valid audience level string into the AudienceLevel column to correct it.'",
								jndi, table, "" + row, audienceLevel));
				continue;
			}

			Map<OfferCodeCellCodeKey, IScoreOverride> offersByAudienceLevel = result
					.get(audienceLevel);
			// The inner map for an audience level is made when its first row is seen.
			if (offersByAudienceLevel == null) {
				offersByAudienceLevel = new HashMap();
				result.put(audienceLevel, offersByAudienceLevel);
			}
			// As in the per-channel load, a later row with the same cell code, offer code and zone
			// replaces the earlier one.
			offersByAudienceLevel.put(new OfferCodeCellCodeKey(defaultOffer
					.getCellCode(), defaultOffer.getOfferCode(), defaultOffer
					.getZone()), defaultOffer);
		}

		if (_logger.isDebugEnabled()) {
			if (listOfRows != null && !listOfRows.isEmpty()) {
				_logger.debug("loading this many default offers:"
						+ listOfRows.size());
			} else {
				_logger.debug("no records from the default offers table");
			}
		}

		return result;
	}

	public boolean isDefaultOfferEnabled() {
		return ConfigurationManager.getInstance().getProfileBean()
				.getEnableDefaultOfferLookup();
	}

	public Map<OfferCodeCellCodeKey, IScoreOverride> getDefaultOffers(
			String audienceLevel, DeploymentCache deploymentCache) {
		// The audience level is upper-cased for each lookup, and a null level throws
		// NullPointerException. The channel id comes from the deployment cache. If that channel
		// has a map for the level, it is used, for example channel 7 with a CUSTOMER entry.
		// Otherwise the global map is used, and the result is null when neither has the level.
		if (_defaultOffersByIC.containsKey(deploymentCache.getIC().getId()) &&
				_defaultOffersByIC.get(deploymentCache.getIC().getId()).containsKey(audienceLevel.toUpperCase())) {
			// The stored map itself is returned, not a copy.
			return _defaultOffersByIC.get(deploymentCache.getIC().getId()).get(audienceLevel.toUpperCase());
		} else {
			// The field is read once into a local variable, so this lookup uses a single map even
			// if a reload replaces the field meanwhile.
			Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> offers = _defaultOffers;
			return offers.get(audienceLevel.toUpperCase());
		}
	}

	/**
	 * reloads the default offers from the default offers table
	 * @throws SystemException 
	 */
	public synchronized void setDefaultOffers() throws SystemException {
		// The new map is built completely before being assigned, so the field never points to a
		// half-filled map.
		Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> newOffers = getDefaultOffersMap();
		this._defaultOffers = newOffers;
	}
	
	/**
	 * reloads the default offers of each deployed interactive channel
	 * @throws SystemException 
	 */
	public synchronized void setDefaultOffersByIC() throws SystemException {
		// When there are no channel ids, the channel map is replaced by an empty one. A channel
		// with no matching tables still gets an entry, holding an empty map.
		Set<Long> ics =  DeploymentCacheManager.getInstance().getICIds();
		Map<Long, Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>>> tempDefaultOffersByIC = new Hashtable<Long, Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>>>();
		if (ics != null) {
			for(Long icid : ics) {
				Map<String, Map<OfferCodeCellCodeKey, IScoreOverride>> defaultOffersByAudienceLevel = getDefaultOffersMap(icid.longValue());
				tempDefaultOffersByIC.put(icid, defaultOffersByAudienceLevel);
			}
		}
		
		// The whole map is replaced at once, the same way as in setDefaultOffers.
		this._defaultOffersByIC = tempDefaultOffersByIC;
	}
}
