/*
 * Checks a deployment package before it is deployed, and also splits data sizes into chunks and
 * builds table mappings. Each public check builds a DeploymentCacheValidationOnly from the
 * package. It then validates the channel's rules (offer attributes, predicates, attribute
 * mappings), its flowcharts, or both, against that cache. Problems are gathered into a map from
 * error resource key to message arguments, so the checks do not stop at the first failure.
 * createTableMappingInfo parses a mapping and can mark the tables and columns that the data source
 * lacks.
 */
package com.pridaria.interact.util;

import com.unica.campaign.core.datamodel.metadata.Table;
import com.unica.campaign.core.exceptions.checked.SystemException;
import com.unica.manager.exceptions.DbAccessException;
import com.unica.manager.utils.i18n.DbResourceBundleManager;
import com.unica.manager.utils.i18n.datamodel.DbResourceBundle;
import com.pridaria.Campaign.datamodel.baseimpl.interact.ColumnInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepIntFlowchart;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepPredicate;
import com.pridaria.Campaign.interact.deployment.model.DepRealTimeAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepRule;
import com.pridaria.Campaign.interact.deployment.model.DepRuleGroup;
import com.pridaria.Campaign.interact.deployment.model.DepRuleOfferAttributeMapping;
import com.pridaria.Campaign.interact.deployment.model.DepStrategy;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.Campaign.interact.tablemapping.TableMappingParser;
import com.pridaria.Campaign.interact.tablemapping.exception.TableMappingValidationException;
import com.pridaria.interact.dao.DAOFactory;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.FlowchartUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.macrolang.IOfferInclusionRuleParser;
import com.pridaria.interact.macrolang.OfferInclusionRuleParserImpl;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.DeploymentCacheValidationOnly;
import com.pridaria.interact.runtime.types.EnableState;
import com.pridaria.interact.treatment.Offer;
import com.pridaria.interact.treatment.Treatment;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

public class DeploymentUtil {
	/**
	 * Logger instance
	 */
	private static InteractLogger LOG;
	
	/**
	 * This function splits the given data size into chunk sizes of at most the maximum size so that
	 * the data can be deployed in multiple chunks
	 * @param dataSize total data size
	 * @param maxSize maximum chunk size
	 * @return the list of chunk sizes
	 */
	public static ArrayList<Integer> createDataBuffers(String dataSize, int maxSize, String deploymentID){ 
		ArrayList<Integer> dataList = new ArrayList<Integer>();
		// The size arrives as text and is parsed here, so a non-numeric value throws
		// NumberFormatException.
		int iDataSize = Integer.parseInt(dataSize);
		int maxRepeat = (int) Math.floor(iDataSize / (maxSize * 1.0));
		int repeatCtr = 0;
		int pos = 0;
		
		// A size that fits in one chunk gives a single entry: "800" with maxSize 1000 gives [800].
		if (iDataSize <= maxSize){		//if the incoming blob is not more than the buffer max size
			dataList.add(Integer.valueOf(iDataSize));
		}else{
			maxRepeat = (int) Math.floor(iDataSize / (maxSize * 1.0));
			// Adds maxRepeat full chunks, the number of whole times maxSize fits, while pos counts
			// the size covered so far. For "2500" and 1000, maxRepeat is 2, which adds [1000,
			// 1000] and leaves pos at 2000.
			while (repeatCtr < maxRepeat){
				dataList.add(Integer.valueOf(maxSize));
				repeatCtr++;
				pos = pos+maxSize;
			}
			// The remainder becomes a final smaller chunk only when it is non-zero. 2500 - 2000
			// adds 500, giving [1000, 1000, 500], while "2000" stops at [1000, 1000].
			if (iDataSize - pos > 0){
				int lastBufferSize = iDataSize - pos;
				dataList.add(Integer.valueOf(lastBufferSize));
			}
		}
		return dataList;
	}
	
	
	
	static {
		// Sets the logger when the class loads, so every static method can log from its first
		// call.
		LOG = InteractLogger.getLogger(DeploymentUtil.class);
	}
	
	/**
	 * This checks whether the offer rule strategies are valid against profile's attributes
	 * It first check its own uncommitted cache offer attribute.
	 * If there's no uncommitted cache for offer attribute, it defaults back to last profile
	 * 
	 * @param depPackage
	 * @return map of error resource keys to their arguments
	 */
	public static Map<String, Serializable[]> checkOfferRuleValidity(DeploymentPackage depPackage) {
		// Errors are keyed by resource key, so when two failures share a key only the arguments
		// put last are kept.
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		
		LOG.debug("Calling DeploymentUtil.checkOfferRuleValidity");

		DeploymentCacheValidationOnly deploymentManager;
		try {
			deploymentManager = new DeploymentCacheValidationOnly();
			// initialize must run before validateRules, which reads attribute definitions,
			// real-time attributes and table mappings from this cache. A SystemException here
			// skips rule validation and reports only the initialization error.
			deploymentManager.initialize(depPackage);

			// Validate the rules used in the rule groups
			errors.putAll(validateRules(deploymentManager, depPackage));
		} catch (SystemException e) {
			LOG.warn("DeploymentUtil:checkOfferRuleValidity-", e);
			errors.put(e.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) e.getArguments());
		}

		return errors;
	} 
	
	private static Map<String, Serializable[]> validateRules(
			DeploymentCacheValidationOnly deploymentManager, 
			DeploymentPackage depPackage) {
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		IOfferInclusionRuleParser validator = OfferInclusionRuleParserImpl.getInstance();

		// Walks every rule of every rule group of every strategy in the package's channel. Each
		// rule is validated in its own try, so a bad rule is recorded and the loop goes on to the
		// next one.
		for (DepStrategy strategy : depPackage.getInteractChannel().getStrategies()) {
			for (DepRuleGroup ruleGroup : strategy.getRuleGroups()) {
				for (DepRule rule : ruleGroup.getRules()) {
					try {	// validate rule by rule
						validateRule(deploymentManager, 
								ruleGroup,
								rule,
								validator);
					}
					catch (SystemException e) {
						LOG.error("DeploymentUtil:validateRules-", e);
						errors.put(e.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) e.getArguments());
					}
				}
			}
		}
		
		return errors;
	}

	/**
	 * Throws on the first problem found in one rule: undefined offer attributes, a missing table
	 * mapping for the rule group's audience level, or whatever the parser reports for the rule's
	 * expressions.
	 */
	private static void validateRule(
			DeploymentCacheValidationOnly deploymentManager, 
			DepRuleGroup ruleGroup,
			DepRule rule, 
			IOfferInclusionRuleParser validator) throws SystemException {

		Map<Long, DepAttributeDef> attributeDefs = deploymentManager.getAttributeDef();

		if (rule.getOffer() != null) {
			// Check attributes on the offer
			List<DepOfferAttribute> offerAttrList = rule.getOffer().getAttributeList();
			List<Long> invalidOfferAttributeList = new ArrayList<Long>();
			// Collects every offer attribute id that has no definition in the cache, so one
			// exception lists all of them; ids 7 and 9 give the argument "[7, 9]".
			for (DepOfferAttribute attr : offerAttrList) {
				if (attributeDefs.containsKey(attr.getAttributeId()) == false) {
					invalidOfferAttributeList.add(attr.getAttributeId());
				}
			}
			if (invalidOfferAttributeList.size() > 0) {
				throw new SystemException(InteractErrorCode.INVALID_ATTRIBUTE_DEFINITION, new String[] { invalidOfferAttributeList.toString() });
			}
		}

		// Check predicate & mappings, if defined, are valid
		List<String> expressions = new ArrayList<String>();
		DepPredicate predicate = rule.getPredicate();
		// The predicate is validated only when its stored enable state id matches the ordinal of
		// neither Disabled nor Undefined.
		if (predicate != null &&
				predicate.getEnableStateId() != EnableState.Disabled.ordinal() &&
				predicate.getEnableStateId() != EnableState.Undefined.ordinal()) {
			expressions.add(predicate.getPredicate());
		}
		
		List<DepRuleOfferAttributeMapping> mappings = rule.getOfferAttributeMappings();
		if (mappings != null && mappings.size() > 0) {
			// Each offer attribute mapping adds its expression to the same batch as the predicate.
			for (DepRuleOfferAttributeMapping m : mappings) {
				expressions.add(m.getExpression());
			}
		}
		
		// With no active predicate and no mappings there is nothing to parse, so the table mapping
		// check below is skipped too.
		if (expressions.size() == 0) {
			return;
		}

		// Validate the predicate and mappings
		if (rule.getOffer() != null) {
			// Uses the package's own attribute definitions and falls back to the global data in
			// DeploymentCacheManager only when the validation cache returns null. The real-time
			// attributes below follow the same rule.
			Map<Long, DepAttributeDef> attrDefMap = (deploymentManager.getAttributeDef() != null) ?
					deploymentManager.getAttributeDef() : 
					(DeploymentCacheManager.getInstance().getGlobalData().getOfferAttributeDefMap());
			
			List<DepRealTimeAttribute> rtAttributes = 
					(deploymentManager.getRTAttributes() != null) ? 
							deploymentManager.getRTAttributes() : 
							DeploymentCacheManager.getInstance().getGlobalData().getRealTimeAttributes();

			// Builds a treatment from the rule group's target cell and the rule's offer, so the
			// parser can resolve offer attributes and mapped values while it checks the
			// expressions.
			ITreatment treatment = new Treatment(ruleGroup.getTargetCell(),
					new Offer(rule.getOffer(), attributeDefs),
					attrDefMap,
					rule.getOfferAttributeMappings());

			// Expressions are checked against the tables mapped for the rule group's audience
			// level. Without such a mapping the rule cannot be validated and fails with
			// MISSING_TABLE_MAPPING.
			TableMappingInfo tableMappingInfo = deploymentManager.getTableMappingInfo(ruleGroup.getAudienceLevel());
			if (tableMappingInfo == null) {
				throw new SystemException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] {  ruleGroup.getAudienceLevel() });
			}

			// All collected expressions go to the parser in one call.
			validator.validateOfferInclusionRule(tableMappingInfo, treatment, rtAttributes, expressions.toArray(new String[0]));
		}
	}

	/**
	 * This checks whether the rules and flowcharts are valid against profile's attributes
	 * 
	 * @param depPackage
	 * @return map of error resource keys to their arguments
	 */
	public static Map<String, Serializable[]> checkProfileValidity(DeploymentPackage depPackage) {
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		LOG.debug("Calling DeploymentUtil.checkProfileValidity");

		try {
			DeploymentCacheValidationOnly deploymentManager = new DeploymentCacheValidationOnly();
			// Rules are validated before flowcharts, both against the same initialized cache.
			// Their results are merged into one map, so a later error overwrites an earlier one
			// with the same key.
			deploymentManager.initialize(depPackage);
			
			// The guard avoids building the cache's string form unless trace logging is on.
			if (LOG.isTraceEnabled()) {
				LOG.trace("[Deployment Manager]\n" + deploymentManager.toString() + "\n");
			}
			
			// Validate the rules used in the rule groups
			errors.putAll(validateRules(deploymentManager, depPackage));
			
			// Validate the flowcharts
			errors.putAll(validateFlowcharts(deploymentManager, depPackage));
		} catch (SystemException e) {
			LOG.warn("DeploymentUtil:checkStrategiesAgainstProfile-", e);
			errors.put(e.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) e.getArguments());
		}			

		return errors;
	}

	/**
	 * Builds a runtime flowchart from each flowchart's XML and checks only its column references.
	 * It does not run the fuller validate() that checkFlowChartsValidity uses.
	 */
	private static Map<String, Serializable[]> validateFlowcharts(
			DeploymentCacheValidationOnly deploymentManager, DeploymentPackage depPackage)
			throws SystemException {
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		
		DepInteractChannel channel = depPackage.getInteractChannel();
		//Remember the flowcharts
		Set<DepIntFlowchart> flowcharts = channel.getIntFlowchart();
		long icid=channel.getId();
		
		//check interact messages resource bundle.
		try { 
			// A missing interactmessages bundle throws MissingResourceException, which is
			// unchecked and so passes through the SystemException handlers of every caller. A
			// DbAccessException during the lookup is only logged, and validation continues.
			DbResourceBundle dbResourceBundle = DbResourceBundleManager.getInstance().getDbResourceBundleByName("interactmessages");
			if (null == dbResourceBundle) {
				throw new MissingResourceException("Deployment failed due to missing resource bundle: interactmessages", 
													"interactmessages", "interactmessages");
			}
		} catch(DbAccessException de) {
			LOG.error("DeploymentUtil:validateFlowcharts-", de);
		}
		
		//Validate each of the flowcharts for column references and syntax errors
		if (flowcharts != null) {
			// Each flowchart gets its own try, so a flowchart that fails to build is recorded and
			// the others are still checked.
			for (DepIntFlowchart flowchartObj : flowcharts) {
				
				//Create a runtime flowchart. 
				try {
					Flowchart runtimeFlowchart = FlowchartUtil.createFlowchart(flowchartObj.getFlowchartXML(), deploymentManager, icid);
					//Validate columns referenced by nodes
					List<FlowchartValidationException> validationExceptions = runtimeFlowchart.validateColumnReferences();
					// A null list means no column problems were found. Each exception returned
					// adds its resource key and arguments.
					if (validationExceptions != null) {
						for (FlowchartValidationException validationException : validationExceptions) {
							errors.put(validationException.getErrorCodeWithBundle().getResourceKey(), validationException.getArguments());
						}
					}
				} catch (SystemException se) {
					LOG.error("DeploymentUtil:validateFlowcharts-", se);
					errors.put(se.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) se.getArguments());

				}
			} //for
		} //if flowcharts != null
		
		return errors;
	}

	/**
	 * This checks whether the flowcharts and rules are valid against profile's attributes
	 * @param depPackage
	 * @return map of error resource keys to their arguments
	 */
	public static Map<String, Serializable[]> checkFlowChartsValidity(DeploymentPackage depPackage) {
		DeploymentCacheValidationOnly deploymentManager;
		Set<DepIntFlowchart> flowcharts = null;
		long icid=-1L;
		TableMappingInfo tableMappingInfo;
		Map<String, Serializable[]> errors = new HashMap<String, Serializable[]>();
		
		// A null package returns an empty map without running any check.
		if (depPackage != null) {
			// Initialize the deployment manager with the deployment package
			deploymentManager = new DeploymentCacheValidationOnly();
			try {
				// A SystemException from initialization or from the column-reference pass returns
				// at once, so neither the full flowchart validation nor the rule checks run.
				deploymentManager.initialize(depPackage);
				
				// Validate the flowcharts
				errors.putAll(validateFlowcharts(deploymentManager, depPackage));

			} catch (SystemException te) {
				LOG.error("DeploymentUtil:checkFlowChartsValidity-", te);
				errors.put(te.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) te.getArguments());
				
				return errors;
			}				
			
			
			// Flowcharts are rebuilt here for a second pass. The first pass only checked column
			// references; this one confirms a table mapping exists for each flowchart's audience
			// level and then runs the flowchart's own validate().
			DepInteractChannel channel = depPackage.getInteractChannel();
			//Remember the flowcharts
			flowcharts = channel.getIntFlowchart();
			icid=channel.getId();
			
			//Validate each of the flowcharts as data is mapped already.
			if (flowcharts != null) {
				for (DepIntFlowchart flowchartObj : flowcharts) {
					
					//Create a runtime flowchart. 
					try {
						Flowchart runtimeFlowchart = FlowchartUtil.createFlowchart(flowchartObj.getFlowchartXML(), deploymentManager, icid);
						String audienceLevel = runtimeFlowchart.getAudienceLevel();
						tableMappingInfo = deploymentManager.getTableMappingInfo(audienceLevel);
						if (tableMappingInfo == null) {
							// Throwing inside the try sends a missing mapping to the same
							// per-flowchart error handling as a failure in validate().
							throw new SystemException(InteractErrorCode.MISSING_TABLE_MAPPING, new Serializable[] { audienceLevel  });
						}

						runtimeFlowchart.validate();					
					} catch(SystemException se) {
						LOG.error("DeploymentUtil:checkFlowChartsValidity-", se);
						errors.put(se.getErrorCodeWithBundle().getResourceKey(), (Serializable[]) se.getArguments());

					}
				} //for
			} //if flowcharts != null

			// validate the rules for the deployment.
			errors.putAll(validateRules(deploymentManager, depPackage));
		}
		// Flowchart errors are added first and rule errors after them, so when both report the
		// same resource key the rule's arguments are kept.
		return errors;
	}

	/**
	 * Parses the table mapping XML for an audience level. When a data source is given, it also
	 * sets schema and alias names and checks each mapped table and column against the database
	 * metadata.
	 */
	public static TableMappingInfo createTableMappingInfo(
			DepAudienceLevel audienceLevel,
			String xmlString, 
			DataSourceConfig dataSourceConfig)
			throws TableMappingValidationException, DataAccessException {

		// The parse receives no data source, so when dataSourceConfig is null the mapping is
		// returned with no database checks.
		TableMappingInfo tableMappingInfo = TableMappingParser.createTableMappingInfo(audienceLevel, xmlString, null);
		if (dataSourceConfig != null) {
			int index = 0;
			for (Object o : tableMappingInfo.getTableInfoList()) {	
				TableInfo tableInfo = (TableInfo) o;
				tableInfo.setSchemaName(dataSourceConfig.getSchemaName());
				// Aliases number the tables in list order from zero after the prefix: prefix "T"
				// gives T0, T1, T2. The index also advances for tables later found missing.
				tableInfo.setAliasName(dataSourceConfig.getAliasPrefix() + index++);

				// Metadata is looked up with the schema name just taken from the config.
				Table table = DAOFactory.getMetadataDAO().getTableColumnMetadata(dataSourceConfig, tableInfo.getPhysicalName(), tableInfo.getSchemaName());
				// A table absent from the database is flagged, and its columns are left unchecked.
				if (table == null) {
					tableInfo.setTableExistsInDB(false);
					// Cannot continue if the table does not exist in the data source
					continue;
				}
				
				for (Object c : tableInfo.getColumnInfoList()) {
					ColumnInfo columnInfo = (ColumnInfo) c;
					// Only missing columns are flagged; columns that are found are left as they
					// are.
					if (table.getColumn(columnInfo.getPhysicalColumnName()) == null) {
						columnInfo.setColumnExistInDB(false);
					}
				}
			}
		}
		
		return tableMappingInfo;
	}
}
