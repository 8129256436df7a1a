package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.worksheets.cards.CardResult;

/**
 * A card reduced to a single computation plan, plus a builder that turns that plan's result into a
 * card result.
 */
public interface CompiledCard {
	public Computation getComputationPlan();
	public CardResult buildResult(ComputationResult result);
}
