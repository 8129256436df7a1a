/*
 * Turns the JSON payload of an agent evaluation recipe into an editable Config, checks proposed
 * changes against project facts, and writes accepted changes back into the payload. Config is
 * built from the recipe's payload and from its code environment parameters. validate compares
 * Config with the stored payload and with an UpdateContext, runs only the checks the patch scope
 * covers, and returns error messages, with an empty list meaning accepted. updateWithDefinition
 * stores the environment selection and replaces the payload with the JSON of getPatchedPayload.
 * The inherited config field is shared by every instance method here.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationRecipeParams;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipeValidation;
import com.daltetra.dip.server.cobuild.tools.agenteval.CobuildAgentEvaluationRecipePatchScope;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class AgentEvaluationRecipeDefinition
        extends
            RecipeDefinition<AgentEvaluationRecipeDefinition.Config, AgentEvaluationRecipeDefinition.UpdateContext> {

    /**
     * Allowlist checked only when the patch touches /config/selectedMetrics. Each of these eight
     * names also has an entry in REQUIREMENTS_BY_METRIC, which drives the prerequisite checks in
     * validate.
     */
    public static final List<String> SELECTABLE_METRICS = List.of(
            "toolCallExactMatch",
            "toolCallPartialMatch",
            "toolCallPrecisionRecallF1",
            "agentGoalAccuracyWithReference",
            "agentGoalAccuracyWithoutReference",
            "answerCorrectness",
            "answerSimilarity",
            "bertScore");
    /**
     * Names of the built-in turn-level traits. getTraitConfigurationsValidationError uses them
     * both as the allowlist and as the full set that must be present.
     */
    public static final List<String> SELECTABLE_TRAITS = AgentEvaluationRecipePayloadParams.BUILTIN_TURN_BY_TURN_TRAITS
            .stream().map(trait -> trait.name).toList();
    /**
     * Same role as SELECTABLE_TRAITS, but for the built-in conversation-level traits.
     */
    public static final List<String> SELECTABLE_CONVERSATION_TRAITS = AgentEvaluationRecipePayloadParams.BUILTIN_CONVERSATION_TRAITS
            .stream().map(trait -> trait.name).toList();

    /**
     * Flat, editable view of the payload. Built-in and custom traits are split into separate lists
     * so that each can be patched on its own terms. The no-argument constructor leaves every field
     * at its default: labels is an empty list and every other reference field is null.
     */
    public static class Config extends RecipeDefinition.RecipeConfig {
        @Nonnull
        public AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat inputFormat;
        public boolean hasConversations;
        @Nonnull
        public List<String> selectedMetrics;
        @Nullable
        public String evaluationId;
        @Nullable
        public String evaluationName;
        @Nonnull
        public CodeEnvSelection envSelection;
        /**
         * Has no nullability annotation. validate reports a null value only when the patch touches
         * /config/selection, and getPatchedPayload calls into it without a null check.
         */
        public CobuildStreamableSamplingDefinition selection;
        /**
         * Starts as an empty mutable list. The payload constructor replaces it with an immutable
         * copy, or with an empty list if the payload has no labels.
         */
        @Nonnull
        public List<SimpleKeyValue> labels = Lists.newArrayList();
        @Nonnull
        public List<GenAiCustomEvaluationMetric> customMetrics;
        @Nonnull
        public List<GenAiCustomEvaluationMetric> customConversationMetrics;
        @Nonnull
        public List<BuiltinTraitConfiguration> builtinTraits;
        @Nonnull
        public List<CustomTraitConfiguration> customTraits;
        @Nonnull
        public List<BuiltinTraitConfiguration> builtinConversationTraits;
        @Nonnull
        public List<CustomTraitConfiguration> customConversationTraits;
        @Nullable
        public String inputColumnName;
        @Nullable
        public String outputColumnName;
        @Nullable
        public String actualToolCallsColumnName;
        @Nullable
        public String conversationIdColumnName;
        @Nullable
        public String conversationSortingKeyColumnName;
        @Nullable
        public String evaluatedAgentId;
        @Nullable
        public String evaluatedAgentVersion;

        /**
         * These four fields have no nullability annotation. Code here treats a null and a blank
         * value the same way, through StringUtils blank checks.
         */
        public String groundTruthColumnName;
        public String referenceToolCallsColumnName;
        public String embeddingLLMId;
        public String completionLLMId;

        /**
         * envSelection is always read from the recipe's GenAIEvaluationRecipeParams. The other
         * fields are filled only when the payload parses to a non-null object; otherwise they keep
         * their defaults, so the trait and metric lists stay null.
         */
        public Config(RecipeWithPayload recipeWithPayload) {
            super(recipeWithPayload);
            final AgentEvaluationRecipePayloadParams payloadParams =
                    JSON.parse(recipeWithPayload.payload, AgentEvaluationRecipePayloadParams.class);
            this.envSelection = recipeWithPayload.recipe.getParamsAs(GenAIEvaluationRecipeParams.class)
                    .getCodeEnvSelection();

            if (payloadParams != null) {
                this.inputFormat = payloadParams.inputFormat;
                this.hasConversations = payloadParams.hasConversations;
                // A null metric list becomes an empty list, so later contains and stream calls
                // need no null check. List.copyOf keeps this Config independent of the parsed
                // payload's list.
                this.selectedMetrics =
                        payloadParams.metrics == null ? List.of() : List.copyOf(payloadParams.metrics);
                this.evaluationId = payloadParams.evaluationId;
                this.evaluationName = payloadParams.evaluationName;
                this.selection =
                        CobuildStreamableSamplingDefinition.toDefinition(payloadParams.selection);
                this.labels = payloadParams.labels == null ? List.of() : List.copyOf(payloadParams.labels);

                this.customMetrics = payloadParams.customMetrics == null ? List.of() : List.copyOf(payloadParams.customMetrics);

                this.customConversationMetrics = payloadParams.customConversationMetrics == null ? List.of()
                        : List.copyOf(payloadParams.customConversationMetrics);
                // Built-in and custom traits share one payload list, customTraits, and are split
                // by each entry's isBuiltin flag. Conversation traits are split the same way from
                // customConversationTraits.
                builtinTraits = getBuiltinTraitConfigurations(payloadParams.customTraits);
                builtinConversationTraits =
                        getBuiltinTraitConfigurations(payloadParams.customConversationTraits);
                customTraits = getCustomTraitConfigurations(payloadParams.customTraits);
                customConversationTraits = getCustomTraitConfigurations(payloadParams.customConversationTraits);
                inputColumnName = payloadParams.inputColumnName;
                outputColumnName = payloadParams.outputColumnName;
                actualToolCallsColumnName = payloadParams.actualToolCallsColumnName;
                conversationIdColumnName = payloadParams.conversationIdColumnName;
                conversationSortingKeyColumnName = payloadParams.conversationSortingKeyColumnName;
                evaluatedAgentId = payloadParams.evaluatedAgentId;
                evaluatedAgentVersion = payloadParams.evaluatedAgentVersion;
                groundTruthColumnName = payloadParams.groundTruthColumnName;
                referenceToolCallsColumnName = payloadParams.referenceToolCallsColumnName;
                embeddingLLMId = payloadParams.embeddingLLMId;
                completionLLMId = payloadParams.completionLLMId;
            }
        }

        protected Config() {}
    }

    public AgentEvaluationRecipeDefinition(RecipeWithPayload recipeWithPayload) {
        super(recipeWithPayload);
    }

    /**
     * Builds the Config that the inherited config field holds.
     */
    @Override
    protected Config createConfig(RecipeWithPayload recipeWithPayload) {
        return new Config(recipeWithPayload);
    }

    /**
     * Writes the current Config back into the recipe. The order matters: the base update runs
     * first, then the environment selection goes onto the recipe params, and the payload is
     * replaced last. That way getPatchedPayload parses the payload as it stands before this method
     * overwrites it.
     */
    @Override
    public void updateWithDefinition(
            RecipeWithPayload recipeWithPayload,
            UpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);
        recipeWithPayload.recipe.getParamsAs(GenAIEvaluationRecipeParams.class)
                .setCodeEnvSelection(config.envSelection);
        recipeWithPayload.payload = JSON.pretty(getPatchedPayload(recipeWithPayload));
    }

    /**
     * Returns error messages for a proposed change. The checks run in stages: config presence,
     * outputs, input format, a batch of configuration checks, metric names, trait lists,
     * conversation metrics, metric prerequisites, then trait prerequisites. Each stage returns as
     * soon as it has errors, so later problems show up only once earlier ones are fixed. Most
     * checks run only when patchScope says the related path changed, so a value that is invalid
     * but untouched passes.
     */
    public List<String> validate(
            RecipeWithPayload recipeWithPayload,
            UpdateContext context,
            CobuildAgentEvaluationRecipePatchScope patchScope) {
        if (config == null) {
            return List.of("Recipe configuration is required");
        }

        // Output roles are checked only when the patch changes outputs. Their errors are returned
        // alone, before anything else is checked.
        if (patchScope.changesOutputs()) {
            final List<String> outputErrors = validateOutputs(context);
            if (!outputErrors.isEmpty()) {
                return outputErrors;
            }
        }

        // DALTETRA_ANSWERS is rejected on every call, whatever the patch scope.
        if (config.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.DALTETRA_ANSWERS) {
            return List.of("DALTETRA_ANSWERS is not supported for Agent Evaluation recipes.");
        }

        // Runs only when the patch touches the input format or the conversation flag. For example,
        // hasConversations=true with PROMPT_RECIPE is rejected when either of those paths was
        // touched, but not when only the metrics were patched.
        if (patchScope.touchesAny("/config/inputFormat", "/config/hasConversations") && config.hasConversations
                && config.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE) {
            return List.of(
                    "PROMPT_RECIPE input format is incompatible with conversation metrics. Disable conversation metrics before changing the input format.");
        }

        // The payload is parsed again, separately from config. It gives the stored values that
        // later checks compare against to detect which fields this patch changed.
        final AgentEvaluationRecipePayloadParams originalPayloadParams =
                JSON.parse(recipeWithPayload.payload, AgentEvaluationRecipePayloadParams.class);
        if (originalPayloadParams == null) {
            return List.of("Recipe payload is missing");
        }

        final List<String> recipeConfigurationErrors = Lists.newArrayList();
        // When the format is not CUSTOM, any difference between a stored value and a Config value
        // for these seven fields is an error. Example: with PROMPT_RECIPE, stored inputColumnName
        // "q" and Config value "question" give "Fields [input column] can be changed only when
        // inputFormat is CUSTOM."
        if (patchScope.changesCustomOnlyFields()
                && config.inputFormat != AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.CUSTOM) {
            final List<String> modifiedCustomOnlyFields =
                    Stream.of(
                            getModifiedMappingName("input column", originalPayloadParams.inputColumnName, config.inputColumnName),
                            getModifiedMappingName("output column", originalPayloadParams.outputColumnName, config.outputColumnName),
                            getModifiedMappingName(
                                    "actual tool-call column",
                                    originalPayloadParams.actualToolCallsColumnName,
                                    config.actualToolCallsColumnName),
                            getModifiedMappingName(
                                    "conversation ID column",
                                    originalPayloadParams.conversationIdColumnName,
                                    config.conversationIdColumnName),
                            getModifiedMappingName(
                                    "conversation sort key column",
                                    originalPayloadParams.conversationSortingKeyColumnName,
                                    config.conversationSortingKeyColumnName),
                            getModifiedMappingName(
                                    "evaluated agent",
                                    originalPayloadParams.evaluatedAgentId,
                                    config.evaluatedAgentId),
                            getModifiedMappingName(
                                    "evaluated agent version",
                                    originalPayloadParams.evaluatedAgentVersion,
                                    config.evaluatedAgentVersion)).flatMap(Optional::stream).toList();
            if (!modifiedCustomOnlyFields.isEmpty()) {
                recipeConfigurationErrors.add(
                        "Fields %s can be changed only when inputFormat is CUSTOM."
                                .formatted(modifiedCustomOnlyFields));
            }
        }

        // A CUSTOM format needs an input column. The check is triggered by a change to either the
        // format or the input column.
        if (patchScope.touchesAny("/config/inputFormat", "/config/inputColumnName")
                && config.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.CUSTOM
                && StringUtils.isBlank(config.inputColumnName)) {
            recipeConfigurationErrors.add("CUSTOM input format requires an input column.");
        }
        // For CUSTOM with conversations on, both the conversation ID column and the sort key
        // column must be non-blank. A blank value for either one triggers the error.
        if (patchScope.changesConversationConfiguration()
                && config.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.CUSTOM
                && config.hasConversations && (StringUtils.isBlank(config.conversationIdColumnName)
                        || StringUtils.isBlank(config.conversationSortingKeyColumnName))) {
            recipeConfigurationErrors.add(
                    "CUSTOM input format with conversation metrics requires conversation ID and conversation sort key columns.");
        }
        // Only the mappings that apply to the current format and conversation flag are checked
        // against the schema, and blank names are skipped. Each missing column is reported as
        // "label (column)".
        if (patchScope.changesColumnMappings()) {
            final List<String> invalidColumnMappings = getInvalidPatchableColumnMappings(context.inputSchema);
            if (!invalidColumnMappings.isEmpty()) {
                recipeConfigurationErrors.add("Configured columns do not exist in the input dataset schema: %s."
                        .formatted(invalidColumnMappings));
            }
        }

        // A null selection is reported here. Otherwise the selection's own schema check adds its
        // messages to the same batch.
        if (patchScope.touches("/config/selection")) {
            if (config.selection == null) {
                recipeConfigurationErrors.add("selection is required");
            } else {
                recipeConfigurationErrors.addAll(config.selection.validateAgainstInputSchema(context.inputSchema));
            }
        }

        // While conversations are disabled, the two conversation columns are frozen: they must
        // equal the values already stored in the payload.
        if (patchScope.changesConversationConfiguration() && !config.hasConversations) {
            final List<String> modifiedConversationMappings =
                    Stream.of(
                            getModifiedMappingName(
                                    "conversation ID column",
                                    originalPayloadParams.conversationIdColumnName,
                                    config.conversationIdColumnName),
                            getModifiedMappingName(
                                    "conversation sort key column",
                                    originalPayloadParams.conversationSortingKeyColumnName,
                                    config.conversationSortingKeyColumnName)).flatMap(Optional::stream).toList();
            if (!modifiedConversationMappings.isEmpty()) {
                recipeConfigurationErrors.add(
                        "Conversation mappings %s cannot be changed while conversation metrics are disabled."
                                .formatted(modifiedConversationMappings));
            }
        }

        // A version given with a blank agent ID is an error. A blank version with a known agent is
        // accepted.
        if (patchScope.changesEvaluatedAgent() && StringUtils.isBlank(config.evaluatedAgentId)
                && StringUtils.isNotBlank(config.evaluatedAgentVersion)) {
            recipeConfigurationErrors.add("An evaluated agent version requires an evaluated agent.");
        }
        if (patchScope.changesEvaluatedAgent() && StringUtils.isNotBlank(config.evaluatedAgentId)) {
            // availableEvaluatedAgentVersions maps an agent ID to its versions. A missing key
            // means the agent is not available in the project, and the version is checked only
            // when the agent was found.
            final Set<String> availableVersions = context.availableEvaluatedAgentVersions.get(config.evaluatedAgentId);
            if (availableVersions == null) {
                recipeConfigurationErrors.add(
                        "Evaluated agent ID '%s' is not an Agent available in this project."
                                .formatted(config.evaluatedAgentId));
            } else if (StringUtils.isNotBlank(config.evaluatedAgentVersion)
                    && !availableVersions.contains(config.evaluatedAgentVersion)) {
                recipeConfigurationErrors.add(
                        "Version '%s' does not exist for evaluated agent '%s'."
                                .formatted(config.evaluatedAgentVersion, config.evaluatedAgentId));
            }
        }
        // A blank LLM ID passes here. Metrics that need an LLM report a blank one later, in the
        // prerequisite stage.
        if (patchScope.touches("/config/completionLLMId") && StringUtils.isNotBlank(config.completionLLMId)
                && !context.availableCompletionLLMIds.contains(config.completionLLMId)) {
            recipeConfigurationErrors.add(
                    "Completion LLM ID '%s' is not available for completion use in this project."
                            .formatted(config.completionLLMId));
        }
        if (patchScope.touches("/config/embeddingLLMId") && StringUtils.isNotBlank(config.embeddingLLMId)
                && !context.availableEmbeddingLLMIds.contains(config.embeddingLLMId)) {
            recipeConfigurationErrors.add(
                    "Embedding LLM ID '%s' is not available for embedding use in this project."
                            .formatted(config.embeddingLLMId));
        }
        // Every configuration check above adds to one list, so all problems in this batch are
        // reported together.
        if (!recipeConfigurationErrors.isEmpty()) {
            return recipeConfigurationErrors;
        }

        final List<String> selectedMetrics = config.selectedMetrics;
        final List<String> metricConfigurationErrors = Lists.newArrayList();
        // Metric names are checked only when the selection itself is patched. Unknown names that
        // were already stored pass here, and the prerequisite loop below skips them because they
        // have no entry in the requirements map.
        if (patchScope.touches("/config/selectedMetrics")) {
            final List<String> unsupportedMetrics =
                    selectedMetrics.stream().filter(metric -> !SELECTABLE_METRICS.contains(metric)).toList();
            if (!unsupportedMetrics.isEmpty()) {
                metricConfigurationErrors.add(
                        "Unsupported Agent Evaluation metrics: %s. Allowed values: %s"
                                .formatted(unsupportedMetrics, SELECTABLE_METRICS));
            }

            // The two goal-accuracy variants are mutually exclusive: selecting both is one error,
            // even if every other name is allowed.
            if (selectedMetrics.contains("agentGoalAccuracyWithReference")
                    && selectedMetrics.contains("agentGoalAccuracyWithoutReference")) {
                metricConfigurationErrors.add(
                        "Metrics agentGoalAccuracyWithReference and agentGoalAccuracyWithoutReference cannot be selected together.");
            }
        }
        if (!metricConfigurationErrors.isEmpty()) {
            return metricConfigurationErrors;
        }

        final List<String> traitConfigurationErrors = Lists.newArrayList();
        // Each built-in trait list must contain exactly the selectable traits once each. The check
        // runs only for the list this patch touched.
        if (patchScope.touches("/config/builtinTraits")) {
            final String traitsValidationError = getTraitConfigurationsValidationError(
                    "traits", config.builtinTraits, SELECTABLE_TRAITS);
            if (traitsValidationError != null) {
                traitConfigurationErrors.add(traitsValidationError);
            }
        }
        if (patchScope.touches("/config/builtinConversationTraits")) {
            final String conversationTraitsValidationError = getTraitConfigurationsValidationError(
                    "conversation traits", config.builtinConversationTraits, SELECTABLE_CONVERSATION_TRAITS);
            if (conversationTraitsValidationError != null) {
                traitConfigurationErrors.add(conversationTraitsValidationError);
            }
        }
        if (!traitConfigurationErrors.isEmpty()) {
            return traitConfigurationErrors;
        }
        // Any touch of the custom conversation metrics is rejected while conversations are
        // disabled, whatever the new value is.
        if (patchScope.touches("/config/customConversationMetrics") && !config.hasConversations) {
            return List.of("Custom conversation-level metrics cannot be changed while conversation metrics are disabled.");
        }

        // Returns early when neither prerequisite group is affected. This skips building the
        // patched payload, which can throw if the stored payload is missing.
        if (!patchScope.changesMetricPrerequisites() && !patchScope.changesTraitPrerequisites()) {
            return List.of();
        }

        // Builds the payload that would be saved: a fresh parse of the stored payload with the
        // Config values applied. Both prerequisite stages check this object.
        final AgentEvaluationRecipePayloadParams patchedPayloadParams = getPatchedPayload(recipeWithPayload);
        if (patchScope.changesMetricPrerequisites()) {
            // For PROMPT_RECIPE and AGENT_INTERACTION_LOGS, the patched payload is passed through
            // the matching AgentEvaluationRecipeMeta step before requirements are read. The same
            // object is returned, so anything those steps set is also seen by the trait checks
            // below.
            final AgentEvaluationRecipePayloadParams normalizedPayloadParams =
                    getNormalizedPatchedPayload(patchedPayloadParams);

            final List<String> metricPrerequisiteErrors = Lists.newArrayList();
            // For each selected metric, lists the required values that are blank. Example:
            // answerSimilarity with the input and output columns set, but a blank ground-truth
            // column and Embedding LLM, gives "Metric answerSimilarity requires [input column,
            // output column, ground-truth column, Embedding LLM]. Missing: [ground-truth column,
            // Embedding LLM]."
            for (final String metric : selectedMetrics) {
                final List<MetricRequirement> requirements = REQUIREMENTS_BY_METRIC.get(metric);
                if (requirements == null) {
                    continue;
                }
                final List<String> missingRequirements = requirements.stream()
                        .filter(requirement -> StringUtils
                                .isBlank(requirement.valueExtractor.apply(normalizedPayloadParams)))
                        .map(requirement -> requirement.label)
                        .toList();
                if (missingRequirements.isEmpty()) {
                    continue;
                }

                final List<String> requirementLabels =
                        requirements.stream().map(requirement -> requirement.label).toList();
                metricPrerequisiteErrors.add(
                        "Metric %s requires %s. Missing: %s.".formatted(metric, requirementLabels,
                                missingRequirements));
            }
            if (!metricPrerequisiteErrors.isEmpty()) {
                return metricPrerequisiteErrors;
            }
        }

        // Trait errors from the following checks are collected and returned together. An empty
        // list means the patch is accepted.
        final List<String> traitErrors = Lists.newArrayList();
        if (patchScope.changesTraitConfigurations()) {
            // Only enabled traits that name their own Completion LLM are checked. Traits with a
            // blank LLM ID are handled by the missing-LLM check further down.
            final List<String> unavailableTraitCompletionLLMs = AgentEvaluationRecipeValidation
                    .getEnabledTraits(patchedPayloadParams).stream()
                    .filter(trait -> StringUtils.isNotBlank(trait.completionLLMId))
                    .filter(trait -> !context.availableCompletionLLMIds.contains(trait.completionLLMId))
                    .map(trait -> "%s (%s)".formatted(trait.name, trait.completionLLMId))
                    .toList();
            if (!unavailableTraitCompletionLLMs.isEmpty()) {
                traitErrors.add(
                        "Completion LLM IDs configured for enabled traits are not available for completion use in this project: %s"
                                .formatted(unavailableTraitCompletionLLMs));
            }
        }
        // Computes the symmetric difference of enabled built-in conversation trait names between
        // the stored payload and Config. Example: stored enabled [a] and Config enabled [a, b]
        // gives [b]. This is an error only while conversations stay disabled, so enabling
        // conversations and traits in the same patch passes.
        if (patchScope.touchesAny("/config/builtinConversationTraits", "/config/hasConversations")) {
            final List<String> selectedConversationTraits = getEnabledTraitNames(config.builtinConversationTraits);
            final List<String> originallySelectedConversationTraits =
                    getEnabledTraitNames(getBuiltinTraitConfigurations(originalPayloadParams.customConversationTraits));
            final List<String> changedConversationTraits = Stream.concat(
                    selectedConversationTraits.stream().filter(
                            trait -> !originallySelectedConversationTraits.contains(trait)),
                    originallySelectedConversationTraits.stream().filter(
                            trait -> !selectedConversationTraits.contains(trait)))
                    .distinct()
                    .toList();
            if (!config.hasConversations && !changedConversationTraits.isEmpty()) {
                traitErrors.add(
                        "Conversation-level traits %s cannot be changed while conversation metrics are disabled."
                                .formatted(changedConversationTraits));
            }
        }
        if (patchScope.touches("/config/customConversationTraits") && !config.hasConversations) {
            traitErrors.add("Custom conversation-level traits cannot be changed while conversation metrics are disabled.");
        }

        // Reports enabled traits in the patched payload that have no Completion LLM, as determined
        // by AgentEvaluationRecipeValidation.
        if (patchScope.changesTraitCompletionLLMConfiguration()) {
            final List<String> enabledTraitsWithoutCompletionLLM = AgentEvaluationRecipeValidation
                    .getEnabledTraitsWithoutCompletionLLM(patchedPayloadParams)
                    .stream()
                    .map(trait -> trait.name)
                    .toList();
            if (!enabledTraitsWithoutCompletionLLM.isEmpty()) {
                traitErrors.add(
                        "Enabled traits %s have no Completion LLM. Configure a recipe-level Completion LLM or a trait-level Completion LLM for each listed trait."
                                .formatted(enabledTraitsWithoutCompletionLLM));
            }
        }

        return traitErrors;
    }

    /**
     * Checks the main, metrics and evaluation store roles in that order, and returns the first
     * failure as a single prefixed message. Null outputs, or any role that is absent or empty,
     * count as valid.
     */
    @Nonnull
    private List<String> validateOutputs(UpdateContext context) {
        if (config.outputs == null) {
            return List.of();
        }

        final String mainOutputError = validateDatasetOutputRole(
                config.outputs.get("main"),
                "Output Dataset",
                context.mainOutputDatasetExists);
        if (mainOutputError != null) {
            return invalidOutputError(mainOutputError);
        }

        final String metricsOutputError = validateDatasetOutputRole(
                config.outputs.get("metrics"),
                "Metrics Dataset",
                context.metricsOutputDatasetExists);
        if (metricsOutputError != null) {
            return invalidOutputError(metricsOutputError);
        }

        // The evaluation store role is optional. When present, it must hold one item with a
        // non-blank ref, and the context must report that store's flavor as AGENT.
        final SerializedRecipe.OutputRole evaluationStoreRole = config.outputs.get("evaluationStore");
        if (evaluationStoreRole == null || evaluationStoreRole.items == null || evaluationStoreRole.items.isEmpty()) {
            return List.of();
        }
        if (evaluationStoreRole.items.size() > 1) {
            return invalidOutputError("Agent Evaluation Store accepts at most one evaluation store.");
        }
        if (StringUtils.isBlank(evaluationStoreRole.items.get(0).ref)
                || context.evaluationStoreOutputFlavor != ModelEvaluationStore.ModelEvaluationStoreFlavor.AGENT) {
            return invalidOutputError("Agent Evaluation Store must reference an agent evaluation store.");
        }
        return List.of();
    }

    /**
     * Returns null when the role is acceptable, and a message otherwise. An absent or empty role
     * is accepted. A role with items must have exactly one item, its ref must be non-blank, and
     * the caller's precomputed existence flag for that dataset must be true.
     */
    @Nullable
    private static String validateDatasetOutputRole(SerializedRecipe.OutputRole outputRole, String roleLabel,
            boolean outputDatasetExists) {
        if (outputRole == null || outputRole.items == null || outputRole.items.isEmpty()) {
            return null;
        }
        if (outputRole.items.size() > 1) {
            return "%s accepts at most one dataset.".formatted(roleLabel);
        }

        final String outputDatasetRef = outputRole.items.get(0).ref;
        if (StringUtils.isBlank(outputDatasetRef)) {
            return "%s must reference a dataset.".formatted(roleLabel);
        }
        if (!outputDatasetExists) {
            return "%s must reference an existing dataset: %s.".formatted(roleLabel, outputDatasetRef);
        }
        return null;
    }

    @Nonnull
    private static List<String> invalidOutputError(String error) {
        return List.of("Invalid Agent Evaluation recipe outputs: %s".formatted(error));
    }

    /**
     * Returns one "label (column)" string for each non-blank mapped column that the input schema
     * does not contain.
     */
    private List<String> getInvalidPatchableColumnMappings(Schema inputSchema) {
        return getPatchableColumnMappings().stream()
                .filter(mapping -> StringUtils.isNotBlank(mapping.columnName()))
                .filter(mapping -> !inputSchema.hasColumn(mapping.columnName()))
                .map(mapping -> "%s (%s)".formatted(mapping.label(), mapping.columnName()))
                .toList();
    }

    /**
     * The ground-truth and reference tool-call columns always apply. CUSTOM adds the input, output
     * and actual tool-call columns, and CUSTOM with conversations also adds the two conversation
     * columns, for at most seven mappings.
     */
    private List<ColumnMapping> getPatchableColumnMappings() {
        final List<ColumnMapping> mappings = Lists.newArrayList(
                new ColumnMapping("ground-truth column", config.groundTruthColumnName),
                new ColumnMapping("reference tool-call column", config.referenceToolCallsColumnName));
        if (config.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.CUSTOM) {
            mappings.add(new ColumnMapping("input column", config.inputColumnName));
            mappings.add(new ColumnMapping("output column", config.outputColumnName));
            mappings.add(new ColumnMapping("actual tool-call column", config.actualToolCallsColumnName));
            if (config.hasConversations) {
                mappings.add(new ColumnMapping("conversation ID column", config.conversationIdColumnName));
                mappings.add(new ColumnMapping("conversation sort key column", config.conversationSortingKeyColumnName));
            }
        }
        return mappings;
    }

    /**
     * One value a metric may depend on. label appears in error messages, and valueExtractor reads
     * the value from a payload; a blank value counts as missing.
     */
    private enum MetricRequirement {
        INPUT_COLUMN(
                "input column",
                payloadParams -> payloadParams.inputColumnName),
        OUTPUT_COLUMN(
                "output column",
                payloadParams -> payloadParams.outputColumnName),
        GROUND_TRUTH_COLUMN(
                "ground-truth column",
                payloadParams -> payloadParams.groundTruthColumnName),
        ACTUAL_TOOL_CALL_COLUMN(
                "actual tool-call column",
                payloadParams -> payloadParams.actualToolCallsColumnName),
        REFERENCE_TOOL_CALL_COLUMN(
                "reference tool-call column",
                payloadParams -> payloadParams.referenceToolCallsColumnName),
        EMBEDDING_LLM(
                "Embedding LLM",
                payloadParams -> payloadParams.embeddingLLMId),
        COMPLETION_LLM(
                "Completion LLM",
                payloadParams -> payloadParams.completionLLMId);

        private final String label;
        private final Function<AgentEvaluationRecipePayloadParams, String> valueExtractor;

        MetricRequirement(
                String label,
                Function<AgentEvaluationRecipePayloadParams, String> valueExtractor) {
            this.label = label;
            this.valueExtractor = valueExtractor;
        }
    }

    /**
     * Pairs a user-facing label with a possibly null column name, for the schema check.
     */
    private record ColumnMapping(String label, @Nullable String columnName) {}

    /**
     * Shared by all three tool-call metrics, which need both the actual and the reference
     * tool-call columns.
     */
    private static final List<MetricRequirement> TOOL_CALL_REQUIREMENTS =
            List.of(
                    MetricRequirement.ACTUAL_TOOL_CALL_COLUMN,
                    MetricRequirement.REFERENCE_TOOL_CALL_COLUMN);

    /**
     * Values each selectable metric needs before it can be computed. validate reads them from the
     * patched payload after format-specific normalization, so values implied by PROMPT_RECIPE or
     * AGENT_INTERACTION_LOGS count as present.
     */
    private static final Map<String, List<MetricRequirement>> REQUIREMENTS_BY_METRIC =
            Map.ofEntries(
                    Map.entry(
                            "toolCallExactMatch",
                            TOOL_CALL_REQUIREMENTS),
                    Map.entry(
                            "toolCallPartialMatch",
                            TOOL_CALL_REQUIREMENTS),
                    Map.entry(
                            "toolCallPrecisionRecallF1",
                            TOOL_CALL_REQUIREMENTS),
                    Map.entry(
                            "agentGoalAccuracyWithReference",
                            List.of(
                                    MetricRequirement.INPUT_COLUMN,
                                    MetricRequirement.OUTPUT_COLUMN,
                                    MetricRequirement.GROUND_TRUTH_COLUMN,
                                    MetricRequirement.ACTUAL_TOOL_CALL_COLUMN,
                                    MetricRequirement.COMPLETION_LLM)),
                    Map.entry(
                            "agentGoalAccuracyWithoutReference",
                            List.of(
                                    MetricRequirement.INPUT_COLUMN,
                                    MetricRequirement.OUTPUT_COLUMN,
                                    MetricRequirement.ACTUAL_TOOL_CALL_COLUMN,
                                    MetricRequirement.COMPLETION_LLM)),
                    Map.entry(
                            "answerCorrectness",
                            List.of(
                                    MetricRequirement.INPUT_COLUMN,
                                    MetricRequirement.OUTPUT_COLUMN,
                                    MetricRequirement.GROUND_TRUTH_COLUMN,
                                    MetricRequirement.EMBEDDING_LLM,
                                    MetricRequirement.COMPLETION_LLM)),
                    Map.entry(
                            "answerSimilarity",
                            List.of(
                                    MetricRequirement.INPUT_COLUMN,
                                    MetricRequirement.OUTPUT_COLUMN,
                                    MetricRequirement.GROUND_TRUTH_COLUMN,
                                    MetricRequirement.EMBEDDING_LLM)),
                    Map.entry(
                            "bertScore",
                            List.of(
                                    MetricRequirement.OUTPUT_COLUMN,
                                    MetricRequirement.GROUND_TRUTH_COLUMN)));

    /**
     * Project facts that the caller prepares before calling validate. Each field is read only by
     * the checks that the patch scope enables.
     */
    public static class UpdateContext extends IRecipeDefinition.RecipeUpdateContext {
        public Schema inputSchema;
        public Set<String> availableCompletionLLMIds;
        public Set<String> availableEmbeddingLLMIds;
        /**
         * Keyed by evaluated agent ID. Each value is the set of version IDs accepted for that
         * agent.
         */
        public Map<String, Set<String>> availableEvaluatedAgentVersions;
        public boolean mainOutputDatasetExists;
        public boolean metricsOutputDatasetExists;
        /**
         * Flavor of the store referenced by the evaluation store output, which must be AGENT for
         * that output to be accepted.
         */
        @Nullable
        public ModelEvaluationStore.ModelEvaluationStoreFlavor evaluationStoreOutputFlavor;
    }


    /**
     * Editable part of a built-in trait: whether it is enabled, and an optional Completion LLM
     * override. It is matched by name to a built-in trait in the stored payload when the payload
     * is patched.
     */
    public static class BuiltinTraitConfiguration {
        @Nonnull
        public String name;
        public boolean enabled;
        @Nullable
        public String completionLLMId;

        public BuiltinTraitConfiguration(
                @Nonnull String name,
                boolean enabled,
                @Nullable String completionLLMId) {
            this.name = name;
            this.enabled = enabled;
            this.completionLLMId = completionLLMId;
        }

        protected BuiltinTraitConfiguration() {}
    }

    /**
     * Complete definition of a user-defined trait. getPatchedPayload rebuilds each one into a
     * CustomEvaluationTrait, so these entries replace the stored custom traits entirely.
     */
    public static class CustomTraitConfiguration {
        public String name;
        @Nullable
        public String description;
        public boolean enabled;
        @Nullable
        public String prompt;
        @Nullable
        public String completionLLMId;

        public CustomTraitConfiguration(
                String name,
                @Nullable String description,
                boolean enabled,
                @Nullable String prompt,
                @Nullable String completionLLMId) {
            this.name = name;
            this.description = description;
            this.enabled = enabled;
            this.prompt = prompt;
            this.completionLLMId = completionLLMId;
        }

        protected CustomTraitConfiguration() {}
    }

    /**
     * Parses the stored payload afresh on every call and overwrites it with Config values, so
     * repeated calls do not build on each other. Built-in traits keep their stored order and
     * definitions, and only their enabled flag and LLM are taken from Config. Custom traits and
     * metrics are fully replaced. Throws IllegalStateException if the payload parses to null.
     */
    private AgentEvaluationRecipePayloadParams getPatchedPayload(RecipeWithPayload recipeWithPayload) {
        final AgentEvaluationRecipePayloadParams payloadParams =
                JSON.parse(recipeWithPayload.payload, AgentEvaluationRecipePayloadParams.class);
        if (payloadParams == null) {
            throw new IllegalStateException("Agent Evaluation recipe payload is missing");
        }

        // These are the same trait objects held by payloadParams. applyBuiltinTraitConfigurations
        // below changes them in place before they are put back into the payload.
        final List<CustomEvaluationTrait> originalBuiltinTraits = payloadParams.customTraits.stream()
                .filter(trait -> trait.isBuiltin)
                .toList();
        // The final constructor argument is false for turn-level entries and true for the
        // conversation-level list below, mirroring the flags used for custom metrics.
        final List<CustomEvaluationTrait> patchedCustomTraits = config.customTraits.stream()
                .map(configuration -> new CustomEvaluationTrait(
                        configuration.name,
                        configuration.description,
                        configuration.enabled,
                        configuration.prompt,
                        configuration.completionLLMId,
                        false))
                .toList();
        final List<CustomEvaluationTrait> originalBuiltinConversationTraits =
                payloadParams.customConversationTraits.stream()
                        .filter(trait -> trait.isBuiltin)
                        .toList();
        final List<CustomEvaluationTrait> patchedCustomConversationTraits =
                config.customConversationTraits.stream()
                        .map(configuration -> new CustomEvaluationTrait(
                                configuration.name,
                                configuration.description,
                                configuration.enabled,
                                configuration.prompt,
                                configuration.completionLLMId,
                                true))
                        .toList();

        payloadParams.inputFormat = config.inputFormat;
        payloadParams.hasConversations = config.hasConversations;
        payloadParams.inputColumnName = config.inputColumnName;
        payloadParams.outputColumnName = config.outputColumnName;
        payloadParams.actualToolCallsColumnName = config.actualToolCallsColumnName;
        payloadParams.conversationIdColumnName = config.conversationIdColumnName;
        payloadParams.conversationSortingKeyColumnName = config.conversationSortingKeyColumnName;
        payloadParams.metrics = config.selectedMetrics;
        payloadParams.evaluationId = config.evaluationId;
        payloadParams.evaluationName = config.evaluationName;
        // The selection definition writes into the payload's existing selection object instead of
        // replacing it.
        config.selection.updateWithDefinition(payloadParams.selection);
        payloadParams.labels = config.labels;
        // Each custom metric is re-created with flag false, and each conversation metric with flag
        // true, in the payload.
        payloadParams.customMetrics = config.customMetrics.stream()
                .map(metric -> new GenAiCustomEvaluationMetric(metric, false))
                .toList();
        payloadParams.customConversationMetrics = config.customConversationMetrics.stream()
                .map(metric -> new GenAiCustomEvaluationMetric(metric, true))
                .toList();
        // Built-in traits come first in the rebuilt list, followed by custom traits. A Config
        // entry whose name matches no stored built-in trait is ignored, so built-in traits cannot
        // be added this way.
        applyBuiltinTraitConfigurations(originalBuiltinTraits, config.builtinTraits);
        payloadParams.customTraits = Stream.concat(
                originalBuiltinTraits.stream(),
                patchedCustomTraits.stream())
                .toList();
        applyBuiltinTraitConfigurations(originalBuiltinConversationTraits, config.builtinConversationTraits);
        payloadParams.customConversationTraits = Stream.concat(
                originalBuiltinConversationTraits.stream(),
                patchedCustomConversationTraits.stream()).toList();
        payloadParams.groundTruthColumnName = config.groundTruthColumnName;
        payloadParams.referenceToolCallsColumnName = config.referenceToolCallsColumnName;
        payloadParams.embeddingLLMId = config.embeddingLLMId;
        payloadParams.completionLLMId = config.completionLLMId;
        // The evaluated agent is stored only for the CUSTOM format. Any other format clears both
        // fields, even if Config still holds values.
        if (config.inputFormat == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.CUSTOM) {
            payloadParams.evaluatedAgentId = config.evaluatedAgentId;
            payloadParams.evaluatedAgentVersion = config.evaluatedAgentVersion;
        } else {
            payloadParams.evaluatedAgentId = null;
            payloadParams.evaluatedAgentVersion = null;
        }

        return payloadParams;
    }

    /**
     * Returns the label when the two values differ, and empty otherwise. Objects.equals treats two
     * nulls as unchanged but null versus "" as changed.
     */
    private static Optional<String> getModifiedMappingName(
            String mappingName,
            @Nullable String originalValue,
            @Nullable String patchedValue) {
        return Objects.equals(originalValue, patchedValue)
                ? Optional.empty()
                : Optional.of(mappingName);
    }

    /**
     * Mutates and returns the same payload. Formats other than PROMPT_RECIPE and
     * AGENT_INTERACTION_LOGS pass through unchanged.
     */
    private static AgentEvaluationRecipePayloadParams getNormalizedPatchedPayload(
            AgentEvaluationRecipePayloadParams payloadParams) {
        if (payloadParams.inputFormat
                == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.PROMPT_RECIPE) {
            AgentEvaluationRecipeMeta.applyPromptRecipeInput(payloadParams);
        } else if (payloadParams.inputFormat
                == AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.AGENT_INTERACTION_LOGS) {
            AgentEvaluationRecipeMeta.applyAgentInteractionLogsInput(payloadParams);
        }
        return payloadParams;
    }



    /**
     * Keeps only the built-in entries and copies the name, enabled flag and Completion LLM of
     * each, in list order.
     */
    private static List<BuiltinTraitConfiguration> getBuiltinTraitConfigurations(
            @Nonnull List<CustomEvaluationTrait> traits) {
        return traits.stream()
                .filter(trait -> trait.isBuiltin)
                .map(trait -> new BuiltinTraitConfiguration(trait.name, trait.enabled, trait.completionLLMId))
                .toList();
    }

    /**
     * Keeps only the non-built-in entries and copies every editable field of each.
     */
    private static List<CustomTraitConfiguration> getCustomTraitConfigurations(
            @Nonnull List<CustomEvaluationTrait> traits) {
        return traits.stream()
                .filter(trait -> !trait.isBuiltin)
                .map(trait -> new CustomTraitConfiguration(
                        trait.name,
                        trait.description,
                        trait.enabled,
                        trait.prompt,
                        trait.completionLLMId))
                .toList();
    }

    /**
     * Returns the first problem found, or null. The list must be non-null, contain no null entries
     * and no blank names, have no duplicate names, include only allowed names, and include every
     * allowed name. Example: allowed [a, b] and names [a, c] give "Unsupported ... [c]"; names [a]
     * alone give "missing built-in traits: [b]".
     */
    @Nullable
    private static String getTraitConfigurationsValidationError(
            String configurationLabel,
            @Nullable List<BuiltinTraitConfiguration> builtinTraitConfigurations,
            List<String> allowedTraitNames) {
        if (builtinTraitConfigurations == null) {
            return "Agent Evaluation %s configurations are required.".formatted(configurationLabel);
        }
        if (builtinTraitConfigurations.stream().anyMatch(Objects::isNull)) {
            return "Agent Evaluation %s configurations cannot contain null entries.".formatted(configurationLabel);
        }

        final List<String> traitNames = builtinTraitConfigurations.stream()
                .map(builtinTraitConfiguration -> builtinTraitConfiguration.name)
                .toList();
        final List<String> blankTraitNames = traitNames.stream().filter(StringUtils::isBlank).toList();
        if (!blankTraitNames.isEmpty()) {
            return "Agent Evaluation %s configurations cannot contain blank names.".formatted(configurationLabel);
        }

        // Set.add returns false for a name already seen, so only repeats pass the filter. distinct
        // reports a name seen three times once: [x, x, x] gives [x].
        final Set<String> seenTraitNames = new HashSet<>();
        final List<String> duplicateTraitNames = traitNames.stream()
                .filter(name -> !seenTraitNames.add(name))
                .distinct()
                .toList();
        if (!duplicateTraitNames.isEmpty()) {
            return "Agent Evaluation %s configurations contain duplicate names: %s."
                    .formatted(configurationLabel, duplicateTraitNames);
        }

        final List<String> unsupportedTraitNames = traitNames.stream()
                .filter(name -> !allowedTraitNames.contains(name))
                .toList();
        if (!unsupportedTraitNames.isEmpty()) {
            return "Unsupported Agent Evaluation %s: %s. Allowed values: %s"
                    .formatted(configurationLabel, unsupportedTraitNames, allowedTraitNames);
        }

        final List<String> missingTraitNames = allowedTraitNames.stream()
                .filter(name -> !traitNames.contains(name))
                .toList();
        if (!missingTraitNames.isEmpty()) {
            return "Agent Evaluation %s configurations are missing built-in traits: %s."
                    .formatted(configurationLabel, missingTraitNames);
        }

        return null;
    }

    /**
     * Names of enabled entries, in list order.
     */
    private static List<String> getEnabledTraitNames(
            List<BuiltinTraitConfiguration> builtinTraitConfigurations) {
        return builtinTraitConfigurations.stream()
                .filter(builtinTraitConfiguration -> builtinTraitConfiguration.enabled)
                .map(builtinTraitConfiguration -> builtinTraitConfiguration.name)
                .toList();
    }

    /**
     * Copies the enabled flag and Completion LLM from Config onto matching built-in traits in
     * place. Collectors.toMap throws IllegalStateException if two configurations share a name;
     * validate rejects duplicate names only when the trait list was touched. Traits with no
     * matching configuration keep their stored values.
     */
    private static void applyBuiltinTraitConfigurations(
            @Nonnull List<CustomEvaluationTrait> builtinTraits,
            @Nonnull List<BuiltinTraitConfiguration> configurations) {
        final Map<String, BuiltinTraitConfiguration> configurationsByName = configurations.stream()
                .collect(Collectors.toMap(configuration -> configuration.name, Function.identity()));

        for (final CustomEvaluationTrait builtinTrait : builtinTraits) {
            if (!builtinTrait.isBuiltin) {
                continue;
            }
            final BuiltinTraitConfiguration configuration = configurationsByName.get(builtinTrait.name);
            if (configuration == null) {
                continue;
            }
            builtinTrait.enabled = configuration.enabled;
            builtinTrait.completionLLMId = configuration.completionLLMId;
        }
    }
}
