/*
 * Defines a card that counts rows for each category of one column, and can also count rows inside
 * a highlight subset. The plan crosses a union of subsets (all rows, plus the highlight filter
 * when set) with a category grouping capped at maxValues. It then unions that cross with one more
 * all-rows subset. buildHistogramData walks the grouped results in that same layout to recover
 * category counts, highlighted counts and a total. compileNoSplitNoFilter joins these two steps
 * into a compiled card that uses the card's current settings.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.UnivariateCard;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithHighlight;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.utils.ImmutableValueObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A card that shows the categorical frequencies histogram.
 */
public class CategoricalHistogramCard extends UnivariateCard implements CardWithHighlight {
	public static final String TYPE = "categorical_histogram";
	
	/**
	 * maxValues and groupOthers go unchanged into the category grouping of the plan.
	 */
	int maxValues = 10;
	boolean groupOthers = false;
	
	/**
	 * Null means no highlight, and the plan then holds a single subset; setHighlightFilter
	 * replaces it.
	 */
	@Nullable Filter highlightFilter;
    
	public static class HistogramData extends ImmutableValueObject {
		public List<Filter> filters;
		public long totalCount;
		public List<Long> counts;
		public @Nullable List<Long> highlightedCounts;
		
		/**
		 * Result layout read back by buildHistogramData: the all-rows count for each category,
		 * then the highlighted count for each category if a filter exists, then one count from the
		 * trailing all-rows subset.
		 */
		public static GroupedComputation getComputationPlan(String column, Integer maxValues, boolean groupOthers, @Nullable Filter highlightFilter) {
			List<Grouping> subsets = new ArrayList<>();
			subsets.add(SubsetGrouping.all());
			if (highlightFilter != null) {
				subsets.add(new SubsetGrouping(highlightFilter));
			}
			return new GroupedComputation(new Count(), new UnionGrouping(new CrossGrouping(
				// cross highlight with AnumGrouping
				new UnionGrouping(subsets),
				new AnumGrouping(column, maxValues, groupOthers)
				), SubsetGrouping.all()));
		}

		public static HistogramData buildHistogramData(ComputationResult computationResult) {
			GroupedComputation.GroupedComputationResult result = computationResult.asGrouped();
			// The first grouping of the top-level union is the cross; its group 0 is the subset
			// union and its group 1 is the category grouping.
			CrossGrouping.CrossGroupingResult cross = result.groups.asUnion().groupings.get(0).asCross();
			HistogramData data = new HistogramData();
			data.filters = cross.groups.get(1).listFilters();
			data.counts = new ArrayList<>();
			// The subset union has two entries only when a highlight filter was added, so a size
			// above one signals highlighting.
			boolean hasHighlighting = cross.groups.get(0).size() > 1;
			if (hasHighlighting) {
				data.highlightedCounts = new ArrayList<>();
			}
			for (int i = 0; i < data.filters.size(); i++) {
				long count = result.results.get(i).as(Count.CountResult.class).count;
				data.counts.add(count);
				if (hasHighlighting) {
					// Example: with 3 categories and a highlight, results 0 to 2 are all-row
					// counts, 3 to 5 are highlighted counts, and index 6 holds the total.
					long highlightedCount = result.results.get(i + data.filters.size()).as(Count.CountResult.class).count;
					data.highlightedCounts.add(highlightedCount);
				}
			}
			// The last result comes from the trailing all-rows subset of the top-level union.
			data.totalCount = result.results.get(result.results.size() - 1).as(Count.CountResult.class).count;
			return data;
		}
	}
	
	public static class CategoricalHistogramCardResult extends CardResult {
		public CategoricalHistogramCardResult(HistogramData histogram) {
			super();
			this.histogram = histogram;
		}
		
		private CategoricalHistogramCardResult() {
		}
		
		public HistogramData histogram;
	}
	
	@Override
	protected CompiledCard compileNoSplitNoFilter() {
		return new AbstractCompiledCard<GroupedComputation, GroupedComputation.GroupedComputationResult>() {
			
			@Override
			public GroupedComputation getComputationPlan() {
				// The anonymous class reads the card's fields each time a plan is requested, so a
				// filter set after compilation is still used.
				return HistogramData.getComputationPlan(column.name, maxValues, groupOthers, highlightFilter);
			}
			
			@Override
			protected CardResult buildFromFullyAvailableResult(GroupedComputation.GroupedComputationResult computationResult) {
				return new CategoricalHistogramCardResult(HistogramData.buildHistogramData(computationResult));
			}
		};
	}

	@Override
	public void setHighlightFilter(Filter filter) {
		highlightFilter = filter;
	}
}
