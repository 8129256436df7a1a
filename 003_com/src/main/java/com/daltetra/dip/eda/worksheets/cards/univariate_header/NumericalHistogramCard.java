/*
 * Defines a card that shows a numerical histogram, a box plot, or both, for one column. The
 * compiled plan always has two slots, the box plot at 0 and the histogram at 1. A disabled slot
 * gets a dummy computation, which keeps these indices fixed. Building the result reads only the
 * enabled slots and leaves the others null. The with* methods return a deep copy with one flag
 * changed, or the same instance when the flag already matches.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.common.DummyComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.fragments.BoxPlotFragment;
import com.daltetra.dip.eda.worksheets.cards.fragments.NumericalHistogramFragment;
import com.daltetra.dip.eda.worksheets.models.BinningMode;
import com.daltetra.dip.utils.JSON;

import org.jspecify.annotations.Nullable;

/**
 * A card that shows a numerical histogram and/or a box plot.
 */
public class NumericalHistogramCard extends UnivariateCard implements CardWithHighlight {
	public static final String TYPE = "numerical_histogram";
	
	boolean showBoxPlot = true;
	boolean showHistogram = true;
	@Nullable Filter highlightFilter;
	/**
	 * These binning settings and highlightFilter pass unchanged into the histogram plan; by
	 * default there are 25 bins and no custom boundaries.
	 */
	BinningMode binningMode = BinningMode.AUTO;
	int nbBins = 25;
	double[] customBinningBoundaries = new double[0];
	
	public static class NumericalHistogramCardResult extends CardResult {
		public NumericalHistogramCardResult(NumericalHistogramFragment histogram, BoxPlotFragment boxPlot) {
			super();
			this.histogram = histogram;
			this.boxPlot = boxPlot;
		}
		
		private NumericalHistogramCardResult() {
			super();
		}
		
		public @Nullable NumericalHistogramFragment histogram;
		public @Nullable BoxPlotFragment boxPlot;
	}

	@Override
	public void setHighlightFilter(Filter filter) {
		this.highlightFilter = filter;
	}
	
	/**
	 * True only when the histogram is hidden and the box plot is shown; with both off it returns
	 * false.
	 */
	public boolean isBoxPlotOnly() {
		return !showHistogram && showBoxPlot;
	}
	
	/**
	 * The parameter differs from the field only in letter case, so the check compares the field
	 * with the argument. A changed flag yields a JSON deep copy, which leaves this card untouched.
	 */
	public NumericalHistogramCard withShowBoxPlot(boolean showBoxplot) {
		if (showBoxPlot == showBoxplot) {
			return this;
		}
		NumericalHistogramCard copy = JSON.deepCopy(this);
		copy.showBoxPlot = showBoxplot;
		return copy;
	}
	
	/**
	 * Follows the same pattern as withShowBoxPlot: it returns this when nothing changes and
	 * otherwise a modified deep copy.
	 */
	public NumericalHistogramCard withShowHistogram(boolean showHistogram) {
		if (this.showHistogram == showHistogram) {
			return this;
		}
		NumericalHistogramCard copy = JSON.deepCopy(this);
		copy.showHistogram = showHistogram;
		return copy;
	}
	
	@Override
	protected CompiledCard compileNoSplitNoFilter() {
		return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {

			@Override
			public MultiComputation getComputationPlan() {
				// The dummy holds index 0 when the box plot is hidden, so the histogram stays at
				// index 1.
				Computation boxPlot = new DummyComputation();
				if (showBoxPlot) {
					boxPlot = BoxPlotFragment.getComputationPlan(column.name);
				}
				Computation histogram = new DummyComputation();
				if (showHistogram) {
					histogram = NumericalHistogramFragment.getPlan(column, binningMode, nbBins, customBinningBoundaries, highlightFilter);
				}
				
				// The order must match buildFromFullyAvailableResult, which reads index 0 as the
				// box plot and index 1 as the histogram.
				return new MultiComputation(boxPlot, histogram);
			}

			@Override
			protected CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult computationResult) {
				// A hidden part stays null in the result, and both result fields are declared
				// nullable.
				BoxPlotFragment boxPlot = null;
				if (showBoxPlot) {
					boxPlot = BoxPlotFragment.build(computationResult.get(0));
				}
				
				NumericalHistogramFragment histogram = null;
				if (showHistogram) {
					histogram = NumericalHistogramFragment.buildResult(computationResult.get(1));
				}
				
				return new NumericalHistogramCardResult(histogram, boxPlot);
			}
			
		};
	}
}
