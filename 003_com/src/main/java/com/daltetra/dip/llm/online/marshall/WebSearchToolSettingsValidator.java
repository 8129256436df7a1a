/*
 * Checks the single enabled web search tool of a request against the connection switch and the
 * model's declared capabilities, then throws, drops the web search tools, or lets the request
 * through. validate runs its gates in order: no enabled tool, connection disabled, model without a
 * web_search side tool, then value checks and per-feature support checks. The two capability
 * helpers read the model's llmSideTools list and treat null as empty.
 */
package com.daltetra.dip.llm.online.marshall;

import com.daltetra.dip.llm.EnrichedLLMStructuredRef.LlmSideToolType;
import com.daltetra.dip.llm.LLMModelHandle.Model;
import com.daltetra.dip.llm.online.LLMClient.WebSearchSupportedFeature;
import com.daltetra.dip.llm.online.LLMClient.WebSearchTool;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class WebSearchToolSettingsValidator {

    private static boolean supportsWebSearch(Model model) {
        return Optional.ofNullable(model.getModelCapabilities().llmSideTools).orElse(List.of())
                .stream()
                .anyMatch(tool -> tool.type == LlmSideToolType.web_search);
    }

    /**
     * Looks only at the first web_search entry. A feature counts as unsupported when its value is
     * in that entry's unsupportedFeatures, and a model without such an entry gives false.
     */
    private static boolean hasUnsupportedWebSearchFeature(Model model, WebSearchSupportedFeature feature) {
        return Optional.ofNullable(model.getModelCapabilities().llmSideTools).orElse(List.of())
                .stream()
                .filter(tool -> tool.type == LlmSideToolType.web_search)
                .findFirst()
                .map(tool -> Optional.ofNullable(tool.unsupportedFeatures).orElse(List.of()).contains(feature.value))
                .orElse(false);
    }

    public static void validate(CoreCompletionSettings ccs, String apiQualifier, Model model, boolean enableWebSearch) {
        // Throws IllegalArgumentException if more than one enabled web search tool is present.
        WebSearchTool webSearchTool = ccs.getEnabledWebSearchTool();
        if (webSearchTool == null) {
            return; // No web search tool to validate
        }
        // For both gates below, the tool's failIfUnsupported decides between an error and silently
        // removing the web search tools, and validation stops there.
        if (!enableWebSearch) {
            handleUnsupportedWebSearch("Web search tools are disabled for this connection", ccs, webSearchTool.failIfUnsupported);
            return;
        }
        if (!supportsWebSearch(model)) {
            handleUnsupportedWebSearch("Web search tools are not supported by this model configuration", ccs, webSearchTool.failIfUnsupported);
            return;
        }

        // Validate values
        validateWebSearchValues(webSearchTool);
        // Validate model capabilities
        validateUnsupportedFeatures(model, apiQualifier, webSearchTool);
    }

    private static void validateWebSearchValues(WebSearchTool webSearchTool) {
        // Both lists being non-empty is rejected; an empty or null list on either side is
        // accepted.
        if(CollectionUtils.isNotEmpty(webSearchTool.allowedDomains) && CollectionUtils.isNotEmpty(webSearchTool.blockedDomains)) {
            throw new IllegalArgumentException("'allowedDomains' and 'blockedDomains' are mutually exclusive");
        }
        // The user location is checked only when the tool reports it as active.
        if (webSearchTool.hasActiveLocation()) {
            webSearchTool.userLocation.validateValues();
        }
    }

    private static void validateUnsupportedFeatures(Model model, String apiQualifier, WebSearchTool webSearchTool) {
        // Every feature that is set on the tool and listed as unsupported is reported. Features
        // with warnIfUnsupported only log a warning and the loop goes on, while the first other
        // feature throws.
        for (WebSearchSupportedFeature feature: WebSearchSupportedFeature.values()) {
            if(feature.isSet(webSearchTool) && hasUnsupportedWebSearchFeature(model, feature)) {
                final String message = String.format("%s does not support web search setting '%s'", apiQualifier, feature.value);
                if (!feature.warnIfUnsupported) {
                    throw new IllegalArgumentException(message);
                }
                logger.warn(message);
                // if warnIfUnsupported, simply warn
            }
        }
    }

    private static void handleUnsupportedWebSearch(String s, CoreCompletionSettings ccs, boolean failIfUnsupported) {
        if (failIfUnsupported) {
            throw new IllegalArgumentException(s);
        } else {
            removeWebSearchTools(ccs);
        }
    }

    /**
     * Removes every WebSearchTool, disabled ones included, and replaces tools with the
     * unmodifiable list that Stream.toList returns.
     */
    private static void removeWebSearchTools(CoreCompletionSettings ccs) {
        if (ccs.tools != null) {
            ccs.tools = ccs.tools.stream().filter(t -> !(t instanceof WebSearchTool)).toList();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.marshall.web_search_settings_validator");
}
