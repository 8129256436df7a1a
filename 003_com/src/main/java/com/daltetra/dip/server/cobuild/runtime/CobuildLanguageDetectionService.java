/*
 * Detects which language a user message is written in by sending it to the chat gateway with a
 * fixed system prompt and parsing the one-line JSON reply, and separately resolves the UI language
 * from the request locale or the stored user settings. detectLanguage builds the request, and
 * parseResponse extracts the reply text, trims it to the outermost braces, parses it and validates
 * it. A blank message, a gateway error or an invalid reply all end as an empty DetectionResult, so
 * no detection failure reaches the caller. Callers read hasHighConfidence to decide whether to act
 * on the detected language.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class CobuildLanguageDetectionService {

    /**
     * A result is high confidence only when strictly above this value, so exactly 80.0 does not
     * qualify.
     */
    private static final double HIGH_CONFIDENCE_THRESHOLD = 80.0;

    /**
     * Sent as the system message; the two keys it requires must match the public fields of
     * GatewayLanguageDetectionResponse, or parsing leaves them null.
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

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private ChatGatewayClient gatewayClient;

    /**
     * The current thread's Spring locale wins; the stored setting for the authenticated identifier
     * is read only when there is no locale context or no locale.
     */
    public String getUserLanguageForUI(AuthCtx authCtx) {
        Locale locale = Optional.ofNullable(LocaleContextHolder.getLocaleContext()).map(LocaleContext::getLocale).orElse(null);
        String language = locale != null ? locale.getLanguage() : null;
        if (language == null) {
            language = getUserLanguageForUI(authCtx.getIdentifier());
        }
        return language;
    }

    public String getUserLanguageForUI(String userLogin) {
        // Reuses or opens a read transaction around the settings lookup, and try-with-resources
        // closes the handle afterwards.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return userSettingsService.getLangForUser(userLogin);
        }
    }

    public DetectionResult detectLanguage(AuthCtx authCtx, String projectKey, String userMessage) {
        // Blank or null messages skip the gateway call entirely.
        if (StringUtils.isBlank(userMessage)) {
            return DetectionResult.none();
        }
        try {
            CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(authCtx, CobuildGatewayChatRequest.UsagePurpose.LIGHT, "cobuild-language-detection");
            // The system prompt must come before the user message so the model reads the
            // instructions first.
            request.messages.add(systemMessage(LANGUAGE_DETECTION_SYSTEM_PROMPT));
            request.messages.add(CobuildGatewayRequestBuilder.userMessage(userMessage));
            return parseResponse(gatewayClient.chat(authCtx, projectKey, request));
        } catch (Exception e) {
            logger.warn("Cobuild language detection failed projectKey=" + projectKey, e);
            return DetectionResult.none();
        }
    }

    private static DetectionResult parseResponse(CobuildGatewayChatResponse response) {
        try {
            String text = CobuildGatewayResponseUtils.extractResponseText(response);
            if (StringUtils.isBlank(text)) {
                return DetectionResult.none();
            }
            // Tolerates text around the object, e.g. "Sure: {"language":"French","confidence":92}
            // done" is cut down to the braces part before parsing.
            text = trimToJsonObject(text);
            GatewayLanguageDetectionResponse parsed = JSON.parse(text, GatewayLanguageDetectionResponse.class);
            // Confidence must lie within 0 to 100 inclusive; a missing confidence or a value such
            // as 150 yields an empty result.
            if (parsed == null || parsed.confidence == null || parsed.confidence < 0 || parsed.confidence > 100) {
                return DetectionResult.none();
            }
            // Trims and collapses inner whitespace, e.g. "  Brazilian   Portuguese " becomes
            // "Brazilian Portuguese"; a null or blank language becomes null and yields an empty
            // result.
            String normalizedLanguage = StringUtils.normalizeSpace(StringUtils.trimToNull(parsed.language));
            if (normalizedLanguage == null) {
                return DetectionResult.none();
            }
            return new DetectionResult(normalizedLanguage, parsed.confidence);
        } catch (Exception e) {
            logger.warn("Cobuild language detection returned invalid structured output: " + ExceptionUtils.getMessageWithCauses(e));
            return DetectionResult.none();
        }
    }

    /**
     * Cuts from the first '{' through the last '}'; if either is missing or the last '}' comes
     * before the first '{', the text is returned unchanged and left for the parser to reject.
     */
    private static String trimToJsonObject(String text) {
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return text.substring(start, end + 1);
        }
        return text;
    }

    private static CobuildGatewayChatRequest.Message systemMessage(String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        // The prompt string is wrapped as a JSON element because message content is held in that
        // form.
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * Holds one detection outcome; the empty result from none() has both fields null.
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
         * E.g. ("French", 92.0) gives true, ("French", 80.0) gives false, and none() gives false.
         */
        public boolean hasHighConfidence() {
            return detectedLanguage != null && confidence != null && confidence > HIGH_CONFIDENCE_THRESHOLD;
        }

    }

    /**
     * Deserialization target for the gateway reply; either field stays null when the reply omits
     * its key.
     */
    public static final class GatewayLanguageDetectionResponse {

        public String language;
        public Double confidence;

    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.language-detection");

}
