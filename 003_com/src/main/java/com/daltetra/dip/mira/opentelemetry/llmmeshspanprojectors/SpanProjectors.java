package com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Entry point that dispatches on gen_ai.operation.name to the matching projector.
 */
public class SpanProjectors {

    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.opentelemetry");


    /**
     * Parse an OpenTelemetry span to underlying DIP LLMMeshTraceSpan object.
     *
     * @param span       An already filled minimal LLMMeshTraceSpan object, it will be updated.
     * @param attributes The attributes of the OpenTelemetry span.
     */
    public static void convert(@Nonnull LLMClient.LLMMeshTraceSpan span,
                               @Nonnull JsonObject attributes) {
        convertWithExternalIO(span, attributes, null, null);
    }

    /**
     * Parse an OpenTelemetry span to underlying DIP LLMMeshTraceSpan object.
     *
     * @param span           An already filled minimal LLMMeshTraceSpan object, it will be updated.
     * @param attributes     The attributes of the OpenTelemetry span.
     * @param externalInput  An optional input; for tool calls it is ignored if the attributes contain their own arguments.
     * @param externalOutput An optional output; for tool calls it is ignored if the attributes contain their own result.
     */
    public static void convertWithExternalIO(@Nonnull LLMClient.LLMMeshTraceSpan span,
                                             @Nonnull JsonObject attributes,
                                             @Nullable SpanProjectors.ExternalInput externalInput,
                                             @Nullable SpanProjectors.ExternalOutput externalOutput) {
        String operationName = JsonUtils.getOrNullStr(attributes, "gen_ai.operation.name");
        // Spans without an operation name are left untouched. Unknown names are only logged at
        // debug level and also leave the span as is.
        if (operationName == null) {
            return;
        }
        switch (operationName) {
            case "invoke_agent":
            case "chat":
                InvokeAgentAndChatSpanProjector.convertWithExternalIO(span, attributes, externalInput, externalOutput);
                break;
            case "execute_tool":
                ExecuteToolSpanProjector.convertWithExternalIO(span, attributes, externalInput, externalOutput);
                break;
            default:
                logger.debugV("Unknown and unsupported operationName: %s", operationName);
        }
    }


    /**
     * Messages supplied from outside the span attributes, used as completion input or as a
     * fallback tool input.
     */
    public record ExternalInput(@Nullable List<LLMClient.ChatMessage> messages) {

        /**
         * Concatenates left then right, rebuilding each message through the ChatMessage
         * constructor instead of sharing the originals. Returns null only when both sides are
         * null. Otherwise an empty merge yields a record with null messages, which the projectors
         * treat like no input.
         */
        @Nullable
        public static SpanProjectors.ExternalInput merge(@Nullable SpanProjectors.ExternalInput left,
                                                         @Nullable SpanProjectors.ExternalInput right) {
            if (left == null && right == null) {
                return null;
            }
            List<LLMClient.ChatMessage> mergedMessages = new ArrayList<>();
            if (left != null && left.messages() != null) {
                for (var message : left.messages()) {
                    mergedMessages.add(new LLMClient.ChatMessage(message));
                }
            }
            if (right != null && right.messages() != null) {
                for (var message : right.messages()) {
                    mergedMessages.add(new LLMClient.ChatMessage(message));
                }
            }
            return new SpanProjectors.ExternalInput(mergedMessages.isEmpty() ? null : mergedMessages);
        }
    }

    /**
     * Output supplied from outside the span attributes: plain text and tool calls.
     */
    public record ExternalOutput(@Nullable String text,
                                 @Nullable List<LLMClient.AbstractToolCall> toolCalls) {

        /**
         * Tool calls are copied left then right. Texts are joined with no separator and empty ones
         * are skipped: "Hel" and "lo" give "Hello", and two empty texts give null. Returns null
         * only when both sides are null.
         */
        @Nullable
        public static SpanProjectors.ExternalOutput merge(@Nullable SpanProjectors.ExternalOutput left,
                                                          @Nullable SpanProjectors.ExternalOutput right) {
            if (left == null && right == null) {
                return null;
            }
            List<LLMClient.AbstractToolCall> mergedToolCalls = new ArrayList<>();
            if (left != null && left.toolCalls() != null) {
                for (LLMClient.AbstractToolCall toolCall : left.toolCalls()) {
                    mergedToolCalls.add(toolCall.copy());
                }
            }
            if (right != null && right.toolCalls() != null) {
                for (LLMClient.AbstractToolCall toolCall : right.toolCalls()) {
                    mergedToolCalls.add(toolCall.copy());
                }
            }
            StringBuilder mergedText = new StringBuilder();
            if (left != null && StringUtils.isNotEmpty(left.text())) {
                mergedText.append(left.text());
            }
            if (right != null && StringUtils.isNotEmpty(right.text())) {
                mergedText.append(right.text());
            }
            return new SpanProjectors.ExternalOutput(mergedText.isEmpty() ? null : mergedText.toString(),
                    mergedToolCalls.isEmpty() ? null : mergedToolCalls);
        }
    }
}
