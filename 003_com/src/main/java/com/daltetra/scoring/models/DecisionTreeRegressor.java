/*
 * Decision tree whose leaves hold numeric predictions, returned either as a plain double for
 * boosting ensembles or wrapped in a Try.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class DecisionTreeRegressor extends DecisionTreeModel<Double> implements Regressor {

	private static final long serialVersionUID = 0;

	public DecisionTreeRegressor(Node<Double> nodes, TreeVariant variant) {
		super(nodes, variant);
	}

	double predictUnsafe(final Vector v) {
		// Unboxing cannot meet a null label, since construction rejects leaves without one.
		return getTerminalNode(v).label;
	}

	@Override
	public Try<Double> predict(Vector v) {
		return Try.success(getTerminalNode(v).label);
	}

	@Override
	public boolean expectsProcessedFeaturesAsDoubles() {
		return variant.expectsProcessedFeatureAsDouble;
	}

}
