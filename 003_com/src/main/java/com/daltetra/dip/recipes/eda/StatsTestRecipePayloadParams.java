/*
 * Abstract base for every statistical-test payload, holding the list of stats, the confidence
 * level, an optional split specification and a timestamp flag. The PolyJSON annotation ties each
 * of the 14 concrete subclasses to a type string, which is what lets StatsTestRecipeMeta parse a
 * payload through this abstract class. Subclasses provide the output schema columns and their
 * type. The base class supplies range checking, downcasting through as() and the significance
 * level derived from the confidence level.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.eda.worksheets.models.SplitBySpec;
import com.daltetra.dip.recipes.RecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.AbstractTestStat;
import com.daltetra.dip.recipes.eda.stats.Chi2IndependenceTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.NSampleLeveneTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.NSampleMoodTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneSampleShapiroTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneSampleSignTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneSampleTTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneWayAnovaTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.PairwiseLeveneTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.PairwiseMoodTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.PairwiseTTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleKSTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleLeveneTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleMoodTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleTTestRecipePayloadParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@PolyJSON(value = {
		@Mapping(value = OneSampleTTestRecipePayloadParams.class, type = "recipe_one-sample-t-test"),
		@Mapping(value = OneSampleSignTestRecipePayloadParams.class, type = "recipe_one-sample-sign-test"),
		@Mapping(value = OneSampleShapiroTestRecipePayloadParams.class, type = "recipe_one-sample-shapiro-test"),
		@Mapping(value = TwoSampleTTestRecipePayloadParams.class, type = "recipe_two-sample-t-test"),
		@Mapping(value = TwoSampleMoodTestRecipePayloadParams.class, type = "recipe_two-sample-mood-test"),
		@Mapping(value = TwoSampleLeveneTestRecipePayloadParams.class, type = "recipe_two-sample-levene-test"),
		@Mapping(value = TwoSampleKSTestRecipePayloadParams.class, type = "recipe_two-sample-ks-test"),
		@Mapping(value = OneWayAnovaTestRecipePayloadParams.class, type = "recipe_one-way-anova-test"),
		@Mapping(value = NSampleMoodTestRecipePayloadParams.class, type = "recipe_n-sample-mood-test"),
		@Mapping(value = NSampleLeveneTestRecipePayloadParams.class, type = "recipe_n-sample-levene-test"),
		@Mapping(value = PairwiseTTestRecipePayloadParams.class, type = "recipe_pairwise-t-test"),
		@Mapping(value = PairwiseMoodTestRecipePayloadParams.class, type = "recipe_pairwise-mood-test"),
		@Mapping(value = PairwiseLeveneTestRecipePayloadParams.class, type = "recipe_pairwise-levene-test"),
		@Mapping(value = Chi2IndependenceTestRecipePayloadParams.class, type = "recipe_chi2-independence-test"),
})
@UIModel
public abstract class StatsTestRecipePayloadParams<T extends AbstractTestStat> extends RecipePayloadParams { 

	// Off unless set; nothing in this class reads it.
	public boolean addComputationTimestamp = false;

	// Initialized so that a payload made through the no-argument constructor starts with an empty,
	// mutable list that callers can add() to, as createDefaultPayloadParams does.
	public List<T> stats = new ArrayList<>();
	public double confidenceLevel = 0.95;
	public @Nullable SplitBySpec splitBy = null;
	
	// Replaces the initialized list with a fresh one holding exactly the given stat, so a payload
	// built this way always starts with one entry.
	protected StatsTestRecipePayloadParams(T stat, double confidenceLevel, @Nullable SplitBySpec splitBy) {
		this.stats = new ArrayList<>();
		this.stats.add(stat);
		this.confidenceLevel = confidenceLevel;
		this.splitBy = splitBy;
	}
	
	protected StatsTestRecipePayloadParams() {
	}
	
	// Checked downcast: returns this as the requested subclass, or throws RuntimeException naming
	// both classes, for example when a chi-squared payload is asked for as
	// PairwiseTTestRecipePayloadParams.
	public <U extends StatsTestRecipePayloadParams<?>> U as(Class<U> clazz) {
		if (clazz.isInstance(this)) {
			return (U) clazz.cast(this);
		}
		
		throw new RuntimeException("Expected " + clazz.getName() + " but was " + getClass().getName());
	}
	
	// Accepts the closed range 0 to 1: both 0 and 1 pass, while -0.1 or 1.5 fail through
	// ErrorContext.iae.
	@Override
	public void validate() {
		if (confidenceLevel < 0.) {
			throw ErrorContext.iae("The confidence level must be positive");
		}
		
		if (confidenceLevel > 1) {
			throw ErrorContext.iae("The confidence level must be less than 1");
		}
	}
	
    public abstract List<SchemaColumn> getSchemaColumns();
    
	// Goes through BigDecimal so the subtraction is done on the decimal form: BigDecimal.valueOf
	// turns 0.95 into exactly 0.95, and 1 - 0.95 returns 0.05, whereas plain double subtraction
	// gives 0.050000000000000044.
	public double significanceLevel() {
		BigDecimal cl = BigDecimal.valueOf(confidenceLevel);
        BigDecimal sl = BigDecimal.ONE.subtract(cl);
		return sl.doubleValue();
	}

	
	public abstract String getType();
}
