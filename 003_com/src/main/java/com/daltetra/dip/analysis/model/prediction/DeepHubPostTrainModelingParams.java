package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;

/**
 * Resolved parameters of a trained computer vision model. The subclass follows the prediction
 * type held in type, which PostTrainModelingParams reads back to pick it.
 */
public abstract class DeepHubPostTrainModelingParams implements PostTrainModelingParams {

    public PredictionMLTask.PredictionType type;

    @Override
    public ModelTrainInfo.PostSearchDescription generatePostSearchDescription(ModelTrainInfo.PreSearchDescription ps, PreTrainModelingParams pre) {
        // These models have no hyperparameter search, so no description either
        return null;
    }

    public static class ObjectDetectionPostTrainModelingParams extends DeepHubPostTrainModelingParams {
        public DeepHubPreTrainModelingParams.ObjectDetectionPreTrainModelingParams.PretrainedModel pretrainedModel;

        public ObjectDetectionPostTrainModelingParams() {
            this.type = PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION;
        }

        /** The name of the pretrained model that was fine-tuned, e.g. FASTERRCNN */
        @Override
        public String getAlgorithmName() {
            return pretrainedModel.name();
        }
    }

    public static class ImageClassificationPostTrainModelingParams extends DeepHubPostTrainModelingParams {
        public DeepHubPreTrainModelingParams.ImageClassificationPreTrainModelingParams.PretrainedModel pretrainedModel;

        public ImageClassificationPostTrainModelingParams() {
            this.type = PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION;
        }

        /** The name of the pretrained model that was fine-tuned, e.g. EFFICIENTNET_B4 */
        @Override
        public String getAlgorithmName() {
            return pretrainedModel.name();
        }
    }
}
