/*
 * Turns a worksheet statistics card into a recipe that runs one statistical test, on top of
 * SISORecipeCreator. makeInitialParams reads three optional keys from the creation JSON into
 * EDARecipeParams, falling back to a full dataset selection and a newly constructed
 * ContainerExecSelection. makeInitialPayload reads the mandatory "card" object and takes one of
 * two paths. It either copies the concrete card's fields into the matching typed payload through
 * createPayloadParams or, when useDefaultParameters is true, builds a default payload from the
 * card's type string alone through createDefaultPayloadParams; both results are serialized with
 * JSON.json. setOutputSchema feeds a payload string to StatsTestRecipeSchemaComputer over a sample
 * subgraph and stores the schema it returns on the output dataset.
 */
package com.daltetra.dip.recipes.eda;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.eda.compute.stats.VarianceAssumption;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.Chi2IndTestCard;
import com.daltetra.dip.eda.worksheets.cards.KsTest2SampCard;
import com.daltetra.dip.eda.worksheets.cards.LeveneTest2SampCard;
import com.daltetra.dip.eda.worksheets.cards.LeveneTestNSampCard;
import com.daltetra.dip.eda.worksheets.cards.MoodTest2SampCard;
import com.daltetra.dip.eda.worksheets.cards.MoodTestNSampCard;
import com.daltetra.dip.eda.worksheets.cards.OneWayANOVACard;
import com.daltetra.dip.eda.worksheets.cards.PairwiseLeveneTestCard;
import com.daltetra.dip.eda.worksheets.cards.PairwiseMoodTestCard;
import com.daltetra.dip.eda.worksheets.cards.PairwiseTTestCard;
import com.daltetra.dip.eda.worksheets.cards.ShapiroNormalityTestCard;
import com.daltetra.dip.eda.worksheets.cards.SignTest1SampCard;
import com.daltetra.dip.eda.worksheets.cards.TTest2SampCard;
import com.daltetra.dip.eda.worksheets.cards.TZTest1SampCard;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.common.SISORecipeCreator;
import com.daltetra.dip.recipes.eda.stats.Chi2IndependenceTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.Chi2IndependenceTestStat;
import com.daltetra.dip.recipes.eda.stats.NSampleLeveneTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.NSampleLeveneTestStat;
import com.daltetra.dip.recipes.eda.stats.NSampleMoodTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.NSampleMoodTestStat;
import com.daltetra.dip.recipes.eda.stats.OneSampleShapiroTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneSampleShapiroTestStat;
import com.daltetra.dip.recipes.eda.stats.OneSampleSignTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneSampleSignTestStat;
import com.daltetra.dip.recipes.eda.stats.OneSampleTTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneSampleTTestStat;
import com.daltetra.dip.recipes.eda.stats.OneWayAnovaTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.OneWayAnovaTestStat;
import com.daltetra.dip.recipes.eda.stats.PairwiseLeveneTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.PairwiseLeveneTestStat;
import com.daltetra.dip.recipes.eda.stats.PairwiseMoodTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.PairwiseMoodTestStat;
import com.daltetra.dip.recipes.eda.stats.PairwiseTTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.PairwiseTTestStat;
import com.daltetra.dip.recipes.eda.stats.TwoSampleKSTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleKSTestStat;
import com.daltetra.dip.recipes.eda.stats.TwoSampleLeveneTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleLeveneTestStat;
import com.daltetra.dip.recipes.eda.stats.TwoSampleMoodTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleMoodTestStat;
import com.daltetra.dip.recipes.eda.stats.TwoSampleTTestRecipePayloadParams;
import com.daltetra.dip.recipes.eda.stats.TwoSampleTTestStat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;

public class StatsTestRecipeCreator extends SISORecipeCreator { 
	
	public StatsTestRecipeCreator(AuthCtx authCtx, RecipeMeta meta) {
        super(authCtx, meta);
    }
	
	/**
	 * Every key is optional and an absent one keeps its default: originWorksheetId stays null, the
	 * dataset selection stays full and the container selection stays a fresh default instance.
	 * Gson's has() is also true for a key present with JSON null, and the getters used here then
	 * throw instead of falling back to the default.
	 */
	@Override
    protected RecipeParams makeInitialParams(SerializedRecipe sr, JsonObject creationData) throws Exception {
		String originWorksheetId = null;
		if (creationData.has("originWorksheetId")) {
			JsonElement originWorksheetIdJson = creationData.get("originWorksheetId");
			originWorksheetId = originWorksheetIdJson.getAsString();
		}

        // A supplied selection replaces the full default wholesale; nothing from the default is
        // merged into it.
        StreamableDatasetSelection datasetSelection = StreamableDatasetSelection.full();
        if (creationData.has("datasetSelection")) {
            JsonObject selectionJson = creationData.getAsJsonObject("datasetSelection");
            datasetSelection = JSON.parse(selectionJson, StreamableDatasetSelection.class);
        }

        ContainerExecSelection containerSelection = new ContainerExecSelection();
        if (creationData.has("containerSelection")) {
            JsonObject selectionJson = creationData.getAsJsonObject("containerSelection");
            containerSelection = JSON.parse(selectionJson, ContainerExecSelection.class);
        }
				
		EDARecipeParams params = new EDARecipeParams(originWorksheetId, datasetSelection, containerSelection);

        NullChecker.checkObject(params);
		return params;
    }
	
	/**
	 * Without a "card" object the call fails with IllegalArgumentException before anything else is
	 * read; the returned string is the JSON form of a StatsTestRecipePayloadParams subclass.
	 */
	@Override
    protected String makeInitialPayload(SerializedRecipe recipe, Dataset inputDataset, Dataset outputDataset, JsonObject data) {
		if (!data.has("card")) {
			throw new IllegalArgumentException("The recipe creation payload must contain the card object");
		}

		JsonObject cardJson = data.getAsJsonObject("card");
		JsonElement flag = data.get("useDefaultParameters");
		// A missing flag counts as false, so callers get the card-driven path unless they opt in
		// explicitly.
		boolean useDefaultParameters = (flag != null) && flag.getAsBoolean();

		// The default path looks only at the card's "type" string and never parses the card, so
		// its columns, confidence level and split settings are ignored; a card with no "type"
		// makes get() return null and the following getAsString() throw a NullPointerException.
		if (useDefaultParameters) {
			String cardType = cardJson.get("type").getAsString();
			StatsTestRecipePayloadParams<?> initialPayload = createDefaultPayloadParams(cardType);
			return JSON.json(initialPayload);
		}

		// The card is parsed as the abstract Card type; the concrete class that JSON.parse yields
		// selects the branch in createPayloadParams, and an unlisted class ends in
		// IllegalArgumentException there.
		Card card = JSON.parse(cardJson, Card.class);
		NullChecker.checkObject(card);
		
		StatsTestRecipePayloadParams<?> initialPayload = createPayloadParams(card);
		NullChecker.checkObject(initialPayload);
		
		return JSON.json(initialPayload);
    }
	
	/**
	 * The schema is computed by StatsTestRecipeSchemaComputer, the same class
	 * StatsTestRecipeMeta.buildSchemaComputer returns, wrapped around a JobActivity built on the
	 * sample subgraph that the inherited recipesValidationService derives from the recipe.
	 */
	@Override
    protected void setOutputSchema(SerializedRecipe recipe, String payload, Dataset outputDataset) throws Exception {
        FlowRecipe fr = new FlowRecipe(recipe);
        RecipeRunnableSubgraph subgraph = recipesValidationService.getSampleSubgraph(fr);
        JobActivity activity = new JobActivity(subgraph);
        StatsTestRecipeSchemaComputer schemaComputer = new StatsTestRecipeSchemaComputer(authCtx, activity);
        // The payload is handed over before getOutputSchema is asked for, so the computer sees
        // this payload string when it builds the schema.
        schemaComputer.setPayload(payload);
		Schema schema = schemaComputer.getOutputSchema();
        // The output dataset is changed in place; nothing is returned.
        outputDataset.setSchema(schema);
    }
	
	/**
	 * Maps each concrete card class to its test-specific stat and payload pair, with the first
	 * match in this instanceof chain winning. Column objects are reduced to their names, and every
	 * branch copies confidenceLevel and splitBy onto the payload; alternative is copied only for
	 * the three t-test cards (TZTest1SampCard, TTest2SampCard, PairwiseTTestCard). A new test
	 * would need a branch here, a type string in createDefaultPayloadParams and a Mapping on
	 * StatsTestRecipePayloadParams to be reachable from both creation paths and parseable later.
	 */
	@SuppressWarnings("unchecked")
	private StatsTestRecipePayloadParams<?> createPayloadParams(Card card) {
		if (card instanceof TZTest1SampCard) {
			TZTest1SampCard c = (TZTest1SampCard) card;
			// The hypothesized mean and known standard deviation go into the stat together with
			// the column name, while the card's alternative goes onto the payload.
			return new OneSampleTTestRecipePayloadParams(	new OneSampleTTestStat(	c.column.name,
																					c.hypothesizedMean,
																					c.knownStdDev),
															c.alternative,
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof SignTest1SampCard) {
			// The sign test carries a hypothesized median and, unlike the t-test branches, no
			// alternative.
			SignTest1SampCard c = (SignTest1SampCard) card;
			return new OneSampleSignTestRecipePayloadParams(new OneSampleSignTestStat(	c.column.name,
																						c.hypothesizedMedian),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof ShapiroNormalityTestCard) {
			ShapiroNormalityTestCard c = (ShapiroNormalityTestCard) card;
			return new OneSampleShapiroTestRecipePayloadParams(new OneSampleShapiroTestStat(c.column.name),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof TTest2SampCard) {
			// Two-sample cards name two columns plus value1 and value2; the t-test branch alone
			// also forwards the card's varianceAssumption.
			TTest2SampCard c = (TTest2SampCard) card;
			return new TwoSampleTTestRecipePayloadParams(	new TwoSampleTTestStat(	c.xColumn.name,
																					c.yColumn.name,
																					c.value1,
																					c.value2,
																					c.varianceAssumption),
															c.alternative,
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof MoodTest2SampCard) {
			MoodTest2SampCard c = (MoodTest2SampCard) card;
			return new TwoSampleMoodTestRecipePayloadParams(new TwoSampleMoodTestStat(	c.xColumn.name,
																						c.yColumn.name,
																						c.value1,
																						c.value2),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof LeveneTest2SampCard) {
			// Levene stats, here and in the N-sample and pairwise branches, additionally take the
			// card's center and proportionToTrim.
			LeveneTest2SampCard c = (LeveneTest2SampCard) card;
			return new TwoSampleLeveneTestRecipePayloadParams(new TwoSampleLeveneTestStat(	c.xColumn.name,
																							c.yColumn.name,
																							c.value1,
																							c.value2,
																							c.center,
																							c.proportionToTrim),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof KsTest2SampCard) {
			KsTest2SampCard c = (KsTest2SampCard) card;
			return new TwoSampleKSTestRecipePayloadParams(	new TwoSampleKSTestStat(c.xColumn.name,
																					c.yColumn.name,
																					c.value1,
																					c.value2),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof OneWayANOVACard) {
			// N-sample tests swap value1 and value2 for the card's yValues list and maxGroups.
			OneWayANOVACard c = (OneWayANOVACard) card;
			return new OneWayAnovaTestRecipePayloadParams(	new OneWayAnovaTestStat(c.xColumn.name,
																					c.yColumn.name,
																					c.yValues,
																					c.maxGroups),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof MoodTestNSampCard) {
			MoodTestNSampCard c = (MoodTestNSampCard) card;
			return new NSampleMoodTestRecipePayloadParams(	new NSampleMoodTestStat(c.xColumn.name,
																					c.yColumn.name,
																					c.yValues,
																					c.maxGroups),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof LeveneTestNSampCard) {
			LeveneTestNSampCard c = (LeveneTestNSampCard) card;
			return new NSampleLeveneTestRecipePayloadParams(new NSampleLeveneTestStat(	c.xColumn.name,
																						c.yColumn.name,
																						c.yValues,
																						c.maxGroups,
																						c.center,
																						c.proportionToTrim),
															c.confidenceLevel,
															c.splitBy);
		} else if (card instanceof PairwiseTTestCard) {
			// Pairwise tests add referenceGroup and adjustmentMethod on top of the N-sample
			// fields; the t-test variant also keeps varianceAssumption and alternative.
			PairwiseTTestCard c = (PairwiseTTestCard) card;
			return new PairwiseTTestRecipePayloadParams(new PairwiseTTestStat(	c.xColumn.name,
																				c.yColumn.name,
																				c.yValues,
																				c.maxGroups,
																				c.referenceGroup,
																				c.varianceAssumption,
																				c.adjustmentMethod),
														c.alternative,
														c.confidenceLevel,
														c.splitBy);
		} else if (card instanceof PairwiseMoodTestCard) {
			PairwiseMoodTestCard c = (PairwiseMoodTestCard) card;
			return new PairwiseMoodTestRecipePayloadParams(new PairwiseMoodTestStat(c.xColumn.name,
																					c.yColumn.name,
																					c.yValues,
																					c.maxGroups,
																					c.referenceGroup,
																					c.adjustmentMethod),
														c.confidenceLevel,
														c.splitBy);
		} else if (card instanceof PairwiseLeveneTestCard) {
			PairwiseLeveneTestCard c = (PairwiseLeveneTestCard) card;
			return new PairwiseLeveneTestRecipePayloadParams(new PairwiseLeveneTestStat(c.xColumn.name,
																						c.yColumn.name,
																						c.yValues,
																						c.maxGroups,
																						c.referenceGroup,
																						c.adjustmentMethod,
																						c.center,
																						c.proportionToTrim),
														c.confidenceLevel,
														c.splitBy);
		} else if (card instanceof Chi2IndTestCard) {
			// The chi-squared independence stat needs only the two column names.
			Chi2IndTestCard c = (Chi2IndTestCard) card;
			return new Chi2IndependenceTestRecipePayloadParams(	new Chi2IndependenceTestStat(	c.xColumn.name,
																								c.yColumn.name),
																c.confidenceLevel,
																c.splitBy);
		} else {
			// Reached for any Card subclass not listed above; the message names the class by its
			// simple name.
			throw new IllegalArgumentException(String.format("Cannot export a statistics card, unsupported type: %s", card.getClass().getSimpleName()));
		}
	}
	
	/**
	 * Builds a placeholder payload for a card type string: a no-argument payload, whose base-class
	 * initializers set confidenceLevel to 0.95 and splitBy to null, with a single no-argument stat
	 * added to its list. Objects.equals tolerates a null cardType, which then ends in the final
	 * exception like any unknown string. These strings are card type names, distinct from the
	 * recipe_ prefixed payload types declared on StatsTestRecipePayloadParams.
	 */
	private StatsTestRecipePayloadParams<?> createDefaultPayloadParams(String cardType) {
		if (Objects.equals(cardType, "ttest_ztest_1samp")) {
			OneSampleTTestRecipePayloadParams params = new OneSampleTTestRecipePayloadParams();
			params.stats.add(new OneSampleTTestStat());
			return params;
		} else if (Objects.equals(cardType, "sign_test_1samp")) {
			OneSampleSignTestRecipePayloadParams params = new OneSampleSignTestRecipePayloadParams();
			params.stats.add(new OneSampleSignTestStat());
			return params;
		} else if (Objects.equals(cardType, "shapiro")) {
			OneSampleShapiroTestRecipePayloadParams params = new OneSampleShapiroTestRecipePayloadParams();
			params.stats.add(new OneSampleShapiroTestStat());
			return params;
		} else if (Objects.equals(cardType, "ttest_2samp")) {
			TwoSampleTTestRecipePayloadParams params = new TwoSampleTTestRecipePayloadParams();
			TwoSampleTTestStat stat = new TwoSampleTTestStat();
			// Both t-test defaults, here and the pairwise one, set UNEQUAL explicitly instead of
			// relying on whatever the stat's own default is.
			stat.varianceAssumption = VarianceAssumption.UNEQUAL;
			params.stats.add(stat);
			return params;
		} else if (Objects.equals(cardType, "mood_test_2samp")) {
			TwoSampleMoodTestRecipePayloadParams params = new TwoSampleMoodTestRecipePayloadParams();
			params.stats.add(new TwoSampleMoodTestStat());
			return params;
		} else if (Objects.equals(cardType, "levene_test_2samp")) {
			TwoSampleLeveneTestRecipePayloadParams params = new TwoSampleLeveneTestRecipePayloadParams();
			params.stats.add(new TwoSampleLeveneTestStat());
			return params;
		} else if (Objects.equals(cardType, "ks_test_2samp")) {
			TwoSampleKSTestRecipePayloadParams params = new TwoSampleKSTestRecipePayloadParams();
			params.stats.add(new TwoSampleKSTestStat());
			return params;
		} else if (Objects.equals(cardType, "oneway_anova")) {
			OneWayAnovaTestRecipePayloadParams params = new OneWayAnovaTestRecipePayloadParams();
			params.stats.add(new OneWayAnovaTestStat());
			return params;
		} else if (Objects.equals(cardType, "mood_nsamp")) {
			NSampleMoodTestRecipePayloadParams params = new NSampleMoodTestRecipePayloadParams();
			params.stats.add(new NSampleMoodTestStat());
			return params;
		} else if (Objects.equals(cardType, "levene_nsamp")) {
			NSampleLeveneTestRecipePayloadParams params = new NSampleLeveneTestRecipePayloadParams();
			params.stats.add(new NSampleLeveneTestStat());
			return params;
		} else if (Objects.equals(cardType, "pairwise_ttest")) {
			PairwiseTTestRecipePayloadParams params = new PairwiseTTestRecipePayloadParams();
			PairwiseTTestStat stat = new PairwiseTTestStat();
			stat.varianceAssumption = VarianceAssumption.UNEQUAL;
			params.stats.add(stat);
			return params;
		} else if (Objects.equals(cardType, "pairwise_mood")) {
			PairwiseMoodTestRecipePayloadParams params = new PairwiseMoodTestRecipePayloadParams();
			params.stats.add(new PairwiseMoodTestStat());
			return params;
		} else if (Objects.equals(cardType, "pairwise_levene")) {
			PairwiseLeveneTestRecipePayloadParams params = new PairwiseLeveneTestRecipePayloadParams();
			params.stats.add(new PairwiseLeveneTestStat());
			return params;
		} else if (Objects.equals(cardType, "chi2_independence_test")) {
			Chi2IndependenceTestRecipePayloadParams params = new Chi2IndependenceTestRecipePayloadParams();
			params.stats.add(new Chi2IndependenceTestStat());
			return params;
		} else {
			// Any unlisted type string fails here, so a card usable with full parameters is not
			// automatically usable with defaults.
			throw new IllegalArgumentException(String.format("Cannot create statistics recipe default parameters, unsupported type: %s", cardType));
		}
	}
}
