/*
 * Stub learning strategy that prints one line to standard output for each interface call and
 * otherwise does nothing. optimizeRecommendList hands back the list it was given, unchanged, so
 * the order stays as the caller supplied it. No state is kept, so the methods may be called in any
 * order.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.List;

public class TemporaryLearningImpl implements ILearning {

    @Override
    public void initialize(ILearningConfig config, boolean debug) throws LearningException {
        System.out.println("calling initialize");
    }

    @Override
    public void reinitialize(ILearningConfig config, boolean debug) throws LearningException {
        // Prints the same text as initialize, so console output alone cannot tell a reinitialize
        // from an initialize.
        System.out.println("calling initialize");
    }

    @Override
    public void logEvent(ILearningContext context, IOffer offer, IClientArgs clientArgs, IInteractSession session, boolean debug) throws LearningException {
        System.out.println("calling logEvent");
    }

    @Override
    public List<ITreatment> optimizeRecommendList(List<ITreatment> recommendList, IClientArgs clientArgs, IInteractSession session, boolean debug) throws LearningException {
        System.out.println("calling optimizerecommendList");
        // Returns the input list itself rather than a copy, so later changes to the result also
        // change the caller's list.
        return recommendList;
    }

    @Override
    public void shutdown(ILearningConfig config, boolean debug) throws LearningException {
        System.out.println("calling shutdown");
    }

}
