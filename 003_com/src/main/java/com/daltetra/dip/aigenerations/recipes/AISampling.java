/*
 * Turns AI-produced sampling parameters into a filter payload plus sampling settings for a
 * sampling recipe. validate gathers translated warnings about missing or out-of-range sample sizes
 * and about filter conditions. generateRecipeMetaPayload runs validate, then builds a FilterDesc
 * from the conditions and serializes it with Gson. The sampling method, record count and ratio are
 * not part of that payload: enrichSerializedRecipeWithSampleSettings writes them separately into a
 * SerializedRecipe's selection, and its ratio fallback matches the 2% named in the warning. Every
 * method reads the shared params field, so that field must be set before any of them is called.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.aigenerations.AIRecipeGenerationService.AIMetaCreation;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage;
import com.daltetra.dip.aigenerations.AIRecipeGenerationService.RecipeGenerationContext;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import static com.daltetra.dip.aigenerations.AIRecipeGenerationService.CreationMessage.Level.WARNING;

public class AISampling extends AIRecipe {

    /**
     * max_records and matching_condition may be null, and target_ratio may be null or out of
     * range; the getters below supply a fallback in each of these cases.
     */
    public static class Params extends AIRecipeParams {
        public AISamplingMethod sampling_method;
        @Nullable
        public Long max_records;
        public Float target_ratio;
        @Nullable
        public MatchingCondition matching_condition;
        public List<FilterCondition> conditions;
    }

    public enum MatchingCondition {
        AND, OR
    }

    public enum AISamplingMethod {
        FULL, RANDOM_FIXED_NUMBER,  RANDOM_FIXED_RATIO
    }

    public static final String type = "sampling";

    public Params params;

    @Override
    public List<CreationMessage> validate(List<Dataset> datasets, String contextProjectKey, String lang) {
        List<CreationMessage> creationMessages = new ArrayList<>();
        params.checkSingleInputDataset(datasets, "sampling", contextProjectKey);
        params.checkSingleOutputDataset("sampling");

        TranslationService ts = SpringUtils.getBean(TranslationService.class);

        // A fixed-count sample with no count only produces a warning, so creation continues, and
        // getMaxRecordsSampling later yields -1.
        if (params.sampling_method != null && params.sampling_method.equals(AISamplingMethod.RANDOM_FIXED_NUMBER) && params.max_records == null) {
            creationMessages.add(new CreationMessage(WARNING, ts.translateNoContext(
                    lang, "RIGHT_PANEL.TABS.GENERATE_RECIPE.SAMPLING.UNABLE_TO_DETERMINE_RECORDS_NUM",
                    "We were unable to determine the number of records to keep in the sample, default value will be all records")));
        }
        // The accepted ratio range is (0, 1]: 0.5 passes, while null, 0, -0.1 or 1.5 produce a
        // warning and getTargetRatioSampling substitutes 0.02.
        if (params.sampling_method != null && params.sampling_method.equals(AISamplingMethod.RANDOM_FIXED_RATIO) &&
                (params.target_ratio == null || params.target_ratio <= 0 || params.target_ratio > 1)) {
            creationMessages.add(new CreationMessage(WARNING, ts.translateNoContext(
                    lang, "RIGHT_PANEL.TABS.GENERATE_RECIPE.SAMPLING.UNABLE_TO_DETERMINE_RECORDS_PERCENTAGE",
                    "We were unable to determine a valid percentage of records to keep, default value will be 2%")));
        }
        // validate filtering conditions
        FilterOperatorValidator.validateFilterConditions(datasets, contextProjectKey, creationMessages, params.input_dataset, params.conditions, lang);
        return creationMessages;
    }

    @Override
    public AIMetaCreation generateRecipeMetaPayload(RecipeGenerationContext recipeGenerationContext){

        AIMetaCreation metaCreation = new AIMetaCreation();
        // validate runs first so that its warnings travel back with the generated payload.
        metaCreation.messages =  validate(recipeGenerationContext.datasets, recipeGenerationContext.contextProjectKey, recipeGenerationContext.lang);
        FilterDesc filterDesc = new FilterDesc();
        filterDesc.distinct = false;
        filterDesc.uiData = new FilterDesc.FilterUiData();
        filterDesc.uiData.mode = getSamplingRecipeMode();

        // validate conditions according to columns and value provided by user
        filterDesc.uiData.conditions = FilterOperatorValidator.getConditionsOperators(recipeGenerationContext.datasets, params.input_dataset, params.conditions, recipeGenerationContext.contextProjectKey, logger);
        // The filter is enabled only when at least one condition survives getConditionsOperators;
        // if none survive, the descriptor is still written but disabled.
        filterDesc.enabled = !filterDesc.uiData.conditions.isEmpty();

        metaCreation.datasetInputNames = List.of(params.input_dataset);
        metaCreation.datasetOutputNames = List.of(params.output_dataset);
        // Only the filter descriptor is serialized here; the sampling method and sizes are applied
        // separately through enrichSerializedRecipeWithSampleSettings.
        metaCreation.payload = new Gson().toJson(filterDesc);
        return metaCreation;
    }

    /**
     * A null matching_condition or AND gives "&&"; only an explicit OR gives "||".
     */
    public String getSamplingRecipeMode(){
        return params.matching_condition != null && params.matching_condition.equals(MatchingCondition.OR) ?
                "||" : "&&";
    }

    /**
     * Maps the AI enum onto the platform's SamplingParam enum; FULL reaches the final return and
     * maps to SamplingMethod.FULL.
     */
    public SamplingParam.SamplingMethod getSamplingMethod() {
        if (params.sampling_method.equals(AISamplingMethod.RANDOM_FIXED_RATIO)) {
            return SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO;
        }
        if (params.sampling_method.equals(AISamplingMethod.RANDOM_FIXED_NUMBER)) {
            return SamplingParam.SamplingMethod.RANDOM_FIXED_NB;
        }
        return SamplingParam.SamplingMethod.FULL;
    }

    /**
     * Returns -1 when no count was given, which is the case validate warns about.
     */
    public long getMaxRecordsSampling() {
        return  params.max_records != null ? params.max_records : -1;
    }

    /**
     * Null, zero, negative or above-one values fall back to 0.02 (the 2% in the warning), matching
     * the (0, 1] range accepted by validate.
     */
    public float getTargetRatioSampling() {
        return  params.target_ratio != null && params.target_ratio > 0 && params.target_ratio <= 1 ? params.target_ratio : 0.02F;
    }

    public void enrichSerializedRecipeWithSampleSettings(SerializedRecipe sr) {
        // sr.params must already hold a SamplingRecipeParams, or this cast throws
        // ClassCastException. The local variable shadows the params field, yet the getters below
        // still read the AI params field.
        SamplingRecipeMeta.SamplingRecipeParams params = (SamplingRecipeMeta.SamplingRecipeParams) sr.params;
        params.selection.samplingMethod = getSamplingMethod();
        params.selection.maxRecords = getMaxRecordsSampling();
        params.selection.targetRatio = getTargetRatioSampling();
        sr.params = params;
    }

    /**
     * Because the logger is static, it is already initialised when generateRecipeMetaPayload
     * passes it to getConditionsOperators, even though it is declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger(AISampling.class);

}
