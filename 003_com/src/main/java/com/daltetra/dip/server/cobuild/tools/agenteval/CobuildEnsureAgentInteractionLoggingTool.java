/*
 * Sets up interaction logging for one agent version as a Cobuild tool. execute first checks the
 * instance-level switch, then loads the agent inside a read transaction after an access check,
 * picks the requested or active version, and resolves its explicit or project-inherited logging
 * settings. An existing configuration is graded VALID, INVALID or WRITE_ACCESS_UNVERIFIABLE from
 * the logging service's dataset check. The first and last grades are returned without mutation;
 * INVALID is rejected unless replaceInvalidConfiguration is set. A replacement or first-time setup
 * either validates and reuses a named existing dataset, or creates one on a resolved connection
 * and partitioning, and then saves an explicit selection into the version inside a write
 * transaction. Agents shared from another project are never modified, and the Result's outcome
 * drives the activity text, the changed-object list and the telemetry event.
 */
package com.daltetra.dip.server.cobuild.tools.agenteval;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.llm.logging.LLMInteractionLoggingService;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-call state. Values pass between the steps of execute only through parameters and
 * locals; the fields hold injected services.
 */
public class CobuildEnsureAgentInteractionLoggingTool extends CobuildTool<CobuildEnsureAgentInteractionLoggingTool.Request, CobuildEnsureAgentInteractionLoggingTool.Result> {
    public static final String TOOL_NAME = "ensure_agent_interaction_logging";
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.ensure-agent-interaction-logging");

    /**
     * Any savedModelType outside these four is rejected in execute before a version is looked up.
     */
    private static final List<SavedModel.SavedModelType> SUPPORTED_AGENT_TYPES = List.of(
            SavedModel.SavedModelType.PYTHON_AGENT,
            SavedModel.SavedModelType.PLUGIN_AGENT,
            SavedModel.SavedModelType.TOOLS_USING_AGENT,
            SavedModel.SavedModelType.STRUCTURED_AGENT
    );

    /**
     * execute and its helpers open short read or write transactions through this service around
     * each DAO or service access. No single transaction spans the whole call.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private LLMInteractionLoggingService llmInteractionLoggingService;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsAgentsService savedModelsAgentsService;

    /**
     * Tool input. All fields except agentId are optional, and the compact constructor below
     * normalizes them before any check runs.
     */
    public record Request(
            @JsonSchemaDoc("The agent's ID in the current project, or a smart ID for an agent shared to the current project.") @NotBlank String agentId,
            @JsonSchemaDoc("Optional agent version ID. If omitted, the active agent version will be used.") @Nullable String versionId,
            @JsonSchemaDoc("""
                    Optional interaction logging dataset name. If it already exists, it is validated and reused; \
                    otherwise, a new dataset with that name is created in the current project. A new dataset \
                    cannot be created in another project. If omitted, a name is automatically generated in the \
                    current project. Must be omitted when the agent version already has a valid logging \
                    configuration, unless replaceInvalidConfiguration is true.
                    """) @Nullable String loggingDatasetName,
            @JsonSchemaDoc("""
                    Optional connection ID when creating an interaction logging dataset. If omitted, the first \
                    compatible by name will be used. Cannot be used when loggingDatasetName identifies an \
                    existing dataset or when the agent version already has a valid logging configuration.
                    """) @Nullable String connection,
            @JsonSchemaDoc("""
                    Optional time partitioning when creating an interaction logging dataset. One of NONE, HOUR, \
                    DAY, or MONTH. Defaults to DAY. Cannot be used when loggingDatasetName identifies an \
                    existing dataset or when the agent version already has a valid logging configuration.
                    """) @Nullable String partitioning,
            @JsonSchemaDoc("""
                    When true, an existing invalid interaction logging configuration is replaced. When the \
                    existing configuration is valid or absent, this has no effect.
                    """) boolean replaceInvalidConfiguration
    ) {
        // agentId becomes "" rather than null when missing. Optional fields become null when
        // blank, so "  " counts as omitted and " DAY " becomes "DAY". The null checks in
        // validateReuseRequest, validateExistingConfigurationRequest and resolvePartitioning rely
        // on this.
        public Request {
            agentId = StringUtils.trimToEmpty(agentId);
            versionId = StringUtils.trimToNull(versionId);
            loggingDatasetName = StringUtils.trimToNull(loggingDatasetName);
            connection = StringUtils.trimToNull(connection);
            partitioning = StringUtils.trimToNull(partitioning);
        }
    }

    /**
     * Tool output. On the already-configured path, agentId and loggingDatasetRef are smart
     * references relative to the current project. On the mutating paths, which run only for agents
     * of the current project, they are savedModel.id and the resolved dataset name.
     */
    public record Result(
            String agentId,
            String agentName,
            String versionId,
            String loggingDatasetRef,
            LoggingSettings loggingSettings,
            AgentInteractionLoggingSetupOutcome outcome,
            boolean replacedInvalidConfiguration
    ) {}

    /**
     * Read by getLifecycleActivities, getUpdatedObjects and getWt1Event to choose the message, the
     * changed objects and the telemetry flags.
     */
    public enum AgentInteractionLoggingSetupOutcome {
        AGENT_ALREADY_CONFIGURED,
        AGENT_CONFIGURED_WITH_EXISTING_DATASET,
        DATASET_CREATED_AND_AGENT_CONFIGURED,
    }

    /**
     * Grade of an existing configuration. WRITE_ACCESS_UNVERIFIABLE means every other check passed
     * but the dataset check left writeAsUserCanWrite null.
     */
    private enum LoggingConfigurationValidity {
        VALID,
        INVALID,
        WRITE_ACCESS_UNVERIFIABLE
    }

    /**
     * Reports the flush and content settings that apply. The dataset name travels separately in
     * Result.loggingDatasetRef.
     */
    public record LoggingSettings(long flushEverySeconds, long flushEveryBytes, SavedModel.LLMInteractionLoggingSettings.ContentMode contentMode) {
        /**
         * Copies the three reported values out of the stored settings object.
         */
        private LoggingSettings(SavedModel.LLMInteractionLoggingSettings settings) {
            this(settings.flushEveryS, settings.flushEveryBytes, settings.contentMode);
        }
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Checked before the agent is resolved, so while logging is disabled every call fails with
        // this message, even one with an unknown agentId.
        if (!generalSettingsDAO.getUnsafeAutoTXN().generativeAISettings.agentInteractionLoggingEnabled) {
            throw new CobuildToolValidationException(
                    "Agent interaction logging is disabled at instance level. Enable it from global settings."
            );
        }

        // Resolved against the current project, so a smart ID can point to an agent in another
        // project that is shared here.
        AnyLoc agentLoc = AnyLoc.resolveSmart(context.projectKey(), request.agentId());
        SavedModel savedModel;
        // The access check runs before the load inside the same short read transaction. The
        // transaction is closed before any later step opens its own.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.failIfNoSavedModelReadUseAccess(context.authCtx(), agentLoc, context.projectKey());
            savedModel = savedModelsDAO.getMandatory(agentLoc.getProjectKey(), agentLoc.getId());
        }
        // Decides every shared-agent branch below. A shared agent can only succeed through the
        // already-configured path.
        boolean isSharedAgent = !agentLoc.getProjectKey().equals(context.projectKey());
        String agentRef = agentLoc.getSmartName(context.projectKey());
        // The type check comes after loading because it needs the stored savedModelType.
        if (!SUPPORTED_AGENT_TYPES.contains(savedModel.savedModelType)) {
            throw new CobuildToolValidationException(
                    "Agent type %s is not supported for interaction logging setup.".formatted(savedModel.savedModelType)
            );
        }
        // Either the requested version or the active one. Missing versions end the call with a
        // validation error.
        SavedModel.SavedModelInlineVersion inlineVersion = getSelectedVersion(savedModel, request.versionId());
        // May be null. Every use below guards against that.
        SavedModel.LLMInteractionLoggingSelection loggingSelection = inlineVersion.getInteractionLoggingSelection(savedModel.savedModelType);
        SavedModel.LLMInteractionLoggingSettings explicitLoggingSettings = loggingSelection == null ? null : loggingSelection.getExplicitSettings();
        // Counts as explicit only when mode is EXPLICIT, settings exist and datasetName is
        // non-empty. An EXPLICIT selection with an empty name falls through as unconfigured.
        boolean hasExplicitLoggingDataset = loggingSelection != null
                && loggingSelection.mode == SavedModel.LLMInteractionLoggingSelection.LoggingMode.EXPLICIT
                && explicitLoggingSettings != null
                && StringUtils.isNotEmpty(explicitLoggingSettings.datasetName);

        // Stays null for any mode other than a usable EXPLICIT or INHERIT. An INHERIT selection
        // yields the project's settings, which are null unless the project itself is EXPLICIT.
        SavedModel.LLMInteractionLoggingSettings configuredLoggingSettings = null;
        if (hasExplicitLoggingDataset) { // explicit
            configuredLoggingSettings = explicitLoggingSettings;
        } else if (loggingSelection != null && loggingSelection.mode == SavedModel.LLMInteractionLoggingSelection.LoggingMode.INHERIT) {
            configuredLoggingSettings = getProjectLoggingSettings(agentLoc.getProjectKey());
        }
        boolean replacedInvalidConfiguration = false;
        // Inherited settings with an empty datasetName are treated like no configuration and skip
        // validation.
        if (configuredLoggingSettings != null && StringUtils.isNotEmpty(configuredLoggingSettings.datasetName)) {
            // Checked in the agent's own project, with the writeAsUser stored in the configuration
            // rather than the caller's identity.
            LoggingConfigurationValidity configurationValidity = checkLoggingConfigurationValidity(
                    context,
                    agentLoc.getProjectKey(),
                    configuredLoggingSettings.datasetName,
                    configuredLoggingSettings.writeAsUser
            );
            // Only logged. The switch below handles this grade exactly like VALID.
            if (configurationValidity == LoggingConfigurationValidity.WRITE_ACCESS_UNVERIFIABLE) {
                logger.warn("Unable to verify interaction logging write access; reusing existing configuration without mutation: projectKey=%s agentId=%s versionId=%s dataset=%s".formatted(
                        context.projectKey(),
                        savedModel.id,
                        inlineVersion.versionId,
                        configuredLoggingSettings.datasetName
                ));
            }
            switch (configurationValidity) {
                case VALID, WRITE_ACCESS_UNVERIFIABLE -> {
                    // Throws if the caller passed dataset, connection or partitioning options,
                    // since none of them would be applied on this path.
                    validateExistingConfigurationRequest(request);
                    // The name is resolved in the agent's project and then rendered relative to
                    // the current project. For a shared agent, the result is qualified with the
                    // other project's key.
                    String loggingDatasetRef = DatasetLocUtils.resolveSmart(
                            agentLoc.getProjectKey(),
                            configuredLoggingSettings.datasetName
                    ).getSmartName(context.projectKey());
                    // For a shared agent, the dataset must also be exposed to and readable from
                    // the current project; otherwise the call fails here.
                    if (isSharedAgent) {
                        ensureDatasetIsAvailableInProject(context, loggingDatasetRef);
                    }
                    // Returns without saving anything, so replacedInvalidConfiguration is always
                    // false here.
                    return new Result(
                            agentRef,
                            savedModel.name,
                            inlineVersion.versionId,
                            loggingDatasetRef,
                            new LoggingSettings(configuredLoggingSettings),
                            AgentInteractionLoggingSetupOutcome.AGENT_ALREADY_CONFIGURED,
                            false
                    );
                }
                case INVALID -> {
                    // Shared agents are refused even when replaceInvalidConfiguration is true.
                    if (isSharedAgent) {
                        throw new CobuildToolValidationException(
                                """
                                The shared agent %s has an unusable interaction logging configuration. Cobuild cannot \
                                replace the configuration of a shared agent; configure logging in project %s, then share \
                                the logging dataset with project %s.""".formatted(
                                        agentRef,
                                        agentLoc.getProjectKey(),
                                        context.projectKey()
                                )
                        );
                    }
                    // Without explicit consent the call stops, and the message tells the caller
                    // how to retry.
                    if (!request.replaceInvalidConfiguration()) {
                        throw new CobuildToolValidationException(
                                """
                                The existing interaction logging configuration references an unusable dataset %s. \
                                Ask the user whether to replace it, then call this tool again with \
                                replaceInvalidConfiguration=true."""
                                .formatted(configuredLoggingSettings.datasetName)
                        );
                    }
                    // Falls out of the switch into the reuse or create steps below, which
                    // overwrite the invalid selection.
                    replacedInvalidConfiguration = true;
                }
            }
        }
        // Reached for a shared agent only when it has no usable configured dataset at all. The
        // INVALID case has already thrown and the valid cases have returned.
        if (isSharedAgent) {
            throw new CobuildToolValidationException(
                    """
                    The shared agent %s has no usable interaction logging configuration. Cobuild cannot configure \
                    a shared agent; configure logging in project %s, then share the logging dataset with project %s."""
                    .formatted(agentRef, agentLoc.getProjectKey(), context.projectKey())
            );
        }
        // A requested name is validated and may be qualified with another project. Otherwise a
        // name is generated in the current project from the agent name.
        String loggingDatasetName = resolveDatasetName(context.projectKey(), request.loggingDatasetName(), savedModel.name);
        // Reuse applies only to a caller-supplied name. A generated name always leads to creation.
        // isExistingLoggingDataset throws when the named dataset exists but is unusable, so such a
        // name stops the call instead of falling through to creation.
        if (request.loggingDatasetName() != null && isExistingLoggingDataset(context, loggingDatasetName)) {
            // Connection and partitioning only apply to a new dataset, so they are rejected here.
            validateReuseRequest(request);
            SavedModel.LLMInteractionLoggingSettings loggingSettings = configureAgentLogging(context, savedModel, inlineVersion, loggingDatasetName);
            return new Result(
                    savedModel.id,
                    savedModel.name,
                    inlineVersion.versionId,
                    loggingDatasetName,
                    new LoggingSettings(loggingSettings),
                    AgentInteractionLoggingSetupOutcome.AGENT_CONFIGURED_WITH_EXISTING_DATASET,
                    replacedInvalidConfiguration
            );
        }
        // Reached when the named dataset does not exist. A name qualified with another project is
        // refused, because creation only happens in the current project.
        rejectForeignDatasetCreation(context.projectKey(), loggingDatasetName);

        // Resolved only on the creation path; the already-configured and reuse paths never consult
        // connections.
        String connectionName = resolveConnectionName(context.authCtx(), request.connection());
        InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioning = resolvePartitioning(request.partitioning());
        // The dataset is created before the agent is configured, so the saved selection names a
        // dataset that already exists.
        llmInteractionLoggingService.createLoggingDataset_Check_NT(context.authCtx(), context.projectKey(), loggingDatasetName, connectionName, partitioning, savedModel.id);
        SavedModel.LLMInteractionLoggingSettings loggingSettings = configureAgentLogging(context, savedModel, inlineVersion, loggingDatasetName);

        return new Result(
                savedModel.id,
                savedModel.name,
                inlineVersion.versionId,
                loggingDatasetName,
                new LoggingSettings(loggingSettings),
                AgentInteractionLoggingSetupOutcome.DATASET_CREATED_AND_AGENT_CONFIGURED,
                replacedInvalidConfiguration
        );
    }

    /**
     * Returns the project's explicit logging settings, or null when the project's mode is anything
     * else.
     */
    @Nullable
    private SavedModel.LLMInteractionLoggingSettings getProjectLoggingSettings(String projectKey) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            SavedModel.LLMInteractionLoggingSelection projectLoggingSelection = projectsDAO.getMandatoryUnsafe(projectKey).settings.agentInteractionLoggingSelection;
            if (projectLoggingSelection.mode != SavedModel.LLMInteractionLoggingSelection.LoggingMode.EXPLICIT) {
                return null;
            }
            return projectLoggingSelection.getExplicitSettings();
        }
    }

    /**
     * Replaces the version's selection with a new explicit one built from the dataset name alone.
     * Any earlier explicit settings of that version, such as flush values, content mode or
     * writeAsUser, are not carried over. The returned object is what Result reports.
     */
    private SavedModel.LLMInteractionLoggingSettings configureAgentLogging(
            ToolExecutionContext context,
            SavedModel savedModel,
            SavedModel.SavedModelInlineVersion inlineVersion,
            String loggingDatasetName
    ) throws Exception {
        // The write transaction runs as the calling user. Commit is reached only after save
        // returns normally.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            SavedModel.LLMInteractionLoggingSelection loggingSelection = SavedModel.LLMInteractionLoggingSelection.explicit();
            SavedModel.LLMInteractionLoggingSettings loggingSettings = new SavedModel.LLMInteractionLoggingSettings(loggingDatasetName);
            loggingSelection.setExplicitSettings(loggingSettings);
            // This mutates the loaded version object in memory; the save below persists it with
            // the agent.
            inlineVersion.getAgentSettings(savedModel.savedModelType).interactionLoggingSelection = loggingSelection;
            // Saves only the selected version of the in-memory agent, identified by versionId.
            savedModelsAgentsService.save(context.authCtx(), savedModel, inlineVersion.versionId);
            transaction.commit("configured interaction logging for agent %s version %s".formatted(
                    savedModel.id,
                    inlineVersion.versionId
            ));
            return loggingSettings;
        }
    }

    /**
     * With a requested name, any resolution or name-check failure becomes one generic
     * invalid-reference error, and the detailed message is dropped. The result is the bare name
     * for the current project and the full name for another project. Without a request, agent "My
     * Agent!" yields "my_agent_interaction_logs", which is then passed through transmogrifyName
     * inside a read transaction.
     */
    private String resolveDatasetName(String projectKey, @Nullable String requestedDatasetName, String agentName) throws Exception {
        if (requestedDatasetName != null) {
            DatasetLocUtils.DatasetLoc datasetLoc;
            try {
                datasetLoc = DatasetLocUtils.resolveSmart(projectKey, requestedDatasetName);
                validateLoggingDatasetName(datasetLoc.getName());
            } catch (Exception e) {
                throw new CobuildToolValidationException("Invalid interaction logging dataset reference %s.".formatted(requestedDatasetName));
            }
            // Keeping other-project names qualified lets rejectForeignDatasetCreation and
            // isExistingLoggingDataset see the target project later.
            return datasetLoc.getProjectKey().equals(projectKey) ? datasetLoc.getName() : datasetLoc.getFullName();
        }
        try (var ignored = transactionService.beginRead()) {
            return datasetSaveService.transmogrifyName(projectKey, "%s_interaction_logs".formatted(normalizeObjectName(agentName)));
        }
    }

    /**
     * Resolves the name against the current project and throws if it lands in any other project.
     */
    private static void rejectForeignDatasetCreation(String projectKey, String datasetName) throws CobuildToolValidationException {
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
        if (!projectKey.equals(datasetLoc.getProjectKey())) {
            throw new CobuildToolValidationException(
                    "Creating an interaction logging dataset in another project is not currently supported. " +
                            "Use a dataset in project %s.".formatted(projectKey)
            );
        }
    }

    /**
     * A named connection must exist and be compatible. Without a name, the compatible connection
     * whose name sorts first wins. For example, with "pg_main" and "fs_managed" the result is
     * "fs_managed". Sorting uses plain String order, so uppercase names sort before lowercase
     * ones. The call fails if none qualify.
     */
    private String resolveConnectionName(AuthCtx authCtx, @Nullable String requestedConnectionName) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            if (requestedConnectionName != null) {
                DSSConnection connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, requestedConnectionName);
                if (!isCompatibleLoggingConnection(connection, authCtx)) {
                    throw new CobuildToolValidationException(
                            "Connection %s cannot be used for an interaction logging dataset.".formatted(requestedConnectionName)
                    );
                }
                return connection.name;
            }
            return connectionsDAO.listUnsafe().values().stream()
                    .filter(connection -> isCompatibleLoggingConnection(connection, authCtx))
                    .map((conn) -> conn.name)
                    .sorted()
                    .findFirst()
                    .orElseThrow(() -> new CobuildToolValidationException(
                            "No compatible managed dataset connection is available for interaction logging."
                    ));
        }
    }

    /**
     * Rewraps the name check's failure as a validation error that keeps its message.
     */
    private static void validateLoggingDatasetName(String datasetName) throws CobuildToolValidationException {
        try {
            DatasetUtils.checkName(datasetName);
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    /**
     * Returns false only when the dataset is absent. A present dataset is checked with the
     * caller's impersonation user as the writer and either passes every rule or throws, so true
     * means it can be reused.
     */
    private boolean isExistingLoggingDataset(ToolExecutionContext context, String datasetName) throws Exception {
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), datasetName);
        try (var ignored = transactionService.beginRead()) {
            if (datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getName()) == null) {
                return false;
            }
            // Called with the name as resolved, which may be qualified, and the current project
            // key.
            LLMInteractionLoggingService.LLMInteractionLoggingDatasetCheckResult datasetCheck = llmInteractionLoggingService.checkDataset_T(
                    context.authCtx(),
                    context.projectKey(),
                    datasetName,
                    context.authCtx().getDSSUserForImpersonation()
            );
            validateExistingLoggingDataset(datasetName, datasetCheck);
            return true;
        }
    }

    /**
     * Grades a stored configuration. Existence, schema and partitioning must be TRUE, writeAsUser
     * must be non-blank, and write access must not be FALSE, or the result is INVALID. Write
     * access TRUE gives VALID and null gives WRITE_ACCESS_UNVERIFIABLE.
     */
    private LoggingConfigurationValidity checkLoggingConfigurationValidity(
            ToolExecutionContext context,
            String agentProjectKey,
            String datasetName,
            @Nullable String writeAsUser
    ) throws Exception {
        try (var ignored = transactionService.beginRead()) {
            LLMInteractionLoggingService.LLMInteractionLoggingDatasetCheckResult datasetCheck = llmInteractionLoggingService.checkDataset_T(
                    context.authCtx(),
                    agentProjectKey,
                    datasetName,
                    writeAsUser
            );
            // The check fields are nullable Booleans. Null counts as failure for the first three
            // but not for writeAsUserCanWrite.
            if (!Boolean.TRUE.equals(datasetCheck.datasetExists)
                    || !Boolean.TRUE.equals(datasetCheck.schemaMatch)
                    || !Boolean.TRUE.equals(datasetCheck.partitioningMatch)
                    || StringUtils.isBlank(writeAsUser)
                    || Boolean.FALSE.equals(datasetCheck.writeAsUserCanWrite)) {
                return LoggingConfigurationValidity.INVALID;
            }
            if (Boolean.TRUE.equals(datasetCheck.writeAsUserCanWrite)) {
                return LoggingConfigurationValidity.VALID;
            }
            return LoggingConfigurationValidity.WRITE_ACCESS_UNVERIFIABLE;
        }
    }

    /**
     * Both checks run in one read transaction against the current project and throw on failure.
     */
    private void ensureDatasetIsAvailableInProject(ToolExecutionContext context, String datasetRef) throws Exception {
        AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), datasetRef);
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfLocNotAvailableInProject(ITaggingService.TaggableType.DATASET, datasetLoc, context.projectKey());
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), datasetLoc, context.projectKey());
        }
    }

    /**
     * Stricter than checkLoggingConfigurationValidity: a null write-access result also throws
     * here, with its own message. Checks run in order, so the first failing field decides the
     * message.
     */
    private static void validateExistingLoggingDataset(
            String datasetName,
            LLMInteractionLoggingService.LLMInteractionLoggingDatasetCheckResult datasetCheck
    ) throws CobuildToolValidationException {
        if (!Boolean.TRUE.equals(datasetCheck.datasetExists)) {
            throw new CobuildToolValidationException("Dataset %s does not exist or cannot be accessed.".formatted(datasetName));
        }
        if (!Boolean.TRUE.equals(datasetCheck.schemaMatch)) {
            throw new CobuildToolValidationException(
                    "Dataset %s does not have a compatible interaction logging schema.".formatted(datasetName)
            );
        }
        if (!Boolean.TRUE.equals(datasetCheck.partitioningMatch)) {
            throw new CobuildToolValidationException(
                    "Dataset %s does not have compatible interaction logging partitioning.".formatted(datasetName)
            );
        }
        if (!Boolean.TRUE.equals(datasetCheck.writeAsUserCanWrite)) {
            if (Boolean.FALSE.equals(datasetCheck.writeAsUserCanWrite)) {
                throw new CobuildToolValidationException(
                        "Interaction logs cannot be written to dataset %s by the current user.".formatted(datasetName)
                );
            }
            throw new CobuildToolValidationException(
                    "Cobuild cannot verify whether interaction logs can be written to dataset %s by the current user.".formatted(datasetName)
            );
        }
    }

    /**
     * Passes only when both creation-only options are absent.
     */
    private static void validateReuseRequest(Request request) throws CobuildToolValidationException {
        if (request.connection() == null && request.partitioning() == null) {
            return;
        }
        throw new CobuildToolValidationException(
                "connection and partitioning must be omitted when reusing an existing interaction logging dataset."
        );
    }

    /**
     * Passes only when all three setup options are absent, as they would otherwise be silently
     * ignored on the already-configured path.
     */
    private static void validateExistingConfigurationRequest(Request request) throws CobuildToolValidationException {
        if (request.loggingDatasetName() == null
                && request.connection() == null
                && request.partitioning() == null) {
            return;
        }
        throw new CobuildToolValidationException(
                """
                loggingDatasetName, connection, and partitioning must be omitted when the agent version already \
                has an interaction logging dataset."""
        );
    }

    /**
     * A connection qualifies only if it allows managed datasets, the caller may use it freely, and
     * it is either SQL or filesystem-like.
     */
    private static boolean isCompatibleLoggingConnection(DSSConnection connection, AuthCtx authCtx) {
        return connection.allowManagedDatasets
                && connection.isFreelyUsableBy(authCtx)
                && (connection.isProperSQL() || connection.isFSLike());
    }

    /**
     * Defaults to DAY. valueOf is case-sensitive, so "day" is rejected with the list of accepted
     * values.
     */
    private static InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption resolvePartitioning(@Nullable String requestedPartitioning) throws CobuildToolValidationException {
        if (requestedPartitioning == null) {
            return InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption.DAY;
        }
        try {
            return InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption.valueOf(requestedPartitioning);
        } catch (IllegalArgumentException e) {
            throw new CobuildToolValidationException(
                    "Unsupported partitioning %s. Use NONE, HOUR, DAY, or MONTH.".formatted(requestedPartitioning)
            );
        }
    }

    /**
     * Example "  My Agent! " becomes "my agent!", then "my_agent!", then "my_agent_", and after
     * edge underscores are stripped, "my_agent". Null or "!!!" ends up empty and falls back to
     * "agent".
     */
    private static String normalizeObjectName(String name) {
        String normalizedName = StringUtils.defaultString(name)
                .toLowerCase(Locale.ROOT)
                .trim()
                .replaceAll("\\s+", "_")
                .replaceAll("[^a-z0-9_]", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_+|_+$", "");
        return normalizedName.isEmpty() ? "agent" : normalizedName;
    }

    /**
     * An explicit version ID must exist; otherwise the active version is used, and its absence is
     * an error.
     */
    private static SavedModel.SavedModelInlineVersion getSelectedVersion(SavedModel savedModel, @Nullable String requestedVersionId)
            throws CobuildToolValidationException {
        if (requestedVersionId != null) {
            return savedModel.getVersion(requestedVersionId)
                    .orElseThrow(() -> new CobuildToolValidationException("Agent version %s does not exist.".formatted(requestedVersionId)));
        }

        SavedModel.SavedModelInlineVersion activeVersion = savedModel.getActiveSaveModelInlineVersion();
        if (activeVersion == null) {
            throw new CobuildToolValidationException("Agent %s has no active version.".formatted(savedModel.id));
        }
        return activeVersion;
    }

    /**
     * The start message links the agentId as typed, while the link target uses the full name
     * resolved against the current project.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        String agentRef = AnyLoc.resolveSmart(context.projectKey(), request.agentId()).getFullName();
        String agentLinkMarkdown = CobuildMarkdown.markdownLink(request.agentId(), "SAVED_MODEL:%s".formatted(agentRef));
        // The first argument is the start message. The lambda builds the completion message from
        // the Result once execute has returned.
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.ENSURE_AGENT_INTERACTION_LOGGING.STARTED",
                        "**Setting up** interaction logging for agent %s".formatted(agentLinkMarkdown),
                        "agentLinkMarkdown",
                        agentLinkMarkdown
                ),
                result -> {
                    // Result references may be relative to the current project, so each is
                    // resolved to a full name for the link target. The link text keeps the agent's
                    // display name and the dataset reference as returned.
                    String configuredAgentRef = AnyLoc.resolveSmart(context.projectKey(), result.agentId()).getFullName();
                    String loggingDatasetRef = DatasetLocUtils.resolveSmart(context.projectKey(), result.loggingDatasetRef()).getFullName();
                    String configuredAgentLinkMarkdown = CobuildMarkdown.markdownLink(result.agentName(), "SAVED_MODEL:%s".formatted(configuredAgentRef));
                    String loggingDatasetLinkMarkdown = CobuildMarkdown.markdownLink(result.loggingDatasetRef(), "DATASET:%s".formatted(loggingDatasetRef));
                    // The switch covers every outcome, so adding an outcome requires a new message
                    // case here.
                    return switch (result.outcome()) {
                        case AGENT_ALREADY_CONFIGURED -> translate(
                                context,
                                "COBUILD.ACTIVITY.ENSURE_AGENT_INTERACTION_LOGGING.ALREADY_CONFIGURED",
                                """
                                Interaction logging is already configured for agent %s using dataset %s"""
                                        .formatted(configuredAgentLinkMarkdown, loggingDatasetLinkMarkdown),
                                "agentLinkMarkdown", configuredAgentLinkMarkdown,
                                "datasetLinkMarkdown", loggingDatasetLinkMarkdown
                        );
                        case AGENT_CONFIGURED_WITH_EXISTING_DATASET -> translate(
                                context,
                                "COBUILD.ACTIVITY.ENSURE_AGENT_INTERACTION_LOGGING.CONFIGURED_WITH_EXISTING_DATASET",
                                """
                                **Configured** interaction logging for agent %s using dataset %s"""
                                        .formatted(configuredAgentLinkMarkdown, loggingDatasetLinkMarkdown),
                                "agentLinkMarkdown", configuredAgentLinkMarkdown,
                                "datasetLinkMarkdown", loggingDatasetLinkMarkdown
                        );
                        case DATASET_CREATED_AND_AGENT_CONFIGURED -> translate(
                                context,
                                "COBUILD.ACTIVITY.ENSURE_AGENT_INTERACTION_LOGGING.DATASET_CREATED_AND_CONFIGURED",
                                "**Created** interaction logging dataset %s and configured agent %s"
                                        .formatted(loggingDatasetLinkMarkdown, configuredAgentLinkMarkdown),
                                "datasetLinkMarkdown", loggingDatasetLinkMarkdown,
                                "agentLinkMarkdown", configuredAgentLinkMarkdown
                        );
                    };
                }
        );
    }

    /**
     * Reports nothing for the non-mutating outcome. The mutating outcomes only occur for
     * current-project agents, so the saved model reference uses the current project key.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return switch (result.outcome()) {
            case AGENT_ALREADY_CONFIGURED -> List.of();
            case AGENT_CONFIGURED_WITH_EXISTING_DATASET -> List.of(
                    CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
                            context.projectKey(),
                            ITaggingService.TaggableType.SAVED_MODEL,
                            result.agentId()
                    ))
            );
            case DATASET_CREATED_AND_AGENT_CONFIGURED -> {
                // The dataset's project and bare name come from the returned reference rather than
                // being assumed to match the current project.
                var datasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), result.loggingDatasetRef());
                yield List.of(
                        CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(
                                datasetLoc.getProjectKey(),
                                ITaggingService.TaggableType.DATASET,
                                datasetLoc.getName()
                        )),
                        CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
                                context.projectKey(),
                                ITaggingService.TaggableType.SAVED_MODEL,
                                result.agentId()
                        ))
                );
            }
        };
    }

    /**
     * Static tool metadata: name, description, request type, permissions and the handler factory.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() {
            return TOOL_NAME;
        }

        // Text describing the tool's behavior; it should stay in line with the branches of
        // execute.
        @Override public String description() {
            return """
                    Ensures that an agent version has a valid interaction-logging dataset.
                    Returns without mutation when its existing explicit or inherited configuration is \
                    valid; otherwise creates or reuses a compatible dataset and sets up a valid configuration.
                    For an agent shared from another project, it only returns an existing valid configuration \
                    whose dataset is shared to the current project; it never changes that agent or creates a dataset.
                    """;
        }

        @Override public Class<Request> requestClass() {
            return Request.class;
        }

        @Override public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        // WRITE_CONF is required for every call, including the already-configured and shared-agent
        // paths, which make no changes.
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Nullable
        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // Uses the same permission group whatever the request contains.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        // Returns a new handler instance on each call.
        @Override public CobuildTool<Request, Result> buildHandler() {
            return new CobuildEnsureAgentInteractionLoggingTool();
        }
    };

    /**
     * Agent and dataset references are passed through dkuHashCode rather than sent as is. updated
     * is true for both mutating outcomes, created only when a dataset was made.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        params.addProperty("smh", CobuildToolUtils.dkuHashCode(result.agentId()));
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(result.loggingDatasetRef()));
        params.addProperty("updated", result.outcome() != AgentInteractionLoggingSetupOutcome.AGENT_ALREADY_CONFIGURED);
        params.addProperty("created", result.outcome() == AgentInteractionLoggingSetupOutcome.DATASET_CREATED_AND_AGENT_CONFIGURED);
        return new CobuildWt1Event("cobuild-agent-interaction-logging-setup", params);
    }
}
