/*
 * Keeps per-offer contact and accept counts in two maps, each locked on the map itself whenever
 * addContact, addAccept or the sorter touches it. optimizeRecommendList sorts the given list with
 * a comparator that snapshots both maps, then returns the first numberRequested treatments. The
 * sort puts offers with no recorded contacts first, then the rest by falling accept count divided
 * by contact count. initialize and shutdown only print a message.
 */
package com.pridaria.interact.samples.learning;

import com.pridaria.interact.treatment.optimization.IInteractSessionData;
import com.pridaria.interact.treatment.optimization.IOptimizer;
import com.pridaria.interact.treatment.optimization.ITreatment;
import com.pridaria.interact.treatment.optimization.OptimizerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a simple example that optimizes treatments in recommend lists. It takes all the offers and applies
 * some simple weighting logic before distributing the treatments.
 * 
 *
 */
public class SampleOptimizer implements IOptimizer {

	
	/**
	 * Keyed by offer ID; a missing key means addContact was never called for that offer.
	 */
	private Map<Long, Integer>	_offerToContactCount	= new HashMap<Long, Integer>();
	private Map<Long, Integer>	_offerToAcceptCount		= new HashMap<Long, Integer>();
	
	@Override
	public void addAccept(long offerId, IInteractSessionData sessionData, boolean debug) {
		System.out.println("Calling addAccept for SampleOptimizer");
		Integer count = null;
		// A first call stores 1; count++ on an Integer yields a new object, so the put is needed
		// to store the new value.
		synchronized (this._offerToAcceptCount) {
			count = _offerToAcceptCount.get(offerId);
			if (count == null) {
				count = new Integer(1);
			} else {
				count++;
			}
			_offerToAcceptCount.put(offerId, count);
		}
	}

	@Override
	public void addContact(long offerId, IInteractSessionData sessionData, boolean debug) {
		System.out.println("Calling addContact for SampleOptimizer");
		Integer count = null;
		synchronized (this._offerToContactCount) {
			count = _offerToContactCount.get(offerId);
			if (count == null) {
				count = new Integer(1);
			} else {
				count++;
			}
			_offerToContactCount.put(offerId, count);
		}
	}

	@Override
	public void initialize(Map<String, String> configurationData) throws OptimizerException {
		System.out.println("Calling initialize for SampleOptimizer");
	}

	@Override
	public List<ITreatment> optimizeRecommendList(int numberRequested, List<ITreatment> recList, IInteractSessionData session) {
		System.out.println("Calling optimizeRecommendList for SampleOptimizer");
		
		// simple logic: offers never contacted come first, then sort by accept rate
		for (ITreatment treatment : recList) {
			System.out.println("************OfferAttributes:"+treatment.getOfferAttributes());
		}
		
		// Sorts the caller's recList in place, so the caller sees the new order too; a new sorter
		// is built per call so it holds current counts.
		Collections.sort(recList, this.new MyOfferSorter());
		List<ITreatment> result = new ArrayList<ITreatment>();
		// Takes at most numberRequested items: with 5 treatments and 3 requested the top 3 are
		// returned, and zero or a negative request gives an empty list.
		for (int x = 0; x < numberRequested && x < recList.size(); x++) {
			result.add(recList.get(x));
		}
			
		
		return result;
	}

	@Override
	public void shutdown(Map<String, String> configurationData) {
		System.out.println("Calling shutdown for SampleOptimizer");
	}

	public class MyOfferSorter implements Comparator<ITreatment> {
		private static final long	serialVersionUID	= 1L;

		// Counts are copied once under their locks so that every comparison in one sort sees
		// the same values.
		private final Map<Long, Integer>	_contactCounts;
		private final Map<Long, Integer>	_acceptCounts;

		public MyOfferSorter() {
			synchronized (_offerToContactCount) {
				_contactCounts = new HashMap<Long, Integer>(_offerToContactCount);
			}
			synchronized (_offerToAcceptCount) {
				_acceptCounts = new HashMap<Long, Integer>(_offerToAcceptCount);
			}
		}

		@Override
		public int compare(ITreatment treatment1, ITreatment treatment2) {
			Integer contactCount1 = _contactCounts.get(treatment1.getOfferId());
			Integer contactCount2 = _contactCounts.get(treatment2.getOfferId());
			// A null or zero contact count means uncontacted; two uncontacted offers compare
			// equal, so the sort keeps their input order.
			boolean uncontacted1 = contactCount1 == null || contactCount1 == 0;
			boolean uncontacted2 = contactCount2 == null || contactCount2 == 0;
			if (uncontacted1) {
				return uncontacted2 ? 0 : -1;
			}
			if (uncontacted2) {
				return 1;
			}

			Integer acceptCount1 = _acceptCounts.get(treatment1.getOfferId());
			Integer acceptCount2 = _acceptCounts.get(treatment2.getOfferId());

			// Both contact counts are non-zero here, so there is no division by zero; for example
			// 3 accepts over 12 contacts gives 0.25, which sorts ahead of 1 over 5 at 0.2.
			float acceptProbability1 = (float)(acceptCount1 == null ? 0 : acceptCount1) / (float)contactCount1;
			float acceptProbability2 = (float)(acceptCount2 == null ? 0 : acceptCount2) / (float)contactCount2;

			//higher accept rate goes first
			return Float.compare(acceptProbability2, acceptProbability1);
		}
	}

}
