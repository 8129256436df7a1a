/*
 * Moves a project's own datasets and managed folders onto another connection in three steps.
 * startChangeConnections_NT lists authorized connections, each marked usable or not, with warnings
 * about the selection. testChangeConnections_NT checks the chosen connection, partitioning
 * compatibility and dataset name safety. changeConnections_NT reruns that test, rewrites each
 * moveable item's definition in a write transaction and commits. When dropData is set, it then
 * clears the old data using the original definitions captured before the rewrite. Usability starts
 * from every authorized connection and is narrowed by managed folders and by recipes reading the
 * selected datasets.
 */
package com.daltetra.dip.dataflow.refactoring;

import static com.daltetra.dip.datasets.DatasetCodes.ERR_DATASET_DELETION_DATA_FAILED;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.AbstractSQLConnection.AbstractSQLParams;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetHandler.DatasetMeta;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stateless Spring service: the collaborators below are field-injected and the only other shared
 * state is the static logger.
 */
@Service
public class FlowRefactoringService {

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private FlowGraphService graphService;
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;


    /**
     * Caller options. connection is the target connection name and must be non-blank (see
     * checkOptions). dropData makes changeConnections_NT clear the old data after commit.
     * useExistingParams and specificSettings are passed unchanged to the target type's meta when
     * it fills the new params.
     */
    public static class ChangeConnectionsOptions {
        public String connection;
        public boolean dropData;
        public boolean useExistingParams;
        public ManagedDatasetCreationSpecificSettings specificSettings = new ManagedDatasetCreationSpecificSettings();
    }

    /**
     * Result of the first step: messages describe what can or cannot be moved, and connections
     * lists every authorized connection with its usability verdict.
     */
    public static class ConnectionsChangeStartResponse {
        public InfoMessages messages = new InfoMessages();
        public Collection<ConnectionUsability> connections;
    }

    /**
     * Plain InfoMessages, so callers decide success with anyFatal().
     */
    public static class ConnectionsChangeTestResponse extends InfoMessages {}


    /**
     * Types and exposure are checked before the read transaction opens. Both messages and
     * connections are filled and returned even when the messages contain a fatal.
     */
    public ConnectionsChangeStartResponse startChangeConnections_NT(String projectKey, Set<TaggableObjectRef> items, AuthCtx authCtx) throws IOException {
        ConnectionsChangeStartResponse cci = new ConnectionsChangeStartResponse();

        checkOnlyLocalDatasetsAndFolders(items);
        try(Transaction t = transactionService.beginRead()) {
            FlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
            collectInfoMessages(items, graph, cci.messages);
            cci.connections = getUsableConnections(items, graph, authCtx);
        }

        return cci;
    }

    /** Checks that the selected connection is usable, supports the datasets partitioning and doesn't break datasets naming rules */
    public ConnectionsChangeTestResponse testChangeConnections_NT(String projectKey, Collection<TaggableObjectRef> refs, ChangeConnectionsOptions options, AuthCtx authCtx) throws Exception {
        checkOnlyLocalDatasetsAndFolders(refs);
        checkOptions(options);

        ConnectionsChangeTestResponse ret = new ConnectionsChangeTestResponse();
        List<Dataset> datasets = new ArrayList<Dataset>(refs.size());
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DSSConnection targetConnection = getAndValidateTargetConnection(projectKey, refs, authCtx, options, ret);

            InfoMessages partitioningIssues = checkPartitioningIssues(authCtx, refs, targetConnection);
            if (partitioningIssues.anyFatal()) {
                ret.addMessage(partitioningIssues.firstFatal());
                return ret;
            }

            // Managed folders are skipped here; only datasets get the name-safety check.
            for (TaggableObjectRef ref: refs) {
                if (ref.type == TaggableType.DATASET) {
                    datasets.add(prepareDataset(ref, options, targetConnection));
                }
            }
        }
        // Runs after the write transaction has closed. Each test handler is closed by
        // try-with-resources, and its findings are merged into the response.
        for (Dataset dataset: datasets) {
            try (DatasetTestHandler dh = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, DatasetTestHandler.class)) {
                ret.mergeFrom(dh.checkManagedDatasetNameSafety(dataset.getName()));
            }
        }
        return ret;
    }

    /**
     * Flags a fatal for each partitioned dataset whose source connection and target differ in
     * being filesystem-like. For example, a partitioned dataset on a filesystem connection moved
     * to a non-filesystem SQL connection hits the first branch. Unpartitioned datasets, folders
     * and datasets with a blank connection name are not checked.
     */
    private InfoMessages checkPartitioningIssues(AuthCtx authCtx, Collection<TaggableObjectRef> refs, DSSConnection targetConnection)
        throws IOException, DKUSecurityException {
        boolean targetConnectionIsFS = targetConnection.isFS();
        InfoMessages messages = new InfoMessages();
        for (TaggableObjectRef ref: refs) {
            if (ref.type == TaggableType.DATASET) {
                SerializedDataset sds = datasetsDAO.getMandatoryUnsafe(ref.getLoc().resolved());
                if (sds.partitioning.isPartitioned()) {
                    String connectionName = sds.getParams().getConnection();
                    if (StringUtils.isNotBlank(connectionName)) {
                        DSSConnection sourceConnection = connectionsDAO.getConnection(authCtx, connectionName);
                        boolean sourceConnectionIsFS = sourceConnection.isFS();
                        if (sourceConnectionIsFS && !targetConnectionIsFS) {
                            messages.withFatal(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot move partitioned datasets from filesystem-like connections to non filesystem-like");
                        }
                        if (!sourceConnectionIsFS && targetConnectionIsFS) {
                            messages.withFatal(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot move partitioned datasets from non filesystem-like connections to filesystem-like");
                        }
                    }
                }
            }
        }
        return messages;
    }

    /**
     * The test result is returned as-is when fatal. On success its non-fatal messages are not
     * carried over; only messages produced in the second transaction and by dropData are returned.
     * An empty refs list never reaches the commit message: collectInfoMessages finds nothing
     * movable and adds a fatal, so the test fails first.
     */
    public InfoMessages changeConnections_NT(String projectKey, List<TaggableObjectRef> refs, ChangeConnectionsOptions options, AuthCtx authCtx) throws Exception {
        InfoMessages messages = new InfoMessages();
        ConnectionsChangeTestResponse testRes = testChangeConnections_NT(projectKey, refs, options, authCtx);
        if (testRes.anyFatal()) {
            return testRes;
        }

        // Holds original definitions (datasets or folders) whose data must be cleared once the new
        // definitions are committed.
        List<TaggableObjectsService.TaggableObject> datasetsToDrop = new LinkedList<>();

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Revalidated inside this transaction, since the connection set or the project may
            // have changed since the test; its messages go into the returned result.
            DSSConnection connection = getAndValidateTargetConnection(projectKey, refs, authCtx, options, messages);

            for (TaggableObjectRef ref: refs) {
                // skip entities whose connection cannot be changed
                if (!isMoveable(ref)) {
                        logger.info(ref.toString() + " is not moveable, skipping");
                        continue;
                }
                // Returns the pre-change definition, or null for types other than dataset and
                // managed folder.
                TaggableObjectsService.TaggableObject originalDataset = doChangeConnection(ref, options, connection, authCtx);
                if (originalDataset != null && options.dropData) {
                    // keep trace of the old location, to drop data after the commit
                    datasetsToDrop.add(originalDataset);
                }
            }

            // commit before dropping the old data
            String commitMsg = "Change datasets connections for dataset "
                + (refs.size() == 1? refs.get(0).getLoc().getFullName() : refs.get(0))
                + (options.dropData ? " and dropping old data" : "");
            // The commit names the single item's full name, or only the first ref's string form
            // when several were moved.
            t.commit(commitMsg);
        }

        // Clearing happens outside the transaction, after the commit, so a failed clear cannot
        // roll back the connection change. Dataset failures become warnings and the loop continues
        // with the remaining items.
        if (!datasetsToDrop.isEmpty()) {
             datasetsToDrop.forEach(dataset -> {
                dropData(authCtx, dataset, messages);
                logger.infoV("Dropped old data from dataset '%s'", dataset.getDisplayName());
             });
        }

        return messages;
    }

    /**
     * For a dataset, a new definition is prepared for the target and the stored definition is
     * loaded. The original is captured, then params, format type, format params and type are
     * copied over, the version tag is bumped and the result is saved. A managed folder follows the
     * same pattern with type and params only. The captured original is what dropData later uses to
     * reach the old data.
     */
    TaggableObject doChangeConnection(TaggableObjectRef ref, ChangeConnectionsOptions options, DSSConnection connection, AuthCtx authCtx) throws Exception {
        if (ref.type == TaggableType.DATASET) {
            Dataset newDataset = prepareDataset(ref, options, connection);
            SerializedDataset existingDataset = datasetsDAO.getMandatory(newDataset.getLoc());
            // Captured before the assignments below overwrite existingDataset, so the returned
            // object describes the old storage.
            SerializedDataset originalDataset = Dataset.fromSerialized(existingDataset).serialize();

            existingDataset.setParams(newDataset.getParams());
            existingDataset.formatType = newDataset.getFormatType();
            existingDataset.setFormatParams(newDataset.getFormatParams());
            existingDataset.type = newDataset.getType();
            // Records the change against the caller's identifier in the definition's version tag.
            VersionTag.increment(existingDataset.versionTag, authCtx.getIdentifier());

            // Register the dataset in the never-built cache if eligible
            if (neverBuiltComputablesCacheService.canBeAdded(newDataset)) {
                neverBuiltComputablesCacheService.add(new TaggableObjectRef(newDataset.serialize()));
            }

            datasetSaveService.save(newDataset.getDatasetLoc(), existingDataset, authCtx);
            return originalDataset;
        } else if (ref.type == TaggableType.MANAGED_FOLDER) {
            ManagedFolder newManagedFolder = prepareManagedFolder(ref, options, connection);
            ManagedFolder existingFolder = managedFoldersService.getMandatory(ref.projectKey, ref.id);

            // Copy taken before type and params are overwritten, for the same reason as the
            // dataset snapshot above.
            ManagedFolder originalFolder = new ManagedFolder(existingFolder);
            existingFolder.type = newManagedFolder.getType();
            existingFolder.setParams(newManagedFolder.getParams());
            VersionTag.increment(existingFolder.versionTag, authCtx.getIdentifier());
            managedFoldersService.save(existingFolder, false, false);
            return originalFolder;
        }
        return null;
    }

    /**
     * Dispatches on the object's taggable type; any other type is ignored. Folder clearing returns
     * messages that are merged into the result. Dataset clearing rebuilds a handler from the
     * original definition and wipes data and structure. Any exception from the dataset branch is
     * logged and turned into an ERR_DATASET_DELETION_DATA_FAILED warning instead of propagating.
     */
    void dropData(AuthCtx authCtx, TaggableObject dataToDrop, InfoMessages messages) {
        if (dataToDrop.getTaggableType().equals(TaggableType.MANAGED_FOLDER)) {
            // Managed folders are cleared through the managed folders service
            messages.mergeFrom(managedFoldersService.clear(authCtx, (ManagedFolder) dataToDrop));
        } else if (dataToDrop.getTaggableType().equals(TaggableType.DATASET)) {
            // Datasets are cleared through a handler built on their original definition
            try {
                Dataset datasetToDrop = Dataset.fromSerialized((SerializedDataset) dataToDrop);
                try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, datasetToDrop)) {
                    dh.clearAllDataAndStructure();
                }
            } catch(Exception e) {
                logger.error("Error while clearing dataset " + dataToDrop.getDisplayName() + ": ", e);
                messages.withWarningV(ERR_DATASET_DELETION_DATA_FAILED, "Unable to clear data for %s %s: %s",
                        dataToDrop.getTaggableType(), dataToDrop.getDisplayName(), ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    /**
     * The target connection's main managed dataset type picks the DatasetMeta. That meta fills ds
     * with params for the connection from the given options. The result is not saved here; callers
     * either discard it (test) or copy its fields onto a fresh stored definition
     * (doChangeConnection).
     */
    private Dataset prepareDataset(TaggableObjectRef ref, ChangeConnectionsOptions options, DSSConnection connection)
        throws IOException, CodedException {
        SerializedDataset sds = datasetsDAO.getMandatory(ref.getLoc());
        Dataset ds = Dataset.fromSerialized(sds);

        sds.type = connection.getMainManagedDatasetType();
        DatasetMeta<?, ?> newMeta = DatasetHandlerFactory.getMeta(sds.type);
        newMeta.fillManagedDatasetParams(ds, connection, options.specificSettings, options.useExistingParams);
        return ds;
    }

    /**
     * Same pattern for folders: the folder is loaded, retyped to the connection's main managed
     * type, and its params are filled by that type's meta. doChangeConnection loads the stored
     * folder again separately before copying these values.
     */
    private ManagedFolder prepareManagedFolder(TaggableObjectRef ref, ChangeConnectionsOptions options, DSSConnection connection)
        throws IOException, CodedException {
        ManagedFolder mf = managedFoldersService.getMandatory(ref.projectKey, ref.id);
        mf.type = connection.getMainManagedDatasetType();
        DatasetMeta<?, ?> newMeta = DatasetHandlerFactory.getMeta(mf.getType());
        newMeta.fillManagedFolderParams(mf, connection, options.useExistingParams);
        return mf;
    }

    /**
     * Recomputes the info messages and connection usability against the current project graph. It
     * throws only when the selected name appears in the list and is marked unusable. A name absent
     * from the authorized list passes the loop, and the result is then whatever
     * connectionsDAO.getConnection returns for it.
     */
    private DSSConnection getAndValidateTargetConnection(String projectKey, Collection<TaggableObjectRef> items, AuthCtx authCtx,
            ChangeConnectionsOptions options, InfoMessages messages) throws IOException, DKUSecurityException {
        FlowGraph graph = graphService.getProjectGraphUnsafe(projectKey);
        collectInfoMessages(items, graph, messages);
        Collection<ConnectionUsability> connections = getUsableConnections(items, graph, authCtx);
        for (ConnectionUsability cu: connections) {
            if (cu.name.equals(options.connection)) {
                if (!cu.usable) {
                    throw ErrorContext.iaef("Selected connection is not usable: %s", cu.reason);
                }
            }

        }

        return connectionsDAO.getConnection(authCtx, options.connection);
    }

    /**
     * Rejects the whole request if any ref is neither a dataset nor a managed folder. It also
     * rejects any ref whose resolved location belongs to another project, meaning an object
     * exposed from elsewhere. A null collection fails in checkNotNull.
     */
    private void checkOnlyLocalDatasetsAndFolders(Collection<TaggableObjectRef> refs) {
        checkNotNull(refs, "No items provided");
        for (TaggableObjectRef ref: refs) {
            if (ref.type != TaggableType.DATASET && ref.type != TaggableType.MANAGED_FOLDER) {
                throw ErrorContext.iaef("Expected only datasets and managed folders, got type: %s", ref.type);
            }
            if (!StringUtils.equals(ref.getLoc().resolved().getProjectKey(), ref.getLoc().getProjectKey())) {
                throw ErrorContext.iae("Connot change connection for exposed objects");
            }
        }
    }

    /**
     * Options must be non-null and name a non-blank connection; the other fields are not checked.
     */
    private void checkOptions(ChangeConnectionsOptions options) {
        checkNotNull(options, "No options provided");
        checkArgument(StringUtils.isNotBlank(options.connection), "No connection provided");
    }

    /**
     * Starts from every authorized connection and only ever turns usability off. A single managed
     * folder in the selection disables all non-filesystem connections. Each selected dataset read
     * by an sql_query or sql_script recipe disables connections that are not proper SQL. One read
     * by hive, pig or impala disables everything not of type HDFS. Because disabling skips
     * already-unusable entries, the first reason recorded for a connection is the one reported.
     */
    private Collection<ConnectionUsability> getUsableConnections(Collection<TaggableObjectRef> items, FlowGraph graph, AuthCtx authCtx) throws IOException {
        Collection<ConnectionWithUsability> connections = getAuthorizedConnections(authCtx);
        for (TaggableObjectRef item: items) {
            if (item.type == TaggableType.MANAGED_FOLDER) {
                disableNonFs(connections, "Managed folders can only be stored in file systems");
                // One folder is enough to apply the restriction, so the scan stops.
                break;
            }
        }
        for (TaggableObjectRef item: items) {
            if (item.type == TaggableType.DATASET) {
                // Datasets absent from the graph, or without successors, add no restriction.
                FlowDataset fds = graph.datasets.get(item.getLoc().getFullName());
                if (fds != null) {
                    if (fds.getSuccessors() != null) {
                        for (GraphNode r: fds.getSuccessors()) {
                            // Only recipe successors matter; recipe types not listed in the switch
                            // leave connections untouched.
                            if (!(r instanceof FlowRecipe)) continue;
                            FlowRecipe fr = (FlowRecipe) r;
                            switch(fr.getModel().type) {
                                case "sql_query":
                                case "sql_script":
                                    disableNonSql(connections, item.id + " is used as input of an SQL recipe");
                                    break;
                                case "hive":
                                case "pig":
                                case "impala":
                                    disableNonHDFS(connections, item.id + " is used as input of an SQL recipe");
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return getConnectionHeaders(connections);
    }

    /**
     * Uses a null graph, so missing-predecessor warnings are skipped and only a fatal matters. A
     * single item is moveable exactly when it is local and is either a managed folder or a managed
     * dataset with a non-blank connection.
     */
    private boolean isMoveable(TaggableObjectRef item) throws IOException {
        InfoMessages messages = new InfoMessages();
        collectInfoMessages(Lists.newArrayList(item), null, messages);
        return !messages.anyFatal();

    }

    /**
     * Classifies each item as foreign, connection-less (its type is remembered), unmanaged or
     * movable. The only fatal is raised when nothing is movable. Otherwise each category found
     * adds one warning. For example, one managed dataset plus two unmanaged ones gives one
     * unmanaged warning and no fatal. With a non-null graph, each movable item lacking
     * predecessors, or absent from the graph, adds a warning that it cannot be rebuilt.
     */
    void collectInfoMessages(Collection<TaggableObjectRef> items, FlowGraph graph, InfoMessages messages) throws IOException {
        boolean anyMovable = false;
        boolean anyForeign = false;
        Set<String> forbiddenTypes = new HashSet<String>();
        boolean anyUnmanaged = false;

        for (TaggableObjectRef item: items) {
            // An item is foreign when its resolved id differs from its own id; foreign items are
            // counted and skipped.
            boolean isLocal = item.getLoc().resolved().getId().equals(item.getLoc().getId());
            if (!isLocal) {
                anyForeign = true;
                continue;
            }
            if (item.type == TaggableType.DATASET) {
                SerializedDataset sds = datasetsDAO.getMandatoryUnsafe(item.getLoc());
                String connectionName = sds.getParams().getConnection();
                // Checked before the managed flag, so a connection-less dataset is reported by
                // type even if it is also unmanaged. The set keeps each type once.
                if (StringUtils.isBlank(connectionName)) {
                    forbiddenTypes.add(sds.type);
                    continue;
                }
                if(!sds.managed) {
                    anyUnmanaged = true;
                    continue;
                }
                anyMovable = true;
                if(graph != null) {
                    FlowDataset fds = graph.datasets.get(item.getLoc().getFullName());
                    if (fds != null &&  !fds.getPredecessors().isEmpty()) {
                        continue;
                    }
                    messages.withWarning(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Dataset " + item.id + " has no predecessor in the graph, it won't be possible to rebuild it");
                }
            } else if (item.type == TaggableType.MANAGED_FOLDER) {
                anyMovable = true;
                if(graph != null) {
                    FlowManagedFolder fds = graph.folders.get(item.getLoc().getFullName());
                    if (fds != null && !fds.getPredecessors().isEmpty()) {
                        continue;
                    }
                    messages.withWarning(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Folder " + item.id + " has no predecessor in the graph, it won't be possible to rebuild it");
                }
            }
        }
        // A fatal here makes every later check irrelevant: callers treat the whole selection as
        // not changeable.
        if (!anyMovable) {
            messages.withFatal(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot change the connection for any of the specified items");
        } else {
            if (anyForeign) {
                messages.withWarning(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot change connection for foreign datasets");
            }
            if (anyUnmanaged) {
                messages.withWarning(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot change connection for unmanaged datasets");
            }
            if (!forbiddenTypes.isEmpty()) {
                messages.withWarning(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot change connection for dataset types " + forbiddenTypes.toString());
            }
        }
    }

    /**
     * Only flips connections that are still usable, which keeps any reason already recorded.
     */
    private void disableNonSql(Collection<ConnectionWithUsability> connections, String reason) {
        for (ConnectionWithUsability c: connections) {
            if (!c.connection.isProperSQL() && c.usable) {
                c.usable = false;
                c.reason = reason;
            }
        }
    }

    /**
     * Same rule as disableNonSql, keyed on the connection being filesystem-like.
     */
    private void disableNonFs(Collection<ConnectionWithUsability> connections, String reason) {
        for (ConnectionWithUsability c: connections) {
            if (!c.connection.isFS() && c.usable) {
                c.usable = false;
                c.reason = reason;
            }
        }
    }

    /**
     * Compares the connection type string exactly with "HDFS".
     */
    private void disableNonHDFS(Collection<ConnectionWithUsability> connections, String reason) {
        for (ConnectionWithUsability c: connections) {
            if (!"HDFS".equals(c.connection.type) && c.usable) {
                c.usable = false;
                c.reason = reason;
            }
        }
    }


    /**
     * Keeps connections that allow managed datasets and that the caller may use freely. One
     * AtomicBoolean is shared across all getFormats calls in this listing. SQL connections also
     * expose their catalog and schema naming rules so the caller can tell whether each may be
     * overridden.
     */
    private Collection<ConnectionWithUsability> getAuthorizedConnections(AuthCtx authCtx) throws IOException {
        List<ConnectionWithUsability> ret = new ArrayList<ConnectionWithUsability>();
        AtomicBoolean alreadyWarnedReasonForNoParquetAndORC = new AtomicBoolean(false);
        for (DSSConnection c: connectionsDAO.listUnsafe().values()) {
            if (c.allowManagedDatasets && c.isFreelyUsableBy(authCtx)) {
                ConnectionWithUsability u = new ConnectionWithUsability(c);
                u.formats = managedDatasetsCreationService.getFormats(u.connection, null, alreadyWarnedReasonForNoParquetAndORC);
                if (c instanceof AbstractSQLConnection) {
                    AbstractSQLParams params = ((AbstractSQLConnection) c).getParams();
                    u.canOverrideSQLCatalog = params.namingRule.canOverrideCatalogInManagedDatasetCreation;
                    u.unoverridenSQLCatalog = params.namingRule.catalog;
                    u.canOverrideSQLSchema = params.namingRule.canOverrideSchemaInManagedDatasetCreation;
                    u.unoverridenSQLSchema = params.namingRule.schemaName;
                }
                ret.add(u);
            }
        }
        return ret;
    }

    /**
     * Converts each working entry into the public ConnectionUsability form, keeping list order.
     */
    private Collection<ConnectionUsability> getConnectionHeaders(Collection<ConnectionWithUsability> connections) {
        List<ConnectionUsability> ret = new ArrayList<ConnectionUsability>();
        for (ConnectionWithUsability c: connections) {
            ConnectionUsability u = new ConnectionUsability(c);
            ret.add(u);
        }
        return ret;
    }

    /**
     * Public snapshot sent to callers: name, description and type come from the connection, and
     * the rest is copied from the working entry at construction time.
     */
    public static class ConnectionUsability {
        public final String name;
        public final String description;
        public final String type;
        public boolean usable;
        public String reason;

        public Collection<? extends ManagedDatasetsCreationService.FormatOption> formats;

        public String unoverridenSQLCatalog;
        public boolean canOverrideSQLCatalog;
        public String unoverridenSQLSchema;
        public boolean canOverrideSQLSchema;

        public ConnectionUsability(ConnectionWithUsability c) {
            this.name = c.connection.name;
            this.description = c.connection.description;
            this.type = c.connection.type;
            this.usable = c.usable;
            this.reason = c.reason;
            this.formats = c.formats;
            this.unoverridenSQLCatalog = c.unoverridenSQLCatalog;
            this.canOverrideSQLCatalog = c.canOverrideSQLCatalog;
            this.unoverridenSQLSchema = c.unoverridenSQLSchema;
            this.canOverrideSQLSchema = c.canOverrideSQLSchema;
        }
    }

    /**
     * Internal, mutable working entry. usable starts true and is set to false only by the disable
     * methods, which also record the reason.
     */
    static class ConnectionWithUsability {
        public String toString() {
            return "EnrichedConnection{" +
                    "connection=" + connection +
                    '}';
        }

        public String unoverridenSQLCatalog;
        public boolean canOverrideSQLCatalog;

        public String unoverridenSQLSchema;
        public boolean canOverrideSQLSchema;

        Collection<? extends ManagedDatasetsCreationService.FormatOption> formats;

        DSSConnection connection;
        boolean usable = true;
        String reason;

        public ConnectionWithUsability(DSSConnection c) {
            this.connection = c;
        }
    }

    /**
     * Shared by all instances; used for skip, drop and failure logging.
     */
    static DKULogger logger = DKULogger.getLogger("dku.flow.refactoring");
}
