/*
 * Base record for one model evaluation, read and written as JSON and dispatched by its type tag to
 * the tabular, LLM or agent subclass, with tabular as the default. Identity comes from the
 * transient ref, which is not stored in the file and has to be set through setTransientReference
 * after loading, since equals, hashCode and getDriftReferenceSchema all read it. The details of
 * the evaluated data are kept as raw JSON and decoded on demand.
 */
package com.daltetra.dip.mec;

import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationDatasetHelper;
import com.daltetra.dip.analysis.model.core.BaseUserMeta;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

@UIModel
@PolyJSON(defaultType = "tabular",
    value = {
        @Mapping(type = "tabular", value = TabularModelEvaluation.class),
        @Mapping(type = "llm", value = LLMModelEvaluation.class),
        @Mapping(type = "agent", value = AgentModelEvaluation.class),
    }
)
public abstract class AbstractModelEvaluation {
    
    // Left out of file serialization, so a freshly parsed evaluation has a null ref until
    // setTransientReference is called.
    @JSON.FileTransient
    public FullModelEvaluationId ref;

    public BaseUserMeta userMeta = new BaseUserMeta(); 
    public long created;
    // Starts at -1 rather than 0, so an evaluation whose count was never assigned can be told
    // apart from one with zero rows.
    public long nbEvaluationRows = -1;

    public DataType dataType;
    public JsonObject dataParams;
    public EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetType = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
    public boolean limitSampling = true;

    // Decodes dataParams into the class the caller names; nothing here checks that class against
    // dataType, so the caller has to pick the matching one.
    public <T extends EvaluatedData> T getDataParamsAs(Class<T> clazz) {
        return JSON.parse(this.dataParams, clazz);
    }

    protected AbstractModelEvaluation() {
    }

    public boolean isTabular() {
        return this instanceof TabularModelEvaluation;
    }

    public boolean isLLM() {
        return this instanceof LLMModelEvaluation;
    }

    public boolean isAgent() {
        return this instanceof AgentModelEvaluation;
    }

    public abstract boolean onDSSSavedModel();

    public abstract Schema getDataSchema() throws IOException;

    public enum DataType {
        DATASET,
        SPLIT,
        EXTERNAL
    }

    public interface EvaluatedData {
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

    public void setTransientReference(FullModelEvaluationId ref) {
        this.ref = ref;
    }

    // Two evaluations are equal when they have the same concrete class and equal refs, so both
    // refs need to be set before comparing.
    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (object == null || getClass() != object.getClass())
            return false;
        AbstractModelEvaluation other = (AbstractModelEvaluation) object;
        return ref.equals(other.ref);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ref);
    }

    // Parses the drift reference schema file only when the ref reports a drift reference;
    // otherwise the result is null.
    public Schema getDriftReferenceSchema() throws IOException {
        if (ref.hasDriftReference()) {
            return (Schema) JSON.parseFile(ref.getDriftReferenceSchemaFile(), Schema.class);
        } else {
            return null;
        }
    }

}
