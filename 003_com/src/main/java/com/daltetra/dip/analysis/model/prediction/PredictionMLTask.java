package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Base for prediction tasks. Each subclass declares which prediction types it accepts, and
 * setPredictionType rejects every other type.
 */
public abstract class PredictionMLTask extends MLTask {

    /**
     * Assigning this field directly skips the supported-type check that setPredictionType
     * performs.
     */
    public PredictionType predictionType;
    public SplitParams splitParams;

    public PredictionMLTask() {
        // Set in the base constructor, so every subclass reports PREDICTION without having to set
        // it itself.
        this.taskType = MLTaskType.PREDICTION;
    }

    /**
     * Prediction type category. This groups several prediction type together roughly based on same capabilities and
     * and behaviours. Some prediction type are a singleton because of their specificities, despite having similarities
     * with others (multiclass and binary classification for example)
     *
     * <p>
     *     Each prediction type category has an underlying set of capabilities (currently flat boolean properties).
     *     Some are specific to one type, and some are sort of grouped together for simplicity.
     * </p>
     *
     * <p>
     *     Each prediction type{@link PredictionType} belongs to a single category, allowing to query the capabilities
     *     directly on the prediction type.
     * </p>
     */
    public enum PredictionTypeCategory {
        /** Both BINARY_CLASSIFICATION and MULTICLASS prediction type are in this group capabilities wise */
        CLASSIFICATION(true),
        /** Only REGRESSION will be part of this classification */
        REGRESSION(true),
        /** MULTI_TARGET_REGRESSION is the only one in this category for now */
        MULTI_TARGET_PREDICTION(false, false, false, false, false, true, true),
        /** Deep Hub deep learning capabilities like image classification/object detection */
        DEEP_HUB_IMAGE(false),
        /** Forecasting, as there is only one Timeseries prediction type at the moment */
        TIMESERIES_FORECAST(true, false, false, false, false, false, true),
        /** For now CAUSAL_* is not marked as supported for any non-specific feature */
        CAUSAL(false);

        public final boolean supportsPartitioning;
        public final boolean supportsEnsemble;
        public final boolean supportsDocumentExport;
        public final boolean supportsMLAssertions;
        public final boolean supportsMLOverrides;
        public final boolean supportsGuessTrainDeploy;
        public final boolean canCopySettingsWithinCategory;

        /**
         * Shorthand that gives all seven capabilities the same value. CLASSIFICATION(true) enables
         * all of them and CAUSAL(false) enables none.
         */
        PredictionTypeCategory(boolean simpleCategory) {
            this(simpleCategory, simpleCategory, simpleCategory, simpleCategory, simpleCategory, simpleCategory, simpleCategory);
        }

        /**
         * The booleans are positional and must follow the field order. Swapping two arguments
         * compiles but silently changes capabilities. For example, TIMESERIES_FORECAST here gets
         * partitioning and copying within its category, and nothing else.
         */
        PredictionTypeCategory(boolean supportsPartitioning,
                               boolean supportsEnsemble,
                               boolean supportsDocumentExport,
                               boolean supportsMLAssertions,
                               boolean supportsMLOverrides,
                               boolean supportsGuessTrainDeploy,
                               boolean canCopySettingsWithinCategory) {
            this.supportsPartitioning = supportsPartitioning;
            this.supportsEnsemble = supportsEnsemble;
            this.supportsDocumentExport = supportsDocumentExport;
            this.supportsMLAssertions = supportsMLAssertions;
            this.supportsMLOverrides = supportsMLOverrides;
            this.supportsGuessTrainDeploy = supportsGuessTrainDeploy;
            this.canCopySettingsWithinCategory = canCopySettingsWithinCategory;
        }
    }

    @UIModel
    public enum PredictionType {
        BINARY_CLASSIFICATION(PredictionTypeCategory.CLASSIFICATION),
        REGRESSION(PredictionTypeCategory.REGRESSION),
        MULTICLASS(PredictionTypeCategory.CLASSIFICATION),
        MULTI_TARGET_REGRESSION(PredictionTypeCategory.MULTI_TARGET_PREDICTION),
        DEEP_HUB_IMAGE_OBJECT_DETECTION(PredictionTypeCategory.DEEP_HUB_IMAGE),
        DEEP_HUB_IMAGE_CLASSIFICATION(PredictionTypeCategory.DEEP_HUB_IMAGE),
        TIMESERIES_FORECAST(PredictionTypeCategory.TIMESERIES_FORECAST),
        CAUSAL_BINARY_CLASSIFICATION(PredictionTypeCategory.CAUSAL),
        CAUSAL_REGRESSION(PredictionTypeCategory.CAUSAL);

        public final PredictionTypeCategory category;

        PredictionType(PredictionTypeCategory category) {
            this.category = category;
        }

        public boolean supportsPartitioning() {
            return category.supportsPartitioning;
        }

        public boolean supportsEnsemble() {
            return category.supportsEnsemble;
        }

        public boolean supportsMLAssertions() {
            return category.supportsMLAssertions;
        }

        public boolean supportsMLOverrides() {
            return category.supportsMLOverrides;
        }

        public boolean supportsGuessTrainDeploy() {
            return category.supportsGuessTrainDeploy;
        }

        /**
         * This is not backed by a category flag. Only the CLASSIFICATION and REGRESSION categories
         * return true, so a new category needs an explicit change here.
         */
        public boolean supportsMLflowAndExternal() {
            return category == PredictionTypeCategory.CLASSIFICATION || category == PredictionTypeCategory.REGRESSION;
        }

        /**
         * Compares against the single type rather than a category. Any other multi-target type
         * added later would report true unless it is listed here.
         */
        public boolean hasSingleTarget() {
            return this != MULTI_TARGET_REGRESSION;
        }

        /**
         * Checks if settings can be copied between two prediction types.
         *
         * <p>
         *     If a prediction type supports copy within its category, settings from the whole category
         *     can be copied, and otherwise only the same type of prediction types. It is a flat definition for now.
         * </p>
         *
         * @param fromType the previous prediction type, might be {@code null} when no previous type is set
         * @return whether or not we can copy settings from a task with given prediction type to this one
         */
        public boolean canCopySettings(@Nullable PredictionType fromType) {
            // MULTICLASS from BINARY_CLASSIFICATION gives true, because CLASSIFICATION copies
            // within its category. DEEP_HUB_IMAGE_CLASSIFICATION from
            // DEEP_HUB_IMAGE_OBJECT_DETECTION gives false, because that category's flag is off and
            // the types must then be equal. A null fromType gives false in both branches.
            return category.canCopySettingsWithinCategory ? fromType != null && this.category == fromType.category : this == fromType;
        }
    }

    public void setPredictionType(PredictionType predictionType) {
        // EnumSet.contains(null) is false, so null is rejected here as well. The field keeps its
        // previous value whenever the exception is thrown.
        if (!getSupportedPredictionTypes().contains(predictionType)) {
            throw new IllegalArgumentException(String.format("Unsupported prediction type: %s. Valid types are: %s", predictionType, getSupportedPredictionTypes()));
        }
        this.predictionType = predictionType;
    }

    @Override
    public abstract PredictionPreprocessingParams getPreprocessingParams();

    public abstract String targetsToString();
    public abstract boolean isPartitioned();

    public abstract PredictionGuesser<? extends PredictionMLTask> getGuesser(MemTable sampledMemTable);
    public abstract Optional<MLAssertionsParams> getAssertionsParams();
    /**
     * By default there are no overrides. Only subclasses that support them return a value.
     */
    public Optional<MLOverridesParams> getOverridesParams() { return Optional.empty(); }

    public abstract Optional<PartitionedModelParams> getPartitionedModel();

    @Override
    public abstract ResolvedPredictionCoreParams buildResolvedCoreParams(String preTrainModelId) throws IOException;

    /**
     * This is the set that setPredictionType checks against, and it is also listed in its error
     * message.
     */
    protected abstract EnumSet<PredictionType> getSupportedPredictionTypes();

    protected boolean isManagedFolderUsed() {
        // Only INPUT features of type IMAGE count. An IMAGE feature with any other role is
        // ignored, and an empty per_feature map gives false.
        for(FeaturePreprocessingParams fp: getPreprocessingParams().per_feature.values()) {
            if (fp.role.equals(FeaturePreprocessingParams.Role.INPUT) && fp.type.equals(FeaturePreprocessingParams.FeatureType.IMAGE)){
                return true;
            }
        }
        return false;
    }

    /**
     * Tabular tasks can be partitioned and carry a guess policy that selects which guesser builds
     * their settings.
     */
    public static abstract class TabularPredictionMLTask extends SingleTargetPredictionMLTask {

        public PredictionGuessPolicy guessPolicy;
        public PartitionedModelParams partitionedModel = new PartitionedModelParams();
        public PredictionModelingParams modeling;

        @Override
        public abstract TabularPredictionPreprocessingParams getPreprocessingParams();

        @Override
        public boolean isPartitioned() {
            // A null prediction type does not block partitioning. Otherwise the type must allow
            // it, and the partition settings must exist and be enabled.
            return (predictionType == null || predictionType.supportsPartitioning()) && partitionedModel != null && partitionedModel.isEnabled();
        }

        public void setGuessPolicy(PredictionGuessPolicy guessPolicy) {
            // EnumSet.contains(null) is false, so a null policy is rejected here too. Direct
            // writes to the public field skip this check.
            if (!getSupportedGuessPolicies().contains(guessPolicy)) {
                throw new IllegalArgumentException(String.format("Unsupported guess policy: %s. Valid policies are: %s", guessPolicy, getSupportedGuessPolicies()));
            }
            this.guessPolicy = guessPolicy;
        }

        /**
         * Each subclass lists the policies its guesser can handle; setGuessPolicy and the casts in
         * getGuesser rely on this set.
         */
        protected abstract EnumSet<PredictionGuessPolicy> getSupportedGuessPolicies();

        @Override
        public Optional<PartitionedModelParams> getPartitionedModel() {
            return Optional.ofNullable(partitionedModel);
        }

        public PredictionModelingParams getModeling() {
            return modeling;
        }
    }
}
