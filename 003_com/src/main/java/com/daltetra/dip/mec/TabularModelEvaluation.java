/*
 * Stores one tabular model evaluation: which model was evaluated (analysis, saved or external),
 * its raw parameters as JSON, its prediction, target, weight and probability columns, thresholds,
 * metric settings and optional text or image drift. setTransientReference turns a saved model's
 * smart ref into a FullModelId held in modelRef. getBackingFullModelId computes the same kind of
 * id without storing it. getDataSchema derives the input-data schema by stripping model-related
 * columns from the scored schema and widening integer columns to FLOAT.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.mec.drift.ImageDriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class TabularModelEvaluation extends AbstractModelEvaluation {
    public static final String TYPE = "tabular";

    @JSON.FileTransient
    public @Nullable FullModelId modelRef;
    public KernelsModelEvaluationStoresService.@Nullable EvaluateRecipeParams evaluateRecipeParams;
    /**
     * Raw JSON whose shape depends on modelType. The saved-model paths read it as
     * EvaluatedDSSModel through getModelParamsAs.
     */
    public @Nullable JsonObject modelParams;
    public @Nullable ModelType modelType;

    public boolean hasDriftReference;
    
    public JsonObject trainDataParams;
    public AbstractModelEvaluation.DataType trainDataType;

    public PredictionMLTask.PredictionType predictionType;
    public String predictionVariable;
    public String targetVariable;
    public List<String> multiTargetPredictionVariables;
    public List<String> multiTargetVariables;
    public String weightsVariable;
    public boolean outputProbabilities;
    /**
     * Each entry pairs a class index with a probability column name. prepareParams rebuilds the
     * list for probability-aware saved classifiers, and getDataSchema removes every listed column.
     */
    public List<EvaluationModelInfoProba> probaColumns;
    public boolean thresholdAutoOptimized;
    public double activeClassifierThreshold;
    public double referenceClassifierThreshold;
    public MetricParams metricParams = new MetricParams();
    public FullModelId smvToFilterLogsOn;
    public boolean skipScoring;
    public boolean hasModel = true;

    /*
     * Optional drift
     */
    public boolean hasTextDrift = false;
    public TextDriftParams textDriftParams;

    public boolean hasImageDrift = false;
    public ImageDriftParams imageDriftParams;
    
    public String managedFolderSmartId;

    /**
     * Unchecked cast: nothing verifies that the JSON matches clazz beyond what JSON.parse
     * enforces.
     */
    public <T extends EvaluatedModel> T getModelParamsAs(Class<T> clazz) {
        return (T) JSON.parse(modelParams, clazz);
    }

    @Override
    public void setTransientReference(FullModelEvaluationId ref) {
        super.setTransientReference(ref);
        // Checked only when assertions are enabled; analysis-model evaluations are not expected to
        // reach this method.
        assert ModelType.ANALYSIS_MODEL != modelType;
        if (modelType == ModelType.SAVED_MODEL) {
            EvaluatedDSSModel esm = getModelParamsAs(EvaluatedDSSModel.class);
            // The saved-model ref string is resolved against the evaluation's own project key. The
            // resulting project and id, plus versionId, form modelRef.
            AnyLoc saveModelRef = DatasetLocUtils.DatasetLoc.resolveSmart(ref.getProjectKey(), esm.ref);
            this.modelRef = new FullModelId(saveModelRef.getProjectKey(), saveModelRef.getId(), esm.versionId);
        }
    }

    /**
     * Computes the same id as setTransientReference without caching it, resolving through
     * AnyLoc.resolveSmart. It needs ref to be set, and it returns null for non-saved models.
     */
    public FullModelId getBackingFullModelId() {
        if (ModelType.SAVED_MODEL == modelType) {
            EvaluatedDSSModel esm = getModelParamsAs(EvaluatedDSSModel.class);
            AnyLoc ref = AnyLoc.resolveSmart(this.ref.getProjectKey(), esm.ref);
            return new FullModelId(ref.getProjectKey(), ref.getId(), esm.versionId);
        }
        return null;
    }

    @Override
    public boolean onDSSSavedModel() {
        return modelType == ModelType.SAVED_MODEL;
    }

    @Override
    public Schema getDataSchema() throws IOException {
        // Starts from the scored schema and removes the prediction, target, weight and probability
        // columns, treating null single names and null lists as absent. For example, scored
        // columns age (integer), target, prediction and proba_yes leave only age, retyped as
        // FLOAT.
        Schema outputSchema = ref.getScoredSchema();
        if (this.predictionVariable != null) {
            outputSchema.removeColumn(this.predictionVariable);
        }
        // The getters turn null multi-target lists into empty lists, so these loops need no null
        // check.
        for (String predictionVariable : this.getMultiTargetPredictionVariables()) {
            outputSchema.removeColumn(predictionVariable);
        }
        if (this.weightsVariable != null) {
            outputSchema.removeColumn(this.weightsVariable);
        }
        if (this.targetVariable != null) {
            outputSchema.removeColumn(this.targetVariable);
        }
        for (String targetVariable : this.getMultiTargetVariables()) {
            outputSchema.removeColumn(targetVariable);
        }
        if (this.probaColumns != null) {
            for (EvaluationModelInfoProba probaColumn: this.probaColumns) {
                outputSchema.removeColumn(probaColumn.column);
            }
        }
        for (SchemaColumn column : outputSchema.getColumns()) {
            if (column.getType().isInteger()) {
                column.setType(Type.FLOAT);
            }
        }
        return outputSchema;
    }

    public List<String> getMultiTargetPredictionVariables() {
        return multiTargetPredictionVariables == null ? Collections.emptyList() : multiTargetPredictionVariables;
    }

    public List<String> getMultiTargetVariables() {
        return multiTargetVariables == null ? Collections.emptyList() : multiTargetVariables;
    }

    public static class EvaluatedModel {
        public String name;
    }

    public static class EvaluatedDSSModel extends EvaluatedModel {
        public String ref;
        public String versionId;
        public String partitionName;
        public String description;
        public String versionName;
        public long trainEndTime;
        public boolean isPartitioned;
        public boolean isEnsembled;
    }

    public enum ModelType {
        ANALYSIS_MODEL,
        SAVED_MODEL,
        EXTERNAL
    }

    public static class EvaluatedExternalModel extends EvaluatedModel {
        public String description;
    }

    /**
     * index is the class index that column holds probabilities for, as set from target remapping
     * values.
     */
    public static class EvaluationModelInfoProba {
        public int index;
        public String column;

        public EvaluationModelInfoProba() {
        }

        public EvaluationModelInfoProba(int index, String column) {
            super();
            this.index = index;
            this.column = column;
        }
    }
}
