/*
 * Implements a learning strategy that does no learning: it returns the recommended treatments in
 * random order, with one treatment per offer code. Only optimizeRecommendList does any work. The
 * lifecycle and logEvent methods are empty, so no state is kept between calls. The method shuffles
 * the caller's list in place, then keeps the first treatment seen for each offer code.
 */
package com.pridaria.interact.treatment.optimization.impl.v2;

import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class RandomlySelectImpl implements ILearning {

    private static InteractLogger _logger = InteractLogger.getLogger(RandomlySelectImpl.class);

    @Override
    public void initialize(ILearningConfig config, boolean debug) throws LearningException {
    }

    @Override
    public void logEvent(ILearningContext context, IOffer offer, IClientArgs clientArgs, IInteractSession session, boolean debug) throws LearningException {
    }

    @Override
    public List<ITreatment> optimizeRecommendList(List<ITreatment> recommendList, IClientArgs clientArgs, IInteractSession sessionData, boolean debug)
            throws LearningException {

        if (debug) {
            _logger.debug("Calling RandomlySelectImpl.optimizeRecommendList");
        }

        // Shuffles the caller's own list, so the caller sees the new order as well; a list that
        // does not support set, such as an unmodifiable one, makes this throw.
        Collections.shuffle(recommendList);

        //  This will preserve the order we set above, but sometimes the same offer is repeated
        //  so we need to remove these duplicate offers
        LinkedHashMap<IOfferCode, ITreatment> resultMap = new LinkedHashMap<IOfferCode, ITreatment>();
        for (int x=0; x < recommendList.size(); x++) {
            ITreatment rec = recommendList.get(x);
            // Every treatment, duplicates included, records its learning score under the key SCORE
            // before the duplicate check.
            rec.setActualValueUsed("SCORE", rec.getLearningScore());
            // Keeps the first treatment per offer code in shuffled order; shuffled offers A, B, A
            // yield A, B, and the second A is dropped without getting a selection method.
            if (!resultMap.containsKey(rec.getOffer().getOfferCode())) {
                rec.setSelectionMethod(1);
                resultMap.put(rec.getOffer().getOfferCode(), rec);
            }
        }
        // Sized to the number of distinct offer codes; the map's insertion order carries the
        // shuffled order into the returned list.
        List<ITreatment> result = new ArrayList<ITreatment>(resultMap.size());
        result.addAll(resultMap.values());
        return result;
    }

    @Override
    public void reinitialize(ILearningConfig config, boolean debug) throws LearningException {
    }

    @Override
    public void shutdown(ILearningConfig config, boolean debug) throws LearningException {
    }

}
