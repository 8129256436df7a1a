/*
 * Runs a background LLM interaction log processor and manages the datasets that receive its rows.
 * The processor is built at startup and started or stopped to follow the generative AI setting
 * agentInteractionLoggingEnabled, both at startup and on each general-settings change. While it
 * runs, edits to compatible saved models cause per-version logger settings to be recomputed and
 * pushed to the processor. Callers hand it rows through log, or settings alone when there is no
 * row. It also checks, creates and rebuilds managed logging datasets, using read transactions for
 * permission checks and separate write transactions for the changes.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.DatasetAccessCoordinationService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimension.Period;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService.ObjectAuthorizations;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.IExposedObjectsService;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMInteractionLoggingService {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.logging.service");

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private IExposedObjectsService exposedObjectsService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired private IPubSubService pubSubService;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired
    private DatasetAccessCoordinationService datasetAccessCoordinationService;


    /**
     * Assigned only in init, so every method that forwards to the processor depends on the
     * post-construct step having run first.
     */
    private LLMInteractionLogProcessor llmInteractionLogProcessor;

    /**
     * Kept as fields so the exact instance given to subscribe can later be passed to unsubscribe
     * for the same topic.
     */
    private final OnTaggableObjectChanged onTaggableObjectChangedListener = new OnTaggableObjectChanged();
    private final OnGeneralSettingsChanged onGeneralSettingsChangedListener = new OnGeneralSettingsChanged();

    /**
     * Builds the processor first, because updateFeatureState calls start or stop on it and would
     * fail on a null field.
     */
    @PostConstruct
    private void init() {
        llmInteractionLogProcessor = new LLMInteractionLogProcessor(datasetsDAO, savedModelsDAO,
                transactionService, authCtxCreationService, permissionsService, datasetAccessCoordinationService);
        // A failure while reading settings or starting the processor is logged and not rethrown,
        // so the bean still initializes and the settings subscription below is still made; a later
        // change to the setting can then start the processor.
        try {
            updateFeatureState(generalSettingsDAO.getUnsafeAutoTXN().generativeAISettings.agentInteractionLoggingEnabled);
        } catch (Exception e) {
            logger.error("Failed to initialize agent interaction log processor", e);
        }

        pubSubService.subscribe("general-settings-changed", onGeneralSettingsChangedListener);

        // On JVM exit the hook stops the processor and drops both subscriptions through shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    /**
     * Reacts only when the logging flag actually flips. Other general-settings edits leave the
     * processor and the object-change subscription untouched.
     */
    private class OnGeneralSettingsChanged implements DSSEventListener<GeneralSettingsChangedEvent> {
        @Override
        public void on(GeneralSettingsChangedEvent evt) {
            boolean wasEnabled = evt.previousSettings.generativeAISettings.agentInteractionLoggingEnabled;
            boolean isEnabled = evt.newSettings.generativeAISettings.agentInteractionLoggingEnabled;
            if (wasEnabled == isEnabled) return;
            updateFeatureState(isEnabled);
            // Runs only after a real toggle, once the processor state and subscription have
            // already been switched.
            flowGraphService.invalidateCache();
        }
    }

    /**
     * Subscribed to "object-change" only while logging is enabled, so saved model edits are
     * ignored when the feature is off.
     */
    private class OnTaggableObjectChanged implements DSSEventListener<TaggableObjectChangedEvent> {
        @Override
        public void on(TaggableObjectChangedEvent evt) {
            if (evt.objectType == ITaggingService.TaggableType.SAVED_MODEL
                    && evt.action == TaggableObjectChangedEvent.ActionType.SAVED_MODEL_EDIT) {
                // The saved model lookup and the refresh of all its versions run inside one read
                // transaction, which the try-with-resources closes even on early return.
                try (Transaction ignored = transactionService.beginRead()) {
                    SavedModel sm = savedModelsDAO.getOrNull(evt.projectKey, evt.objectId);
                    // Missing models, models with no type, and types that report no support for
                    // interaction logging and metrics are skipped without any refresh.
                    if (sm == null || sm.savedModelType == null
                            || !sm.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()) {
                        return; // not compatible with interaction logging
                    }
                    refresh(sm);
                } catch (Exception e) {
                    logger.errorV(e, "Failed to refresh LLM interaction log settings for saved model %s.%s",
                            evt.projectKey, evt.objectId);
                }
            }
        }
    };

    /**
     * Stops the processor and unsubscribes from both topics: updateFeatureState(false) drops
     * "object-change", and the next line drops "general-settings-changed".
     */
    private void shutdown() {
        updateFeatureState(false);
        pubSubService.unsubscribe("general-settings-changed", onGeneralSettingsChangedListener);
    }

    /**
     * Pairs processor state with the object-change subscription: true starts the processor and
     * subscribes, false stops it and unsubscribes.
     */
    private void updateFeatureState(boolean isFeatureEnabled) {
        if (isFeatureEnabled) {
            llmInteractionLogProcessor.start();
            pubSubService.subscribe("object-change", onTaggableObjectChangedListener);
        } else {
            llmInteractionLogProcessor.stop();
            pubSubService.unsubscribe("object-change", onTaggableObjectChangedListener);
        }
    }

    /**
     * Log an interaction, or refresh the logger settings when there is no object to log
     *
     * @param obj
     *             object to log
     * @param loggerSettings
     *            the settings of the agent (or LLM) linked to the log
     */
    public void log(@Nullable LLMInteractionLogRow obj, LLMInteractionLogProcessorSettings loggerSettings) {
        // A null row does not log anything. The given settings are only forwarded to the processor
        // as an update.
        if (obj != null) {
            llmInteractionLogProcessor.push(obj, loggerSettings);
        } else {
            refresh(loggerSettings);
        }
    }


    /**
     * Force a refresh of all the agent versions linked to a specific saved model
     *
     * @param sm
     *            the saved model for which the versions need to be refreshed.
     * @throws IOException
     */
    public void refresh(@NonNull SavedModel sm) throws IOException {
        // Each inline version is refreshed on its own. The per-version overload catches its own
        // exceptions, so a failing version does not stop the later ones.
        for (SavedModel.SavedModelInlineVersion currentInlineVersion : sm.inlineVersions) {
            refresh(sm, currentInlineVersion.versionId);
        }
    }

    /**
     * Force a refresh of the parameters of a specific version of a specific saved model
     *
     * @param sm
     *            saved model to be refreshed
     * @param savedModelVersion
     *            id of the version to be refreshed
     */
    public void refresh(@NonNull SavedModel sm, @NonNull String savedModelVersion) {
        // Any exception from the settings lookup or the processor update is logged with the model
        // id and version and not rethrown to the caller.
        try {
            var llmSavedModelInfo = llmInteractionLogProcessorSettingsService.getLLMSavedModelInfo(sm,
                    savedModelVersion);
            refresh(llmSavedModelInfo.settings());
        } catch (Exception e) {
            logger.errorV(e,
                    "Failed to fetch LLM interaction log settings for saved model %s, version %s",
                    sm.getId(), savedModelVersion);
        }
    }


    /**
     * Make sure logs for each agent are refreshed when the computed settings for their target dataset change.
     * @param loggerSettings the logger settings
     */
    public void refresh(LLMInteractionLogProcessorSettings loggerSettings) {
        // Every refresh overload and log with a null row end here.
        llmInteractionLogProcessor.update(loggerSettings);
    }

    /**
     * Get DSS info on a saved model version in which a LLM is used
     *
     * @param llmRef
     *            LLM reference
     * @param smLoc
     *            saved model localization
     * @return {@link LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo} object containing all necessary information for a log row outcoming
     *         from that saved model.
     */
    public LLMInteractionLogProcessorSettingsService.@Nullable LLMSavedModelInfo getLLMSavedModelInfo(LLMStructuredRef llmRef, AnyLoc smLoc) {
        // Pure delegation to the settings service. The result may be null.
        return llmInteractionLogProcessorSettingsService.getLLMSavedModelInfo(llmRef, smLoc);
    }

    /**
     * Get DSS info on an agent about to be deployed in which a LLM is used
     *
     * @param llmRef
     *            LLM reference
     * @param smLoc
     *            saved model localization
     * @return an {@link LLMInteractionLogProcessorSettingsService.AgentInfo} object containing all necessary information for a log row outcoming
     *         from that agent.
     */
    public LLMInteractionLogProcessorSettingsService.@Nullable AgentInfo getAgentLogProcessorInfo(LLMStructuredRef llmRef,
                                                                                                  AnyLoc smLoc) {
        // Pure delegation to the settings service. The result may be null.
        return llmInteractionLogProcessorSettingsService.getAgentLogProcessorInfo(llmRef, smLoc);
    }

    /**
     * Fields left null mean checkDataset_T returned before reaching that check. For example, an
     * unparseable name sets only datasetNameHasValidFormat to false, and every other field stays
     * null.
     */
    @UIModel
    public static class LLMInteractionLoggingDatasetCheckResult {
        public @Nullable Boolean datasetNameHasValidFormat;
        public @Nullable Boolean schemaMatch;
        public @Nullable List<SchemaColumn> expectedSchema;
        public @Nullable Boolean partitioningMatch;
        public @Nullable String currentTimePartitioning;
        public @Nullable Boolean datasetExists;
        public @Nullable Boolean writeAsUserCanWrite; // true if the 'Write as User' is admin or self & can write to the dataset

        /**
         * A UI-facing column holding plain name and type strings, separate from the core model
         * SchemaColumn that the service reads schemas from.
         */
        public static class SchemaColumn {
            public String name;
            public String type;

            public SchemaColumn(String name, String type) {
                this.name = name;
                this.type = type;
            }
        }
    }

    /**
     * Runs its checks in a fixed order and returns early at the first blocking one: name format,
     * access to a dataset in another project, existence, schema, partitioning, and finally the
     * write-as user's permission.
     */
    public LLMInteractionLoggingDatasetCheckResult checkDataset_T(AuthCtx authCtx,
                                                                  String currentProjectKey,
                                                                  String datasetSmartId,
                                                                  @Nullable String writeAsUser) throws IOException {
        // Precondition: the caller must already have a transaction attached to the current thread.
        TransactionContext.assertAttachedTransaction();
        var result = new LLMInteractionLoggingDatasetCheckResult();

        DatasetLoc datasetLoc;
        try {
            // Any exception while parsing the smart id is reported as an invalid name format and
            // is not thrown.
            datasetLoc = DatasetLocUtils.resolveSmart(currentProjectKey, datasetSmartId);
        } catch (Exception e) {
            result.datasetNameHasValidFormat = false;
            return result;
        }
        SerializedDataset serializedDataset;
        try {
            // The DAO may also reject the location with IllegalArgumentException, which is
            // reported as an invalid format as well.
            serializedDataset = datasetsDAO.getOrNullUnsafe(datasetLoc);
        } catch (IllegalArgumentException e) {
            result.datasetNameHasValidFormat = false;
            return result;
        }

        // For a dataset in another project, the caller must be able to read it through
        // exposed-object authorizations. Otherwise the method returns before datasetExists is set,
        // so existence is not reported.
        boolean isForeign = !Objects.equals(datasetLoc.getProjectKey(), currentProjectKey);
        if (isForeign) {
            boolean userCanReadForeignDataset;
            try {
                ObjectAuthorizations datasetAuthorizations = exposedObjectsService.getObjectAuthorizations(datasetLoc.getProjectKey(), datasetLoc.getId(), TaggableType.DATASET, authCtx);
                userCanReadForeignDataset = datasetAuthorizations.canReadObject;
            } catch (DKUSecurityException e) {
                userCanReadForeignDataset = false;
            }
            if (!userCanReadForeignDataset) {
                return result;
            }
        }
        // A missing dataset stops the check here, leaving the schema, partitioning and write
        // fields null.
        if (serializedDataset == null) {
            result.datasetExists = false;
            return result;
        }
        result.datasetExists = true;
        var dataset = Dataset.fromSerialized(serializedDataset);
        // schema check
        final var expectedDatasetSchema = getDatasetExpectedSchema(dataset);
        // Builds a second expected schema in which the interaction id column is renamed to
        // "message_id". Only the first column with that key is renamed, because the loop then
        // breaks.
        var legacyExpectedDatasetSchema = expectedDatasetSchema.getCopy();
        for (SchemaColumn column : legacyExpectedDatasetSchema.getColumns()) {
            if (LLMInteractionLogColumn.INTERACTION_ID.key.equals(column.getName())) {
                column.setName("message_id"); // legacy column name
                break;
            }
        }
        // The actual schema passes if it has no incompatibilities with either the current expected
        // schema or the legacy one.
        boolean schemaMatch = SchemaComparator.findIncompatibilities(serializedDataset.getSchema(), expectedDatasetSchema, true).isEmpty()
                || SchemaComparator.findIncompatibilities(serializedDataset.getSchema(), legacyExpectedDatasetSchema, true).isEmpty();
        result.schemaMatch = schemaMatch;
        // Only on a mismatch is the expected schema returned, and it always uses the current
        // column names, not the legacy "message_id".
        if (!schemaMatch) {
            result.expectedSchema = expectedDatasetSchema.getColumns().stream().map(c ->
                    new LLMInteractionLoggingDatasetCheckResult.SchemaColumn(c.getName(),
                            c.getType().getName())).toList();
        }
        // partitioning check
        result.partitioningMatch = true;
        // An unpartitioned dataset, or one with no partitioning at all, keeps partitioningMatch
        // true and leaves currentTimePartitioning null.
        if (serializedDataset.partitioning != null && serializedDataset.partitioning.isPartitioned()) {
            TimeDimension td = getPartitioningTimeDimension(serializedDataset.partitioning);
            if (td != null) {
                // The time dimension matches only if its period is not YEAR and its name equals
                // the partition column that LLMInteractionLogColumn gives for that period. On a
                // match, currentTimePartitioning holds the period enum's name.
                result.partitioningMatch = td.mappedPeriod != Period.YEAR
                        && Objects.equals(td.getName(), LLMInteractionLogColumn.getPartitionColumn(td.mappedPeriod));
                if (result.partitioningMatch) {
                    result.currentTimePartitioning = td.mappedPeriod.name();
                }
            } else {
                // A partitioned dataset without a time dimension never matches.
                result.partitioningMatch = false;
            }
        }
        // The write-as user is checked only when the value is non-blank and the caller is an admin
        // or that same user. In every other case writeAsUserCanWrite stays null.
        if (StringUtils.isNotBlank(writeAsUser) && (authCtx.isAdmin() || Objects.equals(writeAsUser, authCtx.getAssociatedDSSUser()))) {
            try {
                // Only a security exception maps to false. Other failures while building the
                // user's context or checking privileges propagate to the caller.
                AuthCtx writeAsUserAuthCtx = authCtxCreationService.create(writeAsUser);
                permissionsService.checkDatasetPrivileges(writeAsUserAuthCtx, datasetLoc, Privileges.DatasetLevelPrivilegeType.WRITE_DATA);
                result.writeAsUserCanWrite = true;
            } catch (DKUSecurityException e) {
                result.writeAsUserCanWrite = false;
            }
        }
        return result;
    }

    /**
     * Validation runs in a read transaction and creation runs in a separate write transaction. A
     * check that throws therefore leaves no dataset behind, but state could change between the two
     * transactions.
     */
    public void createLoggingDataset_Check_NT(AuthCtx authCtx,
                                              String contextProjectKey,
                                              String datasetName, String connectionName,
                                              PartitioningTimeDimensionOption partitioningTimeDimension,
                                              @Nullable String agentId) throws Exception {

        // Errors from resolving the name propagate here. Unlike checkDataset_T, this method does
        // not turn them into a result.
        DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetName);

        DSSConnection connection;
        String zoneId = null;
        try (Transaction t = transactionService.beginRead()) {
            // Requires WRITE_CONF on the project that will own the dataset, which may differ from
            // contextProjectKey when the smart id names another project.
            checkProjectWriteConfOrThrow(authCtx, datasetLoc, "create");

            // checks
            var serializedDataset = datasetAccessService.getOrNullUnsafe(datasetLoc);
            if (serializedDataset != null) {
                throw new IllegalArgumentException("Dataset %s already exists".formatted(datasetLoc.getFullName()));
            }
            connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connectionName);
            // Only connections that report proper SQL or filesystem-like storage are accepted. Any
            // other kind is rejected before creation.
            if (!connection.isProperSQL() && !connection.isFSLike()) {
                throw new IllegalArgumentException("Connection '%s' is not supported for agent interaction logging (must be SQL or Filesystem-like)."
                        .formatted(connectionName));
            }

            // When an agent id is given, the new dataset goes into the zone that the flow zone
            // service retrieves for that saved model. A blank id leaves the zone null.
            if (StringUtils.isNotBlank(agentId)) {
                AnyLoc smLoc = AnyLoc.resolveSmart(contextProjectKey, agentId);
                SavedModel sm = savedModelsDAO.getMandatoryUnsafe(smLoc);
                zoneId = flowZonesService.retrieveZone(datasetLoc.getProjectKey(), sm);
            }
        }

        // The format option is the connection's default, and the dataset is marked built as soon
        // as it is created.
        ManagedDatasetCreationSettings creationSettings = new ManagedDatasetCreationSettings();
        creationSettings.specificSettings.formatOptionId = managedDatasetsCreationService.getDefaultFormatOption(connection);
        creationSettings.connectionId = connectionName;
        creationSettings.markCreatedAsBuilt = true;
        creationSettings.zone = zoneId;
        // Creation, partitioning and schema setup, and save all happen in one write transaction
        // made as the logged-in user. An exception before commit means commit is never reached.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            final var serializedDataset = managedDatasetsCreationService.create(authCtx,
                    datasetLoc.getProjectKey(), datasetLoc.getName(), creationSettings);
            var dataset = Dataset.fromSerialized(serializedDataset);
            setPartitioningAndSchema(authCtx, dataset, partitioningTimeDimension);

            datasetSaveService.save(datasetLoc.getProjectKey(), datasetLoc.getName(), dataset.serialize(), authCtx);
            t.commit("Created an LLM interaction logging dataset: " + datasetLoc.getFullName());
        }
        // Logged only after the commit succeeds.
        logger.infoV("Created an LLM interaction logging dataset: %s on connection %s (time unit partitioning: %s)",
                datasetLoc.getFullName(), connectionName, partitioningTimeDimension);
    }

    /**
     * Update the managed interaction dataset to use the current expected agent interaction dataset schema.
     * 
     * This method will write an empty dataset and set the appropriate partitioning scheme for the specified time dimension.
     */
    public void updateLoggingDatasetSchema_Check_NT(AuthCtx authCtx,
                                                    String contextProjectKey,
                                                    String datasetSmartId,
                                                    PartitioningTimeDimensionOption partitioningTimeDimension) throws Exception {
        // Like creation, this requires WRITE_CONF on the owning project, and a missing dataset
        // fails with NotFoundException.
        DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetSmartId);
        SerializedDataset serializedDataset;
        try (Transaction t = transactionService.beginRead()) {
            checkProjectWriteConfOrThrow(authCtx, datasetLoc, "update");
            serializedDataset = datasetsDAO.getOrNull(datasetLoc);
            if (serializedDataset == null) {
                throw new NotFoundException("Cannot update dataset schema: '%s' was not found.".formatted(datasetLoc.getFullName()));
            }
        }
        // Runs after the read transaction closes. Non-managed datasets are rejected before any
        // data is touched.
        checkCanUpdateSchemaOrThrow(Dataset.fromSerialized(serializedDataset));

        // Two objects are built from the same serialized form: currentDataset is handed to the
        // data clear, and updatedDataset receives the new partitioning and schema.
        Dataset currentDataset = Dataset.fromSerialized(serializedDataset);
        Dataset updatedDataset = Dataset.fromSerialized(serializedDataset);

        // The new layout is computed before clearing, so a failure here leaves the existing data
        // untouched.
        setPartitioningAndSchema(authCtx, updatedDataset, partitioningTimeDimension);

        // Clear data before actually saving the new schema
        final var clearMessages = datasetDeletionService.clearDatasetData_NT(authCtx, currentDataset, false, true);
        // A fatal clear message aborts the method before anything is saved. Non-fatal messages are
        // only logged as a warning and the update continues.
        if (clearMessages.anyFatal()) {
            throw ErrorContext.isef("Failed to clear data for agent logging dataset %s: %s",
                    datasetLoc, clearMessages.report());
        }
        if (clearMessages.anyMessage) {
            logger.warnV("Cleared interaction logging dataset data for %s with messages: %s",
                    datasetLoc, clearMessages.report());
        } else {
            logger.info("Cleared interaction logging dataset data: " + datasetLoc);
        }

        // The new definition is saved, and the dataset's entry in the never-built computables
        // cache is removed, both before commit inside the same write transaction.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            datasetSaveService.save(datasetLoc.getProjectKey(), datasetLoc.getName(), updatedDataset.serialize(), authCtx);
            neverBuiltComputablesCacheService.remove(new TaggableObjectRef(updatedDataset.serialize()));
            var message = "Updated interaction logging dataset schema and partitioning (%s): %s".formatted(partitioningTimeDimension, datasetLoc);
            t.commit(message);
            logger.info(message);
        }
    }

    /**
     * Converts a missing WRITE_CONF into an UnauthorizedException with the code
     * "project-authorization-failure". For example, action "create" yields "Cannot create dataset:
     * you need permission to edit project settings in project '...'".
     */
    private void checkProjectWriteConfOrThrow(AuthCtx authCtx, DatasetLoc datasetLoc, String action) throws UnauthorizedException {
        try {
            projectsService.checkPerm(authCtx, datasetLoc.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
        } catch (DKUSecurityException e) {
            logger.warnV(e, "Cannot %s interaction logging dataset %s: missing WRITE_CONF on project %s",
                    action, datasetLoc, datasetLoc.getProjectKey());
            throw new UnauthorizedException("Cannot %s dataset: you need permission to edit project settings in project '%s'."
                    .formatted(action, datasetLoc.getProjectKey()),
                    "project-authorization-failure");
        }
    }


    /**
     * Managed status is the only condition checked here. It throws an illegal-argument error
     * through ErrorContext.
     */
    private void checkCanUpdateSchemaOrThrow(Dataset dataset) {
        if (!dataset.isManaged()) {
            throw ErrorContext.iaef("Cannot update dataset schema for %s: only managed agent interaction logging datasets can be updated.",
                    dataset.getDatasetLoc());
        }
    }


    /**
     * Thin wrapper over the helper, shared by dataset creation and schema update.
     */
    private void setPartitioningAndSchema(AuthCtx authCtx, Dataset dataset, PartitioningTimeDimensionOption partitioningTimeDimension) throws IOException, DKUSecurityException {
        InteractionLoggingDatasetHelper.setPartitioningAndSchema(authCtx, dataset, partitioningTimeDimension);
    }

    /**
     * Thin wrapper over the helper, used by checkDataset_T for its schema comparison.
     */
    private static Schema getDatasetExpectedSchema(Dataset dataset) {
        return InteractionLoggingDatasetHelper.getDatasetExpectedSchema(dataset);
    }

    /**
     * Thin wrapper over the helper. A null return is treated by checkDataset_T as a partitioning
     * mismatch.
     */
    private static @Nullable TimeDimension getPartitioningTimeDimension(PartitioningScheme partitioningScheme) {
        return InteractionLoggingDatasetHelper.getPartitioningTimeDimension(partitioningScheme);
    }
}
