/*
 * Runs the LLM interaction log processor and manages the datasets that receive its rows. The
 * processor is built in init and then started or stopped to follow the
 * agentInteractionLoggingEnabled general setting, which is re-read whenever a
 * general-settings-changed event flips it. While the processor runs, saved model edit events make
 * the service recompute the logging settings of each inline version and hand them to the
 * processor. log and refresh are the entry points that feed rows and settings to the processor.
 * The rest of the service checks, creates and re-schemas logging datasets, whose schema comes from
 * LLMInteractionLogColumn and depends on the chosen time partitioning.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.IExposedObjectsService;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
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

    @Autowired
    private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    @Autowired private FlowGraphService flowGraphService;

    @Autowired private FlowZonesService flowZonesService;

    /**
     * Set only in init and null before it runs, so start, stop, push and update all rely on init
     * having completed.
     */
    private LLMInteractionLogProcessor llmInteractionLogProcessor;

    /**
     * The listeners are held in final fields so that each subscribe and its matching unsubscribe
     * receive the same instance.
     */
    private final OnTaggableObjectChanged onTaggableObjectChangedListener =
        new OnTaggableObjectChanged();
    private final OnGeneralSettingsChanged onGeneralSettingsChangedListener =
        new OnGeneralSettingsChanged();

    @PostConstruct
    private void init() {
        // Built before updateFeatureState runs, because that method calls start or stop on this
        // processor.
        this.llmInteractionLogProcessor =
            new LLMInteractionLogProcessor(
                datasetsDAO,
                savedModelsDAO,
                transactionService,
                authCtxCreationService,
                permissionsService
            );

        // An exception while reading the setting or starting the processor is only logged. Bean
        // creation then continues, and the settings subscription below is still made, so a later
        // settings change can call updateFeatureState again.
        try {
            updateFeatureState(
                generalSettingsDAO
                    .getUnsafeAutoTXN()
                    .generativeAISettings.agentInteractionLoggingEnabled
            );
        } catch (Exception e) {
            logger.error("Failed to initialize LLM interaction log processor", e);
        }

        // Subscribed whether or not the feature is on, so that switching it on later is noticed.
        this.pubSubService.subscribe("general-settings-changed", onGeneralSettingsChangedListener);

        // On JVM exit the hook stops the processor and drops the subscriptions through shutdown.
        Runtime
            .getRuntime()
            .addShutdownHook(new Thread(this::shutdown));
    }

    /**
     * Reacts only when agentInteractionLoggingEnabled actually flips between the previous and the
     * new settings.
     */
    private class OnGeneralSettingsChanged
        implements DSSEventListener<GeneralSettingsChangedEvent> {

        @Override
        public void on(GeneralSettingsChangedEvent evt) {
            boolean wasEnabled =
                evt.previousSettings.generativeAISettings.agentInteractionLoggingEnabled;
            boolean isEnabled =
                evt.newSettings.generativeAISettings.agentInteractionLoggingEnabled;

            // For example, true before and true after returns here, so the processor is neither
            // restarted nor the flow graph cache invalidated.
            if (wasEnabled == isEnabled) {
                // only changed other settings
                return;
            }

            updateFeatureState(isEnabled);
            flowGraphService.invalidateCache();
        }
    }

    /**
     * Receives events only while the feature is enabled, because updateFeatureState subscribes it
     * to "object-change" on start and unsubscribes it on stop.
     */
    private class OnTaggableObjectChanged implements DSSEventListener<TaggableObjectChangedEvent> {

        @Override
        public void on(TaggableObjectChangedEvent evt) {
            // Any event other than an edit of a saved model is ignored.
            if (
                evt.objectType != ITaggingService.TaggableType.SAVED_MODEL ||
                evt.action != TaggableObjectChangedEvent.ActionType.SAVED_MODEL_EDIT
            ) {
                return;
            }

            // The read transaction stays open while the saved model is loaded and the settings of
            // every version are computed in refresh(sm).
            try (Transaction ignored = transactionService.beginRead()) {
                SavedModel sm = savedModelsDAO.getOrNull(evt.projectKey, evt.objectId);
                // Saved models that no longer exist, have no type, or whose type does not support
                // interaction logging and metrics are skipped without touching the processor.
                if (
                    sm == null ||
                    sm.savedModelType == null ||
                    !sm.savedModelType.isCompatibleWithInteractionLoggingAndMetrics()
                ) {
                    return;
                }

                refresh(sm);
            } catch (Exception e) {
                // The error is logged with the project key and object id and is not rethrown out
                // of the listener.
                logger.errorV(
                    e,
                    "Failed to refresh LLM interaction log settings for saved model %s.%s",
                    evt.projectKey,
                    evt.objectId
                );
            }
        }
    }

    /**
     * Turns the feature off first, which stops the processor and drops the object-change listener,
     * and then drops the general settings listener.
     */
    private void shutdown() {
        updateFeatureState(false);
        pubSubService.unsubscribe("general-settings-changed", onGeneralSettingsChangedListener);
    }

    /**
     * Each start is paired with subscribing the saved model edit listener and each stop with
     * unsubscribing it, so edits are tracked only while the processor runs.
     */
    private void updateFeatureState(boolean isFeatureEnabled) {
        if (isFeatureEnabled) {
            this.llmInteractionLogProcessor.start();
            this.pubSubService.subscribe("object-change", onTaggableObjectChangedListener);
        } else {
            this.llmInteractionLogProcessor.stop();
            this.pubSubService.unsubscribe("object-change", onTaggableObjectChangedListener);
        }
    }

    /**
     * Rows go to the processor together with their settings. A null row still updates the
     * processor's settings, so callers can pass settings without a row.
     */
    public void log(
        @Nullable LLMInteractionLogRow obj,
        LLMInteractionLogProcessorSettings loggerSettings
    ) {
        if (obj != null) {
            this.llmInteractionLogProcessor.push(obj, loggerSettings);
        } else {
            // if no object to push, still refresh settings
            refresh(loggerSettings);
        }
    }

    /**
     * Makes one update call per inline version, each with settings computed for that versionId. A
     * model with no inline versions causes no update. IOException from the settings lookup
     * propagates to the listener, which logs it.
     */
    private void refresh(@Nonnull SavedModel sm) throws IOException {
        for (SavedModel.SavedModelInlineVersion currentInlineVersion : sm.inlineVersions) {
            LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo llmSavedModelInfo =
                this.llmInteractionLogProcessorSettingsService.getLLMSavedModelInfo(
                        sm,
                        currentInlineVersion.versionId
                    );
            refresh(llmSavedModelInfo.settings());
        }
    }

    public void refresh(LLMInteractionLogProcessorSettings loggerSettings) {
        this.llmInteractionLogProcessor.update(loggerSettings);
    }

    /**
     * Pure delegation to the settings service; a null result is passed straight to the caller.
     */
    @Nullable
    public LLMInteractionLogProcessorSettingsService.LLMSavedModelInfo getLLMSavedModelInfo(
        LLMStructuredRef llmRef,
        AnyLoc smLoc
    ) {
        return this.llmInteractionLogProcessorSettingsService.getLLMSavedModelInfo(llmRef, smLoc);
    }

    /**
     * The fields are nullable boxed values, so null means the check was not reached. Each early
     * return in checkDataset_T leaves every later field null. For example, an unparsable name
     * yields only datasetNameHasValidFormat=false. datasetNameHasValidFormat is never set to true
     * and stays null on success.
     */
    public static class LLMInteractionLoggingDatasetCheckResult {

        public static class SchemaColumn {

            public String name;
            public String type;

            public SchemaColumn(String name, String type) {
                this.name = name;
                this.type = type;
            }
        }

        @Nullable
        public Boolean datasetNameHasValidFormat;

        @Nullable
        public Boolean schemaMatch;

        /**
         * Filled only when schemaMatch is false, listing each expected column's name and type
         * name.
         */
        @Nullable
        public List<SchemaColumn> expectedSchema;

        @Nullable
        public Boolean partitioningMatch;

        /**
         * Holds the Period name, for example "DAY", and is set only when partitioningMatch is
         * true.
         */
        @Nullable
        public String currentTimePartitioning;

        @Nullable
        public Boolean datasetExists;

        /**
         * Left null when writeAsUser is blank or when the caller is neither an admin nor that
         * user.
         */
        @Nullable
        public Boolean writeAsUserCanWrite;
    }

    /**
     * The caller must already hold an attached transaction, which is asserted first. The checks
     * run in order: name format, dataset lookup, read access for datasets of another project,
     * existence, schema, partitioning and the write-as user's write privilege.
     */
    public LLMInteractionLoggingDatasetCheckResult checkDataset_T(
        AuthCtx authCtx,
        String currentProjectKey,
        String datasetSmartId,
        @Nullable String writeAsUser
    ) throws IOException {
        TransactionContext.assertAttachedTransaction();
        LLMInteractionLoggingDatasetCheckResult result =
            new LLMInteractionLoggingDatasetCheckResult();

        DatasetLocUtils.DatasetLoc datasetLoc;
        try {
            // Any exception while resolving the smart id is reported as an invalid name format.
            datasetLoc = DatasetLocUtils.resolveSmart(currentProjectKey, datasetSmartId);
        } catch (Exception e) {
            result.datasetNameHasValidFormat = false;
            return result;
        }

        SerializedDataset serializedDataset;
        try {
            // An IllegalArgumentException here also counts as a malformed name. The lookup runs
            // before the foreign access check, but its result is used only after that check
            // passes.
            serializedDataset = datasetsDAO.getOrNullUnsafe(datasetLoc);
        } catch (IllegalArgumentException e) {
            // malformed dataset identifier
            result.datasetNameHasValidFormat = false;
            return result;
        }

        // Foreign means the smart id resolved to a project other than currentProjectKey. Only then
        // are the caller's read rights on the dataset checked through the exposed objects service.
        final boolean isForeign = !Objects.equals(datasetLoc.getProjectKey(), currentProjectKey);
        if (isForeign) {
            boolean userCanReadForeignDataset = false;
            try {
                // A DKUSecurityException from this lookup leaves userCanReadForeignDataset false.
                ExposedObjectsService.ObjectAuthorizations datasetAuthorizations =
                    exposedObjectsService.getObjectAuthorizations(
                        datasetLoc.getProjectKey(),
                        datasetLoc.getId(),
                        ITaggingService.TaggableType.DATASET,
                        authCtx
                    );
                userCanReadForeignDataset = datasetAuthorizations.canReadObject;
            } catch (DKUSecurityException e) {}

            // The result returned here has every field null, so it does not reveal whether the
            // foreign dataset exists.
            if (!userCanReadForeignDataset) {
                // foreign dataset, do not show any info
                return result;
            }
        }

        // Existence is reported only after the visibility check, so a caller without access to a
        // foreign dataset never learns whether it exists.
        if (serializedDataset == null) {
            result.datasetExists = false;
            return result;
        }

        result.datasetExists = true;

        final Dataset dataset = Dataset.fromSerialized(serializedDataset);

        // The expected schema is computed from this dataset's own partitioning, so the same
        // columns can match or mismatch depending on how the dataset is partitioned.
        final Schema requiredSchema = getExpectedSchema(dataset);
        final boolean schemaMatch = SchemaComparator
            .findIncompatibilities(serializedDataset.getSchema(), requiredSchema, true)
            .isEmpty();
        result.schemaMatch = schemaMatch;
        if (!schemaMatch) {
            result.expectedSchema =
                requiredSchema
                    .getColumns()
                    .stream()
                    .map(c ->
                        new LLMInteractionLoggingDatasetCheckResult.SchemaColumn(
                            c.getName(),
                            c.getType().getName()
                        )
                    )
                    .toList();
        }

        // An unpartitioned dataset, including one whose partitioning is null, counts as matching.
        result.partitioningMatch = true;
        if (
            serializedDataset.partitioning != null &&
            serializedDataset.partitioning.isPartitioned()
        ) {
            // A partitioning that is not a single time dimension gives null here and is reported
            // as a mismatch below.
            final TimeDimension td = getPartitioningTimeDimension(serializedDataset.partitioning);
            if (td != null) {
                // For example, with period DAY the dimension must be named
                // LLMInteractionLogColumn.getPartitionColumn(DAY). YEAR never matches, just as
                // setPartitioningAndSchema refuses YEAR.
                result.partitioningMatch =
                    td.mappedPeriod != TimeDimension.Period.YEAR &&
                    Objects.equals(td.getName(), LLMInteractionLogColumn.getPartitionColumn(td.mappedPeriod));

                if (result.partitioningMatch) {
                    result.currentTimePartitioning = td.mappedPeriod.name();
                }
            } else {
                result.partitioningMatch = false;
            }
        }

        // Non-admins can only check write rights for their own user; for anyone else the field
        // stays null.
        if (StringUtils.isNotBlank(writeAsUser)) {
            if (authCtx.isAdmin() || Objects.equals(writeAsUser, authCtx.getAssociatedDSSUser())) {
                try {
                    // A DKUSecurityException from building the user's context or from the
                    // WRITE_DATA check marks the user as unable to write.
                    final AuthCtx writeAsUserAuthCtx = authCtxCreationService.create(writeAsUser);
                    permissionsService.checkDatasetPrivileges(
                        writeAsUserAuthCtx,
                        datasetLoc,
                        Privileges.DatasetLevelPrivilegeType.WRITE_DATA
                    );
                    result.writeAsUserCanWrite = true;
                } catch (DKUSecurityException e) {
                    result.writeAsUserCanWrite = false;
                }
            }
        }

        return result;
    }

    /**
     * Opens its own transactions: a read transaction for the checks, closed before a write
     * transaction creates, shapes and saves the dataset. Throws IllegalArgumentException when the
     * dataset already exists or the connection is neither SQL nor filesystem-like, and
     * UnauthorizedException without WRITE_CONF on the target project.
     */
    public void createLoggingDataset_Check_NT(
        AuthCtx authCtx,
        String contextProjectKey,
        String datasetName,
        String connectionName,
        String partitioningTimeDimension,
        @Nullable String savedModelSmartId
    ) throws Exception {
        // Resolved outside any transaction; a resolution error propagates to the caller.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetName);

        String zoneId = null;
        final DSSConnection connection;

        try (Transaction ignored = transactionService.beginRead()) {
            checkProjectWriteConfOrThrow(authCtx, datasetLoc, "create");

            // An existing dataset with that name is never overwritten; creation is refused
            // instead.
            if (datasetAccessService.getOrNullUnsafe(datasetLoc) != null) {
                throw new IllegalArgumentException(
                    "Dataset %s already exists".formatted(datasetLoc.getFullName())
                );
            }
            connection = connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(
                authCtx,
                connectionName
            );
            // Only SQL or filesystem-like connections are accepted for logging datasets.
            if (!connection.isProperSQL() && !connection.isFSLike()) {
                throw new IllegalArgumentException(
                    "Connection '%s' is not supported for LLM interaction logging (must be SQL or Filesystem-like).".formatted(
                            connectionName
                        )
                );
            }

            // With a saved model id, the new dataset goes into the flow zone retrieved for that
            // saved model. Without one, zoneId stays null and no zone is set.
            if (StringUtils.isNotBlank(savedModelSmartId)) {
                AnyLoc smLoc = AnyLoc.resolveSmart(contextProjectKey, savedModelSmartId);
                SavedModel sm = savedModelsDAO.getMandatoryUnsafe(smLoc);

                zoneId = flowZonesService.retrieveZone(datasetLoc.getProjectKey(), sm);
            }
        }

        final String appliedPartitioning;
        ManagedDatasetsCreationService.ManagedDatasetCreationSettings creationSettings =
            new ManagedDatasetsCreationService.ManagedDatasetCreationSettings();
        // The format is the connection's default option, which is why the connection is loaded in
        // the read phase.
        creationSettings.specificSettings.formatOptionId =
            managedDatasetsCreationService.getDefaultFormatOption(connection);
        creationSettings.connectionId = connectionName;
        creationSettings.markCreatedAsBuilt = true;

        creationSettings.zone = zoneId;

        // Creation, partitioning, schema and save all happen inside one write transaction
        // committed with a descriptive message.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SerializedDataset serializedDataset = managedDatasetsCreationService.create(
                authCtx,
                datasetLoc.getProjectKey(),
                datasetLoc.getName(),
                creationSettings
            );

            // Schema and partitioning are set together, since the schema depends on the partitioning
            final Dataset dataset = Dataset.fromSerialized(serializedDataset);
            // Returns the applied partitioning, for example "HOUR" or "NONE", for the log line
            // below.
            appliedPartitioning = setPartitioningAndSchema(
                authCtx,
                dataset,
                partitioningTimeDimension
            );

            datasetSaveService.save(
                datasetLoc.getProjectKey(),
                datasetLoc.getName(),
                dataset.serialize(),
                authCtx
            );

            t.commit("Created an LLM interaction logging dataset: " + datasetLoc.getFullName());
        }

        // Logged only after the write transaction has committed and closed.
        logger.infoV(
            "Created an LLM interaction logging dataset: %s on connection %s (time unit partitioning: %s)",
            datasetLoc.getFullName(),
            connectionName,
            appliedPartitioning
        );
    }

    /**
     * Opens its own transactions. The dataset is read and WRITE_CONF is checked, then the new
     * partitioning and schema are computed, the existing data is cleared outside any transaction,
     * and only then are the new settings saved.
     */
    public void updateLoggingDatasetSchema_Check_NT(
        AuthCtx authCtx,
        String contextProjectKey,
        String datasetSmartId,
        String partitioningTimeDimension
    ) throws Exception {
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetSmartId);

        SerializedDataset serializedDataset;
        try (Transaction ignored = transactionService.beginRead()) {
            checkProjectWriteConfOrThrow(authCtx, datasetLoc, "update");

            // A missing dataset raises NotFoundException before any change is made.
            serializedDataset = datasetsDAO.getOrNull(datasetLoc);
            if (serializedDataset == null) {
                throw new NotFoundException(
                    "Cannot update dataset schema: '%s' was not found.".formatted(
                            datasetLoc.getFullName()
                        )
                );
            }
        }

        // Only managed datasets can be re-schemaed; others fail with an exception here.
        checkCanUpdateSchemaOrThrow(Dataset.fromSerialized(serializedDataset));

        // currentDataset is the one handed to the clear step, while updatedDataset receives the
        // new partitioning and schema and is the one saved.
        final Dataset currentDataset = Dataset.fromSerialized(serializedDataset);
        final Dataset updatedDataset = Dataset.fromSerialized(serializedDataset);

        // Computed before the data is cleared, so an invalid or YEAR partitioning option throws
        // while the data is still intact.
        String appliedPartitioning = setPartitioningAndSchema(
            authCtx,
            updatedDataset,
            partitioningTimeDimension
        );

        // Clear the existing data before saving the new schema and partitioning
        InfoMessage.InfoMessages clearMessages = datasetDeletionService.clearDatasetData_NT(
            authCtx,
            currentDataset,
            false,
            true
        );

        // A fatal clear message aborts with an exception, and the new schema and partitioning are
        // not saved.
        if (clearMessages.anyFatal()) {
            throw ErrorContext.isef(
                "Failed to clear data for LLM interaction logging dataset %s: %s",
                datasetLoc,
                clearMessages.report()
            );
        } else if (clearMessages.anyMessage) {
            logger.warnV(
                "Cleared interaction logging dataset data for %s with messages: %s",
                datasetLoc,
                clearMessages.report()
            );
        } else {
            logger.info("Cleared interaction logging dataset data: " + datasetLoc);
        }

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            datasetSaveService.save(
                datasetLoc.getProjectKey(),
                datasetLoc.getName(),
                updatedDataset.serialize(),
                authCtx
            );
            // Removes the dataset from the never-built computables cache after its new settings
            // are saved.
            neverBuiltComputablesCacheService.remove(
                new TaggableObjectsService.TaggableObjectRef(updatedDataset.serialize())
            );

            String message = "Updated interaction logging dataset schema and partitioning (%s): %s".formatted(
                    appliedPartitioning,
                    datasetLoc
                );
            t.commit(message);
            logger.info(message);
        }
    }

    /**
     * Turns a DKUSecurityException from the WRITE_CONF check into an UnauthorizedException with
     * code "project-authorization-failure". The action verb, such as "create" or "update", is used
     * in both the log and the user message.
     */
    private void checkProjectWriteConfOrThrow(
        AuthCtx authCtx,
        DatasetLocUtils.DatasetLoc datasetLoc,
        String action
    ) throws UnauthorizedException {
        try {
            projectsService.checkPerm(
                authCtx,
                datasetLoc.getProjectKey(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF
            );
        } catch (DKUSecurityException e) {
            logger.warnV(
                e,
                "Cannot %s interaction logging dataset %s: missing WRITE_CONF on project %s",
                action,
                datasetLoc,
                datasetLoc.getProjectKey()
            );
            throw new UnauthorizedException(
                "Cannot %s dataset: you need permission to edit project settings in project '%s'.".formatted(
                        action,
                        datasetLoc.getProjectKey()
                    ),
                "project-authorization-failure"
            );
        }
    }

    /**
     * Guards schema updates: an unmanaged dataset raises an exception.
     */
    private void checkCanUpdateSchemaOrThrow(Dataset dataset) {
        if (!dataset.isManaged()) {
            throw ErrorContext.iaef(
                "Cannot update dataset schema for %s: only managed LLM interaction logging datasets can be updated.",
                dataset.getDatasetLoc()
            );
        }
    }

    /**
     * Sets the partitioning, then the matching schema, on the given dataset without saving it, and
     * returns the applied partitioning name. Null or "NONE" means unpartitioned. Any other value
     * must be a TimeDimension.Period constant name other than YEAR, for example "DAY", which
     * partitions on LLMInteractionLogColumn.getPartitionColumn(DAY).
     */
    private String setPartitioningAndSchema(
        AuthCtx authCtx,
        Dataset dataset,
        String partitioningTimeDimension
    ) throws IOException, DKUSecurityException {
        // partitioning needs to be set *before* getting the expected schema, since the
        // expected schema depends on the partitioning of the dataset

        final String appliedPartitioning;
        // The comparison is case-sensitive, so "none" is not treated as NONE and is instead passed
        // to Period.valueOf.
        if (partitioningTimeDimension != null && !partitioningTimeDimension.equals("NONE")) {
            try {
                TimeDimension.Period period = TimeDimension.Period.valueOf(partitioningTimeDimension);

                if (period == TimeDimension.Period.YEAR) {
                    throw ErrorContext.iae(
                        "YEAR partitioning is not supported for interaction logging datasets."
                    );
                }
                dataset.setPartitioningScheme(
                    PartitioningScheme.createTimePartitioningScheme(
                        LLMInteractionLogColumn.getPartitionColumn(period),
                        period
                    )
                );
                appliedPartitioning = partitioningTimeDimension;
            } catch (IllegalArgumentException e) {
                // An unknown period name makes valueOf throw IllegalArgumentException, which is
                // rethrown with the option and the dataset location.
                throw ErrorContext.iaef(
                    e,
                    "Invalid partitioning option '%s' for interaction logging dataset %s.",
                    partitioningTimeDimension,
                    dataset.getDatasetLoc()
                );
            }
        } else {
            // An empty PartitioningScheme marks the dataset as unpartitioned, replacing any
            // previous partitioning.
            dataset.setPartitioningScheme(new PartitioningScheme());
            appliedPartitioning = "NONE";
        }

        Schema schema = getExpectedSchema(dataset);
        // A fatal fixup message aborts with an exception. Other messages are only logged, and the
        // schema is still set.
        InfoMessage.InfoMessages fixupMessages = dataset.fixupSchemaPerDatasetConstraint(authCtx, schema);
        if (fixupMessages.anyFatal()) {
            throw ErrorContext.isef(
                "Failed to adapt schema for interaction logging dataset %s: %s",
                dataset.getDatasetLoc(),
                fixupMessages.report()
            );
        } else if (fixupMessages.anyMessage) {
            logger.warnV(
                "Schema fixup for interaction logging dataset %s returned messages: %s",
                dataset.getDatasetLoc(),
                fixupMessages.report()
            );
        }
        dataset.setSchema(schema);
        return appliedPartitioning;
    }

    /**
     * Starts from the fixed column schema of LLMInteractionLogColumn and returns a copy passed to
     * ManagedDatasetsHelper.doTheUglyPartitioningDance together with the dataset and the original
     * schema.
     */
    private static Schema getExpectedSchema(Dataset dataset) {
        final Schema schemaBefore = LLMInteractionLogColumn.getSchema();
        final Schema schemaAfter = schemaBefore.getCopy();
        ManagedDatasetsHelper.doTheUglyPartitioningDance(dataset, schemaAfter, schemaBefore);

        return schemaAfter;
    }

    @Nullable
    private static TimeDimension getPartitioningTimeDimension(
        PartitioningScheme partitioningScheme
    ) {
        if (partitioningScheme == null) {
            return null;
        }

        // Returns a dimension only when the scheme has exactly one dimension and that dimension is
        // a time dimension; every other case gives null.
        return partitioningScheme.isSingleDimension() &&
            partitioningScheme.getSingleTimeDimension() != null
            ? partitioningScheme.getSingleTimeDimension()
            : null;
    }
}
