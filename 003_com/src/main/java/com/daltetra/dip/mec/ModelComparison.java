/*
 * Keeps a taggable record of a comparison between models, identified by a project key and an id,
 * with the list of compared models and their display settings. Its task type decides how the
 * record is indexed and subtyped: the LLM and AGENT values make it a GenAI comparison, and every
 * other value makes it a model comparison. A nested enum brings prediction types and LLM task
 * types into one set of values. A list-item view cuts a comparison down to its task type and the
 * number of models it compares.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMTaskType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ModelComparison extends TaggableObjectsService.TaggableObject {

    /**
     * Only the project-key constructor fills the two identity fields; the no-argument constructor
     * leaves them null, and the CRUD service's save rejects a comparison whose project key or id
     * is null.
     */
    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id;

    public String displayName;

    /**
     * Task types that a comparison can hold; isGenAi and isPrediction split them into exactly two
     * disjoint groups.
     */
    public static enum ModelTaskType {
        BINARY_CLASSIFICATION,
        REGRESSION,
        MULTI_TARGET_REGRESSION,
        MULTICLASS,
        TIMESERIES_FORECAST,
        CAUSAL_BINARY_CLASSIFICATION,
        CAUSAL_REGRESSION,
        LLM,
        AGENT;

        /**
         * Each listed prediction type maps to the value of the same name, and a null input gives
         * null. LLM and AGENT never come out of this method.
         */
        public static ModelTaskType from(PredictionMLTask.PredictionType predictionType) {
            if (predictionType == null) {
                return null;
            }
            switch (predictionType) {
                case BINARY_CLASSIFICATION:
                    return ModelTaskType.BINARY_CLASSIFICATION;
                case REGRESSION:
                    return ModelTaskType.REGRESSION;
                case MULTI_TARGET_REGRESSION:
                    return ModelTaskType.MULTI_TARGET_REGRESSION;
                case MULTICLASS:
                    return ModelTaskType.MULTICLASS;
                case TIMESERIES_FORECAST:
                    return TIMESERIES_FORECAST;
                case CAUSAL_BINARY_CLASSIFICATION:
                    return CAUSAL_BINARY_CLASSIFICATION;
                case CAUSAL_REGRESSION:
                    return CAUSAL_REGRESSION;
                default:
                    // Any prediction type without a case here fails loudly instead of being mapped
                    // to a guessed value.
                    throw new IllegalArgumentException("Unknown prediction type '" + predictionType + "', please add it to ModelComparison.ModelTaskType");
            }
        }

        /** Every LLM task type of an LLM evaluation compares as LLM; a null input gives null. */
        public static ModelTaskType from(LLMTaskType llmTaskType) {
            return llmTaskType == null ? null : LLM;
        }

        /**
         * Defined as the complement of isGenAi, so a value added later counts as prediction unless
         * isGenAi is widened; for example CAUSAL_REGRESSION gives true.
         */
        public boolean isPrediction() {
            return !isGenAi();
        }

        public boolean isGenAi() {
            return LLM == this || AGENT == this;
        }
    }


    /**
     * Gson reads either the "modelTaskType" or the older "predictionType" JSON key into this field
     * and always writes it back as "modelTaskType".
     */
    @SerializedName(value = "modelTaskType", alternate = {"predictionType"})
    public ModelTaskType modelTaskType;
    public List<ComparedModel> comparedModels = new ArrayList<>();

    public ModelEvaluationStore.DisplayParams displayParams = new ModelEvaluationStore.DisplayParams();

    public ModelComparison() {
    }

    /**
     * The id comes from SecretKeyGenerator with a length argument of 8, so each new comparison
     * gets its own key.
     */
    public ModelComparison(String projectKey) {
        this.projectKey = projectKey;
        this.id = SecretKeyGenerator.generate(8);
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.MODEL_COMPARISON;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Dereferences modelTaskType, so the task type must be set before indexing; getSubtype has the
     * same precondition.
     */
    public IndexableType getIndexableType() {
        if (modelTaskType.isGenAi()) {
            return IndexableType.GENAI_COMPARISON;
        }
        return IndexableType.MODEL_COMPARISON;
    }

    @Override
    public String getSubtype() {
        if (modelTaskType.isGenAi()) {
            return "genai_comparison";
        }
        return "model_comparison";
    }

    /**
     * A newly added entry starts selected and not champion.
     */
    public static class ComparedModel {
        @JSON.FileTransient
        public String refId;
        public String smartId;
        public boolean isSelected = true;
        public String color;
        public boolean isChampion = false;
    }

    public static class ModelComparisonListItem extends TaggableObjectsService.TaggableListItem {
        final long comparedCount;
        final ModelTaskType modelTaskType;

        public ModelComparisonListItem(ModelComparison modelComparison) {
            super(modelComparison);
            this.modelTaskType = modelComparison.modelTaskType;
            // A null model list is counted as zero compared models instead of failing.
            this.comparedCount = null != modelComparison.comparedModels ? modelComparison.comparedModels.size() : 0L;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.MODEL_COMPARISON;
        }
    }
}
