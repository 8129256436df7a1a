/*
 * Defines a card that compiles one column into a single combined computation: a categorical
 * histogram plus a distinct-value count. It then packs both outputs into one result object.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.CountDistinct;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;

public class UnivariateFrequencyTableCard extends UnivariateCard {
	public static final String TYPE = "univariate_frequency_table";
	
	/**
	 * Sets the limit passed straight to the histogram plan builder; the default is 10.
	 */
	public int maxValues = 10;

	@Override
	protected CompiledCard compileNoSplitNoFilter() {
		return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {
			@Override
			public MultiComputation getComputationPlan() {
				// Part order matters: the histogram plan is part 0 and the distinct count is part
				// 1, which is how the result builder reads them back.
				return new MultiComputation(
						CategoricalHistogramCard.HistogramData.getComputationPlan(column.name, maxValues, true, null),
						new CountDistinct(column.name)
					);
			}
			
			@Override
			public CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
				// Converts part 0 into histogram data, and casts part 1 to the distinct-count
				// result to take its count.
				return new UnivariateFrequencyTableCardResult(
						CategoricalHistogramCard.HistogramData.buildHistogramData(result.get(0)),
						result.get(1).as(CountDistinct.CountDistinctResult.class).count);
			};
		};
		
	}
	
	/**
	 * Carries the histogram frequencies and the column's distinct count to the caller.
	 */
	public static class UnivariateFrequencyTableCardResult extends CardResult {
		public CategoricalHistogramCard.HistogramData frequencies;
		public long distinctCount;
		
		public UnivariateFrequencyTableCardResult(CategoricalHistogramCard.HistogramData frequencies, long distinctCount) {
			this.frequencies = frequencies;
			this.distinctCount = distinctCount;
		}
		
		// For serialization
		@SuppressWarnings("unused")
		private UnivariateFrequencyTableCardResult() {}
	}
}
