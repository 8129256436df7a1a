/*
 * Converts a provider-neutral chat request (a list of ChatMessage plus CoreCompletionSettings)
 * into an OpenAIChatQuery for the OpenAI or Azure endpoints named by OpenAIMode. adapt builds the
 * query: it maps each message by role into one or more wire messages, copies only the settings
 * that are set, and translates tool choice, tools and response format. adaptForStreaming calls
 * adapt and then adds the streaming fields. The mode decides whether the model name is set,
 * whether stream usage is requested and how a required tool choice is spelled. Unsupported roles,
 * part types, tools, tool calls, tool choices, response formats and modes are rejected with
 * IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.openai.api;

import com.daltetra.dip.llm.online.LLMClient.AbstractTool;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.AutoToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePart;
import com.daltetra.dip.llm.online.LLMClient.FunctionTool;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.NamedToolChoice;
import com.daltetra.dip.llm.online.LLMClient.NoneToolChoice;
import com.daltetra.dip.llm.online.LLMClient.RequiredToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatJson;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatText;
import com.daltetra.dip.llm.online.LLMClient.ToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static conversion methods; the private constructor keeps it from being instantiated.
 */
public class OpenAIChatQueryAdapter {
    private OpenAIChatQueryAdapter() {
    }

    /**
     * Builds a new query on each call and does not change its inputs; each optional setting that
     * is null or empty leaves the matching query field at its default. useMaxCompletionToken picks
     * which of the two token-limit fields receives ccs.maxTokens.
     */
    public static OpenAIChatQuery adapt(OpenAIMode mode, String model, // NOSONAR
                                        List<ChatMessage> messages,
                                        CoreCompletionSettings ccs,
                                        boolean useMaxCompletionToken) {
        OpenAIChatQuery query;

        query = new OpenAIChatQuery();
        query.model = adaptModel(mode, model);
        // flatMap is needed because a tool-role message expands into one wire message per tool
        // output, so a tool message with two outputs becomes two entries; the order of the input
        // messages is kept.
        query.messages = messages.stream()
            .map(OpenAIChatQueryAdapter::adapt)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

        // The limit goes into exactly one of maxCompletionTokens or maxTokens, never both.
        if (ccs.maxTokens != null) {
            if (useMaxCompletionToken) {
                query.maxCompletionTokens = ccs.maxTokens;
            } else {
                query.maxTokens = ccs.maxTokens;
            }
        }
        if (ccs.temperature != null) {
            query.temperature = ccs.temperature;
        }
        if (ccs.topP != null) {
            query.topP = ccs.topP;
        }
        if (ccs.frequencyPenalty != null) {
            query.frequencyPenalty = ccs.frequencyPenalty;
        }
        if (ccs.presencePenalty != null) {
            query.presencePenalty = ccs.presencePenalty;
        }
        // Logit bias keys are turned into strings with toString, so a token id of 42 becomes the
        // key "42"; a null or empty map leaves logitBias unset.
        if ((ccs.logitBias != null) && !ccs.logitBias.isEmpty()) {
            query.logitBias = new HashMap<>();
            ccs.logitBias.forEach((tokenId, bias) -> query.logitBias.put(tokenId.toString(), bias));
        }
        // This check runs before any logprob field is copied: topLogProbs is accepted only when
        // logProbs is Boolean.TRUE, so a null or false logProbs combined with a topLogProbs value
        // throws.
        if (!(ccs.logProbs == Boolean.TRUE) && (ccs.topLogProbs != null)) {
            throw new IllegalArgumentException("Setting 'topLogProbs' requires 'logProbs' to be enabled");
        }
        if (ccs.logProbs != null) {
            query.logProbs = ccs.logProbs;
        }
        if (ccs.topLogProbs != null) {
            query.topLogProbs = ccs.topLogProbs;
        }
        // The stop list is assigned directly, not copied, and only when it has at least one entry.
        if ((ccs.stopSequences != null) && !ccs.stopSequences.isEmpty()) {
            query.stop = ccs.stopSequences;
        }

        // The wire form of the tool choice depends on the mode; see adaptToolChoice.
        if (ccs.toolChoice != null) {
            query.toolChoice = adaptToolChoice(mode, ccs.toolChoice);
        }
        if ((ccs.tools != null) && !ccs.tools.isEmpty()) {
            query.tools = ccs.tools.stream().map(OpenAIChatQueryAdapter::adapt)
                .collect(Collectors.toList());
        }

        // Three cases: text format, JSON without a schema (plain JSON object mode), and JSON with
        // a schema (named JSON schema mode); any other format type throws.
        if (ccs.responseFormat != null) {
            if (ccs.responseFormat instanceof ResponseFormatText) {
                query.responseFormat = new OpenAIChatQuery.OpenAIResponseFormatText();
            } else if (ccs.responseFormat instanceof ResponseFormatJson) {
                ResponseFormatJson responseFormatJson = (ResponseFormatJson) ccs.responseFormat;
                JsonObject jsonSchema = responseFormatJson.schema;
                if (jsonSchema == null) {
                    query.responseFormat = new OpenAIChatQuery.OpenAIResponseFormatJSONObject();
                } else {
                    OpenAIChatQuery.OpenAIResponseFormatJSONSchema oaiResponseFormat =
                        new OpenAIChatQuery.OpenAIResponseFormatJSONSchema();
                    // strict defaults to true when unset, and compatible defaults to strict. For
                    // example, strict=false with compatible unset gives compatible=false and the
                    // PASSTHROUGH provider, while both unset gives strict=true and the OPENAI
                    // provider.
                    boolean strict = (responseFormatJson.strict == null) || responseFormatJson.strict;
                    boolean compatible = (responseFormatJson.compatible == null)
                        ? strict
                        : responseFormatJson.compatible;
                    // The adjusted schema is what gets sent, but description and title below are
                    // still read from the caller's original schema object.
                    oaiResponseFormat.jsonSchema.schema =
                        JSONSchemaCompatibilityEnhancer.enhance(jsonSchema, compatible
                            ? JSONSchemaCompatibilityEnhancer.Provider.OPENAI
                            : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH);
                    // Only a primitive description is used; an object or array under "description"
                    // is ignored rather than failing on getAsString.
                    JsonElement descriptionElement = jsonSchema.get("description");
                    if (descriptionElement != null && descriptionElement.isJsonPrimitive()) {
                        oaiResponseFormat.jsonSchema.description =
                            jsonSchema.get("description").getAsString();
                    }
                    // The title becomes the schema name after every character outside letters,
                    // digits and hyphen is replaced by a hyphen, so "My Schema_v1" turns into
                    // "My-Schema-v1".
                    JsonElement titleElement = jsonSchema.get("title");
                    if (titleElement != null && titleElement.isJsonPrimitive()) {
                        String title = titleElement.getAsString();
                        if (title != null) {
                            // Replace characters not allowed in the schema name
                            oaiResponseFormat.jsonSchema.name =
                                title.replaceAll("[^a-zA-Z0-9-]", "-");
                        }
                    }
                    // A missing, non-primitive or empty title leaves the name blank, so the fixed
                    // name "JSON" is used instead.
                    if (StringUtils.isBlank(oaiResponseFormat.jsonSchema.name)) {
                        oaiResponseFormat.jsonSchema.name = "JSON";
                    }
                    // The resolved strict flag is sent with the schema even when the caller left
                    // it unset, in which case it is true.
                    oaiResponseFormat.jsonSchema.strict = strict;
                    query.responseFormat = oaiResponseFormat;
                }
            } else {
                throw new IllegalArgumentException(
                    String.format("Unknown response format: %s",
                        ccs.responseFormat.getClass().getSimpleName()));
            }
        }

        return query;
    }

    /**
     * Produces the same query as adapt and then switches streaming on; streamOptions may end up
     * null depending on the mode.
     */
    public static OpenAIChatQuery adaptForStreaming(OpenAIMode mode,
                                                    String model,
                                                    List<ChatMessage> messages,
                                                    CoreCompletionSettings ccs,
                                                    boolean useMaxCompletionToken) {
        OpenAIChatQuery query = adapt(mode, model, messages, ccs, useMaxCompletionToken);

        query.stream = true;
        query.streamOptions = adaptStreamOptions(mode);

        return query;
    }

    /**
     * Only OPENAI mode asks for usage in the stream; both Azure modes return null so no stream
     * options are set.
     */
    @Nullable
    public static OpenAIChatQuery.StreamOptions adaptStreamOptions(OpenAIMode mode) {
        switch (mode) {
        case AZURE_OPENAI, AZURE_LLM -> {
            return null;
        }
        case OPENAI -> {
            OpenAIChatQuery.StreamOptions streamOptions = new OpenAIChatQuery.StreamOptions();
            streamOptions.includeUsage = true;

            return streamOptions;
        }
        default -> throw new IllegalArgumentException(String.format("Unknown mode: %s", mode.name()));
        }
    }

    /**
     * Both Azure modes return null, leaving the query's model field empty; OPENAI passes the given
     * model name through unchanged.
     */
    @Nullable
    private static String adaptModel(OpenAIMode mode, String model) {
        switch (mode) {
        case AZURE_OPENAI, AZURE_LLM -> {
            return null;
        }
        case OPENAI -> {
            return model;
        }
        default -> throw new IllegalArgumentException(String.format("Unknown mode: %s", mode.name()));
        }
    }

    /**
     * Roles are matched as exact, case-sensitive strings. user, system and assistant each yield a
     * single message; tool may yield any number, including none.
     */
    private static List<OpenAIChatQuery.Message> adapt(ChatMessage message) {
        switch (message.role) {
        case "user" -> {
            return List.of(adaptUserMessage(message));
        }
        case "system" -> {
            return List.of(adaptSystemMessage(message));
        }
        case "assistant" -> {
            return List.of(adaptAssistantMessage(message));
        }
        case "tool" -> {
            return adaptToolMessage(message);
        }
        default -> throw new IllegalArgumentException(
            String.format("Unsupported chat message role: %s", message.role));
        }
    }

    /**
     * A text-only message is sent with plain string content; otherwise each part is converted in
     * order into a composite content list.
     */
    private static OpenAIChatQuery.Message adaptUserMessage(ChatMessage message) {
        if (message.isTextOnly()) {
            OpenAIChatQuery.UserMessage msg = new OpenAIChatQuery.UserMessage();

            msg.content = message.getText();

            return msg;
        }
        OpenAIChatQuery.CompositeUserMessage msg = new OpenAIChatQuery.CompositeUserMessage();
        msg.content = message.parts.stream()
            .map(OpenAIChatQueryAdapter::adaptUserMessagePart)
            .collect(Collectors.toList());

        return msg;
    }

    private static OpenAIChatQuery.MessageContentPart adaptUserMessagePart(ChatMessagePart part) {
        switch (part.type) {
        case IMAGE_INLINE -> {
            // When no MIME type is given, image/jpeg is assumed. The inline image is placed
            // verbatim into a data URL, so mime "image/png" yields "data:image/png;base64,"
            // followed by the inlineImage value as given.
            String mime = StringUtils.isBlank(part.imageMimeType)
                    ? "image/jpeg" : part.imageMimeType;
            String url = String.format("data:%s;base64,%s", mime, part.inlineImage);
            OpenAIChatQuery.ImageContentPart icp = new OpenAIChatQuery.ImageContentPart();

            icp.imageUrl = new OpenAIChatQuery.ImageURL();
            icp.imageUrl.url = url;

            return icp;
        }
        case IMAGE_URI -> {
            // A URI image is passed through unchanged as the image URL.
            OpenAIChatQuery.ImageContentPart icp = new OpenAIChatQuery.ImageContentPart();

            icp.imageUrl = new OpenAIChatQuery.ImageURL();
            icp.imageUrl.url = part.imageUrl;

            return icp;
        }
        case TEXT -> {
            OpenAIChatQuery.TextContentPart tcp = new OpenAIChatQuery.TextContentPart();

            tcp.text = part.text;

            return tcp;
        }
        default -> throw new IllegalArgumentException(
            String.format("Unsupported user chat message part type: %s", part.type));
        }
    }

    /**
     * System messages must be text-only; any other part type throws instead of being dropped.
     */
    private static OpenAIChatQuery.Message adaptSystemMessage(ChatMessage message) {
        if (message.isTextOnly()) {
            OpenAIChatQuery.SystemMessage msg = new OpenAIChatQuery.SystemMessage();

            msg.content = message.getText();

            return msg;
        }

        throw new IllegalArgumentException(String.format("Chat message with role %s must be text-only", message.role));
    }

    /**
     * Assistant messages must be text-only; tool calls, when present, are converted alongside the
     * text content.
     */
    private static OpenAIChatQuery.Message adaptAssistantMessage(ChatMessage message) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }
        OpenAIChatQuery.AssistantMessage msg = new OpenAIChatQuery.AssistantMessage();

        msg.content = message.getText();
        if (message.toolCalls != null) {
            msg.toolCalls = message.toolCalls.stream().map(OpenAIChatQueryAdapter::adapt).collect(Collectors.toList());
        }

        return msg;
    }

    /**
     * Each tool output becomes its own tool message, so a tool-role message must be text-only and
     * carry a non-null output list; an empty list contributes no messages.
     */
    private static List<OpenAIChatQuery.Message> adaptToolMessage(ChatMessage message) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }

        if (message.toolOutputs == null) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must have tool outputs", message.role));
        }

        return message.toolOutputs.stream().map(OpenAIChatQueryAdapter::adapt).collect(Collectors.toList());
    }

    /**
     * Pairs the tool output with the call id it answers, so the reply can be matched to the
     * assistant's earlier tool call.
     */
    private static OpenAIChatQuery.ToolMessage adapt(ToolOutput to) {
        OpenAIChatQuery.ToolMessage tm = new OpenAIChatQuery.ToolMessage();

        tm.toolCallId = to.callId;
        tm.content = to.output;

        return tm;
    }

    /**
     * Only function tool calls are supported; the id, the function name and the raw argument
     * string are copied as they are.
     */
    private static OpenAIChatQuery.ToolCall adapt(AbstractToolCall atc) {
        if (atc instanceof FunctionToolCall ftc) {
            OpenAIChatQuery.ToolCall tc = new OpenAIChatQuery.ToolCall();
            tc.id = ftc.id;
            tc.function = new OpenAIChatQuery.ToolCallFunction();
            tc.function.name = ftc.function.name;
            tc.function.arguments = ftc.function.arguments;

            return tc;
        }

        throw new IllegalArgumentException(String.format("Unknown tool call: %s", atc.getClass().getSimpleName()));
    }

    /**
     * AZURE_OPENAI and OPENAI share one mapping, while AZURE_LLM uses its own, which differs only
     * in how a required tool choice is expressed.
     */
    private static OpenAIChatQuery.ToolChoice adaptToolChoice(OpenAIMode mode, ToolChoice choice) {
        switch (mode) {
        case AZURE_OPENAI, OPENAI -> {
            return adaptOpenAIToolChoice(choice);
        }
        case AZURE_LLM -> {
            return adaptAzureLLMToolChoice(choice);
        }
        default -> {
            throw new IllegalArgumentException(String.format("Unknown mode: %s", mode.name()));
        }
        }
    }

    /**
     * Maps none, required and auto to their constants, and a named choice to an enforced function
     * choice carrying that name.
     */
    private static OpenAIChatQuery.ToolChoice adaptOpenAIToolChoice(ToolChoice choice) {
        if (choice instanceof NoneToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.none;
        }

        if (choice instanceof RequiredToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.required;
        }

        if (choice instanceof AutoToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.auto;
        }

        if (choice instanceof NamedToolChoice ntc) {
            OpenAIChatQuery.EnforcedToolChoice etc = new OpenAIChatQuery.EnforcedToolChoice();

            etc.function = new OpenAIChatQuery.ToolChoiceFunction();
            etc.function.name = ntc.name;

            return etc;
        }

        throw new IllegalArgumentException(String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
    }

    private static OpenAIChatQuery.ToolChoice adaptAzureLLMToolChoice(ToolChoice choice) {
        if (choice instanceof NoneToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.none;
        }

        // Unlike the OpenAI mapping, a required choice is sent as the constant any rather than
        // required.
        if (choice instanceof RequiredToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.any;
        }

        if (choice instanceof AutoToolChoice) {
            return OpenAIChatQuery.ConstantToolChoice.auto;
        }

        if (choice instanceof NamedToolChoice ntc) {
            OpenAIChatQuery.EnforcedToolChoice etc = new OpenAIChatQuery.EnforcedToolChoice();

            etc.function = new OpenAIChatQuery.ToolChoiceFunction();
            etc.function.name = ntc.name;

            return etc;
        }

        throw new IllegalArgumentException(String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
    }

    /**
     * Only function tools are supported; the name, description and parameters (taken from
     * getParameters) are copied into a new function description.
     */
    private static OpenAIChatQuery.FunctionTool adapt(AbstractTool tool) {
        if (tool instanceof FunctionTool fDesc) {
            OpenAIChatQuery.FunctionTool ft = new OpenAIChatQuery.FunctionTool();
            ft.function = new OpenAIChatQuery.FunctionToolDesc();
            ft.function.name = fDesc.function.name;
            ft.function.description = fDesc.function.description;
            ft.function.parameters = fDesc.function.getParameters();

            return ft;
        }

        throw new IllegalArgumentException(String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
    }
}
