/*
 * Prepares the destination in initialize and fills it in stream, so initialize must run first: it
 * sets outputDataset and the column factory that stream uses. Preparation happens inside a write
 * transaction opened as params.user, after a WRITE_CONF check on the destination project, and is
 * committed before any row is written. params.overwriteDestinationDataset picks the branch. When
 * true, an existing non-partitioned dataset is used. When false, a new dataset is built on the
 * named connection, and a name already in use is refused. close and checkFeasability do nothing.
 */
package com.daltetra.dip.export.output;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Writes exported rows into a dataset. It either replaces the schema of an existing dataset or
 * creates a new managed dataset on a connection. If streaming fails, a dataset created here is deleted.
 */
public class ExportToDataset implements ExportOutput {
    /**
     * All services and params come from the constructor. Only outputDataset and columnFactory are
     * set later, by initialize.
     */
    private DatasetAccessService datasetAccessService;
    private DatasetSaveService datasetSaveService;
    private ConnectionsDAO connectionsDAO;
    private ExportParams params;
    private Dataset outputDataset;
    private DatasetDeletionService deletionService;
    private ProjectsService projectsService;
    private TransactionService transactionService;
    private ManagedDatasetsCreationService managedDatasetsCreationService;
    private AuthCtx authCtx;
    private ColumnFactory columnFactory;

    public ExportToDataset(AuthCtx authCtx, DatasetAccessService datasetAccessService,
                           DatasetSaveService datasetSaveService,
                           DatasetDeletionService deletionService,
                           ProjectsService projectsService, ExportParams params, TransactionService transactionService,
                           ConnectionsDAO connectionsDAO, ManagedDatasetsCreationService managedDatasetsCreationService) {
        this.authCtx = authCtx;
        this.datasetAccessService = datasetAccessService;
        this.datasetSaveService = datasetSaveService;
        this.params = params;
        this.deletionService = deletionService;
        this.projectsService = projectsService;
        this.transactionService = transactionService;
        this.connectionsDAO = connectionsDAO;
        this.managedDatasetsCreationService = managedDatasetsCreationService;
    }

    @Override
    public void initialize(ExportService.LocalExportJob job, Schema schema, ColumnFactory cf) throws Exception {
        this.columnFactory = cf;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(params.user)) {
            // The permission check comes first, so a caller without WRITE_CONF on the destination
            // project fails before any dataset is read or changed.
            projectsService.checkPerm(authCtx, params.destinationDatasetProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            if (params.overwriteDestinationDataset) {
                // get the dataset
                outputDataset = datasetAccessService.getMandatory(params.destinationDatasetProjectKey, params.destinationDatasetName);
                // A partitioned dataset is refused before anything is saved, so the existing
                // dataset stays as it was.
                if (outputDataset.getPartitioningSchema().isPartitioned()) {
                    throw new Exception("It is not possible to use a partitioned dataset \"" + params.destinationDatasetName + "\" as export output");
                }
                // apply the new schema on a copy, then copy it onto the dataset
                Dataset oldDataset = Dataset.fromSerialized(outputDataset.serialize());
                oldDataset.setSchema(schema);
                // outputDataset keeps the settings it was loaded with; copySchema receives the
                // schema as set on the serialized copy.
                ManagedDatasetsHelper.copySchema(authCtx, oldDataset.getSchema(), outputDataset);
                // The dataset is saved under its existing name, in serialized form, acting as
                // params.user.
                datasetSaveService.save(params.destinationDatasetProjectKey, params.destinationDatasetName, outputDataset.serialize(), params.user);
                // we commit to get our work done before stream
                t.commit("Update schema of " + outputDataset.getFullName() + " before filling it with export data");
            } else {
                // create dataset
                if (datasetAccessService.getOrNull(params.destinationDatasetProjectKey, params.destinationDatasetName) != null) {
                    throw new Exception("Dataset \"" + params.destinationDatasetName + "\" already exists");
                }
                DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, params.destinationDatasetConnection);
                // The new dataset takes the main managed type of the connection named in
                // params.destinationDatasetConnection.
                String outputDatasetType = connection.getMainManagedDatasetType();
                outputDataset = new Dataset();
                // The full name joins the project key and the dataset name with a dot; for
                // example, project FIN and name sales give FIN.sales.
                outputDataset.setFullName(params.destinationDatasetProjectKey + "." + params.destinationDatasetName);
                outputDataset.setType(outputDatasetType);
                ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings specificSettings = new ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings();
                // The connection's default format option is used, and then the handler for the
                // dataset type fills the managed params from the connection and these settings.
                specificSettings.formatOptionId = managedDatasetsCreationService.getDefaultFormatOption(connection);
                DatasetHandlerFactory.getMeta(outputDataset).fillManagedDatasetParams(outputDataset, connection, specificSettings);
                // The schema is fixed up only after the type and managed params are filled, since
                // the call runs on the configured dataset; the schema is set afterwards.
                outputDataset.fixupSchemaPerDatasetConstraint(authCtx, schema);
                outputDataset.setSchema(schema);
                // The same serialized form is used both for creation and for the cache reference
                // below.
                SerializedDataset sds = outputDataset.serialize();
                // TODO recheck creation context
                DatasetSaveService.DatasetCreationContext dsCtx = DatasetSaveService.DatasetCreationContext.buildDefault();
                datasetSaveService.create(params.destinationDatasetProjectKey, sds, dsCtx, params.user);

                // HACK shortcut the backward/metadata service caching
                TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(sds);
                SpringUtils.getBean(NeverBuiltComputablesCacheService.class).remove(ref);
                // The commit makes the new dataset exist before stream starts writing to it.
                t.commit("Created dataset " + outputDataset.getFullName() + " from export");
            }
        }
    }

    /**
     * Instance logger, used only when cancelling a failed write.
     */
    DKULogger logger = DKULogger.getLogger(ExportToDataset.class);

    @Override
    public void stream(RowInputStream stream) throws Exception {

        // The writer targets the dataset prepared by initialize, in OVERWRITE mode, with the
        // column factory given there. try-with-resources closes it both after success and after
        // the catch below rethrows.
        try (DatasetWriter writingSession = DatasetWriter.build(authCtx, this.outputDataset, "", Output.WriteMode.OVERWRITE, null, columnFactory)) {
            try {
                // Consumes the whole row stream. Any exception from it, checked or unchecked, goes
                // to the cleanup below.
                writingSession.appendFromRowStream(stream);
            } catch (Exception e) {
                // the bits on disk are corrupt since the export output is randomly truncated
                try {
                    // we try to close the stream, but probably  nothing will have to be written
                    writingSession.cancel();
                } catch (Exception e2) {
                    // A failed cancel is only logged, so the deletion step and the rethrow still
                    // run.
                    logger.error("Unable to cancel export", e2);
                }
                // Data is dropped but the metastore table is kept. This runs only for a dataset
                // created by this export; a pre-existing dataset chosen for overwrite is kept.
                // The original exception is rethrown afterwards.
                if (!params.overwriteDestinationDataset) {
                    TaggableObjectsDeletionService.DeletionOptions options = new TaggableObjectsDeletionService.DeletionOptions();
                    options.dropData = true;
                    options.dropMetastoreTable = false;
                    // Clearing for deletion runs outside a transaction; performDeletion then runs
                    // in its own write transaction as params.user.
                    deletionService.clearDatasetForDeletion_NT(authCtx, outputDataset, options);
                    try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(params.user)) {
                        // If any deletion step throws, that exception propagates in place of the
                        // original one.
                        deletionService.performDeletion(outputDataset, null, authCtx, false);
                        t.commit("Deleted dataset " + outputDataset.getFullName() + " because export failed");
                    }
                }
                // Rethrowing lets the caller see the streaming failure after cleanup has run.
                throw e;
            }
        }
    }

    @Override
    public long getWrittenBytes() throws Exception {
        // -1 is the interface's value for an unknown byte count; no size is tracked for the
        // dataset writer.
        return -1;
    }

    @Override
    public void close() {
        // NOTHING TO FREE
    }

    @Override
    public void checkFeasability(ExportService.LocalExportJob job) {
        // Nothing to do, will abort on initialize if something goes wrong
    }
}
