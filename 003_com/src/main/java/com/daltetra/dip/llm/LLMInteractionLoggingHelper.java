/*
 * Builds interaction log rows for LLM completions made through a saved model, and sends them out.
 * Both entry points run the same pipeline: require a compatible ref with a non-blank saved-model
 * id, resolve the saved model info and its log processor settings, build a row from a logging-safe
 * copy of the query plus the response, then strip content the settings exclude. The backend path
 * hands the row to LLMInteractionLoggingService and refreshes invalid settings. The job path looks
 * up the settings service from Spring, skips on invalid settings and publishes through the
 * privileged client. getStatus, getResponseAsChatMessageJson and getErrorResponseJson are also
 * public for separate use.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettings;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.llm.logging.LLMInteractionLogRow;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.LLMInteractionLoggingPrivilegedClient;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LLMInteractionLoggingHelper {
    /**
     * Values written to the row's agentType by mapAgentType.
     */
    public static final String AGENT_TYPE_DALTETRA_CODE = "DALTETRA_CODE_AGENT";
    public static final String AGENT_TYPE_DALTETRA_CUSTOM = "DALTETRA_CUSTOM_AGENT";
    public static final String AGENT_TYPE_DALTETRA_VISUAL = "DALTETRA_VISUAL_AGENT";
    public static final String AGENT_TYPE_DALTETRA_STRUCTURED = "DALTETRA_STRUCTURED_AGENT";
    public static final String AGENT_TYPE_EXTERNAL = "EXTERNAL_AGENT";
    public static final String AGENT_TYPE_DALTETRA_RETRIEVAL_AUGMENTED_LLM = "DALTETRA_RETRIEVAL_AUGMENTED_LLM";

    private LLMInteractionLoggingHelper() {
    }

    public static void emitLLMInteractionLogFromBackendIfNeeded(AuthCtx authCtx, LLMInteractionLoggingService llmInteractionLoggingService, String projectKey, LLMStructuredRef llmRef, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) {
        // Each early return means no row at all is produced for this interaction.
        if (!llmRef.isCompatibleWithInteractionLoggingAndMetrics()) return;
        if (StringUtils.isBlank(llmRef.savedModelSmartId)) return;

        // The smart id is resolved relative to projectKey, so a bare id points into that project.
        AnyLoc smLoc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo llmSavedModelInfo = llmInteractionLoggingService.getLLMSavedModelInfo(llmRef, smLoc);

        if(llmSavedModelInfo == null) {
            return;
        }

        LLMInteractionLogProcessorSettings logProcessorSettings = llmSavedModelInfo.settings();

        // Invalid settings are refreshed, but the current interaction is still dropped rather than
        // logged with the refreshed settings.
        if (!logProcessorSettings.isValidForLogging()) {
            llmInteractionLoggingService.refresh(logProcessorSettings);
            return;
        }

        LLMInteractionLogRow logRow = createLogRow(llmRef, llmSavedModelInfo, projectKey, authCtx, query, response);

        // Must run after createLogRow, because it re-parses the llmRawResponse string that
        // createLogRow produced.
        filterRowContentAccordingToSettings(logRow, logProcessorSettings);

        llmInteractionLoggingService.log(logRow, logProcessorSettings);
    }

    public static void emitLLMInteractionLogFromJobIfNeeded(AuthCtx authCtx, LLMInteractionLoggingPrivilegedClient llmLogsClient, String projectKey, LLMStructuredRef llmRef, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) {
        if (!llmRef.isCompatibleWithInteractionLoggingAndMetrics()) return;
        if (StringUtils.isBlank(llmRef.savedModelSmartId)) return;

        AnyLoc smLoc = AnyLoc.resolveSmart(projectKey, llmRef.savedModelSmartId);
        // The settings service is fetched from the Spring context on every call, unlike the
        // backend path where it is passed in.
        LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService = SpringUtils.getBean(LLMInteractionLogProcessorSettingsService.class);
        LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo llmSavedModelInfo = llmInteractionLogProcessorSettingsService.getLLMSavedModelInfo(llmRef, smLoc);

        if(llmSavedModelInfo == null) {
            return;
        }

        LLMInteractionLogProcessorSettings logProcessorSettings = llmSavedModelInfo.settings();

        // Unlike the backend path, invalid settings are not refreshed here.
        if (!logProcessorSettings.isValidForLogging()) {
            return;
        }

        LLMInteractionLogRow logRow = createLogRow(llmRef, llmSavedModelInfo, projectKey, authCtx, query, response);

        filterRowContentAccordingToSettings(logRow, logProcessorSettings);

        LLMInteractionLoggingPrivilegedClient.RowInfo info = new LLMInteractionLoggingPrivilegedClient.RowInfo(logRow, logProcessorSettings);
        llmLogsClient.publish(info);
    }

    private static LLMInteractionLogRow createLogRow(LLMStructuredRef llmRef, LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo llmSavedModelInfo, String projectKey, AuthCtx authCtx, LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response) {
        LLMInteractionLogRow logRow = new LLMInteractionLogRow();

        fillAgentInfo(logRow, llmRef, llmSavedModelInfo);
        fillTimes(logRow, response);

        // Messages, raw query and context are all taken from the logging-safe copy; the original
        // query is never serialized into the row.
        LLMClient.SingleCompletionQuery redactedQuery = query.getSafeForLoggingCopy();
        logRow.inputMessages = JSON.log(redactedQuery.messages);
        logRow.llmRawQuery = JSON.log(redactedQuery);
        JsonObject context = redactedQuery.context;
        logRow.conversationId = context != null && context.get("conversationId") != null ? context.get("conversationId").getAsString() : null;
        // Parent and message ids are always left null by this builder.
        logRow.parentConversationId = null;
        logRow.messageId = null;
        logRow.parentMessageId = null;

        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        logRow.cruContext = JSON.log(cruContext);
        // The project from the current compute-resource-usage context takes precedence over the
        // passed projectKey when that context exists.
        logRow.callerProjectKey = cruContext != null ? cruContext.projectKey : projectKey;

        logRow.authSource = authCtx.getAuthSource().toString();
        logRow.authIdentifier = authCtx.getIdentifier();
        // A non-blank dkuOnBehalfOf in the context names the end user; otherwise the authenticated
        // identifier is used.
        logRow.user = resolveEndUser(context, authCtx);
        logRow.response = getResponseAsChatMessageJson(response);
        logRow.status = getStatus(response);

        logRow.trajectory = JSON.log(getTrajectory(response));
        // This trace may later be replaced or cleared by filterRowContentAccordingToSettings.
        logRow.trace = JSON.log(response.trace);

        logRow.errorMessage = getErrorResponseJson(response);
        // The full response is serialized here and then re-parsed for filtering.
        logRow.llmRawResponse = JSON.log(response);
        return logRow;
    }

    public static @NonNull String getStatus(LLMClient.@Nullable SimpleCompletionResponseOrError response) {
        // Only a non-null response with ok false counts as FAILED; a null response reports
        // SUCCESS.
        return response != null && !response.ok ? "FAILED" : "SUCCESS";
    }

    private static void filterRowContentAccordingToSettings(LLMInteractionLogRow logRow, LLMInteractionLogProcessorSettings logProcessorSettings) {
        // The JSON round trip gives an independent copy, so the caller's response object is not
        // mutated. If parsing yields null, the row is left as built.
        LLMClient.SimpleCompletionResponseOrError responseCopy = JSON.parse(logRow.llmRawResponse, LLMClient.SimpleCompletionResponseOrError.class);
        if (responseCopy == null) return;

        // The raw provider log is dropped unless raw response logs are enabled.
        if (!logProcessorSettings.includeRawResponseLogs) {
            responseCopy.log = null;
        }


        // When the trace is excluded, it is cleared both in the row and inside the raw response
        // copy, so it does not survive through llmRawResponse.
        if (logProcessorSettings.includeTrace) {
            logRow.trace = JSON.log(responseCopy.trace);
        } else {
            logRow.trace = null;
            responseCopy.trace = null;
        }

        logRow.llmRawResponse = JSON.log(responseCopy);

    }

    private static String resolveEndUser(@Nullable JsonObject context, AuthCtx authCtx) {
        if (context != null && context.has("dkuOnBehalfOf")) {
            JsonElement onBehalfOf = context.get("dkuOnBehalfOf");
            if (onBehalfOf != null && !onBehalfOf.isJsonNull() && StringUtils.isNotBlank(onBehalfOf.getAsString())) {
                return onBehalfOf.getAsString();
            }
        }

        return authCtx.getIdentifier();
    }


    public static @Nullable String getResponseAsChatMessageJson(LLMClient.@NonNull SimpleCompletionResponseOrError response) {
        // Returns null only when all four parts are absent, with empty lists counting as absent.
        // Null text with one tool call still yields an assistant message.
        if(response.text == null && (response.toolCalls == null || response.toolCalls.isEmpty()) && (response.toolValidationRequests == null || response.toolValidationRequests.isEmpty()) && response.memoryFragment == null)
            return null;

        LLMClient.ChatMessage responseMessage = new LLMClient.ChatMessage("assistant", response.text);
        responseMessage.toolCalls = response.toolCalls;
        responseMessage.toolValidationRequests = response.toolValidationRequests;
        responseMessage.memoryFragment = response.memoryFragment;

        return JSON.log(responseMessage);
    }

    public static @Nullable String getErrorResponseJson(LLMClient.@Nullable SimpleCompletionResponseOrError response) {
        // A null response gives null.
        if (response == null) return null;

        JsonObject errorResponse = new JsonObject();

        if (response.errorSource != null) {
            errorResponse.addProperty("errorSource", response.errorSource.toString());
        }

        if (StringUtils.isNotBlank(response.errorCode)) {
            errorResponse.addProperty("errorCode", response.errorCode);
        }

        if (response.errorType != null) {
            errorResponse.addProperty("errorType", response.errorType.toString());
        }

        if (StringUtils.isNotBlank(response.errorMessage)) {
            errorResponse.addProperty("errorMessage", response.errorMessage);
        }

        // Returns null when none of the four error fields is set, for example a null source and
        // type with blank code and message.
        return errorResponse.size() > 0 ? JSON.log(errorResponse) : null;
    }

    private static void fillAgentInfo(LLMInteractionLogRow logRow, LLMStructuredRef llmRef, LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo llmSavedModelInfo) {
        // Records the saved model's full name as the agent id, and not the possibly
        // project-relative smart id from the ref.
        LLMStructuredRef llmRefWithProject = convertSmartIdToFullIdInLLMRef(llmRef, llmSavedModelInfo.savedModel().getLoc());
        logRow.agentId = llmRefWithProject.savedModelSmartId;
        logRow.agentVersion = llmSavedModelInfo.savedModelVersion();

        logRow.agentType = mapAgentType(llmSavedModelInfo.savedModel().savedModelType);
    }

    /**
     * A switch expression without default must cover every constant, so adding a saved model type
     * requires updating this mapping. Types that are not agents map to null.
     */
    private static @Nullable String mapAgentType(SavedModel.SavedModelType savedModelType) {
        return switch (savedModelType) {
            case PYTHON_AGENT -> AGENT_TYPE_DALTETRA_CODE;
            case PLUGIN_AGENT -> AGENT_TYPE_DALTETRA_CUSTOM;
            case TOOLS_USING_AGENT -> AGENT_TYPE_DALTETRA_VISUAL;
            case STRUCTURED_AGENT -> AGENT_TYPE_DALTETRA_STRUCTURED;
            case EXTERNAL_AGENT -> AGENT_TYPE_EXTERNAL;
            case RETRIEVAL_AUGMENTED_LLM -> AGENT_TYPE_DALTETRA_RETRIEVAL_AUGMENTED_LLM;
            case DSS_MANAGED,
                 MLFLOW_PYFUNC,
                 PROXY_MODEL,
                 LLM_GENERIC -> null;
        };
    }

    private static LLMStructuredRef convertSmartIdToFullIdInLLMRef(LLMStructuredRef llmRef, AnyLoc smLoc) {
        // Decoding the id builds a fresh ref, so the caller's llmRef is not modified.
        LLMStructuredRef llmRefCopy = LLMStructuredRef.decodeId(llmRef.id);
        llmRefCopy.savedModelSmartId = smLoc.getFullName();
        return llmRefCopy;
    }

    private static void fillTimes(LLMInteractionLogRow logRow, LLMClient.SimpleCompletionResponseOrError response) {
        Optional<JsonObject> trajectory = Optional.ofNullable(getTrajectory(response));
        // Trajectory times are preferred; each of begin and end falls back to the trace on its
        // own.
        logRow.beginTime = trajectory.map(t -> t.get("begin")).map(JsonElement::getAsString).orElse(null);
        logRow.endTime = trajectory.map(t -> t.get("end")).map(JsonElement::getAsString).orElse(null);

        if (logRow.beginTime == null && response.trace != null) {
            logRow.beginTime = response.trace.begin;
        }

        if (logRow.endTime == null && response.trace != null) {
            logRow.endTime = response.trace.end;
        }

        // Duration is set only when both times parse as ISO-8601 instants. For example, times 1.5
        // s apart give 1500, and an end before begin gives a negative value. A parse failure
        // leaves durationMs null.
        if (logRow.beginTime != null && logRow.endTime != null) {
            try {
                Instant begin = Instant.parse(logRow.beginTime);
                Instant end   = Instant.parse(logRow.endTime);
                Duration duration = Duration.between(begin, end);
                logRow.durationMs = duration.toMillis();
            } catch (DateTimeParseException e) {
                logRow.durationMs = null;
            }
        }
    }

    private static @Nullable JsonObject getTrajectory(LLMClient.SimpleCompletionResponse response) {
        // Missing additionalInformation or a missing "trajectory" key yields null.
        return Optional.ofNullable(response.additionalInformation).map(info -> info.get("trajectory")).map(JsonElement::getAsJsonObject).orElse(null);
    }

}
