/*
 * Builds a bivariate summary card from a set of statistics chosen by the StatsToCompute flags and
 * by whether X and Y are continuous or categorical. Each chosen statistic is wrapped as a
 * ComputableStat, which supplies a computation plan and turns its raw result into a ComputedStat.
 * compileNoSplitNoFilter adds these stats to one SummaryStats, whose combined MultiComputation
 * becomes the compiled card's plan. When results arrive, the same SummaryStats maps them to the
 * ComputedStat list held by BivariateSummaryStatsCardResult. The confidence level is read when the
 * ANOVA plan is built, not when that stat is created.
 */
package com.daltetra.dip.eda.worksheets.cards.bivariate_header;

import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.bivariate.Covariance;
import com.daltetra.dip.eda.compute.computations.bivariate.KendallTau;
import com.daltetra.dip.eda.compute.computations.bivariate.MutualInformation;
import com.daltetra.dip.eda.compute.computations.bivariate.Pearson;
import com.daltetra.dip.eda.compute.computations.bivariate.Spearman;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.univariate.KsTest2Samp;
import com.daltetra.dip.eda.compute.computations.univariate.MoodTestNSamp;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.compute.filtering.MissingValueFilter;
import com.daltetra.dip.eda.compute.filtering.NotFilter;
import com.daltetra.dip.eda.compute.grouping.AnumGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.worksheets.cards.BivariateCard;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.cards.common.AbstractCompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceInterval;
import com.daltetra.dip.eda.worksheets.cards.common.CardWithConfidenceLevel;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats.ComputableStat;
import com.daltetra.dip.eda.worksheets.cards.common.SummaryStats.ComputedStat;
import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.List;

/**
 * Computes a wide variety of statistics, descriptive and inferential, summarizing the relationship between X and Y.
 */
public class BivariateSummaryStatsCard extends BivariateCard implements CardWithConfidenceLevel, CardWithConfidenceInterval {
	public static final String TYPE = "bivariate_summary";
	/**
	 * Only the one-way ANOVA plan reads this value; it stays 0.0 until setConfidenceLevel is
	 * called.
	 */
	double confidenceLevel;
	boolean showConfidenceInterval;

	/**
	 * Per-statistic switches: a statistic is added only when its flag is true and the X/Y column
	 * types suit it, as checked in compileNoSplitNoFilter.
	 */
	static class StatsToCompute {
				   boolean spearman = true;
				   boolean pearson = true;

				   boolean totalCount = true;
				   boolean covariance = true;
                   boolean kendallTau = true;
				   boolean mutualInformation = true;
				   boolean completeCount = true;

				   /**
				    * The four hypothesis tests default to off, so with default flags none of them
				    * is ever added.
				    */
				   boolean chi2 = false;
				   boolean oneWayAnova = false;
				   boolean nSampleMood = false;
				   boolean kolmogorovSmirnov = false;
	}

	/**
	 * Each card instance gets its own flag set, starting from the defaults above.
	 */
	StatsToCompute compute = new StatsToCompute();
	 
	/**
	 * Creates a ComputableStat for Pearson correlation between X and Y
	 * 
	 * @param flagName name of the StatsToCompute flag toggling the computation of this statistic on and off
	 */
	private ComputableStat<Pearson, Pearson.PearsonResult> makePearson(String flagName) {
		// getComputationPlan reads xColumn and yColumn when it is called, not when this stat is
		// created; the correlation and its p-value become the displayed value.
		return new ComputableStat<Pearson, Pearson.PearsonResult>(flagName,
                "Pearson") {
			public Pearson getComputationPlan() {
		    	return new Pearson(xColumn.name, yColumn.name);
		    }
			public ComputedStat buildFromFullyAvailableResult(Pearson.PearsonResult result) {
				return floatResultWithPValue(result.correlation, result.pvalue);
			}
		};
	}

    /**
     * Same shape as makePearson but built on KendallTau; it is only added when both columns are
     * continuous.
     */
    private ComputableStat<KendallTau, KendallTau.KendallTauResult> makeKendallTau(String flagName) {
        return new ComputableStat<KendallTau, KendallTau.KendallTauResult>(flagName,
                "Kendall tau") {
            public KendallTau getComputationPlan() {
                return new KendallTau(xColumn.name, yColumn.name);
            }
            public ComputedStat buildFromFullyAvailableResult(KendallTau.KendallTauResult result) {
                return floatResultWithPValue(result.correlation, result.pvalue);
            }
        };
    }


    /**
     * Same shape as makePearson but built on Spearman, which ranks the values before correlating
     * them.
     */
    private ComputableStat<Spearman, Spearman.SpearmanResult> makeSpearman(String flagName) {
		return new ComputableStat<Spearman, Spearman.SpearmanResult>(flagName,
                "Spearman") {
			public Spearman getComputationPlan() {
		    	return new Spearman(xColumn.name, yColumn.name);
		    }
			public ComputedStat buildFromFullyAvailableResult(Spearman.SpearmanResult result) {
				return floatResultWithPValue(result.correlation, result.pvalue);
			}
		};
	}


    /**
     * Reports the covariance value alone, with no p-value, unlike the three correlation stats.
     */
    private ComputableStat<Covariance, Covariance.CovarianceResult> makeCovariance(String flagName) {
        return new ComputableStat<Covariance, Covariance.CovarianceResult>(flagName,
                "Covariance") {
            public Covariance getComputationPlan() {
                return new Covariance(xColumn.name, yColumn.name);
            }
            public ComputedStat buildFromFullyAvailableResult(Covariance.CovarianceResult result) {
                return floatResult(result.value);
            }
        };
    }

    /**
     * Counts records that have a value in every continuous column among X and Y; categorical
     * columns add no filter, so their missing values still count. The label comes from the same
     * continuity checks the filter uses: X continuous and Y categorical gives "Count of records
     * where X is not missing" and a filter of All AND NOT missing(X).
     */
    private ComputableStat<GroupedComputation, GroupedComputation.GroupedComputationResult> makeCountComplete(String flagName) {
        String fullLabel;
        if (xColumn.isContinuous() && yColumn.isContinuous()) {
            fullLabel = "Count of records where both " + xColumn.name + " and " + yColumn.name + " are not missing";
        } else if (xColumn.isContinuous()) {
            fullLabel = "Count of records where " + xColumn.name + " is not missing";
        } else if (yColumn.isContinuous()) {
            fullLabel = "Count of records where " + yColumn.name + " is not missing";
        } else {
            fullLabel = "Count of records";
        }
        return new ComputableStat<GroupedComputation, GroupedComputation.GroupedComputationResult>(flagName,
                // short label  (full label)
                "N finite", fullLabel) {
            public GroupedComputation getComputationPlan() {
                // Starts from a filter that matches all rows and narrows it once for each
                // continuous column; with two categorical columns it stays AllFilter.
                Filter filter = new AllFilter();
                if (xColumn.isContinuous()) {
                    filter = filter.and(new NotFilter(new MissingValueFilter(xColumn.name)));
                }
                if (yColumn.isContinuous()) {
                    filter = filter.and(new NotFilter(new MissingValueFilter(yColumn.name)));
                }
                return new GroupedComputation(new Count(), new SubsetGrouping(filter));
            }
            public ComputedStat buildFromFullyAvailableResult(GroupedComputation.GroupedComputationResult result) {
                // The single SubsetGrouping yields exactly one group, so its count is the first
                // and only entry in results.
                long count = result.results.get(0).as(Count.CountResult.class).count;
                return intResult(count);
            }
        };
    }


    /**
     * Reports the value without a p-value and is only added when both columns are categorical.
     */
    private ComputableStat<MutualInformation, MutualInformation.MutualInformationResult> makeMutualInformation(String flagName) {
        return new ComputableStat<MutualInformation, MutualInformation.MutualInformationResult>(flagName,
                // short label (full label)
                "NMI", "Normalized Mutual Information") {
			public MutualInformation getComputationPlan() {
		    	return new MutualInformation(xColumn.name, yColumn.name);
		    }
			public ComputedStat buildFromFullyAvailableResult(MutualInformation.MutualInformationResult result) {
				return floatResult(result.value);
			}
		};
	}

	/**
	 * Counts every record with no missing-value filter, unlike the completeCount stat.
	 */
	private ComputableStat<Count, Count.CountResult> makeTotalCount(String flagName) {
		return new ComputableStat<Count, Count.CountResult>(flagName,
                "N values") {

			public Count getComputationPlan() {
		    	return new Count();
		    }
			public ComputedStat buildFromFullyAvailableResult(Count.CountResult result) {
				return intResult(result.count);
			}
		};
	}

    private ComputableStat<Chi2IndTest, Chi2IndTest.Chi2IndTestResult> makeChi2(String flagName) {
        return new ComputableStat<Chi2IndTest, Chi2IndTest.Chi2IndTestResult>(flagName,
                "Chi-square", "Chi-square independence test") {
            public Chi2IndTest getComputationPlan() {
                // Both columns get the same AnumGrouping settings, and the test receives the two
                // groupings; the test statistic and p-value are reported.
                Grouping xGrouping = new AnumGrouping(xColumn.name, null, false);
                Grouping yGrouping = new AnumGrouping(yColumn.name, null, false);
                return new Chi2IndTest(xGrouping, yGrouping);
            }
            public ComputedStat buildFromFullyAvailableResult(Chi2IndTest.Chi2IndTestResult result) {
                return floatResultWithPValue(result.statistic, result.pvalue);
            }
        };
    }


    /**
     * Chooses which column is numeric: if X is categorical and Y continuous, the roles swap;
     * otherwise X is numeric. Because this stat is only added for a continuous/categorical pair,
     * the else branch means X is continuous and Y categorical. The label is built once here from
     * that choice.
     */
    private ComputableStat<OneWayAnova, OneWayAnova.OneWayAnovaResult> makeOneWayAnova(String flagName) {
        Variable numericalColumn;
        Variable categoricalColumn;
        if (xColumn.isCategorical() && yColumn.isContinuous()) {
            numericalColumn = yColumn;
            categoricalColumn = xColumn;
        } else {
            numericalColumn = xColumn;
            categoricalColumn = yColumn;
        }
        String fullLabel = String.format("Compare mean of %s for each %s", numericalColumn.name, categoricalColumn.name);
        return new ComputableStat<OneWayAnova, OneWayAnova.OneWayAnovaResult>(flagName,
                "One-way ANOVA", fullLabel) {
            public OneWayAnova getComputationPlan() {
                // Same grouping call as the Kolmogorov-Smirnov stat, but with 10 in place of 2;
                // confidenceLevel is read from the card at plan time.
                AnumGrouping xGrouping = new AnumGrouping(categoricalColumn.name, 10, false);
                return new OneWayAnova(numericalColumn.name, xGrouping, confidenceLevel);
            }
            public ComputedStat buildFromFullyAvailableResult(OneWayAnova.OneWayAnovaResult result) {
                return floatResultWithPValue(result.statistic, result.pvalue);
            }
        };
    }


    /**
     * Uses the same column choice and grouping as makeOneWayAnova but runs Mood's median test,
     * which takes no confidence level.
     */
    private ComputableStat<MoodTestNSamp, MoodTestNSamp.MoodTestNSampResult> makeNSampleMood(String flagName) {
        Variable numericalColumn;
        Variable categoricalColumn;
        if (xColumn.isCategorical() && yColumn.isContinuous()) {
            numericalColumn = yColumn;
            categoricalColumn = xColumn;
        } else {
            numericalColumn = xColumn;
            categoricalColumn = yColumn;
        }
        String fullLabel = String.format("Compare median of %s for each %s", numericalColumn.name, categoricalColumn.name);
        return new ComputableStat<MoodTestNSamp, MoodTestNSamp.MoodTestNSampResult>(flagName,
                "N-sample Mood", fullLabel) {
            public MoodTestNSamp getComputationPlan() {
                Grouping xGrouping = new AnumGrouping(categoricalColumn.name, 10, false);
                return new MoodTestNSamp(numericalColumn.name, xGrouping);
            }
            public ComputedStat buildFromFullyAvailableResult(MoodTestNSamp.MoodTestNSampResult result) {
                return floatResultWithPValue(result.statistic, result.pvalue);
            }
        };
    }


    /**
     * Uses the same column choice, but groups the categorical column with 2 in place of 10,
     * matching the label's "two most common values", because a two-sample test compares exactly
     * two groups.
     */
    private ComputableStat<KsTest2Samp, KsTest2Samp.KsTest2SampResult> makeKolmogorovSmirnov(String flagName) {
        Variable numericalColumn;
        Variable categoricalColumn;
        if (xColumn.isCategorical() && yColumn.isContinuous()) {
            numericalColumn = yColumn;
            categoricalColumn = xColumn;
        } else {
            numericalColumn = xColumn;
            categoricalColumn = yColumn;
        }
        String fullLabel = String.format("Compare distribution of %s for the two most common values from %s", numericalColumn.name, categoricalColumn.name);
        return new ComputableStat<KsTest2Samp, KsTest2Samp.KsTest2SampResult>(flagName,
                "Kolmogorov-Smirnov", fullLabel) {
            public KsTest2Samp getComputationPlan() {
                Grouping xGrouping = new AnumGrouping(categoricalColumn.name, 2, false);
                return new KsTest2Samp(numericalColumn.name, xGrouping);
            }
            public ComputedStat buildFromFullyAvailableResult(KsTest2Samp.KsTest2SampResult result) {
                return floatResultWithPValue(result.statistic, result.pvalue);
            }
        };
    }


    /**
     * Adds stats in a fixed order, each one guarded by its flag and by the column types. With
     * default flags, two continuous columns give Spearman, Pearson, N values, Covariance, Kendall
     * tau and N finite. Two categorical columns give N values, NMI and N finite. A mixed pair
     * gives only N values and N finite, because the mixed-pair tests are off by default.
     */
    protected CompiledCard compileNoSplitNoFilter() {
		SummaryStats summaryStats = new SummaryStats();

        boolean bothContinuous = xColumn.isContinuous() && yColumn.isContinuous();
        boolean bothCategorical = xColumn.isCategorical() && yColumn.isCategorical();
        // This is true for either ordering of the two types; the makers below work out for
        // themselves which side is numeric.
        boolean continuousCategoricalPair = (xColumn.isContinuous() && yColumn.isCategorical()) || (xColumn.isCategorical() && yColumn.isContinuous());

        if (compute.spearman && bothContinuous) summaryStats.addStat(makeSpearman("spearman"));
		if (compute.pearson && bothContinuous) summaryStats.addStat(makePearson("pearson"));
		// The two counts are not tied to any column type and are added whenever their flags allow.
		if (compute.totalCount) summaryStats.addStat(makeTotalCount("totalCount"));
		if (compute.covariance && bothContinuous) summaryStats.addStat(makeCovariance("covariance"));
        if (compute.kendallTau && bothContinuous) summaryStats.addStat(makeKendallTau("kendallTau"));

		if (compute.mutualInformation && bothCategorical) summaryStats.addStat(makeMutualInformation("mutualInformation"));
		if (compute.completeCount) summaryStats.addStat(makeCountComplete("completeCount"));
        if (compute.chi2 && bothCategorical) summaryStats.addStat(makeChi2("chi2"));
        if (compute.nSampleMood && continuousCategoricalPair) summaryStats.addStat(makeNSampleMood("nSampleMood"));
        if (compute.oneWayAnova && continuousCategoricalPair) summaryStats.addStat(makeOneWayAnova("oneWayAnova"));
        if (compute.kolmogorovSmirnov && continuousCategoricalPair) summaryStats.addStat(makeKolmogorovSmirnov("kolmogorovSmirnov"));

		// The compiled card captures summaryStats, so the same stat set both builds the plan and
		// decodes its result.
		return new AbstractCompiledCard<MultiComputation, MultiComputation.MultiComputationResult>() {			
			public MultiComputation getComputationPlan() {
				return summaryStats.getComputationPlan();
			}
			
			@Override
			protected CardResult buildFromAvailableResult(MultiComputation.MultiComputationResult result, ComputationResultDataStreamer dataStreamer) {
				return new BivariateSummaryStatsCardResult(summaryStats.getComputedStats(result));
			}
		};
	}
	
	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}
	
	public void setShowConfidenceInterval(boolean showConfidenceInterval) {
		this.showConfidenceInterval = showConfidenceInterval;
	}


	/**
	 * Carries the list returned by SummaryStats.getComputedStats as the card's output.
	 */
	public static class BivariateSummaryStatsCardResult extends CardResult {
		public List<ComputedStat> stats;
		
		public BivariateSummaryStatsCardResult(List<ComputedStat> stats) {
			this.stats = stats;
		}
		
		/**
		 * The no-arg constructor leaves stats null.
		 */
		private BivariateSummaryStatsCardResult() {}
	}

}
