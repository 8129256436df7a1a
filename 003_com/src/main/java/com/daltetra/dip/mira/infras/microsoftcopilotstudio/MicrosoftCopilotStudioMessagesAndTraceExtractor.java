/*
 * Turns a raw Dataverse conversation record, a JSON object with an "activities" array, into chat
 * messages, assistant responses, a nested trace and Copilot credit usage. parseActivities converts
 * every object entry into an Activity record, and both entry points work from that list. extract
 * summarises the whole conversation as one result. extractInteractions splits it into turns,
 * builds one result per turn and carries earlier messages forward as context. Turns are grouped by
 * reply anchors and then merged. Each turn becomes a span whose children are plan spans, with
 * their step spans below, plus leaf spans for activities that belong to no plan.
 */
package com.daltetra.dip.mira.infras.microsoftcopilotstudio;

import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceObservation;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.storage.MiraPlatformUsage;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MicrosoftCopilotStudioMessagesAndTraceExtractor {

    private static final String ROOT_SPAN_NAME = "MICROSOFT_COPILOT_STUDIO_CONVERSATION";
    private static final String TURN_SPAN_NAME = "MICROSOFT_COPILOT_STUDIO_TURN";
    private static final String PLAN_SPAN_NAME = "DYNAMIC_PLAN";
    private static final String PLAN_STEP_SPAN_NAME = "DYNAMIC_PLAN_STEP";

    /**
     * Returns an all-null result for a null record. The messages field is always JSON, even for an
     * empty list. The input messages, trace, unified trace and duration fields are null when there
     * is nothing to report. The trace is null when the record has no object activities, and then
     * the unified trace and duration are null too.
     */
    ExtractionResult extract(JsonObject rawDataverseRecord) {
        if (rawDataverseRecord == null) {
            return new ExtractionResult(null, null, null, null, null, null);
        }

        List<Activity> activities = parseActivities(rawDataverseRecord);
        List<ChatMessage> messages = extractMessages(activities);
        List<ChatMessage> inputMessages = extractUserMessages(activities);
        List<String> responses = extractAssistantResponses(activities);
        LLMMeshTraceSpan trace = buildTrace(rawDataverseRecord, activities);
        LLMMeshTraceSpan unifiedTrace = MicrosoftCopilotStudioUnifiedTraceConverter.convert(trace);

        return new ExtractionResult(
                JSON.json(messages),
                inputMessages.isEmpty() ? null : JSON.json(inputMessages),
                MiraInteractionLogRowUtils.toAssistantResponsesJson(responses),
                trace == null ? null : JSON.json(trace),
                unifiedTrace == null ? null : JSON.json(unifiedTrace),
                trace == null ? null : trace.duration
        );
    }

    /**
     * Each turn's input messages are all earlier non-blank messages of any role, followed by this
     * turn's user messages. For example, with turn 1 as user "A" and assistant "B" and turn 2 as
     * user "C", turn 2's input is [A, B, C]. The prefix only builds synthetic anchor ids for
     * activities that have none.
     */
    List<InteractionExtractionResult> extractInteractions(JsonObject rawDataverseRecord, String syntheticInteractionIdPrefix) {
        if (rawDataverseRecord == null) {
            return List.of();
        }

        List<Activity> activities = parseActivities(rawDataverseRecord);
        List<InteractionExtractionResult> interactions = new ArrayList<>();
        List<Activity> previousMessages = new ArrayList<>();
        // Design mode comes from the first activity whose valueType is ConversationInfo and stays
        // false when there is none. The turns never contain that activity, so the flag is read
        // here and passed down.
        boolean designMode = false;
        for (Activity activity : activities) {
            if ("ConversationInfo".equals(activity.valueType)) {
                designMode = activity.costValue.isDesignMode;
                break;
            }
        }

        for (TurnAccumulator turn : organiseTurns(activities, syntheticInteractionIdPrefix)) {
            LLMMeshTraceSpan trace = turn.toSpan();
            JsonObject unifiedTrace = MicrosoftCopilotStudioUnifiedTraceConverter.convertAgentTurnToJson(trace);
            // The converter's attributes are reused when they form an object and replaced by an
            // empty one otherwise, so isDesignMode can always be added.
            JsonObject unifiedTraceAttributes = unifiedTrace.has("attributes") && unifiedTrace.get("attributes").isJsonObject()
                    ? unifiedTrace.getAsJsonObject("attributes")
                    : new JsonObject();
            unifiedTraceAttributes.addProperty("isDesignMode", designMode);
            unifiedTrace.add("attributes", unifiedTraceAttributes);
            // Holds deep copies of this turn's raw activities under "activities", the same shape
            // parseActivities reads. The stored record therefore cannot change when the original
            // JSON is edited.
            JsonObject syntheticRawRecord = new JsonObject();
            JsonArray rawActivities = new JsonArray();
            for (Activity activity : turn.activities) {
                rawActivities.add(activity.raw.deepCopy());
            }
            syntheticRawRecord.add("activities", rawActivities);
            List<Activity> interactionInputMessages = new ArrayList<>(previousMessages);
            interactionInputMessages.addAll(turn.inputMessages);
            interactions.add(new InteractionExtractionResult(
                    turn.anchorId,
                    toIsoTime(getFirstTimestampMs(turn.activities)),
                    toIsoTime(getLastTimestampMs(turn.activities)),
                    trace.duration,
                    interactionInputMessages.isEmpty() ? null : JSON.json(toChatMessages(interactionInputMessages)),
                    turn.outputMessages.isEmpty()
                            ? null
                            : MiraInteractionLogRowUtils.toAssistantResponsesJson(
                            turn.outputMessages.stream()
                                    .map(activity -> activity.text)
                                    .toList()
                    ),
                    JSON.json(toChatMessages(turn.activities)),
                    JSON.json(syntheticRawRecord),
                    JSON.json(trace),
                    unifiedTrace,
                    extractCopilotCreditUsage(turn.activities, designMode)
            ));
            // Runs only after the interaction is added, so a turn's own messages never appear
            // twice in its input; they join the context of later turns.
            for (Activity activity : turn.activities) {
                if (activity.isMessage() && StringUtils.isNotBlank(activity.text)) {
                    previousMessages.add(activity);
                }
            }
        }

        return interactions;
    }

    /**
     * In design mode no usage is reported at all. Otherwise the result has up to three entries.
     * conversation_start counts distinct start events. Answers are billed either as one flat
     * generative_answer of 2 or, when there is none, as one classic_answer per DialogTracing
     * activity that sends something. agent_action is 5 per plan step that both finished and is of
     * type Action.
     */
    private static List<MiraPlatformUsage> extractCopilotCreditUsage(List<Activity> activities, boolean designMode) {
        if (designMode) {
            return List.of();
        }

        Set<String> conversationStarts = new LinkedHashSet<>();
        Set<String> classicAnswers = new LinkedHashSet<>();
        Set<String> completedPlanSteps = new LinkedHashSet<>();
        Set<String> actionPlanSteps = new LinkedHashSet<>();
        boolean hasGenerativeAnswer = false;

        for (Activity activity : activities) {
            // Activities without an id are keyed by name plus timestamp, so a repeated activity is
            // counted only once in each set.
            String activityKey = StringUtils.defaultIfBlank(activity.id, activity.name + "\0" + activity.timestampMs);
            if (activity.isConversationStart()) {
                conversationStarts.add(activityKey);
            }

            CostActivityValue value = activity.costValue;
            // This matches on valueType alone, unlike isKnowledgeTraceData, which also requires
            // type "trace".
            if ("KnowledgeTraceData".equals(activity.valueType)
                    && "Answered".equals(value.completionState)) {
                hasGenerativeAnswer = true;
            }
            if ("GPTAnswer".equals(activity.name) || "GPTAnswer".equals(activity.valueType)) {
                hasGenerativeAnswer = true;
            }
            // Several SendActivity actions inside one DialogTracing activity add the same key, so
            // that activity counts as a single classic answer.
            if ("DialogTracing".equals(activity.name) && value.actions != null) {
                for (CostDialogAction action : value.actions) {
                    if (action != null && "SendActivity".equals(action.actionType)) {
                        classicAnswers.add(activityKey);
                    }
                }
            }

            // Steps are keyed by plan and step id, using planIdentifier or else planId. The
            // finished event and the Action type may come from different activities that share the
            // key.
            String planIdentifier = StringUtils.defaultIfBlank(value.planIdentifier, value.planId);
            String stepId = value.stepId;
            if (StringUtils.isNotBlank(planIdentifier) && StringUtils.isNotBlank(stepId)) {
                String stepKey = planIdentifier + "\0" + stepId;
                if ("DynamicPlanStepFinished".equals(activity.name)) {
                    completedPlanSteps.add(stepKey);
                }
                if ("Action".equalsIgnoreCase(value.type)) {
                    actionPlanSteps.add(stepKey);
                }
            }
        }

        List<MiraPlatformUsage> usages = new ArrayList<>();
        if (!conversationStarts.isEmpty()) {
            usages.add(new MiraPlatformUsage(
                    "conversation_start",
                    MiraPlatformUsage.Unit.COPILOT_CREDIT,
                    conversationStarts.size()
            ));
        }

        // A generative answer takes precedence: when one is present, classic answers are not
        // billed even if some exist.
        if (hasGenerativeAnswer) {
            usages.add(new MiraPlatformUsage(
                    "generative_answer",
                    MiraPlatformUsage.Unit.COPILOT_CREDIT,
                    2d
            ));
        } else if (!classicAnswers.isEmpty()) {
            usages.add(new MiraPlatformUsage(
                    "classic_answer",
                    MiraPlatformUsage.Unit.COPILOT_CREDIT,
                    classicAnswers.size()
            ));
        }

        // Only plan steps that both finished and are of type "Action" are billed
        completedPlanSteps.retainAll(actionPlanSteps);
        // For example, steps s1 (finished, Action) and s2 (finished, type Topic) in plan P leave
        // only "P\0s1", so 1 × 5 = 5 credits.
        if (!completedPlanSteps.isEmpty()) {
            usages.add(new MiraPlatformUsage(
                    "agent_action",
                    MiraPlatformUsage.Unit.COPILOT_CREDIT,
                    completedPlanSteps.size() * 5d
            ));
        }

        return usages;
    }

    /**
     * Entries that are not objects are skipped. A value that is missing or not an object becomes
     * an empty CostActivityValue, so costValue is never null and callers can read its fields
     * without checks.
     */
    private List<Activity> parseActivities(JsonObject rawDataverseRecord) {
        List<Activity> activities = new ArrayList<>();
        for (JsonElement element : JsonUtils.getOrEmptyArr(rawDataverseRecord, "activities")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject activity = element.getAsJsonObject();
            JsonElement value = JsonUtils.getOrNull(activity, "value");
            CostActivityValue costValue = value != null && value.isJsonObject()
                    ? JSON.gson().fromJson(value, CostActivityValue.class)
                    : null;
            activities.add(new Activity(
                    activity,
                    JsonUtils.getOrNullStr(activity, "id"),
                    JsonUtils.getOrNullStr(activity, "type"),
                    JsonUtils.getOrNullStr(activity, "name"),
                    JsonUtils.getOrNullStr(activity, "valueType"),
                    mapRole(JsonUtils.getOrNull(activity, "from", "role")),
                    getTimestampMs(activity),
                    JsonUtils.getOrNullStr(activity, "replyToId"),
                    JsonUtils.getOrNullStr(activity, "text"),
                    costValue == null ? new CostActivityValue() : costValue
            ));
        }
        return activities;
    }

    /**
     * Non-blank messages in record order. A missing role is reported as assistant.
     */
    private List<ChatMessage> extractMessages(List<Activity> activities) {
        List<ChatMessage> messages = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity.isMessage() && !StringUtils.isBlank(activity.text)) {
                messages.add(new ChatMessage(defaultRole(activity.role), activity.text));
            }
        }
        return messages;
    }

    /**
     * Only messages whose normalised role is user; their role is written as "user".
     */
    private List<ChatMessage> extractUserMessages(List<Activity> activities) {
        List<ChatMessage> messages = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity.isUserMessage() && !StringUtils.isBlank(activity.text)) {
                messages.add(new ChatMessage("user", activity.text));
            }
        }
        return messages;
    }

    /**
     * Only messages whose normalised role is assistant. Messages with any other role are left out,
     * unlike in extractMessages.
     */
    private List<String> extractAssistantResponses(List<Activity> activities) {
        List<String> responses = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity.isAssistantMessage() && !StringUtils.isBlank(activity.text)) {
                responses.add(activity.text);
            }
        }
        return responses;
    }

    /**
     * The root span runs from the first to the last known timestamp and gets one child span per
     * turn. The root's attributes hold the conversation and session metadata.
     */
    private LLMMeshTraceSpan buildTrace(JsonObject rawDataverseRecord, List<Activity> activities) {
        if (activities.isEmpty()) {
            return null;
        }

        LLMMeshTraceSpan root = newSpan(ROOT_SPAN_NAME, getFirstTimestampMs(activities), getLastTimestampMs(activities));
        root.attributes = new JsonObject();
        addRootMetadata(root.attributes, rawDataverseRecord);

        for (TurnAccumulator turn : organiseTurns(activities)) {
            root.children.add(turn.toSpan());
        }

        return root;
    }

    /**
     * Reads the raw array rather than the parsed activities. If several activities carry the same
     * metadata type, the last one overwrites the earlier ones.
     */
    private void addRootMetadata(JsonObject attributes, JsonObject rawDataverseRecord) {
        for (JsonElement element : JsonUtils.getOrEmptyArr(rawDataverseRecord, "activities")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject activity = element.getAsJsonObject();
            String valueType = JsonUtils.getOrNullStr(activity, "valueType");
            JsonElement value = JsonUtils.getOrNull(activity, "value");
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if ("ConversationInfo".equals(valueType) && value.isJsonObject()) {
                attributes.add("conversationInfo", value.deepCopy());
            } else if ("SessionInfo".equals(valueType) && value.isJsonObject()) {
                attributes.add("sessionInfo", value.deepCopy());
            }
        }
    }

    /**
     * The whole-conversation trace uses "copilot" as the prefix for synthetic anchor ids.
     */
    private List<TurnAccumulator> organiseTurns(List<Activity> activities) {
        return organiseTurns(activities, "copilot");
    }

    /**
     * Each user message opens a turn keyed by its own id. Any other activity joins the turn of its
     * replyToId. Without a replyToId, a start event opens its own turn, the first activity opens a
     * new agent turn, and later activities join the most recent turn. Metadata activities are left
     * out. The LinkedHashMap keeps turns in the order their anchors first appear.
     */
    private List<TurnAccumulator> organiseTurns(List<Activity> activities, String syntheticInteractionIdPrefix) {
        Map<String, TurnAccumulator> turnsByAnchorId = new LinkedHashMap<>();
        int[] syntheticTurnCounter = new int[]{1};
        TurnAccumulator lastTurn = null;

        for (Activity activity : activities) {
            if (activity.isConversationMetadata()) {
                continue;
            }

            if (activity.isUserMessage()) {
                // The counter is incremented as an argument expression, so it advances even when
                // the id is present. For example, a user message "u1" followed by one without an
                // id yields "copilot#user-turn-2".
                String anchorId = StringUtils.defaultIfBlank(activity.id, syntheticInteractionIdPrefix + "#user-turn-" + syntheticTurnCounter[0]++);
                TurnAccumulator turn = getOrCreateTurn(turnsByAnchorId, anchorId);
                turn.add(activity);
                lastTurn = turn;
                continue;
            }

            // A reply can point back to an earlier turn, and the map lookup then adds it there,
            // out of arrival order.
            String anchorId = activity.replyToId;
            if (StringUtils.isBlank(anchorId) && activity.isConversationStart()) {
                anchorId = StringUtils.defaultIfBlank(activity.id, syntheticInteractionIdPrefix + "#conversation-start-" + syntheticTurnCounter[0]++);
            }
            if (StringUtils.isBlank(anchorId) && lastTurn == null) {
                anchorId = StringUtils.defaultIfBlank(activity.id, syntheticInteractionIdPrefix + "#agent-turn-" + syntheticTurnCounter[0]++);
            }
            if (StringUtils.isBlank(anchorId) && lastTurn != null) {
                anchorId = lastTurn.anchorId;
            }
            if (StringUtils.isBlank(anchorId)) {
                continue;
            }

            TurnAccumulator turn = getOrCreateTurn(turnsByAnchorId, anchorId);
            turn.add(activity);
            lastTurn = turn;
        }

        return collapseSplitTurns(new ArrayList<>(turnsByAnchorId.values()));
    }

    // Merges a turn holding only user messages with the following turn that answers it
    private static List<TurnAccumulator> collapseSplitTurns(List<TurnAccumulator> rawTurns) {
        List<TurnAccumulator> collapsedTurns = new ArrayList<>();
        TurnAccumulator pendingUserOnlyTurn = null;

        for (TurnAccumulator turn : rawTurns) {
            if (turn.isTrulyEmpty()) {
                continue;
            }

            if (turn.isPendingUserOnly()) {
                if (pendingUserOnlyTurn != null) {
                    collapsedTurns.add(pendingUserOnlyTurn);
                }
                pendingUserOnlyTurn = turn;
                continue;
            }

            if (pendingUserOnlyTurn != null && turn.canReceivePendingUserOnlyTurn()) {
                // absorb re-adds every activity, so the merged turn's input, output and knowledge
                // lists are rebuilt along with its activity list.
                pendingUserOnlyTurn.absorb(turn);
                collapsedTurns.add(pendingUserOnlyTurn);
                pendingUserOnlyTurn = null;
                continue;
            }

            if (pendingUserOnlyTurn != null) {
                collapsedTurns.add(pendingUserOnlyTurn);
                pendingUserOnlyTurn = null;
            }
            collapsedTurns.add(turn);
        }

        if (pendingUserOnlyTurn != null) {
            collapsedTurns.add(pendingUserOnlyTurn);
        }

        for (int i = 0; i < collapsedTurns.size(); i++) {
            collapsedTurns.get(i).turnIndex = i + 1;
        }

        return collapsedTurns;
    }

    /**
     * The index given at creation is only provisional; collapseSplitTurns overwrites it.
     */
    private static TurnAccumulator getOrCreateTurn(Map<String, TurnAccumulator> turnsByAnchorId, String anchorId) {
        TurnAccumulator turn = turnsByAnchorId.get(anchorId);
        if (turn == null) {
            turn = new TurnAccumulator(anchorId, turnsByAnchorId.size() + 1);
            turnsByAnchorId.put(anchorId, turn);
        }
        return turn;
    }

    /**
     * Numeric or string 1 maps to user and 0 to assistant. Other numbers become their text, and
     * other strings are lowercased, so "User" becomes "user". A non-primitive role is kept as its
     * JSON text.
     */
    private static String mapRole(JsonElement roleElement) {
        if (roleElement == null || roleElement.isJsonNull()) {
            return null;
        }
        if (roleElement instanceof JsonPrimitive primitive) {
            if (primitive.isNumber()) {
                int value = primitive.getAsInt();
                if (value == 1) {
                    return "user";
                }
                if (value == 0) {
                    return "assistant";
                }
                return String.valueOf(value);
            }
            String rawRole = primitive.getAsString();
            if ("1".equals(rawRole)) {
                return "user";
            }
            if ("0".equals(rawRole)) {
                return "assistant";
            }
            return rawRole.toLowerCase();
        }
        return roleElement.toString();
    }

    private static String defaultRole(String role) {
        return StringUtils.defaultIfBlank(role, "assistant");
    }

    /**
     * Prefers timestampMs. Otherwise "timestamp" is taken as seconds, so 12 becomes 12000 ms.
     * Returns null when neither key is present.
     */
    private static Long getTimestampMs(JsonObject activity) {
        Long timestampMs = JsonUtils.getAsLongOrNull(activity, "timestampMs");
        if (timestampMs != null) {
            return timestampMs;
        }

        Long timestampSeconds = JsonUtils.getAsLongOrNull(activity, "timestamp");
        return timestampSeconds == null ? null : timestampSeconds * 1000L;
    }

    /**
     * Returns the first non-null timestamp, skipping activities that have none. Returns null when
     * no activity has one.
     */
    private static Long getFirstTimestampMs(List<Activity> activities) {
        for (Activity activity : activities) {
            if (activity.timestampMs != null) {
                return activity.timestampMs;
            }
        }
        return null;
    }

    /**
     * Scans from the end, so it returns the last non-null timestamp. Returns null when no activity
     * has one.
     */
    private static Long getLastTimestampMs(List<Activity> activities) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).timestampMs != null) {
                return activities.get(i).timestampMs;
            }
        }
        return null;
    }

    /**
     * A missing end defaults to the begin time. The duration is clamped at 0, so begin 4000 and
     * end 1000 gives 0, while begin 1000 and end 4000 gives 3000. With no begin time, the duration
     * is not set here.
     */
    private static LLMMeshTraceSpan newSpan(String name, Long beginMs, Long endMs) {
        LLMMeshTraceSpan span = LLMMeshTraceSpan.newNotStarted();
        span.name = name;
        span.begin = toIsoTime(beginMs);
        span.end = toIsoTime(endMs == null ? beginMs : endMs);
        if (beginMs != null) {
            long effectiveEndMs = endMs == null ? beginMs : endMs;
            span.duration = Math.max(0L, effectiveEndMs - beginMs);
        }
        return span;
    }

    private static String toIsoTime(Long timestampMs) {
        return timestampMs == null ? null : DKUDateUtils.isoFormatUTC(timestampMs);
    }

    /**
     * Produces the same filtering and role defaulting as toChatMessages, but as a Gson array for
     * span inputs and outputs.
     */
    private static JsonArray toMessageArray(List<Activity> activities) {
        JsonArray messages = new JsonArray();
        for (Activity activity : activities) {
            if (activity.isMessage() && !StringUtils.isBlank(activity.text)) {
                messages.add(JSON.toJsonElement(new ChatMessage(defaultRole(activity.role), activity.text)));
            }
        }
        return messages;
    }

    private static List<ChatMessage> toChatMessages(List<Activity> activities) {
        List<ChatMessage> messages = new ArrayList<>();
        for (Activity activity : activities) {
            if (activity.isMessage() && StringUtils.isNotBlank(activity.text)) {
                messages.add(new ChatMessage(defaultRole(activity.role), activity.text));
            }
        }
        return messages;
    }

    /**
     * Blank values are skipped, so a later blank value never erases one that was written earlier.
     */
    private static void addStringProperty(JsonObject jsonObject, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            jsonObject.addProperty(key, value);
        }
    }

    /**
     * Null and JSON null are skipped. Other values are deep-copied so the span never shares nodes
     * with the raw record.
     */
    private static void addJsonProperty(JsonObject jsonObject, String key, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return;
        }
        jsonObject.add(key, value.deepCopy());
    }

    /**
     * Whole-conversation result. Every String field holds serialised JSON or null.
     */
    static final class ExtractionResult {
        final String messages;
        final String inputMessages;
        final String response;
        final String trace;
        final String unifiedTrace;
        final Long durationMs;

        ExtractionResult(String messages, String inputMessages, String response, String trace, String unifiedTrace, Long durationMs) {
            this.messages = messages;
            this.inputMessages = inputMessages;
            this.response = response;
            this.trace = trace;
            this.unifiedTrace = unifiedTrace;
            this.durationMs = durationMs;
        }
    }

    /**
     * Per-turn result. The unified trace stays a JsonObject, and the other payloads are serialised
     * JSON strings. platformUsages is empty in design mode.
     */
    static final class InteractionExtractionResult {
        final String interactionId;
        final String beginTime;
        final String endTime;
        final Long durationMs;
        final String inputMessages;
        final String response;
        final String messages;
        final String rawDataverseRecord;
        final String trace;
        final JsonObject unifiedTrace;
        final List<MiraPlatformUsage> platformUsages;

        InteractionExtractionResult(String interactionId, String beginTime, String endTime, Long durationMs, String inputMessages, String response, String messages, String rawDataverseRecord, String trace, JsonObject unifiedTrace, List<MiraPlatformUsage> platformUsages) {
            this.interactionId = interactionId;
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.durationMs = durationMs;
            this.inputMessages = inputMessages;
            this.response = response;
            this.messages = messages;
            this.rawDataverseRecord = rawDataverseRecord;
            this.trace = trace;
            this.unifiedTrace = unifiedTrace;
            this.platformUsages = platformUsages;
        }
    }

    /**
     * A parsed view of one raw activity. role is already normalised by mapRole, and raw is kept so
     * plan, step and value fields can be read lazily.
     */
    private record Activity(
            JsonObject raw,
            String id,
            String type,
            String name,
            String valueType,
            String role,
            Long timestampMs,
            String replyToId,
            String text,
            CostActivityValue costValue
    ) {
        boolean isMessage() {
            return "message".equals(type);
        }

        boolean isUserMessage() {
            return isMessage() && "user".equals(role);
        }

        boolean isAssistantMessage() {
            return isMessage() && "assistant".equals(role);
        }

        boolean isConversationStart() {
            return "event".equals(type) && "startConversation".equals(name);
        }

        boolean isConversationMetadata() {
            return "trace".equals(type) && ("ConversationInfo".equals(valueType) || "SessionInfo".equals(valueType));
        }

        boolean isKnowledgeTraceData() {
            return "trace".equals(type) && "KnowledgeTraceData".equals(valueType);
        }

        /**
         * Reads the raw value directly and falls back to planId when planIdentifier is blank, the
         * same rule the credit count uses.
         */
        String planIdentifier() {
            String fromPlanIdentifier = JsonUtils.getOrNullStr(raw, "value", "planIdentifier");
            if (StringUtils.isNotBlank(fromPlanIdentifier)) {
                return fromPlanIdentifier;
            }
            return JsonUtils.getOrNullStr(raw, "value", "planId");
        }

        String stepId() {
            return JsonUtils.getOrNullStr(raw, "value", "stepId");
        }

        /**
         * Returns null when the value is missing or not an object. Callers skip such activities.
         */
        JsonObject valueAsObject() {
            JsonElement value = JsonUtils.getOrNull(raw, "value");
            return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
        }
    }

    /**
     * Filled by Gson from the activity value, with fields matching the JSON keys. Missing keys
     * keep their Java defaults: false, or null.
     */
    private static class CostActivityValue {
        boolean isDesignMode;
        String completionState;
        String planIdentifier;
        String planId;
        String stepId;
        String type;
        List<CostDialogAction> actions;
    }

    private static class CostDialogAction {
        String actionType;
    }

    /**
     * Collects a turn's activities in arrival order. Each activity is also sorted into the user
     * input, assistant output or knowledge trace list, and these lists drive both merging and span
     * building.
     */
    private static final class TurnAccumulator {
        private final String anchorId;
        private int turnIndex;
        private final List<Activity> activities = new ArrayList<>();
        private final List<Activity> inputMessages = new ArrayList<>();
        private final List<Activity> outputMessages = new ArrayList<>();
        private final List<Activity> knowledgeTraceActivities = new ArrayList<>();

        private TurnAccumulator(String anchorId, int turnIndex) {
            this.anchorId = anchorId;
            this.turnIndex = turnIndex;
        }

        /**
         * The categories are exclusive. Blank messages go only into activities, which still feeds
         * the full message list and the synthetic raw record.
         */
        private void add(Activity activity) {
            activities.add(activity);
            if (activity.isUserMessage() && StringUtils.isNotBlank(activity.text)) {
                inputMessages.add(activity);
            } else if (activity.isAssistantMessage() && StringUtils.isNotBlank(activity.text)) {
                outputMessages.add(activity);
            } else if (activity.isKnowledgeTraceData()) {
                knowledgeTraceActivities.add(activity);
            }
        }

        private void absorb(TurnAccumulator other) {
            for (Activity activity : other.activities) {
                add(activity);
            }
        }

        /**
         * True for a turn that has user text but no reply and no action, and is therefore waiting
         * for the turn that answers it.
         */
        private boolean isPendingUserOnly() {
            return !inputMessages.isEmpty() && outputMessages.isEmpty() && !hasActionActivity();
        }

        /**
         * Only a turn with no user text of its own can take a pending user turn, so two user
         * questions never merge.
         */
        private boolean canReceivePendingUserOnlyTurn() {
            return inputMessages.isEmpty() && (!outputMessages.isEmpty() || hasActionActivity());
        }

        private boolean isTrulyEmpty() {
            return inputMessages.isEmpty() && outputMessages.isEmpty() && !hasActionActivity();
        }

        /**
         * Any activity that is not a message, not a start event and not metadata counts as an
         * action, for example trace or DialogTracing events.
         */
        private boolean hasActionActivity() {
            for (Activity activity : activities) {
                if (!activity.isMessage() && !activity.isConversationStart() && !activity.isConversationMetadata()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The kind is "user" when the turn has user text and "system" otherwise. Messages, start
         * events and knowledge traces never become child spans. Activities with a plan identifier
         * are grouped into one plan child, placed where that plan first appears, and every other
         * activity becomes a leaf span.
         */
        private LLMMeshTraceSpan toSpan() {
            LLMMeshTraceSpan turnSpan = newSpan(TURN_SPAN_NAME, getFirstTimestampMs(activities), getLastTimestampMs(activities));
            turnSpan.attributes = new JsonObject();
            addStringProperty(turnSpan.attributes, "anchorId", anchorId);
            turnSpan.attributes.addProperty("kind", inputMessages.isEmpty() ? "system" : "user");
            turnSpan.attributes.addProperty("turnIndex", turnIndex);

            if (!inputMessages.isEmpty()) {
                turnSpan.inputs = new JsonObject();
                turnSpan.inputs.add("messages", toMessageArray(inputMessages));
            }
            if (!outputMessages.isEmpty()) {
                turnSpan.outputs = new JsonObject();
                turnSpan.outputs.add("messages", toMessageArray(outputMessages));
            }

            List<Object> orderedChildren = new ArrayList<>();
            Map<String, PlanAccumulator> plansById = new LinkedHashMap<>();
            for (Activity activity : activities) {
                if (activity.isMessage() || activity.isConversationStart() || activity.isKnowledgeTraceData()) {
                    continue;
                }
                String planIdentifier = activity.planIdentifier();
                if (StringUtils.isNotBlank(planIdentifier)) {
                    PlanAccumulator plan = plansById.get(planIdentifier);
                    if (plan == null) {
                        plan = new PlanAccumulator(planIdentifier);
                        plansById.put(planIdentifier, plan);
                        orderedChildren.add(plan);
                    }
                    plan.add(activity);
                } else {
                    LLMMeshTraceSpan childSpan = buildLeafActivitySpan(activity);
                    if (childSpan != null) {
                        orderedChildren.add(childSpan);
                    }
                }
            }
            // This must run before the plans are turned into spans, because PlanAccumulator.toSpan
            // reads the knowledge stored here.
            attachKnowledgeTraceData(turnSpan, plansById);

            for (Object orderedChild : orderedChildren) {
                if (orderedChild instanceof PlanAccumulator planAccumulator) {
                    turnSpan.children.add(planAccumulator.toSpan());
                } else if (orderedChild instanceof LLMMeshTraceObservation observation) {
                    turnSpan.children.add(observation);
                }
            }

            return turnSpan;
        }

        private void attachKnowledgeTraceData(LLMMeshTraceSpan turnSpan, Map<String, PlanAccumulator> plansById) {
            if (knowledgeTraceActivities.isEmpty()) {
                return;
            }
            JsonObject knowledge = buildKnowledgeTracePayload(knowledgeTraceActivities);
            if (knowledge == null) {
                return;
            }
            // With a single plan the knowledge belongs to it, otherwise it stays on the turn
            if (plansById.size() == 1) {
                plansById.values().iterator().next().addKnowledgeTrace(knowledge);
            } else {
                addJsonProperty(turnSpan.attributes, "knowledge", knowledge);
            }
        }

        /**
         * The span name falls back from the activity name to its type to "activity". It is a
         * zero-length span at the activity's timestamp. Its output is the value object when there
         * is one, otherwise the non-blank text.
         */
        private LLMMeshTraceSpan buildLeafActivitySpan(Activity activity) {
            String spanName = StringUtils.defaultIfBlank(activity.name, StringUtils.defaultIfBlank(activity.type, "activity"));
            LLMMeshTraceSpan span = newSpan(spanName, activity.timestampMs, activity.timestampMs);
            span.attributes = new JsonObject();
            addStringProperty(span.attributes, "activityId", activity.id);
            addStringProperty(span.attributes, "activityType", activity.type);
            addStringProperty(span.attributes, "valueType", activity.valueType);
            addStringProperty(span.attributes, "replyToId", activity.replyToId);

            JsonObject value = activity.valueAsObject();
            if (value != null) {
                span.outputs = new JsonObject();
                span.outputs.add("value", value.deepCopy());
            } else if (StringUtils.isNotBlank(activity.text)) {
                span.outputs = new JsonObject();
                span.outputs.addProperty("text", activity.text);
            }

            return span;
        }
    }

    /**
     * Groups one plan's activities in arrival order. Activities with a step id also go to their
     * step, and steps are kept in the order they first appear. Activities without a step id only
     * feed the plan-level inputs and outputs.
     */
    private static final class PlanAccumulator {
        private final String planIdentifier;
        private final List<Activity> activities = new ArrayList<>();
        private final List<Object> orderedChildren = new ArrayList<>();
        private final Map<String, StepAccumulator> stepsById = new LinkedHashMap<>();
        private JsonObject knowledgeTrace;

        private PlanAccumulator(String planIdentifier) {
            this.planIdentifier = planIdentifier;
        }

        private void add(Activity activity) {
            activities.add(activity);
            String stepId = activity.stepId();
            if (StringUtils.isNotBlank(stepId)) {
                StepAccumulator step = stepsById.get(stepId);
                if (step == null) {
                    step = new StepAccumulator(stepId);
                    stepsById.put(stepId, step);
                    orderedChildren.add(step);
                }
                step.add(activity);
            }
        }

        /**
         * Null input is ignored. A later call replaces the stored copy.
         */
        private void addKnowledgeTrace(JsonObject knowledgeTrace) {
            if (knowledgeTrace == null || knowledgeTrace.isJsonNull()) {
                return;
            }
            this.knowledgeTrace = knowledgeTrace.deepCopy();
        }

        /**
         * Plan events are read in order, so a later DynamicPlanReceived overwrites the earlier
         * steps and isFinalPlan. DynamicPlanFinished stores a copy of its whole value as the
         * output plan.
         */
        private LLMMeshTraceSpan toSpan() {
            LLMMeshTraceSpan planSpan = newSpan(PLAN_SPAN_NAME, getFirstTimestampMs(activities), getLastTimestampMs(activities));
            planSpan.attributes = new JsonObject();
            addStringProperty(planSpan.attributes, "planIdentifier", planIdentifier);
            addJsonProperty(planSpan.attributes, "knowledge", knowledgeTrace);

            for (Activity activity : activities) {
                JsonObject value = activity.valueAsObject();
                if (value == null) {
                    continue;
                }

                if ("DynamicPlanReceived".equals(activity.name)) {
                    JsonObject inputs = getOrCreateInputs(planSpan);
                    addJsonProperty(inputs, "steps", value.get("steps"));
                    addJsonProperty(inputs, "isFinalPlan", value.get("isFinalPlan"));
                } else if ("DynamicPlanReceivedDebug".equals(activity.name)) {
                    JsonObject debug = getOrCreateAttributesObject(planSpan, "debug");
                    addStringProperty(debug, "ask", JsonUtils.getOrNullStr(value, "ask"));
                    addStringProperty(debug, "summary", JsonUtils.getOrNullStr(value, "summary"));
                    addJsonProperty(debug, "isFinalPlan", value.get("isFinalPlan"));
                } else if ("DynamicPlanFinished".equals(activity.name)) {
                    JsonObject outputs = getOrCreateOutputs(planSpan);
                    outputs.add("plan", value.deepCopy());
                }
            }

            for (Object orderedChild : orderedChildren) {
                if (orderedChild instanceof StepAccumulator stepAccumulator) {
                    planSpan.children.add(stepAccumulator.toSpan());
                }
            }

            return planSpan;
        }

        private JsonObject getOrCreateInputs(LLMMeshTraceSpan span) {
            if (span.inputs == null) {
                span.inputs = new JsonObject();
            }
            return span.inputs;
        }

        private JsonObject getOrCreateOutputs(LLMMeshTraceSpan span) {
            if (span.outputs == null) {
                span.outputs = new JsonObject();
            }
            return span.outputs;
        }

        /**
         * Reuses the attribute under the key when it is an object; otherwise it creates a new one
         * and replaces whatever was there.
         */
        private JsonObject getOrCreateAttributesObject(LLMMeshTraceSpan span, String key) {
            JsonElement current = span.attributes.get(key);
            if (current != null && current.isJsonObject()) {
                return current.getAsJsonObject();
            }
            JsonObject created = new JsonObject();
            span.attributes.add(key, created);
            return created;
        }
    }

    /**
     * Collects one plan step's activities in arrival order. Its span summarises their values.
     */
    private static final class StepAccumulator {
        private final String stepId;
        private final List<Activity> activities = new ArrayList<>();

        private StepAccumulator(String stepId) {
            this.stepId = stepId;
        }

        private void add(Activity activity) {
            activities.add(activity);
        }

        /**
         * Every activity with a value can overwrite taskDialogId, stepType and state when it
         * carries a value for them. State from DynamicPlanStepFinished therefore replaces state
         * from DynamicPlanStepTriggered when both are present. Bind updates fill the inputs and
         * the finish fills the outputs.
         */
        private LLMMeshTraceSpan toSpan() {
            LLMMeshTraceSpan stepSpan = newSpan(PLAN_STEP_SPAN_NAME, getFirstTimestampMs(activities), getLastTimestampMs(activities));
            stepSpan.attributes = new JsonObject();
            addStringProperty(stepSpan.attributes, "stepId", stepId);

            for (Activity activity : activities) {
                JsonObject value = activity.valueAsObject();
                if (value == null) {
                    continue;
                }
                addStringProperty(stepSpan.attributes, "taskDialogId", JsonUtils.getOrNullStr(value, "taskDialogId"));
                addStringProperty(stepSpan.attributes, "stepType", JsonUtils.getOrNullStr(value, "type"));

                if ("DynamicPlanStepTriggered".equals(activity.name)) {
                    addStringProperty(stepSpan.attributes, "stepData", JsonUtils.getOrNullStr(value, "taskDialogId"));
                    addStringProperty(stepSpan.attributes, "thought", JsonUtils.getOrNullStr(value, "thought"));
                    addJsonAttribute(stepSpan.attributes, "state", value.get("state"));
                    addJsonAttribute(stepSpan.attributes, "hasRecommendations", value.get("hasRecommendations"));
                } else if ("DynamicPlanStepBindUpdate".equals(activity.name)) {
                    JsonObject inputs = getOrCreate(stepSpan, true);
                    addJsonProperty(inputs, "input", value.get("arguments"));
                    addJsonProperty(inputs, "autoFilledArguments", value.get("autoFilledArguments"));
                } else if ("DynamicPlanStepFinished".equals(activity.name)) {
                    JsonObject outputs = getOrCreate(stepSpan, false);
                    addJsonProperty(outputs, "output", value.get("observation"));
                    addJsonProperty(outputs, "planUsedOutputs", value.get("planUsedOutputs"));
                    addJsonProperty(outputs, "hasRecommendations", value.get("hasRecommendations"));
                    addJsonProperty(outputs, "executionTime", value.get("executionTime"));
                    addJsonAttribute(stepSpan.attributes, "state", value.get("state"));
                }
            }

            return stepSpan;
        }

        /**
         * The flag chooses between the span's inputs and outputs, creating the object the first
         * time it is needed.
         */
        private JsonObject getOrCreate(LLMMeshTraceSpan span, boolean inputs) {
            if (inputs) {
                if (span.inputs == null) {
                    span.inputs = new JsonObject();
                }
                return span.inputs;
            }
            if (span.outputs == null) {
                span.outputs = new JsonObject();
            }
            return span.outputs;
        }

        /**
         * Works like addJsonProperty: null and JSON null are skipped and other values are
         * deep-copied.
         */
        private void addJsonAttribute(JsonObject attributes, String key, JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return;
            }
            attributes.add(key, value.deepCopy());
        }
    }

    /**
     * Merges all knowledge activities into one object. A later value replaces an earlier one for
     * the same key, while a key that is missing or blank keeps the earlier value. Returns null
     * when no activity has an object value.
     */
    private static JsonObject buildKnowledgeTracePayload(List<Activity> knowledgeTraceActivities) {
        JsonObject knowledge = null;
        for (Activity activity : knowledgeTraceActivities) {
            JsonObject value = activity.valueAsObject();
            if (value == null) {
                continue;
            }
            if (knowledge == null) {
                knowledge = new JsonObject();
            }
            addStringProperty(knowledge, "completionState", JsonUtils.getOrNullStr(value, "completionState"));
            addJsonProperty(knowledge, "isKnowledgeSearched", value.get("isKnowledgeSearched"));
            addJsonProperty(knowledge, "citedKnowledgeSources", value.get("citedKnowledgeSources"));
            addJsonProperty(knowledge, "failedKnowledgeSourcesTypes", value.get("failedKnowledgeSourcesTypes"));
        }
        return knowledge;
    }
}
