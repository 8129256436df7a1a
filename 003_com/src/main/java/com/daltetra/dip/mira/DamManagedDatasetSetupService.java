/*
 * Creates DAM managed datasets for agents of a Mira infra and records each dataset's full name on
 * its agent. A DatasetSetupConfig sets the dataset kind, name suffix, default connection, which
 * agents qualify, how a new dataset is configured and where the name is stored on the agent.
 * getSetupInfo and getSuggestedDatasetNames only read, and produce defaults and candidate names
 * for a UI. setupDatasets validates the whole batch, prepares a configurator per agent in a read
 * transaction, then creates, configures and saves every dataset and agent in one write
 * transaction. Log lines are written only after that transaction commits.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.history.AgentHistoryAppendService.Batch;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond injected collaborators; each public call opens its own
 * transactions.
 */
@Service
public class DamManagedDatasetSetupService {
    /**
     * Caps the agent count per bulk call: both the names suggested at once and the datasets
     * created in one write transaction.
     */
    public static final int MAX_BULK_SETUP_REQUEST_COUNT = 25;

    /**
     * The default option reported by getSetupInfo; it is also one of the supported options below.
     */
    public static final PartitioningTimeDimensionOption DEFAULT_PARTITIONING_TIME_DIMENSION = 
            PartitioningTimeDimensionOption.DAY;
    /**
     * The only partitioning options setupDatasets accepts, so any other enum value is rejected
     * there. DatasetSetupInfo hands callers this same list instance.
     */
    public static final List<PartitioningTimeDimensionOption> SUPPORTED_PARTITIONING_TIME_DIMENSIONS = Arrays.asList(
            PartitioningTimeDimensionOption.DAY,
            PartitioningTimeDimensionOption.MONTH,
            PartitioningTimeDimensionOption.NONE);

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private MiraSettingsService miraSettingsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ManagedDatasetsCreationService managedDatasetsCreationService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    @Autowired
    private AgentHistoryAppendService agentHistoryAppendService;

    /**
     * Called once per agent during the read phase of setupDatasets, before anything is written. A
     * throw here fails the whole batch with no dataset created.
     */
    @FunctionalInterface
    public interface DatasetConfiguratorFactory {
        @NonNull
        DatasetConfigurator prepare(@NonNull AuthCtx authCtx,
                @NonNull AbstractMiraInfra infra,
                @NonNull KnownAgent agent) throws Exception;
    }

    /**
     * Runs on each freshly created dataset inside the write transaction, before the dataset is
     * saved. A throw skips the commit for the whole batch.
     */
    @FunctionalInterface
    public interface DatasetConfigurator {
        void configure(@NonNull AuthCtx authCtx,
                @NonNull Dataset dataset,
                @NonNull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception;
    }

    /**
     * Describes one dataset kind. datasetKind appears in error, commit and log messages, and
     * datasetNameSuffix is appended to suggested names. connectionNameProvider reads the default
     * connection from the Mira settings.
     */
    public static class DatasetSetupConfig {
        private final String datasetKind;
        private final String datasetNameSuffix;
        private final Function<MiraSettings, String> connectionNameProvider;
        /**
         * When null, checkSupported accepts every agent.
         */
        private final @Nullable BiPredicate<AbstractMiraInfra, KnownAgent> capabilityPredicate;
        private final DatasetConfiguratorFactory configuratorFactory;
        /**
         * Receives the agent and the project-qualified full name of its new dataset, and must
         * write that name onto the agent before the agent is saved.
         */
        private final BiConsumer<KnownAgent, String> agentDatasetSetter;

        public DatasetSetupConfig(@NonNull String datasetKind,
                @NonNull String datasetNameSuffix,
                @NonNull Function<MiraSettings, String> connectionNameProvider,
                @Nullable BiPredicate<AbstractMiraInfra, KnownAgent> capabilityPredicate,
                @NonNull DatasetConfiguratorFactory configuratorFactory,
                @NonNull BiConsumer<KnownAgent, String> agentDatasetSetter) {
            this.datasetKind = datasetKind;
            this.datasetNameSuffix = datasetNameSuffix;
            this.connectionNameProvider = connectionNameProvider;
            this.capabilityPredicate = capabilityPredicate;
            this.configuratorFactory = configuratorFactory;
            this.agentDatasetSetter = agentDatasetSetter;
        }
    }

    /**
     * Result of getSetupInfo. connectionName stays empty when the provider gives null or blank,
     * and suggestedDatasetName stays null unless a project key was passed.
     */
    public static class DatasetSetupInfo {
        public @NonNull String connectionName = "";
        public @Nullable String defaultProjectKey;
        public @Nullable String suggestedDatasetName;
        public @NonNull PartitioningTimeDimensionOption defaultPartitioningTimeDimension =
                DamManagedDatasetSetupService.DEFAULT_PARTITIONING_TIME_DIMENSION;
        public @NonNull List<PartitioningTimeDimensionOption> supportedPartitioningTimeDimensions =
                DamManagedDatasetSetupService.SUPPORTED_PARTITIONING_TIME_DIMENSIONS;
    }

    /**
     * One agent and the dataset name it should get; the project comes from the enclosing call.
     */
    public static class DatasetSetupRequest {
        public final @NonNull String agentId;
        public final @NonNull String datasetName;

        public DatasetSetupRequest(@NonNull String agentId, @NonNull String datasetName) {
            this.agentId = agentId;
            this.datasetName = datasetName;
        }
    }

    /**
     * Checks that the agent qualifies for this kind before reading settings, so an unsupported
     * agent yields an error rather than defaults. The project privilege check and the name
     * suggestion happen only when a project key is given.
     */
    public @NonNull DatasetSetupInfo getSetupInfo(@NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull String agentId,
            @Nullable String projectKey,
            @NonNull DatasetSetupConfig config) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
                
        DatasetSetupInfo info = new DatasetSetupInfo();
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            checkSupported(config, infra, agent, infraName, agentId);

            MiraSettings settings = miraSettingsService.getSettings();
            // trimToEmpty keeps the non-null contract: a null or whitespace-only provider result
            // becomes "".
            info.connectionName = StringUtils.trimToEmpty(config.connectionNameProvider.apply(settings));
            info.defaultPartitioningTimeDimension = DEFAULT_PARTITIONING_TIME_DIMENSION;
            info.supportedPartitioningTimeDimensions = SUPPORTED_PARTITIONING_TIME_DIMENSIONS;
            info.defaultProjectKey = infra.defaultProjectKey;

            if (StringUtils.isNotBlank(projectKey)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
                // A blank display name falls back to the agent id, so the base name always has an
                // agent part.
                String agentSuffix = StringUtils.defaultIfBlank(agent.displayName, agent.id);
                info.suggestedDatasetName = datasetSaveService.transmogrifyName(projectKey,
                        MiraUtils.buildDatasetBaseName(infra.name, agentSuffix, config.datasetNameSuffix));
            }
        }
        return info;
    }

    /**
     * Returns one name per agent, in the order of agentIds. Names are picked so no two agents of
     * the batch share one. All argument checks run before any transaction is opened.
     */
    public @NonNull List<String> getSuggestedDatasetNames(@NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull List<String> agentIds,
            @NonNull String projectKey,
            @NonNull DatasetSetupConfig config) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is required");
        Preconditions.checkArgument(!agentIds.isEmpty(), "At least one agent is required");
        Preconditions.checkArgument(agentIds.size() <= MAX_BULK_SETUP_REQUEST_COUNT,
                "At most %s dataset names can be generated at once", MAX_BULK_SETUP_REQUEST_COUNT);

        // Used only to detect repeats: add returns false for an id seen before, which fails the
        // check.
        Set<String> uniqueAgentIds = new LinkedHashSet<>();
        for (String agentId : agentIds) {
            Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
            Preconditions.checkArgument(uniqueAgentIds.add(agentId), "Agent %s was selected more than once", agentId);
        }

        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege check comes first, so a caller without WRITE_CONF learns nothing about
            // the infra or its agents.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            List<KnownAgent> agents = new ArrayList<>();
            List<String> preferredNames = new ArrayList<>();
            Map<String, Integer> preferredNameCounts = new HashMap<>();

            for (String agentId : agentIds) {
                KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
                checkSupported(config, infra, agent, infraName, agentId);
                agents.add(agent);

                String agentSuffix = StringUtils.defaultIfBlank(agent.displayName, agent.id);
                String preferredName = datasetSaveService.transmogrifyName(projectKey,
                        MiraUtils.buildDatasetBaseName(infra.name, agentSuffix, config.datasetNameSuffix));
                preferredNames.add(preferredName);
                // Counts how many agents of this batch map to each preferred name, as input to the
                // collision rule below.
                preferredNameCounts.put(preferredName, preferredNameCounts.getOrDefault(preferredName, 0) + 1);
            }

            // Names used by a single agent are kept; colliding ones fall back to agent-id based names
            Set<String> reservedNames = new LinkedHashSet<>();
            // Every name that only one agent wants is reserved before any fallback is chosen. A
            // fallback name therefore cannot take a name a later agent keeps.
            for (String preferredName : preferredNames) {
                if (preferredNameCounts.get(preferredName) == 1) {
                    reservedNames.add(preferredName);
                }
            }

            List<String> suggestedNames = new ArrayList<>();
            for (int index = 0; index < agents.size(); index++) {
                String preferredName = preferredNames.get(index);
                // Example: agents x and y both have display name "Bot", so their preferred name
                // has count 2. Neither keeps it, and each falls back to a name built from its id
                // ("x" or "y").
                if (preferredNameCounts.get(preferredName) == 1) {
                    suggestedNames.add(preferredName);
                    continue;
                }

                KnownAgent agent = agents.get(index);
                String agentIdBasedName = MiraUtils.buildDatasetBaseName(infra.name, agent.id, config.datasetNameSuffix);
                // If the id-based name is already reserved, reserveSuggestedDatasetName tries
                // numbered variants until it finds one free within this batch.
                suggestedNames.add(reserveSuggestedDatasetName(projectKey, agentIdBasedName, reservedNames));
            }
            return suggestedNames;
        }
    }

    /**
     * Single-agent form with the default history options. It wraps one request and returns the
     * only updated agent.
     */
    public @NonNull KnownAgent setupDataset(@NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String projectKey,
            @NonNull String datasetName,
            @NonNull String connectionName,
            @NonNull PartitioningTimeDimensionOption partitioningTimeDimension,
            @NonNull DatasetSetupConfig config) throws Exception {
        return setupDatasets(authCtx, infraName, projectKey, connectionName, partitioningTimeDimension,
                Arrays.asList(new DatasetSetupRequest(agentId, datasetName)), config).get(0);
    }

    /**
     * Single-agent form that lets the caller choose managed marking and the history trigger, login
     * and operation id.
     */
    public @NonNull KnownAgent setupDataset(@NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull String agentId,
            @NonNull String projectKey,
            @NonNull String datasetName,
            @NonNull String connectionName,
            @NonNull PartitioningTimeDimensionOption partitioningTimeDimension,
            @NonNull DatasetSetupConfig config,
            boolean markManagedAfterSetup,
            @NonNull AgentHistoryTrigger historyTrigger,
            @Nullable String historyUpdaterLogin,
            @Nullable String historyOperationId) throws Exception {
        return setupDatasets(authCtx, infraName, projectKey, connectionName, partitioningTimeDimension,
                Arrays.asList(new DatasetSetupRequest(agentId, datasetName)), config,
                markManagedAfterSetup, historyTrigger, historyUpdaterLogin, historyOperationId).get(0);
    }

    /**
     * Bulk form with defaults: agents are marked managed, history uses EXPLICIT_REQUEST, and the
     * caller's identifier is recorded as the updater with no operation id.
     */
    public @NonNull List<KnownAgent> setupDatasets(@NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull String projectKey,
            @NonNull String connectionName,
            @NonNull PartitioningTimeDimensionOption partitioningTimeDimension,
            @NonNull List<DatasetSetupRequest> requests,
            @NonNull DatasetSetupConfig config) throws Exception {
        return setupDatasets(authCtx, infraName, projectKey, connectionName, partitioningTimeDimension,
                requests, config,
                true,
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx.getIdentifier(),
                null);
    }

    /**
     * Works in two phases. A read transaction validates access, connection and agents and prepares
     * configurators. A write transaction then creates and saves everything and commits once for
     * the whole batch.
     */
    public @NonNull List<KnownAgent> setupDatasets(@NonNull AuthCtx authCtx,
            @NonNull String infraName,
            @NonNull String projectKey,
            @NonNull String connectionName,
            @NonNull PartitioningTimeDimensionOption partitioningTimeDimension,
            @NonNull List<DatasetSetupRequest> requests,
            @NonNull DatasetSetupConfig config,
            boolean markManagedAfterSetup,
            @NonNull AgentHistoryTrigger historyTrigger,
            @Nullable String historyUpdaterLogin,
            @Nullable String historyOperationId) throws Exception {
        // All argument checks run before any transaction, so a malformed batch fails without
        // touching storage.
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "Connection name is required");
        Preconditions.checkArgument(SUPPORTED_PARTITIONING_TIME_DIMENSIONS.contains(partitioningTimeDimension),
                "Unsupported DAM %s partitioning option: %s", config.datasetKind, partitioningTimeDimension);
        Preconditions.checkArgument(!requests.isEmpty(), "At least one dataset setup request is required");
        Preconditions.checkArgument(requests.size() <= MAX_BULK_SETUP_REQUEST_COUNT,
                "At most %s datasets can be set up in one transaction", MAX_BULK_SETUP_REQUEST_COUNT);

        // Duplicates are rejected by agent id and by project-qualified dataset name. Two requests
        // both naming "logs" in project P map to "P.logs", so the second one fails.
        Set<String> uniqueAgentIds = new LinkedHashSet<>();
        Set<String> uniqueDatasetIds = new LinkedHashSet<>();
        for (DatasetSetupRequest request : requests) {
            // Catches null elements in the list before their fields are read.
            Preconditions.checkArgument(request != null, "Dataset setup request is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(request.agentId), "Agent id is required");
            Preconditions.checkArgument(StringUtils.isNotBlank(request.datasetName), "Dataset name is required");
            Preconditions.checkArgument(uniqueAgentIds.add(request.agentId), "Agent %s was selected more than once",
                    request.agentId);
            Preconditions.checkArgument(uniqueDatasetIds.add(projectKey + "." + request.datasetName),
                    "Dataset %s.%s would be created more than once", projectKey, request.datasetName);
        }

        List<PreparedDatasetSetup> preparedSetups = new ArrayList<>();
        try (Transaction ignored = transactionService.beginRead()) {
            // Needs WRITE_CONF on the target project before the infra, connection or agents are
            // loaded.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            DSSConnection connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connectionName);
            // Accepts only connections that report proper SQL or filesystem-like storage; any
            // other type fails the batch here.
            if (!connection.isProperSQL() && !connection.isFSLike()) {
                throw ErrorContext.iaef("Connection '%s' is not supported for DAM %s datasets (must be SQL or Filesystem-like).",
                        connectionName, config.datasetKind);
            }

            for (DatasetSetupRequest request : requests) {
                KnownAgent agent = agentsDAO.getMandatory(infraName, request.agentId);
                checkSupported(config, infra, agent, infraName, request.agentId);

                // Configurators are built in the read phase and kept until the write phase. A
                // factory failure therefore leaves nothing created.
                DatasetConfigurator datasetConfigurator = config.configuratorFactory.prepare(authCtx, infra, agent);
                preparedSetups.add(new PreparedDatasetSetup(agent, new DatasetLoc(projectKey, request.datasetName),
                        datasetConfigurator));
            }
        }

        // One settings object is shared by every dataset in the batch, and every created dataset
        // is marked as built.
        ManagedDatasetCreationSettings creationSettings = new ManagedDatasetCreationSettings();
        creationSettings.connectionId = connectionName;
        creationSettings.markCreatedAsBuilt = true;

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The infra and each agent are re-read and checkSupported runs again inside the write
            // transaction. The write then acts on current state, and the read-phase agent only
            // supplies the id.
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            // One history batch is created up front, and each agent's before and after pair is
            // added to it in the loop.
            Batch historyBatch = agentHistoryAppendService.newBatchAfterCommit(historyTrigger, historyUpdaterLogin,
                    historyOperationId);

            for (PreparedDatasetSetup setup : preparedSetups) {
                KnownAgent agent = agentsDAO.getMandatory(infraName, setup.agent.id);
                checkSupported(config, infra, agent, infraName, agent.id);
                // Deep copy taken before any change; it is the "before" state for managed marking
                // and history.
                KnownAgent previousAgent = JSON.deepCopy(agent);

                SerializedDataset serializedDataset = managedDatasetsCreationService.create(authCtx,
                        projectKey, setup.datasetLoc.getName(), creationSettings);

                // The created dataset is turned into a Dataset so the configurator can change it;
                // it is then serialized and saved again under the same location.
                Dataset dataset = Dataset.fromSerialized(serializedDataset);
                setup.datasetConfigurator.configure(authCtx, dataset, partitioningTimeDimension);
                datasetSaveService.save(setup.datasetLoc, dataset.serialize(), authCtx);

                // Setters receive the full name built from the project key and dataset name.
                config.agentDatasetSetter.accept(agent, setup.datasetLoc.getFullName());
                if (markManagedAfterSetup) {
                    // Compares the snapshot with the now-updated agent when deciding on managed
                    // marking.
                    MiraAgentsService.markManagedAfterMonitoringConfiguration(previousAgent, agent);
                }
                agentsDAO.save(agent);
                // Kept so the log lines and the return value use the agent as saved.
                setup.updatedAgent = agent;
                historyBatch.add(previousAgent, agent);
            }

            // Reached only if every setup succeeded. A throw anywhere in the loop leaves the try
            // block without committing.
            t.commit("Setup DAM " + config.datasetKind + " datasets on " + infraName);
        }

        // Logged only after the commit, so no line reports a setup that was not committed.
        for (PreparedDatasetSetup setup : preparedSetups) {
            logger.infoV("Created and configured DAM %s dataset %s for %s/%s (partitioning=%s)",
                    config.datasetKind, setup.datasetLoc.getFullName(), infraName, setup.getUpdatedAgent().id,
                    partitioningTimeDimension);
        }

        // Returned in request order, one agent per request.
        List<KnownAgent> updatedAgents = new ArrayList<>();
        for (PreparedDatasetSetup setup : preparedSetups) {
            updatedAgents.add(setup.getUpdatedAgent());
        }
        return updatedAgents;
    }

    /**
     * A null predicate lets every agent through. On failure the kind is capitalized in the
     * message, so kind "logs" gives "Logs setup is not supported for agent a1 on infra i1".
     */
    private static void checkSupported(@NonNull DatasetSetupConfig config,
            @NonNull AbstractMiraInfra infra,
            @NonNull KnownAgent agent,
            @NonNull String infraName,
            @NonNull String agentId) {
        if (config.capabilityPredicate != null && !config.capabilityPredicate.test(infra, agent)) {
            throw ErrorContext.iaef("%s setup is not supported for agent %s on infra %s",
                    StringUtils.capitalize(config.datasetKind), agentId, infraName);
        }
    }

    /**
     * Adds the chosen name to reservedNames, so the caller's set grows and later calls avoid it.
     * Example: if the transmogrified B is taken, it tries B_2, then B_3, stopping at the first
     * name not yet in the set.
     */
    private @NonNull String reserveSuggestedDatasetName(@NonNull String projectKey,
            @NonNull String baseName,
            @NonNull Set<String> reservedNames) throws IOException {
        String candidate = datasetSaveService.transmogrifyName(projectKey, baseName);
        // Numbering starts at 2, with the unnumbered name treated as the first.
        int suffix = 2;
        while (!reservedNames.add(candidate)) {
            candidate = datasetSaveService.transmogrifyName(projectKey, baseName + "_" + suffix);
            suffix++;
        }
        return candidate;
    }

    /**
     * Carries one agent through the two phases: the read-phase agent, its target location and its
     * configurator, plus the agent saved in the write phase.
     */
    private static class PreparedDatasetSetup {
        private final @NonNull KnownAgent agent;
        private final @NonNull DatasetLoc datasetLoc;
        private final @NonNull DatasetConfigurator datasetConfigurator;
        /**
         * Null until the write loop saves this agent.
         */
        private @Nullable KnownAgent updatedAgent;

        private PreparedDatasetSetup(@NonNull KnownAgent agent,
                @NonNull DatasetLoc datasetLoc,
                @NonNull DatasetConfigurator datasetConfigurator) {
            this.agent = agent;
            this.datasetLoc = datasetLoc;
            this.datasetConfigurator = datasetConfigurator;
        }

        /**
         * Falls back to the read-phase agent when updatedAgent was never set. After a successful
         * commit every setup has it set, so the saved agent is returned.
         */
        private @NonNull KnownAgent getUpdatedAgent() {
            return updatedAgent == null ? agent : updatedAgent;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira");
}
