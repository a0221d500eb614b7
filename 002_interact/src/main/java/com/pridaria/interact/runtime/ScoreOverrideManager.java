package com.pridaria.interact.runtime;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffersByTbl;
import com.pridaria.Campaign.interact.deployment.model.DepOffersByTblKey;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ProfileForAudienceBean;
import com.pridaria.interact.exceptions.ScoreOverrideManagerException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.OfferCodeCellCodeKey;
import com.pridaria.interact.treatment.OffersPerIndividual;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IScoreOverride;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * It is used to get the related score override table
 * Also used to get score overrides for user profile
 */
public class ScoreOverrideManager {
	
	/**
	 * The score column name for the score override table
	 */
	public static final String SCORE_COLUMN = "SCORE";
	
	/**
	 * Eagerly created single instance; the private constructor keeps getInstance() the only way to
	 * obtain it.
	 */
	private static ScoreOverrideManager _manager = new ScoreOverrideManager();
	private static InteractLogger _logger = InteractLogger.getLogger(ScoreOverrideManager.class);
	
	private ScoreOverrideManager() {
	}
	
	/**
	 * Gets the instance of ScoreOverrideManager
	 * @return The {@link ScoreOverrideManager}
	 */
	public static ScoreOverrideManager getInstance(){
		return _manager;
	}
	
	/**
	 * Returns the JNDI name of the production user data source; a null or empty name fails with
	 * PROFILE_JNDI_NOT_CONFIGURED rather than reaching the query.
	 */
	private String getJndiString() throws ScoreOverrideManagerException {
		String jndi = ConfigurationManager.getInstance().getRuntimeBean()
				.getProdUserDataSource().getJndiName();
		if (jndi != null && jndi.length() != 0)
			return jndi;
		else {
			throw new ScoreOverrideManagerException(InteractErrorCode.PROFILE_JNDI_NOT_CONFIGURED);
		}
	}

	/**
	 * Resolves the score override table name. A table deployed with the IC under key (2,
	 * audienceLevel) takes precedence; otherwise the audience's profile configuration is used and
	 * must name a non-empty table.
	 */
	private String getTable(String audienceLevel, DeploymentCache deploymentCache)
			throws ScoreOverrideManagerException {

		_logger.debug("Calling ScoreOverrideManager.setAudience:" + audienceLevel);

		String table = null;
		DepOffersByTblKey depOffersByTblKey = new DepOffersByTblKey(
				2, audienceLevel);
		
		// Either a missing map or a missing entry for this key falls back to configuration.
		if (deploymentCache.getIC().getOffersByTblMap() == null ||
				deploymentCache.getIC().getOffersByTblMap().get(depOffersByTblKey)==null) {

			List<String> audienceLevels = ConfigurationManager.getInstance()
					.getProfileBean().getAudienceLevels();

			boolean isAudienceLevelInvalid = true;

			// Checked inside the fallback only, so a null or empty level that happens to match a
			// deployed key is not rejected here.
			if (audienceLevel == null || audienceLevel.length() == 0) {
				throw new ScoreOverrideManagerException(
						InteractErrorCode.AUDIENCE_LEVEL_NOT_PASSED_IN);
			}

			String audienceLevelFromConfig = null;
			// Matching is case-insensitive, so "Customer" passes when "customer" is configured.
			for (int x = 0; x < audienceLevels.size(); x++) {
				audienceLevelFromConfig = audienceLevels.get(x);
				if (audienceLevel.equalsIgnoreCase(audienceLevelFromConfig)) {
					isAudienceLevelInvalid = false;
					break;
				}
			}

			if (isAudienceLevelInvalid) {
				Serializable[] args = { audienceLevel };
				throw new ScoreOverrideManagerException(
						InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED, args);
			}

			ProfileForAudienceBean config = ConfigurationManager.getInstance()
					.getProfileForAudienceBean(audienceLevel);
			// A level can be listed yet have no profile bean; this is reported with the same error
			// code but without the level as argument.
			if (config == null) {
				// no profile settings configured for this audience level
				throw new ScoreOverrideManagerException(
						InteractErrorCode.AUDIENCE_LEVEL_NOT_CONFIGURED);
			}
			
			table = config.getScoreOverrideTable();
			if (table == null || table.length() == 0) {
				Serializable[] args = { audienceLevel };
				throw new ScoreOverrideManagerException(
						InteractErrorCode.SCORE_OVERRIDE_TABLE_NOT_CONFIGURED,
						args);
			}
		} else {
			// get score override table from deployment
			DepOffersByTbl depOffersByTbl = deploymentCache.getIC().getOffersByTblMap().get(depOffersByTblKey);
			String schema = ConfigurationManager.getInstance().getRuntimeBean().getProdUserDataSource().getSchema();
			// A blank schema yields the bare physical table; otherwise it is qualified, e.g.
			// schema "ud" and table "SCORES" give "ud.SCORES".
			if(StringUtils.isBlank(schema)){
				table = depOffersByTbl.getPhysicalTable();
			}else{
				table = schema + "." + depOffersByTbl.getPhysicalTable();
			}
		}

		_logger.debug("ScoreOverrideTable:" + table);

		return table;
	}
	
	/**
	 * Get score override map
	 * @param audienceId the audience identifier 
	 * @param deploymentCache the representation of the IC
	 * @return the score override map
	 * @throws SystemException the score override manager exception
	 * @see {@link IScoreOverride}
	 * @see {@link OfferCodeCellCodeKey}
	 * 
	 */
	public Map<OfferCodeCellCodeKey, IScoreOverride> getScoreOverrideMap(
			IAudienceID audienceId, DeploymentCache deploymentCache) throws SystemException {

		// audienceId must be non-null; toString() is called before any other check.
		_logger.debug("calling ScoreOverrideManager.getScoreOverrideMap:"
				+ audienceId.toString());

		// Resolved first so a missing data source is reported before any table lookup.
		String jndi = getJndiString();

		String table = getTable(audienceId.getAudienceLevel(), deploymentCache);

		QueryUtil.SqlTemplate sqlTemplate = QueryUtil.buildSqlTemplate(
				table, audienceId);

		List<Map<String, Object>> listOfRows = null;
		try {
			listOfRows = QueryUtil.executeQuery(jndi, sqlTemplate, true, true);
		} catch (SystemException e) {
			// The failing SQL template is attached as the error argument while keeping the
			// original error code and cause.
			Serializable[] args = { sqlTemplate.toString() };
			throw new ScoreOverrideManagerException(
					e.getErrorCodeWithBundle(), args, e, e.getMessage());
		}

		// Keyed by cell code, offer code and zone; when two rows produce the same key, the later
		// row replaces the earlier one. An empty result set yields an empty map.
		Map<OfferCodeCellCodeKey, IScoreOverride> result = new HashMap<OfferCodeCellCodeKey, IScoreOverride>();
		OfferCodeCellCodeKey offerCodeCellKey = null;
		OffersPerIndividual offersPerIndividual = null;

		for (Map<String, Object> row : listOfRows) {
			offersPerIndividual = new OffersPerIndividual(row, audienceId);
			offerCodeCellKey = new OfferCodeCellCodeKey(offersPerIndividual
					.getCellCode(), offersPerIndividual.getOfferCode(),
					offersPerIndividual.getZone());
			result.put(offerCodeCellKey, offersPerIndividual);
		}

		return result;
	}

	/**
	 * Checks the configuration to see if score override is enabled.
	 * @return		true if enabled.
	 */
	public static boolean isScoreOverrideEnabled() {
		return ConfigurationManager.getInstance().getProfileBean().getEnableScoreOverrideLookup();
	}

	/**
	 * Checks if score override is enabled for this audience level.
	 * First it checks if the {@link #isScoreOverrideEnabled()} is true at the global level.
	 * If DepInteractChannel is not null and has a score override table for this audience level, then the score override
	 * is explicitly enabled for this audience level.
	 *
	 * Otherwise it looks up the score override table configured for the audience level.
	 * If this value is populated, then along with the value of the global level,
	 * 		score override is enabled for this channel for this audience level
	 * @param audienceLevel the audienceLevel being queried
	 * @param depInteractChannel the deployment channel
	 * @return	true if enabled
	 */
	public static boolean isScoreOverrideEnabled(String audienceLevel, DepInteractChannel depInteractChannel) {
		// The global switch overrides everything; when off, no per-audience setting can enable the
		// feature.
		if(!isScoreOverrideEnabled())
			return false;

		// Uses the same (2, audienceLevel) key as getTable, so a deployed table enables the
		// feature even with no profile configuration.
		if(depInteractChannel!=null && depInteractChannel.getOffersByTblMap()!=null
				&& depInteractChannel.getOffersByTblMap().containsKey(new DepOffersByTblKey(2, audienceLevel)))
			return true;

		// now check audienceLevel specifc setting
		ProfileForAudienceBean configBean = ConfigurationManager.getInstance().getProfileForAudienceBean(audienceLevel);
		if(configBean == null) {
			if(_logger.isDebugEnabled())
				_logger.debug("No profile settings for audience:" + audienceLevel);
			return false;
		}
		String tableName = configBean.getScoreOverrideTable();

		// A blank configured table name disables the feature for this level.
		if(StringUtil.isBlank(tableName) ) {
			if(_logger.isDebugEnabled())
				_logger.debug("Score override feature is disabled for this " +
						"audience level since the table name is blank:" + audienceLevel);
			return false;
		}

		if(_logger.isDebugEnabled()){
			_logger.debug("ScoreOverride is enabled for this audiencelevel:" + audienceLevel + " and the table is:" + tableName);
		}

		return true;
	}
	
}
