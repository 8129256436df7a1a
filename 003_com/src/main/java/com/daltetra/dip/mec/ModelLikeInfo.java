/*
 * Holds one model-like entry whose kind is fixed at construction, with model and training-data
 * settings kept as raw JSON objects that callers decode into typed classes on demand through
 * JSON.parse.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.List;

public class ModelLikeInfo {

    public enum ModelLikeType {
        DOCTOR_MODEL_EVALUATION,
        MODEL_EVALUATION
    }

    public enum ModelType {
        SAVED_MODEL,
        EXTERNAL
    }

    /**
     * The only field the constructor sets; every other field starts null until assigned.
     */
    public final ModelLikeType modelLikeType;

    public ModelType modelType;
    public JsonObject modelParams;
    public ModelEvaluation.DataType trainDataType;
    public JsonObject trainDataParams;

    /**
     * Empty marker interface that bounds which classes getModelParamsAs may decode into.
     */
    public interface EvaluatedModel {

    }

    public static class EvaluatedSavedModel implements EvaluatedModel {
        public String ref;
        public String versionId;
        public String partitionName;
        public String name;
        public String description;
        public String versionName;
        public long trainEndTime;
    }

    public <T extends EvaluatedModel> T getModelParamsAs(Class<T> clazz) {
        return JSON.parse(modelParams, clazz);
    }

    /**
     * Decodes trainDataParams into the given EvaluatedData subtype.
     */
    public <T extends ModelEvaluation.EvaluatedData> T getTrainDataParamsAs(Class<T> clazz) {
        return JSON.parse(trainDataParams, clazz);
    }

    public List<SimpleKeyValue> labels;

    public ModelLikeInfo(ModelLikeType modelLikeType) {
        this.modelLikeType = modelLikeType;
    }
}
