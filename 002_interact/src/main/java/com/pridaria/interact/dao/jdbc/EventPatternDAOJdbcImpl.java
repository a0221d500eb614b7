/*
 * Stores and reads event pattern snapshots in the UACI_EventPatterns table.
 * updateEventPatternLastUpdateTime joins the subscribed event ids into a comma string, turns the
 * definition into compact JSON through convertDepPatternToJson and the resets into JSON through
 * EventPatternResetUtil. It inserts the row only when no row of that pattern already has an equal
 * or later update time together with a compatible time. getExistingEventPatternInformation reads
 * rows newest first, rebuilds each pattern from its JSON through convertJsonToDepPattern or else
 * from the event id string, and stops at the first row that has a compatible time. Date condition
 * values make the round trip as "TS{...}" strings through a per-thread formatter.
 */
package com.pridaria.interact.dao.jdbc;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternReset;
import com.pridaria.interact.dao.DataSourceConfig;
import com.pridaria.interact.dao.EventPatternDAO;
import com.pridaria.interact.eventhandler.eventpatterns.EventPattern;
import com.pridaria.interact.eventhandler.eventpatterns.state.reset.EventPatternResetUtil;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.Pair;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventPatternDAOJdbcImpl implements EventPatternDAO
{
    private static final InteractLogger _logger = InteractLogger.getLogger(EventPatternDAOJdbcImpl.class);

    /**
     * Column labels used to read result set values by name.
     */
    private static final String PATTERN_ID = "PatternID";
    private static final String EVENT_IDS = "EventIds";
    private static final String UPDATE_TIME = "UpdateTime";
    private static final String COMPATIBLE_TIME = "CompatibleTime";
    private static final String DETAIL_INFO = "DetailInfo";
    private static final String RESET_INFO = "ResetInfo";

    /**
     * Short keys inside the DetailInfo JSON; stored rows are read back with these same keys, so
     * renaming one makes older rows unreadable.
     */
    private static final String PATTERN_TYPE = "t";
    private static final String PATTERN_MATCH_TOTAL = "m";
    private static final String PATTERN_START_TIME = "s";
    private static final String PATTERN_END_TIME = "e";
    private static final String PATTERN_DEF_EVENTS = "ev";
    private static final String PATTERN_DEF_EVENT_ID = "id";
    private static final String PATTERN_DEF_EVENT_WEIGHT = "w";
    private static final String PATTERN_DEF_EVENT_CONDITIONS = "c";

    /**
     * Wrapper for date condition values; transformObjectFromJSON recognises a date only by this
     * exact "TS{" prefix and "}" suffix.
     */
    private static String tsFormat = "TS{%s}";

    @Override
    public void updateEventPatternLastUpdateTime(DataSourceConfig dsConfig, EventPattern pattern) throws DataAccessException
    {
        // dbType picks how a one-row source of six bound values is written, and must be one of the
        // four types listed in the switch.
        String dbType = dsConfig.getDbType();
        String prefixSql = "insert into UACI_EventPatterns (PatternID,EventIds,UpdateTime,CompatibleTime,DetailInfo,ResetInfo) ";
        String dbSpecificSql = null;
        // Makes the insert conditional. With a stored row of update time 500 and a non-null
        // compatible time, a new update time of 400 or 500 inserts nothing, while 600 inserts a
        // new row.
        String suffixSql = " where not exists (select * from UACI_EventPatterns where patternid=? and updatetime>=? and compatibletime is not null)";
        switch (dbType)
        {
            case "SQLServer":
                // SQL Server accepts a SELECT with no FROM, DB2 needs table(values(...)), and
                // Oracle and MySQL select from dual.
                dbSpecificSql = "select ?, ?, ?, ?, ?, ?";
                break;
            case "DB2":
                dbSpecificSql = "select * from table(values(?, ?, ?, ?, ?, ?))";
                break;
            case "ORACLE":
            case "MYSQL":
                dbSpecificSql = "select ?, ?, ?, ?, ?, ? from dual";
                break;
        }
        dbSpecificSql = prefixSql + dbSpecificSql + suffixSql;
        long lastUpdateTime = pattern.getLastUpdateTime();
        long lastCompatibleTime = pattern.getLastCompatibleTime();

        Connection conn = null;
        PreparedStatement stmt = null;
        try
        {
            conn = DataSourceUtil.getConnectionWithRetries(dsConfig);
            // Auto-commit is off, so the insert takes effect only at the explicit commit.
            conn.setAutoCommit(false);
            stmt = conn.prepareStatement(dbSpecificSql);
            long patternId = pattern.getPatternId();
            // Parameters 1 to 6 fill the inserted columns in order; parameters 7 and 8 feed the
            // NOT EXISTS subquery.
            stmt.setLong(1, patternId);
            Set<Long> subscribedEvents = pattern.getEventItems().keySet();
            StringBuilder buf = new StringBuilder();
            int idx = 0;
            // Joins ids in key-set order without a trailing comma, e.g. ids 25 and 26 give
            // "25,26".
            for (Long evtId : subscribedEvents)
            {
                // subscribed event ids are stored as a comma delimited string
                if (idx > 0)
                {
                    buf.append(",");
                }
                buf.append(evtId.longValue());
                idx++;
            }
            stmt.setString(2, buf.toString());
            stmt.setLong(3, lastUpdateTime);
            stmt.setLong(4, lastCompatibleTime);
            stmt.setString(5, convertDepPatternToJson(pattern));
            stmt.setString(6, EventPatternResetUtil.eventPatternResetsToJson(pattern.getEprs()));
            // The pattern id and update time are bound a second time for the subquery, which
            // decides whether the insert happens.
            stmt.setLong(7, patternId);
            stmt.setLong(8, lastUpdateTime);
            // When the subquery finds a newer compatible row, the update count is zero and the
            // method still returns normally.
            stmt.executeUpdate();
            conn.commit();
        }
        catch (Exception error)
        {
            // The rollback runs before the error is wrapped, so no partial insert survives.
            DataSourceUtil.rollback(conn);
            throw new DataAccessException(InteractErrorCode.DATA_ACCESS_ERROR, new Serializable[]{error.getLocalizedMessage()}, error);
        }
        finally
        {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
    }

    @Override
    public List<EventPattern> getExistingEventPatternInformation(DataSourceConfig dsConfig, long patternId)
    {
        // Newest rows come first, so the loop can stop at the latest row that has a compatible
        // time.
        String sql = "select EventIds,UpdateTime,CompatibleTime,DetailInfo,ResetInfo from UACI_EventPatterns where PatternID = ? order by UpdateTime desc";
        List<EventPattern> prevPatterns = new LinkedList<EventPattern>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = DataSourceUtil.getConnectionWithRetries(dsConfig);
            stmt = conn.prepareStatement(sql);
            stmt.setLong(1, patternId);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                // A NULL time becomes -1, so the compatible-time test below treats a missing
                // CompatibleTime as absent.
                long lastUpdateTime = rs.getLong(UPDATE_TIME);
                if (rs.wasNull())
                {
                    lastUpdateTime = -1;
                }
                long lastCompatibleTime = rs.getLong(COMPATIBLE_TIME);
                if (rs.wasNull())
                {
                    lastCompatibleTime = -1;
                }
                String detailInfo = rs.getString(DETAIL_INFO);
                if (rs.wasNull())
                {
                    detailInfo = null;
                }
                String resetInfo = rs.getString(RESET_INFO);
                if (rs.wasNull())
                {
                    resetInfo = null;
                }
                // Returns null when DetailInfo is NULL or not valid JSON, which sends control to
                // the event-id fallback.
                EventPattern pattern = this.convertJsonToDepPattern(patternId, detailInfo);
                if (pattern == null)
                {
                    // if we are unable to parse the detail info above, use the
                    // eventids string as a last ditch to make a pattern, if there is one.
                    String subscribedEventIds = rs.getString(EVENT_IDS);
                    if (rs.wasNull())
                    {
                        subscribedEventIds = null;
                    }
                    else
                    {
                        // The fallback pattern has type, match total and start and end times of
                        // zero and is built only from the id string.
                        pattern = new EventPattern(patternId, 0, 0, subscribedEventIds, 0, 0, null);
                    }
                }
                // Resets are rebuilt from ResetInfo and replace whatever the pattern held,
                // whichever way it was built.
                Set<DepEventPatternReset> depEprs = EventPatternResetUtil.jsonToDepEventPatternResets(patternId, resetInfo);
                pattern.setEprs(EventPatternResetUtil.depEprsToEventPatternResets(depEprs));
                pattern.setLastCompatibleTime(lastCompatibleTime);
                pattern.setLastUpdateTime(lastUpdateTime);

                prevPatterns.add(pattern);
                // stop at the most recent entry that has a compatible time
                if (lastCompatibleTime >= 0)
                {
                    break;
                }
            }
            rs.close();
        }
        catch (Exception error)
        {
            // Any failure is logged instead of thrown, and the patterns collected before it are
            // still returned.
            _logger.error("Error getting the UpdateTime for pattern " + patternId + ", null is returned", error);
        }
        finally
        {
            DataSourceUtil.closeStatement(stmt);
            DataSourceUtil.closeConnection(conn, true);
        }
        // Empty when the pattern has no rows or the first row fails.
        return prevPatterns;
    }

    /**
     * Rebuilds a pattern from DetailInfo JSON, returning null for null or unparsable text. Keys t,
     * m, s and e must hold numbers, because a missing one throws on the unboxing cast. For the
     * sample below, the result is type 0, match total 3 and two events, 25 with weight 2 and 26
     * with weight 1.
     */
    @SuppressWarnings("unchecked")
    EventPattern convertJsonToDepPattern(long patternId, String detailInfoStr)
    {
        if (detailInfoStr == null)
        {
            return null;
        }
        JSONObject detailInfoJsonObj = null;
        try
        {
            detailInfoJsonObj = JSONObject.parse(detailInfoStr);
        }
        catch (IOException e)
        {
            _logger.error("Unable to parse details of event pattern <" + patternId + ">\n\tDetailInfo: " + detailInfoStr);
            return null;
        }

        /*
         * "Detail":{
         * "t":0,"m":3,"s":1359811551404,"e":1359861551404,
         * "ev":[{"id":25,"w":2,"c":[{"store":"Minneapolis"},{"reward":"ignore"}]},
         * {"id":26,"w":1,"c":[{"store":"Minneapolis"}]}
         * ]
         * }
         */
        int patternType = ((Number) detailInfoJsonObj.get(PATTERN_TYPE)).intValue();
        int matchTotal = ((Number) detailInfoJsonObj.get(PATTERN_MATCH_TOTAL)).intValue();
        long startTS = ((Number) detailInfoJsonObj.get(PATTERN_START_TIME)).longValue();
        long endTS = ((Number) detailInfoJsonObj.get(PATTERN_END_TIME)).longValue();

        // "ev" is optional; without it the pattern has no event items.
        JSONArray events = (JSONArray) detailInfoJsonObj.get(PATTERN_DEF_EVENTS);
        EventPattern depPattern = new EventPattern(patternId, patternType, matchTotal, startTS, endTS, null);
        if (events != null)
        {
            for (Iterator<JSONObject> i = events.iterator(); i.hasNext();)
            {
                JSONObject jsonEvt = i.next();
                // Every event entry needs numeric "id" and "w" keys, or the cast and unboxing
                // throw.
                Long evtId = ((Number) jsonEvt.get(PATTERN_DEF_EVENT_ID)).longValue();
                Integer evtWeight = ((Number) jsonEvt.get(PATTERN_DEF_EVENT_WEIGHT)).intValue();
                if (evtId != null && evtWeight != null)
                {
                    /*
                     * "ev":[{"id":25,"w":2,"c":[{"store":"Minneapolis"},{"rewarded":"ignore"}]}
                     */
                    JSONArray jsonConditions = (JSONArray) jsonEvt.get(PATTERN_DEF_EVENT_CONDITIONS);
                    List<Pair<String, Object>> conditions = null;
                    if (jsonConditions != null)
                    {
                        // Each condition object can hold several entries, and each becomes one
                        // pair in order, e.g. [{"store":"Minneapolis"},{"reward":"ignore"}] gives
                        // the pairs (store, Minneapolis) and (reward, ignore).
                        conditions = new ArrayList<Pair<String, Object>>(jsonConditions.size());
                        for (Iterator<JSONObject> iter = jsonConditions.iterator(); iter.hasNext();)
                        {
                            JSONObject jsonCond = iter.next();
                            for (Iterator<Map.Entry<Object, Object>> iterE = jsonCond.entrySet().iterator(); iterE.hasNext();)
                            {
                                Map.Entry<Object, Object> eCond = iterE.next();
                                String attrName = (String) eCond.getKey();
                                // Turns "TS{...}" strings back into Date values and leaves other
                                // values unchanged.
                                Object attrValue = this.transformObjectFromJSON(eCond.getValue());
                                Pair<String, Object> cond = new Pair<String, Object>(attrName, attrValue);
                                conditions.add(cond);
                            }
                        }
                    }
                    // conditions stays null when the entry has no "c" key.
                    depPattern.addEventItem(evtId, evtWeight, conditions);
                }
            }
        }
        return depPattern;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance with millisecond
     * precision.
     */
    private static final ThreadLocal<SimpleDateFormat> df = new ThreadLocal<SimpleDateFormat>()
    {
        @Override
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

    /**
     * A Date becomes "TS{" plus the date formatted as yyyy-MM-dd HH:mm:ss.SSS plus "}"; any other
     * value passes through unchanged.
     */
    private Object transformObjectForJSON(Object value)
    {
        if (value instanceof Date)
        {
            return String.format(tsFormat, df.get().format((Date) value));
        }
        return value;
    }

    /**
     * Reverses transformObjectForJSON. Only a string wrapped in "TS{" and "}" is parsed, and when
     * the inner text does not parse the original string is returned.
     */
    private Object transformObjectFromJSON(Object value)
    {
        Object parsedVal = null;
        if (value instanceof String)
        {
            String strValue = (String) value;
            if (strValue.startsWith("TS{") && strValue.endsWith("}"))
            {
                // Strips the three-character "TS{" prefix and the closing brace.
                String tsStr = strValue.substring(3, strValue.length() - 1);
                try
                {
                    parsedVal = df.get().parse(tsStr);
                }
                catch (Exception ignore)
                {
                    // not a timestamp, the raw value is kept
                }
            }
        }
        return (parsedVal != null) ? parsedVal : value;
    }

    /**
     * Produces the DetailInfo JSON that convertJsonToDepPattern reads back. t, m, s and e are
     * always written, "ev" only when the pattern has event items, and "c" only for items that have
     * conditions. Each condition entry goes into its own one-key object, as the reader expects.
     */
    @SuppressWarnings("unchecked")
    String convertDepPatternToJson(EventPattern objPattern)
    {
        JSONObject jsonPattern = new JSONObject();
        jsonPattern.put(PATTERN_TYPE, objPattern.getType());
        jsonPattern.put(PATTERN_MATCH_TOTAL, objPattern.getMatchTotal());
        jsonPattern.put(PATTERN_START_TIME, objPattern.getStartTime());
        jsonPattern.put(PATTERN_END_TIME, objPattern.getEndTime());
        Collection<EventPattern.EventItem> evtItems = objPattern.getEventItems().values();
        if (evtItems != null && evtItems.size() > 0)
        {
            JSONArray jsonEvents = new JSONArray();
            for (Iterator<EventPattern.EventItem> i = evtItems.iterator(); i.hasNext();)
            {
                EventPattern.EventItem evtItem = i.next();
                JSONObject jsonEvt = new JSONObject();
                jsonEvt.put(PATTERN_DEF_EVENT_ID, evtItem.getEvtId());
                jsonEvt.put(PATTERN_DEF_EVENT_WEIGHT, evtItem.getWeight());
                Map<String, Object> objConditions = evtItem.getConditions();
                if (objConditions != null && objConditions.size() > 0)
                {
                    /*
                     * "ev":[{"id":25,"w":2,"c":[{"store":"Minneapolis"},{"reward":"ignore"}]}
                     */
                    JSONArray jsonConditions = new JSONArray();
                    for (Iterator<Map.Entry<String, Object>> iterE = objConditions.entrySet().iterator(); iterE.hasNext();)
                    {
                        Map.Entry<String, Object> e = iterE.next();
                        JSONObject jsonCond = new JSONObject();
                        // Dates are wrapped as "TS{...}" strings so the reader can restore them as
                        // Date values.
                        jsonCond.put(e.getKey(), this.transformObjectForJSON(e.getValue()));
                        jsonConditions.add(jsonCond);
                    }
                    jsonEvt.put(PATTERN_DEF_EVENT_CONDITIONS, jsonConditions);
                }
                jsonEvents.add(jsonEvt);
            }
            jsonPattern.put(PATTERN_DEF_EVENTS, jsonEvents);
        }
        return jsonPattern.toString();
    }

}
