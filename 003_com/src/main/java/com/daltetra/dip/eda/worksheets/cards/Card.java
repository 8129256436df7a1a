/*
 * Base type for every worksheet card. It holds the shared filter, split, id and name, maps each
 * concrete card class to a type string for polymorphic JSON, and turns a card into a CompiledCard.
 * compile asks the subclass to compile a copy stripped of filter and split, then reapplies the
 * split and the filter as wrapper layers around that result. withFilter and withSplitBy return
 * either this card or a JSON deep copy with one field replaced, and fixup runs whatever Fixer the
 * subclass supplies.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.compute.filtering.Filter;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateBoxPlotCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.BivariateSummaryStatsCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.MosaicPlotCard;
import com.daltetra.dip.eda.worksheets.cards.bivariate_header.ScatterPlotCard;
import com.daltetra.dip.eda.worksheets.cards.common.ColumnCard;
import com.daltetra.dip.eda.worksheets.cards.common.CompiledCard;
import com.daltetra.dip.eda.worksheets.cards.common.FilteredCompiledCardWrapper;
import com.daltetra.dip.eda.worksheets.cards.common.GroupedCompiledCardWrapper;
import com.daltetra.dip.eda.worksheets.cards.common.fixers.Fixer;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.CategoricalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.NumericalHistogramCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.QuantilesTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateFrequencyTableCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateHeaderCard;
import com.daltetra.dip.eda.worksheets.cards.univariate_header.UnivariateSummaryStatsCard;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Each type string names one concrete card in serialized JSON. The CardResult mapping uses the
 * same strings for the matching result classes, and CDFPlotCard and ACFPlotCard supply theirs
 * through their TYPE constants.
 */
@UIModel
@PolyJSON({
        @Mapping(value = WorksheetRootCard.class, type = "worksheet_root"),
        @Mapping(value = ColumnCard.class, type = "column_card"),
        @Mapping(value = PlaygroundCard.class, type = "playground"),
        @Mapping(value = UnivariateHeaderCard.class, type = "univariate_header"),
        @Mapping(value = CategoricalHistogramCard.class, type = "categorical_histogram"),
        @Mapping(value = UnivariateFrequencyTableCard.class, type = "univariate_frequency_table"),
        @Mapping(value = NumericalHistogramCard.class, type = "numerical_histogram"),
        @Mapping(value = UnivariateSummaryStatsCard.class, type = "univariate_summary"),
        @Mapping(value = QuantilesTableCard.class, type = "quantile_table"),
        @Mapping(value = TZTest1SampCard.class, type = "ttest_ztest_1samp"),
        @Mapping(value = FitDistributionCard.class, type = "fit_distribution"),
        @Mapping(value = SignTest1SampCard.class, type = "sign_test_1samp"),
        @Mapping(value = ShapiroNormalityTestCard.class, type = "shapiro"),
        @Mapping(value = CDFPlotCard.class, type = CDFPlotCard.TYPE),
        @Mapping(value = BivariateHeaderCard.class, type = "bivariate_header"),
        @Mapping(value = BivariateFrequencyTableCard.class, type = "bivariate_frequency_table"),
        @Mapping(value = MosaicPlotCard.class, type = "mosaic_plot"),
        @Mapping(value = BivariateHistogramCard.class, type = "bivariate_histogram"),
        @Mapping(value = BivariateBoxPlotCard.class, type = "bivariate_box_plot"),
        @Mapping(value = ScatterPlotCard.class, type = "scatter_plot"),
        @Mapping(value = BivariateSummaryStatsCard.class, type = "bivariate_summary"),
        @Mapping(value = FitCurveCard.class, type = "fit_curve"),
        @Mapping(value = KsTest2SampCard.class, type = "ks_test_2samp"),
        @Mapping(value = LeveneTest2SampCard.class, type = "levene_test_2samp"),
        @Mapping(value = LeveneTestNSampCard.class, type = "levene_nsamp"),
        @Mapping(value = PairwiseLeveneTestCard.class, type = "pairwise_levene"),
        @Mapping(value = MoodTest2SampCard.class, type = "mood_test_2samp"),
        @Mapping(value = MoodTestNSampCard.class, type = "mood_nsamp"),
        @Mapping(value = PairwiseMoodTestCard.class, type = "pairwise_mood"),
        @Mapping(value = TTest2SampCard.class, type = "ttest_2samp"),
        @Mapping(value = OneWayANOVACard.class, type = "oneway_anova"),
        @Mapping(value = PairwiseTTestCard.class, type = "pairwise_ttest"),
        @Mapping(value = Chi2IndTestCard.class, type = "chi2_independence_test"),
        @Mapping(value = Fit2DDistributionCard.class, type = "fit_2d_distribution"),
        @Mapping(value = ScatterPlot3DCard.class, type = "scatter_plot_3d"),
        @Mapping(value = CorrelationMatrixCard.class, type = "correlation_matrix"),
        @Mapping(value = PCACard.class, type = "pca"),
        @Mapping(value = ParallelCoordinatesPlotCard.class, type = "parallel_coordinates_plot"),
        @Mapping(value = UnitRootTestADFCard.class, type = "unit_root_test_adf"),
        @Mapping(value = UnitRootTestZACard.class, type = "unit_root_test_za"),
        @Mapping(value = UnitRootTestKPSSCard.class, type = "unit_root_test_kpss"),
        @Mapping(value = DurbinWatsonCard.class, type = "durbin_watson"),
        @Mapping(value = MannKendallTestCard.class, type = "mann_kendall_test"),
        @Mapping(value = ACFPlotCard.class, type = ACFPlotCard.TYPE),
        @Mapping(value = STLDecompositionCard.class, type = "stl_decomposition"),
})
public abstract class Card extends ImmutableValueObject {

    // When non-null, compile wraps the compiled card in a FilteredCompiledCardWrapper as the
    // outermost layer.
    public @Nullable Filter filter;
    // When non-null, compile wraps the base compiled card in a GroupedCompiledCardWrapper, inside
    // any filter wrapper.
    public @Nullable SplitBySpec splitBy;
    // Field initializers run for every constructor, so each new instance gets its own value from
    // SecretKeyGenerator.generateSmall().
    public String id = SecretKeyGenerator.generateSmall();
    public @Nullable String name;

    // Subclasses override this to supply card-specific fixing; the base returns Fixer.noop().
    public Fixer getFixer() {
        return Fixer.noop();
    }

    // Returns whatever the fixer produces for this card, which need not be this same instance.
    public Card fixup() {
        return getFixer().fix(this);
    }

    public CompiledCard compile() {
        // Compiles a version whose filter and split are both null, so the subclass's
        // compileNoSplitNoFilter sees neither; the steps below reapply them.
        CompiledCard compiledCard = noSplitNoFilter().compileNoSplitNoFilter();
        if (splitBy != null) {
            compiledCard = new GroupedCompiledCardWrapper(splitBy, compiledCard);
        }
        // Applied after the split, so the filter wrapper is outermost: filter F and split S give
        // FilteredCompiledCardWrapper(F, GroupedCompiledCardWrapper(S, base)).
        if (filter != null) {
            compiledCard = new FilteredCompiledCardWrapper(filter, compiledCard);
        }
        return compiledCard;
    }

    // Concrete cards override this; compiling a card that does not override it throws
    // NotImplementedException.
    protected CompiledCard compileNoSplitNoFilter() {
        throw new NotImplementedException();
    }

    public Card withSplitBy(@Nullable SplitBySpec splitBy) {
        // Equal values return this card itself with no copy. Objects.equals counts two nulls as
        // equal.
        if(Objects.equals(splitBy, this.splitBy)){
            return this;
        }
        // The change is made on the object returned by JSON.deepCopy, not on this card.
        Card result = JSON.deepCopy(this);
        result.splitBy = splitBy;
        return result;
    }

    public Card withFilter(@Nullable Filter filter) {
        if(Objects.equals(filter, this.filter)){
            return this;
        }
        Card result = JSON.deepCopy(this);
        result.filter = filter;
        return result;
    }

    // Clears the filter first, then the split. Each step returns its input when that field is
    // already null, so a card with neither field set returns itself.
    public Card noSplitNoFilter() {
        return this.withFilter(null).withSplitBy(null);
    }

    // Checked downcast: returns this typed as clz when it is an instance of clz. Otherwise it
    // throws a RuntimeException naming both the expected and the actual class.
    public <T extends Card> T as(Class<T> clz) {
        if(clz.isInstance(this)){
            return clz.cast(this);
        }else{
            throw new RuntimeException("Expected " + clz.getName() + " but was " + this.getClass().getName());
        }
    }
}
