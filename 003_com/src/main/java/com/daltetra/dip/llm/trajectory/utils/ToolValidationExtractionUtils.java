/*
 * Pairs tool validation requests with their responses, found in a completion span's message array,
 * and classifies a response as rejected, edited or accepted. Messages with role
 * "toolValidationResponses" are parsed into ChatMessage objects and indexed by
 * validationRequestId. Messages with role "toolValidationRequests" are flattened into requests.
 * Each request whose id has a response becomes a pair, keyed by the id of its tool call rather
 * than the request id.
 */
package com.daltetra.dip.llm.trajectory.utils;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.trajectory.extractors.RawAgentTrajectoryExtractor;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ToolValidationExtractionUtils {
    private ToolValidationExtractionUtils() {

    }

    /**
     * Representation of a single {@link LLMClient.ToolValidationRequest} and its matching {@link LLMClient.ToolValidationResponse}
     *
     * @param request  the tool validation request
     * @param response the response to that request
     */
    public record ToolValidationRequestAndResponse(LLMClient.@NonNull ToolValidationRequest request,
                                                   LLMClient.@NonNull ToolValidationResponse response) {
    }

    /**
     * Given the input {@link JsonObject} of a completion span, extract {@link ToolValidationRequestAndResponse}
     * objects, i.e. pairs of matching {@link LLMClient.ToolValidationRequest}s and {@link LLMClient.ToolValidationResponse}s,
     * keyed by the id of the requested tool call
     */
    public static Map<String, ToolValidationRequestAndResponse> extractMatchingToolValidationRequestsAndResponses(@Nullable JsonObject spanInput) {
        if (spanInput == null) {
            // A missing input yields an empty immutable map rather than null, so callers can look
            // up ids without checks.
            return Map.of();
        }
        JsonArray messages = JsonUtils.getOrEmptyArr(spanInput, "messages");
        if (!messages.isJsonArray()) {
            return Map.of();
        }

        // Responses sharing a validationRequestId keep the first one seen; without the merge
        // function Collectors.toMap would throw IllegalStateException on the duplicate.
        Map<String, LLMClient.ToolValidationResponse> toolValidationResponseLookupMap =
                findMessagesWithRole(messages, "toolValidationResponses").stream()
                        .filter(message -> message.toolValidationResponses != null)
                        .flatMap(message -> message.toolValidationResponses.stream())
                        .collect(Collectors.toMap(
                                response -> response.validationRequestId,
                                Function.identity(),
                                (existing, replacement) -> existing));

        // Requests keep their message order, which decides which one wins when two share a tool
        // call id.
        List<LLMClient.ToolValidationRequest> toolValidationRequests =
                findMessagesWithRole(messages, "toolValidationRequests").stream()
                        .filter(message -> message.toolValidationRequests != null)
                        .flatMap(message -> message.toolValidationRequests.stream())
                        .toList();

        // Requests without a response are dropped. Example: requests r1 (tool call c1) and r2
        // (tool call c2) with a response only for r1 give {c1: (r1, response)}. A repeated tool
        // call id keeps the first pair.
        return toolValidationRequests.stream()
                .filter(request -> toolValidationResponseLookupMap.containsKey(request.id))
                .map(request -> new ToolValidationRequestAndResponse(request, toolValidationResponseLookupMap.get(request.id)))
                .collect(Collectors.toMap(
                        reqAndResp -> reqAndResp.request().toolCall.id,
                        Function.identity(),
                        (existing, replacement) -> existing));
    }

    /**
     * Non-object elements are skipped, and Objects.equals means an element without a role never
     * matches; each match is deserialized with Gson into a ChatMessage.
     */
    private static List<LLMClient.ChatMessage> findMessagesWithRole(@NonNull JsonArray messages, @NonNull String role) {
        return StreamSupport.stream(messages.spliterator(), false)
                .filter(JsonElement::isJsonObject)
                .map(JsonElement::getAsJsonObject)
                .filter(obj -> Objects.equals(role, JsonUtils.getOrNullStr(obj, "role")))
                .map(obj -> JSON.gson().fromJson(obj, LLMClient.ChatMessage.class))
                .toList();
    }

    /**
     * Rejection is checked first, so an unvalidated response is REJECTED even if it carries
     * arguments; a validated one with replacement arguments is EDITED, otherwise ACCEPTED.
     */
    public static RawAgentTrajectoryExtractor.ToolValidationRequestOutcome getToolValidationRequestOutcome(LLMClient.ToolValidationResponse response) {
        if (!response.validated) {
            return RawAgentTrajectoryExtractor.ToolValidationRequestOutcome.REJECTED;
        }
        if (response.arguments != null) {
            return RawAgentTrajectoryExtractor.ToolValidationRequestOutcome.EDITED;
        }
        return RawAgentTrajectoryExtractor.ToolValidationRequestOutcome.ACCEPTED;
    }

    /**
     * Gives the arguments string of a function tool call; any other tool call type yields null.
     */
    public static String getOriginalInput(LLMClient.ToolValidationRequest request) {
        if (request.toolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
            return functionToolCall.function.arguments;
        }
        return null;

    }
}
