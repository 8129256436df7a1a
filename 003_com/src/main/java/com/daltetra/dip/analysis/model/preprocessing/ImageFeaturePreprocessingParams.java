/*
 * Image-feature preprocessing settings, created with type IMAGE so that the base adapter routes
 * image JSON here. An image is handled in one of two ways: by custom code that reads from a
 * managed folder, or by embedding extraction with a model whose reference id sits in
 * pretrainedModelsParams.structureRefId. check validates only input roles and requires the fields
 * the chosen method needs. The connection, LLM-id and replacement overrides act on structureRefId
 * only when image_handling is EMBEDDING_EXTRACTION, which lets callers find and remap the model a
 * feature depends on.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ImageFeaturePreprocessingParams extends FeaturePreprocessingParams {

    public PretrainedModelsParams pretrainedModelsParams;

    public ImageFeaturePreprocessingParams() {
        super();
        // Sets the discriminator the base adapter reads, so a serialized instance deserializes
        // back to this class.
        this.type = FeatureType.IMAGE;
    }

    public enum ImageHandlingMethod {
        CUSTOM, EMBEDDING_EXTRACTION;

        public String getDisplayLabel() {
            switch (this) {
                case CUSTOM:
                    return "Custom";
                case EMBEDDING_EXTRACTION:
                    return "Image embedding";
                // Unreachable with the two current constants; if a constant is added without a
                // case, it logs and returns an empty label.
                default:
                    logger.warn("Unsupported image_handling type: " + this);
                    return "";
            }
        }
    }

    /**
     * Holds the reference id of the embedding model; check requires it to be non-empty for
     * EMBEDDING_EXTRACTION.
     */
    public static class PretrainedModelsParams {
        public String structureRefId;

    }

    public enum MissingHandlingMethod {
        NONE, DROP_ROW, IMPUTE
    }

    public boolean impute_invalid_paths = false;

    public String managed_folder_id;

    public ImageHandlingMethod image_handling;

    public MissingHandlingMethod missing_handling;
    private static final Logger logger = Logger.getLogger("dku.analysis.preprocessing");

    @Override
    public void check(String featureName, MLTask task) throws Exception {
        // Every input role is validated, including INPUT_PAST_ONLY.
        // usesCustomHandling accepts both input roles.
        if (!role.isInput()) return; // If the feature is not to be used, no need to be smart

        // role must be non-null because role.isInput() dereferences it. Both handling methods are
        // required before the per-method checks, so a feature with neither fails on missing
        // handling first.
        if (missing_handling == null) {
            throw ErrorContext.iaef("Feature %s has no missing handling method", featureName);
        }

        if (image_handling == null) {
            throw ErrorContext.iaef("Feature %s has no image handling method", featureName);
        }


        switch (image_handling) {
            case CUSTOM:
                // Custom code reads images from the feature's own managed_folder_id, so both the
                // code and the folder are required.
                ErrorContext.checkNotEmpty(customHandlingCode, "Feature '" + featureName + "' has no custom handling code");

                if (managed_folder_id == null) {
                    throw ErrorContext.iaef("Feature '%s' has no image location, you must provide the managed folder where the images are stored", featureName);
                }
                break;
            case EMBEDDING_EXTRACTION:
                if (this.pretrainedModelsParams == null) {
                    throw ErrorContext.iaef("Feature '%s' has no selected model, you must select a model to be used to preprocess your images", featureName);
                }

                ErrorContext.checkNotEmpty(this.pretrainedModelsParams.structureRefId,
                        " image embedding model id. (Please select a model for Feature '" + featureName + "' preprocessing )");
                // For a classical prediction task the image folder comes from the task's
                // managedFolderSmartId rather than from the feature; other task types skip this
                // check.
                if (task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask && StringUtils.isBlank(((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task).managedFolderSmartId)) {
                    throw ErrorContext.iaef("Feature '%s' has no image location, you must provide the managed folder where the images are stored", featureName);
                }
                break;
            default:
                // Reached only if a constant is added to ImageHandlingMethod without a case here.
                throw new Error(String.format("Unsupported image handling '%s'", image_handling));
        }
    }


    @Override
    public boolean usesCustomHandling() {
        if (!role.isInput()) return false;

        // True only for an input role with non-blank code and the CUSTOM method; code left behind
        // after switching to embedding extraction is ignored.
        return !StringUtils.isBlank(customHandlingCode) && (this.image_handling == ImageHandlingMethod.CUSTOM);
    }

    @Override
    public Optional<String> getUsedConnection() {
        // Empty unless embedding extraction has a non-null model id; LLMRemappingUtils resolves
        // the connection name from that id.
        return image_handling == ImageHandlingMethod.EMBEDDING_EXTRACTION && this.pretrainedModelsParams != null && this.pretrainedModelsParams.structureRefId != null
                ? LLMRemappingUtils.getConnectionName(this.pretrainedModelsParams.structureRefId)
                : Optional.empty();
    }

    @Override
    public Optional<String> getUsedLLMId() {
        if (this.image_handling != ImageHandlingMethod.EMBEDDING_EXTRACTION) return Optional.empty();
        if (this.pretrainedModelsParams == null) return Optional.empty();
        // A blank id is filtered to empty, so callers get either a non-blank id or nothing.
        return Optional.ofNullable(this.pretrainedModelsParams.structureRefId).filter(StringUtils::isNotBlank);
    }

    @Override
    public boolean replaceConnections(Map<String, String> connectionsReplacements) {
        if (this.image_handling != ImageHandlingMethod.EMBEDDING_EXTRACTION) return false;
        if (this.pretrainedModelsParams == null || this.pretrainedModelsParams.structureRefId == null) return false;
        // Returns true only when the utility maps the current id to a new one; in that case the
        // new id replaces the old one in place.
        Optional<String> newLlmId = LLMRemappingUtils.getNewLLMId(this.pretrainedModelsParams.structureRefId, connectionsReplacements);
        newLlmId.ifPresent(llmId -> this.pretrainedModelsParams.structureRefId = llmId);
        return newLlmId.isPresent();
    }

}
