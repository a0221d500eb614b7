/*
 * Checks that LearningOptimizerImpl.pickOffers ranks offers by weight times score when random
 * selection is turned off. The optimizer is subclassed to report 0 percent random selection, so
 * every pick should be deterministic. Treatments are dynamic proxies that answer only getOfferId
 * and getScore.
 */
package com.pridaria.interact.treatment.optimization.impl;

import static org.junit.Assert.assertEquals;

import com.pridaria.interact.treatment.optimization.ITreatment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The learning optimizer's pick of the offers it recommends, from the weights its action selector gives them.
 */
public class LearningOptimizerImplTest {

	@Test
	public void picksTheTopWeightedOffersWhenRandomSelectionIsOff() {
		// Forcing 0 percent random selection removes the random path, so the result can be
		// asserted exactly.
		LearningOptimizerImpl optimizer = new LearningOptimizerImpl() {
			@Override
			public int getPercentRandomSelection() {
				return 0;
			}
		};
		// Five calls on one optimizer check that no call takes the random path.
		for (int call = 0; call < 5; call++) {
			List<ITreatment> treatments = new ArrayList<ITreatment>();
			List<Double> weights = new ArrayList<Double>();
			for (int offerId = 1; offerId <= 10; offerId++) {
				// Scores run 10 to 100 with every weight 0.5, so offer 10 ranks at 0.5 × 100 = 50,
				// ahead of offer 9 at 45 and offer 8 at 40.
				treatments.add(treatment(offerId, offerId * 10));
				weights.add(0.5);
			}
			List<Long> picked = new ArrayList<Long>();
			for (ITreatment t : optimizer.pickOffers(treatments, weights, 3))
				picked.add(t.getOfferId());
			// weight times score ranks them: the highest scores first
			assertEquals(Arrays.asList(10L, 9L, 8L), picked);
		}
		// The optimizer's randomization counter must stay at zero across all five calls.
		assertEquals(0, optimizer.getNumTimesRandomizationApplied());
	}

	private static ITreatment treatment(final long offerId, final int score) {
		// getOfferId returns the boxed long and getScore the boxed int; any other method returns
		// null.
		return (ITreatment) Proxy.newProxyInstance(ITreatment.class.getClassLoader(), new Class<?>[] { ITreatment.class },
				(proxy, method, args) -> "getOfferId".equals(method.getName()) ? (Object) offerId
						: "getScore".equals(method.getName()) ? (Object) score : null);
	}
}
