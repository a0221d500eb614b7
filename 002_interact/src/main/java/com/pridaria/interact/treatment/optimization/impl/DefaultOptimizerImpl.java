/*
 * Orders a recommendation list by score under a configurable tie-break rule, then keeps one
 * treatment per offer code, taking the first one in sorted order. The rule is held in one field.
 * initialize and reinitialize load it from the offer-serving configuration, setOfferTieBreakMethod
 * can set it directly, and optimizeRecommendList switches on it. Events are not tracked.
 */
package com.pridaria.interact.treatment.optimization.impl;

import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.IOfferCode;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.SortByScoreAndOfferId;
import com.pridaria.interact.treatment.optimization.SortByScoreWithRandomAsTieBreaker;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class optimizes the recommended list of ITreatment.
 */
public class DefaultOptimizerImpl
    implements ILearning
{
	// Tie break method: 1 = by score and offer ID, 2 = random
	private int offerTieBreakMethod = 2;

	@Override
	public void initialize(ILearningConfig config, boolean debug)
	    throws LearningException
	{
		// The method is read from ConfigurationManager's offer-serving settings, not from the
		// config argument, so a changed setting takes effect only after initialize or reinitialize
		// runs again.
		offerTieBreakMethod = getOfferScoreTieBreakerMethod();
	}

	@Override
    public void reinitialize(ILearningConfig config, boolean debug)
        throws LearningException
    {
		offerTieBreakMethod = getOfferScoreTieBreakerMethod();
    }

	@Override
    public void shutdown(ILearningConfig config, boolean debug)
        throws LearningException
    {
    }

	@Override
    public List<ITreatment> optimizeRecommendList(List<ITreatment> recList,
                                                  IClientArgs clientArgs,
    		                                      IInteractSession session,
    		                                      boolean debug)
        throws LearningException
    {
		// Sorts recList in place, so the caller's list is reordered as well. Values other than 1
		// and 2 can only arrive through setOfferTieBreakMethod, and they take the default branch,
		// which sorts without shuffling.
		switch (offerTieBreakMethod)
		{
		case 1:
			Collections.sort(recList, new SortByScoreAndOfferId());
			break;

		case 2:
			// Shuffling first gives the sort a random starting order. Collections.sort is stable,
			// so treatments the comparator ranks equal keep this random order.
			Collections.shuffle(recList);
			Collections.sort(recList, new SortByScoreWithRandomAsTieBreaker(recList));
			break;

		default:
			Collections.sort(recList, new SortByScoreWithRandomAsTieBreaker(recList));
			break;
		}

		// Only a one-element list records its learning score as the actual SCORE value used.
		if (recList.size()==1)
        {
            ITreatment rec = recList.get(0);
            rec.setActualValueUsed("SCORE", rec.getLearningScore());
        }

		// Ensure that only the best recommendation per offer is returned.
		LinkedHashMap<IOfferCode, ITreatment> resultMap = new LinkedHashMap<IOfferCode, ITreatment>();
		for (int x=0; x < recList.size(); x++)
		{
			ITreatment rec = recList.get(x);
			// The LinkedHashMap keeps the first treatment seen for each offer code in insertion
			// order, so the earlier-ranked one wins. Later duplicates are dropped and never get a
			// selection method set.
			if (!resultMap.containsKey(rec.getOffer().getOfferCode()))
			{
				rec.setSelectionMethod( 0 );

				resultMap.put(rec.getOffer().getOfferCode(), rec);
			}
		}

		// Convert map back into a list and return it.
		List<ITreatment> result = new ArrayList<ITreatment>(resultMap.size());
		// The result keeps the sorted order, with at most one entry per offer code.
		result.addAll(resultMap.values());

		return result;
    }

	@Override
    public void logEvent(ILearningContext context, IOffer offer,
                         IClientArgs clientArgs, IInteractSession session,
                         boolean debug)
        throws LearningException
    {
	    // This optimizer does not track events.
    }

	protected int getOfferScoreTieBreakerMethod()
	{
		// "Random" maps to 2, and so does any other value, including null. Only "Newer Offer"
		// selects 1, which sorts by score and offer ID with no shuffle.
		String m = ConfigurationManager.getInstance().getOfferServingBean().getOfferTieBreakMethod();
		if ("Random".equals(m))
		{
			return 2;
		}
		else if ("Newer Offer".equals(m))
		{
			return 1;
		}
		else	// otherwise, unspecified, so use default
			return 2;
	}

	/**
	 * @param method tie break method (1 = by score and offer ID, 2 = random).
	 */
	public void setOfferTieBreakMethod(int method)
	{
		offerTieBreakMethod = method;
	}
}
