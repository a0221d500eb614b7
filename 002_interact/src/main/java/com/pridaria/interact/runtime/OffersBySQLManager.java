/*
 * Looks up offers by running parameterized SQL templates against the product user data source.
 * initialize collects templates from two places: per-audience-level configuration where raw SQL is
 * enabled, and the named SQL of each deployed interactive channel. It keys each template with
 * createUniqueName and registers the set with SQLParserManager. At request time getOffers rebuilds
 * the same key, binds session data into the template and checks OfferCacheManager before querying
 * the database. Each returned row becomes an OffersBySQL keyed by cell code, offer code and zone.
 */
package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffersBySQL;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.OffersByRawSQLBean;
import com.pridaria.interact.exceptions.OffersBySQLException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.sqlparser.IParsedResult;
import com.pridaria.interact.sqlparser.SQLParserManager;
import com.pridaria.interact.treatment.OfferCodeCellCodeKey;
import com.pridaria.interact.treatment.OffersBySQL;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OffersBySQLManager {

	protected OffersBySQLManager() {
		super();
	}

	public static final String PREFIX_IC = "ic";
	public static final String PREFIX_AUD = "aud";
	

	/**
	 * When set, this instance is returned by getInstance in place of the shared singleton.
	 */
	private static OffersBySQLManager _testImpl = null;
	private static OffersBySQLManager _manager = null;
	private static Object MUTEX = new Object();

	private static InteractLogger _logger = InteractLogger
			.getLogger(OffersBySQLManager.class);

	/**
	 * getInstance
	 * 
	 * @return OffersBySQLManager instance
	 */
	public static OffersBySQLManager getInstance() {

		if (_testImpl != null)
			return _testImpl;
		// The second check under MUTEX stops two threads that both saw null from each creating an
		// instance.
		if (_manager == null) {
			synchronized (MUTEX) {
				if (_manager == null) {
					_manager = new OffersBySQLManager();
				}
			}
		}
		return _manager;
	}

	/**
	 * Passing null makes getInstance fall back to the lazily created singleton.
	 */
	public static void initializeUnitTestMode(OffersBySQLManager testImpl) {
		_testImpl = testImpl;
	}

	//
	// ---------------------------------------------------------------------
	// Request Life cycle Operations
	// ---------------------------------------------------------------------
	//
	/**
	 * initialize (server + structural...)
	 * 
	 * @throws OffersBySQLException
	 */
	public synchronized void initialize() throws OffersBySQLException {

		_logger.info("Calling OfferBySQLManager.initialize()");

		List<String> audienceLevels =
			ConfigurationManager.getInstance().getProfileBean().getAudienceLevels();

		// Returning here also skips the interactive channel loop, so no channel templates are
		// registered when no audience levels are configured.
		if (audienceLevels == null) {
			_logger.info("no audience levels defined");
			return;
		}

		// Hashtable rejects null keys and values, so a null template from configuration or a
		// channel throws NullPointerException here.
		Hashtable<String,String> sqlTemplates = new Hashtable<String,String>();

		for (String audienceLevel : audienceLevels) {
			OffersByRawSQLBean offersByRawSQLBean = 
				ConfigurationManager.getInstance().getOffersByRawSQLBean(audienceLevel);
		
			if (offersByRawSQLBean.getEnableOffersByRawSQL()) {
				// need to initialize with the key values
				for (Map.Entry<String,String> e : offersByRawSQLBean.getSQLTemplateMap().entrySet()) {
					// For audience level "Customer" and template key "top", the template is stored
					// under "aud.Customer.top".
					sqlTemplates.put(createUniqueName(PREFIX_AUD,
						audienceLevel, e.getKey()), e.getValue());
				}
			}
		}
		Set<Long> ics = DeploymentCacheManager.getInstance().getICIds();
		if (ics != null) {
			for (Long icid : ics) {
				DepInteractChannel ic =	DeploymentCacheManager.getInstance()
						.getInteractiveChannel(icid);
				if ((ic.getOffersBySQLMap() != null)
						&& (!ic.getOffersBySQLMap().isEmpty())) {
					Iterator<DepOffersBySQL> iterator = ic.getOffersBySQLMap().values().iterator();
					while (iterator.hasNext()) {
						final DepOffersBySQL os = iterator.next();
						// Channel 42 with SQL name "best" gives "ic.42.best". The prefixes keep
						// channel and configuration templates apart, and a repeated name
						// overwrites the earlier template.
						sqlTemplates.put(
							createUniqueName(PREFIX_IC,
							String.valueOf(ic.getId()),
							os.getOfferSQLName()),					   			 
							os.getOfferSQLTemplate());
						
					}						
				}
			}
		}
		
		// The parser is initialized only when at least one template was collected.
		if (!sqlTemplates.isEmpty()) {
			SQLParserManager.getInstance().init(sqlTemplates);
		}
	}

	/**
	 * shutdown
	 * 
	 * @throws OffersBySQLException
	 */
	public void shutdown() throws OffersBySQLException {

		_logger.info("Calling OfferBySQLManager.shutdown()");

	}

	private Map<OfferCodeCellCodeKey,IScoreOverride> getOffers(IInteractSessionData sessionData,
		String prefix, String idForUniqueName, String audienceLevel,
		String key) throws OffersBySQLException {

		Map<OfferCodeCellCodeKey,IScoreOverride> result = new HashMap<OfferCodeCellCodeKey,IScoreOverride>();
		
		// The name must be built exactly as in initialize, or the parser will not find the
		// registered template.
		IParsedResult parsedResult = SQLParserManager.getInstance().getResult(
			createUniqueName(prefix, idForUniqueName, key), sessionData);

		if (_logger.isDebugEnabled()) {
			_logger.debug("Parsed SQL result:" + parsedResult);
		}
		
        QueryUtil.SqlTemplate sqlTemplate = QueryUtil.buildSqlTemplate(
        	parsedResult.getSQLTemplate(), parsedResult.getValues());

        List<Map<String, Object>> listOfRows = null;          

        try {
        	// The cache is keyed by audience level and the bound template, so repeated calls with
        	// the same bound values reuse the rows.
        	listOfRows =(List<Map<String, Object>>) OfferCacheManager.getInstance().get(
					audienceLevel, sqlTemplate);

			if (listOfRows == null) {
				//cache is off or we have cache miss. Dig in db
				listOfRows = QueryUtil.executeQuery(getJndiString(), sqlTemplate, 
					true, true);

				// A null result is not cached, so the next identical request queries the database
				// again.
				if(listOfRows != null) {
					OfferCacheManager.getInstance().put(
					audienceLevel, sqlTemplate, listOfRows);
				}
			}
        }
        catch (SystemException e) {
            // The SQL text is attached as a message argument, and the original error code is kept.
            Serializable[] args = new Serializable[]{sqlTemplate.toString()};
            throw new OffersBySQLException(e.getErrorCodeWithBundle(), args, e, e.getMessage());            
        }

        if (listOfRows == null)
        	return result;

        // Rows with the same cell code, offer code and zone share one key, so the last such row
        // wins.
        for(Map<String, Object> row : listOfRows) {
			final OffersBySQL offersBySQL = new OffersBySQL(row);
			final OfferCodeCellCodeKey offerCodeCellKey = new OfferCodeCellCodeKey(
				offersBySQL.getCellCode(), offersBySQL.getOfferCode(), offersBySQL.getZone());
			result.put(offerCodeCellKey, offersBySQL);
		}
		
    	return result;
	}

	public Map<OfferCodeCellCodeKey,IScoreOverride> getOffersUsingKeyFromIC(IInteractSessionData sessionData,
						String icId,
						String audienceLevel, String key)
		throws OffersBySQLException {

		return getOffers(sessionData, PREFIX_IC, icId, audienceLevel, key);	
	}

	public Map<OfferCodeCellCodeKey,IScoreOverride> getOffersUsingKeyFromConfig(IInteractSessionData sessionData,
				String audienceLevel, String key)
		throws OffersBySQLException {

		// The configuration path uses the audience level both as the name segment and as the cache
		// partition.
		return getOffers(sessionData, PREFIX_AUD, audienceLevel, audienceLevel, key);
	}

	/**
	 * getJndiString
	 * Returns a jndi string
	 * @return String jndi
	 * @throws OffersBySQLException
	 */
	private String getJndiString() throws OffersBySQLException {

		//get jndi from the product db.
		String jndi = ConfigurationManager.getInstance().
										getRuntimeBean().
										getProdUserDataSource().
										getJndiName();

		// A missing or empty JNDI name fails here, before any query is attempted.
		if (jndi == null || jndi.length() == 0) {
			throw new OffersBySQLException(InteractErrorCode.PROFILE_JNDI_NOT_CONFIGURED);
		}

		return jndi;
	}

	/**
	 * Joins the three parts with dots, e.g. ("ic", "7", "s") gives "ic.7.s".
	 */
	public static String createUniqueName(String objectType,
			String objectName,
			String sqlName) {
		StringBuilder sb = new StringBuilder();
		String delim = ".";				
		sb.append(objectType);
		sb.append(delim);
		sb.append(objectName);
		sb.append(delim);
		sb.append(sqlName);
		
		return sb.toString();
	}
	
}
