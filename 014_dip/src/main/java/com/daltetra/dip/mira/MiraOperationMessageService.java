/*
 * Each stored result carries a map from message text to a translation key, an English default and
 * arguments. Every error, warning and information message is looked up by its exact text and
 * passed to TranslationService. The text is kept unchanged when no usable entry or language
 * exists. An operation is localized through the report it embeds or, when it has none, through its
 * own errorMessageTranslation entry. All calls change the passed objects in place.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.operations.DamAgentFetchResult;
import com.daltetra.dip.mira.operations.DamAgentReviewsOperation;
import com.daltetra.dip.mira.operations.DamAgentReviewsResult;
import com.daltetra.dip.mira.operations.DamCanaryRunOperation;
import com.daltetra.dip.mira.operations.DamCanaryRunResult;
import com.daltetra.dip.mira.operations.DamInfraScanOperation;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.mira.operations.DamLocalizedMessage;
import com.daltetra.dip.mira.operations.DamLogFetchOperation;
import com.daltetra.dip.mira.operations.DamOperation;
import com.daltetra.dip.mira.operations.DamOperationResult;
import com.daltetra.dip.mira.operations.DamOperationalMetricsFetchOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Translates stored Mira operation messages using their localized-message metadata, into the requested
 * language or, when none is given, the language of the current locale.
 */
@Service
public class MiraOperationMessageService {
    @Autowired
    private TranslationService translations;

    /**
     * Passes no language, so the current locale's language is used.
     */
    public void localize(DamOperationResult result) {
        localize(result, null);
    }

    /**
     * Picks the embedded report by operation kind. The operation's own error message is looked up
     * in that report's metadata before the report itself is localized.
     */
    public void localize(DamOperation operation, String language) {
        DamOperationResult result = null;
        if (operation instanceof DamInfraScanOperation scan) {
            result = scan.report;
        } else if (operation instanceof DamCanaryRunOperation canary) {
            result = canary.report;
        } else if (operation instanceof DamLogFetchOperation fetch) {
            result = fetch.report;
        } else if (operation instanceof DamOperationalMetricsFetchOperation metrics) {
            result = metrics.report;
        } else if (operation instanceof DamAgentReviewsOperation reviews) {
            result = reviews.report;
        }
        if (result != null) {
            operation.errorMessage = localize(
                    operation.errorMessage,
                    result.localizedMessages == null ? Map.of() : result.localizedMessages,
                    language
            );
            localize(result, language);
        } else if (operation.errorMessage != null && operation.errorMessageTranslation != null) {
            operation.errorMessage = localize(
                    operation.errorMessage,
                    Map.of(operation.errorMessage, operation.errorMessageTranslation),
                    language
            );
        }
    }

    public void localize(DamOperationResult result, String language) {
        // Without metadata there is nothing to translate, so the result keeps its stored text.
        if (result == null || result.localizedMessages == null || result.localizedMessages.isEmpty()) {
            return;
        }
        result.errorMessage = localize(result.errorMessage, result.localizedMessages, language);
        if (result instanceof DamInfraScanResult scan) {
            scan.warnings = localize(scan.warnings, result.localizedMessages, language);
        } else if (result instanceof DamCanaryRunResult canary) {
            canary.warnings = localize(canary.warnings, result.localizedMessages, language);
        } else if (result instanceof DamAgentFetchResult fetch) {
            fetch.warnings = localize(fetch.warnings, result.localizedMessages, language);
            fetch.informationMessages = localize(fetch.informationMessages, result.localizedMessages, language);
        } else if (result instanceof DamAgentReviewsResult reviews) {
            reviews.warnings = localize(reviews.warnings, result.localizedMessages, language);
            // Each review's error message is translated with the shared metadata of the enclosing
            // result.
            for (DamAgentReviewsResult.ReviewResult review : reviews.reviews) {
                review.errorMessage = localize(review.errorMessage, result.localizedMessages, language);
            }
        }
    }

    private List<String> localize(
            List<String> messages,
            Map<String, DamLocalizedMessage> metadata,
            String language
    ) {
        // Null stays null; otherwise a new unmodifiable list replaces the original.
        return messages == null ? null : messages.stream()
                .map(message -> localize(message, metadata, language))
                .toList();
    }

    private String localize(
            String message,
            Map<String, DamLocalizedMessage> metadata,
            String language
    ) {
        if (message == null) {
            return null;
        }
        // Lookup uses the exact message text, so a message that differs in any character is left
        // as it is.
        DamLocalizedMessage entry = metadata.get(message);
        if (entry == null || entry.key == null || entry.englishDefault == null) {
            return message;
        }
        // The arguments are copied into a mutable map, and a missing argument map becomes an empty
        // one.
        Map<String, Object> arguments = entry.arguments == null ? Map.of() : new HashMap<>(entry.arguments);
        LocaleContext context = LocaleContextHolder.getLocaleContext();
        // An explicit language wins. Otherwise the language part of the current locale is used,
        // such as fr for a French locale.
        String selectedLanguage = language != null ? language :
                context == null ? null : context.getLocale() == null ? null : context.getLocale().getLanguage();
        if (selectedLanguage == null) {
            return message;
        }
        // Passes the stored message along with the key and the arguments.
        return translations.translateNoContext(selectedLanguage, entry.key, message, arguments);
    }
}
