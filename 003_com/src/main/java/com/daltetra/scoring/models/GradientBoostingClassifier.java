/*
 * Gradient-boosted classifier over a grid of regression trees, indexed first by boosting round and
 * then by class. Raw scores from decisionFunction feed probabilities, and predict reduces those to
 * the index of the most probable class.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

public class GradientBoostingClassifier implements ProbabilisticClassifier {

	private static final long serialVersionUID = 0;
	private final double[] baseline;
	private final double shrinkage;
	private final DecisionTreeRegressor[][] trees;
	/**
	 * True for XGBoost trees, whose scores are sums of 32-bit floats.
	 */
	public final boolean expects32BitFloat;

	/**
	 * Needs a non-empty tree grid, and the baseline must have one entry per class column of the
	 * first row.
	 */
	public GradientBoostingClassifier(double[] baseline, double shrinkage, DecisionTreeRegressor[][] trees) {
		if (baseline.length != trees[0].length) {
			throw new IllegalArgumentException("Baseline and trees had different lengths");
		}
		this.baseline = baseline;
		this.shrinkage = shrinkage;
		this.trees = trees;
		this.expects32BitFloat = trees[0][0].variant == DecisionTreeModel.TreeVariant.XGBOOST;
	}

	public double[] getBaseline() {
		return baseline;
	}

	public double getShrinkage() {
		return shrinkage;
	}

	public DecisionTreeRegressor[][] getTrees() {
		return trees;
	}

	@Override
	public int getNumClasses() {
		// A single tree per round means a binary model with one score.
		return trees[0].length == 1 ? 2 : trees[0].length;
	}

	@Override
	public Try<double[]> decisionFunction(Vector v) {
		double[] scores;
		// With two classes, only column 0 of each round and baseline[0] are read, and the negative
		// class is fixed at score 0.
		if (getNumClasses() == 2) {
			double score = 0.;
			for (DecisionTreeRegressor[] tree : trees) {
				score += tree[0].predictUnsafe(v);
			}
			// For example, baseline 0, shrinkage 0.1 and trees summing to 5 give a score of 0.5,
			// which probabilities maps through the sigmoid to about 0.62 for class 1.
			score = baseline[0] + shrinkage * score;
			scores = new double[] { 0., score };
		} else {
			scores = new double[baseline.length];
			for (DecisionTreeRegressor[] tree : trees) {
				for (int j = 0; j < baseline.length; ++j) {
					scores[j] += tree[j].predictUnsafe(v);
				}
			}
			for (int i = 0; i < scores.length; ++i) {
				// Each class gets its own baseline plus its shrunken tree sum.
				scores[i] = baseline[i] + scores[i] * shrinkage;
			}
		}
		return Try.success(scores);
	}

	@Override
	public Try<double[]> probabilities(Vector v) {
		final double[] scores = decisionFunction(v).get();
		if (getNumClasses() == 2) {
			final double p = MathUtils.sigmoid(scores[1]);
			return Try.success(new double[] { 1. - p, p });
		} else {
			return Try.success(MathUtils.softmax(scores));
		}
	}

	@Override
	public Try<Integer> predict(Vector v) {
		Try<double[]> p = probabilities(v);
		if (p.isError()) {
			return Try.failure(p.getMessage());
		} else {
			// argmax returns the index of the highest probability.
			return Try.success(MathUtils.argmax(p.get()));
		}
	}

	@Override
	public boolean expectsProcessedFeaturesAsDoubles() {
		return trees[0][0].expectsProcessedFeaturesAsDoubles();
	}

}
