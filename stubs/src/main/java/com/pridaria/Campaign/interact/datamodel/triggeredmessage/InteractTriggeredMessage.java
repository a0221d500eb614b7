// Stand-in for the design-time product's triggered message model (not in this tree): a message sent when an event fires.
package com.pridaria.Campaign.interact.datamodel.triggeredmessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A triggered message: branches tried in order; the first that applies picks the offers and channels. */
public class InteractTriggeredMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<TriggeredMessageBranch> branches = new ArrayList<TriggeredMessageBranch>();
	private TriggeredMessageBranch[] preparedBranches;

	public void addBranch(TriggeredMessageBranch branch) {
		branches.add(branch);
		preparedBranches = null;
	}

	/** Iterates the branches; its remove() drops a branch from the message. */
	public Iterator<TriggeredMessageBranch> getBranchIterator() {
		preparedBranches = null;
		return branches.iterator();
	}

	public boolean isEmpty() {
		return branches.isEmpty();
	}

	/** Fixes the branch list once it has been checked, so each firing reads the same array. */
	public void prepareForExecution() {
		preparedBranches = branches.toArray(new TriggeredMessageBranch[branches.size()]);
	}

	/** The branches in order. */
	public TriggeredMessageBranch[] getAllBranches() {
		TriggeredMessageBranch[] result = preparedBranches;
		return result != null ? result : branches.toArray(new TriggeredMessageBranch[branches.size()]);
	}

	/** One branch: its eligibility rule (null: always), its offer selection and its channels. */
	public static class TriggeredMessageBranch implements Serializable {

		private static final long serialVersionUID = 1L;

		private final EligibilityRule eligibilityRule;
		private final OfferSelection offerSelection;
		private final OutboundChannelSelector outboundHandler;

		public TriggeredMessageBranch(EligibilityRule eligibilityRule, OfferSelection offerSelection,
				OutboundChannelSelector outboundHandler) {
			this.eligibilityRule = eligibilityRule;
			this.offerSelection = offerSelection;
			this.outboundHandler = outboundHandler;
		}

		public EligibilityRule getEligibilityRule() {
			return eligibilityRule;
		}

		public OfferSelection getOfferSelection() {
			return offerSelection;
		}

		public OutboundChannelSelector getOutboundHandler() {
			return outboundHandler;
		}
	}
}
