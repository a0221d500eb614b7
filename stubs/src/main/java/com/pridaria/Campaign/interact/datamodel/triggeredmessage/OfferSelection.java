// Stand-in for the design-time product's triggered message model (not in this tree): how a branch picks its offers.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The offer selection of a branch: the method (the name of a runtime selection implementation,
 * such as SpecificOffers or NextBestOffer), the zones to pick from and the listed offers.
 */
public class OfferSelection extends ParameterizableEntity {

	private static final long serialVersionUID = 1L;

	private final String method;
	private final List<Long> zones = new ArrayList<Long>();
	private final List<OfferEntry> offerEntries = new ArrayList<OfferEntry>();

	public OfferSelection(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}

	public Collection<Long> getZones() {
		return zones;
	}

	public Collection<OfferEntry> getOfferEntries() {
		return offerEntries;
	}

	/** A listed offer with its score and, optionally, a predicate used as condition or score. */
	public static class OfferEntry implements Serializable {

		private static final long serialVersionUID = 1L;

		private final long id;
		private final double score;
		private final String predicate;
		private final int predicateEnableState;

		public OfferEntry(long id, double score, String predicate, int predicateEnableState) {
			this.id = id;
			this.score = score;
			this.predicate = predicate;
			this.predicateEnableState = predicateEnableState;
		}

		public long getId() {
			return id;
		}

		public double getScore() {
			return score;
		}

		public String getPredicate() {
			return predicate;
		}

		public int getPredicateEnableState() {
			return predicateEnableState;
		}
	}
}
