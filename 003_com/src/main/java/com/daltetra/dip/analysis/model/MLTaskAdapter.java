/*
 * Gson type-adapter factory that serializes any MLTask polymorphically. When writing, it puts the
 * taskType and predictionType discriminators first and then lets Gson's delegate adapter for the
 * concrete class write the remaining fields. When reading, it scans the object in a lookahead
 * pass, feeding discriminating properties into MLTaskClassResolver until a concrete class is
 * chosen, then ends the lookahead and lets that class's delegate adapter read the object. Delegate
 * adapters are cached per concrete class within each created adapter.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.utils.polyjson.RichJsonReader;
import com.daltetra.dip.utils.polyjson.RichJsonWriter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

public class MLTaskAdapter implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson this factory does not handle the type, so non-MLTask types
        // fall through to other adapters.
        if (!MLTask.class.isAssignableFrom(type.getRawType())) {
            return null;
        }

        // nullSafe makes a null task serialize as JSON null and a JSON null read back as null, so
        // write and read never see null.
        return (TypeAdapter<T>) new TypeAdapter<MLTask>() {
            // Keyed by concrete runtime class; the same subclass adapter serves every later write
            // or read of that class through this adapter instance.
            final Map<Class<? extends MLTask>, TypeAdapter<MLTask>> adapterCache = new ConcurrentHashMap<>();

            private TypeAdapter<MLTask> lookupSubClassAdapter(Class<? extends MLTask> subClass) {
                TypeAdapter<MLTask> adapter = adapterCache.get(subClass);
                if (adapter == null) {
                    // getDelegateAdapter skips this factory, so the subclass gets Gson's next
                    // matching adapter instead of this one, which would otherwise recurse forever.
                    adapter = (TypeAdapter<MLTask>) gson.getDelegateAdapter(MLTaskAdapter.this, TypeToken.get(subClass));
                    adapterCache.put(subClass, adapter);
                }
                return adapter;
            }

            @Override
            public void write(JsonWriter jsonWriter, MLTask t) throws IOException {
                // Uses the runtime class, not the declared type, so subclass fields are written.
                TypeAdapter<MLTask> concreteAdapter = lookupSubClassAdapter(t.getClass());

                RichJsonWriter richWriter = RichJsonWriter.fromWriter(jsonWriter);
                richWriter.beginObject();

                // Counts how many captures were opened (0, 1 or 2) so the loop below closes
                // exactly that many; a prediction task with both types set opens and closes two.
                int captures = 0;
                if (t.taskType != null) {
                    richWriter.writeProperty("taskType", t.taskType.name());
                    richWriter.beginCapture("taskType");
                    captures++;
                }
                // Only prediction tasks carry a predictionType; for other tasks, or when it is
                // null, the property is not written here.
                if (t instanceof PredictionMLTask && ((PredictionMLTask) t).predictionType != null) {
                    richWriter.writeProperty("predictionType", ((PredictionMLTask) t).predictionType.name());
                    richWriter.beginCapture("predictionType");
                    captures++;
                }

                // The concrete adapter writes inside the flatten section opened after the
                // discriminators, within the single object begun above.
                richWriter.beginFlatten();
                concreteAdapter.write(richWriter, t);
                richWriter.endFlatten();

                for (int i = 0; i < captures; i++ ) {
                    richWriter.endCapture();
                }
                richWriter.endObject();

            }

            @Override
            public MLTask read(JsonReader jsonReader) throws IOException {

                // A fresh resolver per read, so discriminators from one object never carry over to
                // the next.
                MLTaskClassResolver resolver = new MLTaskClassResolver();

                Class<? extends MLTask> mlTaskClass = null;

                RichJsonReader richReader = RichJsonReader.fromReader(jsonReader);

                // Properties read during the lookahead are used only to choose the class; the
                // concrete adapter reads the object after endLookahead.
                richReader.beginLookahead();
                richReader.beginObject();

                // Stops at the first property after which resolve succeeds, so property order
                // matters: with taskType PREDICTION, then backendType DEEP_HUB, then
                // predictionType REGRESSION, the result is DeepHubPredictionMLTask, because the
                // loop ends before predictionType is read.
                while (richReader.hasNext() && mlTaskClass == null) {
                    String nextName = richReader.nextName();

                    if ("taskType".equals(nextName)) {
                        // valueOf throws IllegalArgumentException for an enum name it does not
                        // know, which aborts the read.
                        resolver.mlTaskType = MLTask.MLTaskType.valueOf(richReader.nextString());
                    } else if ("predictionType".equals(nextName)) {
                        resolver.predictionType = PredictionMLTask.PredictionType.valueOf(richReader.nextString());
                    } else if ("multiTargetVariables".equals(nextName)) {
                        // The presence of multiTargetVariables alone marks a multi-target
                        // regression; its value is skipped, and a predictionType property read
                        // later would overwrite this.
                        resolver.predictionType = PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION;
                        richReader.skipValue();
                    } else if ("backendType".equals(nextName)) {
                        resolver.backendType = MLTask.BackendType.valueOf(richReader.nextString());
                    } else if ("treatmentVariable".equals(nextName)) {
                        resolver.treatmentVariable = richReader.nextString();
                    } else {
                        richReader.skipValue();
                    }

                    mlTaskClass = resolver.resolve();
                }
                // Reached when properties ran out without a match, e.g. a PREDICTION task with no
                // predictionType, treatmentVariable or DEEP_HUB backend.
                if (mlTaskClass == null) {
                    mlTaskClass = resolver.resolveLastChance();
                }
                if (mlTaskClass == null) {
                    // Also thrown when taskType is missing or is one of the LLM types, since
                    // neither resolver method maps those.
                    throw new IllegalArgumentException("Unrecognized task type");
                }

                richReader.endLookahead();

                // The chosen subclass adapter reads from richReader, the reader the lookahead
                // used, not from the original jsonReader.
                return lookupSubClassAdapter(mlTaskClass).read(richReader);
            }
        }.nullSafe();
    }

    /**
     * Collects the discriminating properties seen so far and maps them to a concrete MLTask class;
     * every field stays null until its property has been read.
     */
    private static class MLTaskClassResolver {
        MLTask.MLTaskType mlTaskType = null;
        PredictionMLTask.PredictionType predictionType = null;
        MLTask.BackendType backendType = null;
        String treatmentVariable = null;

        @Nullable Class<? extends MLTask> resolve() {
            if (this.mlTaskType == null) {
                return null;
            }
            // CLUSTERING needs no other property; PREDICTION needs predictionType,
            // treatmentVariable or a DEEP_HUB backend; any other task type yields null.
            switch (this.mlTaskType) {
                case CLUSTERING:
                    return ClusteringMLTask.class;
                case PREDICTION:
                    // predictionType takes priority: when it matches a listed case,
                    // treatmentVariable and backendType are ignored. An unlisted value falls
                    // through to the checks below.
                    if (this.predictionType != null) {
                        switch (this.predictionType) {
                            case BINARY_CLASSIFICATION:
                            case REGRESSION:
                            case MULTICLASS:
                                return SingleTargetPredictionMLTask.ClassicalPredictionMLTask.class;
                            case MULTI_TARGET_REGRESSION:
                                return MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask.class;
                            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                            case DEEP_HUB_IMAGE_CLASSIFICATION:
                                return SingleTargetPredictionMLTask.DeepHubPredictionMLTask.class;
                            case TIMESERIES_FORECAST:
                                return SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.class;
                            case CAUSAL_BINARY_CLASSIFICATION:
                            case CAUSAL_REGRESSION:
                                return SingleTargetPredictionMLTask.CausalPredictionMLTask.class;
                        }
                    }
                    // A treatment variable marks a causal task even without a causal
                    // predictionType.
                    if (this.treatmentVariable != null) {
                        return SingleTargetPredictionMLTask.CausalPredictionMLTask.class;
                    }
                    // After the DEEP_HUB check the PREDICTION case falls out of the switch and
                    // returns null, so scanning continues.
                    if (this.backendType == MLTask.BackendType.DEEP_HUB) {
                        return SingleTargetPredictionMLTask.DeepHubPredictionMLTask.class;
                    }
            }
            return null;
        }

        /**
         * Used only after every property has been scanned: any PREDICTION task still unresolved
         * defaults to classical single-target prediction, while other task types stay null.
         */
        @Nullable Class<? extends MLTask> resolveLastChance() {
            return this.mlTaskType == MLTask.MLTaskType.PREDICTION
                    ? SingleTargetPredictionMLTask.ClassicalPredictionMLTask.class : null;
        }
    }

}
