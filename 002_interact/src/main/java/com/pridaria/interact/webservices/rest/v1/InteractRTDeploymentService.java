/*
 * Serves read-only JSON views of what is currently deployed, as held in the runtime deployment
 * cache. Two GET endpoints find one interactive channel, by id or by name, and pass it to
 * getDeploymentInformation. That method walks the channel's table mappings, zones, constraints,
 * event categories, flowcharts and strategies, and flattens each into lists of string-keyed maps.
 * It wraps the result in a single-element "deployment" array. A third endpoint merges the offers
 * of every cached channel. All handlers read the shared DeploymentCacheManager singleton and turn
 * SystemException or JSONException into an error response through RestAPIUtility.
 */
package com.pridaria.interact.webservices.rest.v1;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableInfo;
import com.pridaria.Campaign.datamodel.baseimpl.interact.TableMappingInfo;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventAction;
import com.pridaria.Campaign.interact.deployment.model.DepIntFlowchart;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffer;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepRule;
import com.pridaria.Campaign.interact.deployment.model.DepRuleGroup;
import com.pridaria.Campaign.interact.deployment.model.DepRuleOfferAttributeMapping;
import com.pridaria.Campaign.interact.deployment.model.DepStrategy;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.interact.deployment.RTDeploymentManager;
import com.pridaria.interact.runtime.DeploymentCacheManager;
import com.pridaria.interact.runtime.types.EventActionEnum;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.webservices.util.RestAPIUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.log4j.Logger;

/**
 * Mounted under /v1/deployment. Every handler keeps its working state in locals and reads only the
 * static cache manager, so instances hold no per-request data.
 */
@Path("/v1/deployment")
public class InteractRTDeploymentService {
    private static Logger LOGGER = Logger.getLogger( InteractRTDeploymentService.class );
    /**
     * Taken once when the class loads. Every instance and every request reads this same cache, so
     * each response shows whatever deployment is cached at the time of the call.
     */
    private static DeploymentCacheManager deploymentCacheManager = DeploymentCacheManager.getInstance();

    public InteractRTDeploymentService(){
        LOGGER.debug( "Object created for class: InteractRTDeploymentService" );
    }

    /**
     * Looks up a channel by its numeric id. An unknown id raises no exception: depInfo stays null
     * and that null is handed to sendResponse, so the caller gets whatever RestAPIUtility produces
     * for a null body, not an error response.
     */
    @GET
    @Path("/ic/{icId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActiveDeploymentInfo(@PathParam("icId") Long icId){
        JSONObject depInfo = null;
        try{
            DepInteractChannel channel =
                    deploymentCacheManager.getInteractiveChannel(icId);
            if(null != channel){
                depInfo = getDeploymentInformation(channel);
            }
        }catch(SystemException | JSONException e){
            return RestAPIUtility.sendErrorResponse(e, LOGGER);
        }
        return RestAPIUtility.sendResponse(depInfo);
    }

    /**
     * Works like the id variant but finds the channel by name. The extra /name segment keeps the
     * two overloads from matching the same URL.
     */
    @GET
    @Path("/ic/name/{icName}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActiveDeploymentInfo(@PathParam("icName") String icName){
        JSONObject depInfo = null;
        try{
            DepInteractChannel channel = deploymentCacheManager.getInteractiveChannel(icName);
            if(null != channel){
                depInfo = getDeploymentInformation(channel);
            }
        }catch(SystemException | JSONException e){
            return RestAPIUtility.sendErrorResponse(e, LOGGER);
        }
        return RestAPIUtility.sendResponse(depInfo);
    }


    /**
     * Lists the offers of every channel in the cache. Offers are gathered before the try block, so
     * only failures while building the JSON are turned into an error response here.
     */
    @GET
    @Path("/offers")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActiveDeploymentOffers(){
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        Set<Long> icIDs = deploymentCacheManager.getICIds();
        // A TreeSet orders offers by their natural ordering and keeps one entry for offers that
        // compare equal. An offer cached under several channels is therefore listed once if its
        // compareTo treats those copies as equal.
        Set<IOffer> allOffers  = new TreeSet<>();
        for(Long icId : icIDs){
            allOffers.addAll(deploymentCacheManager.getDeploymentCache(icId).getAllOffers());
        }
        try{
            for(IOffer iOffer : allOffers){
                Map<String, Object> iOfferMap = new HashMap<>();
                iOfferMap.put("OfferId", iOffer.getOfferId());
                iOfferMap.put("OfferCode", iOffer.getOfferCode().getParts());
                // Concatenating with an empty string stores the constraint ids as text, not as a
                // JSON array. If getConstraintIDs returns null, the stored text is "null".
                iOfferMap.put("ConstraintIds", "" + iOffer.getConstraintIDs());
                // A missing suppression rule is stored as an empty string, so every offer entry
                // carries the same four keys.
                iOfferMap.put("SuppressionRules",
                        null == iOffer.getSuppressionRule() ? "" : iOffer.getSuppressionRule().toString());
                jsonArray.put(iOfferMap);
            }
            jsonObject.put("offers", jsonArray);
        }catch (JSONException e){
            return RestAPIUtility.sendErrorResponse(e, LOGGER);
        }
        return RestAPIUtility.sendResponse(jsonObject);
    }

    /**
     * Builds the full description of one channel. Every section is collected into depMap, which
     * becomes the only element of the "deployment" array. The deployment cache, the attribute map
     * and the RTDeploymentManager record are all looked up by the same channel id.
     */
    private JSONObject getDeploymentInformation(DepInteractChannel channel)
            throws SystemException, JSONException {
        Map<String, Object> depMap = new HashMap<>();
        JSONObject depInfo = new JSONObject();
        Map<String, TableMappingInfo> tableMappings = deploymentCacheManager.
                getDeploymentCache(channel.getId()).getTableMappingsMap();
        depMap.put("icName", channel.getName());
        // The last deployment time comes from RTDeploymentManager, not from the cache. It is
        // written with Date.toString, so the text follows the JVM's default time zone.
        Date lastDepDate = RTDeploymentManager.getInstance().
                getRTDeploymentObj(channel.getId()).getUpdateDate();
        depMap.put("lastDeploymentTime", lastDepDate.toString());
        depMap.put("offerThreshold", channel.getOfferThreshold());

        List<Object> tableMapList = new ArrayList<>();
        for (Map.Entry<String, TableMappingInfo> entry : tableMappings.entrySet()) {
            Map<String, Object> tableMap = new HashMap<>();
            String audienceLevel = entry.getKey();
            Collection<TableInfo> tableInfos = entry.getValue().getTableInfoList();
            // tableInfoMap holds the table being described. When a further table arrives, the
            // filled map is first emitted as its own entry and a fresh map is started; the last
            // table is emitted after the loop. For example, level Customer with tables A and B
            // yields the entries Customer/A and Customer/B. A level with no tables still yields
            // one entry, with an empty tableInfo.
            Map<String, Object> tableInfoMap = new HashMap<>();
            // Each table of an audience level is reported as its own entry under that level.
            for (TableInfo tblInfo : tableInfos) {
                if (!tableInfoMap.isEmpty()) {
                    Map<String, Object> prevTableMap = new HashMap<>();
                    prevTableMap.put("audienceLevel", audienceLevel);
                    prevTableMap.put("tableInfo", tableInfoMap);
                    tableMapList.add(prevTableMap);
                    tableInfoMap = new HashMap<>();
                }
                tableInfoMap.put("tableName", tblInfo.getLogicalName());
                tableInfoMap.put("preLoaded", tblInfo.getIsPreLoad());
                // An empty parent list is stored as an empty string; otherwise the list's toString
                // text, such as [P1, P2], is stored.
                tableInfoMap.put("parentTableName",
                        tblInfo.getParentTableNameList().isEmpty() ?
                                "" : tblInfo.getParentTableNameList().toString());
            }
            tableMap.put("audienceLevel", audienceLevel);
            tableMap.put("tableInfo", tableInfoMap);
            tableMapList.add(tableMap);
        }
        depMap.put("tableMapping", tableMapList);

        List<Object> zonesIntPoints = new ArrayList<>();
        // Each zone is reported with the names of its interaction points only, in the order the
        // zone returns them.
        for (DepZone zone : channel.getZones()) {
            Map<String, Object> zoneMap = new HashMap<>();
            List<String> pointNames = new ArrayList<>();
            for (DepIntPoint point : zone.getIntPoints()) {
                pointNames.add(point.getName());
            }
            zoneMap.put("zoneName", zone.getName());
            zoneMap.put("interactionPoints", pointNames);
            zonesIntPoints.add(zoneMap);
        }
        depMap.put("zonesAndInteractionPoints", zonesIntPoints);

        List<Object> constraintsList = new ArrayList<>();
        for (DepConstraint constraint : channel.getConstraints()) {
            Map<String, Object> conMap = new HashMap<>();
            StringBuffer cons = new StringBuffer();
            // The text is built as max offers, then max per interval, then the interval unit. For
            // example, 5 max offers, 2 per interval and interval code 2 give "5 with 2 per Day".
            cons.append(constraint.getMaxOffers()).append(" with ").append(constraint.getMaxPerInterval())
                    .append(" per ");
            // Interval codes outside 1 to 5 are shown as NA, so an unknown code does not stop the
            // report.
            switch (constraint.getDistInterval()) {
                case 2:
                    cons.append("Day");
                    break;
                case 5:
                    cons.append("Month");
                    break;
                case 3:
                    cons.append("Week");
                    break;
                case 1:
                    cons.append("Hour");
                    break;
                case 4:
                    cons.append("30 Day");
                    break;
                default:
                    cons.append("NA");
                    break;
            }
            conMap.put("constraintId", constraint.getId());
            conMap.put("constraintName", constraint.getName());
            conMap.put("offerConstraint", cons.toString());
            constraintsList.add(conMap);
        }
        depMap.put("constraints", constraintsList);


        List<Object> categoriesList = new ArrayList<>();
        for (DepCategory category : channel.getCategories()) {
            Map<String, Object> categoryMap = new HashMap<>();

            List<Object> eventsList = new ArrayList<>();
            for (DepEvent event : category.getEvents()) {
                Map<String, Object> eventMap = new HashMap<>();

                // An action is listed only when its id equals one of four EventActionEnum ordinals
                // and its value is positive. Each continue skips the remaining checks once a name
                // has been recorded. Actions with any other id, or with a zero or negative value,
                // are dropped.
                List<String> actions = new ArrayList<>();
                for (DepEventAction action : event.getEventActions()) {
                    if (action.getActionId() == EventActionEnum.Resegment.ordinal()) {
                        if (action.getActionValue() > 0) {
                            actions.add("TriggerResegment");
                            continue;
                        }
                    }
                    if (action.getActionId() == EventActionEnum.LogCH.ordinal()) {
                        if (action.getActionValue() > 0) {
                            actions.add("LogContact");
                            continue;
                        }
                    }
                    if (action.getActionId() == EventActionEnum.LogAccept.ordinal()) {
                        if (action.getActionValue() > 0) {
                            actions.add("LogAccept");
                            continue;
                        }
                    }
                    if (action.getActionId() == EventActionEnum.LogReject.ordinal()) {
                        if (action.getActionValue() > 0) {
                            actions.add("LogReject");
                        }
                    }
                }
                // An event whose actions were all dropped is left out. A category is always
                // emitted, even when its events list ends up empty. The action names are stored as
                // one string, for example "[LogContact, LogAccept]", not as a JSON array.
                if (!actions.isEmpty()) {
                    eventMap.put("eventActions", actions.toString());
                    eventMap.put("eventName", event.getName());
                    eventsList.add(eventMap);
                }
            }
            categoryMap.put("categoryName", category.getName());
            categoryMap.put("events", eventsList);
            categoriesList.add(categoryMap);
        }
        depMap.put("categoriesAndEvents", categoriesList);

        List<Object> flowchartsList = new ArrayList<>();
        for (DepIntFlowchart flowchart : channel.getIntFlowchart()) {
            Map<String, Object> flowchartMap = new HashMap<>();
            flowchartMap.put("flowchartName", flowchart.getName());
            flowchartMap.put("audienceLevel", flowchart.getAudienceLevel());
            flowchartsList.add(flowchartMap);
        }
        depMap.put("flowcharts", flowchartsList);

        // Attribute definitions are fetched once per channel and keyed by attribute id, so each
        // offer attribute below is resolved with one map lookup.
        Map<Long, DepAttributeDef> attrDefMap = deploymentCacheManager.getAttributeMap(channel.getId());
        List<Object> stratergiesList = new ArrayList<>();
        for (DepStrategy strategy : channel.getStrategies()) {
            Map<String, Object> stratergyMap = new HashMap<>();
            List<Object> ruleGroupList = new ArrayList<>();
            for (DepRuleGroup ruleGroup : strategy.getRuleGroups()) {
                List<Object> rulesList = new ArrayList<>();
                for (DepRule rule : ruleGroup.getRules()) {
                    Map<String, Object> ruleMap = new HashMap<>();

                    DepOffer offer = rule.getOffer();
                    List<DepRuleOfferAttributeMapping> paramAttributeList =
                            rule.getOfferAttributeMappings();
                    // Rule-level overrides are indexed by attribute id. If the list holds two
                    // mappings for the same id, the later one wins. A null list just leaves the
                    // index empty.
                    Map<Long, DepRuleOfferAttributeMapping> attrParameterizationMap = new HashMap<>();
                    if (null != paramAttributeList) {
                        for (DepRuleOfferAttributeMapping attr : paramAttributeList) {
                            attrParameterizationMap.put(attr.getAttributeId(), attr);
                        }
                    }
                    List<String> offerAttrList = new ArrayList<>();
                    // Each attribute becomes one display string. An id with no definition gives
                    // "id - undefined", for example "42 - undefined". Otherwise a rule mapping
                    // gives its expression; failing that, the string value, then the datetime
                    // value, then the number value is used, whichever is first non-null.
                    for (DepOfferAttribute attr : offer.getAttributeList()) {
                        StringBuilder attrStr = new StringBuilder();
                        long attrId = attr.getAttributeId();
                        DepAttributeDef attrDef = attrDefMap.get(attrId);
                        if (null == attrDef) {
                            attrStr.append(attrId).append(" - undefined");
                            offerAttrList.add(attrStr.toString());
                            continue;
                        }
                        DepRuleOfferAttributeMapping mapping = attrParameterizationMap.get(attrId);
                        if (mapping != null) {
                            attrStr.append(attrDef.getDisplayName()).append(" = ").append(mapping.getExpression());
                        } else if (attr.getStringValue() != null) {
                            attrStr.append(attrDef.getDisplayName()).append(" = ").append(attr.getStringValue());
                        } else if (attr.getDatetimeValue() != null) {
                            attrStr.append(attrDef.getDisplayName()).append(" = ").append(attr.getDatetimeValue());
                        } else {
                            attrStr.append(attrDef.getDisplayName()).append(" = ").append(attr.getNumberValue());
                        }
                        offerAttrList.add(attrStr.toString());
                    }
                    // A disabled rule reads "no"; every other rule reads "yes".
                    ruleMap.put("ruleEnabled", rule.getDisabled() ? "no" : "yes");
                    ruleMap.put("offerName", offer.getName());
                    ruleMap.put("offerCodes", offer.getOfferCodes().toString());
                    ruleMap.put("marketWeight", rule.getMarketWeight());
                    // A rule with a null zone is labelled "All Zones".
                    ruleMap.put("zoneName", null == rule.getZone() ? "All Zones" : rule.getZone().getName());
                    String predicateStr = "";
                    String predicateState = "";
                    // Both predicate fields default to empty strings when the rule has no
                    // predicate. The enable state id is stored as text.
                    if (null != rule.getPredicate()) {
                        predicateStr = (null == rule.getPredicate().getPredicate()) ? "" :
                                rule.getPredicate().getPredicate();
                        predicateState = "" + rule.getPredicate().getEnableStateId();
                    }
                    ruleMap.put("predicate", predicateStr);
                    ruleMap.put("predicateState", predicateState);
                    ruleMap.put("offerAttributes", offerAttrList);
                    rulesList.add(ruleMap);
                }
                Map<String, Object> ruleGroupMap = new HashMap<>();
                // Each rule group is identified only by its target cell's code, with the rule maps
                // built above nested under it.
                ruleGroupMap.put("cellCode", ruleGroup.getTargetCell().getCellCode());
                ruleGroupMap.put("rules", rulesList);
                ruleGroupList.add(ruleGroupMap);
            }
            // Clients read these exact key strings, so renaming any of them changes the response
            // format.
            stratergyMap.put("stratergyName", strategy.getName());
            stratergyMap.put("ruleGroups", ruleGroupList);
            stratergiesList.add(stratergyMap);
        }
        depMap.put("strategies", stratergiesList);
        JSONArray depArray = new JSONArray();
        depArray.put(depMap);
        depInfo.put("deployment", depArray);
        return  depInfo;
    }
}
