/*
 * Responses are fed to appendResponse in order, and injectIntoResponse is then called on the
 * response to return. The first segment with additionalInformation fixes the base trajectory
 * object, its input and the kind of merge. Structured trajectories concatenate executedBlocks and
 * agentGuardrails, and other trajectories concatenate agentLoop. Later segments add only their
 * array entries and their output, where the last segment that has one wins. Everything taken from
 * a response is deep-copied, so later changes to those responses do not leak in.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.trajectory.TrajectoryJsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import javax.annotation.Nullable;

/**
 * Accumulates and merges multiple segments of a trajectory into a single object that can be injected in a response
 * If the first segment was a structured trajectory, the result is a structured trajectory
 * */
public class TrajectoryMerger {

    @Nullable
    private JsonObject firstTrajectory;

    @Nullable
    private JsonElement firstInput;

    @Nullable
    private JsonElement lastOutput;

    /**
     * This flag tells "no segment had an output key" apart from an explicit null output, which is
     * stored as JsonNull.
     */
    private boolean hasLastOutput = false;

    /**
     * Decided from the first segment only. If a later segment is of the other kind, its arrays are
     * ignored.
     */
    private boolean isStructuredAgent = false;
    
    private final JsonArray mergedAgentLoop = new JsonArray();
    private final JsonArray mergedExecutedBlocks = new JsonArray();
    private final JsonArray mergedAgentGuardrails = new JsonArray();

    /**
     * Append a response to the trajectory in the proper ordering.
     */
    public void appendResponse(LLMClient.SimpleCompletionResponseOrError response) {
        // A response without additionalInformation is skipped, but one that has it without a
        // trajectory object throws.
        if (response.additionalInformation == null) {
            return;
        }

        JsonElement trajectoryElement = response.additionalInformation.get("trajectory");
        if (trajectoryElement == null || !trajectoryElement.isJsonObject()) {
            throw new IllegalStateException("Malformed trajectory: expected JSON object");
        }

        JsonObject trajectory = trajectoryElement.getAsJsonObject();
        JsonElement input = trajectory.get("input");

        if (firstTrajectory == null) {
            firstTrajectory = trajectory.deepCopy();
            isStructuredAgent = TrajectoryJsonUtils.isStructuredTrajectory(trajectory);
            if (input == null) {
                throw new IllegalStateException("Malformed trajectory: missing input on first trajectory");
            }
            firstInput = input.deepCopy();
        }

        if (trajectory.has("output")) {
            JsonElement output = trajectory.get("output");
            // For example, if the segments have outputs "a", then no output key, then "b", the
            // merged output is "b". A segment without an output key keeps the earlier value.
            lastOutput = output == null ? JsonNull.INSTANCE : output.deepCopy();
            hasLastOutput = true;
        }
        
        // For example, agentLoop [x] followed by [y, z] merges to [x, y, z].
        if (isStructuredAgent) {
            this.mergedExecutedBlocks.addAll(getAsJsonArrayField(trajectory, "executedBlocks"));
            this.mergedAgentGuardrails.addAll(getAsJsonArrayField(trajectory, "agentGuardrails"));
        } else {
            this.mergedAgentLoop.addAll(getAsJsonArrayField(trajectory, "agentLoop"));
        }
    }

    /**
     * Injects the merged trajectory into the given response.
     */
    public void injectIntoResponse(LLMClient.SimpleCompletionResponseOrError response) {
        if (firstTrajectory == null) {
            // No trajectory was ever found
            return;
        }

        if (hasLastOutput && lastOutput == null) {
            throw new IllegalStateException("Cannot inject merged trajectory: last output state is inconsistent");
        }

        // This is the stored object, not a copy, and the arrays are added by reference. Segments
        // appended after injection therefore also change the injected trajectory.
        JsonObject mergedTrajectory = firstTrajectory;
        if (firstInput != null) {
            mergedTrajectory.add("input", firstInput);
        }
        if (hasLastOutput) {
            mergedTrajectory.add("output", lastOutput);
        }
        if (this.isStructuredAgent) {
            mergedTrajectory.add("executedBlocks", this.mergedExecutedBlocks);
            mergedTrajectory.add("agentGuardrails", this.mergedAgentGuardrails);
        } else {
            mergedTrajectory.add("agentLoop", this.mergedAgentLoop);
        }
        
        // A target response with no additionalInformation gets a fresh object, so injection never
        // needs it to be present.
        if (response.additionalInformation == null) {
            response.additionalInformation = new JsonObject();
        }
        response.additionalInformation.add("trajectory", mergedTrajectory);
    }

    /**
     * A missing field counts as an empty array, so a segment without, for example, agentGuardrails
     * adds nothing. A non-array value throws. The copy stops merged arrays from sharing elements
     * with the source response.
     */
    private static JsonArray getAsJsonArrayField(JsonObject source, String fieldName) {
        JsonElement field = source.get(fieldName);
        if (field == null) {
            return new JsonArray();
        }
        if (!field.isJsonArray()) {
            throw new IllegalStateException("Malformed trajectory: expected " + fieldName + " to be a JSON array");
        }
        return field.getAsJsonArray().deepCopy();
    }
}
