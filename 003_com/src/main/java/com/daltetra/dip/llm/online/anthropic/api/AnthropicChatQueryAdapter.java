/*
 * Converts a generic chat history and completion settings into an Anthropic messages request
 * object. adaptQuery first writes a default token limit into the settings. adapt then converts the
 * messages, joins system text into the separate system field, copies the sampling options, tool
 * choice and tools, and picks a thinking setup from substrings of the model name.
 * adaptForStreaming runs the same path and sets the stream flag afterwards. Message conversion
 * walks the history in order and carries a stored reasoning fragment forward, so it becomes the
 * first content part of the next assistant message. Unsupported roles, part types, tool kinds and
 * reasoning settings raise IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.anthropic.api;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePart;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.NamedToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ReasoningEffort;
import com.daltetra.dip.llm.online.LLMClient.RequiredToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.Base64ImageSource;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.CacheControl;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.FunctionTool;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ImageMessagePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.Message;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.MessagePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.MessageRole;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.OutputConfig;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.TextMessagePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ThinkingAdaptive;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ThinkingBetweenTools;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ThinkingDisabled;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ThinkingEnabled;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ThinkingMessagePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.Tool;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ToolChoice;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ToolChoiceType;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ToolResultMessagePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.ToolUseMessagePart;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.UrlImageSource;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.UserLocation;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery.WebSearchTool;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

public class AnthropicChatQueryAdapter {

    /**
     * Only static methods are offered, and the private constructor blocks instances.
     */
    private AnthropicChatQueryAdapter() {}

    /**
     * The stream flag must be set after adaptQuery returns, because adapt always resets it to
     * false.
     */
    public static AnthropicChatQuery adaptForStreaming(String model, List<ChatMessage> messages, CoreCompletionSettings ccs, boolean enableAutomaticCaching) {
        AnthropicChatQuery query = adaptQuery(model, messages, ccs, enableAutomaticCaching);
        query.stream = true;
        return query;
    }

    public static AnthropicChatQuery adaptForStreaming(String model, List<ChatMessage> messages, CoreCompletionSettings ccs) {
        return adaptForStreaming(model, messages, ccs, false);
    }

    public static AnthropicChatQuery adaptQuery(String model, List<ChatMessage> messages, CoreCompletionSettings ccs, boolean enableAutomaticCaching) {
        // This writes the default back into the caller's settings object, so the caller sees it
        // afterwards. A value is filled only when maxTokens is null. For example, a null limit
        // with a model name containing "claude-3-5-haiku" becomes 4096, and an explicit 8000 stays
        // 8000.
        if(model.contains("claude-3-haiku") || model.contains("claude-3-5-haiku")){
            ccs.maxTokens = Objects.requireNonNullElse(ccs.maxTokens, 4096);
        } else {
            ccs.maxTokens = Objects.requireNonNullElse(ccs.maxTokens, 32000);
        }
        // The model name is passed in only to choose the thinking setup, and is then also stored
        // on the query.
        final AnthropicChatQuery query = adapt(messages, ccs, model, enableAutomaticCaching);
        query.model = model;
        return query;
    }

    public static AnthropicChatQuery adaptQuery(String model, List<ChatMessage> messages, CoreCompletionSettings ccs) {
        return adaptQuery(model, messages, ccs, false);
    }

    /**
     * If this is called directly instead of through adaptQuery, maxTokens is copied as it stands
     * and may be null.
     */
    public static AnthropicChatQuery adapt(List<ChatMessage> messages, CoreCompletionSettings ccs, String model, boolean enableAutomaticCaching) {
        AnthropicChatQuery query = new AnthropicChatQuery();
        query.messages = adaptMessages(messages);

        // adaptMessages skips system messages, so their text is gathered here instead and joined
        // with a blank line between them. With no system messages this is an empty string, not
        // null.
        query.system = messages.stream()
                .filter(m -> "system".equals(m.role))
                .map(ChatMessage::getText)
                .collect(Collectors.joining("\n\n"));

        // Enable automatic caching if requested
        if (enableAutomaticCaching) {
            // A CacheControl with its default fields is attached only when caching is requested,
            // and otherwise the field stays unset.
            query.cacheControl = new CacheControl();
        }

        // Non-streaming is the default here; adaptForStreaming overrides it afterwards.
        query.stream = false;
        query.maxTokens = ccs.maxTokens;

        if (ccs.temperature != null)
            query.temperature = ccs.temperature;
        if (ccs.topK != null)
            query.topK = ccs.topK;
        if (ccs.topP != null)
            query.topP = ccs.topP;
        // An empty stop list is treated like null and leaves the field unset.
        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty())
            query.stopSequences = ccs.stopSequences;
        if (ccs.toolChoice != null)
            query.toolChoice = adapt(ccs.toolChoice);
        if (ccs.tools != null && !ccs.tools.isEmpty()) {
            // flatMap is used because each tool adapts to zero or one entries, and a disabled web
            // search adds nothing. If every tool drops out, the tools field stays unset rather
            // than becoming an empty list.
            List<Tool> tools = ccs.tools.stream().flatMap((AnthropicChatQueryAdapter::adapt)).collect(Collectors.toList());
            if(!tools.isEmpty()){
                query.tools = tools;
            }
        }
        // Thinking is configured only when includeReasoning is explicitly true; null counts as
        // false.
        if (Boolean.TRUE.equals(ccs.includeReasoning)) {
            // A required or named tool choice skips every thinking setting, so query.thinking
            // stays unset.
            if (ccs.toolChoice instanceof RequiredToolChoice || ccs.toolChoice instanceof NamedToolChoice) {
                logger.debug("Reasoning is not supported with forced tool choice. Ignoring reasoning settings.");
            } else {
                // Model names matching these substrings use the budget-based legacy setup, and
                // only when an effort is given; otherwise they get no thinking field. Every other
                // model goes through adaptive handling, which may set thinking even with a null
                // effort.
                if(model.contains("4-5") || model.contains("4-1") || model.contains("3-7") || model.contains("claude-opus-4-20250514") || model.contains("claude-sonnet-4-20250514")) {
                    if (ccs.reasoningEffort != null) {
                        adaptLegacyAnthropicThinking(ccs, query);
                    }
                } else {
                    adaptAnthropicThinking(ccs, query, model);
                }
            }
        }
        return query;
    }

    public static AnthropicChatQuery adapt(List<ChatMessage> messages, CoreCompletionSettings ccs, String model) {
        return adapt(messages, ccs, model, false);
    }

    /**
     * A null effort turns on adaptive thinking only for the models listed in
     * isAdaptiveThinkingOnByDefault, and leaves it unset otherwise. STANDARD gives adaptive
     * thinking with effort "high". CUSTOM passes the given effort string through unchanged, with
     * adaptive thinking.
     */
    private static void adaptAnthropicThinking(CoreCompletionSettings ccs, AnthropicChatQuery query, String model) {
        if (ccs.reasoningEffort == null) {
            if (isAdaptiveThinkingOnByDefault(model)) {
                query.thinking = new ThinkingAdaptive();
            }
        } else if (ccs.reasoningEffort.equals(ReasoningEffort.OFF)){
            // This check runs before supportsDisablingReasoning, so names containing "sonnet-5-5"
            // always get ThinkingBetweenTools with effort "low", never ThinkingDisabled.
            if (model.contains("sonnet-5-5")) {
                query.thinking = new ThinkingBetweenTools();
                query.outputConfig = new OutputConfig();
                query.outputConfig.effort = "low";
            } else if(supportsDisablingReasoning(model)) {
                query.thinking = new ThinkingDisabled();
            } else {
                // This branch is reached only for names containing "fable-5". OFF is approximated
                // there as adaptive thinking at the lowest effort, because disabling is not
                // offered.
                query.thinking = new ThinkingAdaptive();
                query.outputConfig = new OutputConfig();
                query.outputConfig.effort = "low";
            }
        } else if (ccs.reasoningEffort.equals(ReasoningEffort.STANDARD)) {
            query.thinking = new ThinkingAdaptive();
            query.outputConfig = new OutputConfig();
            query.outputConfig.effort = "high";
        } else if (ccs.reasoningEffort.equals(ReasoningEffort.CUSTOM)) {
            // StringUtils.isEmpty rejects null and "", but lets a whitespace-only value through.
            if(StringUtils.isEmpty(ccs.customReasoningEffort)){
                throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));
            } else {
                query.thinking = new ThinkingAdaptive();
                query.outputConfig = new OutputConfig();
                query.outputConfig.effort = ccs.customReasoningEffort;
            }
        } else {
            // Any other enum value is rejected instead of being ignored.
            throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Anthropic: expected OFF, STANDARD or CUSTOM but received %s.", ccs.reasoningEffort));
        }
    }

    /**
     * Models such as claude-sonnet-5 have thinking enabled adaptive mode by default
     */
    private static boolean isAdaptiveThinkingOnByDefault(String model) {
        // This is a substring match, so a name such as one containing "sonnet-5-5" also counts.
        return model.contains("fable-5") || model.contains("sonnet-5") || model.contains("opus-5");
    }

    /**
     * Fable-5 does not support adaptive thinking mode without reasoning. 
     * It only supports disabling reasoning via effort control 
     */
    private static boolean supportsDisablingReasoning(String model) {
        return !model.contains("fable-5");
    }

    /**
     * OFF disables thinking, and STANDARD uses a fixed budget of 3000 tokens. CUSTOM must parse as
     * an integer token budget: "8000" gives budgetTokens 8000, while "high" is rejected.
     */
    private static void adaptLegacyAnthropicThinking(CoreCompletionSettings ccs, AnthropicChatQuery query) {
        if (ccs.reasoningEffort.equals(ReasoningEffort.OFF)){
            query.thinking = new ThinkingDisabled();
        } else if (ccs.reasoningEffort.equals(ReasoningEffort.STANDARD)) {
            ThinkingEnabled thinkingEnabled = new ThinkingEnabled();
            thinkingEnabled.budgetTokens = 3000;
            query.thinking = thinkingEnabled;
        } else if (ccs.reasoningEffort.equals(ReasoningEffort.CUSTOM)) {
            if(StringUtils.isEmpty(ccs.customReasoningEffort)){
                throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));
            } else {
                try {
                    int budgetTokens = Integer.parseInt(ccs.customReasoningEffort);
                    ThinkingEnabled thinkingEnabled = new ThinkingEnabled();
                    thinkingEnabled.budgetTokens = budgetTokens;
                    query.thinking = thinkingEnabled;
                } catch (Exception e) {
                    throw new IllegalArgumentException(String.format("Invalid 'customReasoningEffort' for Anthropic: Expected an integer (number of tokens for reasoning), but received '%s'.", ccs.customReasoningEffort));
                }
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Anthropic: expected OFF, STANDARD or CUSTOM but received %s.", ccs.reasoningEffort));
        }
    }

    /**
     * Output order follows input order. Only user and assistant messages produce entries, and
     * memory fragments are held until the next assistant message.
     */
    private static List<Message> adaptMessages(List<ChatMessage> messages) {
        List<Message> result = new ArrayList<>();
        ThinkingMessagePart pendingThinkingMessage = null;
        for (ChatMessage message : messages) {
            switch (message.role) {
                case "memoryFragment":
                    // A later fragment replaces an earlier pending one if no assistant message
                    // comes between them. A fragment left pending at the end of the list is
                    // dropped.
                    pendingThinkingMessage = adaptThinkingMessagePart(message);
                    break;
                case "system":
                    // System messages are handled in adapt as the separate system field.
                    break;
                case "user":
                    result.add(adaptUserMessage(message));
                    break;
                case "assistant":
                    result.add(adaptAssistantMessage(message, pendingThinkingMessage));
                    // The pending fragment is cleared so that it attaches to exactly one assistant
                    // message.
                    pendingThinkingMessage = null;
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported chat message role: " + message.role);
            }
        }
        return result;
    }

    private static ThinkingMessagePart adaptThinkingMessagePart(ChatMessage message) {
        // Both memoryFragment and llmReasoning must be non-null. Any parse failure is rethrown
        // with the raw reasoning text.
        if(message.memoryFragment != null && message.memoryFragment.llmReasoning != null){
            try {
                return JSON.parse(message.memoryFragment.llmReasoning, ThinkingMessagePart.class);
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Invalid thinking message format %s", message.memoryFragment.llmReasoning));
            }
        } else {
            throw new IllegalArgumentException("Invalid thinking message format : the thinking message is null.");
        }
    }

    /**
     * Tool results are placed before the message's own text and parts.
     */
    private static Message adaptUserMessage(ChatMessage message) {
        final Message msg = new Message();
        msg.content = new ArrayList<>();
        msg.role = MessageRole.user;
        if (message.toolOutputs != null)
            message.toolOutputs.stream().map(AnthropicChatQueryAdapter::adapt).forEach(msg.content::add);
        adaptMessageParts(message, msg);
        return msg;
    }

    /**
     * Content order is the thinking part first, then text or parts, then tool_use parts for each
     * tool call.
     */
    private static Message adaptAssistantMessage(ChatMessage message, ThinkingMessagePart thinkingMessage) {
        final Message msg = new Message();
        msg.content = new ArrayList<>();
        msg.role = MessageRole.assistant;
        if (thinkingMessage != null) {
            msg.content.add(0, thinkingMessage);
        }
        adaptMessageParts(message, msg);
        if (message.toolCalls != null)
            message.toolCalls.stream().map(AnthropicChatQueryAdapter::adapt).forEach(msg.content::add);
        return msg;
    }

    /**
     * A text-only message adds one text part unless its text is null. Otherwise each part is
     * converted in order. If neither applies, nothing is added and the content list may stay
     * empty.
     */
    private static void adaptMessageParts(ChatMessage message, Message msg) {
        if (message.isTextOnly()) {
            String text = message.getText();
            if (text != null) {
                TextMessagePart tm = new TextMessagePart();
                tm.text = text;
                msg.content.add(tm);
            }
        } else if (message.parts != null && !message.parts.isEmpty()) {
            List<MessagePart> messageParts = message.parts.stream().map(AnthropicChatQueryAdapter::adapt).toList();
            msg.content.addAll(messageParts);
        }
    }

    /**
     * Inline images with no MIME type default to "image/jpeg". URI images are passed by URL, and
     * any other part type throws.
     */
    private static MessagePart adapt(ChatMessagePart part) {
        switch (part.type) {
            case TEXT:
                TextMessagePart textPart = new TextMessagePart();
                textPart.text = part.text;
                return textPart;
            case IMAGE_INLINE:
                Base64ImageSource source = new Base64ImageSource();
                source.type = "base64";
                source.mediaType = part.imageMimeType == null ? "image/jpeg" : part.imageMimeType;
                source.data = part.inlineImage;
                final ImageMessagePart imagePart = new ImageMessagePart();
                imagePart.source = source;
                return imagePart;
            case IMAGE_URI:
                UrlImageSource uriSource = new UrlImageSource();
                uriSource.type = "url";
                uriSource.url = part.imageUrl;
                final ImageMessagePart uriImagePart = new ImageMessagePart();
                uriImagePart.source = uriSource;
                return uriImagePart;
            default:
                throw new IllegalArgumentException(String.format("Unsupported assistant message part type: %s", part.type));
        }
    }

    /**
     * Only function tool calls are supported. The call id is kept so a later tool result can refer
     * back to it through toolUseId.
     */
    private static ToolUseMessagePart adapt(AbstractToolCall atc) {
        if (atc instanceof FunctionToolCall ftc) {
            final ToolUseMessagePart tu = new ToolUseMessagePart();
            tu.id = ftc.id;
            tu.name = ftc.function.name;
            tu.input = parseFunctionCallArguments(ftc.function.arguments);
            return tu;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool call: %s", atc.getClass().getSimpleName()));
        }
    }

    /**
     * Null, empty or whitespace-only arguments become an empty JSON object, as does a null parse
     * result, so input is never null.
     */
    private static JsonObject parseFunctionCallArguments(String arguments) {
        if (StringUtils.isBlank(arguments)) {
            return new JsonObject();
        }
        final JsonObject input = JSON.parse(arguments, JsonObject.class);
        return input == null ? new JsonObject() : input;
    }

    /**
     * The callId ties the result to the matching tool_use id, and the output text is copied as it
     * stands.
     */
    private static ToolResultMessagePart adapt(ToolOutput to) {
        final ToolResultMessagePart tr = new ToolResultMessagePart();
        tr.toolUseId = to.callId;
        tr.content = to.output;
        return tr;
    }

    /**
     * Required maps to "any", auto maps to "auto", and named maps to "tool" with its name. "none"
     * and unknown choice types are rejected.
     */
    private static ToolChoice adapt(LLMClient.ToolChoice choice) {
        if (choice instanceof LLMClient.NoneToolChoice) {
            throw new IllegalArgumentException("The Anthropic Claude API does not support tool choice: \"none\"");
        } else if (choice instanceof LLMClient.RequiredToolChoice) {
            final ToolChoice tc = new ToolChoice();
            tc.type = ToolChoiceType.any;
            return tc;
        } else if (choice instanceof LLMClient.AutoToolChoice) {
            final ToolChoice tc = new ToolChoice();
            tc.type = ToolChoiceType.auto;
            return tc;
        } else if (choice instanceof LLMClient.NamedToolChoice ntc) {
            final ToolChoice tc = new ToolChoice();
            tc.type = ToolChoiceType.tool;
            tc.name = ntc.name;
            return tc;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
        }
    }

    /**
     * A function tool maps to exactly one entry. A web search tool maps to none when it is
     * disabled, and otherwise to one entry.
     */
    private static Stream<Tool> adapt(LLMClient.AbstractTool tool) {
        if (tool instanceof LLMClient.FunctionTool fDesc) {
            final FunctionTool t = new FunctionTool();
            t.name = fDesc.function.name;
            t.description = fDesc.function.description;
            t.inputSchema = fDesc.function.getParameters();
            return Stream.of(t);
        } else if (tool instanceof LLMClient.WebSearchTool wDesc) {
            if (!wDesc.enabled) {
                return Stream.empty();
            }
            final WebSearchTool t = new WebSearchTool();
            t.maxUses = wDesc.maxUses;

            // Empty domain lists are treated like null and left unset.
            if (wDesc.allowedDomains != null && !wDesc.allowedDomains.isEmpty()) {
                t.allowedDomains = wDesc.allowedDomains;
            }
            if (wDesc.blockedDomains != null && !wDesc.blockedDomains.isEmpty()) {
                t.blockedDomains = wDesc.blockedDomains;
            }
            // Each location field is trimmed, and a blank field becomes null. For example, "  "
            // becomes null and " X " becomes "X".
            if (wDesc.userLocation != null && !wDesc.userLocation.isEmptyOrDisable()) {
                t.userLocation = new UserLocation();
                t.userLocation.type = "approximate";
                t.userLocation.country = Strings.emptyToNull(StringUtils.trim(wDesc.userLocation.country));
                t.userLocation.city = Strings.emptyToNull(StringUtils.trim(wDesc.userLocation.city));
                t.userLocation.region = Strings.emptyToNull(StringUtils.trim(wDesc.userLocation.region));
                t.userLocation.timezone = Strings.emptyToNull(StringUtils.trim(wDesc.userLocation.timezone));
            }
            return Stream.of(t);
        }
        // Any tool type other than function or web search ends up here.
        throw new IllegalArgumentException(String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
    }

    /**
     * The logger is used only for the debug message about forced tool choice.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.anthropic.api");
}
