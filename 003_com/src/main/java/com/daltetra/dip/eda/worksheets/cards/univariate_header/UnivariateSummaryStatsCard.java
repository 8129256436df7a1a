/*
 * A univariate card that compiles into a plan computing the selected summary stats for its column.
 * On compile, it passes its column, confidence settings and compute flags to
 * UnivariateSummaryStatsBuilder. It wraps the resulting SummaryStats in a compiled card whose plan
 * and result conversion both go through that one instance. The setters must be called before
 * compiling, because their values are passed to the builder only at that point.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation.MultiComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceInterval;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats.ComputedStat;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsBuilder.StatsToCompute;

import java.util.List;

public class UnivariateSummaryStatsCard extends UnivariateCard implements CardWithConfidenceLevel, CardWithConfidenceInterval {

	public static final String TYPE = "univariate_summary";

	double confidenceLevel;
	boolean showConfidenceInterval;
	
	
	/**
	 * Starts with the StatsToCompute defaults; the continuous or categorical filtering happens
	 * later, in the builder.
	 */
	public StatsToCompute compute = new StatsToCompute();
	
	@Override
	protected CompiledCard compileNoSplitNoFilter() {
		// A new SummaryStats is built on each compile, so changes to compute or the confidence
		// settings affect only cards compiled afterwards.
		SummaryStats summaryStats = new UnivariateSummaryStatsBuilder(column, confidenceLevel, showConfidenceInterval, compute)
				.buildSummaryStats();
		
		return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {

			@Override
			public MultiComputation getComputationPlan() {
				// The plan and buildFromAvailableResult share the captured summaryStats, so the
				// result is decoded by the same stats that produced the plan.
				return summaryStats.getComputationPlan();
			}

			@Override
			public CardResult buildFromAvailableResult(MultiComputationResult result, ComputationResultDataStreamer computationResultDataStreamer) {
				return new UnivariateSummaryStatsCardResult(summaryStats.getComputedStats(result));
			}
			
		};
	}

	@Override
	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	@Override
	public void setShowConfidenceInterval(boolean showConfidenceInterval) {
		this.showConfidenceInterval = showConfidenceInterval;
	}
	
	/**
	 * Holds the computed stats in the order SummaryStats returns them.
	 */
	public static class UnivariateSummaryStatsCardResult extends CardResult {
		public List<ComputedStat> stats;
		public UnivariateSummaryStatsCardResult(List<ComputedStat> stats) {
			this.stats = stats;
		}
		/**
		 * Leaves stats null; only the public constructor fills it.
		 */
		private UnivariateSummaryStatsCardResult() {
		}
	}

	
}
