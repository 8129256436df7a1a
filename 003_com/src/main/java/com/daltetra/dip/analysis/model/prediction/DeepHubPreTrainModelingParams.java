/*
 * Holds the training settings shared by the two computer-vision prediction types. It gives
 * defaults for optimizer, learning rate, batch size, epochs, early stopping and image
 * augmentations, and has one subclass per type that carries its pretrained backbone choice. build
 * picks the subclass from a prediction type in code, and the static block registers a JSON adapter
 * that makes the same choice from the "type" field when reading. Because the subclass constructors
 * set type, both paths agree on it. validateParameters range-checks the numeric settings and is
 * called by the expander before it builds the modeling set.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ParameterChecks;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public abstract class DeepHubPreTrainModelingParams implements PreTrainModelingParams {
    /**
     * Only the two deep-hub types are accepted; any other prediction type throws
     * IllegalArgumentException. Each returned subclass has already set its own type in its
     * constructor.
     */
    public static DeepHubPreTrainModelingParams build(PredictionMLTask.PredictionType predictionType) {
        switch (predictionType) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                return new ObjectDetectionPreTrainModelingParams();
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                return new ImageClassificationPreTrainModelingParams();
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + predictionType);
        }
    }

    public boolean dummy = false;

    public PredictionMLTask.PredictionType type;

    public enum LrScheduler {
        PLATEAU,
        STEP,
        EXPONENTIAL,
    }

    public enum Optimizer {
        ADAM,
        SGD,
        RMSPROP,
        ADAMAX,
        ADAGRAD,
        ADADELTA,
    }

    /**
     * Has no default, so it and its evaluationMetric must be set before getEvaluationMetricName is
     * called.
     */
    public DeepHubMetricParams metrics;

    /** Parameters relative to training */
    public static class DeepHubModelOptimizationSplitParams {
        public float trainSplitRatio = 0.8f;
        public int seed = 1337;
    }

    public DeepHubModelOptimizationSplitParams modelOptimizationSplitParams
            = new DeepHubModelOptimizationSplitParams();

    /** Parameters for an augmentation (common to all augmentations) */
    static class ImageAugmentationParam {
        /**
         * By default an augmentation is enabled and applied with probability 1.0. AffineParams
         * overrides this for the flips, which start disabled with probability 0.5.
         */
        boolean enabled = true;
        float probability = 1.0f;

        ImageAugmentationParam() {
        }

        ImageAugmentationParam(boolean enabled, float probability) {
            this.enabled = enabled;
            this.probability = probability;
        }
    }

    /** Parameters for an image augmentation with random rotation */
    static class RotateParams extends ImageAugmentationParam {
        /** Maximum of the range (in degree).
         * Rotation values are sampled from
         * U(-max_rotation, +max_rotation).*/
        float maxRotation = 30.0f;
    }

    /** Parameters for an affine augmentation (V & H flip & rotation). */
    static class AffineParams {
        /**
         * Both flips start disabled at probability 0.5. Rotation inherits enabled=true,
         * probability 1.0 and a 30 degree maximum, so among the affine augmentations only rotation
         * is active by default.
         */
        ImageAugmentationParam verticalFlip = new ImageAugmentationParam(false, 0.5f);
        ImageAugmentationParam horizontalFlip = new ImageAugmentationParam(false, 0.5f);
        RotateParams rotate = new RotateParams();
    }

    /** Parameters for the color jitter augmentation. */
    static class ColorJitterParams extends ImageAugmentationParam {
        /** Maximum contrast offset ∈ [0,1]. The contrast offset is then sampled
         * from U(-contrastOffset, +contrastOffset).*/
        float contrast = 0.2f;

        /** Maximum brightness offset ∈ [0,1]. The brightness offset is then sampled
         * from U(-brigtnessOffset, +brightnessOffset).*/
        float brightness = 0.2f;

        /** Maximum hue offset ∈ [0,1]. The hue offset is then sampled
         * from U(-hueOffset, +hueOffset).*/
        float hue = 0.2f;
    }

    /** Parameters for the random crop augmentation. */
    static class RandomCropParams extends ImageAugmentationParam {
        /**
         * Minimum ratio of preserved bounding box after the probability that the
         * augmentation is applied.
         */
        float minKeptRatio = 0.75f;

        /**
         * If <b>true</b> preserve aspect ratio in the image after crop (This
         * parameter can change the minKeptRatio in order to preserve the aspect ratio and can
         * not be applied for all bounding boxes in a large scale dataset
         */
        boolean preserveAspectRatio = true;
    }

    /** Image augmentation params */
    public static class ImageAugmentationParams {
        /**
         * Color jitter and random crop inherit enabled=true, so with default params both run on
         * every image alongside rotation.
         */
        ColorJitterParams colorJitter = new ColorJitterParams();
        AffineParams affine = new AffineParams();
        RandomCropParams crop = new RandomCropParams();
    }

    /**
     * Defaults to enabled, with a patience of 5 and a minDelta of 0. validateParameters rejects a
     * negative value for either of these.
     */
    static class EarlyStopping {
        boolean enabled = true;
        double minDelta = 0.;
        int patience = 5;
    }

    /**
     * These defaults are shared by both subclasses. The image classification constructor raises
     * perDeviceBatchSize from 2 to 32, while object detection keeps 2.
     */
    public double learningRate = 0.0001;
    public int nbFinetunedLayers = 0;
    public int perDeviceBatchSize = 2;
    public int epochs = 50;
    public double weightDecay = 0.0;
    public Optimizer optimizer = Optimizer.ADAM;
    public LrScheduler lrScheduler = LrScheduler.PLATEAU;
    public EarlyStopping earlyStopping = new EarlyStopping();
    public int processCountPerNode = 1;
    public ImageAugmentationParams augmentationParams = new ImageAugmentationParams();
    public boolean enableParallelDataLoading = false;
    public int numWorkers = 2;

    /**
     * Learning rate, batch size and epochs must be strictly positive. Weight decay, early-stopping
     * minDelta and patience, and the fine-tuned layer count may be zero but not negative. For
     * example, learningRate 0 fails the first check, while weightDecay 0 passes its check. The
     * checks run in order, and each goes through ErrorContext.check with its own message.
     */
    public void validateParameters(SingleTargetPredictionMLTask.DeepHubPredictionMLTask task, ParameterChecks checks) {
        ErrorContext.check(learningRate > 0, "Learning rate must be > 0");
        ErrorContext.check(perDeviceBatchSize > 0, "perDeviceBatchSize must be > 0");
        ErrorContext.check(epochs > 0, "Number of epochs must be > 0");
        ErrorContext.check(weightDecay >= 0, "Weight decay must be >= 0");
        ErrorContext.check(earlyStopping.minDelta >= 0, "Early stopping min_delta must be >= 0");
        ErrorContext.check(earlyStopping.patience >= 0, "Early stopping patience must be >= 0");
        ErrorContext.check(nbFinetunedLayers >= 0, "Number of fine-tuned layers must be >= 0");
    }

    @Override
    public ModelTrainInfo.PreSearchDescription generatePreTrainDescription() {
        return null;
    }

    @Override
    public String getEvaluationMetricName() {
        // Returns the enum constant's name, such as AVERAGE_PRECISION_IOU50. It throws
        // NullPointerException if metrics or its evaluationMetric is unset.
        return metrics.evaluationMetric.toString();
    }

    public static class ObjectDetectionPreTrainModelingParams extends DeepHubPreTrainModelingParams {

        /**
         * Setting type here keeps the value that the JSON adapter dispatches on in step with the
         * concrete class.
         */
        public ObjectDetectionPreTrainModelingParams() {
            this.type = PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION;
        }

        @Override
        public String generateName() {
            return "Object detection";
        }

        public enum PretrainedModel {
            FASTERRCNN,
        }

        /**
         * Only one pretrained backbone is offered for object detection, and it is the default.
         */
        public PretrainedModel pretrainedModel = PretrainedModel.FASTERRCNN;
    }

    public static class ImageClassificationPreTrainModelingParams extends DeepHubPreTrainModelingParams {
        /**
         * The batch size is raised here, after the parent field initializer has set it to 2.
         */
        public ImageClassificationPreTrainModelingParams() {
            this.type = PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION;
            this.perDeviceBatchSize = 32;
        }

        @Override
        public String generateName() {
            return "Image classification";
        }

        public enum PretrainedModel {
            EFFICIENTNET_B0,
            EFFICIENTNET_B4,
            EFFICIENTNET_B7
        }

        public PretrainedModel pretrainedModel = PretrainedModel.EFFICIENTNET_B4;
    }

    static {
        // Registered once, when the class is loaded, so that reading JSON into the abstract type
        // yields one of the concrete subclasses, since the abstract class itself cannot be
        // instantiated.
        JSON.registerAdapter(DeepHubPreTrainModelingParams.class, new JSON.Adapter<DeepHubPreTrainModelingParams>() {

            @Override
            public DeepHubPreTrainModelingParams deserialize(
                    JsonElement jsonElement,
                    Type scriptType,
                    JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                JsonObject jsonObj = jsonElement.getAsJsonObject();

                // If the "type" field is missing, get returns null and getAsString throws. A value
                // matching neither deep-hub type falls through to the IllegalArgumentException
                // below.
                String type = jsonObj.get("type").getAsString();
                if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION.name().equals(type)) {
                    return jsonDeserializationContext.deserialize(jsonElement, ObjectDetectionPreTrainModelingParams.class);
                }

                if (PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION.name().equals(type)) {
                    return jsonDeserializationContext.deserialize(jsonElement, ImageClassificationPreTrainModelingParams.class);
                }

                throw new IllegalArgumentException("Unsupported type:" + type);
            }

            @Override
            public JsonElement serialize(DeepHubPreTrainModelingParams params, Type type, JsonSerializationContext ctx) {
                // Delegates back to the context with the object itself, whose runtime class then
                // decides which fields are written.
                return ctx.serialize(params);
            }
        });
    }
}
