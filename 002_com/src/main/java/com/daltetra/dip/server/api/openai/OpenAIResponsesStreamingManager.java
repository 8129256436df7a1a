/*
 * Keeps one OpenAIResponseResponse that grows as stream chunks arrive, and emits each step of its
 * life as an SSE event. processChunk, handleRefusal and processFooter all start the stream lazily
 * through ensureStarted. Only one output item is open at a time: it is opened, grown, then closed,
 * and closing appends it to response.output, so the size of that list is always the output index
 * of the item still open. processFooter must come last, since it closes any open item and sends
 * the completed event carrying the whole response. Every event goes through send, which stamps the
 * next sequence number.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.api.openai.OpenAIResponseResponse.OpenAIResponseStreamEvent;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Turns LLM stream chunks into the events of the OpenAI Responses API, the way AnthropicStreamingManager does for the
 * Anthropic format. One instance per response: response.created first, then for each output item (a message, or one
 * function call per upstream tool call index) its added event, its deltas and its done events, then response.completed
 * with the whole response. Each event carries the next sequence number and is sent under its type as the SSE event name.
 */
public class OpenAIResponsesStreamingManager {
    private final MiniSSEEmitter emitter;
    private final OpenAIResponseResponse response = new OpenAIResponseResponse();
    /**
     * Starts at 0 and is raised only in send, so response.created carries 0 and
     * response.in_progress carries 1.
     */
    private int sequenceNumber;
    /**
     * Set once by ensureStarted, so the created and in_progress events go out exactly once, before
     * any other event.
     */
    private boolean started;

    /** The open output item: a message whose text grows, or a function call whose arguments grow. */
    private OpenAIResponseResponse.OpenAIResponseOutput activeItem;
    /**
     * Upstream index of the open function call item; null when no call is open or when upstream
     * gave no index. processToolCall compares it with each new fragment.
     */
    private Integer activeToolCallIndex;
    /**
     * Text of the open message, kept so the done events can carry the full text; reset in
     * openItem. Function call arguments are kept on the call itself instead.
     */
    private final StringBuilder activeText = new StringBuilder();

    /**
     * createdAt is in whole seconds, for example 12345 ms gives 12. output starts empty, so the
     * first item gets output index 0.
     */
    public OpenAIResponsesStreamingManager(MiniSSEEmitter emitter, String responseId, String model) {
        this.emitter = emitter;
        response.id = responseId;
        response.model = model;
        response.createdAt = System.currentTimeMillis() / 1000;
        response.output = new ArrayList<>();
    }

    public MiniSSEEmitter getEmitter() {
        return emitter;
    }

    /**
     * Text is handled before tool calls in the same chunk. Null or empty text sends nothing, and
     * tool calls that are not function calls are ignored. Text arriving while a function call is
     * open closes that call and starts a message.
     */
    public void processChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
        ensureStarted();
        if (StringUtils.isNotEmpty(chunk.text)) {
            // Only when the open item is not a message, so consecutive text chunks join one
            // message and send a single content_part.added, with empty text.
            if (!(activeItem instanceof OpenAIResponseResponse.OpenAIResponseMessage)) {
                OpenAIResponseResponse.OpenAIResponseMessage message = openMessage();
                OpenAIResponseResponse.OpenAIResponseContentPartAdded partAdded = new OpenAIResponseResponse.OpenAIResponseContentPartAdded();
                partAdded.item_id = message.id;
                // The count of finished items, which is the index this item will take when it is
                // closed.
                partAdded.output_index = outputIndex();
                partAdded.part = new OpenAIResponseResponse.OpenAIResponsesContentPartText();
                ((OpenAIResponseResponse.OpenAIResponsesContentPartText) partAdded.part).text = "";
                send(partAdded);
            }
            // Accumulated so that closeActiveItem can send the whole text; the delta event carries
            // only this chunk.
            activeText.append(chunk.text);
            OpenAIResponseResponse.OpenAIResponseTextDeltaStreamEvent delta = new OpenAIResponseResponse.OpenAIResponseTextDeltaStreamEvent();
            delta.item_id = activeItem.id;
            delta.output_index = outputIndex();
            delta.delta = chunk.text;
            send(delta);
        }
        if (chunk.toolCalls != null) {
            for (LLMClient.AbstractToolCall toolCall : chunk.toolCalls) {
                if (toolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
                    processToolCall(functionToolCall);
                }
            }
        }
    }

    /** Closes the open item and opens a new message item. */
    private OpenAIResponseResponse.OpenAIResponseMessage openMessage() throws Exception {
        closeActiveItem();
        OpenAIResponseResponse.OpenAIResponseMessage message = new OpenAIResponseResponse.OpenAIResponseMessage();
        message.id = "msg_" + SecretKeyGenerator.generateSmall();
        message.status = "in_progress";
        message.content = new ArrayList<>();
        openItem(message);
        return message;
    }

    /** Fragments with the index of the open call continue it; another index, or no index and another id, opens a new function call item. */
    private void processToolCall(LLMClient.FunctionToolCall toolCall) throws Exception {
        // For example, fragments (index 0, id "a") then (index 0, no id) continue one call, and
        // index 1 opens a second. When both indices are null, a fragment continues the call only
        // if its id is blank or equals the open call's id, so a new id starts a new call.
        boolean sameCall = activeItem instanceof OpenAIResponseResponse.OpenAIResponseOutputFunctionCall activeCall
                && Objects.equals(activeToolCallIndex, toolCall.index)
                && (toolCall.index != null || StringUtils.isBlank(toolCall.id) || toolCall.id.equals(activeCall.callId));
        if (!sameCall) {
            closeActiveItem();
            // Upstream may give no id; a generated one keeps the call addressable.
            String callId = StringUtils.isNotBlank(toolCall.id) ? toolCall.id : "call_" + SecretKeyGenerator.generateSmall();
            OpenAIResponseResponse.OpenAIResponseOutputFunctionCall call = OpenAIAPIConverter.newResponseFunctionCall(callId,
                    toolCall.function == null ? null : toolCall.function.name, "");
            call.status = "in_progress";
            // Set after closeActiveItem, because finishItem clears activeToolCallIndex to null.
            activeToolCallIndex = toolCall.index;
            openItem(call);
        }
        // The cast holds in both branches: either the open item was already a function call, or
        // one was just opened.
        OpenAIResponseResponse.OpenAIResponseOutputFunctionCall call = (OpenAIResponseResponse.OpenAIResponseOutputFunctionCall) activeItem;
        // A later fragment may bring the name; a blank one never overwrites the name already
        // known.
        if (toolCall.function != null && StringUtils.isNotBlank(toolCall.function.name)) {
            call.name = toolCall.function.name;
        }
        if (toolCall.function != null && StringUtils.isNotEmpty(toolCall.function.arguments)) {
            // Arguments are concatenated fragment by fragment onto the value set at creation, and
            // each fragment is also sent as its own delta.
            call.arguments += toolCall.function.arguments;
            OpenAIResponseResponse.OpenAIResponseFunctionCallArgumentsDeltaEvent delta = new OpenAIResponseResponse.OpenAIResponseFunctionCallArgumentsDeltaEvent();
            delta.item_id = call.id;
            delta.output_index = outputIndex();
            delta.delta = toolCall.function.arguments;
            send(delta);
        }
    }

    /**
     * ensureStarted runs here too, so even a stream with no chunks sends created and in_progress
     * before completed.
     */
    public void processFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        ensureStarted();
        // Closed first so the last item is already in response.output when the completed event
        // carries the response.
        closeActiveItem();
        response.status = "completed";
        // Only LENGTH makes the response incomplete, with reason max_output_tokens; any other
        // finish reason leaves it completed.
        if (footer.finishReason == LLMClient.FinishReason.LENGTH) {
            response.status = "incomplete";
            response.incompleteDetails = new OpenAIResponseResponse.OpenAIIncompleteDetails();
            response.incompleteDetails.reason = "max_output_tokens";
        }
        response.usage = new OpenAIResponseResponse.OpenAIResponseUsage();
        response.usage.inputTokens = footer.promptTokens;
        response.usage.outputTokens = footer.completionTokens;
        response.usage.totalTokens = footer.totalTokens;
        OpenAIResponseResponse.OpenAIResponseCompletedStreamEvent completed = new OpenAIResponseResponse.OpenAIResponseCompletedStreamEvent();
        completed.response = response;
        send(completed);
    }

    /** The refusal text is sent as the refusal of one message, and the response completes. */
    public void handleRefusal(LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
        // openMessage closes whatever item was open. This message gets no content_part or text
        // events; content_index 0 names the refusal part, the only content it has.
        ensureStarted();
        OpenAIResponseResponse.OpenAIResponseMessage message = openMessage();
        OpenAIResponseResponse.OpenAIResponseRefusalDeltaEvent delta = new OpenAIResponseResponse.OpenAIResponseRefusalDeltaEvent();
        delta.item_id = message.id;
        delta.output_index = outputIndex();
        delta.content_index = 0;
        delta.delta = scre.errorMessage;
        send(delta);
        OpenAIResponseResponse.OpenAIResponseRefusalDoneEvent done = new OpenAIResponseResponse.OpenAIResponseRefusalDoneEvent();
        done.item_id = message.id;
        done.output_index = outputIndex();
        done.content_index = 0;
        done.refusal = scre.errorMessage;
        send(done);
        OpenAIResponseResponse.OpenAIResponseOutputRefusal refusal = new OpenAIResponseResponse.OpenAIResponseOutputRefusal();
        refusal.refusal = scre.errorMessage;
        message.content.add(refusal);
        // finishItem rather than closeActiveItem, because closeActiveItem would replace the
        // message content with parts built from the empty activeText and drop the refusal.
        finishItem();
        // A footer is built from the refusal's token counts so that the response ends through the
        // same completed path as a normal stream.
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        footer.promptTokens = scre.promptTokens;
        footer.completionTokens = scre.completionTokens;
        footer.totalTokens = scre.totalTokens;
        processFooter(footer);
    }

    /**
     * Both events share the same response object, whose status is in_progress at this point.
     */
    private void ensureStarted() throws Exception {
        if (started) {
            return;
        }
        started = true;
        response.status = "in_progress";
        OpenAIResponseResponse.OpenAIResponseCreatedStreamEvent created = new OpenAIResponseResponse.OpenAIResponseCreatedStreamEvent();
        created.response = response;
        send(created);
        OpenAIResponseResponse.OpenAIResponseInProgressStreamEvent inProgress = new OpenAIResponseResponse.OpenAIResponseInProgressStreamEvent();
        inProgress.response = response;
        send(inProgress);
    }

    private int outputIndex() {
        return response.output.size();
    }

    /**
     * The added event goes out before any delta of the item, with the index of the item among the
     * finished ones.
     */
    private void openItem(OpenAIResponseResponse.OpenAIResponseOutput item) throws Exception {
        activeItem = item;
        activeText.setLength(0);
        OpenAIResponseResponse.OpenAIResponsesOutputItemAddedEvent added = new OpenAIResponseResponse.OpenAIResponsesOutputItemAddedEvent();
        added.item = item;
        added.output_index = outputIndex();
        send(added);
    }

    /** Sends the done events of the open item, with its whole text or arguments, and adds it to the response's output. */
    private void closeActiveItem() throws Exception {
        // Does nothing when no item is open, so callers may call it before opening any item. A
        // message sends its text done and content part done events and has its content rebuilt
        // from the accumulated text; a function call sends its arguments done event with its name.
        if (activeItem instanceof OpenAIResponseResponse.OpenAIResponseMessage message) {
            String text = activeText.toString();
            OpenAIResponseResponse.OpenAIResponseTextDoneEvent textDone = new OpenAIResponseResponse.OpenAIResponseTextDoneEvent();
            textDone.item_id = message.id;
            textDone.output_index = outputIndex();
            textDone.text = text;
            send(textDone);
            OpenAIResponseResponse.OpenAIResponseContentPartDone partDone = new OpenAIResponseResponse.OpenAIResponseContentPartDone();
            partDone.item_id = message.id;
            partDone.output_index = outputIndex();
            OpenAIResponseResponse.OpenAIResponsesContentPartText part = new OpenAIResponseResponse.OpenAIResponsesContentPartText();
            part.text = text;
            partDone.part = part;
            send(partDone);
            message.content = OpenAIAPIConverter.newResponseMessage(text).content;
            finishItem();
        } else if (activeItem instanceof OpenAIResponseResponse.OpenAIResponseOutputFunctionCall call) {
            OpenAIResponseResponse.OpenAIResponseFunctionCallArgumentsDoneEvent argumentsDone = new OpenAIResponseResponse.OpenAIResponseFunctionCallArgumentsDoneEvent();
            argumentsDone.item_id = call.id;
            argumentsDone.output_index = outputIndex();
            argumentsDone.arguments = call.arguments;
            argumentsDone.name = call.name;
            send(argumentsDone);
            finishItem();
        }
    }

    /**
     * Status is set to completed before output_item.done, so the done event shows it. Appending to
     * output then moves outputIndex on by one, and clearing both fields leaves no item open.
     */
    private void finishItem() throws Exception {
        if (activeItem instanceof OpenAIResponseResponse.OpenAIResponseMessage message) {
            message.status = "completed";
        } else if (activeItem instanceof OpenAIResponseResponse.OpenAIResponseOutputFunctionCall call) {
            call.status = "completed";
        }
        OpenAIResponseResponse.OpenAIResponsesOutputItemDoneEvent done = new OpenAIResponseResponse.OpenAIResponsesOutputItemDoneEvent();
        done.item = activeItem;
        done.output_index = outputIndex();
        send(done);
        response.output.add(activeItem);
        activeItem = null;
        activeToolCallIndex = null;
    }

    /**
     * The sequence number is assigned before serializing so it appears in the JSON. The SSE event
     * name is read back from the JSON "type" field of the serialized event.
     */
    private void send(OpenAIResponseStreamEvent event) throws Exception {
        event.sequence_number = sequenceNumber++;
        String json = JSON.json(event);
        emitter.sendEventWithData(JSON.parse(json, JsonObject.class).get("type").getAsString(), json, false);
    }
}
