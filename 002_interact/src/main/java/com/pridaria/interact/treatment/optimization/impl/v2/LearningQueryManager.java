/*
 * Supplies the SQL text that the offer-learning aggregation runs against the UACI_ tables, keyed
 * by string constants. During class initialization, optional overrides are loaded from a
 * properties file into a shared map, and then every statement is built, several through helper
 * methods that splice correlated subqueries into large UPDATE statements. updateRegistry copies
 * the built-in texts into a per-instance map. getQuery resolves a key against the overrides first
 * and that map second, substitutes caller-supplied placeholders, prefixes every UACI_ name with an
 * optional schema and wraps the result in a Query tagged as built-in or overridden. Built-in
 * lookups yield null text until updateRegistry has run, while overrides resolve at any time.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.util.Pair;
import com.pridaria.interact.util.dbaccess.Query;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Provides the SQL statements used by the optimization learner. Statements can be overridden through an external SQL configuration file,
 * and statements that need string composition are prepared here.
 */
@Component
public class LearningQueryManager {
    // logger
    private static InteractLogger _logger = InteractLogger.getLogger(LearningQueryManager.class);
    /**
     * Prefix that getQuery searches for when it qualifies table names with a schema. It is passed
     * to String.replaceAll both as the pattern and as part of the replacement, which works because
     * it holds no regex metacharacters.
     */
    private static final String REGEX = "UACI_";
    /**
     * Placeholder in the two delete-unused statements, which read "Not In %ATTRIBUTE_LIST%" with
     * no parentheses. The string a caller substitutes through getQuery must therefore supply the
     * parenthesized list itself, for example ('Age','Region').
     */
    public static final String UNUSED_ATTRIBUTE_LIST = "%ATTRIBUTE_LIST%";
    /**
     * Placeholder for the source table of groupOfferStatsTx, getSeqNumRange, getLogTimeForSeqNum,
     * failover and overflow, and for the target of truncateOfferStatsTx. getQuery replaces it only
     * when the caller passes a matching pair; otherwise the literal %...% text stays in the SQL.
     */
    public static final String AGGREGATE_OFFER_STATS_TX_TABLE = "%PREV_OFFER_STATS_TX_TBL%";
    /**
     * Placeholder for the table that failover and overflow insert into and that the synonym
     * statements point UACI_OfferStatsTx_Syn at. Like the other placeholders it is replaced before
     * the schema prefix is applied, so a substituted name beginning with UACI_ is qualified as
     * well.
     */
    public static final String ACTIVE_OFFER_STATS_TX_TABLE = "%CUR_OFFER_STATS_TX_TBL%";

    // SQL keys for queryRegistry
    public static final String READ_ATTR_KEY = "readAttr";
    /**
     * Both queryRegistry and the override properties file are keyed by the string values, not by
     * the constant names. An override line must read readAttrV2=... to replace this statement. A
     * file key that matches none of these values is reachable only if a caller passes that exact
     * string to getQuery.
     */
    public static final String READ_ATTR_KEY_V2 = "readAttrV2";
    public static final String READ_OFFER_KEY = "readOffer";
    public static final String WRITE_ATTR_TX_KEY = "writeAttrTx";
    public static final String WRITE_OFFER_TX_KEY = "writeOfferTx";
    public static final String INSERT_NEW_OFFERS_KEY = "insertNewOffers";
    public static final String INSERT_NEW_OFFERS_KEY_V2 = "insertNewOffersV2";
    public static final String INSERT_OFFER_STATS_KEY = "insertOfferStats";
    public static final String UPDATE_OFFER_STATS_KEY = "updateOfferStats";
    public static final String DELETE_OFFER_STATS_KEY = "deleteOfferStats";
    public static final String DELETE_OFFER_TX_ALL_KEY = "deleteOfferTxAll";
    /**
     * Lookups go by value, so an override for this statement must use the key groupOfferStatsRx
     * exactly as written here.
     */
    public static final String GROUP_OFFER_STATS_TX_KEY = "groupOfferStatsRx";
    public static final String GET_OFFER_IDS_KEY = "getOfferIds";
    public static final String GET_SEQ_NUM_RANGE_KEY = "getSeqNumRange";
    public static final String GET_LOG_TIME_FOR_SEQ_NUM_KEY = "getLogTimeForSeqNum";
    public static final String RELEASE_LOCK = "releaseLock";
    public static final String RELEASE_LOCK_FORCE = "forceReleaseLock";
    public static final String CHECK_LOCK = "checkLock";
    public static final String CHECK_EARLIEST_TX_TIME = "checkEarliestTxTime";
    public static final String HOLD_LOCK = "holdLock";
    public static final String HOLD_LOCK_V1 = "holdLockV1";
    public static final String CREATE_LOCK = "createLock";
    public static final String OFFER_INSERT = "offerInsert";
    // offerstats clone rules
    public static final String FAILOVER = "failover";
    public static final String OVERFLOW = "overflow";
    public static final String TRUNCATE_OFFERSTATSTX = "truncateOfferStatsTx";
    public static final String DROP_SYNONYM = "dropSynonym";
    public static final String CREATE_SYNONYM = "createSynonym";
    public static final String RECREATE_SYNONYM = "recreateSynonym";
    public static final String UPDATE_AGG_OFFER_NORWA_KEY = "updateAggOfferNoRwa";
    public static final String UPDATE_AGG_OFFER_RWA_KEY = "updateAggOfferWithRwa";
    public static final String UPDATE_AGG_OFFER_RWA_KEY_V2 = "updateAggOfferWithRwaV2";
    public static final String CLEAN_OFFER_TX_KEY = "cleanOfferTx";
    public static final String CLEAN_OFFER_ATTR_TX_KEY = "cleanOfferAttrTx";
    public static final String INSERT_NEW_ATTR_KEY = "insertNewAttrs";
    public static final String SELECT_COUNT_OF_OFFER_TX_FOR_THIS_AGGR_KEY = "selectCountOfOfferTransactionsForThisAggregation";
    public static final String SELECT_COUNT_HOW_MANY_TX_FOR_THIS_AGGR_KEY = "selectCountOnHowManyTransactionsForThisAggr";
    public static final String SELECT_COUNT_HOW_MANY_TX_SINCE_LAST_AGGR_KEY = "selectCountOnHowManyTransactionsSinceLastAggr";
    public static final String UPDATE_AGG_ATTR_NORWA_KEY = "updateAggAttrNoRwa";
    public static final String UPDATE_AGG_ATTR_RWA_KEY = "updateAggAttrWithRwa";
    public static final String CLEAN_ATTR_TX_KEY = "cleanAttrTx";
    public static final String OFFERSTATSTX_TABLE_NAME_KEY = "offerStatsTXTableName";
    public static final String UPDATE_ATTR_VAL_KEY = "updateAttrValueTable";
    public static final String LEARN_ATTR_KEY = "identifyAttrs";
    public static final String UPDATE_OTHER_VAL_KEY = "updateOtherVals";
    public static final String GET_ATTR_VAL_KEY = "getOtherVals";
    public static final String UPDATE_AGGR_TIME_KEY = "updateAggrTime";
    public static final String INSERT_AGGR_TIME_KEY = "insertAggrTime";
    public static final String GET_AGGR_TIME_KEY = "getAggrTime";
    public static final String DEL_UNUSED_ATTR_STATS = "delUnusedAttrStats";
    public static final String DEL_UNUSED_ATTR = "delUnusedAttr";

    /**
     * Overrides read from the external file, shared by all instances and filled only during class
     * initialization. getQuery consults this map before queryRegistry, so an entry here replaces
     * the built-in text for every schema and does not depend on updateRegistry having run.
     */
    private static Map<String, String> customerSQLs = new HashMap<>();

    /**
     * Returns null when the key has no override, which getQuery takes as the signal to fall back
     * to the registry.
     */
    private static String getOverrideSQL(final String sqlKey) {
        return customerSQLs.get(sqlKey);
    }

    // Loads customer SQL overrides from the properties file named by the system property, if readable
    static {

        // The static block below runs once per class load, after _logger and customerSQLs above
        // have been initialized, because static initializers run in textual order. Edits to the
        // file therefore take effect only when the class is loaded again.
        Properties props = new Properties();

        String sqlLocation = System.getProperty("com.pridaria.interact.learning.queryLocation");
        // With the property unset, or the file missing or unreadable, no override is loaded and
        // nothing is logged.
        if (sqlLocation != null) {
            File sqlFile = new File(sqlLocation);
            if (sqlFile.exists() && sqlFile.canRead()) {
                try {
                    // Entries are copied into customerSQLs only after load returns, so if load
                    // throws an IOException the map stays empty and every key falls back to the
                    // registry.
                    props.load(new FileReader(sqlLocation));

                    Iterator<Map.Entry<Object, Object>> itor = props.entrySet().iterator();
                    while (itor.hasNext()) {
                        Map.Entry<Object, Object> e = itor.next();
                        // Properties.load stores keys and values as strings, so these casts hold
                        // for entries read from the file.
                        String key = (String) e.getKey();
                        String value = (String) e.getValue();
                        // Blank keys or values are skipped, so a line such as readAttr= cannot
                        // blank out a statement; the built-in text stays in effect for that key.
                        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
                            continue;
                        }
                        // If the file repeats a key, Properties keeps the last value read, and
                        // that value is what lands here.
                        customerSQLs.put(key, value);
                    }
                    // This message is logged even when every entry in the file was skipped as
                    // blank.
                    _logger.info("Loaded learning SQL override from file: " + sqlLocation);
                } catch (IOException e) {
                    _logger.error("Unable to load learning SQL override from file: " + sqlLocation, e);
                }
            }
        }

    }

    /**
     * Builds the UPDATE of UACI_OfferStats that sets AcceptRWA and RejectRWA as a weighted blend
     * of the stored value and the value's current share within its attribute, and adds the
     * window's present and accept sums to the counts. The text has 18 placeholders in this order:
     * two weights, four window bounds, two weights, four window bounds, then three lower/upper
     * pairs for the two count subqueries and the Exists filter.
     */
    private static String getAggAttrWithRwa() {

        // stats1 sums accepts per offer, attribute name and value over the window, and stats2 sums
        // them per offer and attribute name; the ratio is the value's share. For an attribute with
        // red at 3 accepts and blue at 1, red gets 3/4 = 0.75. stats2 turns a zero total into 1,
        // so an attribute with no accepts yields 0 rather than dividing by zero, and the 1.0
        // factor keeps the division from truncating.
        String currentAcceptRWA =
        /*
         * Current accept probability of the attribute value, given the offer.
         */
        "( SELECT stats1.attrValueAcceptCount*1.0/stats2.attrAcceptCount " +
                "FROM \t( select coalesce(sum(t2.acceptCount),0) as attrValueAcceptCount, " +
                "\t  t2.attributeName as attributeName,      t2.attributeValue as attributeValue, " +
                "\t  t2.offerId as offerId \t  From UACI_OfferStatsTx_Syn t2, UACI_OfferStats s " +
                "\t  Where t2.offerId = s.offerId      and t2.attributeName = s.attributeName      and t2.attributeValue = s.attributeValue      and LogTime > ? and LogTime <= ?      group by t2.offerId, t2.attributeName, t2.attributeValue    ) stats1,    ( "
                + "select case      " + "\t\t when coalesce(sum(t1.acceptCount),0)=0             then 1             "
                + "else sum(t1.acceptCount)             " + "end       as attrAcceptCount,       "
                + "t1.attributeName as attributeName,       t1.offerId as offerId       "
                + "From UACI_OfferStatsTx_Syn t1,UACI_OfferStats       Where UACI_OfferStats.OfferId = t1.OfferId"
                + "       and UACI_OfferStats.AttributeName = t1.AttributeName"
                + "       and UACI_OfferStats.AttributeValue= t1.AttributeValue"
                + "       and LogTime > ? and LogTime <= ?       group by t1.attributeName,t1.offerId     )stats2"
                + "  Where UACI_OfferStats.OfferId = stats1.OfferId and  UACI_OfferStats.AttributeName = stats1.AttributeName and  UACI_OfferStats.AttributeValue = stats1.AttributeValue and  UACI_OfferStats.OfferId = stats2.offerId and  UACI_OfferStats.AttributeName = stats2.attributeName )";

        // Same shape as the accept share, with rejects taken as present minus accept. A negative
        // value-level difference is read as 0, and an attribute total at or below 0 becomes 1.
        // With 10 presents and 4 accepts for the value, and 20 presents and 8 accepts for the
        // attribute, the share is 6/12 = 0.5.
        String currentRejectRWA =
                /*
                 * Current reject probability of the attribute value, given the offer.
                 */
                "( SELECT case when stats1.attrValueRejectCount < 0 then 0 else stats1.attrValueRejectCount " +
                        " end *1.0/stats2.attrRejectCount " + "FROM \t( select coalesce((Sum(t2.PresentCount)-Sum(t2.AcceptCount)),0) as attrValueRejectCount, "
                        + "\t  t2.attributeName as attributeName,      t2.attributeValue as attributeValue, "
                        + "\t  t2.offerId as offerId \t  From UACI_OfferStatsTx_Syn t2, UACI_OfferStats s "
                        + "\t  Where t2.offerId = s.offerId      and t2.attributeName = s.attributeName      and t2.attributeValue = s.attributeValue      and LogTime > ? and LogTime <= ?      group by t2.offerId, t2.attributeName, t2.attributeValue    ) stats1,    ( "
                        + "select case      " + "\t\t when coalesce((sum(t1.presentCount) -sum(t1.acceptCount)),0)<=0             then 1             "
                        + "else (sum(t1.presentCount) -sum(t1.acceptCount))             " + "end       as attrRejectCount,       "
                        + "t1.attributeName as attributeName,       t1.offerId as offerId       "
                        + "From UACI_OfferStatsTx_Syn t1,UACI_OfferStats       Where UACI_OfferStats.OfferId = t1.OfferId"
                        + "       and UACI_OfferStats.AttributeName = t1.AttributeName"
                        + "       and UACI_OfferStats.AttributeValue= t1.AttributeValue"
                        + "       and LogTime > ? and LogTime <= ?       group by t1.attributeName,t1.offerId     )stats2"
                        + "  Where UACI_OfferStats.OfferId = stats1.OfferId "
                        + "and  UACI_OfferStats.AttributeName = stats1.AttributeName"
                        + " and  UACI_OfferStats.AttributeValue = stats1.AttributeValue"
                        + " and  UACI_OfferStats.OfferId = stats2.offerId "
                        + "and  UACI_OfferStats.AttributeName = stats2.attributeName )";

        // Each RWA becomes the first weight times the stored value plus the second weight times
        // the current share, with a missing share read as 0. Weights 0.8 and 0.2 on a stored 0.5
        // and a share of 0.25 give 0.4 + 0.05 = 0.45. The Exists filter matches on offer and
        // attribute name only, so every value of an attribute with traffic in the window is
        // updated. A value with no rows of its own keeps its counts, since coalesce adds 0, while
        // its RWAs become the first weight times their stored values.
        String query = "Update UACI_OfferStats" +
                "         Set" +
                "         UACI_OfferStats.AcceptRWA = (? * UACI_OfferStats.AcceptRWA) + (? * coalesce("
                + currentAcceptRWA
                + ",0))," +
                "        UACI_OfferStats.RejectRWA = (? * UACI_OfferStats.RejectRWA) + (? * coalesce("
                + currentRejectRWA
                + ",0))," +
                "        UACI_OfferStats.PresentCount = UACI_OfferStats.PresentCount +" +
                "               coalesce((Select Sum(UACI_OfferStatsTx_Syn.PresentCount)" +
                "                     From UACI_OfferStatsTx_Syn" +
                "                    Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and" +
                "                         UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and" +
                "                         UACI_OfferStats.AttributeValue = UACI_OfferStatsTx_Syn.AttributeValue and" +
                "                         LogTime > ? and LogTime <= ?),0) ," +
                "         UACI_OfferStats.AcceptCount = UACI_OfferStats.AcceptCount +" +
                "               coalesce((Select Sum(UACI_OfferStatsTx_Syn.AcceptCount)  " +
                "\t\t\t\tFrom UACI_OfferStatsTx_Syn " +
                "\t\t\t\tWhere UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and " +
                "\t\t\t\tUACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and " +
                "\t\t\t\tUACI_OfferStats.AttributeValue = UACI_OfferStatsTx_Syn.AttributeValue and " +
                "\t\t\t\tLogTime > ? and LogTime <= ?),0)" +
                "   Where Exists (Select OfferId, AttributeName, AttributeValue from UACI_OfferStatsTx_Syn" +
                "   Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and" +
                "   UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and" +
                "   LogTime > ? and LogTime <= ?)";

        return query;
    }

    /**
     * Adds a zero-count row to UACI_OfferStats for each offer, attribute name and value seen in
     * the window but not yet stored; the left outer join with the IS NULL test keeps only
     * unmatched transaction rows. The attribute UPDATE statements only touch rows already present,
     * so a combination first seen in the window is counted only if this insert runs before them.
     * The two placeholders are the lower and upper window bounds.
     */
    private static String getNewAttrs() {
        String query = "Insert into UACI_OfferStats" +
                " (OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, AcceptRWA, RejectRWA,AcceptCount)" +
                "     (Select Distinct UACI_OfferStatsTx_Syn.OfferId, UACI_OfferStatsTx_Syn.AttributeName, UACI_OfferStatsTx_Syn.AttributeValue, UACI_OfferStatsTx_Syn.AttributeType, 0, 0, 0, 0"
                + "           From UACI_OfferStatsTx_Syn Left Outer Join UACI_OfferStats" +
                "           On ((UACI_OfferStatsTx_Syn.OfferId = UACI_OfferStats.OfferId) and" +
                "                 (UACI_OfferStatsTx_Syn.AttributeName = UACI_OfferStats.AttributeName) and" +
                "                 (UACI_OfferStatsTx_Syn.AttributeValue = UACI_OfferStats.AttributeValue))" +
                "           Where LogTime > ? and LogTime <= ? and UACI_OfferStats.AttributeValue IS NULL)";

        return query;
    }

    /**
     * Builds the offer-level UPDATE of UACI_OfferStatsAll that recomputes AcceptRWA as a plain
     * cumulative accept rate and adds the window's sums to the stored counts. It takes 14
     * placeholders, all lower/upper window-bound pairs: four pairs inside the rate expression,
     * then one pair each for the present sum, the accept sum and the Exists filter.
     */
    private static String getAggOfferNoRwa() {
        String query = null;

        // The rate is (stored accepts + window accepts) / (stored presents + window presents), so
        // 10 of 100 stored plus 5 of 50 in the window gives 15/150 = 0.1. When the window has no
        // presents, the denominator is the stored present count alone. When that is also 0, the
        // rate is set to 1 rather than dividing by zero. The 1.0 factor keeps the division from
        // truncating to an integer.
        String prob = "           case when" +
                "               (Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?) = 0" +
                "                then case when UACI_OfferStatsAll.PresentCount=0" +
                "                          then 1" +
                "                            else     (UACI_OfferStatsAll.AcceptCount +  1.0*(Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                                                                      From UACI_OfferTxAll" +
                "                                                                     Where UACI_OfferStatsAll.OfferId =" +
                "                                                                    UACI_OfferTxAll.OfferId and" +
                "                                                                    LogTime > ? and LogTime <= ?))/UACI_OfferStatsAll.PresentCount" +
                "                      end" +
                "                else" +
                "                     (UACI_OfferStatsAll.AcceptCount +  1.0*(Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                                                                      From UACI_OfferTxAll" +
                "                                                                     Where UACI_OfferStatsAll.OfferId =" +
                "                                                                    UACI_OfferTxAll.OfferId and" +
                "                                                                    LogTime > ? and LogTime <= ?))/" +
                "                                         (UACI_OfferStatsAll.PresentCount +  1.0*(Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                                                                      From UACI_OfferTxAll" +
                "                                                                     Where UACI_OfferStatsAll.OfferId =" +
                "                                                                    UACI_OfferTxAll.OfferId and" +
                "                                                                    LogTime > ? and LogTime <= ?))" +
                "            end ";

        // Only offers with at least one UACI_OfferTxAll row in the window are updated. An offer
        // seen for the first time has no UACI_OfferStatsAll row to update until the new-offer
        // insert has created it.
        query = "Update UACI_OfferStatsAll " +
                "Set UACI_OfferStatsAll.AcceptRWA = " + prob + ", " +
                "\t UACI_OfferStatsAll.PresentCount = UACI_OfferStatsAll.PresentCount +" +
                "              (Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?), " +
                "\t UACI_OfferStatsAll.AcceptCount = UACI_OfferStatsAll.AcceptCount +" +
                "              (Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?)" +
                "     Where Exists (Select OfferId from UACI_OfferTxAll" +
                "                              Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                                        LogTime > ? and LogTime <= ?)";

        return query;

    }

    /**
     * Builds the attribute-level UPDATE of UACI_OfferStats that sets AcceptRWA and RejectRWA as
     * cumulative shares, stored plus window, of the value within its attribute, with no weights.
     * Each guarded attribute total is written twice inside its case expression, so its window
     * bounds appear twice. That gives 18 placeholders: six for the accept share, six for the
     * reject share, and one lower/upper pair each for the present sum, the accept sum and the
     * Exists filter.
     */
    private static String getAggAttrNoRwa() {
        String query = null;

        // Current accept count of the attribute value for the offer
        String currentAttrValueAcceptCount = "(Select coalesce(Sum(UACI_OfferStatsTx_Syn.AcceptCount),0) " +
                "From UACI_OfferStatsTx_Syn " +
                "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and " +
                "UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and " +
                "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx_Syn.AttributeValue and " +
                "LogTime > ? and LogTime <= ?) ";

        // For example, a value with 4 stored accepts and 2 window accepts has a total of 6. If the
        // attribute has 10 stored and 5 window accepts across all its values, AcceptRWA becomes
        // 6/15 = 0.4.
        String totalAttrValueAcceptCount = "(" + "UACI_OfferStats.AcceptCount + " + currentAttrValueAcceptCount + ")*1.0";

        // Accept count for the offer and attribute name: historical plus current
        String currentAttrAcceptCount = "(select coalesce(sum(t1.acceptCount),0) " +
                "From UACI_OfferStatsTx_Syn t1 " +
                "Where UACI_OfferStats.OfferId = t1.OfferId and " +
                "UACI_OfferStats.AttributeName = t1.AttributeName and " +
                "LogTime > ? and LogTime <= ?) ";

        // Sums the stored accepts of every value of this offer's attribute by correlating a
        // second, aliased reference to UACI_OfferStats with the row being updated.
        String histAttrAcceptCount = "(select sum(h.acceptCount) " +
                " From UACI_OfferStats h " +
                " Where UACI_OfferStats.OfferId = h.OfferId and " +
                " UACI_OfferStats.AttributeName = h.AttributeName)";

        String totalAttrAcceptCount = "(" + histAttrAcceptCount + " + " + currentAttrAcceptCount + ")";

        // Avoid division by zero
        totalAttrAcceptCount = "case when " + totalAttrAcceptCount + "=0 then 1 else " + totalAttrAcceptCount + " end";

        // Divides the value's total by the guarded attribute total. When the attribute total is 0
        // the denominator is 1, so the result equals the value's own total.
        String attributeValueProb = "(" + totalAttrValueAcceptCount + ")/" + totalAttrAcceptCount;

        // Now reject count for an AttributeValue = Current reject count + historical reject count.
        // Query for current reject count:
        // sum((PresentCount-AcceptCount)) by AttrValue and AttrName
        String currAttrValueRejectCount = "(Select coalesce(" +
                " case when ( Sum(UACI_OfferStatsTx_Syn.PresentCount)-Sum(UACI_OfferStatsTx_Syn.AcceptCount) < 0 ) " +
                "then 0 " +
                "else ( Sum(UACI_OfferStatsTx_Syn.PresentCount)-Sum(UACI_OfferStatsTx_Syn.AcceptCount) ) end ,0) " +
                "From UACI_OfferStatsTx_Syn " +
                "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and " +
                "UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and " +
                "UACI_OfferStats.AttributeValue = UACI_OfferStatsTx_Syn.AttributeValue and " +
                "LogTime > ? and LogTime <= ?)";

        // The value's rejects are the stored PresentCount minus AcceptCount, clamped at 0, plus
        // the window's clamped difference. With 20 presents and 5 accepts stored, and 6 presents
        // and 1 accept in the window, this gives 15 + 5 = 20.
        String totalAttrValueRejectCount = "( case when (UACI_OfferStats.PresentCount - UACI_OfferStats.AcceptCount) < 0 " +
                "then 0 " +
                "else (UACI_OfferStats.PresentCount - UACI_OfferStats.AcceptCount) " +
                "end " + "+ " + currAttrValueRejectCount + ")*1.0";

        // The window rejects at attribute level are clamped at 0 as a whole, while the stored
        // attribute rejects computed below are not clamped on their own.
        String currentAttrRejectCount = "(select case when (sum(t2.presentCount) -sum(t2.acceptCount)) < 0 then 0 else (sum(t2.presentCount) -sum(t2.acceptCount)) end " +
                "From UACI_OfferStatsTx_Syn t2 " +
                "Where UACI_OfferStats.OfferId = t2.OfferId and " +
                "UACI_OfferStats.AttributeName = t2.AttributeName and " +
                "LogTime > ? and LogTime <= ?) ";

        String histAttrRejectCount = "(select (sum(h.presentCount) - sum(h.acceptCount)) " +
                " From UACI_OfferStats h " +
                " Where UACI_OfferStats.OfferId = h.OfferId and " +
                " UACI_OfferStats.AttributeName = h.AttributeName)";

        String totalAttrRejectCount = "(" + histAttrRejectCount + " + " + currentAttrRejectCount + ")";

        // Avoid division by zero or by a negative count
        totalAttrRejectCount = "case when " + totalAttrRejectCount + "<=0 then 1 else " + totalAttrRejectCount + " end";

        // For example, a value with 20 total rejects, in an attribute with 50 total rejects, gets
        // RejectRWA = 20/50 = 0.4.
        String attributeValueRejectProb = "(" + totalAttrValueRejectCount + ")/" + totalAttrRejectCount;

        // Unlike the weighted variant, the RWAs are replaced outright by the shares, and each is
        // read as 0 if its expression yields null. The Exists filter matches on offer and
        // attribute name, so values of an attribute without window rows of their own are still
        // updated. Their counts gain 0, and their shares are recomputed against the new attribute
        // totals.
        query = "" +
                "Update UACI_OfferStats " +
                "Set UACI_OfferStats.AcceptRWA = coalesce(" + attributeValueProb + ",0), " +
                "UACI_OfferStats.RejectRWA = coalesce(" + attributeValueRejectProb + ",0), " +
                "UACI_OfferStats.PresentCount = UACI_OfferStats.PresentCount + " +
                "coalesce((Select Sum(UACI_OfferStatsTx_Syn.PresentCount) " +
                " From UACI_OfferStatsTx_Syn" +
                " Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and" +
                " UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and" +
                " UACI_OfferStats.AttributeValue = UACI_OfferStatsTx_Syn.AttributeValue and" +
                " LogTime > ? and LogTime <= ?),0), " +
                "UACI_OfferStats.AcceptCount = UACI_OfferStats.AcceptCount + " +
                "coalesce((Select Sum(UACI_OfferStatsTx_Syn.AcceptCount) " +
                " From UACI_OfferStatsTx_Syn" +
                " Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and" +
                " UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and" +
                " UACI_OfferStats.AttributeValue = UACI_OfferStatsTx_Syn.AttributeValue and" +
                " LogTime > ? and LogTime <= ?),0)" +
                " Where Exists (Select OfferId, AttributeName, AttributeValue from UACI_OfferStatsTx_Syn " +
                "Where UACI_OfferStats.OfferId = UACI_OfferStatsTx_Syn.OfferId and" +
                " UACI_OfferStats.AttributeName = UACI_OfferStatsTx_Syn.AttributeName and" +
                " LogTime > ? and LogTime <= ?)";

        return query;
    }

    /**
     * Builds the offer-level UPDATE that blends AcceptRWA with weights. When the window has
     * presents, AcceptRWA = first weight * stored AcceptRWA + second weight * window accepts /
     * window presents; 0.9 and 0.1 on a stored 0.2 with 30 accepts of 100 give 0.18 + 0.03 = 0.21.
     * With no window presents, a stored PresentCount of 0 gives 1; otherwise the division by the
     * stored PresentCount applies only to the second term. There are 16 placeholders: a bound
     * pair, two weights, a bound pair, two weights, a bound pair, then bound pairs for the two
     * count sums and the Exists filter.
     */
    private static String getAggOfferWithRwa() {

        String query = null;

        query = "Update UACI_OfferStatsAll" +
                "     Set UACI_OfferStatsAll.AcceptRWA =" +
                "            case when" +
                "               (Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?) = 0" +
                "                then case when UACI_OfferStatsAll.PresentCount=0" +
                "                          then 1" +
                "                         else (? * UACI_OfferStatsAll.AcceptRWA) + (? *" +
                "                                  (UACI_OfferStatsAll.AcceptCount +  (Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                                                                      From UACI_OfferTxAll" +
                "                                                                     Where UACI_OfferStatsAll.OfferId =" +
                "                                                                    UACI_OfferTxAll.OfferId and" +
                "                                                                    LogTime > ? and LogTime <= ?)))/UACI_OfferStatsAll.PresentCount" +
                "                      end" +
                "                else (? * UACI_OfferStatsAll.AcceptRWA) + (? *" +
                "                                            (Select Sum(UACI_OfferTxAll.AcceptCount) * 1.0 /Sum(UACI_OfferTxAll.PresentCount)" +
                "                                            From UACI_OfferTxAll" +
                "                                            Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                                            LogTime > ? and LogTime <= ?))" +
                "            end, " +
                "\t UACI_OfferStatsAll.PresentCount = UACI_OfferStatsAll.PresentCount +" +
                "              (Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?), " +
                "\t UACI_OfferStatsAll.AcceptCount = UACI_OfferStatsAll.AcceptCount +" +
                "              (Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?)" +
                "" +
                "     Where Exists (Select OfferId from UACI_OfferTxAll" +
                "                              Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                                        LogTime > ? and LogTime <= ?)";

        return query;
    }

    /**
     * Same as getAggOfferWithRwa except in the branch where the window has presents. There, an
     * offer whose StartTime is at or after the bound passed at that point gets the plain
     * cumulative rate instead of the weighted blend, for example (10 + 5) / (100 + 50) = 0.1. The
     * text has 21 placeholders: a bound pair; two weights and a bound pair; the StartTime value;
     * two bound pairs for the cumulative rate; two weights and a bound pair; then bound pairs for
     * the present sum, the accept sum and the Exists filter.
     */
    private static String getAggOfferWithRwaV2() {
        String query = null;

        query = "Update UACI_OfferStatsAll" +
                "     Set UACI_OfferStatsAll.AcceptRWA =" +
                "            case when" +
                "               (Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?) = 0" +
                "               \t   then case when UACI_OfferStatsAll.PresentCount=0" +
                "                          then 1" +
                "                         else (? * UACI_OfferStatsAll.AcceptRWA) + (? *" +
                "                                  (UACI_OfferStatsAll.AcceptCount +  (Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                                                                      From UACI_OfferTxAll" +
                "                                                                     Where UACI_OfferStatsAll.OfferId =" +
                "                                                                    UACI_OfferTxAll.OfferId and" +
                "                                                                    LogTime > ? and LogTime <= ?)))/UACI_OfferStatsAll.PresentCount" +
                "                      end" +
                "            else " +
                "\t\t\tcase when" +
                "               \t(UACI_OfferStatsAll.StartTime) >= ?" +
                "                    then 1.0*( (UACI_OfferStatsAll.AcceptCount)" +
                "   \t\t\t\t\t\t\t    + (select Sum(UACI_OfferTxAll.AcceptCount) from UACI_OfferTxAll" +
                "   \t\t\t\t\t\t       where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and LogTime > ? and LogTime <= ? )) /" +
                " \t\t\t\t\t \t ( (UACI_OfferStatsAll.presentCount)" +
                "                          + (select Sum(UACI_OfferTxAll.presentCount) from UACI_OfferTxAll" +
                "  \t\t\t\t\t\t  where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and LogTime > ? and LogTime <= ? ))" +
                "                else (? * UACI_OfferStatsAll.AcceptRWA) + (? *" +
                "                                            (Select Sum(UACI_OfferTxAll.AcceptCount) * 1.0 /Sum(UACI_OfferTxAll.PresentCount)" +
                "                                            From UACI_OfferTxAll" +
                "                                            Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                                            LogTime > ? and LogTime <= ?))" +
                "             end" +
                "      end, " +
                "\t UACI_OfferStatsAll.PresentCount = UACI_OfferStatsAll.PresentCount +" +
                "              (Select Sum(UACI_OfferTxAll.PresentCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?), " +
                "\t UACI_OfferStatsAll.AcceptCount = UACI_OfferStatsAll.AcceptCount +" +
                "              (Select Sum(UACI_OfferTxAll.AcceptCount)" +
                "                   From UACI_OfferTxAll" +
                "                   Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                         LogTime > ? and LogTime <= ?)" +
                "" +
                "     Where Exists (Select OfferId from UACI_OfferTxAll" +
                "                              Where UACI_OfferStatsAll.OfferId = UACI_OfferTxAll.OfferId and" +
                "                                        LogTime > ? and LogTime <= ?)";

        return query;
    }

    /**
     * Inserts a zero-count UACI_OfferStatsAll row, stamped with the StartTime given as the first
     * placeholder, for each offer seen in the window but not yet stored; the window bounds are the
     * second and third placeholders. The left outer join with the IS NULL test keeps only offers
     * with no stored row, and Distinct collapses an offer's many transaction rows into one insert.
     * The StartTime written here is what getAggOfferWithRwaV2 compares against its own bound.
     */
    private static String getNewOffersV2() {
        String query = "Insert into UACI_OfferStatsAll " +
                "(OfferId, AcceptRWA, AcceptCount, PresentCount, StartTime)" +
                "     (Select Distinct UACI_OfferTxAll.OfferId, 0 , 0, 0, ?" +
                "           From UACI_OfferTxAll Left Outer Join UACI_OfferStatsAll" +
                "           On (UACI_OfferTxAll.OfferId = UACI_OfferStatsAll.OfferId)" +
                "           Where LogTime > ? and LogTime <= ? and UACI_OfferStatsAll.OfferId IS NULL)";

        return query;
    }

    /**
     * Same as getNewOffersV2 except that it does not write StartTime, so it takes only the two
     * window bounds.
     */
    private static String getNewOffers() {
        String query = "Insert into UACI_OfferStatsAll " +
                "(OfferId, AcceptRWA, AcceptCount, PresentCount)" +
                "     (Select Distinct UACI_OfferTxAll.OfferId, 0 , 0, 0" +
                "           From UACI_OfferTxAll Left Outer Join UACI_OfferStatsAll" +
                "           On (UACI_OfferTxAll.OfferId = UACI_OfferStatsAll.OfferId)" +
                "           Where LogTime > ? and LogTime <= ? and UACI_OfferStatsAll.OfferId IS NULL)";

        return query;
    }

    /**
     * Statements pertaining to the optimization learner.
     */
    private static final String readAttr = "Select OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, "
            + "AcceptRWA, RejectRWA, AcceptCount, Predictability from UACI_OfferStats";
    private static final String readAttrV2 = "Select OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, "
            + "AcceptRWA, RejectRWA, AcceptCount, Predictability, StartTime from UACI_OfferStats";
    private static final String readOffer = "Select OfferId, AcceptRWA, AcceptCount, PresentCount from UACI_OfferStatsAll";
    /**
     * Writes through the synonym rather than a fixed table, so rows land in whichever table
     * UACI_OfferStatsTx_Syn currently points to. The six placeholders follow the column list.
     */
    private static final String writeAttrTx = "Insert into UACI_OfferStatsTx_Syn " +
            "(OfferId, AttributeName, AttributeValue, AttributeType, AcceptCount, PresentCount) " +
            "values (?, ?, ?, ?, ?, ?)";
    private static final String writeOfferTx = "Insert into UACI_OfferTxAll " +
            "(OfferId, AcceptCount, PresentCount) " +
            "values (?, ?, ?) ";
    /**
     * The builder results are computed once, when the class initializes, and the same strings are
     * reused on every registry fill.
     */
    private static final String insertNewOffers = getNewOffers();
    private static final String insertNewOffersV2 = getNewOffersV2();
    /**
     * The ten placeholders follow this column list. Here AcceptCount comes before AcceptRWA, the
     * reverse of the column order in readAttr and readAttrV2.
     */
    private static final String insertOfferStats = "insert into UACI_OfferStats " +
            "(OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, AcceptCount, AcceptRWA, RejectRWA, Predictability, StartTime) " +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The five new values are bound first and the three key columns last, so OfferId is the sixth
     * parameter.
     */
    private static final String updateOfferStats = "update UACI_OfferStats " +
            "set PresentCount = ?, " +
            "AcceptCount = ?, " +
            "AcceptRWA = ?, " +
            "RejectRWA = ?, " +
            "Predictability = ? " +
            "where OfferId = ? and AttributeName = ? and AttributeValue = ?";
    private static final String deleteOfferStats = "delete from UACI_OfferStats where OfferId = ? and AttributeName = ? and AttributeValue = ?";
    /**
     * between is inclusive at both ends, unlike the window statements, which use LogTime > lower
     * and LogTime <= upper.
     */
    private static final String deleteOfferTxAll = "delete from UACI_OfferTxAll where LogTime between ? and ?";
    /**
     * Binds the OfferId range first and the SeqNum range second, the reverse of failover and
     * overflow. The source table is a placeholder that must be substituted through getQuery.
     */
    private static final String groupOfferStatsTx = "select OfferID, AttributeName, AttributeValue, AttributeType, count(*) as RecordCount, "
            + "sum(AcceptCount) as AcceptCount, sum(PresentCount) as PresentCount "
            + "from " + AGGREGATE_OFFER_STATS_TX_TABLE + " "
            + "where OfferId between ? and ? and SeqNum between ? and ? "
            + "group by OfferID, AttributeName, AttributeValue, AttributeType";
    private static final String getOfferIds = "select distinct OfferId from UACI_OfferTxAll";
    /**
     * Both aggregates come back null when the source table is empty.
     */
    private static final String getSeqNumRange = "select max(SeqNum) as MaxSeqNum, min(SeqNum) as MinSeqNum from " + AGGREGATE_OFFER_STATS_TX_TABLE;
    /**
     * Binds two SeqNum values and returns the latest and earliest LogTime among rows carrying
     * either of them.
     */
    private static final String getLogTimeForSeqNum = "select max(LogTime) as MaxLogTime, min(LogTime) as MinLogTime from " + AGGREGATE_OFFER_STATS_TX_TABLE
            + " where SeqNum in (?, ?)";
    /**
     * Updates only rows whose Version equals the fourth parameter, so it affects zero rows once a
     * later holdLock has incremented Version. forceReleaseLock below has no such condition and
     * updates every row.
     */
    private static final String releaseLock = "update UACI_OfferStatsLck set LastTxId = ?, " +
            "RecordsAggregated = ?, AggregationDuration = ? where Version = ?";
    private static final String forceReleaseLock = "update UACI_OfferStatsLck set LastTxId = ?, " +
            "RecordsAggregated = ?, AggregationDuration = ?";
    /**
     * Selects every column with the newest LastMergeTimeStamp first, so a caller reading only the
     * first row sees the most recent merge.
     */
    private static final String checkLock = "select * from UACI_OfferStatsLck order by LastMergeTimeStamp desc";
    /**
     * Returns the row or rows carrying the smallest SeqNum in UACI_OfferTxAll, and no rows when
     * the table is empty.
     */
    private static final String checkEarliestTxTime = "SELECT * FROM UACI_OfferTxAll where SeqNum = (SELECT min(SeqNum) FROM UACI_OfferTxAll)";
    /**
     * Has no where clause, so it sets LastTxId to -1 on every lock row.
     */
    private static final String holdLockV1 = "update UACI_OfferStatsLck set LastTxId = -1";
    /**
     * Also has no where clause. It stamps every lock row, records the previous and current table
     * names, clears the two result columns and increments Version, the value that releaseLock's
     * version check compares against.
     */
    private static final String holdLock = "update UACI_OfferStatsLck set LastMergeTimeStamp = ?, " +
            "LastTxId = ?, PrevTableName = ?, CurrentTableName = ?, RecordsAggregated = null, AggregationDuration = null, " +
            "Version = Version + 1";
    /**
     * The four placeholders are the timestamp, LastTxId, and the previous and current table names,
     * in that order.
     */
    private static final String createLock = "insert into UACI_OfferStatsLck (LastMergeTimeStamp, LastTxId, PrevTableName, CurrentTableName) " +
            "values (?, ?, ?, ?)";
    /**
     * Seeds an offer with zero counts; only OfferID is bound.
     */
    private static final String offerInsert = "INSERT INTO UACI_OfferTxAll (OfferID,AcceptCount,PresentCount) VALUES (?,0,0)";
    /**
     * Copies rows from the source placeholder table into the active one, summed per offer,
     * attribute name, value and type, for the bound SeqNum range and then OfferId range. overflow
     * below differs only in also carrying min(LogTime) for each group.
     */
    private static final String failover = "insert into " + ACTIVE_OFFER_STATS_TX_TABLE + " " +
            "(OfferID, AttributeName, AttributeValue, AttributeType, AcceptCount, PresentCount) " +
            "select OfferID, AttributeName, AttributeValue, AttributeType, " +
            "sum(AcceptCount) as AcceptCount, sum(PresentCount) as PresentCount " +
            "from " + AGGREGATE_OFFER_STATS_TX_TABLE + " " +
            "where SeqNum between ? and ? and OfferId between ? and ? " +
            "group by OfferID, AttributeName, AttributeValue, AttributeType";
    private static final String overflow = "insert into " + ACTIVE_OFFER_STATS_TX_TABLE + " " +
            "(OfferID, AttributeName, AttributeValue, AttributeType, AcceptCount, PresentCount, LogTime) " +
            "select OfferID, AttributeName, AttributeValue, AttributeType, " +
            "sum(AcceptCount) as AcceptCount, sum(PresentCount) as PresentCount, " +
            "min(LogTime) " +
            "from " + AGGREGATE_OFFER_STATS_TX_TABLE + " " +
            "where SeqNum between ? and ? and OfferId between ? and ? " +
            "group by OfferID, AttributeName, AttributeValue, AttributeType";
    /**
     * Empties the source placeholder table, so getQuery must be given the real table name before
     * this runs.
     */
    private static final String truncateOfferStatsTx = "truncate table " + AGGREGATE_OFFER_STATS_TX_TABLE;
    /**
     * These three statements repoint UACI_OfferStatsTx_Syn, which the attribute statements read
     * and write, at the active table. dropSynonym followed by createSynonym does in two steps what
     * recreateSynonym does in one.
     */
    private static final String dropSynonym = "drop synonym UACI_OfferStatsTx_Syn";
    private static final String createSynonym = "create synonym UACI_OfferStatsTx_Syn for " + ACTIVE_OFFER_STATS_TX_TABLE;
    private static final String recreateSynonym = "create or replace synonym UACI_OfferStatsTx_Syn for " + ACTIVE_OFFER_STATS_TX_TABLE;

    private static final String updateAggOfferNoRwa = getAggOfferNoRwa();
    private static final String updateAggOfferWithRwa = getAggOfferWithRwa();
    private static final String updateAggOfferWithRwaV2 = getAggOfferWithRwaV2();

    /**
     * Deletes everything up to and including the bound, matching the upper-inclusive window used
     * by the aggregate statements.
     */
    private static final String cleanOfferTx = "Delete from UACI_OfferTxAll where LogTime <= ?";
    private static final String insertNewAttrs = getNewAttrs();
    private static final String updateAggAttrNoRwa = getAggAttrNoRwa();
    private static final String updateAggAttrWithRwa = getAggAttrWithRwa();

    private static final String cleanAttrTx = "Delete from UACI_OfferStatsTx_Syn where LogTime <= ?";
    private static final String offerStatsTXTableName = "UACI_OfferStatsTx_Syn";
    private static final String updateAttrValueTable = "Insert into UACI_AttributeValue (AttributeName, AttributeValue, AttributeType) values (?, ?, ?)";
    /**
     * Ranks an attribute's values in the window by total presents, highest first. The bind order
     * is lower bound, upper bound, then attribute name.
     */
    private static final String identifyAttrs = "Select AttributeValue, AttributeType, Sum(PresentCount) from UACI_OfferStatsTx_Syn " +
            " where LogTime > ? " +
            " and LogTime <= ? and AttributeName = ? " +
            " Group By AttributeValue, AttributeType " +
            " Order By Sum(PresentCount) Desc";
    /**
     * Rewrites the value and type of each window row of one attribute whose value is not listed in
     * UACI_AttributeValue and differs from the last bound value. The bind order is new value, new
     * type, lower bound, upper bound, attribute name, attribute name again for the subquery, and
     * finally the value excluded by the <> test.
     */
    private static final String updateOtherVals = "Update UACI_OfferStatsTx_Syn set AttributeValue = ?, AttributeType = ? " +
            " where LogTime > ? " +
            " and LogTime <= ? and AttributeName = ? and AttributeValue Not In " +
            " (Select AttributeValue from UACI_AttributeValue where AttributeName = ?) and AttributeValue <> ?";
    private static final String getOtherVals = "Select AttributeName, AttributeValue, AttributeType from UACI_AttributeValue";

    /**
     * Has no where clause, so it updates every row of UACI_OfferStatsLck. insertAggrTime below
     * binds the same four values in the same order.
     */
    private static final String updateAggrTime = "Update UACI_OfferStatsLck set LastMergeTimeStamp = ?, LastTxId = ?, AggregationDuration = ?, RecordsAggregated = ?";
    private static final String insertAggrTime = "Insert Into UACI_OfferStatsLck (LastMergeTimeStamp, LastTxId, AggregationDuration, RecordsAggregated) " +
            "values (?, ?, ?, ?)";

    /**
     * Despite the names, this and the next statement return the min and max of SeqNum and LogTime
     * within the window, not a count. This one reads UACI_OfferTxAll and the next reads the
     * synonym.
     */
    private static final String selectCountOfOfferTransactionsForThisAggregation = "select max(SeqNum) as MaxSeqNum, min(SeqNum) as MinSeqNum, " +
            "max(LogTime) as MaxLogTime, min(LogTime) as MinLogTime from UACI_OfferTxAll where logtime > ? and logtime <= ?";

    private static final String selectCountOnHowManyTransactionsForThisAggregation = "select max(SeqNum) as MaxSeqNum, min(SeqNum) as MinSeqNum, "
            + "max(LogTime) as MaxLogTime, min(LogTime) as MinLogTime from UACI_OfferStatsTx_Syn where logtime > ? and logtime <= ?";

    /**
     * The only one of the three that counts rows. It has just a lower bound, so it counts
     * everything logged after that time.
     */
    private static final String selectCountOnHowManyTransactionsSinceLastAggregation = "select count(*) from UACI_OfferStatsTx_Syn where logtime > ?";

    private static final String getAggrTime = "Select LastMergeTimeStamp from UACI_OfferStatsLck";

    /**
     * Rows whose AttributeName appears in the substituted list survive, and every other row is
     * deleted from the two tables.
     */
    private static final String delUnusedAttrStats = "Delete From UACI_OfferStats Where AttributeName Not In " + UNUSED_ATTRIBUTE_LIST;
    private static final String delUnusedAttr = "Delete From UACI_AttributeValue Where AttributeName Not In " + UNUSED_ATTRIBUTE_LIST;

    /**
     * Per-instance map from key value to built-in SQL. It is empty until updateRegistry runs, so
     * until then getQuery yields a Query with null text for any key that has no override.
     */
    private Map<String, String> queryRegistry = new HashMap<>();

    // By default, SQLs loaded into registry are the same as statement variables defined in this class

    public void updateRegistry() {

        // Clearing first makes repeated calls rebuild the same contents instead of keeping stale
        // entries. Entries stay as plain text, with placeholders left for getQuery to resolve on
        // each call.
        queryRegistry.clear();

        queryRegistry.put(READ_ATTR_KEY, "Select OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, "
                + "AcceptRWA, RejectRWA, AcceptCount, Predictability from UACI_OfferStats");
        queryRegistry.put(READ_ATTR_KEY_V2, "Select OfferId, AttributeName, AttributeValue, AttributeType, PresentCount, "
                + "AcceptRWA, RejectRWA, AcceptCount, Predictability, StartTime from UACI_OfferStats");
        queryRegistry.put(READ_OFFER_KEY, "Select OfferId, AcceptRWA, AcceptCount, PresentCount from UACI_OfferStatsAll");
        queryRegistry.put(WRITE_ATTR_TX_KEY, "Insert into UACI_OfferStatsTx_Syn " +
                "(OfferId, AttributeName, AttributeValue, AttributeType, AcceptCount, PresentCount) " +
                "values (?, ?, ?, ?, ?, ?)");
        queryRegistry.put(WRITE_OFFER_TX_KEY, "Insert into UACI_OfferTxAll " +
                "(OfferId, AcceptCount, PresentCount) " +
                "values (?, ?, ?) ");

        // The composite statements come from fields built once at class initialization, so every
        // call stores the same strings.
        queryRegistry.put(INSERT_NEW_OFFERS_KEY, insertNewOffers);
        queryRegistry.put(INSERT_NEW_OFFERS_KEY_V2, insertNewOffersV2);
        queryRegistry.put(UPDATE_AGG_OFFER_NORWA_KEY, updateAggOfferNoRwa);
        queryRegistry.put(UPDATE_AGG_OFFER_RWA_KEY, updateAggOfferWithRwa);
        queryRegistry.put(UPDATE_AGG_OFFER_RWA_KEY_V2, updateAggOfferWithRwaV2);

        queryRegistry.put(CLEAN_OFFER_TX_KEY, "Delete from UACI_OfferTxAll where LogTime <= ?");
        queryRegistry.put(INSERT_NEW_ATTR_KEY, insertNewAttrs);

        queryRegistry.put(SELECT_COUNT_OF_OFFER_TX_FOR_THIS_AGGR_KEY, selectCountOfOfferTransactionsForThisAggregation);
        queryRegistry.put(SELECT_COUNT_HOW_MANY_TX_FOR_THIS_AGGR_KEY, selectCountOnHowManyTransactionsForThisAggregation);
        queryRegistry.put(SELECT_COUNT_HOW_MANY_TX_SINCE_LAST_AGGR_KEY, selectCountOnHowManyTransactionsSinceLastAggregation);

        queryRegistry.put(UPDATE_AGG_ATTR_NORWA_KEY, updateAggAttrNoRwa);
        queryRegistry.put(UPDATE_AGG_ATTR_RWA_KEY, updateAggAttrWithRwa);

        queryRegistry.put(CLEAN_ATTR_TX_KEY, "Delete from UACI_OfferStatsTx_Syn where LogTime <= ?");
        queryRegistry.put(OFFERSTATSTX_TABLE_NAME_KEY, "UACI_OfferStatsTx_Syn");
        queryRegistry.put(UPDATE_ATTR_VAL_KEY, "Insert into UACI_AttributeValue (AttributeName, AttributeValue, AttributeType) values (?, ?, ?)");
        queryRegistry.put(LEARN_ATTR_KEY, "Select AttributeValue, AttributeType, Sum(PresentCount) from UACI_OfferStatsTx_Syn  where LogTime > ?  and LogTime <= ? and AttributeName = ?  Group By AttributeValue, AttributeType  Order By Sum(PresentCount) Desc");
        queryRegistry.put(UPDATE_OTHER_VAL_KEY, "Update UACI_OfferStatsTx_Syn set AttributeValue = ?, AttributeType = ?  where LogTime > ?  and LogTime <= ? and AttributeName = ? and AttributeValue Not In  (Select AttributeValue from UACI_AttributeValue where AttributeName = ?) and AttributeValue <> ?");
        queryRegistry.put(GET_ATTR_VAL_KEY, "Select AttributeName, AttributeValue, AttributeType from UACI_AttributeValue");

        queryRegistry.put(UPDATE_AGGR_TIME_KEY, "Update UACI_OfferStatsLck set LastMergeTimeStamp = ?, LastTxId = ?, AggregationDuration = ?, RecordsAggregated = ?");
        queryRegistry.put(INSERT_AGGR_TIME_KEY, "Insert Into UACI_OfferStatsLck (LastMergeTimeStamp, LastTxId, AggregationDuration, RecordsAggregated) values (?, ?, ?, ?)");

        queryRegistry.put(GET_AGGR_TIME_KEY, "Select LastMergeTimeStamp from UACI_OfferStatsLck");

        queryRegistry.put(DEL_UNUSED_ATTR_STATS, "Delete From UACI_OfferStats Where AttributeName Not In " + UNUSED_ATTRIBUTE_LIST);
        queryRegistry.put(DEL_UNUSED_ATTR, "Delete From UACI_AttributeValue Where AttributeName Not In " + UNUSED_ATTRIBUTE_LIST);

        queryRegistry.put(INSERT_OFFER_STATS_KEY, insertOfferStats);
        queryRegistry.put(UPDATE_OFFER_STATS_KEY, updateOfferStats);
        queryRegistry.put(DELETE_OFFER_STATS_KEY, deleteOfferStats);
        queryRegistry.put(DELETE_OFFER_TX_ALL_KEY, deleteOfferTxAll);
        queryRegistry.put(GROUP_OFFER_STATS_TX_KEY, groupOfferStatsTx);
        queryRegistry.put(GET_OFFER_IDS_KEY, getOfferIds);
        queryRegistry.put(GET_SEQ_NUM_RANGE_KEY, getSeqNumRange);
        queryRegistry.put(GET_LOG_TIME_FOR_SEQ_NUM_KEY, getLogTimeForSeqNum);
        queryRegistry.put(RELEASE_LOCK, releaseLock);
        queryRegistry.put(RELEASE_LOCK_FORCE, forceReleaseLock);
        queryRegistry.put(CHECK_LOCK, checkLock);
        queryRegistry.put(CHECK_EARLIEST_TX_TIME, checkEarliestTxTime);
        queryRegistry.put(HOLD_LOCK, holdLock);
        queryRegistry.put(HOLD_LOCK_V1, holdLockV1);
        queryRegistry.put(CREATE_LOCK, createLock);
        queryRegistry.put(OFFER_INSERT, offerInsert);
        queryRegistry.put(FAILOVER, failover);
        queryRegistry.put(OVERFLOW, overflow);
        queryRegistry.put(TRUNCATE_OFFERSTATSTX, truncateOfferStatsTx);
        queryRegistry.put(DROP_SYNONYM, dropSynonym);
        queryRegistry.put(CREATE_SYNONYM, createSynonym);
        queryRegistry.put(RECREATE_SYNONYM, recreateSynonym);
    }

    /**
     * Get the static SQL statement if available.
     */
    public Query getQuery(final String schema, final String key) {
        // An empty pair array substitutes nothing, so statements holding a %...% placeholder need
        // the other overload.
        return getQuery(schema, key, new Pair[0]);
    }

    /**
     * Get the query for the given key, preferring a customer override. Each pair maps a placeholder (such as %ATTRIBUTE_LIST%) to the string
     * that replaces it; pairs are applied in order. If a schema is given, table names are prefixed with it.
     */
    public Query getQuery(final String schema, final String queryKey, final Pair<String, String>... paramMap) {

        // overridden records where the text came from, for the Query tag. It stays false both for
        // a registry hit and for a key found in neither map.
        boolean overridden = false;
        String query = getOverrideSQL(queryKey);
        if (query == null) {
            query = queryRegistry.get(queryKey);
        } else {
            overridden = true;
            if (_logger.isDebugEnabled()) {
                _logger.debug("Use overriding query for key <" + queryKey + ">: " + query);
            }
        }

        // A key found in neither map skips every substitution and reaches the Query constructor as
        // null text, tagged as built-in.
        if (query != null) {

            // paramMap is null only when a caller passes null explicitly. Pairs run in array
            // order, each on the output of the previous one, and a pair with a null side is
            // skipped.
            if (paramMap != null && paramMap.length > 0) {
                for (Pair<String, String> param : paramMap) {
                    String placeholder = param.getLeft();
                    String actualString = param.getRight();
                    if (placeholder != null && actualString != null) {
                        // replaceAll takes the placeholder as a regex, and the %...% placeholders
                        // defined above contain only literal characters, so every occurrence of
                        // the placeholder in the text is replaced.
                        query = query.replaceAll(placeholder, actualString);
                    }
                }
            }

            // The prefix is applied after placeholder substitution, so substituted table names and
            // override text are qualified too. With a schema of " APP ", the text
            // UACI_OfferStats.OfferId becomes APP.UACI_OfferStats.OfferId, while a null or blank
            // schema leaves names unqualified.
            if (schema != null && schema.trim().length() > 0) {
                query = query.replaceAll(REGEX, schema.trim() + "." + REGEX);
            }
        }

        return new Query(query, (overridden) ? Query.QuerySource.Override : Query.QuerySource.BuiltIn);
    }
}
