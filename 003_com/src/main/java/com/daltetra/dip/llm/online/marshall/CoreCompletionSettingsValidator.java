/*
 * Decides, for one target completion API, which settings of a CoreCompletionSettings may be sent,
 * and clears or rejects the rest in place. A validator is built with an API label used in
 * messages, and the allow methods then add entries to its supported set; the copy constructor
 * starts from another validator's set. validate first applies two relaxations: an optional JSON
 * format is lowered to what is allowed, and disabled web search tools are dropped. It then walks
 * every accessor in enum declaration order, throwing for unsupported settings marked as failing
 * and clearing the others, and finally logs one warning that names the cleared settings.
 */
package com.daltetra.dip.llm.online.marshall;

import com.daltetra.dip.llm.online.LLMClient.ResponseFormatJson;
import com.daltetra.dip.llm.online.LLMClient.WebSearchTool;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NullChecker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

public class CoreCompletionSettingsValidator {
    public CoreCompletionSettingsValidator(String apiQualifier) {
        this.apiQualifier = apiQualifier;
    }

    /**
     * Copies the base's supported set at construction, so allow calls made later on either
     * validator do not affect the other.
     */
    public CoreCompletionSettingsValidator(String apiQualifier, CoreCompletionSettingsValidator base) {
        this(apiQualifier);
        this.supportedSettings.addAll(base.supportedSettings);
    }

    /**
     * Each constant ties a setting to a display name, a test for whether the request sets it, an
     * action that clears it, and a test for whether an unsupported value must raise an error
     * instead of being cleared.
     */
    private enum CompletionSettingAccessor {
        MAX_TOKENS     ("maxTokens",         c -> nonNull(c.maxTokens),         c -> c.maxTokens = null),
        TEMPERATURE    ("temperature",       c -> nonNull(c.temperature),       c -> c.temperature = null),
        TOP_K          ("topK",              c -> nonNull(c.topK),              c -> c.topK = null),
        TOP_P          ("topP",              c -> nonNull(c.topP),              c -> c.topP = null),
        FREQUENCY_PENALTY("frequencyPenalty", c -> nonNull(c.frequencyPenalty), c -> c.frequencyPenalty = null),
        PRESENCE_PENALTY("presencePenalty",  c -> nonNull(c.presencePenalty),   c -> c.presencePenalty = null),
        /**
         * Only a logProbs of true counts as set, so false or null passes even when log probs are
         * not allowed.
         */
        LOG_PROBS      ("logProbs",          c -> c.logProbs == TRUE,           c -> c.logProbs = null, true),
        TOP_LOG_PROBS  ("topLogProbs",       c -> nonNull(c.topLogProbs),       c -> c.topLogProbs = null, true),
        /**
         * Here and for stop sequences, an empty map or list counts as unset, so it is neither
         * cleared nor named in the warning.
         */
        LOGIT_BIAS     ("logitBias",         c -> nonNull(c.logitBias) && !c.logitBias.isEmpty(), c -> c.logitBias = null),
        STOP_SEQUENCES ("stopSequences",     c -> nonNull(c.stopSequences) && !c.stopSequences.isEmpty(), c -> c.stopSequences = null),
        /**
         * JSON_MODE matches only a JSON format without a schema and JSON_SCHEMA only one with a
         * schema, so exactly one of the two applies to any given JSON format.
         */
        JSON_MODE      ("responseFormat (type=json)", c->c.responseFormat instanceof ResponseFormatJson f && f.schema == null, c -> c.responseFormat = null, true),
        JSON_SCHEMA    ("responseFormat (type=json, schema={...})", c->c.responseFormat instanceof ResponseFormatJson f && nonNull(f.schema), c -> {if(c.responseFormat instanceof ResponseFormatJson f) f.schema = null;}, true),
        TOOL_CHOICE    ("toolChoice",        c -> nonNull(c.toolChoice),        c -> c.toolChoice = null, true),
        TOOLS          ("tools",             c -> nonNull(c.tools) && !c.tools.isEmpty(), c -> c.tools = null, true),
        /**
         * Counts as set only when at least one enabled web search tool is present, and must fail
         * only when such a tool also has failIfUnsupported; otherwise every web search tool is
         * removed from the list, enabled or not.
         */
        WEBSEARCH_TOOL ("tools[type=web_search]", c -> nonNull(c.tools) && c.tools.stream().anyMatch(t->t instanceof WebSearchTool wt && wt.enabled), c -> {
            // Drop web search tools; only fails when an enabled one asks to fail if unsupported
            if (nonNull(c.tools)) {
                c.tools = c.tools.stream().filter(t -> !(t instanceof WebSearchTool)).collect(java.util.stream.Collectors.toList());
            }
        }, c->nonNull(c.tools) && (c.tools.stream().anyMatch(t->t instanceof WebSearchTool wt && (wt.enabled && wt.failIfUnsupported))))
        ;

        private final String name;
        private final Predicate<CoreCompletionSettings> hasValue;
        private final Consumer<CoreCompletionSettings> unsetValue;
        private final Predicate<CoreCompletionSettings> mustFailOnUnsupported;

        /**
         * Main constructor; the other two supply a constant failure test, which defaults to false,
         * meaning clear and warn.
         */
        CompletionSettingAccessor(String name, Predicate<CoreCompletionSettings> hasValue, Consumer<CoreCompletionSettings> unsetValue,
                  Predicate<CoreCompletionSettings> mustFailOnUnsupported) {
            this.name = name;
            this.hasValue = hasValue;
            this.unsetValue = unsetValue;
            this.mustFailOnUnsupported = mustFailOnUnsupported;
        }
        CompletionSettingAccessor(String name, Predicate<CoreCompletionSettings> hasValue, Consumer<CoreCompletionSettings> unsetValue,
                  boolean mustFailOnUnsupported) {
            this(name, hasValue, unsetValue, s -> mustFailOnUnsupported);
        }
        CompletionSettingAccessor(String name, Predicate<CoreCompletionSettings> hasValue, Consumer<CoreCompletionSettings> unsetValue) {
            this(name, hasValue, unsetValue, false);
        }
    }

    private final String apiQualifier;
    /**
     * Only membership matters: validate iterates the enum itself, so checks run in declaration
     * order whatever order allow was called in.
     */
    private final Set<CompletionSettingAccessor> supportedSettings = new LinkedHashSet<>();

    public CoreCompletionSettingsValidator allowMaxTokens() {
      return allow(CompletionSettingAccessor.MAX_TOKENS);
    }
    public CoreCompletionSettingsValidator allowTemperature() {
      return allow(CompletionSettingAccessor.TEMPERATURE);
    }
    public CoreCompletionSettingsValidator allowTopP() {
      return allow(CompletionSettingAccessor.TOP_P);
    }
    public CoreCompletionSettingsValidator allowTopK() {
      return allow(CompletionSettingAccessor.TOP_K);
    }
    public CoreCompletionSettingsValidator allowFrequencyPenalty() {
      return allow(CompletionSettingAccessor.FREQUENCY_PENALTY);
    }
    public CoreCompletionSettingsValidator allowPresencePenalty() {
      return allow(CompletionSettingAccessor.PRESENCE_PENALTY);
    }

    /**
     * Log probabilities and their top-N count are allowed together, as tool choice and tools are
     * in allowTools.
     */
    public CoreCompletionSettingsValidator allowLogProbs() {
      return allow(CompletionSettingAccessor.LOG_PROBS).allow(CompletionSettingAccessor.TOP_LOG_PROBS);
    }

    public CoreCompletionSettingsValidator allowJsonMode() {
      return allow(CompletionSettingAccessor.JSON_MODE);
    }

    public CoreCompletionSettingsValidator allowJsonSchema() {
        return allow(CompletionSettingAccessor.JSON_SCHEMA);
    }

    public CoreCompletionSettingsValidator allowLogitBias() {
      return allow(CompletionSettingAccessor.LOGIT_BIAS);
    }

    public CoreCompletionSettingsValidator allowStopSequences() {
        return allow(CompletionSettingAccessor.STOP_SEQUENCES);
    }

    public CoreCompletionSettingsValidator allowTools() {
        return allow(CompletionSettingAccessor.TOOL_CHOICE).allow(CompletionSettingAccessor.TOOLS);
    }

    public CoreCompletionSettingsValidator allowWebSearchTool() {
        return allow(CompletionSettingAccessor.WEBSEARCH_TOOL);
    }

    /**
     * Returns this so allow calls can be chained; adding a setting that is already present changes
     * nothing.
     */
    private CoreCompletionSettingsValidator allow(CompletionSettingAccessor setting) {
        supportedSettings.add(setting);
        return this;
    }

    /**
     * Mutates ccs in place and may throw IllegalArgumentException. The two relaxation steps must
     * run before the loop, because their changes decide which settings the loop still sees as set.
     */
    public void validate(CoreCompletionSettings ccs) {
        ignoreUnsupportedJsonResponseFormatIfSupported(ccs);
        ignoreDisabledWebSearchTool(ccs);
        List<CompletionSettingAccessor> unsupportedSettings = new ArrayList<>();
        for (var i : CompletionSettingAccessor.values()) {
            // Only settings the request actually sets are considered. For example, with only
            // maxTokens allowed and a temperature of 0.7 given, temperature is cleared and named
            // in the warning, while a non-null toolChoice throws because TOOL_CHOICE fails on
            // unsupported.
            if (!supportedSettings.contains(i) && i.hasValue.test(ccs)) {
                unsupportedSettings.add(i);
                // A throw here leaves any settings cleared earlier in this loop already cleared on
                // ccs.
                if (i.mustFailOnUnsupported.test(ccs)) {
                    throw new IllegalArgumentException(String.format("The %s completion API does not support the following setting: %s", apiQualifier, i.name));
                }
                i.unsetValue.accept(ccs);
            }
        }
        // The warning lists only the settings that were cleared, comma-joined in enum order.
        if (!unsupportedSettings.isEmpty()) {
            String names = unsupportedSettings.stream().map(i -> i.name).collect(Collectors.joining(", "));
            logger.warnV("The %s completion API does not support the following settings: %s. Unsupported settings are not included in subsequent API calls.", apiQualifier, names);
        }

        // Tool settings that are allowed and present are passed to NullChecker.checkObject after
        // the clearing loop.
        if (supportedSettings.contains(CompletionSettingAccessor.TOOL_CHOICE) && nonNull(ccs.toolChoice)) {
            NullChecker.checkObject(ccs.toolChoice);
        }

        if (supportedSettings.contains(CompletionSettingAccessor.TOOLS) && nonNull(ccs.tools)) {
            NullChecker.checkObject(ccs.tools);
        }
    }

    /**
     * Keeps every non-web-search tool and each enabled web search tool, replacing the list with a
     * new one; for example, three tools including one disabled web search tool leave two, and a
     * count of 1 is logged.
     */
    private void ignoreDisabledWebSearchTool(CoreCompletionSettings ccs) {
        if (ccs.tools != null) {
            int oldToolsCount = ccs.tools.size();
            ccs.tools = ccs.tools.stream().filter(t -> !(t instanceof WebSearchTool) || ((WebSearchTool) t).enabled).collect(Collectors.toList());
            int newToolsCount = ccs.tools.size();
            int diff =  (oldToolsCount - newToolsCount);
            if (diff > 0) {
                logger.info("Ignoring disabled " + diff + " websearch tool");
            }
        }
    }

    /**
     * Applies only when the JSON format has ifSupported set to true. It lowers the request to what
     * this validator allows, so the loop in validate no longer sees an unsupported JSON setting
     * and does not throw for it.
     */
    private void ignoreUnsupportedJsonResponseFormatIfSupported(CoreCompletionSettings ccs) {
        // Check if the unsupported ResponseFormat can be ignored
        if (ccs.responseFormat instanceof ResponseFormatJson jsonFormat && jsonFormat.ifSupported == TRUE) {
            // With JSON mode allowed, a schema is dropped only if schemas are not allowed, which
            // leaves plain JSON mode.
            if(supportedSettings.contains(CompletionSettingAccessor.JSON_MODE)) {
                // we support JSON mode, so we only remove the schema if unsupported
                if(nonNull(jsonFormat.schema) && !supportedSettings.contains(CompletionSettingAccessor.JSON_SCHEMA)) {
                    jsonFormat.schema = null;
                }
            }
            else {
                // we do not support JSON mode, so we can no longer use it...
                // But if we are requesting a schema and it is supported, we keep it
                if(isNull(jsonFormat.schema) || !supportedSettings.contains(CompletionSettingAccessor.JSON_SCHEMA)) {
                    ccs.responseFormat = null;
                }
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.marshall.settings_validator");
}
