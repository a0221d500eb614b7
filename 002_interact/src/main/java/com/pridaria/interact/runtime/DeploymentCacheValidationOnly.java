/*
 * Builds an in-memory cache of a deployment package's global data and channel table mappings, used
 * to validate the package. initialize fills every field in one pass. Custom macros, audience
 * levels, offer attribute definitions, real-time attributes and the event pattern prefix come from
 * the package, or from the DeploymentCacheManager singleton's current global data when the package
 * has none. Table mappings are then built for each profile map from the audience map just filled.
 * Each event pattern in the channel's categories is registered with a condition-met status. The
 * overridden getters only read these fields, so initialize must run before any of them.
 */
package com.pridaria.interact.runtime;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepCustomMacro;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepProfileMap;
import com.pridaria.Campaign.interact.deployment.model.DepRealTimeAttribute;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.pridaria.Campaign.interact.tablemapping.exception.TableMappingValidationException;
import com.pridaria.interact.eventhandler.eventpatterns.EventPatternStatus;
import com.pridaria.interact.flowchart.testrun.EventPatternForTestRun;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.CommonDataCache;
import com.pridaria.interact.util.DeploymentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Deployment cache used only for deployment package validation.
 *
 */
public class DeploymentCacheValidationOnly  extends DeploymentCache{
	private static InteractLogger _logger = InteractLogger.getLogger(DeploymentCacheValidationOnly.class);
	/**
	 * Filled by initialize and returned as-is by getCustomMacroList, so callers get this same list
	 * instance.
	 */
	private final List<DepCustomMacro> _customMacros = new ArrayList<DepCustomMacro>();
	/**
	 * Keyed by the upper-cased audience name, so getAudienceLevel lookups ignore case; a later
	 * level with the same upper-cased name replaces an earlier one.
	 */
	private final Map<String, DepAudienceLevel> _audienceMap = new HashMap<String, DepAudienceLevel>();
	/**
	 * Keyed by each profile map's trimmed, upper-cased audience level.
	 */
	private Map<String,TableMappingInfo> _tableMappingsMap = new HashMap<String,TableMappingInfo>();
	/**
	 * Replaced by the manager's map when the package has no global data; otherwise filled from the
	 * package, keyed by each definition's own id.
	 */
	private Map<Long, DepAttributeDef> _attributeMap = new HashMap<Long, DepAttributeDef>();
	private List<DepRealTimeAttribute> _rtAttributes = new ArrayList<DepRealTimeAttribute>();
	/**
	 * Gets a trailing dot when taken from the package; taken unchanged from DeploymentCacheManager
	 * otherwise.
	 */
	private String _eventPatternPrefix; 
	
	/**
	 * initialized the cache...
	 * 
	 * @param depPackage - the new deployment package
	 * @throws SystemException
	 */
	public void initialize(DeploymentPackage depPackage) throws SystemException {
		
        //no global data in the package: reuse the previously cached global data
        if(depPackage.getGlobalData() ==null)
        {	
    		_logger.debug("Global data is null; using previously cached custom macros, audience levels and attributes map");
            //fill the custom macros from the previous global data				
			Iterator<DepCustomMacro> cmIter = DeploymentCacheManager.getInstance().getGlobalData().getCustomMacros().iterator();
			// Copies the cached macros one by one into this cache's own list rather than keeping
			// the manager's list.
			while (cmIter.hasNext())
			{					
				_customMacros.add(cmIter.next());
			}
			
	        //Updating all audience levels and fields from DeploymentCacheManager
			Iterator<DepAudienceLevel> audIter = DeploymentCacheManager.getInstance().getGlobalData().getAudienceLevels().iterator();
			while (audIter.hasNext())
			{					
				DepAudienceLevel audienceLevel = audIter.next();
				// Upper-casing the key matches the case-insensitive lookups in getAudienceLevel
				// and in the table mapping step below.
				_audienceMap.put(audienceLevel.getAudienceName().toUpperCase(), audienceLevel);				
			}
			
			//Updating the attribute map from the DeploymentCacheManager
			_attributeMap = DeploymentCacheManager.getInstance().getGlobalData().getOfferAttributeDefMap();
			
			//real time attributes and event pattern prefix from the previous global data
			_rtAttributes =  DeploymentCacheManager.getInstance().getGlobalData().getRealTimeAttributes();
			// These fields are assigned directly from what the manager returns.
			_eventPatternPrefix =  DeploymentCacheManager.getInstance().getEventPatternPrefix();
        }
        else
        {
			//Parse the custom macros
			_logger.debug("Caching custom macros");
			// Same steps as the branch above, but reading the package's own global data.
			for (DepCustomMacro cm : depPackage.getGlobalData().getCustomMacros())
			{					
				_logger.debug("caching:" + cm.toString());
				_customMacros.add(cm);
			}
	        //Updating all audience levels and fields for the all segmentations (miscaudiencelevel and catalog segments)
			_logger.debug("Caching audience levels");
			for (DepAudienceLevel audienceLevel : depPackage.getGlobalData().getAudienceLevels())
			{					
				_logger.debug("caching:" + audienceLevel.toString());
				_audienceMap.put(audienceLevel.getAudienceName().toUpperCase(), audienceLevel);
			}
			
			//Parse the attributes map
			_logger.debug("Caching attributes map");
			for(long attrId : depPackage.getGlobalData().getOfferAttributeDefMap().keySet())
			{
				// Each definition is stored under attr.getId() rather than the key it was found
				// under.
				DepAttributeDef attr = depPackage.getGlobalData().getOfferAttributeDefMap().get(attrId);
				_logger.debug("caching:", attr.toString());					
				_attributeMap.put(attr.getId(), attr);
			}
			
			 _rtAttributes =  depPackage.getGlobalData().getRealTimeAttributes();
			 // A dot is appended to whatever CommonDataCache.getCaseInsensitiveInternedString
			 // returns for the package's prefix.
			 _eventPatternPrefix = CommonDataCache.getCaseInsensitiveInternedString(depPackage.getGlobalData().getEventPatternPrefix()) + ".";	
        }
		
        _logger.debug("Caching tableMappings");
		// Runs after both branches, so the audience map is complete. Each profile map's trimmed,
		// upper-cased audience level selects the DepAudienceLevel passed to
		// DeploymentUtil.createTableMappingInfo; a level missing from the map passes null for that
		// argument.
		try {
			for(DepProfileMap profileMap : depPackage.getInteractChannel().getProfileMaps().values()){				
				String audienceLevel = profileMap.getAudienceLevel();				
				TableMappingInfo tableMappingInfo = DeploymentUtil.createTableMappingInfo(_audienceMap.get(audienceLevel.trim().toUpperCase()), profileMap.getProfileMapXML(), null);
				_tableMappingsMap.put(audienceLevel.trim().toUpperCase(), tableMappingInfo);
			}	
		} catch (TableMappingValidationException te) {
			// Validation failures are rethrown as SystemException with the same error code and
			// arguments, which ends initialize before event patterns are registered.
			throw new SystemException(te.getErrorCodeWithBundle(), te.getSerializableArguments());
		}
		
		_logger.debug("Caching event patterns");
		 // Only events that are DepEventPattern instances are registered, each with its id, name
		 // and the condition-met numeric status; the false flag is passed through to the inherited
		 // setEventPatterns.
		 for (DepCategory category : depPackage.getInteractChannel().getCategories())
         {
             for (DepEvent evt : category.getEvents())
             {
                 if (evt instanceof DepEventPattern)
                 {
                	setEventPatterns(false, new EventPatternForTestRun(evt.getId(), evt.getName(), EventPatternStatus.CONDITION_MET.getNumericValue()));                 			
                 }
             }
         }
	}
	
	@Override
	public List<DepCustomMacro> getCustomMacroList() {
		return _customMacros;
	}
	
	/**
	 * Returns null for an unknown level; a null argument throws NullPointerException from
	 * toUpperCase.
	 */
	@Override
	public DepAudienceLevel getAudienceLevel(String audienceLevel) {
		return _audienceMap.get(audienceLevel.toUpperCase());
	}
	
	@Override
	public TableMappingInfo getTableMappingInfo(String audienceLevel) {
		// The argument is upper-cased but not trimmed, unlike the keys stored by initialize, so
		// surrounding spaces cause a miss.
		return _tableMappingsMap.get(audienceLevel.toUpperCase());
	}	
	
	public Map<Long, DepAttributeDef> getAttributeDef() {
		return _attributeMap;
	}
	
	public List<DepRealTimeAttribute> getRTAttributes() {
		return _rtAttributes;
	}
	
	
	@Override
	public String getEventPatternPrefix()
	{
		return _eventPatternPrefix;
	}
	/**
	 * Dumps audience levels with their fields and table mappings for debugging; any exception is
	 * printed and the text built so far is returned.
	 */
	@Override
	public String toString() {
            
        StringBuilder sb = new StringBuilder();
		
        try {        	
        	sb.append("[Audience]\n");
			
        	for(Map.Entry<String, DepAudienceLevel> entry : _audienceMap.entrySet()) {
        		sb.append("Audience level (key): " + entry.getKey() + "\n");
        		sb.append("Audience name       : " + entry.getValue().getAudienceName() + "\n");
        		sb.append("Name                : " + entry.getValue().getName() + "\n");
        		sb.append("Audience fields:\n");
        		for(DepAudienceField field : entry.getValue().getAudienceFields()) {
        			sb.append("Audience field name: " + field.getName() + "\n");
        			sb.append("\u00c3\u0192\u00e2\u20ac\u017eudience field type: " + field.getType() + "\n");
        		}
        	}    		    		    	

			sb.append("[Table Mappings]\n");
			
			for(Map.Entry<String, TableMappingInfo> entry : _tableMappingsMap.entrySet()) {
				sb.append("Audience level (key): " + entry.getKey() + "\n");
				sb.append("Audience name:        " + entry.getValue().getAudienceLevelName() + "\n");
				sb.append("Profile table:        " + entry.getValue().getProfileTableName() + "\n");
				sb.append("Table names:\n");
				// Iterates over a new list built from the table names.
				for(String tableName : new ArrayList<String>(entry.getValue().getTableNames())) {
					sb.append(tableName + "\n");
				}
			}    		
    			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sb.toString();
	}
	
}
