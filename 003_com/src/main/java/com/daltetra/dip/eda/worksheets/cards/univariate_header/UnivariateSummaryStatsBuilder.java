/*
 * Turns a set of boolean flags into a SummaryStats made of ComputableStat objects. Each
 * ComputableStat pairs a computation plan on the builder's column with a method that converts that
 * plan's result into a ComputedStat. buildSummaryStats checks the flags in a fixed order. Total
 * and distinct counts are added for any column, the numeric stats only when the column is
 * continuous, and mode and empty counts only when it is categorical. Each anonymous stat reads the
 * builder's column, confidenceLevel and showConfidenceInterval fields at the moment its plan is
 * requested, so later changes to those fields show up in plans built afterwards.
 */
package com.daltetra.dip.eda.worksheets.cards.univariate_header;

import com.daltetra.dip.eda.compute.computations.AvailableResult;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.Count.CountResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation.GroupedComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation.MultiComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.CountDistinct;
import com.daltetra.dip.eda.compute.computations.univariate.CountDistinct.CountDistinctResult;
import com.daltetra.dip.eda.compute.computations.univariate.Kurtosis;
import com.daltetra.dip.eda.compute.computations.univariate.Kurtosis.KurtosisResult;
import com.daltetra.dip.eda.compute.computations.univariate.Max;
import com.daltetra.dip.eda.compute.computations.univariate.Max.MaxResult;
import com.daltetra.dip.eda.compute.computations.univariate.Mean;
import com.daltetra.dip.eda.compute.computations.univariate.Mean.MeanResult;
import com.daltetra.dip.eda.compute.computations.univariate.Min;
import com.daltetra.dip.eda.compute.computations.univariate.Min.MinResult;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles.QuantileDesc;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles.QuantilesResult;
import com.daltetra.dip.eda.compute.computations.univariate.Sem;
import com.daltetra.dip.eda.compute.computations.univariate.Sem.SemResult;
import com.daltetra.dip.eda.compute.computations.univariate.Skewness;
import com.daltetra.dip.eda.compute.computations.univariate.Skewness.SkewnessResult;
import com.daltetra.dip.eda.compute.computations.univariate.StdDev;
import com.daltetra.dip.eda.compute.computations.univariate.StdDev.StdDevResult;
import com.daltetra.dip.eda.compute.computations.univariate.Sum;
import com.daltetra.dip.eda.compute.computations.univariate.Sum.SumResult;
import com.daltetra.dip.eda.compute.computations.univariate.Variance;
import com.daltetra.dip.eda.compute.computations.univariate.Variance.VarianceResult;
import com.daltetra.dip.eda.compute.filtering.AnumFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.IntervalFilter;
import com.daltetra.dip.eda.compute.filtering.IntervalFilter.ClosedMode;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats.ComputableStat;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats.ComputedStat;
import com.daltetra.dip.eda.worksheets.cards.fragments.CountCompleteFragment;
import com.daltetra.dip.eda.worksheets.models.Variable;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class UnivariateSummaryStatsBuilder {

	/**
	 * Per-stat switches, with the defaults shown here. buildSummaryStats reads each field under
	 * the same name it passes as the flag name, such as "zeroRatio" for zeroRatio. Flags meant for
	 * the other column kind have no effect, because the builder also checks the column type.
	 */
	@UIModel
	public static class StatsToCompute {
		boolean totalCount = true;
		boolean mean = true;
		boolean sum = false;
		boolean median = true;
		boolean std = true;
		boolean variance = false;
		boolean skewness = false;
		boolean kurtosis = false;
		boolean sem = false;
		boolean completeCount = true;
		boolean nbEmpty = true;
		boolean zeroCount = false;
		boolean zeroRatio = false;
		boolean nonZeroRatio = false;
		boolean iqr = false;
		boolean distinctCount = true;
		boolean nbNonEmpty = false;
		boolean min = true;
		boolean max = true;
		boolean range = false;
		boolean mode = true;
		
		/**
		 * Clears the categorical-only flags on this same instance and returns it so calls can be
		 * chained. Flags already set to false stay false, and no flag is turned back on.
		 */
		public StatsToCompute forContinuous() {
			this.mode = false;
			this.nbNonEmpty = false;
			this.nbEmpty = false;
			return this;
		}

		/**
		 * Clears every continuous-only flag in place and returns this. Only totalCount,
		 * distinctCount, mode, nbEmpty and nbNonEmpty keep their values.
		 */
		public StatsToCompute forCategorical() {
			this.mean = false;
			this.sum = false;
			this.median = false;
			this.std = false;
			this.variance = false;
			this.skewness = false;
			this.kurtosis = false;
			this.sem = false;
			this.completeCount = false;
			this.zeroCount = false;
			this.zeroRatio = false;
			this.nonZeroRatio = false;
			this.iqr = false;
			this.min = false;
			this.max = false;
			this.range = false;
			return this;
		}

	}

	Variable column;
	/**
	 * Only read when showConfidenceInterval is true; mean, sum and median then pass it to their
	 * computations. Otherwise they pass null and no interval is requested.
	 */
	double confidenceLevel;
	boolean showConfidenceInterval;
	StatsToCompute compute;

	public UnivariateSummaryStatsBuilder(Variable column, double confidenceLevel, boolean showConfidenceInterval, StatsToCompute compute) {
		this.column = column;
		this.confidenceLevel = confidenceLevel;
		this.showConfidenceInterval = showConfidenceInterval;
		this.compute = compute;
	}

	/**
	 * Uses a Count built without a column name, unlike the per-column stats below, and reports it
	 * as an integer with stat type COUNT_ALL.
	 */
	private ComputableStat<Count, Count.CountResult> makeTotalCount(String flagName) {
		return new ComputableStat<Count, Count.CountResult>(flagName, "N values") {
			@Override
			public Count getComputationPlan() {
				return new Count();
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(CountResult result) {
				return intResult(result.count);
			}

			@Override
			public String getStatType() {
				return "COUNT_ALL";
			}
		};
	}

	private ComputableStat<Mean, Mean.MeanResult> makeMean(String flagName) {
		return new ComputableStat<Mean, MeanResult>(flagName, "Mean") {
			@Override
			public Mean getComputationPlan() {
				// The ternary mixes a double with null, so the level is boxed to a Double and null
				// stands for "no interval".
				return new Mean(column.name, showConfidenceInterval ? confidenceLevel : null);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(MeanResult result) {
				// The lower and upper bounds are forwarded unchanged, so they hold whatever Mean
				// returned when no level was passed.
				return floatResultWithInterval(result.value, result.lower, result.upper);
			}

			@Override
			public boolean supportsConfidenceInterval() {
				return true;
			}
		};
	}

	/**
	 * Reports the most frequent value and warns when the top two counts are tied. The plan keeps
	 * only two groups, which is enough to see a tie but not to list every tied value.
	 */
	private ComputableStat<GroupedComputation, GroupedComputationResult> makeMode(String flagName) {
		return new ComputableStat<GroupedComputation, GroupedComputationResult>(flagName, "Mode") {
			@Override
			public GroupedComputation getComputationPlan() {
				// Only the two most frequent values are needed to detect ties
				return new GroupedComputation(new Count(), new AnumGrouping(column.name, 2, false));
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(GroupedComputationResult result) {
				// Zero groups means the column gave no values, so the stat is built with no filter
				// at all.
				List<Filter> values = result.groups.asAnum().listFilters();
				if (values.size() == 0) {
					return resultWithFilters();
				}

				Filter firstValue = values.get(0);
				if (values.size() == 1) {
					return resultWithFilters(firstValue);
				} else {
					// Assumes result.results is indexed like the filter list, with the first group
					// the most frequent. For example, counts 5 and 5 give the first value plus a
					// warning, while 5 and 3 give just the first value.
					long count1 = result.results.get(0).as(Count.CountResult.class).count;
					long count2 = result.results.get(1).as(Count.CountResult.class).count;
					if (count1 == count2) {
						ComputedStat stat = resultWithFilters(firstValue);
						stat.warning = "There is more than one mode";
						return stat;
					} else {
						return resultWithFilters(firstValue);
					}
				}
			}
		};
	}

	/**
	 * Requests only the 0.25 and 0.75 quantiles, with no confidence level. For example, Q1 = 2 and
	 * Q3 = 7 give an IQR of 5.
	 */
	private ComputableStat<Quantiles, Quantiles.QuantilesResult> makeIQR(String flagName) {
		return new ComputableStat<Quantiles, Quantiles.QuantilesResult>(flagName, "IQR") {
			
			@Override
			public Quantiles getComputationPlan() {
				return new Quantiles(column.name, ImmutableList.of(0.25, 0.75));
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(QuantilesResult result) {
				// getMand is looked up by the same probabilities the plan requested, so changing
				// one list without the other would break the lookup.
				double iqr = result.getMand(0.75).quantile - result.getMand(0.25).quantile;
				return floatResult(iqr);
			}
		};
	}

	private ComputableStat<Quantiles, Quantiles.QuantilesResult> makeMedian(String flagName) {
		return new ComputableStat<Quantiles, Quantiles.QuantilesResult>(flagName, "Median") {
			@Override
			public Quantiles getComputationPlan() {
				// Both branches request only the 0.5 quantile. They differ only in whether a
				// confidence level is passed, so median.lower and median.upper follow that choice.
				if (showConfidenceInterval) {
					return new Quantiles(column.name, ImmutableList.of(0.5), confidenceLevel);
				} else {
					return new Quantiles(column.name, ImmutableList.of(0.5), null);
				}
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(QuantilesResult result) {
				QuantileDesc median = result.getMand(0.5);
				return floatResultWithInterval(median.quantile, median.lower, median.upper);
			}

			@Override
			public boolean supportsConfidenceInterval() {
				return true;
			}
		};
	}

	

	private ComputableStat<Variance, Variance.VarianceResult> makeVariance(String flagName) {
		// Uses the three-argument constructor, which adds a longer text next to the short label,
		// as makeSem, makeStd and makeCountComplete also do.
		return new ComputableStat<Variance, VarianceResult>(flagName, "Variance", "Variance (unbiased)") {
			@Override
			public Variance getComputationPlan() {
				return new Variance(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(VarianceResult result) {
				return floatResult(result.value);
			}
		};
	}

	private ComputableStat<Skewness, Skewness.SkewnessResult> makeSkewness(String flagName) {
		return new ComputableStat<Skewness, SkewnessResult>(flagName, "Skewness") {
			@Override
			public Skewness getComputationPlan() {
				return new Skewness(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(SkewnessResult result) {
				return floatResult(result.value);
			}
		};
	}

	/**
	 * Shared by three flags. zeroCount uses (false, false), zeroRatio (true, false) and
	 * nonZeroRatio (true, true). With ratio and nonZero both true, the label is "Proportion Non
	 * Zero" and the stat type is FREQUENCY_NON_ZERO.
	 */
	private ComputableStat<GroupedComputation, GroupedComputationResult> makeZero(String flagName, final boolean ratio, final boolean nonZero) {
		String label = (ratio ? "Proportion" : "N") + " " + (nonZero ? "Non" : "") + " Zero";
		return new ComputableStat<GroupedComputation, GroupedComputationResult>(flagName, label) {
			@Override
			public GroupedComputation getComputationPlan() {
				// First group: non-missing values, second group: values equal to zero
				return new GroupedComputation(
						new Count(),
						new UnionGrouping(
								new SubsetGrouping(new NotFilter(new MissingValueFilter(column.name))),
								new SubsetGrouping(new IntervalFilter(column.name, 0, 0, ClosedMode.BOTH))));
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(GroupedComputationResult result) {
				// Index 0 is the non-missing group and index 1 is the zero group, in the order the
				// UnionGrouping lists them. So the ratio's denominator leaves out missing values.
				long totalCount = result.results.get(0).as(Count.CountResult.class).count;
				long count = result.results.get(1).as(Count.CountResult.class).count;
				if (nonZero) {
					// Non-zero is derived as non-missing minus zeros. For example, 10 non-missing
					// values with 3 zeros give a count of 7.
					count = totalCount - count;
				}
				if (ratio) {
					// The count > 0 guard keeps an empty column from dividing 0 by 0. With no
					// non-missing values both counts are 0 and the ratio is reported as 0. With 10
					// non-missing values and 3 zeros, zeroRatio is 0.3 and nonZeroRatio is 0.7.
					return floatResult(count > 0 ? ((double) count) / totalCount : 0d);
				} else {
					return intResult(count);
				}
			}

			@Override
			public String getStatType() {
				// Built from the same two flags as the label, so each combination gets its own
				// type string.
				return (ratio ? "FREQUENCY" : "COUNT") + "_" + (nonZero ? "NON_" : "") + "ZERO";
			}
		};
	}

	private ComputableStat<Sem, Sem.SemResult> makeSem(String flagName) {
		return new ComputableStat<Sem, SemResult>(flagName, "Sem", "Standard Error of the Mean") {
			@Override
			public Sem getComputationPlan() {
				return new Sem(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(SemResult result) {
				return floatResult(result.value);
			}
		};
	}

	private ComputableStat<Kurtosis, Kurtosis.KurtosisResult> makeKurtosis(String flagName) {
		return new ComputableStat<Kurtosis, KurtosisResult>(flagName, "Kurtosis") {
			@Override
			public Kurtosis getComputationPlan() {
				return new Kurtosis(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(KurtosisResult result) {
				return floatResult(result.value);
			}
		};
	}

	private ComputableStat<StdDev, StdDev.StdDevResult> makeStd(String flagName) {
		return new ComputableStat<StdDev, StdDevResult>(flagName, "Std Dev", "Standard deviation") {
			@Override
			public StdDev getComputationPlan() {
				return new StdDev(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(StdDevResult result) {
				return floatResult(result.value);
			}

			@Override
			public String getStatType() {
				// Overrides the stat type, as the count stats do; the other numeric stats keep the
				// default from ComputableStat.
				return "STD_DEV";
			}
		};
	}

	private ComputableStat<Sum, Sum.SumResult> makeSum(String flagName) {
		return new ComputableStat<Sum, SumResult>(flagName, "Sum") {
			@Override
			public Sum getComputationPlan() {
				// Same confidence handling as makeMean: a boxed level when intervals are shown,
				// otherwise null.
				return new Sum(column.name, showConfidenceInterval ? confidenceLevel : null);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(SumResult result) {
				return floatResultWithInterval(result.value, result.lower, result.upper);
			}

			@Override
			public boolean supportsConfidenceInterval() {
				return true;
			}
		};
	}

	private ComputableStat<CountDistinct, CountDistinct.CountDistinctResult> makeCountDistinct(String flagName) {
		return new ComputableStat<CountDistinct, CountDistinctResult>(flagName, "N distinct") {
			@Override
			public CountDistinct getComputationPlan() {
				return new CountDistinct(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(CountDistinctResult result) {
				// Reported as an integer, like the other counts, whereas min, max and the moments
				// go through floatResult.
				return intResult(result.count);
			}

			@Override
			public String getStatType() {
				return "COUNT_DISTINCT";
			}
		};
	}

	private ComputableStat<Max, Max.MaxResult> makeMax(String flagName) {
		return new ComputableStat<Max, MaxResult>(flagName, "Max") {
			@Override
			public Max getComputationPlan() {
				return new Max(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(MaxResult result) {
				return floatResult(result.value);
			}
		};
	}

	private ComputableStat<Min, Min.MinResult> makeMin(String flagName) {
		return new ComputableStat<Min, MinResult>(flagName, "Min") {
			@Override
			public Min getComputationPlan() {
				return new Min(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(MinResult result) {
				return floatResult(result.value);
			}
		};
	}

	/**
	 * Runs Min and Max together in one MultiComputation and subtracts them. For example, min 2 and
	 * max 9 give a range of 7.
	 */
	private ComputableStat<MultiComputation, MultiComputation.MultiComputationResult> makeRange(String flagName) {
		return new ComputableStat<MultiComputation, MultiComputationResult>(flagName, "Range") {
			@Override
			public MultiComputation getComputationPlan() {
				return new MultiComputation(new Min(column.name), new Max(column.name));
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(MultiComputationResult result) {
				// Result indexes follow the constructor order, Min first and then Max. Swapping
				// them in the plan would make these as(...) casts target the wrong result types.
				double minVal = result.get(0).as(MinResult.class).value;
				double maxVal = result.get(1).as(MaxResult.class).value;
				return floatResult(maxVal - minVal);
			}
		};
	}

	/**
	 * Counts rows in the second group of the plan, or all rows minus that count when nonEmpty is
	 * set. For example, 100 rows with 12 in the second group give nbNonEmpty 88.
	 */
	private ComputableStat<GroupedComputation, GroupedComputationResult> makeCountEmpty(String flagName, final boolean nonEmpty) {
		String label = nonEmpty ? "N non empty" : "N empty";
		return new ComputableStat<GroupedComputation, GroupedComputationResult>(flagName, label) {
			@Override
			public GroupedComputation getComputationPlan() {
				// First group: all rows, second group: rows with an empty value
				return new GroupedComputation(
						new Count(),
						new UnionGrouping(
								SubsetGrouping.all(),
								new SubsetGrouping(AnumFilter.single(column.name, ""))));
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(GroupedComputationResult result) {
				// Index 0 is SubsetGrouping.all() and index 1 is the single-value AnumFilter
				// group, matching the UnionGrouping order.
				long countAll = result.results.get(0).as(Count.CountResult.class).count;
				long count = result.results.get(1).as(Count.CountResult.class).count;
				if (nonEmpty) {
					count = countAll - count;
				}
				return intResult(count);
			}

			@Override
			public String getStatType() {
				return nonEmpty ? "COUNT_NON_EMPTY" : "COUNT_EMPTY";
			}

		};
	}

	private ComputableStat<Computation, AvailableResult> makeCountComplete(String flagName) {
		// The description text includes column.name as read when this factory runs, not when the
		// plan is built.
		return new ComputableStat<Computation, AvailableResult>(flagName, "N finite", "Count of records where " + column.name + " is not missing") {
			@Override
			public Computation getComputationPlan() {
				// Both plan and result extraction are delegated to CountCompleteFragment, so the
				// two must come from the same fragment to stay compatible.
				return CountCompleteFragment.getComputationPlan(column.name);
			}

			@Override
			public ComputedStat buildFromFullyAvailableResult(AvailableResult result) {
				long count = CountCompleteFragment.buildResult(result);
				return intResult(count);
			}

			@Override
			public String getStatType() {
				return "COUNT_FINITE";
			}
		};
	}

	/**
	 * Builds a new SummaryStats on each call and adds stats in the order of these checks. If the
	 * column is neither continuous nor categorical, only the total and distinct counts can appear.
	 * If it reports both, both blocks run.
	 */
	public SummaryStats buildSummaryStats() {
		SummaryStats summaryStats = new SummaryStats();
		
		if (compute.totalCount) {
			summaryStats.addStat(makeTotalCount("totalCount"));
		}
		if (compute.distinctCount) {
			summaryStats.addStat(makeCountDistinct("distinctCount"));
		}
		// Continuous-only stats. Their compute flags are ignored for other columns even when set.
		if (column.isContinuous()) {
			if (compute.completeCount) {
				summaryStats.addStat(makeCountComplete("completeCount"));
			}
			if (compute.zeroCount) {
				summaryStats.addStat(makeZero("zeroCount", false, false));
			}
			if (compute.zeroRatio) {
				summaryStats.addStat(makeZero("zeroRatio", true, false));
			}
			if (compute.nonZeroRatio) {
				summaryStats.addStat(makeZero("nonZeroRatio", true, true));
			}
			if (compute.mean) {
				summaryStats.addStat(makeMean("mean"));
			}
			if (compute.sum) {
				summaryStats.addStat(makeSum("sum"));
			}
			if (compute.median) {
				summaryStats.addStat(makeMedian("median"));
			}
			if (compute.std) {
				summaryStats.addStat(makeStd("std"));
			}
			if (compute.iqr) {
				summaryStats.addStat(makeIQR("iqr"));
			}
			if (compute.variance) {
				summaryStats.addStat(makeVariance("variance"));
			}
			if (compute.skewness) {
				summaryStats.addStat(makeSkewness("skewness"));
			}
			if (compute.kurtosis) {
				summaryStats.addStat(makeKurtosis("kurtosis"));
			}
			if (compute.sem) {
				summaryStats.addStat(makeSem("sem"));
			}
			if (compute.min) {
				summaryStats.addStat(makeMin("min"));
			}
			if (compute.max) {
				summaryStats.addStat(makeMax("max"));
			}
			if (compute.range) {
				summaryStats.addStat(makeRange("range"));
			}
		}
		// Categorical-only stats. They are checked separately from the continuous block, not as an
		// else branch.
		if (column.isCategorical()) {
			if (compute.mode) {
				summaryStats.addStat(makeMode("mode"));
			}
			if (compute.nbEmpty) {
				summaryStats.addStat(makeCountEmpty("nbEmpty", false));
			}
			if (compute.nbNonEmpty) {
				summaryStats.addStat(makeCountEmpty("nbNonEmpty", true));
			}
		}
		
		return summaryStats;

	}

}
