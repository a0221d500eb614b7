package com.pridaria.interact.samples.learning.v2;

import com.pridaria.interact.treatment.optimization.IClientArgs;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.ILearningConfig;
import com.pridaria.interact.treatment.optimization.ILearningContext;
import com.pridaria.interact.treatment.optimization.IOffer;
import com.pridaria.interact.treatment.optimization.LearningException;
import com.pridaria.interact.treatment.optimization.v2.ILearning;
import com.pridaria.interact.treatment.optimization.v2.ITreatment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact and accept counts live only in this object, keyed by offer id. initialize, reinitialize
 * and shutdown leave them untouched.
 */
public class SampleLearning implements ILearning {
	private Map<Long, Integer> _offerToContactCount = new HashMap<Long, Integer>();
	private Map<Long, Integer> _offerToAcceptCount = new HashMap<Long, Integer>();
	
	@Override
	public void initialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling initialize for SampleLearning");
	}

	@Override
	public void reinitialize(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling reinitialize for SampleLearning");
	}

	@Override
	public void logEvent(ILearningContext context, IOffer offer, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling logEvent for SampleLearning");
		// learning context 1 is a contact, 2 is an accept
		if (context.getLearningContext() == 1) {
			System.out.println("adding contact");
			// Each map is locked on its own, so contacts and accepts can be recorded at the same
			// time. The lock covers the whole get-increment-put so concurrent events for one offer
			// are not lost. Context values other than 1 and 2 are ignored.
			synchronized(_offerToContactCount) {
				Integer count = _offerToContactCount.get(offer.getOfferId());
				if (count == null) {
					count = new Integer(1);
				} else {
					count++;
				}
				_offerToContactCount.put(offer.getOfferId(), count);
			}
		} else if (context.getLearningContext() == 2) {
			System.out.println("adding accept");
			synchronized(_offerToAcceptCount) {
				Integer count = _offerToAcceptCount.get(offer.getOfferId());
				if (count == null) {
					count = new Integer(1);
				} else {
					count++;
				}
				_offerToAcceptCount.put(offer.getOfferId(), count);
			}
		}
	}

	@Override
	public List<ITreatment> optimizeRecommendList(List<ITreatment> allTreatments, IClientArgs clientArgs, IInteractSession session, boolean offerChanged) throws LearningException {
		System.out.println("Calling optimizeRecommendList for SampleLearning");
		// This sorts the caller's list in place before the leading part is copied into a new list.
		Collections.sort(allTreatments, new MyOfferSorter());
		List<ITreatment> result = new ArrayList<ITreatment>();
		
		// The client argument under key 1 caps the result size and must be an Integer. The loop
		// also stops at the list size, so a cap of 5 with 3 treatments returns 3.
		for (int x = 0; x < ((Integer) clientArgs.getValue(1)) && x < allTreatments.size(); x++) {
			result.add(allTreatments.get(x));
		}
		
        return result;
	}

	@Override
	public void shutdown(ILearningConfig config, boolean seg) throws LearningException {
		System.out.println("Calling shutdown for SampleLearning");
	}
	
	/**
	 * Sort offers based on rates. All offers with no contact are ranked above offers with contacts.
	 */
	public class MyOfferSorter implements Comparator<ITreatment> {
		private static final long serialVersionUID = 1L;

		// Counts are copied once under their locks so that every comparison in one sort sees
		// the same values.
		private final Map<Long, Integer> _contactCounts;
		private final Map<Long, Integer> _acceptCounts;

		public MyOfferSorter() {
			synchronized (_offerToContactCount) {
				_contactCounts = new HashMap<Long, Integer>(_offerToContactCount);
			}
			synchronized (_offerToAcceptCount) {
				_acceptCounts = new HashMap<Long, Integer>(_offerToAcceptCount);
			}
		}

		/**
		 * Rank based on the probability to accept a contact associated with the offer.
		 * The highest the probability is the higher the offer will be ranked.
		 * Any method of scoring could be used.
		 */
		@Override
		public int compare(ITreatment treatment1, ITreatment treatment2) {
			Integer contactCount1 = _contactCounts.get(treatment1.getOffer().getOfferId());
			Integer contactCount2 = _contactCounts.get(treatment2.getOffer().getOfferId());
			
			//If one of the offer is new the new offer will be on top of the list
			boolean new1 = contactCount1 == null || contactCount1 == 0;
			boolean new2 = contactCount2 == null || contactCount2 == 0;
			if (new1 || new2) return Boolean.compare(new2, new1);

			Integer acceptCount1 = _acceptCounts.get(treatment1.getOffer().getOfferId());
			Integer acceptCount2 = _acceptCounts.get(treatment2.getOffer().getOfferId());
			
			//The offer with the highest probability will be on top of the list
			float prob1 = (float)(acceptCount1 == null ? 0 : acceptCount1)/contactCount1;
			float prob2 = (float)(acceptCount2 == null ? 0 : acceptCount2)/contactCount2;
			
			// The arguments are reversed so the higher rate sorts first.
			return Float.compare(prob2, prob1);
		}
	}
}
