package com.pridaria.interact.services.contact;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.ServicesBean;
import com.pridaria.interact.dao.IIDsByTypeDAO;
import com.pridaria.interact.dao.ITreatmentDataDAO;
import com.pridaria.interact.dao.jdbc.TreatmentDataDAOJdbcImpl;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.DeploymentCache;
import com.pridaria.interact.runtime.IDsByTypeManager;
import com.pridaria.interact.services.ServicesManager;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.PersonalizedTreatment;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.v2.LearningMode;
import com.pridaria.interact.util.InteractThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages contact history (and presented treatment caching).
 * 
 * The caching manager maintains two cache data structures --
 * <li>unsavedTreatments -- holds treatments not yet persisted <li>
 * contactedTreatments -- holds treatments not yet updated as contacted Each
 * treatment has a sequence number associated with it, allowing multiple
 * presentations of the same treatment to be tracked individually.
 * 
 * Threads update the persistence store using the DAO, which is protected
 * against multiple writes/updates via persistLock.
 * 
 * The DAO is also used to load persisted treatments by specific audiences.
 */

public class TreatmentDataManager {
    private static final InteractLogger _logger = InteractLogger.getLogger(TreatmentDataManager.class);

    /**
     * Stays null until initialize or initializeJUnit runs; getInstance and the instance methods
     * that read _instance.enablePersistence fail before then.
     */
    private static TreatmentDataManager _instance = null;

    public static TreatmentDataManager getInstance() {
        return _instance;
    }

    private IDsByTypeManager idMgr;
    private ITreatmentDataDAO dao;

    private int updateThreshold;
    private int updateFrequency;

    private Lock persistLock = new ReentrantLock();
    /**
     * Counts inserts plus contact updates queued since the last successful persist; it is reduced
     * only by the number actually saved, so items added during a persist still count toward the
     * next batch.
     */
    private final AtomicInteger batchCount = new AtomicInteger(0);

    /**
     * insertLock guards unsavedTreatments and updateLock guards contactedTreatments; both maps are
     * swapped for new ones under their lock during a persist, so any access must go through the
     * lock.
     */
    private final Object insertLock = new Object();
    private Map<Long, TreatmentData> unsavedTreatments;
    private final Object updateLock = new Object();
    private Set<TreatmentData> contactedTreatments;
    private long cutoffTimeThreshold;
    private boolean enablePersistence;
    private PersistWorker persistWorker;
    private DeletionWorker deleteWorker;

    /**
     * Constructor for mock implementations which skips all initialization, so
     * that no threads are started
     * 
     * @param argsFromMock
     */
    protected TreatmentDataManager(Object[] argsFromMock) {
    }

    /**
     * Reads the configuration once; when persistence is disabled the thresholds, DAO and workers
     * stay unset and must not be used.
     */
    private TreatmentDataManager() {
        unsavedTreatments = new HashMap<Long, TreatmentData>();
        contactedTreatments = new HashSet<TreatmentData>();
        idMgr = IDsByTypeManager.getInstance();

        ServicesBean servicesBean = ConfigurationManager.getInstance().getServicesBean();
        cutoffTimeThreshold = servicesBean.getDaysBackForCrossSessionContact();
        enablePersistence = cutoffTimeThreshold > 0; // If the value is 0 (or less),
                                                     // then persistent contact
                                                     // history is disabled
        if (!enablePersistence)
            return;

        // Converts days to milliseconds, for example 2 days gives 2 * 86400000 = 172800000 ms; the
        // field is a long and the first factor is the long field, so the product is computed in
        // long arithmetic.
        cutoffTimeThreshold = cutoffTimeThreshold * 24 * 60 * 60 * 1000;
        updateThreshold = servicesBean.getContactHistCacheCfg().getThreshold();
        // Seconds to milliseconds in int arithmetic; both workers sleep this long between runs.
        updateFrequency = servicesBean.getContactHistCacheCfg().getInsertPeriodInSecs() * 1000;

        try {
            String type = servicesBean.getTreatmentStoreType();
            // For the "MongoDB" type no DAO is created here, so dao stays null, initialize throws,
            // and the catch below turns persistence off.
            if (!"MongoDB".equals(type)) {
                dao = new TreatmentDataDAOJdbcImpl();
            }
            Map<String, String> daoParameters = servicesBean.getTreatmentStoreParameters();
            dao.initialize(daoParameters);

            persistWorker = new PersistWorker();
            deleteWorker = new DeletionWorker();

        } catch (Exception ex) {
            _logger.debug("Error initializing treatment store", ex);
            // Any setup failure disables persistence instead of failing startup; the message is
            // logged only at debug level.
            enablePersistence = false;
        }

    }

    // Installs a mock instance for unit tests
    public static synchronized void initializeJUnit(TreatmentDataManager mockMgr) {
        _instance = mockMgr;
    }

    public static synchronized void initialize() {
        _instance = new TreatmentDataManager();

        // Threads start only after the constructor has finished with persistence still enabled, so
        // they never see a null DAO.
        if (_instance.enablePersistence) {
            _instance.persistWorker.start();
            _instance.deleteWorker.start();
        }
    }

    public static synchronized void shutdown() {
        // Throws if called before initialize, because _instance is null.
        if (!_instance.enablePersistence)
            return;
        PersistWorker thePersistWorker = _instance.persistWorker;
        thePersistWorker.shutdown();
        // Interrupting ends the worker's current sleep early; each worker then runs one more batch
        // before its loop checks isActive again.
        thePersistWorker.interrupt();
        try {
            thePersistWorker.join(); // Might block indefinitely
        } catch (InterruptedException e) {
            _logger.error("Treatment data manager did not stop properly - some data may be lost.");
        }

        DeletionWorker theDeleteWorker = _instance.deleteWorker;
        theDeleteWorker.shutdown();
        theDeleteWorker.interrupt();
        try {
            theDeleteWorker.join(); // Might block indefinitely
        } catch (InterruptedException e) {
            _logger.error("Treatment data manager did not stop properly - some data may be lost.");
        }
        // The DAO is shut down only after both workers have joined, so neither can still be using
        // it.
        _instance.dao.shutdown();
    }

    public TreatmentData create(PersonalizedTreatment trmt, InteractSession session, DeploymentCache deploymentCache) {
        IAudienceID audienceId = session.getAudienceId();
        long dataId = 0;
        try {
            // An ID failure aborts the whole creation and returns null, so callers must handle a
            // null result.
            dataId = idMgr.getNextBulkIDs(IIDsByTypeDAO.IDType.TREATMENT, 1);
        } catch (DataAccessException e) {
            _logger.error("Error getting an ID for treatment " + trmt.getTreatmentCode() + " and audience " + audienceId,
                    e);
            return null;
        }

        TreatmentData data = new TreatmentData(dataId);

        data.setAudienceId(audienceId);

        long cellId = trmt.getCellId();
        data.setCellId(cellId);
        Long campaignId = deploymentCache.getCampaignId(cellId);
        data.setCampaignId(campaignId);

        data.setPresentDate(new Date());
        data.setEffectiveDate(trmt.getEffectiveDate());
        data.setExpirationDate(trmt.getExpirationDate());
        PresentedOffer offer = new PresentedOffer();
        offer.setOfferId(trmt.getOfferId());
        offer.setOfferName(trmt.getOfferName());
        offer.setOfferCode(trmt.getOfferCode());
        offer.setAttributes(trmt.getAllOfferAttributesMap());
        data.setOffer(offer);
        data.setTreatmentCode(trmt.getTreatmentCode());
        data.setSelectionMethod(trmt.getStaticData().getSelectionMethod());

        LearningMode learningMode = trmt.getLearningMode();
        data.setLearningMode(learningMode);
        // A learning model id is recorded only when learning is on and a model exists; otherwise
        // the field stays null and is not written to the details JSON.
        if (learningMode == LearningMode.LearningOn && trmt.getLearningModel() != null)
            data.setLearningModelId(trmt.getLearningModel().getLearningModelID());

        String audienceLevel = audienceId.getAudienceLevel();
        IInteractSessionData sessionData = session.getSessionData();
        Set<String> userDefinedCols = (ServicesManager.getServicesInstance()
                .getColumnNamesForCHRHLogging(audienceLevel));
        Map<String, Object> actVals = trmt.getActualValuesUsed();
        if (userDefinedCols != null && !userDefinedCols.isEmpty()) {
            for (String columnName : userDefinedCols) {
                Object val = sessionData.getValue(columnName);
                if (_logger.isTraceEnabled()) {
                    _logger.trace("Setting uservar " + columnName + " from session as " + val);
                }
                // A column missing from the session falls back to the treatment's actual values;
                // if both are null, null is stored under that name.
                if (val == null) {
                    val = actVals.get(columnName);
                    if (_logger.isTraceEnabled()) {
                        _logger.trace("Setting uservar " + columnName + " from actual values as " + val);
                    }
                }
                data.addUserVariable(columnName, val);
            }
        }

        // Reads the flag through _instance rather than this object, so it only works when this
        // object is the installed singleton.
        if (_instance.enablePersistence) {
            synchronized (insertLock) {
                unsavedTreatments.put(data.getSequenceNum(), data);
            }

            int currentCount = batchCount.incrementAndGet();
            // Reaching the threshold persists on the caller's thread; if another thread already
            // holds the persist lock the call returns at once and leaves the items queued.
            if (currentCount >= updateThreshold)
                batchPersist();
        }

        return data;
    }

    /**
     * Load a persisted treatment from the data store
     * 
     * @param audienceId
     * @param treatmentCode
     * @return the loaded treatment, or null if none was found or loading failed
     */
    public TreatmentData load(IAudienceID audienceId, String treatmentCode) {
        if (!_instance.enablePersistence)
            return null;

        TreatmentData trmt = null;
        try {
            trmt = dao.loadTreatment(audienceId, treatmentCode);
        } catch (Exception e) {
            _logger.error("Error loading treatment data for audience " + audienceId + " and treatmentCode "
                    + treatmentCode, e);
        }
        return trmt;
    }

    public Collection<TreatmentData> load(IAudienceID audienceId, IOfferCode offerCode) {
        if (!_instance.enablePersistence)
            return null;

        Collection<TreatmentData> trmts = new ArrayList<TreatmentData>();
        try {
            Collection<TreatmentData> loadedTreatment = dao.loadTreatment(audienceId, offerCode);
            if (loadedTreatment != null && !loadedTreatment.isEmpty())
                trmts.addAll(loadedTreatment);
        } catch (Exception e) {
            _logger.error("Error loading treatment data for audience " + audienceId + " and offerCode " + offerCode, e);
        }
        return trmts;
    }

    /**
     * Updates treatment data as contacted, lazily updating the data store at a
     * later point
     * 
     * @param treatment
     */
    public void contact(TreatmentData treatment) {
        // Contacting is idempotent: a treatment already marked contacted is neither queued again
        // nor counted twice.
        if (treatment == null || treatment.isContacted())
            return;

        treatment.contact();
        if (_instance.enablePersistence) {
            synchronized (updateLock) {
                contactedTreatments.add(treatment);
            }

            int currentCount = batchCount.incrementAndGet();
            if (currentCount >= updateThreshold)
                batchPersist();
        }
    }

    /**
     * <p>
     * The batch update takes all items from the unsavedTreatments and
     * contactedTreatments collections and persists any changes to the data
     * store. If the batch save fails, all items are put back in the
     * collections to update later.
     * <p>
     * Because this method is accessed from multiple threads, it's protected by
     * persistLock to avoid DB contention and multiple updates.
     */
    private void batchPersist() {
        // tryLock rather than lock, so caller threads never block; a persist or delete already in
        // progress makes this call a no-op.
        if (!persistLock.tryLock())
            return;

        Map<Long, TreatmentData> treatmentsToSave = null;
        Set<TreatmentData> treatmentsToUpdate = null;

        try {
            // The whole map is swapped under the short lock so new inserts keep going into a fresh
            // map while the slow DAO call runs without holding insertLock.
            synchronized (insertLock) {
                treatmentsToSave = unsavedTreatments;
                unsavedTreatments = new HashMap<Long, TreatmentData>();
            }
            synchronized (updateLock) {
                treatmentsToUpdate = contactedTreatments;
                contactedTreatments = new HashSet<TreatmentData>();
            }
            dao.persistChanges(treatmentsToSave.values(), treatmentsToUpdate, cutoffTimeThreshold);

            // Lowers the counter by the amount actually saved rather than resetting it, so items
            // queued during the persist still count toward the next batch.
            batchCount.addAndGet(-treatmentsToSave.size() - treatmentsToUpdate.size());
        } catch (Exception e) {
            _logger.error("Error saving new/contacted treatment data", e);
            // On failure the swapped batches are merged back into the current collections and the
            // counter is left as it was, so everything is retried on the next run.
            if (!treatmentsToSave.isEmpty()) {
                synchronized (insertLock) {
                    unsavedTreatments.putAll(treatmentsToSave);
                }
            }
            if (!treatmentsToUpdate.isEmpty()) {
                synchronized (updateLock) {
                    contactedTreatments.addAll(treatmentsToUpdate);
                }
            }
        } finally {
            persistLock.unlock();
        }
    }

    private void batchDelete() {
        // Uses the same lock as batchPersist so deletes and saves never reach the DAO at the same
        // time.
        if (!persistLock.tryLock())
            return;

        try {
            dao.delete(cutoffTimeThreshold);
        } catch (Exception e) {
            _logger.error("Error deleting old treatment data", e);
        } finally {
            persistLock.unlock();
        }
    }

    /**
     * Thread that continuously persists modified data at the configured
     * interval
     *
     */
    private class PersistWorker extends InteractThread {
        public PersistWorker() {
            super("TrmtDataPersister");
        }

        public void run() {
            while (isActive()) {
                try {
                    // An interrupt only cuts the sleep short; the persist below still runs, which
                    // gives one last flush during shutdown.
                    sleep(updateFrequency);
                } catch (InterruptedException e) {
                }

                batchPersist();
            }

            // The final flush waits for the lock, so a delete in progress cannot make it skip
            // the queued treatments.
            persistLock.lock();
            try {
                batchPersist();
            } finally {
                persistLock.unlock();
            }
        }
    }

    /**
     * Thread that continuously deletes old data at the configured interval
     *
     */
    private class DeletionWorker extends InteractThread {
        public DeletionWorker() {
            super("TrmtDataDeleter");
        }

        public void run() {
            while (isActive()) {
                try {
                    sleep(updateFrequency);
                } catch (InterruptedException e) {
                }

                batchDelete();
            }
        }
    }

    /**
     * Re-reads the contact history configuration of the existing instance, if
     * there is one.
     */
    public static synchronized void reinitializeForContactHist() {
        if (_instance != null)
            _instance.reinit();
    }

    /**
     * Re-reads the configuration and re-initializes the DAO. The worker
     * threads are not restarted.
     */
    public void reinit() {
        ServicesBean servicesBean = ConfigurationManager.getInstance().getServicesBean();
        cutoffTimeThreshold = servicesBean.getDaysBackForCrossSessionContact();
        // Unlike the constructor, this does not check for zero or negative days, so persistence
        // cannot be switched on or off here.
        cutoffTimeThreshold = cutoffTimeThreshold * 24 * 60 * 60 * 1000;
        updateThreshold = servicesBean.getContactHistCacheCfg().getThreshold();
        updateFrequency = servicesBean.getContactHistCacheCfg().getInsertPeriodInSecs() * 1000;

        try {
            String type = servicesBean.getTreatmentStoreType();
            if (!"MongoDB".equals(type)) {
                dao = new TreatmentDataDAOJdbcImpl();
            }
            Map<String, String> daoParameters = servicesBean.getTreatmentStoreParameters();
            dao.initialize(daoParameters);
        } catch (Exception ex) {
            // Unlike the constructor, a failure here is thrown to the caller instead of disabling
            // persistence.
            throw new RuntimeException("Error initializing raw treatment data persistence", ex);
        }
    }
}
