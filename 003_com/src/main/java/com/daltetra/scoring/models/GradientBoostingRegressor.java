/*
 * Gradient-boosted regressor that sums its trees' outputs and turns the shrunken sum into a
 * prediction in one of three ways: additive, multiplicative for gamma regression, or through the
 * logistic link.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class GradientBoostingRegressor implements Regressor {

	private static final long serialVersionUID = 0;
	private final double baseline;
	private final double shrinkage;
	private final DecisionTreeRegressor[] trees;
	private final int size;
	private final boolean gammaRegression;
	private final boolean logisticRegression;

	public GradientBoostingRegressor(double baseline, double shrinkage, DecisionTreeRegressor[] trees, boolean gammaRegression) {
		this(baseline, shrinkage, trees, gammaRegression, false);
	}

	/**
	 * With logisticRegression, baseline is a probability and the prediction is
	 * sigmoid(logit(baseline) + shrinkage * sum of the trees).
	 */
	public GradientBoostingRegressor(double baseline, double shrinkage, DecisionTreeRegressor[] trees, boolean gammaRegression, boolean logisticRegression) {
		this.baseline = baseline;
		this.shrinkage = shrinkage;
		this.trees = trees;
		// The tree count is cached once so predict loops over a fixed size.
		this.size = trees.length;
		this.gammaRegression = gammaRegression;
		this.logisticRegression = logisticRegression;
	}

	public double getBaseline() {
		return baseline;
	}

	public double getShrinkage() {
		return shrinkage;
	}

	public DecisionTreeRegressor[] getTrees() {
		return trees;
	}
	@Override
	public Try<Double> predict(Vector v) {
		double p = 0.;
		for (int i = 0; i < size; ++i) {
			p += trees[i].predictUnsafe(v);
		}
		// Logistic mode is checked first, so it wins when both flags are set. For baseline 0.5,
		// shrinkage 1 and tree sum 0, the logit is 0 and the prediction is 0.5.
		if (this.logisticRegression) {
			return Try.success(1. / (1. + Math.exp(-(Math.log(baseline / (1. - baseline)) + shrinkage * p))));
		} else if (this.gammaRegression) {
			// Gamma mode scales the baseline: baseline 2, shrinkage 0.5 and sum 2 give 2·e, about
			// 5.44.
			return Try.success(baseline * Math.exp(shrinkage * p));
		} else {
			return Try.success(baseline + shrinkage * p);
		}
	}

	@Override
	public boolean expectsProcessedFeaturesAsDoubles() {
		// Reads the setting from the first tree only, so the array must be non-empty.
		return trees[0].expectsProcessedFeaturesAsDoubles();
	}

}
