package com.pridaria.interact.services.contact;

import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to hold {@link TreatmentData}s from (pre)loading on
 * demand.
 */
public class TreatmentDataRepository implements Serializable {
    private static final long serialVersionUID = -5813808793827450496L;

    /**
     * Map of treatment code to {@link TreatmentData}.
     */
    private Map<String, TreatmentData> byTrmtCodeMap = new HashMap<String, TreatmentData>();

    /**
     * Map of {@link IOfferCode} to TreatmentData.
     */
    private Map<IOfferCode, Collection<TreatmentData>> byOfferCodeMap = new HashMap<IOfferCode, Collection<TreatmentData>>();

    /**
     * Get all presented treatments.
     * 
     * @return presented treatments
     */
    public Collection<TreatmentData> getAllPresentedTreatments() {
        // The returned view is live and backed by the map, so later adds show through it, and
        // iterating it while another thread adds is not guarded by this lock.
        return byTrmtCodeMap.values();
    }

    /**
     * Add {@link TreatmentData}(s) to the in memory cache. Note that this
     * method does not load from database.
     * 
     * @param treatments
     */
    public void addTreatmentData(TreatmentData... treatments) {
        // if argument is null, or argument is empty array, just return
        if (treatments == null || treatments.length == 0) {
            return;
        }

        // iterate over all-contacts treatment data and add to repository
        for (TreatmentData trmt : treatments) {
            // Null entries in the varargs array are skipped one by one rather than aborting the
            // whole batch.
            if (trmt == null) {
                continue;
            }
            // only add to repository if it has one
            // IOffer and a unique treatment code
            String trmtCode = trmt.getTreatmentCode();
            IOffer offer = trmt.getOffer();
            IOfferCode offerCode = offer == null ? null : offer.getOfferCode();
            // Entries with a blank treatment code, no offer, or an offer without a code are
            // silently dropped and never cached.
            if (!StringUtils.isBlank(trmtCode) && offerCode != null) {
                synchronized (this) {
                    // A repeated treatment code replaces the earlier entry here, but the old
                    // object stays in its offer-code list, so that list can then hold both.
                    byTrmtCodeMap.put(trmtCode, trmt);
                    Collection<TreatmentData> dataLst = byOfferCodeMap.get(offerCode);
                    if (dataLst == null) {
                        dataLst = new ArrayList<TreatmentData>();
                        byOfferCodeMap.put(offerCode, dataLst);
                    }
                    // Appending without a duplicate check means adding the same treatment twice
                    // makes it appear twice under its offer code.
                    dataLst.add(trmt);
                }
            }
        }
    }

    /**
     * The transient instance of {@link TreatmentDataManager}.
     */
    private transient TreatmentDataManager dataMgr;

    /**
     * Get the transient instance of {@link TreatmentDataManager}.
     * 
     * @return the {@link TreatmentDataManager} instance.
     */
    private TreatmentDataManager getTrmtDataMgr() {
        // Lazily fetched because the field is transient and so is null again after
        // deserialization.
        if (dataMgr == null) {
            dataMgr = TreatmentDataManager.getInstance();
        }
        return dataMgr;
    }

    /**
     * Find {@link TreatmentData} by treatment code. This method will first
     * search in the cache, if not found, {@link TreatmentDataManager} will be
     * invoked to load it, the load result will be added to the cache
     * for subsequence use.
     * 
     * @param audienceId
     *            the audience ID to load for if not cached
     * @param trmtCode
     *            the treatment code to query for
     */
    public TreatmentData findByTreatmentCode(IAudienceID audienceId, String trmtCode) {
        if (StringUtils.isBlank(trmtCode)) {
            return null;
        }

        TreatmentData result = null;
        // The load runs while holding the lock, so a slow load blocks every other lookup and add
        // on this repository.
        synchronized (this) {
            TreatmentData cached = byTrmtCodeMap.get(trmtCode);
            if (cached != null) {
                result = cached;
            }
            else {
                // A null result is not cached, so a code with no data is loaded again on every
                // call.
                TreatmentData loadedTrmt = getTrmtDataMgr().load(audienceId, trmtCode);
                if (loadedTrmt != null) {
                    // The loaded treatment is cached only if it passes the rules in
                    // addTreatmentData; otherwise it is still returned but will be loaded again
                    // next time.
                    addTreatmentData(loadedTrmt);
                }
                result = loadedTrmt;
            }
        }
        return result;
    }

    /**
     * Find {@link TreatmentData} by {@link IOfferCode}. Filters by an optional
     * interaction point name and a range of presentation dates. This method
     * will first search in the cache, if not found, {@link TreatmentDataManager}
     * will be invoked to load it, the load result will be added to
     * the repository for subsequence use.<br>
     * 
     * The search result will be the most recently presented treatment within
     * the time range.
     * 
     * @param audienceId
     *            the audience ID to load for if not cached
     * @param offerCode
     *            the {@link IOfferCode} to search for
     * @param interactionPoint
     *            optional interaction point name to filter for
     * @param earliestPresentDate
     *            optional earliest presentation date to filter for
     * @param latestPresentDate
     *            optional latest presentation date to filter for
     */
    public TreatmentData findByOfferCode(IAudienceID audienceId, IOfferCode offerCode, String interactionPoint,
            Date earliestPresentDate, Date latestPresentDate) {
        if (offerCode == null) {
            return null;
        }

        TreatmentData theData = null;
        synchronized (this) {
            Collection<TreatmentData> dataLst = byOfferCodeMap.get(offerCode);
            if (dataLst == null || dataLst.isEmpty()) {
                // A cached but non-empty list is never reloaded, so loads happen only for offer
                // codes with nothing cached yet.
                dataLst = getTrmtDataMgr().load(audienceId, offerCode);
                // add all loaded treatment data to the repository,
                // including those outside the filter scope
                if (dataLst != null) {
                    // The local list is the loader's collection, not the cached one, so entries
                    // dropped by addTreatmentData still take part in the filtering below.
                    addTreatmentData(dataLst.toArray(new TreatmentData[0]));
                }
            }

            // no presented treatment data for the @audienceId
            // with @offerCode
            if (dataLst == null || dataLst.isEmpty()) {
                return null;
            }

            // filter presented treatment data by optional interaction point
            // name, optional earliest presentation date,
            // and optional latest presentation date
            for (TreatmentData data : dataLst) {
                if (!StringUtils.isBlank(interactionPoint) && !interactionPoint.equals(data.getIpName())) {
                    // interaction point filter applied
                    continue;
                }
                Date presentDate = data.getPresentDate();
                // Both bounds are inclusive: a treatment presented exactly at either date passes.
                // A null present date on a record fails here once a bound is given.
                if ((earliestPresentDate != null && presentDate.before(earliestPresentDate))
                        || (latestPresentDate != null && presentDate.after(latestPresentDate))) {
                    // presentation date filter applied
                    continue;
                }

                // find the most recently presented treatment in
                // the time range
                if (theData == null || presentDate.after(theData.getPresentDate())) {
                    theData = data;
                }
            }
        }

        return theData;
    }
}
