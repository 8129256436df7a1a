/*
 * Defines a prediction task with several target columns, plus its regression variant, which adds
 * the guess policy, weighting, time ordering and assertion settings. The base class joins the
 * targets for display and reports the task as not partitioned. The regression subclass defaults to
 * the multi-target guess policy and supports only the multi-target regression prediction type. It
 * builds resolved core params by copying its own fields and the inherited prediction type, backend
 * type and diagnostics settings into a new object.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.guess.MultiTargetRegressionPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.preprocessing.ClassicalPredictionPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemTable;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class MultiTargetPredictionMLTask extends PredictionMLTask {

    public List<String> multiTargetVariables;
    public PredictionModelingParams modeling;
    public ClassicalPredictionPreprocessingParams preprocessing;

    @Override
    public ClassicalPredictionPreprocessingParams getPreprocessingParams() {
        return preprocessing;
    }

    @Override
    public String targetsToString() {
        // Joins the targets with a comma and a space, so ["a", "b"] becomes "a, b"; commons-lang
        // returns null for a null list.
        return StringUtils.join(multiTargetVariables, ", ");
    }

    @Override
    public boolean isPartitioned() {
        // Always false, which matches the empty result of getPartitionedModel below.
        return false;
    }

    @Override
    public Optional<PartitionedModelParams> getPartitionedModel() {
        return Optional.empty();
    }

    public static class MultiTargetRegressionPredictionMLTask extends MultiTargetPredictionMLTask {

        public PredictionGuessPolicy guessPolicy;
        public WeightParams weight = new WeightParams();
        public TimeOrderingParams time = new TimeOrderingParams();
        public MLAssertionsParams assertionsParams = new MLAssertionsParams();
        public @Nullable String managedFolderSmartId;


        public MultiTargetRegressionPredictionMLTask() {
            this.guessPolicy = PredictionGuessPolicy.MULTI_TARGET_DEFAULT;
        }

        @Override
        protected EnumSet<PredictionType> getSupportedPredictionTypes() {
            return EnumSet.of(PredictionType.MULTI_TARGET_REGRESSION);
        }

        /**
         * The policy's meta builds the guesser; the unchecked cast assumes it is a multi-target
         * regression guesser and throws ClassCastException if it is not.
         */
        @SuppressWarnings("unchecked")
        @Override
        public MultiTargetRegressionPredictionGuesser<?> getGuesser(MemTable memTable) {
            return (MultiTargetRegressionPredictionGuesser<?>) guessPolicy.meta.getGuesser(this, memTable);
        }

        @Override
        public Optional<MLAssertionsParams> getAssertionsParams() {
            // ofNullable makes a task whose assertionsParams was set to null report empty instead
            // of failing.
            return Optional.ofNullable(assertionsParams);
        }

        /**
         * Assigns fields by reference, so the resolved params share the target list and settings
         * objects with this task.
         */
        @Override
        public ResolvedMultiTargetRegressionPredictionCoreParams buildResolvedCoreParams(String projectKey) throws IOException {
            ResolvedMultiTargetRegressionPredictionCoreParams rpcp = new ResolvedMultiTargetRegressionPredictionCoreParams();
            rpcp.prediction_type = predictionType;
            rpcp.multi_target_variables = multiTargetVariables;
            rpcp.weight = weight;
            rpcp.time = time;
            rpcp.backendType = backendType;
            rpcp.executionParams = TrainExecutionParams.fromMLTask(this, projectKey);
            rpcp.diagnosticsSettings = diagnosticsSettings;
            // Passes the folder id on only when isManagedFolderUsed() holds; otherwise it stays
            // null even if the task has one set.
            rpcp.managedFolderSmartId = isManagedFolderUsed() ? managedFolderSmartId : null;
            return rpcp;
        }

        public PredictionModelingParams getModeling() {
            return modeling;
        }
    }
}
