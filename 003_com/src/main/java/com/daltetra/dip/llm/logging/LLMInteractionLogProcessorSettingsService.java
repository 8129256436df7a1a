package com.daltetra.dip.llm.logging;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.SavedModelDependent;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ThrottledLogger;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service to fetch required settings to log a LLM interaction/agent call.
 */
@Service
public class LLMInteractionLogProcessorSettingsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.settings.service");

    /**
     * Failures here can repeat on every logged interaction, so errors and warnings go through a
     * logger throttled over a two-minute window.
     */
    private static final ThrottledLogger throttledLogger = ThrottledLogger.getLogger(logger, Duration.ofMinutes(2));

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private TransactionService transactionService;

    public record LLMSavedModelInfo(@NonNull LLMInteractionLogProcessorSettings settings, SavedModel savedModel, String savedModelVersion) {}

    public record AgentInfo(@NonNull LLMInteractionLogProcessorSettings settings, SavedModel savedModel, String savedModelVersion) {}

    /**
     * Public endpoint to fetch LLM interaction log & metrics settings.
     * Returns null if the SM is not compatible with interaction logging, or if fetching the settings fails.
     * @param llmRef the LLM ref
     * @param smLoc smloc of the LLM or Agent
     */
    public @Nullable LLMSavedModelInfo getLLMSavedModelInfo(LLMStructuredRef llmRef, AnyLoc smLoc) {
        // The saved model is read inside a read transaction, joined or opened here and closed when
        // the block ends.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            var sm = savedModelsDAO.getMandatoryUnsafe(smLoc);
            if (!sm.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
                return null;
            }
            // A version pinned in the ref takes precedence; otherwise the saved model's active
            // version is used.
            String smVersion = llmRef.savedModelVersionId != null ? llmRef.savedModelVersionId : sm.activeVersion;
            return getLLMSavedModelInfo(sm, smVersion);
        } catch (Exception e) {
            throttledLogger.errorV(e, "Failed to fetch LLM interaction log settings for LLM %s", llmRef.encodeToId());
            return null;
        }
    }

    /**
     * Public endpoint to get the agent interaction log processor settings.
     * If the LLM is not an agent, returns null.
     */
    public @Nullable AgentInfo getAgentLogProcessorInfo(LLMStructuredRef llmRef, AnyLoc smLoc) {
        var llmInfo = getLLMSavedModelInfo(llmRef, smLoc);
        // Every link is checked because a null from the lookup or a missing type both mean "not an
        // agent".
        if (llmInfo == null || llmInfo.savedModel() == null || llmInfo.savedModel().savedModelType == null || !llmInfo.savedModel().savedModelType.isAgent()) return null;
        return new AgentInfo(llmInfo.settings(), llmInfo.savedModel(), llmInfo.savedModelVersion());
    }

    /**
     * Internal endpoint to fetch LLM interaction logging settings from a saved model.
     * Throws if the saved model version is not found.
     * @param sm the DAO of the saved model to fetch settings from
     * @param smVersion the version ID of the saved model to use when fetching the LLM interaction log
     */
    public @NonNull LLMSavedModelInfo getLLMSavedModelInfo(SavedModel sm, String smVersion) throws IOException {
        // An unknown version id throws IllegalArgumentException; the public overload turns that
        // into null.
        var smiv = sm.getVersion(smVersion).orElseThrow(() -> new IllegalArgumentException(String.format("Saved model version %s not found", smVersion)));
        // The cast assumes the version is an inline version; any other kind fails with
        // ClassCastException.
        var settings = resolveLLMInteractionLogSettings(sm, (SavedModel.SavedModelInlineVersion) smiv);
        var llmLogSettings = createInteractionLogProcessorSettings(sm.getLoc(), smVersion, settings);
        return new LLMSavedModelInfo(llmLogSettings, sm, smVersion);
    }

    /**
     * Internal endpoint to fetch agent interaction logging settings from a saved model.
     * Throws if the saved model version is not found or if the saved model is not an agent.
     * @param sm the DAO of the saved model to fetch settings from
     * @param agentVersion the version ID of the agent to use when fetching the LLM interaction log
     */
    public @NonNull AgentInfo getAgentLogProcessorInfo(SavedModel sm, String agentVersion) throws IOException {
        var llmInfo = getLLMSavedModelInfo(sm, agentVersion);
        if (llmInfo.savedModel().savedModelType == null || !llmInfo.savedModel().savedModelType.isAgent()) {
            throw new IllegalArgumentException(String.format("Saved model %s is not an agent", sm.getFullName()));
        }
        return new AgentInfo(llmInfo.settings(), llmInfo.savedModel(), llmInfo.savedModelVersion());
    }

    /**
     * Internal endpoint to resolve and create an LLM interaction log processor settings object.
     * This does not fetch or resolve the DAO objects from the SM ref.
     * When logging is disabled, the returned settings have no dataset.
     */
    public @NonNull LLMInteractionLogProcessorSettings resolveLLMInteractionLogProcessorSettings(
            SavedModel sm,
            SavedModel.SavedModelInlineVersion smiv,
            SavedModel.@Nullable LLMInteractionLoggingSelection projectInteractionLoggingSelection
    ) {
        return resolveLLMInteractionLogProcessorSettings(
                sm.getLoc(),
                smiv.versionId,
                smiv.getInteractionLoggingSelection(sm.savedModelType),
                projectInteractionLoggingSelection
        );
    }

    /**
     * Unlike the SavedModel/version path, this overload does not check the general
     * agentInteractionLoggingEnabled setting and does not load the project selection; callers
     * supply both selections.
     */
    public @NonNull LLMInteractionLogProcessorSettings resolveLLMInteractionLogProcessorSettings(
            AnyLoc smLoc,
            String smVersion,
            SavedModel.@Nullable LLMInteractionLoggingSelection versionInteractionLoggingSelection,
            SavedModel.@Nullable LLMInteractionLoggingSelection projectInteractionLoggingSelection
    ) {
        var settings = resolveLLMInteractionLogSettings(smLoc, smVersion, versionInteractionLoggingSelection, projectInteractionLoggingSelection);
        return createInteractionLogProcessorSettings(smLoc, smVersion, settings);
    }

    /**
     * Reports the interaction log dataset as a dependent of the saved model, based on its active
     * or latest version. No type, no version, no dataset or any error all give empty.
     */
    public Optional<SavedModelDependent> getDependent(SavedModel sm) {
        if (sm.savedModelType == null) return Optional.empty();
        var smiv = getActiveOrLatestInlineVersion(sm);
        if (smiv == null) return Optional.empty();
        try {
            var datasetLoc = getLLMSavedModelInfo(sm, smiv.versionId).settings().datasetLoc;
            if (datasetLoc != null) {
                SavedModelDependent dep = new SavedModelDependent(ITaggingService.TaggableType.DATASET, datasetLoc, true);
                return Optional.of(dep);
            } else {
                return Optional.empty();
            }
        } catch (Exception e) {
            logger.errorV(e, "Could not update dependents of %s.%s", sm.projectKey, sm.id);
        }
        return Optional.empty();
    }

    private static SavedModel.@Nullable SavedModelInlineVersion getActiveOrLatestInlineVersion(SavedModel sm) {
        // A missing or unresolvable active version falls back to the highest versionId. The
        // negated comparator makes min return the largest id in plain string order, so "9" ranks
        // above "10". An empty version list gives null.
        var smiv = (SavedModel.SavedModelInlineVersion) Optional.ofNullable(sm.activeVersion)
                .flatMap(sm::getVersion)
                .or(() -> sm.inlineVersions.stream().min((o1, o2) -> -o1.versionId.compareTo(o2.versionId)))
                .orElse(null);
        return smiv;
    }

    private static @NonNull LLMInteractionLogProcessorSettings createInteractionLogProcessorSettings(
            AnyLoc smLoc,
            @NonNull String smVersion,
            SavedModel.@Nullable LLMInteractionLoggingSettings loggingSettings
    ) {
        var result = new LLMInteractionLogProcessorSettings();
        // The id has the form "<saved model full name>:<version id>" and is also used in warning
        // messages.
        result.id = smLoc.getFullName() + ":" + smVersion;
        result.smLoc = smLoc;
        result.smVersion = smVersion;
        // The agent fields always mirror the saved model loc and version.
        result.agentLoc = smLoc;
        result.agentVersion = smVersion;
        // Null settings mean logging is disabled. The result keeps only its identity and has no
        // datasetLoc, which callers such as getDependent read as "no log dataset".
        if (loggingSettings == null) {
            return result;
        }
        // A blank dataset name or user is handled like disabled logging, but with a warning
        // because the configuration asked for logs.
        if (StringUtils.isBlank(loggingSettings.datasetName) || StringUtils.isBlank(loggingSettings.writeAsUser)) {
            throttledLogger.warnV("Interaction logging is enabled in agent %s but datasetName or writeAsUser is invalid. Logs will be lost.", result.id);
            return result;
        }
        // The dataset name is resolved relative to the saved model's project.
        result.datasetLoc = DatasetLocUtils.resolveSmart(smLoc.getProjectKey(), loggingSettings.datasetName);
        result.writeLogsAsUser = loggingSettings.writeAsUser;
        result.flushEveryBytes = loggingSettings.flushEveryBytes;
        result.flushEveryS = loggingSettings.flushEveryS;
        // Raw LLM responses are included only in FULL mode; the trace is included in every mode
        // except NO_LOGS_NO_TRACE.
        result.includeRawResponseLogs = loggingSettings.contentMode == SavedModel.LLMInteractionLoggingSettings.ContentMode.FULL;
        result.includeTrace = loggingSettings.contentMode != SavedModel.LLMInteractionLoggingSettings.ContentMode.NO_LOGS_NO_TRACE;
        return result;
    }

    /**
     * Resolve the LLM interaction log settings to use to log an interaction that:
     * 1. Originated in the context of a saved model version (the smiv parameter)
     * 2. Is going to be logged into the interaction dataset (the result of getInteractionLoggingSelection / getLLMSavedModelInfo)
     * @param sm the DAO of the saved model to fetch settings from
     * @param smiv the saved model inline version to resolve settings for
     * @return the LLM interaction log settings to use for that saved model version, or null, if logging is disabled
     */
    private SavedModel.@Nullable LLMInteractionLoggingSettings resolveLLMInteractionLogSettings(SavedModel sm, SavedModel.SavedModelInlineVersion smiv) throws IOException {
        String smVersionFullId = sm.getFullName() + ":" + smiv.versionId;
        // The instance-wide switch is checked first; when it is off, version and project
        // selections are never read.
        if (!ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.agentInteractionLoggingEnabled) {
            logger.traceV("[Resolving %s] Interaction logging is disabled in general settings", smVersionFullId);
            return null;
        }
        SavedModel.LLMInteractionLoggingSelection versionInteractionLoggingSelection = smiv.getInteractionLoggingSelection(sm.savedModelType);
        // A version with no selection has logging disabled.
        if (versionInteractionLoggingSelection == null) return null;
        SavedModel.LLMInteractionLoggingSelection projectInteractionLoggingSelection = null;
        if (versionInteractionLoggingSelection.mode == SavedModel.LLMInteractionLoggingSelection.LoggingMode.INHERIT) {
            // the project settings are only needed when the version inherits them
            projectInteractionLoggingSelection = getProjectInteractionLoggingSelection(sm.getProjectKey());
        }
        return resolveLLMInteractionLogSettings(sm.getLoc(), smiv.versionId, versionInteractionLoggingSelection, projectInteractionLoggingSelection);
    }

    /**
     * Resolve and create the LLM interaction log settings to use to log an interaction that:
     * 1. Originated in the context of a saved model version (the smiv parameter)
     * 2. Is going to be logged into the interaction dataset (the result of resolveEffectiveInteractionLoggingSelection / getLLMSavedModelInfo)
     * @param smLoc the loc of the saved model to resolve settings for
     * @param smVersion the version ID of the saved model to resolve settings for
     * @param versionInteractionLoggingSelection the selection to use for the saved model version, or if null, logging is disabled
     * @param projectInteractionLoggingSelection the selection to use for the project, or null, if in INHERIT mode it is equivalent to DISABLED
     * @return the LLM interaction log settings to use for that saved model version, or null, if logging is disabled
     */
    private SavedModel.@Nullable LLMInteractionLoggingSettings resolveLLMInteractionLogSettings(AnyLoc smLoc, String smVersion,
                                                                                                SavedModel.@Nullable LLMInteractionLoggingSelection versionInteractionLoggingSelection,
                                                                                                SavedModel.@Nullable LLMInteractionLoggingSelection projectInteractionLoggingSelection) {
        // A null version selection means disabled, whatever the project selection says.
        if (versionInteractionLoggingSelection == null) return null;
        String smVersionFullId = smLoc.getFullName() + ":" + smVersion;
        logger.traceV("Resolving interaction logging selection for saved model %s", smVersionFullId);
        var effectiveSelection = resolveEffectiveInteractionLoggingSelection(
                versionInteractionLoggingSelection,
                projectInteractionLoggingSelection,
                smLoc.getProjectKey(),
                smVersionFullId
        );
        var effectiveSettings = effectiveSelection != null ? effectiveSelection.getExplicitSettings() : null;
        // The message is built inside a lambda, so the JSON is formatted only when trace logging
        // runs.
        logger.trace(() -> "Using saved model interaction logging settings: %s".formatted(JSON.prettyLog(effectiveSettings)));
        return effectiveSettings;
    }

    private SavedModel.@Nullable LLMInteractionLoggingSelection getProjectInteractionLoggingSelection(String smProjectKey) throws IOException {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // A missing project throws here; the IOException propagates to the caller.
            return projectsDAO.getMandatoryUnsafe(smProjectKey).settings.agentInteractionLoggingSelection;
        }
    }

    /**
     * Mapping of the version mode: NONE gives null (disabled), EXPLICIT gives the version's own
     * selection, and INHERIT defers to the project selection.
     */
    SavedModel.@Nullable LLMInteractionLoggingSelection resolveEffectiveInteractionLoggingSelection(SavedModel.LLMInteractionLoggingSelection versionInteractionLoggingSelection,
                                                                                                    SavedModel.@Nullable LLMInteractionLoggingSelection projectInteractionLoggingSelection,
                                                                                                    String smProjectKey,
                                                                                                    String smVersionFullId) {
        return switch (versionInteractionLoggingSelection.mode) { // resolve based on saved model settings
            case NONE -> {
                logger.traceV("[Resolving %s] DISABLED: Interaction logging is disabled in the saved model version", smVersionFullId);
                yield null;
            }
            case INHERIT -> resolveInheritedProjectInteractionLoggingSelection(projectInteractionLoggingSelection, smProjectKey, smVersionFullId);
            case EXPLICIT -> {
                logger.traceV("[Resolving %s] EXPLICIT: Using interaction logging selection from the saved model version", smVersionFullId);
                yield versionInteractionLoggingSelection;
            }
        };
    }

    private SavedModel.@Nullable LLMInteractionLoggingSelection resolveInheritedProjectInteractionLoggingSelection(SavedModel.@Nullable LLMInteractionLoggingSelection projectInteractionLoggingSelection, String smProjectKey, String smVersionFullId) {
        // A project with no selection disables logging for inheriting versions.
        if (projectInteractionLoggingSelection == null) return null;
        return switch (projectInteractionLoggingSelection.mode) { // resolve based on project settings
            case NONE -> {
                logger.traceV("[Resolving %s] INHERIT: Interaction logging is disabled in the project %s", smVersionFullId, smProjectKey);
                yield null;
            }
            // The project has no level above it to inherit from, so INHERIT here is invalid and
            // treated as disabled.
            case INHERIT -> {
                throttledLogger.warnV("[Resolving %s] projectInteractionLoggingSelection.mode == INHERIT in the project %s but this is not a valid value. Fallback to DISABLED.", smVersionFullId, smProjectKey);
                logger.traceV("[Resolving %s] INHERIT: Interaction logging is disabled in the project %s", smVersionFullId, smProjectKey);
                yield null;
            }
            case EXPLICIT -> {
                logger.traceV("[Resolving %s] INHERIT: Using interaction logging selection from the project %s", smVersionFullId, smProjectKey);
                yield projectInteractionLoggingSelection;
            }
        };
    }
}
