/*
 * Root of every computation outcome, pairing a not-computed status, a failed status, and one
 * result class per computation kind. PolyJSON tags each result class with the same type string its
 * computation uses. Each subclass answers three flags about itself and names its first failed and
 * first not-computed result, or null when there is none. The isFullyAvailable, isAtLeastPartially
 * and getFirstUnavailableResult queries are built only from those two lookups. Counts of computed,
 * not-computed and failed computations come from getComputationCountsImpl and are cached on first
 * use. Data stream ids and a memory estimate have defaults that subclasses can override.
 */
package com.daltetra.dip.eda.compute.computations;

import com.daltetra.dip.eda.compute.computations.bivariate.Chi2IndTest;
import com.daltetra.dip.eda.compute.computations.bivariate.Covariance;
import com.daltetra.dip.eda.compute.computations.bivariate.Fit2DDistribution;
import com.daltetra.dip.eda.compute.computations.bivariate.FitCurve;
import com.daltetra.dip.eda.compute.computations.bivariate.KendallTau;
import com.daltetra.dip.eda.compute.computations.bivariate.MutualInformation;
import com.daltetra.dip.eda.compute.computations.bivariate.Pearson;
import com.daltetra.dip.eda.compute.computations.bivariate.Spearman;
import com.daltetra.dip.eda.compute.computations.common.Count;
import com.daltetra.dip.eda.compute.computations.common.DummyComputation;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.ResampledComputation;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchCSV;
import com.daltetra.dip.eda.compute.computations.multivariate.FetchValues;
import com.daltetra.dip.eda.compute.computations.multivariate.PCA;
import com.daltetra.dip.eda.compute.computations.timeseries.ACF;
import com.daltetra.dip.eda.compute.computations.timeseries.DurbinWatson;
import com.daltetra.dip.eda.compute.computations.timeseries.MannKendallTest;
import com.daltetra.dip.eda.compute.computations.timeseries.PACF;
import com.daltetra.dip.eda.compute.computations.timeseries.STLDecomposition;
import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTestADF;
import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTestKPSS;
import com.daltetra.dip.eda.compute.computations.timeseries.UnitRootTestZA;
import com.daltetra.dip.eda.compute.computations.univariate.CountDistinct;
import com.daltetra.dip.eda.compute.computations.univariate.EmpiricalCDF;
import com.daltetra.dip.eda.compute.computations.univariate.Entropy;
import com.daltetra.dip.eda.compute.computations.univariate.FitDistribution;
import com.daltetra.dip.eda.compute.computations.univariate.GuessTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.KsTest2Samp;
import com.daltetra.dip.eda.compute.computations.univariate.Kurtosis;
import com.daltetra.dip.eda.compute.computations.univariate.LeveneTestNSamp;
import com.daltetra.dip.eda.compute.computations.univariate.MatchTimeStep;
import com.daltetra.dip.eda.compute.computations.univariate.Max;
import com.daltetra.dip.eda.compute.computations.univariate.MaxTime;
import com.daltetra.dip.eda.compute.computations.univariate.Mean;
import com.daltetra.dip.eda.compute.computations.univariate.Min;
import com.daltetra.dip.eda.compute.computations.univariate.MinTime;
import com.daltetra.dip.eda.compute.computations.univariate.MoodTestNSamp;
import com.daltetra.dip.eda.compute.computations.univariate.OneWayAnova;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseLeveneTest;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseMoodTest;
import com.daltetra.dip.eda.compute.computations.univariate.PairwiseTTest;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles;
import com.daltetra.dip.eda.compute.computations.univariate.Sem;
import com.daltetra.dip.eda.compute.computations.univariate.Shapiro;
import com.daltetra.dip.eda.compute.computations.univariate.SignTest1Samp;
import com.daltetra.dip.eda.compute.computations.univariate.Skewness;
import com.daltetra.dip.eda.compute.computations.univariate.StdDev;
import com.daltetra.dip.eda.compute.computations.univariate.Sum;
import com.daltetra.dip.eda.compute.computations.univariate.TTest1Samp;
import com.daltetra.dip.eda.compute.computations.univariate.TestDistribution;
import com.daltetra.dip.eda.compute.computations.univariate.Variance;
import com.daltetra.dip.eda.compute.computations.univariate.ZTest1Samp;
import com.daltetra.dip.eda.compute.engine.ComputationResultDataStreamer;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@UIModel
@PyModel
@PolyJSON({
    // The two status types come first, then the result classes. Each string equals the one its
    // computation class uses in Computation, so a new computation kind needs an entry with the
    // same string in both lists.
    @Mapping(value = NotComputedResult.class, type = "not_computed"),
    @Mapping(value = FailedResult.class, type = "failed"),
    
    @Mapping(value = DummyComputation.DummyComputationResult.class, type = "dummy"),
    
    @Mapping(value = MultiComputation.MultiComputationResult.class, type = "multi"),
    @Mapping(value = GroupedComputation.GroupedComputationResult.class, type = "grouped"),
    @Mapping(value = ResampledComputation.ResampledComputationResult.class, type = "resampled"),

    // Univariate
    @Mapping(value = Count.CountResult.class, type = "count"),
    @Mapping(value = CountDistinct.CountDistinctResult.class, type = "count_distinct"),
    @Mapping(value = Mean.MeanResult.class, type = "mean"),
    @Mapping(value = Sum.SumResult.class, type = "sum"),
    @Mapping(value = StdDev.StdDevResult.class, type = "std_dev"),
    @Mapping(value = Variance.VarianceResult.class, type = "variance"),
    @Mapping(value = Skewness.SkewnessResult.class, type = "skewness"),
    @Mapping(value = Kurtosis.KurtosisResult.class, type = "kurtosis"),
    @Mapping(value = Sem.SemResult.class, type = "sem"),
    @Mapping(value = TTest1Samp.TTest1SampResult.class, type = "ttest_1samp"),
    @Mapping(value = ZTest1Samp.ZTest1SampResult.class, type = "ztest_1samp"),
    @Mapping(value = Quantiles.QuantilesResult.class, type = "quantiles"),
    @Mapping(value = FitDistribution.FitDistributionResult.class, type = "fit_distribution"),
    @Mapping(value = TestDistribution.TestDistributionResult.class, type = "test_distribution"),
    @Mapping(value = Min.MinResult.class, type = "min"),
    @Mapping(value = Max.MaxResult.class, type = "max"),
    @Mapping(value = KsTest2Samp.KsTest2SampResult.class, type = "ks_test_2samp"),
    @Mapping(value = EmpiricalCDF.EmpiricalCDFResult.class, type = "empirical_cdf"),
    @Mapping(value = OneWayAnova.OneWayAnovaResult.class, type = "one_way_anova"),
    @Mapping(value = PairwiseTTest.PairwiseTTestResult.class, type = "pairwise_ttest"),
    @Mapping(value = PairwiseMoodTest.PairwiseMoodTestResult.class, type = "pairwise_mood_test"),
    @Mapping(value = PairwiseLeveneTest.PairwiseLeveneTestResult.class, type = "pairwise_levene_test"),
    @Mapping(value = Shapiro.ShapiroResult.class, type = "shapiro"),
    @Mapping(value = MoodTestNSamp.MoodTestNSampResult.class, type = "mood_test_nsamp"),
    @Mapping(value = LeveneTestNSamp.LeveneTestNSampResult.class, type = "levene_test_nsamp"),
    @Mapping(value = SignTest1Samp.SignTest1SampResult.class, type = "sign_test_1samp"),
    @Mapping(value = Entropy.EntropyResult.class, type = "entropy"),
    @Mapping(value = MinTime.MinTimeResult.class, type = "min_time"),
    @Mapping(value = MaxTime.MaxTimeResult.class, type = "max_time"),
    @Mapping(value = MatchTimeStep.MatchTimeStepResult.class, type = "match_time_step"),
    @Mapping(value = GuessTimeStep.GuessTimeStepResult.class, type = "guess_time_step"),
    
    // Multivariate
    @Mapping(value = FetchValues.FetchValuesResult.class, type = "fetch_values"),
    @Mapping(value = FetchCSV.FetchCSVResult.class, type = "fetch_csv"),
    @Mapping(value = PCA.PCAResult.class, type = "pca"),
    
    // Bivariate
    @Mapping(value = Pearson.PearsonResult.class, type = "pearson"),
    @Mapping(value = Spearman.SpearmanResult.class, type = "spearman"),
    @Mapping(value = MutualInformation.MutualInformationResult.class, type = "mutual_information"),
    @Mapping(value = Covariance.CovarianceResult.class, type = "covariance"),
    @Mapping(value = FitCurve.FitCurveResult.class, type = "fit_curve"),
    @Mapping(value = KendallTau.KendallTauResult.class, type = "kendall_tau"),
    @Mapping(value = Chi2IndTest.Chi2IndTestResult.class, type = "chi2_ind_test"),
    @Mapping(value = Fit2DDistribution.Fit2DDistributionResult.class, type = "fit_2d_distribution"),
    
    // Time series
    @Mapping(value = UnitRootTestADF.UnitRootTestADFResult.class, type = "unit_root_adf"),
    @Mapping(value = UnitRootTestZA.UnitRootTestZAResult.class, type = "unit_root_za"),
    @Mapping(value = UnitRootTestKPSS.UnitRootTestKPSSResult.class, type = "unit_root_kpss"),
    @Mapping(value = DurbinWatson.DurbinWatsonResult.class, type = "durbin_watson"),
    @Mapping(value = MannKendallTest.MannKendallTestResult.class, type = "mann_kendall"),
    @Mapping(value = STLDecomposition.STLDecompositionResult.class, type = "stl_decomposition"),
    @Mapping(value = ACF.ACFResult.class, type = "acf"),
    @Mapping(value = PACF.PACFResult.class, type = "pacf")
})
public abstract class ComputationResult extends ImmutableValueObject {
    
    // This is the estimate returned by getEstimatedMemoryUsageBytes for any subclass that does not
    // override it.
    public static final int DEFAULT_MEMORY_USAGE_BYTES = 32;
    
    // Checked downcast that returns this object as clazz when it is an instance of clazz or of any
    // subclass of it. Otherwise it throws a RuntimeException naming the expected class and the
    // actual class; it never returns null.
    @SuppressWarnings("unchecked")
    public <T extends ComputationResult> T as(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            return (T) clazz.cast(this);
        } else {
            throw new RuntimeException("Expected " + clazz.getName() + " but was " + this.getClass().getName());
        }
    }
    
    // This succeeds exactly when the object is an AvailableResult subclass; isAvailable is not
    // consulted.
    public AvailableResult asAvailable() {
        return as(AvailableResult.class);
    }
    
    public MultiComputation.MultiComputationResult asMulti() {
        return as(MultiComputation.MultiComputationResult.class);
    }
    
    public GroupedComputation.GroupedComputationResult asGrouped() {
        return as(GroupedComputation.GroupedComputationResult.class);
    }
    
    public ResampledComputation.ResampledComputationResult asResampled() {
        return as(ResampledComputation.ResampledComputationResult.class);
    }
    
    public FailedResult asFailed() {
        return as(FailedResult.class);
    }
    
    // NotComputedResult and FailedResult are both returned as UnavailableResult by
    // getFirstUnavailableResult, so this cast accepts either of them.
    public UnavailableResult asUnavailable() {
        return as(UnavailableResult.class);
    }
    
    // These three flags describe this object itself. The derived checks below use only
    // getFirstFailedResult and getFirstNotComputedResult, so overriding those two lookups changes
    // the derived checks, and these flags do not.
    public abstract boolean isAvailable();

    public abstract boolean isFailed();

    public abstract boolean isNotComputed();

    // This is true only when neither a not-computed nor a failed result is found. For an
    // AvailableResult both lookups return null, so it is true.
    public boolean isFullyAvailable() {
        return getFirstUnavailableResult() == null;
    }

    // This is true as soon as getFirstFailedResult finds anything, even when other results around
    // it are available.
    public boolean isAtLeastPartiallyFailed() {
        return getFirstFailedResult() != null;
    }
    
    // This is true as soon as getFirstNotComputedResult finds anything, even when other results
    // around it are available.
    public boolean isAtLeastPartiallyNotComputed() {
        return getFirstNotComputedResult() != null;
    }
    
    // A not-computed result takes precedence: when both kinds exist, the not-computed one is
    // returned and the failed one is not looked for. It returns null only when both lookups return
    // null.
    public UnavailableResult getFirstUnavailableResult() {
        NotComputedResult r = getFirstNotComputedResult();
        if (r != null) {
            return r;
        }
        return getFirstFailedResult();
    }

    // Null means no failed result was found. AvailableResult always returns null here.
    public abstract FailedResult getFirstFailedResult();

    // Null means no not-computed result was found. AvailableResult always returns null here.
    public abstract NotComputedResult getFirstNotComputedResult();

    // AvailableResult returns its own warnings here, or an empty list when it has none.
    public abstract List<String> collectWarnings();

    // AvailableResult always returns an empty collection here.
    public abstract Collection<String> collectErrors();

    // Three tallies that describe a result: successful computations, not-computed ones and failed
    // ones. AvailableResult contributes (1, 0, 0).
    public static class ComputationCounts extends ImmutableValueObject {
        public int computationsCount;
        public int notComputedCount;
        public int failedComputationsCount;

        public ComputationCounts(int computationsCount, int notComputedCount, int failedComputationsCount) {
            this.computationsCount = computationsCount;
            this.notComputedCount = notComputedCount;
            this.failedComputationsCount = failedComputationsCount;
        }

        /**
         * Returns a new object holding the field-by-field sum and leaves both operands unchanged.
         * For example, (1, 0, 0).add((0, 1, 2)) gives (1, 1, 2). Plain int addition wraps silently
         * if a total passes Integer.MAX_VALUE.
         */
        public ComputationCounts add(ComputationCounts o) {
            return new ComputationCounts(
                    computationsCount + o.computationsCount,
                    notComputedCount + o.notComputedCount,
                    failedComputationsCount + o.failedComputationsCount
            );
        }
    }
    
    // This is final, so subclasses change the answer only through getDataStreamIds. With the
    // default empty list it returns false.
    public final boolean includesDataStreams() {
        return getDataStreamIds().size() > 0;
    }
    
    // The default is no data streams. A subclass that carries streamed data overrides this to list
    // their ids.
    public List<ComputationResultDataStreamer.DataStreamId> getDataStreamIds() {
        return Collections.emptyList();
    }

    // This is a cache that getComputationCounts fills on its first call; null means it has not
    // been computed yet. Being transient, it is left out of Java serialization and is rebuilt
    // after deserialization when first requested.
    public transient ComputationCounts computationCounts;

    // This computes the counts once through getComputationCountsImpl and reuses them afterward.
    // The method is unsynchronized, so concurrent first calls may each call
    // getComputationCountsImpl. If the implementation returns null, the counts are recomputed on
    // every call.
    public final ComputationCounts getComputationCounts() {
        if (null == computationCounts) {
            computationCounts = getComputationCountsImpl();
        }
        return computationCounts;
    }
    
    // Subclasses supply their counts here, and getComputationCounts is the caller that caches
    // them. AvailableResult returns (1, 0, 0).
    protected abstract ComputationCounts getComputationCountsImpl();
    
    // The default is the 32-byte constant DEFAULT_MEMORY_USAGE_BYTES, whatever data the result
    // actually holds. Subclasses with larger contents can override it.
    public int getEstimatedMemoryUsageBytes() {
        return DEFAULT_MEMORY_USAGE_BYTES;
    }
}
