/*
 * Detects the language of a user message by asking the chat gateway for a one-line JSON object,
 * and resolves the language code used for a user's UI. detectLanguage sends a light-usage request
 * made of a fixed system prompt plus the message, and parseResponse turns the reply into a
 * DetectionResult. A blank input, a gateway failure or a malformed or out-of-range reply each
 * produce an empty result instead of an exception. getUserLanguageForUI prefers the locale bound
 * to the current thread and falls back to the user's stored setting.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CobuildLanguageDetectionService {
    /**
     * The keys named here match the public fields of GatewayLanguageDetectionResponse, which
     * parseResponse maps the reply into.
     */
    private static final String LANGUAGE_DETECTION_SYSTEM_PROMPT = """
    You detect the language of a single user message.

    Return one JSON object matching the provided schema and nothing else.
    ```
    {
      "language": string,
      "confidence": number
    }
    ```
    The JSON fields are:
    - `language`: a concise English language name. Examples like French, Japanese, or Italian are non-exhaustive.
    - `confidence`: a number between 0 and 100.

    Additional rules:
    - Use only the user message content for detection.
    - Do not infer the language from the interface language, project or library names, or other surrounding metadata.

    IMPORTANT:
    - Return exactly one JSON object on a single line.
    - Do not wrap it in markdown or code fences.
    - Do not add any explanation before or after it.
    - Use exactly these keys: "language" and "confidence".
    """;

    /**
     * Immutable pair in which either value may be null. none() leaves both null, while the parser
     * only builds results with a non-null language and a confidence between 0 and 100.
     */
    public static final class DetectionResult {
        private final @Nullable String detectedLanguage;
        private final @Nullable Double confidence;

        private DetectionResult(@Nullable String detectedLanguage, @Nullable Double confidence) {
            this.detectedLanguage = detectedLanguage;
            this.confidence = confidence;
        }

        public static DetectionResult none() {
            return new DetectionResult(null, null);
        }

        public static DetectionResult of(@Nullable String detectedLanguage, @Nullable Double confidence) {
            return new DetectionResult(detectedLanguage, confidence);
        }

        public @Nullable String detectedLanguage() {
            return detectedLanguage;
        }

        public @Nullable Double confidence() {
            return confidence;
        }

        /**
         * The comparison is strict against 80.0: a confidence of 80 gives false and 80.5 gives
         * true. A result from none() is always false.
         */
        public boolean hasHighConfidence() {
            return detectedLanguage != null && confidence != null && confidence > HIGH_CONFIDENCE_THRESHOLD;
        }
    }

    /**
     * Target type for JSON.parse. A field stays null when the reply omits its key.
     */
    public static final class GatewayLanguageDetectionResponse {
        public String language;
        public Double confidence;
    }

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private ChatGatewayClient gatewayClient;

    public String getUserLanguageForUI(AuthCtx authCtx) {
        return getUserLanguageForUI(authCtx.getIdentifier());
    }

    /**
     * Returns the language of the thread's locale whenever a locale context and a locale are
     * present. Only when either is missing does it read the user's saved language setting.
     */
    public String getUserLanguageForUI(String userLogin) {
        final var localeContext = LocaleContextHolder.getLocaleContext();
        final var locale = localeContext != null ? localeContext.getLocale() : null;
        final var language = locale != null ? locale.getLanguage() : null;
        if (language != null) {
            return language;
        }

        // The settings lookup runs inside a read transaction that try-with-resources closes on
        // return.
        try (final var tx = transactionService.retrieveOrBeginRead()) {
            return userSettingsService.getLangForUser(userLogin);
        }
    }

    public DetectionResult detectLanguage(
        AuthCtx authCtx,
        final String projectKey,
        final String userMessage
    ) {
        // Null, empty and whitespace-only messages return before any gateway call is made.
        if (StringUtils.isBlank(userMessage)) {
            return DetectionResult.none();
        }
        try {
            final var request = CobuildGatewayChatRequest.of(
                authCtx,
                CobuildGatewayChatRequest.UsagePurpose.LIGHT,
                "cobuild-language-detection"
            );
            request.messages.add(systemMessage(LANGUAGE_DETECTION_SYSTEM_PROMPT));
            request.messages.add(CobuildGatewayRequestBuilder.userMessage(userMessage));
            return parseResponse(gatewayClient.chat(authCtx, projectKey, request));
        } catch (Exception e) {
            logger.warn("Cobuild language detection failed projectKey=" + projectKey, e);
            return DetectionResult.none();
        }
    }

    /**
     * Extracts the reply text, cuts it down to the brace span and parses it, rejecting missing or
     * out-of-range confidence and blank language values. For example, 'Sure: {"language":"
     * Brazilian   Portuguese ","confidence":92}' gives "Brazilian Portuguese" at 92, which counts
     * as high confidence, while a confidence of 150 gives none().
     */
    private static DetectionResult parseResponse(
        final CobuildGatewayChatResponse response
    ) {
        try {
            String text = CobuildGatewayResponseUtils.extractResponseText(response);
            if (StringUtils.isBlank(text)) {
                return DetectionResult.none();
            }
            text = trimToJsonObject(text);
            final var parsed = JSON.parse(text, GatewayLanguageDetectionResponse.class);
            if (parsed == null
                || parsed.confidence == null
                || parsed.confidence < 0
                || parsed.confidence > 100) {
                return DetectionResult.none();
            }
            // trimToNull maps a null or blank language to null. normalizeSpace then collapses the
            // inner runs of whitespace to single spaces.
            final var normalizedLanguage = StringUtils.normalizeSpace(StringUtils.trimToNull(parsed.language));
            if (normalizedLanguage == null) {
                return DetectionResult.none();
            }
            return new DetectionResult(normalizedLanguage, parsed.confidence);
        } catch (Exception e) {
            logger.warn("Cobuild language detection returned invalid structured output: " + ExceptionUtils.getMessageWithCauses(e));
            return DetectionResult.none();
        }
    }

    // Keeps only the outermost {...} span, dropping any text the model put around it
    private static String trimToJsonObject(final String text) {
        final int start = text.indexOf('{');
        final int end = text.lastIndexOf('}');
        // When there is no '{', or no '}' after it, the text is returned unchanged and JSON.parse
        // decides whether it is usable.
        if (start >= 0 && end > start) {
            return text.substring(start, end + 1);
        }
        return text;
    }

    private static CobuildGatewayChatRequest.Message systemMessage(
        final String content
    ) {
        final var message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        // The prompt text is wrapped as a JSON element because message content is held in that
        // form.
        message.content = JSON.toJsonElement(content);
        return message;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.language-detection");
    private static final double HIGH_CONFIDENCE_THRESHOLD = 80.0;
}
