/*
 * Asks the chat gateway, at the LIGHT usage purpose, for a short title of a conversation's first
 * user message, then cleans the model's answer. inferTitle builds a system prompt from the rule
 * template plus one language rule and sends it with the user message. It then hands the extracted
 * text to normalizeTitle, which applies the length limit itself instead of relying on the model.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildLanguage;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Names a new conversation from its first user message, through a light chat gateway call.
 */
@Service
public class CobuildConversationTitleService {
    /**
     * %d is filled with MAX_TITLE_LENGTH. The language rule is appended after the last bullet, so
     * the text block must keep ending with a newline.
     */
    private static final String TITLE_SYSTEM_PROMPT = """
    You write the title of a conversation from its first user message.

    Rules:
    - At most %d characters, on a single line.
    - Say what the user wants to do; do not answer the message.
    - No quotes, no markdown, no final punctuation.
    - Return the title alone, with no explanation before or after it.
    """;
    private static final String TITLE_LANGUAGE_PROMPT = "- Write the title in %s.\n";
    private static final String TITLE_SAME_LANGUAGE_PROMPT = "- Write the title in the language of the user message.\n";

    /**
     * Package-private and shared by the prompt and normalizeTitle, so the limit the model is told
     * and the hard cut stay equal.
     */
    static final int MAX_TITLE_LENGTH = 60;

    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * Never throws. Blank input returns null without calling the gateway, and any gateway failure
     * is logged and also returns null.
     */
    public @Nullable String inferTitle(AuthCtx authCtx, String projectKey, String userMessage, @Nullable CobuildLanguage language) {
        if (StringUtils.isBlank(userMessage)) {
            return null;
        }
        try {
            final var request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.LIGHT,
                "cobuild-conversation-title"
            );
            String prompt = String.format(TITLE_SYSTEM_PROMPT, MAX_TITLE_LENGTH);
            // A null or autodetect language asks for the language of the user message instead of a
            // named language.
            if (language != null && !language.isAutodetect()) {
                prompt += String.format(TITLE_LANGUAGE_PROMPT, language.promptLanguageName());
            } else {
                prompt += TITLE_SAME_LANGUAGE_PROMPT;
            }
            final var systemMessage = new CobuildGatewayChatRequest.Message();
            systemMessage.role = RuntimeMessageRole.system;
            systemMessage.content = JSON.toJsonElement(prompt);
            request.messages.add(systemMessage);
            request.messages.add(CobuildGatewayRequestBuilder.userMessage(userMessage));
            // Any exception from the gateway call, the text extraction or the normalization is
            // caught below, so callers can treat null as no title.
            return normalizeTitle(CobuildGatewayResponseUtils.extractResponseText(gatewayClient.chat(authCtx, projectKey, request)));
        } catch (Exception e) {
            logger.warn("Cobuild conversation title inference failed projectKey=" + projectKey, e);
            return null;
        }
    }

    /**
     * Keeps the first non-blank line, without surrounding quotes or a final period, cut to the
     * maximum length. Null when nothing is left.
     */
    static @Nullable String normalizeTitle(@Nullable String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String title = null;
        // A non-blank input always has a non-blank line, so title is set once this loop ends.
        for (String line : text.split("\\R")) {
            if (StringUtils.isNotBlank(line)) {
                title = line;
                break;
            }
        }
        title = StringUtils.normalizeSpace(title);
        // Wrapping quotes, backticks, asterisks and hashes are stripped before the final period is
        // removed, so "\"Fix login.\"" ends as Fix login. Only one trailing period is removed.
        title = StringUtils.strip(title, "\"'`*#");
        title = StringUtils.removeEnd(title, ".");
        // abbreviate cuts a title longer than 60 characters to 57 characters followed by "...",
        // which keeps it at 60.
        title = StringUtils.abbreviate(StringUtils.trim(title), MAX_TITLE_LENGTH);
        return StringUtils.trimToNull(title);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.conversation-title");
}
