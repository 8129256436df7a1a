/*
 * Defines a card that tabulates quantiles of one column, with optional confidence intervals. The
 * plan requests either the custom frequencies or a default list of seven. It sets a confidence
 * level only when intervals are shown. The result passes the returned quantile descriptions
 * through unchanged.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.compute.computations.univariate.Quantiles;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceInterval;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.google.common.collect.Lists;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class QuantilesTableCard extends UnivariateCard implements CardWithConfidenceLevel, CardWithConfidenceInterval {
	public static final String TYPE = "quantile_table";
	
	/**
	 * Null selects the default frequencies, from 0.01 up to 0.99.
	 */
	public @Nullable List<Double> customFreqs;
	/**
	 * The level reaches the computation only while showConfidenceInterval is true.
	 */
	public double confidenceLevel;
	public boolean showConfidenceInterval;
	
	public static class QuantilesTableCardResult extends CardResult {
		public QuantilesTableCardResult(List<Quantiles.QuantileDesc> quantiles) {
			this.quantiles = quantiles;
		}
		
		@SuppressWarnings("unused")
		private QuantilesTableCardResult() {
		}
		
		public List<Quantiles.QuantileDesc> quantiles;
	}
	
	@Override
	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
	
	@Override
	public void setShowConfidenceInterval(boolean showConfidenceInterval) {
		this.showConfidenceInterval = showConfidenceInterval;
	}
	
	@Override
	protected CompiledCard compileNoSplitNoFilter() {
		return new AbstractCompiledCard<Quantiles, Quantiles.QuantilesResult>() {
			@Override
			public Quantiles getComputationPlan() {
				Quantiles params = new Quantiles(column.name);
				if (customFreqs == null) {
					// The seven default frequencies are 1%, 5%, the quartiles and median, 95% and
					// 99%.
					params.freqs = Lists.newArrayList(0.01, 0.05, .25, .5, .75, .95, .99);
				} else {
					params.freqs = customFreqs;
				}
				// Otherwise confidence is set to null, so a stored confidenceLevel has no effect
				// while intervals are hidden.
				if (showConfidenceInterval) {
					params.confidence = confidenceLevel;
				} else {
					params.confidence = null;
				}
				return params;
			}
		
			@Override
			public CardResult buildFromFullyAvailableResult(Quantiles.QuantilesResult computationResult) {
				return new QuantilesTableCardResult(computationResult.quantiles);
			}

		};
	}
	
}
