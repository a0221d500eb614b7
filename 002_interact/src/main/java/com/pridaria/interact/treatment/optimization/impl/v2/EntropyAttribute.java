package com.pridaria.interact.treatment.optimization.impl.v2;

/**
 * The entropy of one learning attribute of one offer and the predictivity worked out from it
 * (see {@link PredictivityCalculator}). Line and KS hold the pruning step's working values.
 */
public class EntropyAttribute {
	private final long offerId;
	private final String name;
	private final double entropy;
	/**
	 * Set at construction and may be overwritten by the pruning step through setPredictivity;
	 * offer, name and entropy stay fixed.
	 */
	private int predictivity;
	private double line;
	private double KS;

	public EntropyAttribute(long offerId, String name, double entropy, int predictivity) {
		this.offerId = offerId;
		this.name = name;
		this.entropy = entropy;
		this.predictivity = predictivity;
	}

	public long getOfferId() {
		return offerId;
	}

	public String getName() {
		return name;
	}

	public double getEntropy() {
		return entropy;
	}

	public int getPredictivity() {
		return predictivity;
	}

	public void setPredictivity(int predictivity) {
		this.predictivity = predictivity;
	}

	/**
	 * @return the expected entropy at this attribute's position on the straight line from the lowest
	 * to the highest entropy
	 */
	public double getLine() {
		return line;
	}

	public void setLine(double line) {
		this.line = line;
	}

	/**
	 * @return measured entropy minus the line value
	 */
	public double getKS() {
		return KS;
	}

	public void setKS(double KS) {
		this.KS = KS;
	}

	@Override
	public String toString() {
		return "EntropyAttribute [offerId=" + offerId + ", name=" + name + ", entropy=" + entropy + ", predictivity=" + predictivity + "]";
	}
}
