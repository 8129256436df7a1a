/*
 * Model-like record for an evaluation tied to a FullModelId, always created with the
 * DOCTOR_MODEL_EVALUATION type. The constructor copies the type and params from the optional
 * train-data and model descriptors into inherited fields, and stores the labels and metrics as
 * given.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.List;

public class FullModelIdEvaluationInfo extends ModelLikeInfo {
	public FullModelId ref;
	public PredictionModelPerformanceMetrics metrics;
	
	public FullModelIdEvaluationInfo(
			FullModelId ref,
			KernelsModelEvaluationStoresService.ModelTypeAndParams modelTypeAndParams,
			KernelsModelEvaluationStoresService.DataTypeAndParams trainDataTypeAndParams,
			List<SimpleKeyValue> labels,
			PredictionModelPerformanceMetrics metrics) {
		super(ModelLikeType.DOCTOR_MODEL_EVALUATION);
		// Checked only when assertions are enabled; when given, the model must be a saved model.
		assert null == modelTypeAndParams || ModelType.SAVED_MODEL == modelTypeAndParams.type;
		this.ref = ref;
		// A null descriptor leaves trainDataType and trainDataParams untouched.
		if (null != trainDataTypeAndParams) {
			this.trainDataType = trainDataTypeAndParams.type;
			this.trainDataParams = trainDataTypeAndParams.params;
		}
		if (null != modelTypeAndParams) {
			this.modelType = modelTypeAndParams.type;
			this.modelParams = modelTypeAndParams.params;
		}
		
		// The list reference itself is kept, so later changes by the caller show up here.
		this.labels = labels;
		this.metrics = metrics;
	}
}
