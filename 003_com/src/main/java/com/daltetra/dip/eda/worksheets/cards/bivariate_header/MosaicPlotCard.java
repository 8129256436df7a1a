/*
 * Builds a mosaic plot card from a count for each X-by-Y cell, repeated for an optional highlight
 * subset, plus an overall record count. X and Y are binned through GroupingHelpers using the axis
 * settings the card inherits. The flat list of counts is unpacked into MosaicPlotData, which
 * derives each X column's share of the total and each cell's share within its column. When a
 * highlight filter is set, a second block of cell counts is read and turned into highlighted
 * shares.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupingHelpers;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class MosaicPlotCard extends Abstract2DPivotCard implements CardWithHighlight {
	public static final String TYPE = "mosaic_plot";

	/**
	 * Null means no highlight: the plan then has one subset and the result has one block of cell
	 * counts.
	 */
	@Nullable Filter highlightFilter;

	protected CompiledCard compileNoSplitNoFilter() {
		return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {
			public MultiComputation getComputationPlan() {
				Grouping xAxis = GroupingHelpers.handleCustomizableVariableGrouping(xColumn, xBinningMode, maxValuesX, groupWithOthersX, xCustomBinningBoundaries, true);
				Grouping yAxis = GroupingHelpers.handleCustomizableVariableGrouping(yColumn, yBinningMode, maxValuesY, groupWithOthersY, yCustomBinningBoundaries, true);
				// The "all" subset is added first, so its cell counts come before the highlight's
				// in the flattened results.
				List<Grouping> subsets = new ArrayList<>();
				subsets.add(SubsetGrouping.all());
				if (highlightFilter != null)
					subsets.add(new SubsetGrouping(highlightFilter));

				// Result 0 holds the per-cell counts and result 1 holds the overall count, which
				// is read as totalCount.
				return new MultiComputation(
						new GroupedComputation(
							new Count(),
							new CrossGrouping(
								new UnionGrouping(subsets),
								xAxis,
								yAxis
							)
						),
						new Count()
					);
			}

			protected CardResult buildFromFullyAvailableResult(MultiComputation.MultiComputationResult result) {
				GroupedComputation.GroupedComputationResult groupedResults = result.get(0).asGrouped();
				// In the cross grouping, entries 1 and 2 are the X and Y axes; entry 0 is the
				// union of subsets.
				List<Filter> xVals = groupedResults.groups.asCross().groups.get(1).listFilters();
				List<Filter> yVals = groupedResults.groups.asCross().groups.get(2).listFilters();
				long totalCount = result.get(1).as(Count.CountResult.class).count;
				// Results are laid out by subset, then X, then Y. With 3 X bins and 2 Y bins,
				// indices 0-5 hold the all-rows cells and 6-11 the highlighted cells, and cell (i,
				// j) sits at i*2+j.
				long[] counts = new long[xVals.size() * yVals.size()];
				for (int i = 0; i < counts.length; i++) {
					counts[i] = groupedResults.results.get(i).as(Count.CountResult.class).count;
				}

				long[] highlightedCounts = null;
				if (highlightFilter != null) {
					highlightedCounts = new long[xVals.size() * yVals.size()];
					for (int i = 0; i < highlightedCounts.length; i++) {
						highlightedCounts[i] = groupedResults.results.get(counts.length + i).as(Count.CountResult.class).count;
					}
				}

				MosaicPlotData mosaicPlot = new MosaicPlotData(xVals, yVals, counts, totalCount, highlightedCounts);

				return new MosaicPlotCardResult(mosaicPlot);
			}
		};
	}

	public void setHighlightFilter(Filter filter) {
		this.highlightFilter = filter;
	}

	public static class MosaicPlotCardResult extends CardResult {
		public MosaicPlotData mosaic;

		private MosaicPlotCardResult() {}
		public MosaicPlotCardResult(MosaicPlotData mosaic) {
			this.mosaic = mosaic;
		}
	}

	/**
	 * Cell arrays are ordered by X first: cell (i, j) is at index i * yVals.size() + j.
	 */
	public static class MosaicPlotData extends ImmutableValueObject {
		List<Filter> xVals;
		List<Filter> yVals;
		double[] xPercentages;
		double[] yPercentages;
		double @Nullable [] highlightedYPercentages;
		long[] counts;
		long totalCount;

		private MosaicPlotData() {}
		public MosaicPlotData(List<Filter> xVals, List<Filter> yVals, long[] counts, long totalCount, long @Nullable [] highlightedCounts) {
			this.xVals = xVals;
			this.yVals = yVals;
			this.counts = counts;
			this.totalCount = totalCount;


			// Sums each X column and the whole grid; this grid total, not totalCount, is the
			// denominator for xPercentages. For example, column sums of 6 and 4 give a total of 10
			// and shares of 0.6 and 0.4.
			long xCounts[] = new long[xVals.size()];
			long total = 0;
			for (int i = 0; i < xVals.size(); i++) {
				long xCount = 0;
				for (int j = 0; j < yVals.size(); j++) {
					int index = (i * yVals.size()) + j;
					total += counts[index];
					xCount += counts[index];
				}
				xCounts[i] = xCount;
			}
			xPercentages = new double[xCounts.length];
			for (int i = 0; i < xCounts.length; i++) {
				// A zero column or zero total gives 0 instead of dividing by zero.
				xPercentages[i] = (xCounts[i] != 0 && total != 0) ? (double) xCounts[i] / total : 0;
			}


			// Each cell becomes a share of its X column: a cell of 3 in a column of 6 gives 0.5,
			// so the shares of any nonzero column sum to 1.
			yPercentages = new double[xVals.size() * yVals.size()];
			for (int i = 0; i < xVals.size(); i++) {
				for (int j = 0; j < yVals.size(); j++) {
					int index = (i * yVals.size()) + j;
					yPercentages[index] = (counts[index] != 0 && xCounts[i] != 0) ? (double) counts[index] / xCounts[i] : 0;
				}
			}


			// Highlighted cells are divided by the full column count, not the highlighted one; a
			// highlighted cell of 2 in a column of 6 gives about 0.33.
			if (highlightedCounts != null) {
				highlightedYPercentages =  new double[xVals.size() * yVals.size()];
				for (int i = 0; i < xVals.size(); i++) {
					for (int j = 0; j < yVals.size(); j++) {
						int index = (i * yVals.size()) + j;
						highlightedYPercentages[index] = (highlightedCounts[index] != 0 && xCounts[i] != 0) ? (double) highlightedCounts[index] / xCounts[i] : 0;
					}
				}
			}
		}
	}
}
