/*
 * Runs a compiled card's plan on the subset of rows chosen by a filter. The plan is wrapped in a
 * GroupedComputation over a SubsetGrouping of that filter, and the grouped result is unwrapped
 * again for the inner card.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.worksheets.cards.CardResult;

public class FilteredCompiledCardWrapper extends AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult> {
	private final Filter filter;
	private final CompiledCard card;
	
	public FilteredCompiledCardWrapper(Filter filter, CompiledCard card) {
		this.filter = filter;
		this.card = card;
	}
	


	@Override
	public GroupedComputation getComputationPlan() {
		return new GroupedComputation(card.getComputationPlan(), new SubsetGrouping(filter));
	}

	@Override
	public CardResult buildResult(ComputationResult result, ComputationResultDataStreamer dataStreamer) {
		ComputationResult innerResult;
		// When available, only the first group's result is passed on. An unavailable result goes
		// to the inner card unchanged.
		if (result.isAvailable()) {
			//NB grouping a grouped result requires the latter to be present for each group value
			innerResult = result.asGrouped().results.get(0);
		} else {
			innerResult = result;
		}
		// Uses the one-argument buildResult, so the inner card receives a null data streamer.
		return card.buildResult(innerResult);
	}
}
