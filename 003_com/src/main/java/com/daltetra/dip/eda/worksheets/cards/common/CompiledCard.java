package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.worksheets.cards.CardResult;

/**
 * A card reduced to a single computation plan, plus a builder that turns that plan's result into a
 * card result.
 */
public interface CompiledCard {
	public Computation getComputationPlan();

	/**
	 * Implementations override one of the two buildResult variants (those extending
	 * AbstractCompiledCard, the two-argument one); the wrappers' inner cards get no streamer.
	 */
	public default CardResult buildResult(ComputationResult result) {
		return buildResult(result, null);
	}

	public default CardResult buildResult(ComputationResult result, ComputationResultDataStreamer dataStreamer) {
		return buildResult(result);
	}
}
