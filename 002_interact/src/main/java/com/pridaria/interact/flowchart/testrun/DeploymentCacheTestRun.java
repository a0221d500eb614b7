/*
 * Builds a deployment cache for a flowchart test run from values passed in. The constructor copies
 * the given custom macros and audience levels. It then builds table mapping information for one
 * audience only, from the profile map XML and a data source read from the test run configuration.
 * The getters answer from those copies, keyed by lowercased audience name, and the event pattern
 * prefix is set after construction.
 */
package com.pridaria.interact.flowchart.testrun;

import com.unica.afc.utils.StringUtil;
import com.unica.campaign.core.exceptions.checked.ConfigurationException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepCustomMacro;
import com.pridaria.Campaign.interact.tablemapping.exception.TableMappingValidationException;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.FlowchartBean;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.util.CommonDataCache;
import com.pridaria.interact.util.DeploymentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeploymentCacheTestRun extends DeploymentCache {

	/**
	 * These are copies made in the constructor, so later changes to the caller's list or maps do
	 * not show here; they are null only in instances from the no-argument constructor.
	 */
	private final List<DepCustomMacro> _customMacros;
	private final Map<String, DepAudienceLevel> _audienceMap;
	private final Map<String, TableMappingInfo> _tableMappingMap;

	private String _eventPatternPrefix;

	public DeploymentCacheTestRun(long icID, String audienceLevel, List<DepCustomMacro> customMacroList, Map<String, DepAudienceLevel> audienceLevelMap, String profileMapXML) throws TableMappingValidationException, ConfigurationException, DataAccessException {
		_customMacros = new ArrayList<>(customMacroList);
		_audienceMap = new HashMap<>(audienceLevelMap);

		// This calls the getDataSourceConfig override below, so a blank test run JNDI name, alias
		// prefix or default date format aborts construction with a ConfigurationException before
		// any mapping is built.
		final DataSourceConfig dataSourceConfig = getDataSourceConfig();

		// Only the table mapping information for audience of the flowchart run
		// will be created.
		final TableMappingInfo tableMappingInfo = DeploymentUtil.createTableMappingInfo(audienceLevelMap.get(audienceLevel.toLowerCase()), profileMapXML, dataSourceConfig);

		final HashMap<String, TableMappingInfo> tableMappingMap = new HashMap<>();
		// The key is lowercased the same way as in getTableMappingInfo, so for audienceLevel
		// "Customer" the mapping is stored under "customer" and a lookup with "CUSTOMER" finds it;
		// any other audience gets null.
		tableMappingMap.put(audienceLevel.toLowerCase(), tableMappingInfo);
		_tableMappingMap = new HashMap<>(tableMappingMap);
	}

	/**
	 * Leaves the macro list and both maps null, so the audience and table mapping lookups need an
	 * instance made by the full constructor.
	 */
	protected DeploymentCacheTestRun() {
		_customMacros = null;
		_audienceMap = null;
		_tableMappingMap = null;
	}

	public static DeploymentCacheTestRun getInstance() {
		return new DeploymentCacheTestRun();
	}

	/**
	 * @return the list of global custom macros needed in this deployment memory
	 */
	@Override
	public List<DepCustomMacro> getCustomMacroList() {
		return _customMacros;
	}
	/**
	 * @param audienceLevel
	 * @return the global audience levels needed in this deployment memory
	 *         instance.
	 */
	@Override
	public DepAudienceLevel getAudienceLevel(String audienceLevel) {
		// Only the lookup key is lowercased; the copied map keeps the caller's keys as given, so
		// an entry stored under a mixed-case key is not found.
		return _audienceMap.get(audienceLevel.toLowerCase());
	}

	@Override
	public TableMappingInfo getTableMappingInfo(String audienceLevel) {
		return _tableMappingMap.get(audienceLevel.toLowerCase());
	}

	@Override
	public DataSourceConfig getDataSourceConfig() throws ConfigurationException {
		// Reads the test run data source from the runtime configuration and the date format from
		// the flowchart configuration; the three checks run in order, so the first blank value
		// decides which error code is thrown.
		final ConfigurationManager cm = ConfigurationManager.getInstance();

		final RuntimeBean configBean = cm.getRuntimeBean();
		final String jndiName = configBean.getTestRunDataSource().getJndiName();
		if (StringUtil.isBlank(jndiName)) {
			throw new ConfigurationException(InteractErrorCode.TESTRUNDATASOURCE_JNDI_NOT_CONFIGURED, null);
		}
		final String aliasPrefix = configBean.getTestRunDataSource().getAliasPrefix();
		if (StringUtil.isBlank(aliasPrefix)) {
			throw new ConfigurationException(InteractErrorCode.ALIAS_PREFIX_NOT_CONFIGURED, null);
		}

		final FlowchartBean flowchartBean = cm.getFlowchartBean();
		final String defaultDateFormat = flowchartBean.getDefaultDateFormat();
		if (StringUtil.isBlank(defaultDateFormat)) {
			throw new ConfigurationException(InteractErrorCode.DEFAULT_DATE_FORMAT_NOT_CONFIGURED, null);
		}

		return new DataSourceConfig(configBean.getTestRunDataSource().getJndiName(), aliasPrefix, configBean.getTestRunDataSource().getSchema(), configBean
				.getTestRunDataSource().getType(), configBean.getTestRunDataSource().getConnectionRetryPeriod(), configBean.getTestRunDataSource().getConnectionRetryDelay(),
				defaultDateFormat);
	}

	@Override
	public String getEventPatternPrefix() {
		return _eventPatternPrefix;
	}

	public void setEventPatternPrefix(String eventPatternPrefix) {
		// stored with a trailing dot
		_eventPatternPrefix = CommonDataCache.getCaseInsensitiveInternedString(eventPatternPrefix) + ".";
	}

}
