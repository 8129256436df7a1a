/*
 * Base type for every card's computed result, mapped to type strings for polymorphic JSON in the
 * same way as Card. It adds two extra kinds: "unavailable" for results that could not be produced
 * and "groups" for the grouped wrapper result. Each result can carry warnings and three
 * computation counters that stay at the sentinel -1 until assigned, and countsComputed tests only
 * the total count. UnavailableCardResult carries a reason, an optional message and an optional
 * error code in place of data.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.EdaErrorCodes;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateBoxPlotCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateSummaryStatsCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.MosaicPlotCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.ScatterPlotCard;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.eda.worksheets.cards.common.GroupedCompiledCardWrapper;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.CategoricalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.NumericalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.QuantilesTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsCard;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
        // The unavailable and grouped results use type strings with no matching Card entry; every
        // other entry pairs a card's result class with that card's type string.
        @Mapping(value = CardResult.UnavailableCardResult.class, type = CardResult.UnavailableCardResult.TYPE),
        @Mapping(value = GroupedCompiledCardWrapper.GroupedCardResult.class, type = "groups"),
        @Mapping(value = WorksheetRootCard.WorksheetRootCardResult.class, type = "worksheet_root"),
        @Mapping(value = ColumnCard.ColumnCardResult.class, type = "column_card"),
        @Mapping(value = PlaygroundCard.PlaygroundCardResult.class, type = "playground"),
        @Mapping(value = UnivariateHeaderCard.UnivariateHeaderCardResult.class, type = "univariate_header"),
        @Mapping(value = CategoricalHistogramCard.CategoricalHistogramCardResult.class, type = "categorical_histogram"),
        @Mapping(value = UnivariateFrequencyTableCard.UnivariateFrequencyTableCardResult.class, type = "univariate_frequency_table"),
        @Mapping(value = NumericalHistogramCard.NumericalHistogramCardResult.class, type = "numerical_histogram"),
        @Mapping(value = UnivariateSummaryStatsCard.UnivariateSummaryStatsCardResult.class, type = "univariate_summary"),
        @Mapping(value = QuantilesTableCard.QuantilesTableCardResult.class, type = "quantile_table"),
        @Mapping(value = TZTest1SampCard.TZTest1SampCardResult.class, type = "ttest_ztest_1samp"),
        @Mapping(value = FitDistributionCard.FitDistributionCardResult.class, type = "fit_distribution"),
        @Mapping(value = SignTest1SampCard.SignTest1SampCardResult.class, type = "sign_test_1samp"),
        @Mapping(value = ShapiroNormalityTestCard.ShapiroNormalityTestCardResult.class, type = "shapiro"),
        @Mapping(value = CDFPlotCard.CDFPlotCardResult.class, type = "cdf_plot"),
        @Mapping(value = BivariateHeaderCard.BivariateHeaderCardResult.class, type = "bivariate_header"),
        @Mapping(value = BivariateFrequencyTableCard.BivariateFrequencyTableCardResult.class, type = "bivariate_frequency_table"),
        @Mapping(value = MosaicPlotCard.MosaicPlotCardResult.class, type = "mosaic_plot"),
        @Mapping(value = BivariateHistogramCard.BivariateHistogramCardResult.class, type = "bivariate_histogram"),
        @Mapping(value = BivariateBoxPlotCard.BivariateBoxPlotCardResult.class, type = "bivariate_box_plot"),
        @Mapping(value = ScatterPlotCard.ScatterPlotCardResult.class, type = "scatter_plot"),
        @Mapping(value = BivariateSummaryStatsCard.BivariateSummaryStatsCardResult.class, type = "bivariate_summary"),
        @Mapping(value = FitCurveCard.FitCurveCardResult.class, type = "fit_curve"),
        @Mapping(value = KsTest2SampCard.KsTest2SampCardResult.class, type = "ks_test_2samp"),
        @Mapping(value = LeveneTest2SampCard.LeveneTest2SampCardResult.class, type = "levene_test_2samp"),
        @Mapping(value = LeveneTestNSampCard.LeveneTestNSampCardResult.class, type = "levene_nsamp"),
        @Mapping(value = PairwiseLeveneTestCard.PairwiseLeveneTestCardResult.class, type = "pairwise_levene"),
        @Mapping(value = MoodTest2SampCard.MoodTest2SampCardResult.class, type = "mood_test_2samp"),
        @Mapping(value = MoodTestNSampCard.MoodTestNSampCardResult.class, type = "mood_nsamp"),
        @Mapping(value = PairwiseMoodTestCard.PairwiseMoodTestCardResult.class, type = "pairwise_mood"),
        @Mapping(value = TTest2SampCard.TTest2SampCardResult.class, type = "ttest_2samp"),
        @Mapping(value = OneWayANOVACard.OneWayANOVACardResult.class, type = "oneway_anova"),
        @Mapping(value = PairwiseTTestCard.PairwiseTTestCardResult.class, type = "pairwise_ttest"),
        @Mapping(value = Chi2IndTestCard.Chi2IndTestCardResult.class, type = "chi2_independence_test"),
        @Mapping(value = Fit2DDistributionCard.Fit2DDistributionCardResult.class, type = "fit_2d_distribution"),
        @Mapping(value = ScatterPlot3DCard.ScatterPlot3DCardResult.class, type = "scatter_plot_3d"),
        @Mapping(value = CorrelationMatrixCard.CorrelationMatrixCardResult.class, type = "correlation_matrix"),
        @Mapping(value = PCACard.PCACardResult.class, type = "pca"),
        @Mapping(value = ParallelCoordinatesPlotCard.ParallelCoordinatesPlotCardResult.class, type = "parallel_coordinates_plot"),
        @Mapping(value = UnitRootTestADFCard.UnitRootTestADFCardResult.class, type = "unit_root_test_adf"),
        @Mapping(value = UnitRootTestZACard.UnitRootTestZACardResult.class, type = "unit_root_test_za"),
        @Mapping(value = UnitRootTestKPSSCard.UnitRootTestKPSSCardResult.class, type = "unit_root_test_kpss"),
        @Mapping(value = DurbinWatsonCard.DurbinWatsonCardResult.class, type = "durbin_watson"),
        @Mapping(value = MannKendallTestCard.MannKendallTestCardResult.class, type = "mann_kendall_test"),
        @Mapping(value = ACFPlotCard.ACFPlotCardResult.class, type = "acf_plot"),
        @Mapping(value = STLDecompositionCard.STLDecompositionCardResult.class, type = "stl_decomposition"),
})
public abstract class CardResult extends ImmutableValueObject {

    // Sentinel -1 marking a counter that has not been filled in; countsComputed compares against
    // it.
    public static final int INVALID_COMPUTATION_COUNT = -1;
    // A separate sentinel for sample ids, with the same value -1 as INVALID_COMPUTATION_COUNT.
    public static final int INVALID_SAMPLE_ID = -1;

    // Stored in UnavailableCardResult.reason to say why a result carries no data.
    public enum UnavailabilityReason {
        NOT_COMPUTED,
        FAILURE,
        OUTDATED
    }

    // Null after the no-argument constructor. The list given to the other constructor is stored by
    // reference, not copied.
    public @Nullable List<String> warnings;

    // All three counters start at -1 for every instance, whichever constructor runs, because field
    // initializers execute before constructor bodies.
    public int computationCount = INVALID_COMPUTATION_COUNT;
    public int notComputedCount = INVALID_COMPUTATION_COUNT;
    public int failedComputationsCount = INVALID_COMPUTATION_COUNT;

    public CardResult() {
    }

    public CardResult(List<String> warnings) {
        // Runs the empty constructor; the counters are already -1 from their initializers either
        // way.
        this();

        this.warnings = warnings;
    }

    // Only computationCount is tested. A result with computationCount set to 5 but the other two
    // counters left at -1 still reports true.
    public boolean countsComputed() {
        return INVALID_COMPUTATION_COUNT != computationCount;
    }

    // Stands in for a card's result when it was not computed, failed or is outdated. It keeps the
    // warnings and counters from CardResult but has no data fields.
    public static class UnavailableCardResult extends CardResult {
        public static final String TYPE = "unavailable";

        /**
         * Stays null when built through the private constructor; the public constructor sets it
         * from its argument.
         */
        public UnavailabilityReason reason;
        public @Nullable String message;
        public @Nullable EdaErrorCodes code;

        /**
         * Leaves reason, message and code null.
         */
        private UnavailableCardResult() {
        }

        /**
         * Stores the three arguments as given. The message and code fields are declared nullable,
         * so null values for them are kept.
         */
        public UnavailableCardResult(UnavailabilityReason reason, String message, EdaErrorCodes edaErrorCode) {
            this.reason = reason;
            this.message = message;
            this.code = edaErrorCode;
        }
    }
}
