/*
 * Root type for every computation request that the engine can be asked to run. The PolyJSON
 * annotation pairs each concrete computation class with a short type string, grouped as
 * univariate, multivariate, bivariate, time series, and the dummy, multi, grouped and resampled
 * kinds. The checked downcast `as` and its three shortcuts let callers reach a concrete subtype,
 * and the `is` flags let them test for one without throwing. Three nested abstract bases carry the
 * column selection for kinds that read one column, two columns or a list of columns.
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
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

@UIModel
@PyModel
@PolyJSON({ 
    // Each entry pairs one class with one string. ComputationResult uses the same strings for the
    // matching result classes, so adding a computation kind means adding an entry with the same
    // string in both lists. A string picks out a single class only while the strings here stay
    // distinct.
    @Mapping(value = DummyComputation.class, type = "dummy"),
    
    @Mapping(value = MultiComputation.class, type = "multi"),
    @Mapping(value = GroupedComputation.class, type = "grouped"),
    @Mapping(value = ResampledComputation.class, type = "resampled"),

    // Univariate
    @Mapping(value = Count.class, type = "count"),
    @Mapping(value = CountDistinct.class, type = "count_distinct"),
    @Mapping(value = Mean.class, type = "mean"),
    @Mapping(value = Sum.class, type = "sum"),
    @Mapping(value = StdDev.class, type = "std_dev"),
    @Mapping(value = Variance.class, type = "variance"),
    @Mapping(value = Skewness.class, type = "skewness"),
    @Mapping(value = Kurtosis.class, type = "kurtosis"),
    @Mapping(value = Sem.class, type = "sem"),
    @Mapping(value = TTest1Samp.class, type = "ttest_1samp"),
    @Mapping(value = ZTest1Samp.class, type = "ztest_1samp"),
    @Mapping(value = Quantiles.class, type = "quantiles"),
    @Mapping(value = FitDistribution.class, type = "fit_distribution"),
    @Mapping(value = TestDistribution.class, type = "test_distribution"),
    @Mapping(value = Min.class, type = "min"),
    @Mapping(value = Max.class, type = "max"),
    @Mapping(value = KsTest2Samp.class, type = "ks_test_2samp"),
    @Mapping(value = EmpiricalCDF.class, type = "empirical_cdf"),
    @Mapping(value = OneWayAnova.class, type = "one_way_anova"),
    @Mapping(value = PairwiseTTest.class, type = "pairwise_ttest"),
    @Mapping(value = PairwiseMoodTest.class, type = "pairwise_mood_test"),
    @Mapping(value = PairwiseLeveneTest.class, type = "pairwise_levene_test"),
    @Mapping(value = Shapiro.class, type = "shapiro"),
    @Mapping(value = MoodTestNSamp.class, type = "mood_test_nsamp"),
    @Mapping(value = LeveneTestNSamp.class, type = "levene_test_nsamp"),
    @Mapping(value = SignTest1Samp.class, type = "sign_test_1samp"),
    @Mapping(value = Entropy.class, type = "entropy"),
    @Mapping(value = MinTime.class, type = "min_time"),
    @Mapping(value = MaxTime.class, type = "max_time"),
    @Mapping(value = MatchTimeStep.class, type = "match_time_step"),
    @Mapping(value = GuessTimeStep.class, type = "guess_time_step"),
    
    // Multivariate
    @Mapping(value = FetchValues.class, type = "fetch_values"),
    @Mapping(value = FetchCSV.class, type = "fetch_csv"),
    @Mapping(value = PCA.class, type = "pca"),
    
    // Bivariates
    @Mapping(value = Pearson.class, type = "pearson"),
    @Mapping(value = Spearman.class, type = "spearman"),
    @Mapping(value = MutualInformation.class, type = "mutual_information"),
    @Mapping(value = Covariance.class, type = "covariance"),
    @Mapping(value = FitCurve.class, type = "fit_curve"),
    @Mapping(value = KendallTau.class, type = "kendall_tau"),
    @Mapping(value = Chi2IndTest.class, type = "chi2_ind_test"),
    @Mapping(value = Fit2DDistribution.class, type = "fit_2d_distribution"),
    
    // Time series
    @Mapping(value = UnitRootTestADF.class, type = "unit_root_adf"),
    @Mapping(value = UnitRootTestZA.class, type = "unit_root_za"),
    @Mapping(value = UnitRootTestKPSS.class, type = "unit_root_kpss"),
    @Mapping(value = DurbinWatson.class, type = "durbin_watson"),
    @Mapping(value = MannKendallTest.class, type = "mann_kendall"),
    @Mapping(value = STLDecomposition.class, type = "stl_decomposition"),
    @Mapping(value = ACF.class, type = "acf"),
    @Mapping(value = PACF.class, type = "pacf")
})
public abstract class Computation extends ImmutableValueObject {

    // Checked downcast that returns this object typed as clazz when it is an instance of clazz or
    // of any subclass of it. Otherwise it throws a RuntimeException naming both classes, so a
    // wrong guess fails at once rather than at a later use. For example, asMulti() on an object
    // that is not a MultiComputation throws "Expected ...MultiComputation but was " followed by
    // the object's own class name.
    @SuppressWarnings("unchecked")
    public <T extends Computation> T as(Class<T> clazz) {
        if (clazz.isInstance(this)) {
            // The isInstance test just above guarantees that this cast succeeds; the unchecked
            // warning it suppresses comes from the generic return type.
            return (T) clazz.cast(this);
        } else {
            throw new RuntimeException("Expected " + clazz.getName() + " but was " + this.getClass().getName());
        }
    }

    // This is false at this level, and a subclass can override it. asMulti does not consult the
    // flag: it succeeds exactly when the object is a MultiComputation, so the flag and the cast
    // agree only if MultiComputation overrides this to return true.
    public boolean isMulti() { return false; }
    // Throws instead of returning null when the object is not a MultiComputation; call isMulti
    // first when either case is possible.
    public MultiComputation asMulti() {
        return as(MultiComputation.class);
    }

    // This is false here, and asGrouped does not consult it; the cast alone decides, by the
    // object's class.
    public boolean isGrouped() { return false; }
    public GroupedComputation asGrouped() {
        return as(GroupedComputation.class);
    }

    // This is false here, and asResampled does not consult it; the cast alone decides, by the
    // object's class.
    public boolean isResampled() { return false; }
    public ResampledComputation asResampled() {
        return as(ResampledComputation.class);
    }
    
    // Base for kinds that work on a single column, whose name is held in column.
    public static abstract class UnivariateComputation extends Computation {
        public String column;
    }
    
    // Base for kinds that relate two columns, whose names are held in xColumn and yColumn.
    public static abstract class BivariateComputation extends Computation {
        public String xColumn;
        public String yColumn;
    }
    
    // Base for kinds that take any number of columns, listed by name in columns.
    public static abstract class MultivariateComputation extends Computation {
        public List<String> columns;
    }


}
