package com.pridaria.interact.dao;

import com.pridaria.interact.cache.loaderwriter.InteractDataAccessException;
import com.pridaria.interact.exceptions.DataAccessException;
import com.pridaria.interact.services.contact.TreatmentData;
import com.pridaria.interact.treatment.optimization.IAudienceID;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.util.Collection;
import java.util.Map;

/**
 * Defines the interface which must be provided by all DAOs used to persist TreatmentData
 * information - regardless of datasource, back-end, etc. Implementations of this
 * interface will be responsible for instantiating and loading the proper {@link TreatmentData}
 * objects.
 * 
 *
 */
public interface ITreatmentDataDAO {
	
    /**
     * Initializes the Data Access Object, using the information supplied by the connector
     * in the settings parameter. That information will be centered around connecting to the
     * back-end store for the data exposed by the DAO.
     * 
     * @param settings The settings supplied by the connector used to configure or otherwise
     * initialize the object.
     * @throws InteractDataAccessException Thrown in the event of a problem that prevents the 
     * initialization from succeeding.
     */
    void initialize(final Map<String, String> settings) throws InteractDataAccessException;
    
    /**
     * Releases any resources consumed by the DAO, such as database connections, open sockets,
     * or file references.
     */
    void shutdown();

    /**
     * Loads the content identified by the provided IDs and returns it. If the content
     * is not found, then {@code null} will be returned.
     * 
     * @param audienceID The audience level the treatment code should be able to be assigned to.
     * @param treatmentCode The treatment code uniquely identifying the instance of content to load.
     * @return The {@link TreatmentData} content identified by the provided IDs or {@code null}.
     */
    TreatmentData loadTreatment(final IAudienceID audienceID, final String treatmentCode) throws DataAccessException;
    
    
    /**
     * Loads the treatments for supplied offer code and audience level and returns them.
     * If the content is not found, then empty collection will be returned.
     * 
     * @param audienceID The audience level the treatment code should be assigned to.
     * @param offerCode The offer code associated with the treatments to load.
     * @return The {@link TreatmentData} containing the content for specified offer code.
     * 				
     */
    Collection<TreatmentData> loadTreatment(final IAudienceID audienceID, final IOfferCode offerCode) throws DataAccessException;

    /**
     * 
     * @param added The {@link Collection} of treatments that have been added since it was last invoked
     * @param updated The {@link Collection} of treatments that have been updated since it was last invoked
     * @param lastCycleTime The time of the last pass that this persist cycle process
     * @throws DataAccessException
     */
    void persistChanges(final Collection<TreatmentData> added, final Collection<TreatmentData> updated, final long lastCycleTime) throws DataAccessException;
    
    /**
     * Removes treatment data by offer instance ID rather than by audience and treatment code as
     * the load methods use.
     */
    void delete(final long offerInstanceID) throws DataAccessException;
}
