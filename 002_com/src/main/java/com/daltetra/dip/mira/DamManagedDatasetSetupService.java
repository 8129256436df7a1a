/*
 * Sets up a managed dataset for a DAM agent in two steps: reporting defaults to a client, then
 * creating and linking the dataset. Each dataset kind plugs in through a DatasetSetupConfig, which
 * supplies a name suffix, a connection-name lookup, an optional capability check, a configurator
 * factory and a setter that records the dataset on the agent. getSetupInfo only reads, inside a
 * read transaction. setupDataset first validates and prepares a configurator in a read
 * transaction. It then creates, configures and saves the dataset and the updated agent in a single
 * write transaction.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DamManagedDatasetSetupService {

    /**
     * Default partitioning offered to clients and used as the initial value of
     * DatasetSetupInfo.defaultPartitioningTimeDimension.
     */
    public static final PartitioningTimeDimensionOption DEFAULT_PARTITIONING_TIME_DIMENSION = PartitioningTimeDimensionOption.DAY;
    /**
     * Allow-list checked by setupDataset; any option outside DAY, MONTH and NONE is rejected
     * there. This same fixed-size list instance is placed in every DatasetSetupInfo, so all
     * callers share it.
     */
    public static final List<PartitioningTimeDimensionOption> SUPPORTED_PARTITIONING_TIME_DIMENSIONS = Arrays.asList(
            PartitioningTimeDimensionOption.DAY,
            PartitioningTimeDimensionOption.MONTH,
            PartitioningTimeDimensionOption.NONE
    );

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

    /**
     * Builds the defaults a client needs before setup. Unknown infra or agent fail in
     * getMandatory, and unsupported combinations fail in checkSupported, before any field is
     * filled.
     */
    @Nonnull
    public DatasetSetupInfo getSetupInfo(@Nonnull AuthCtx authCtx,
                                         @Nonnull String infraName,
                                         @Nonnull String agentId,
                                         @Nullable String projectKey,
                                         @Nonnull DatasetSetupConfig config) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        final DatasetSetupInfo info = new DatasetSetupInfo();
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
            checkSupported(config, infra, agent, infraName, agentId);

            MiraSettings settings = miraSettingsService.getSettings();
            // trimToEmpty turns a null or blank provider result into "", so connectionName is
            // never null; for example "  pg " becomes "pg".
            info.connectionName = StringUtils.trimToEmpty(config.connectionNameProvider.apply(settings));
            info.defaultPartitioningTimeDimension = DEFAULT_PARTITIONING_TIME_DIMENSION;
            info.supportedPartitioningTimeDimensions = SUPPORTED_PARTITIONING_TIME_DIMENSIONS;

            info.defaultProjectKey = infra.defaultProjectKey;
            // A suggested name, and the WRITE_CONF check that guards it, only happen when a
            // project key is given; otherwise suggestedDatasetName stays null.
            if (StringUtils.isNotBlank(projectKey)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                // Falls back to the agent id when displayName is null or blank, so the base name
                // always has an agent part.
                String agentSuffix = StringUtils.defaultIfBlank(agent.displayName, agent.id);
                info.suggestedDatasetName = datasetSaveService.transmogrifyName(projectKey,
                        MiraUtils.buildDatasetBaseName(infra.name, agentSuffix, config.datasetNameSuffix));
            }

        }
        return info;
    }

    /**
     * Creates a managed dataset for the agent in the given project and connection, configures it
     * and stores its full name on the agent. Returns the updated agent.
     */
    @Nonnull
    public KnownAgent setupDataset(@Nonnull AuthCtx authCtx,
                                    @Nonnull String infraName,
                                    @Nonnull String agentId,
                                    @Nonnull String projectKey,
                                    @Nonnull String datasetName,
                                    @Nonnull String connectionName,
                                    @Nonnull PartitioningTimeDimensionOption partitioningTimeDimension,
                                    @Nonnull DatasetSetupConfig config) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(datasetName), "Dataset name is required");
        Preconditions.checkArgument(StringUtils.isNotBlank(connectionName), "Connection name is required");
        // For example, MONTH passes, while any option not in the supported list fails here before
        // any lookup or transaction.
        Preconditions.checkArgument(SUPPORTED_PARTITIONING_TIME_DIMENSIONS.contains(partitioningTimeDimension),
                "Unsupported DAM %s partitioning option: %s", config.datasetKind, partitioningTimeDimension);

        DatasetConfigurator datasetConfigurator;
        KnownAgent agent;
        // All checks and configurator preparation run in this read transaction. A missing
        // privilege, infra, agent or connection, or a failing prepare step, throws before the
        // write transaction opens, so nothing is created.
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
            agent = agentsDAO.getMandatory(infraName, agentId);
            checkSupported(config, infra, agent, infraName, agentId);
            DSSConnection connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connectionName);
            // Only connections that report themselves as proper SQL or filesystem-like are
            // accepted; any other connection type is refused with the dataset kind in the message.
            if (!(connection.isProperSQL() || connection.isFSLike())) {
                throw ErrorContext.iaef(
                        "Connection '%s' is not supported for DAM %s datasets (must be SQL or Filesystem-like).",
                        connectionName, config.datasetKind);
            }
            // The factory runs here with the resolved infra and agent. Its configurator is kept
            // for the write phase, so work done while preparing stays outside the write
            // transaction.
            datasetConfigurator = config.configuratorFactory.prepare(authCtx, infra, agent);
        }
        final DatasetLocUtils.DatasetLoc datasetLoc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);

        ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings =
                new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        creationSettings.connectionId = connectionName;
        // The new dataset is flagged as already built.
        creationSettings.markCreatedAsBuilt = true;

        // Order matters: create, configure, save the dataset, record it on the agent, save the
        // agent, then commit. If any step throws, commit is never reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SerializedDataset serializedDataset = this.managedDatasetsCreationService.create(authCtx, projectKey, datasetName,
                    creationSettings);
            // The configurator works on a Dataset object, while save takes the serialized form,
            // hence the conversion in both directions.
            Dataset dataset = Dataset.fromSerialized(serializedDataset);
            datasetConfigurator.configure(authCtx, dataset, partitioningTimeDimension);
            this.datasetSaveService.save(datasetLoc, dataset.serialize(), authCtx);
            // The agent loaded in the read transaction is changed and saved here. It receives the
            // full name built from the project key and dataset name.
            config.agentDatasetSetter.accept(agent, datasetLoc.getFullName());
            this.agentsDAO.save(agent);
            t.commit("Setup DAM " + config.datasetKind + " dataset " + infraName + "/" + agentId
                    + " -> " + datasetLoc.getFullName());
            logger.infoV("Created and configured DAM %s dataset %s for %s/%s (partitioning=%s)",
                    config.datasetKind, datasetLoc.getFullName(), infraName, agentId, partitioningTimeDimension);
        }
        return agent;
    }

    /**
     * A null capabilityPredicate means every infra and agent pair is allowed. A false result
     * throws with the kind capitalized, for example "Fetched logs setup is not supported for agent
     * …".
     */
    private static void checkSupported(@Nonnull DatasetSetupConfig config,
                                       @Nonnull AbstractMiraInfra infra,
                                       @Nonnull KnownAgent agent,
                                       @Nonnull String infraName,
                                       @Nonnull String agentId) {
        if (config.capabilityPredicate != null && !config.capabilityPredicate.test(infra, agent)) {
            throw ErrorContext.iaef("%s setup is not supported for agent %s on infra %s",
                    StringUtils.capitalize(config.datasetKind), agentId, infraName);
        }
    }

    /**
     * Result of getSetupInfo. connectionName starts as "", and the partitioning fields start from
     * the class constants.
     */
    public static class DatasetSetupInfo {
        @Nonnull public String connectionName = "";
        @Nullable public String defaultProjectKey;
        @Nullable public String suggestedDatasetName;
        @Nonnull public PartitioningTimeDimensionOption defaultPartitioningTimeDimension = DEFAULT_PARTITIONING_TIME_DIMENSION;
        @Nonnull public List<PartitioningTimeDimensionOption> supportedPartitioningTimeDimensions = SUPPORTED_PARTITIONING_TIME_DIMENSIONS;
    }

    /**
     * Per-kind settings passed into both public methods. The outer class reads the private fields
     * directly; datasetKind appears in error messages, the commit message and the log line.
     */
    public static class DatasetSetupConfig {
        private final String datasetKind;
        private final String datasetNameSuffix;
        private final Function<MiraSettings, String> connectionNameProvider;
        @Nullable private final BiPredicate<AbstractMiraInfra, KnownAgent> capabilityPredicate;
        private final DatasetConfiguratorFactory configuratorFactory;
        private final BiConsumer<KnownAgent, String> agentDatasetSetter;

        public DatasetSetupConfig(@Nonnull String datasetKind,
                                  @Nonnull String datasetNameSuffix,
                                  @Nonnull Function<MiraSettings, String> connectionNameProvider,
                                  @Nullable BiPredicate<AbstractMiraInfra, KnownAgent> capabilityPredicate,
                                  @Nonnull DatasetConfiguratorFactory configuratorFactory,
                                  @Nonnull BiConsumer<KnownAgent, String> agentDatasetSetter) {
            this.datasetKind = datasetKind;
            this.datasetNameSuffix = datasetNameSuffix;
            this.connectionNameProvider = connectionNameProvider;
            this.capabilityPredicate = capabilityPredicate;
            this.configuratorFactory = configuratorFactory;
            this.agentDatasetSetter = agentDatasetSetter;
        }
    }

    /**
     * First phase of configuration, run inside the read transaction of setupDataset; may throw to
     * abort setup before anything is written.
     */
    @FunctionalInterface
    public interface DatasetConfiguratorFactory {
        @Nonnull
        DatasetConfigurator prepare(@Nonnull AuthCtx authCtx,
                                    @Nonnull AbstractMiraInfra infra,
                                    @Nonnull KnownAgent agent) throws Exception;
    }

    /**
     * Second phase, applied to the freshly created dataset inside the write transaction and before
     * it is saved, using the partitioning chosen by the caller.
     */
    @FunctionalInterface
    public interface DatasetConfigurator {
        void configure(@Nonnull AuthCtx authCtx,
                       @Nonnull Dataset dataset,
                       @Nonnull PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception;
    }

    /**
     * Records one info line per dataset set up by setupDataset.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira");
}
