package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Persisted evaluation metadata. ref and modelRef are FileTransient, so they are not read from the
 * file and must be set through setTransientReference after loading.
 */
public class ModelEvaluation {

	/* Reference */
	@JSON.FileTransient
	public FullModelEvaluationId ref;

	// ref to the evaluated saved model version, if any
	@Nullable
	@JSON.FileTransient
	public FullModelId modelRef;

	public BaseUserMeta userMeta = new BaseUserMeta();
	public KernelsModelEvaluationStoresService.EvaluateRecipeParams evaluateRecipeParams; //params of the recipe
	public boolean hasDriftReference;

	public static enum ModelType { ANALYSIS_MODEL, SAVED_MODEL, EXTERNAL }
	public ModelType modelType;
	// one of {EvaluatedDSSModel, EvaluatedExternalModel}, see ModelType
	public JsonObject modelParams;

	public long created;

	public static class EvaluatedModel {
		public String name;
	}

	// when MEE evaluates a DSS model
	public static class EvaluatedDSSModel extends EvaluatedModel {
		public String ref;				// model ref
		public String versionId; 		// saved model version
		public String partitionName;
		public String description;
		public String versionName;
		public long trainEndTime;

		public boolean isPartitioned;
		public boolean isEnsembled;
	}

	/**
	 * This method returns the model parameters converted as a concrete subclass depending on the model type. Note that
	 * it is advised to call this method with the correct class to avoid unexpected behaviour
	 * @param clazz represents a subclass of {EvaluatedDSSModel, EvaluatedExternalModel}
	 * @param <T> The actual class that handles the serialisation of {@link ModelEvaluation#modelParams}
	 * @return A new object of class T deserialized from the {@link ModelEvaluation#modelParams} JSONObject
	 */
	public <T extends EvaluatedModel> T getModelParamsAs(Class<T> clazz) {
		// Parses modelParams again on every call. Edits to the returned object do not change
		// modelParams until written back.
		return JSON.parse(this.modelParams, clazz);
	}

	// when MEE is evaluating an external model
	public static class EvaluatedExternalModel extends EvaluatedModel {
		public String description;
	}

	// Sets the transient ref and, for saved models, resolves the evaluated model version
	public void setTransientReference(FullModelEvaluationId ref) {
		// Only checked when assertions are enabled. In production an analysis model passes through
		// and gets no modelRef.
		assert ModelType.ANALYSIS_MODEL != this.modelType;
		this.ref = ref;
		if (modelType == ModelType.SAVED_MODEL) {
			EvaluatedDSSModel esm = getModelParamsAs(EvaluatedDSSModel.class);
			// esm.ref is resolved against this evaluation's project. The saved model's project key
			// therefore comes from the resolved location, which can differ from ref's project.
			AnyLoc savedModelRef = DatasetLocUtils.DatasetLoc.resolveSmart(ref.getProjectKey(), esm.ref);
			this.modelRef = new FullModelId(savedModelRef.getProjectKey(), savedModelRef.getId(), esm.versionId);
		}
	}

	public static enum DataType {
		DATASET, SPLIT, EXTERNAL
	}

	public static class EvaluatedDataset implements EvaluatedData {
		public String ref;
		public List<String> partitions = Lists.newArrayList();
	}

	public static class EvaluatedSplit implements EvaluatedData {
		public long generationDate;
		public String datasetName;
		public List<String> partitions = Lists.newArrayList();
	}

	public static class EvaluatedExternalData implements EvaluatedData {
		public String name;
	}

	public interface EvaluatedData {}

	/**
	 * -1 is the default and stays distinct from a genuine count of zero rows.
	 */
	public long nbEvaluationRows = -1;
	public DataType trainDataType;
	/**
	 * Only DATASET or SPLIT are expected here; EXTERNAL is listed only for dataParams.
	 */
	public JsonObject trainDataParams;		// one of {EvaluatedDataset, EvaluatedSplit}, as defined by trainDataType

	public DataType dataType;
	public JsonObject dataParams;		// one of {EvaluatedDataset, EvaluatedSplit, EvaluatedExternalData}, as defined by dataType

	public <T extends EvaluatedData> T getTrainDataParamsAs(Class<T> clazz) {
		return JSON.parse(this.trainDataParams, clazz);
	}

	public <T extends EvaluatedData> T getDataParamsAs(Class<T> clazz) {
		return JSON.parse(this.dataParams, clazz);
	}

	/* Evaluation */
	public PredictionMLTask.PredictionType predictionType;
	public String predictionVariable;
	public String targetVariable;
	public String weightsVariable;

	public boolean outputProbabilities;
	public static class EvaluationModelInfoProba {
		public int index;
		public String column;

		public EvaluationModelInfoProba() {}
		public EvaluationModelInfoProba(int index, String column) {
			this.index = index;
			this.column = column;
		}
	}
	/**
	 * Each entry maps a probability column name to its index.
	 */
	public List<EvaluationModelInfoProba> probaColumns;
	public boolean thresholdAutoOptimized;
	public double activeClassifierThreshold;


	public MetricParams metricParams = new MetricParams();
	public EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetType = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
	public FullModelId smvToFilterLogsOn;
	public boolean limitSampling = true;

	/**
	 * Identity is ref alone, so ref must be set before comparing. Two evaluations with the same
	 * ref are equal whatever their other fields.
	 */
	@Override
	public boolean equals(Object object) {
	  if (this == object) {
	    return true;
	  }
	  if (object == null || getClass() != object.getClass()) {
	    return false;
	  }
	  ModelEvaluation that = (ModelEvaluation) object;
	  return ref.equals(that.ref);
	}

	/**
	 * Kept consistent with equals by hashing ref only.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(ref);
	}

	/**
	 * Null for every type except SAVED_MODEL. Otherwise it computes the same id that
	 * setTransientReference stores in modelRef.
	 */
	public FullModelId getBackingFullModelId() {
		if (ModelType.SAVED_MODEL == this.modelType) {
			EvaluatedDSSModel esm = getModelParamsAs(EvaluatedDSSModel.class);
			AnyLoc ref = AnyLoc.resolveSmart(this.ref.getProjectKey(), esm.ref);
			return new FullModelId(ref.getProjectKey(), ref.getId(), esm.versionId);
		} else {
			return null;
		}
	}

	/**
	 * Null when the ref has no drift reference; otherwise the schema is read from disk on each
	 * call.
	 */
	public Schema getDriftReferenceSchema() throws IOException {
		if (ref.hasDriftReference()) {
			return JSON.parseFile(ref.getDriftReferenceSchemaFile(), Schema.class);
		}
		return null;
	}
}
