/*
 * Tracks the training progress of a partitioned model: a count per PartitionState, a summary per
 * partition name, and a versions map. setState, increaseState and decreaseState keep the counts in
 * step with the summary states. setStatesToReused moves every count and summary to its reused
 * counterpart. createGsonWithLimitedSummaries returns a Gson wrapper that writes at most six
 * entries of any field typed Map<String, PartitionedModelSummary>.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SafeGsonWrapper;
import com.daltetra.dss.shadelib.com.google.gson.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class PartitionedModelExtract {

    /**
     * EnumMap keeps keys in declaration order, so toString lists the reused states before the
     * others.
     */
    public Map<PartitionState, Integer> states = new EnumMap<>(PartitionState.class);
    public Map<String, PartitionedModelSummary> summaries = new HashMap<>();
    public Map<String, String> versions = new HashMap<>();

    @Override
    public String toString() {
        return String.format("PartitionedModelExtract{states=%s, summaries=%s, versions=%s}", states, summaries, versions);
    }

    public static class PartitionedModelSummary {
        public PredictionModelSnippetData snippet;

        public PartitionState state;

        public PartitionedModelSummary(PredictionModelSnippetData snippet, PartitionState state) {
            this.snippet = snippet;
            this.state = state;
        }

        public PartitionedModelSummary(PredictionModelSnippetData snippet) {
            // Takes the state from the snippet's train state by enum name, so snippet.trainInfo
            // must be set.
            this(snippet, PartitionState.fromModelTrainState(snippet.trainInfo.state));
        }

        /**
         * Builds a summary holding only the full model id and the given state.
         */
        public PartitionedModelSummary(PartitionState state, FullModelId fmi) {
            // Creates an empty snippet so toString, which reads snippet.fullModelId, has an object
            // to read from.
            this.snippet = new PredictionModelSnippetData();
            this.snippet.fullModelId = fmi.toString();
            this.state = state;
        }

        @Override
        public String toString() {
            return String.format("PartitionedModelSummary{snippet.fullModelId=%s, state=%s}", snippet.fullModelId, state);
        }

    }

    /**
     * The REUSED_ constants must be declared first, because the others name them as constructor
     * arguments and Java allows that only for constants already declared.
     */
    public enum PartitionState {
        REUSED_PENDING,
        REUSED_RUNNING,
        REUSED_DONE,
        REUSED_FAILED,
        REUSED_ABORTED,
        PENDING(REUSED_PENDING),
        RUNNING(REUSED_RUNNING),
        DONE(REUSED_DONE),
        FAILED(REUSED_FAILED),
        ABORTED(REUSED_ABORTED);

        private final PartitionState reused;

        /**
         * Reused constants map to themselves, so toReused is idempotent: REUSED_DONE.toReused() is
         * REUSED_DONE.
         */
        PartitionState() {
            this.reused = this;
        }

        PartitionState(PartitionState reused) {
            this.reused = reused;
        }

        public static PartitionState fromModelTrainState(ModelTrainInfo.ModelTrainState trainState) {
            // Relies on each ModelTrainState name matching a PartitionState name; valueOf throws
            // IllegalArgumentException for a name with no match.
            return PartitionState.valueOf(trainState.name());
        }

        public boolean isUsable() {
            // Only DONE and REUSED_DONE qualify; failed, aborted, pending and running partitions
            // are not usable.
            return this == DONE || this == REUSED_DONE;
        }

        public PartitionState toReused() {
            return reused;
        }
    }

    /** Transforms the current extract into a extract containing only reused partitions. */
    public void setStatesToReused() {
        // Builds a new map because two keys can fold into one: {DONE:3, REUSED_DONE:2} becomes
        // {REUSED_DONE:5}.
        final Map<PartitionedModelExtract.PartitionState, Integer> updatedStates = new EnumMap<>(PartitionedModelExtract.PartitionState.class);
        for (Map.Entry<PartitionState, Integer> stateEntry: states.entrySet()) {
            final PartitionedModelExtract.PartitionState newState = stateEntry.getKey().toReused();
            int newStateCount = stateEntry.getValue();
            if (updatedStates.containsKey(newState)) {
                newStateCount += updatedStates.get(newState);
            }
            updatedStates.put(newState, newStateCount);
        }

        this.states = updatedStates;
        for(PartitionedModelExtract.PartitionedModelSummary summary: summaries.values()) {
            summary.state = summary.state.toReused();
        }
    }

    /**
     * Replace the state of the partition 'partitionName' by 'newState'
     * (adjusts the counts of the old and new states).
     */
    public void setState(String partitionName, ModelTrainInfo.ModelTrainState newState) {
        // For example, with "p1" RUNNING and {RUNNING:1}, setState("p1", DONE) gives {RUNNING:0,
        // DONE:1}; a count of zero stays as an entry.
        PartitionedModelSummary partSummary = summaries.get(partitionName);
        PartitionState newPartState = PartitionState.fromModelTrainState(newState);
        if (partSummary != null) {
            PartitionState oldPartState = partSummary.state;
            // Requires an existing count entry for the old state, since the result of get is
            // unboxed.
            states.put(oldPartState, states.get(oldPartState) - 1);
            partSummary.state = newPartState;
        }
        // The new state is counted even when the partition has no summary, so the counts can
        // include partitions that are not in summaries.
        Integer newStateCount = states.getOrDefault(newPartState, 0);
        states.put(newPartState, newStateCount + 1);
    }

    public void decreaseState(PartitionState state) {
        // A state with no entry stays absent instead of being stored as -1.
        Integer amount = states.get(state);
        if (amount != null) {
            states.put(state, amount - 1);
        }
    }

    public void increaseState(PartitionState state) {
        Integer amount = states.get(state);
        if (amount == null) {
            amount = 0;
        }
        states.put(state, amount + 1);
    }

    /**
     * This SafeGsonWrapper will limit the number of summaries processed.
     */
    public static SafeGsonWrapper createGsonWithLimitedSummaries() {
        // The TypeToken captures the generic map type, so the serializer is registered for that
        // exact parameterized type; Gson matches it against declared field types such as
        // summaries.
        Type mapOfStringToSummary = new TypeToken<Map<String, PartitionedModelSummary>>() {}.getType();

        return new SafeGsonWrapper(JSON.createGsonBuilder().registerTypeAdapter(mapOfStringToSummary, new SampleMapSerializer()));
    }

    private static class SampleMapSerializer implements JsonSerializer<Map<String, PartitionedModelSummary>> {
        private static final int PREVIEW_SIZE = 6;

        @Override
        public JsonElement serialize(Map<String, PartitionedModelSummary> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // Entries go out in the map's iteration order, which is unspecified for a HashMap, and
            // the loop stops once six have been added.
            for(Map.Entry<String, PartitionedModelSummary> summaryEntry: src.entrySet()) {
                result.add(summaryEntry.getKey(), context.serialize(summaryEntry.getValue()));
                if (result.size() == PREVIEW_SIZE) {
                    break;
                }
            }
            return result;
        }
    }
}
