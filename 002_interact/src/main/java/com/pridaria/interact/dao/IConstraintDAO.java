package com.pridaria.interact.dao;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.interact.constraints.ConstraintState;

import java.util.Date;
import java.util.Set;

/**
 * DAO to perform CAG constraints related operations
 */
public interface IConstraintDAO {
    /**
     * Initializes the CAG constraints
     */
    void initialize();

    /**
     * Increment the number of allocation to the destination for the source and constraint.
     * @param dataSourceConfig the data source to be used
     * @param constraint constraint
     * @param constraintState constraint state
     * @param numberToIncrement number by which the constraint usage count for source-constraint to be incremented by
     * @param maxLimit max limit for the source
     * @throws SystemException uses SystemException in case of any exception
     */
    void allocateOffers(DataSourceConfig dataSourceConfig,
                        DepConstraint constraint,
                        ConstraintState constraintState,
                        int numberToIncrement,
                        int maxLimit)
            throws SystemException;

    /**
     * Decrement the number of allocation to the source for the destination and constraints.
     * @param dataSourceConfig the data source to be used
     * @param constraint constraint
     * @param constraintState constraint state
     * @param numberToDecrement number by which the constraint usage count for source-constraint to be decremented by
     * @param maxLimit max limit for the source
     * @throws SystemException uses SystemException in case of any exception
     */
    void deallocateOffers(DataSourceConfig dataSourceConfig, DepConstraint constraint,
                        ConstraintState constraintState, int numberToDecrement, int maxLimit) throws SystemException;

    /**
     * Cleans state of CAG constraints
     * @param dataSourceConfig the data source to be used
     */
    void cleanupStateTable(DataSourceConfig dataSourceConfig);

    /**
     * Determine the stored offer level constraint count
     * @param dataSourceConfig the data source to be used
     * @param constraintId the constraint
     * @return the constraint count
     */
    int getCurrentOfferCount(DataSourceConfig dataSourceConfig, long constraintId);

    /**
     * Checks whether the constraint is present in the state table
     * @param dataSourceConfig the data source to be used
     * @param constraintId the constraint
     * @return true if the constraint exists in the state table
     */
    public boolean verifyConstraintExistInStateTable(DataSourceConfig dataSourceConfig, long constraintId);

    /**
     * Deletes CAG constraints expired before the specific date
     * @param dataSourceConfig the data source to be used
     * @param constraintIds ids of the constraints which is previously stored/configured
     * @param audienceLevelId level ID associated with the constraints
     * @param purgeBefore expired date until, that data will be purged
     */
    void purgeUnwantedStuffFromDB(DataSourceConfig dataSourceConfig, Set<Long> constraintIds, long audienceLevelId, Date purgeBefore);
}
