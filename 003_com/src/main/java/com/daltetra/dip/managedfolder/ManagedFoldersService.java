/*
 * Manages a project's managed folders. Definitions are read and written through the DAO, and
 * save() classifies each write as create, rename or edit, rejects root paths and disallowed
 * connections, and defers change events until the transaction commits. Most file operations run in
 * two phases: one method reads the folder and builds a handler, and the returned Callable does the
 * file system work and closes that handler. This lets the _NT wrappers run the first phase in a
 * read transaction and the second after it closes. Deletion first computes, then removes,
 * dependent recipes and labeling tasks. Text previews decode the first 64 KiB with UTF-8, then
 * with ISO-8859-1.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.docextraction.ScreenshotterService;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler.AbstractFSConfig;
import com.daltetra.dip.datasets.fs.FSProviderService;
import com.daltetra.dip.datasets.fs.FSProviderService.FSProviderTypeProvider;
import com.daltetra.dip.datasets.fs.hdfs.HDFSPermissionsHandler;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderDatasetParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.DirectoryAware;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.fs.FSMovingItem;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;
import com.daltetra.dip.fs.FSProvider.FSBrowseStrategy;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.probes.BasicProbeType;
import com.daltetra.dip.metrics.probes.BasicProbeType.BasicProbeConfiguration;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.AvailableDeletionOptions;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataset;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedLabelingTask;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.variables.VariablesUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FilenameUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ManagedFoldersService {
    /**
     * Upper bound, in bytes, of what a text preview reads from an item: 64 * 1024 = 65536. The
     * decode buffer in tryDecodeWithCharsets is twice this, 131072 chars.
     */
    private final int maxPreviewLength = 64 * 1024;
    @Autowired
    private ManagedFolderDAO dao;
    @Autowired
    private FSProviderService fsProviderService;
    @Autowired
    private FlowGraphService graphService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private RecipeSaveService recipeSaveService;
    @Autowired
    private LabelingTasksDAO labelingTasksDAO;
    @Autowired
    private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private KernelsManagedFolderService kernelsManagedFolderService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PubSubService pubSub;
    /**
     * Used only on the edit path of save() to compare the stored and new definitions, and to
     * publish that diff after the transaction.
     */
    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;
    @Autowired
    private TaggingService taggingService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    /**
     * Job records are keyed by a DatasetLoc built from the folder's project key and id, so
     * clearing a folder reuses the dataset-oriented calls.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private DatasetDeletionService datasetDeletionService;
    /**
     * Consulted before every save and every deletion; an exception from a hook propagates and
     * stops the operation.
     */
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private FlowExecutionService2 flowExecutionService;
    @Autowired
    private FlowZonesService flowZonesService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private ExposedObjectsService exposedObjectsService;
    @Autowired
    private ScreenshotterService screenshotterService;

    /**
     * The lookups below delegate straight to the DAO and add no behaviour of their own.
     */
    public ManagedFolder getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    public ManagedFolder getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public ManagedFolder getMandatory(String projectKey, String id) throws IOException, NotFoundException {
        return dao.getMandatory(projectKey, id);
    }

    public ManagedFolder getMandatoryUnsafe(String projectKey, String id) throws IOException, NotFoundException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public ManagedFolder getMandatoryUnsafe(AnyLoc loc) throws IOException, NotFoundException {
        return dao.getMandatoryUnsafe(loc);
    }

    public List<ManagedFolder> list(String projectKey) throws IOException {
        return dao.list(projectKey);
    }

    /**
     * Saves the folder under its new name; save() sees the name change and emits a rename event.
     */
    public void rename(String projectKey, String folderId, String newName) throws Exception {
        ManagedFolder mf = getMandatory(projectKey, folderId);
        mf.name = newName;
        // creation and summaryOnly are both false here, so save() takes the rename branch,
        // publishes the event and invalidates the flow graph cache.
        save(mf, false, false);
    }

    /**
     * Resolves by id first and only then scans by display name, returning the first folder in list
     * order whose name matches. Example: with no folder whose id is "raw" but one named "raw",
     * that folder is returned; with neither, the result is null.
     */
    public ManagedFolder lookup(String projectKey, String lookup) throws IOException {
        ManagedFolder ret = dao.getOrNull(projectKey, lookup);
        if (ret != null) {
            return ret;
        }
        for (ManagedFolder box : dao.list(projectKey)) {
            if (box.name.equals(lookup)) {
                return box;
            }
        }
        return null;
    }

    /**
     * Needs a write transaction in the current context and a non-null projectKey and id. The
     * action is CREATE when creation is true, RENAME when a non-null new name differs from the
     * stored one, and EDIT otherwise, including when nothing is stored yet and creation is false.
     */
    public ManagedFolder save(ManagedFolder mf, boolean creation, boolean summaryOnly) throws Exception {
        Preconditions.checkNotNull(mf.projectKey);
        Preconditions.checkNotNull(mf.id);

        // The user of this transaction stamps the creation tag, receives the policy hooks and is
        // recorded on the published event.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Read before dao.save so that rename detection and the metadata diff compare against the
        // stored version, not the one being written.
        ManagedFolder preExisting = dao.getOrNullUnsafe(mf.projectKey, mf.id);
        taggableObjectsService.handleCreationVersionTagOnObjectUpdateNullAllowed(mf, preExisting);
        TaggableObjectsDiff diff = new TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", mf.name);
        ActionType action;

        if (creation) {
            action = ActionType.MANAGED_FOLDER_CREATE;
            // Only the creation path sets the creation tag and default metrics and checks; those
            // set here replace any that the caller supplied.
            mf.creationTag = new VersionTag(t.getUser().getIdentifier());
            addDefaultMetricsStuff(mf);

            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(mf);
        } else if ((mf.name != null) && (preExisting != null) && (!mf.name.equals(preExisting.name))) {
            action = ActionType.MANAGED_FOLDER_RENAME;
            details.addProperty("oldName", preExisting.name);
            details.addProperty("newName", mf.name);
        } else {
            action = ActionType.MANAGED_FOLDER_EDIT;
            // Only edits compute a real diff. Create and rename keep the freshly built diff
            // object, so whether anything is published below depends on its metadataChanged().
            diff = colaborativeMetadataDiffService.diff(preExisting, mf, t.getUser().getIdentifier());
        }

        AbstractFSConfig params = mf.getParams();
        String path = params.path;
        // A blank path or "/" is allowed only when
        // dku.datasets.managed.<connection>.allowClearRoot is true, with "no_connection" standing
        // in for a blank connection. Example: connection "fs1" with path "/" reads
        // dku.datasets.managed.fs1.allowClearRoot, which defaults to false, so the save throws.
        if (StringUtils.isBlank(path) || "/".equals(path) ) {
            String connectionName = StringUtils.defaultIfBlank(params.connection, "no_connection");
            boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed." + connectionName + ".allowClearRoot", false);
            if(!allowed) {
                throw new CodedException(ManagedFolderCodes.ERR_FOLDER_INVALID_CONFIG, "Placing a managed folder at the root of a connection is not permitted");
            }
        }

        // Runs on every save, not only creation, with the transaction user. Changing a folder's
        // connection is therefore checked as well.
        checkConnectionPermission(mf.params, t.getUser(), "save a managed folder on");

        // The hook sees the stored definition (null on creation) and the new one, and runs before
        // the write, so an exception here leaves storage unchanged.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), dao.getOrNull(mf.projectKey, mf.id), mf);

        dao.save(mf);

        if(diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }
        // summaryOnly suppresses only the change event. The metadata diff publication and the
        // tagging update still run.
        if (!summaryOnly) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.MANAGED_FOLDER, mf.projectKey, mf.id, t.getUser(), action).withDetails(details));
        }
        taggingService.onObjectSaved(mf.projectKey, mf.tags);

        // Only a rename invalidates the graph cache here; create() invalidates it separately after
        // saving.
        if(action == ActionType.MANAGED_FOLDER_RENAME) {
            graphService.invalidateCache();
        }

        return mf;
    }

    /**
     * Installs one enabled "basic" probe computed per partition, whose COUNT_FILES and SIZE
     * metrics are displayed for partition "NP", and an empty checks set that displays the same
     * partition.
     */
    protected void addDefaultMetricsStuff(ManagedFolder odb) {
        // add default metric settings
        ProbesSet metrics = new ProbesSet();
        Probe probe = new Probe("basic");
        BasicProbeConfiguration conf = new BasicProbeType.BasicProbeConfiguration();
        probe.withConfiguration(conf).withEnabled(true);
        probe.meta = new BasicProbeType().getMeta();
        probe.computeOnBuildMode = Probe.ComputeMode.PARTITION;
        metrics.probes.add(probe);
        metrics.displayedState.partition = "NP";
        metrics.displayedState.metrics.add("basic:COUNT_FILES");
        metrics.displayedState.metrics.add("basic:SIZE");
        odb.metrics = metrics;

        // and checks
        ChecksSet checks = new ChecksSet();
        checks.displayedState.partition = "NP";
        odb.checks = checks;
    }

    /**
     * Narrows exploration to one partition, then saves the folder as an edit, which publishes a
     * change event.
     */
    public void setExploreOnSinglePartition(String projectKey, String folderId, String partitionId) throws Exception {
        ManagedFolder odb = getMandatory(projectKey, folderId);
        odb.selection = ManagedFolderSelection.newSinglePartition(partitionId);
        save(odb, false, false);
    }

    public void setExploreSettings(String projectKey, String folderId, ManagedFolderSelection selection) throws Exception {
        ManagedFolder odb = getMandatory(projectKey, folderId);
        odb.selection = selection;
        save(odb, false, false);
    }

    /**
     * partitioningOptionId may start with "copy:dataset:", "copy:folder:" or "copy:" to copy
     * partitioning from another object. typeOptionId overrides the provider type for non-custom
     * providers, and zone is handed to the flow zones service.
     */
    public static class ManagedFolderCreationSettings {
        public String partitioningOptionId;
        public String connectionId;
        public String typeOptionId;
        public String zone;
    }

    public ManagedFolder create(String projectKey, String name, ManagedFolderCreationSettings settings, AuthCtx authCtx) throws Exception {
        FSProviderTypeProvider fsProviderProvider = fsProviderService.getFSProviderTypeProvider(authCtx, settings.connectionId);
        String outputFolderType = fsProviderProvider.providerType;
        if(settings.typeOptionId != null) {
            outputFolderType = settings.typeOptionId;
        }

        Partitionable copyPartitioningFrom = null;
        // The two specific prefixes must be tested before plain "copy:", which both also start
        // with. Example: "copy:folder:P.f1" resolves "P.f1" as a folder, while "copy:P.d1"
        // resolves "P.d1" as a dataset. Any other value, or null, copies nothing.
        if (settings.partitioningOptionId != null && settings.partitioningOptionId.startsWith("copy:dataset:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, settings.partitioningOptionId.replace("copy:dataset:", ""));
            copyPartitioningFrom = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(loc));
        } else if (settings.partitioningOptionId != null && settings.partitioningOptionId.startsWith("copy:folder:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, settings.partitioningOptionId.replace("copy:folder:", ""));
            copyPartitioningFrom = dao.getMandatoryUnsafe(loc);
        } else if (settings.partitioningOptionId != null && settings.partitioningOptionId.startsWith("copy:")) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, settings.partitioningOptionId.replace("copy:", ""));
            copyPartitioningFrom = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(loc));
        }

        // The folder id is produced by SecretKeyGenerator.generate(8), not derived from the name.
        ManagedFolder odb = new ManagedFolder(projectKey, SecretKeyGenerator.generate(8));
        odb.name = name;

        flowZonesService.attachObjectToZone(settings.zone, projectKey, odb);

        // Partitioning is copied only when the source has a schema, after conversion through
        // ManagedDatasetsHelper.copyToFSLikePartitioning.
        if (copyPartitioningFrom != null && copyPartitioningFrom.getPartitioningSchema() != null) {
            odb.partitioning = ManagedDatasetsHelper.copyToFSLikePartitioning(copyPartitioningFrom.getPartitioningSchema());
        }

        // For custom providers, the stored path is the unexpanded template
        // "/${projectKey}/${odbId}" and typeOptionId is ignored. Other providers let the handler
        // meta for outputFolderType fill the params from the connection.
        if (fsProviderProvider.isCustom) {
            // seed folder with defaults for custom: path ${projectKey}/${odbId}
            odb.type = fsProviderProvider.providerType;
            odb.params = new CustomFSProviderDatasetParams();
            odb.params.path = "/${projectKey}/${odbId}";
        } else {
            DatasetHandlerFactory.getMeta(outputFolderType).fillManagedFolderParams(odb, fsProviderProvider.connection, false);
        }

        // The overload below performs the permission check, the save, the post-commit
        // initialisation and the cache invalidation.
        create(odb, authCtx);

        return odb;
    }

    /**
     * The permission is checked against the caller's authCtx here and then again by save() against
     * the transaction user. A failure in either check stops creation before anything is written.
     */
    public void create(ManagedFolder mf, AuthCtx authCtx) throws Exception {
        checkConnectionPermission(mf.params, authCtx, "create a managed folder on");
        save(mf, true, false);
        onPostManagedFolderCreation(mf, authCtx);
        graphService.invalidateCache();
    }

    private void onPostManagedFolderCreation(ManagedFolder mf, AuthCtx authCtx) {
        // Deferred until after commit, so the directory is initialised only once the definition is
        // persisted. Because the transaction has already committed, failures can only be logged.
        TransactionContext.retrieveWrite().onPostCommit(() -> {
            try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
                // HDFS folders get gateway ACLs before ensurePartitionFolder(null) initialises the
                // folder. try-with-resources closes the handler in every case.
                if ("HDFS".equals(mf.getType())) {
                    new HDFSPermissionsHandler(handler).setGatewayACLCreate(authCtx);
                }
                // initialize folder
                handler.ensurePartitionFolder(null);
            } catch (Exception ex) {
                logger.warn("Could not initialize folder", ex);
            }
        });
    }

    /**
     * The folder is read, and its provider type checked, before the Callable is returned. The
     * Callable alone closes the handler, so callers must invoke it.
     */
    public Callable<Void> handleCreateSubFolderRequest(String projectKey, String odbId, String path, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = dao.getMandatoryUnsafe(projectKey, odbId);

        ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
        FSProvider provider = handler.getProvider();

        // Folder creation needs a provider implementing DirectoryAware; the error carries only its
        // code and an empty message.
        if (!(provider instanceof DirectoryAware)) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_CANNOT_CREATE_FOLDER_ON_DIRECTORY_UNAWARE_FS, "");
        }

        return new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    ((DirectoryAware)provider).ensureDirectory(path);
                } finally {
                    handler.close();
                }
                return null;
            }
        };
    }

    /**
     * messages collects one fatal entry per failed item. paths holds the browsed destination of
     * each item that moved, so it can be shorter than the input.
     */
    public static class FSMoveResult extends InfoMessages {
        public List<FSBrowsePath> paths;
    }

    /**
     * Rejecting '/', '\\', "." and ".." keeps the renamed item inside its current parent
     * directory.
     */
    public FutureResponse<FSMoveResult> handleRenameItemRequest(String projectKey, String folderId, String path, boolean isDirectory, String newName, AuthCtx authCtx) throws Exception {
        if (newName.indexOf("/") != -1) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_FILE_NAME, "New name cannot contain '/'");
        }
        if (newName.indexOf("\\") != -1) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_FILE_NAME, "New name cannot contain '\\'");
        }
        if (StringUtils.equals(newName, "..")) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_FILE_NAME, "New name cannot be '..'");
        }
        if (StringUtils.equals(newName, ".")) {
            throw new CodedIOException(FSProviderCodes.ERR_FSPROVIDER_INVALID_FILE_NAME, "New name cannot be '.'");
        }

        // The parent is found by cutting the last name segment from path. Example: "/a/b.txt" with
        // newName "c.txt" gives getName "b.txt" (5 chars), parent "/a/", and a new path joined by
        // PathUtils.concatLNT.
        String newPath = PathUtils.concatLNT(path.substring(0, path.length() - FilenameUtils.getName(path).length()), newName);
        FSMovingItem[] itemToMove = {new FSMovingItem(path, newPath, isDirectory)};

        return handleMoveItemsRequest(projectKey, folderId, itemToMove, authCtx);
    }

    /**
     * The folder is read and the handler built inside a short read transaction. The moves then run
     * outside it, on a future thread.
     */
    public FutureResponse<FSMoveResult> handleMoveItemsRequest(String projectKey, String folderId, FSMovingItem[] items, AuthCtx authCtx) throws Exception {
        ManagedFolderHandler handler;
        try (Transaction t = transactionService.beginRead()) {
            ManagedFolder mf = dao.getMandatoryUnsafe(projectKey, folderId);
            handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
        }
        final FSProvider provider = handler.getProvider();

        SimpleFutureThread<FSMoveResult> sft = new SimpleFutureThread<FSMoveResult>(authCtx) {
            @Override
            protected FSMoveResult compute() throws Exception {
                FSMoveResult result = new FSMoveResult();
                result.paths = new ArrayList<>();
                try {
                    try (AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Moving items", items.length, StateUnit.NONE)) {
                        // Items are moved one by one and independently. A failure is recorded as a
                        // fatal message, with its code when it is a CodedException, and the loop
                        // continues.
                        for(FSMovingItem item: items) {
                            try {
                                if (item.isDirectory) {
                                    provider.moveDirectory(item.fromPath, item.toPath);
                                    result.paths.add(handler.browse(item.toPath, FSBrowseStrategy.DIRECTORY));
                                } else {
                                    provider.moveFile(item.fromPath, item.toPath);
                                    result.paths.add(handler.browse(item.toPath, FSBrowseStrategy.FILE));
                                }
                            } catch(CodedException codedException) {
                                result.messages.add(InfoMessage.fatal(codedException.getCode(), ExceptionUtils.getMessageWithCauses(codedException)));
                            } catch(Exception exception) {
                                result.messages.add(InfoMessage.fatal(ExceptionUtils.getMessageWithCauses(exception)));
                            }
                            result.summarize();
                            // Progress advances by one per item, whether the item succeeded or
                            // failed, toward a total of items.length.
                            state.increment(1);
                        }
                        // Invalidated once after the whole loop, even if some items failed,
                        // because earlier moves may already have changed paths.
                        graphService.invalidateCache();
                    }
                } finally {
                    // The handler built before the future started is closed here, whatever the
                    // outcome of the moves.
                    handler.close();
                }
                return result;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = new FuturePayload();
                // This action string identifies the move future.
                fp.action = "managed_folders_move";
                fp.displayName = "List importable SQL tables in ";
                return fp;
            }
        };

        // The TypeToken carries the generic response type, which erasure would otherwise lose.
        return futureService.runFuture(sft, 0L, new TypeToken<FutureResponse<FSMoveResult>>(){});
    }

    /**
     * Needs a write transaction in the context. The order is: pre-delete hook, dependent recipes,
     * labeling tasks, zone cleanup, sharing removal, event, and finally the folder definition
     * itself.
     */
    public void performDeletion(AuthCtx authCtx, String projectKey, String odbId, Set<TaggableObjectRef> ignored) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        ManagedFolder odb = null;
        // Only a CodedException from the lookup or the hook aborts deletion. Any other exception
        // is swallowed, which can leave odb null.
        try {
            odb = dao.getOrNull(projectKey, odbId);
            customPolicyHooksRegistry.onPreObjectDelete(authCtx, odb);
        } catch(CodedException e) {
            throw e;
        } catch(Exception e) {
            // noop
        }

        // delete recipes
        DeletionImpact di = computeDeletionImpact(authCtx, projectKey, odbId, ignored);
        // The impact is computed with the same ignored set, so referenced objects in it are kept.
        // Recipes found in other projects are deleted too.
        for(ImpactedRecipe recipe : di.deletedRecipes) {
            recipeSaveService.delete(recipe.projectKey, recipe.name);
        }

        // then labeling tasks
        for(ImpactedLabelingTask labelingTask : di.deletedLabelingTasks) {
            // ignored is passed on so that the labeling task's own dependents honour the same
            // exclusions.
            labelingTasksCRUDService.delete(authCtx, labelingTask.projectKey, labelingTask.id, ignored);
        }

        // send notification
        JsonObject details = new JsonObject();
        try {
            // Zone cleanup and the display name need the loaded folder. Errors are swallowed so
            // the deletion itself continues.
            if (odb != null) {
                flowZonesService.cleanupObjectFromZones(projectKey, odb);
                details.addProperty("objectDisplayName", odb.name);
            }
        } catch(Exception e) {
            // noop
        }
        try {
            // A failure to remove sharing is logged and does not stop the deletion.
            exposedObjectsService.removeExposedObject(authCtx, projectKey, ITaggingService.TaggableType.MANAGED_FOLDER, odbId);
        } catch (Exception e) {
            logger.warnV(e, "Unable to remove objet sharing for %s(%s) on project %s.", ITaggingService.TaggableType.MANAGED_FOLDER, odbId, projectKey);
        }

        // Published only after commit. The details lack a display name when the folder could not
        // be loaded.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.MANAGED_FOLDER, projectKey, odbId, t.getUser(), ActionType.MANAGED_FOLDER_DELETE).withDetails(details));

        // delete the folder
        dao.delete(projectKey, odbId);
    }

    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String folderId, Set<TaggableObjectRef> ignored) throws Exception {
        return computeDeletionImpact(authCtx, null, projectKey, folderId, ignored);
    }

    /**
     * Gathers recipes on both sides of the folder and labeling tasks reading it, across projects.
     * With contextProjectKey, that project's recipes and tasks are also scanned, and their
     * references are resolved relative to it and compared with the folder's location.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, @Nullable String contextProjectKey, String projectKey, String folderId, Set<TaggableObjectRef> ignored) throws Exception {
        DeletionImpact di = new DeletionImpact();

        AnyLoc folderLoc = new AnyLoc(projectKey, folderId);

        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(folderLoc);
        for(SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(sr, di, ignored);
        }
        if (contextProjectKey != null) {
            recipesDAO.listUnsafe(contextProjectKey).stream()
                .filter(sr -> sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(folderLoc))
                        || sr.getFlatOutputs().stream().map(output -> output.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(folderLoc)))
                .forEach(sr -> addRecipeToDeletionImpact(sr, di, ignored));
        }

        // Labeling tasks are taken only as successors, whereas recipes are taken as both
        // successors and predecessors.
        List<LabelingTask> successorLabelingTasks = graphService.getSuccessorLabelingTasksAcrossProjectsUnsafe(folderLoc);
        for(LabelingTask labelingTask : successorLabelingTasks) {
            addLabelingTaskToDeletionImpact(authCtx, labelingTask, di, ignored);
        }
        if (contextProjectKey != null) {
            labelingTasksDAO.listUnsafe(contextProjectKey).stream()
                    .filter(sr -> sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(folderLoc)))
                    .forEach(labelingTask -> addLabelingTaskToDeletionImpact(authCtx, labelingTask, di, ignored));
        }

        // implicit recipes
        FlowGraph graphUnsafe = graphService.getProjectGraphUnsafe(projectKey);
        // Flow graph nodes are addressed as "projectKey.folderId". A folder absent from the graph
        // contributes no implicit recipes.
        FlowComputable fdsUnsafe = graphUnsafe.getComputable(projectKey + "." + folderId);
        if (fdsUnsafe != null) {
            addImplicitRecipesToDeletionImpact(authCtx, fdsUnsafe.getSuccessors(), di, ignored);
        }

        // Applies the same rule as save(): a blank or "/" path is dangerous to drop, and dropping
        // is offered then only if allowClearRoot is set for the connection. Example: a blank path
        // and a null connection read dku.datasets.managed.no_connection.allowClearRoot.
        AvailableDeletionOptions availableOptions = new AvailableDeletionOptions();
        availableOptions.shouldGiveOptionToDropData = true;
        ManagedFolder odb = dao.getMandatoryUnsafe(projectKey, folderId);
        final AbstractFSConfig params = odb.getParamsAs(AbstractFSConfig.class);
        availableOptions.isDropDataDangerous = StringUtils.isBlank(params.path) || "/".equals(params.path);
        if(availableOptions.isDropDataDangerous) {
            String connectionName = StringUtils.defaultIfBlank(params.connection, "no_connection");
            boolean allowed = ApplicationConfigurator.getParams().getBoolParam("dku.datasets.managed." + connectionName + ".allowClearRoot", false);
            if(!allowed) {
                availableOptions.shouldGiveOptionToDropData = false;
            }
        }
        // Options are stored under the same "projectKey.folderId" key that the graph uses.
        di.availableOptions.put(projectKey + "." + folderId, availableOptions);

        return di;
    }

    /**
     * Skipped when the task's ref is in ignored. If computing the nested impact fails, this is
     * logged at info level and the task stays listed.
     */
    private void addLabelingTaskToDeletionImpact(AuthCtx authCtx, LabelingTask labelingTask, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        if(ignored == null || !ignored.contains(new TaggableObjectRef(labelingTask.getProjectKey(), TaggableType.LABELING_TASK, labelingTask.id))) {
            di.deletedLabelingTasks.add(new ImpactedLabelingTask(labelingTask.getProjectKey(), labelingTask.id, labelingTask.name));
            try {
                di.merge(labelingTasksCRUDService.computeDeletionImpact(authCtx, labelingTask.getProjectKey(), labelingTask.id, ignored));
            } catch(Exception e) {
                logger.info("Failed to compute labeling task deletion impact: ", e);
            }
        }
    }

    /**
     * A recipe is listed unless its ref, built from its project key and name, is in ignored.
     */
    private void addRecipeToDeletionImpact(SerializedRecipe sr, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        if(ignored == null || !ignored.contains(new TaggableObjectRef(sr.getProjectKey(), TaggableType.RECIPE, sr.name))) {
            di.deletedRecipes.add(new ImpactedRecipe(sr.getProjectKey(), sr.name, sr.type));
        }
    }

    /**
     * For each successor that is an implicit recipe, every dataset it feeds is listed as deleted
     * and its own deletion impact merged. An exception on one node is logged and the remaining
     * nodes are still processed.
     */
    private void addImplicitRecipesToDeletionImpact(AuthCtx authCtx, List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        for (GraphNode s : nodes) {
            try {
                if (s instanceof FlowImplicitRecipe) {
                    for (GraphNode ss : s.getSuccessors()) {
                        if (ss instanceof FlowDataset) {
                            FlowDataset fd = ((FlowDataset)ss);
                            SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                            di.deletedDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                            di.merge(datasetDeletionService.computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignored));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get dataset info: ", e);
            }
        }
    }

    /**
     * Clears the folder content first, then its job records, then build timestamps. A failure to
     * clear the content or job records is returned as a fatal message, not thrown. A timestamp
     * failure is only logged, because the content is already gone by then.
     */
    public InfoMessages clear(AuthCtx authCtx, ManagedFolder odb) {
        logger.info("Clear managed folder " + odb.getDisplayName() + " ("+odb.getFullId()+")");
        InfoMessages ret = new InfoMessages();
        // The folder is addressed as a DatasetLoc so the job and timestamp services, which key by
        // dataset location, can be reused.
        DatasetLocUtils.DatasetLoc dsLoc = new DatasetLocUtils.DatasetLoc(odb.projectKey, odb.id);
        try {
            // If clearing the content throws, the job records are left untouched.
            kernelsManagedFolderService.clear(authCtx, odb);
            jobsDatabaseService.clearForDataset(dsLoc);
        } catch (Exception e) {
            logger.warn("Failed to clear folder " + odb.getFullName(), e);
            return ret.withFatalV(ManagedFolderCodes.ERR_FOLDER_CLEAR_FAILED, "Unable to clear folder %s: %s", odb.getFullName(), ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            flowExecutionService.clearTimestampsForDataset(dsLoc);
        } catch (Exception e) {
            logger.warn("Unable to clear timestamps for folder " + odb.getFullName(), e);
        }
        return ret;
    }

    /**
     * Unlike the whole-folder clear, exceptions from the content clear or the job records
     * propagate here. Only the timestamp step is caught, and a completed call always returns an
     * empty message set.
     */
    public InfoMessages clear(AuthCtx authCtx, ManagedFolder odb, List<String> partitionIds) throws Exception {
        kernelsManagedFolderService.clear(authCtx, odb, partitionIds);
        DatasetLocUtils.DatasetLoc dsLoc = new DatasetLocUtils.DatasetLoc(odb.projectKey, odb.id);
        for (String partitionId: partitionIds) {
            jobsDatabaseService.clearForDataset(dsLoc, partitionId);
        }
        try {
            flowExecutionService.clearTimestampsForDatasetPartitions(dsLoc, partitionIds);
        } catch (Exception e) {
            logger.warn("Unable to clear timestamps for folder " + odb.getFullName(), e);
        }
        return new InfoMessages();
    }

    public FSPathOrDirectory getItemInfo(String projectKey, String folderId, String itemPath, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = dao.getMandatoryUnsafe(projectKey, folderId);
        ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
        FSProvider provider = handler.getProvider();
        // This try closes the provider once stat returns; the handler is not closed.
        try (provider) {
            return provider.stat(itemPath);
        }
    }

    /**
     * TEXT and JSON come from a successful decode, IMAGE, ARCHIVE and PDF from the content type,
     * and BINARY is the fallback.
     */
    public enum PreviewType {
        TEXT, IMAGE, BINARY, PDF, ARCHIVE, JSON
    }

    /**
     * head holds the decoded text of at most 64 KiB of bytes, and hasMore tells whether the item
     * was longer. For compressed items contentType is replaced by the type guessed for the inner
     * file.
     */
    public static class ItemPreview {
        String itemPath;
        String name;
        PreviewType type;
        String head;
        String charsetUsed;
        String contentType;
        long size;
        boolean hasMore;
    }

    /**
     * Matches content types with a slash whose end is zip, tar, bz or gz, optionally followed by
     * "2". Examples: "application/zip", "application/gzip", "application/x-tar" and
     * "application/x-bzip2" match, while "application/pdf" does not.
     */
    private static Pattern archiveMimeTypePattern = Pattern.compile("^.*\\/.*(zip|tar|bz|gz)2?$", Pattern.CASE_INSENSITIVE);

    /**
     * The Callable tries, in order: decompressing .gz or .bz2 items as text, classifying by
     * content type, decoding the raw bytes as text, and finally BINARY. Its finally block closes
     * the handler on every path.
     */
    public Callable<ItemPreview> handlePreviewRequest(String projectKey, String folderId, String itemPath, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = dao.getMandatoryUnsafe(projectKey, folderId);

        ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
        handler.getProvider();

        return new Callable<ItemPreview>(){
            @Override
            public ItemPreview call() throws Exception {
                try {
                    ItemPreview preview = new ItemPreview();
                    preview.itemPath = itemPath;
                    preview.name = FilenameUtils.getName(itemPath);
                    preview.contentType = handler.getFileContentType(itemPath);
                    EnrichedInputStream enrichedInputStream = handler.getInputStream(itemPath);
                    // size comes from the enriched stream, while hasMore is computed against
                    // handler.getFileSize, the stored item's size.
                    preview.size = enrichedInputStream.size();
                    long itemSizeFromHandler = handler.getFileSize(itemPath);

                    // The inner type is guessed from the name without its suffix. Example:
                    // "data.csv.gz" is guessed as "data.csv". If decoding fails, control falls
                    // through to the content-type checks.
                    if (itemPath.endsWith(".gz")) {
                        try (InputStream itemStream = new GzipCompressorInputStream(enrichedInputStream.rawStream())) {
                            String mimeTypeInside = DKUtils.guessMimeTypeFromExtension(itemPath.substring(0, itemPath.length() - ".gz".length()));
                            ItemPreview previewAsText = previewAsText(mimeTypeInside, preview, itemSizeFromHandler, itemStream);
                            if (previewAsText != null) {
                                return previewAsText;
                            }
                        }
                    }

                    if (itemPath.endsWith(".bz2")) {
                        try (InputStream itemStream = new BZip2CompressorInputStream(enrichedInputStream.rawStream())) {
                            String mimeTypeInside = DKUtils.guessMimeTypeFromExtension(itemPath.substring(0, itemPath.length() - ".bz2".length()));
                            ItemPreview previewAsText = previewAsText(mimeTypeInside, preview, itemSizeFromHandler, itemStream);
                            if (previewAsText != null) {
                                return previewAsText;
                            }
                        }
                    }

                    // The content-type checks run only when a type is known, and in this order:
                    // image prefix, archive pattern, then the two PDF types.
                    if (preview.contentType != null) {
                        if(preview.contentType.startsWith("image/")) {
                            preview.type = PreviewType.IMAGE;
                            return preview;
                        } else if (archiveMimeTypePattern.matcher(preview.contentType).matches()) {
                            preview.type = PreviewType.ARCHIVE;
                            return preview;
                        } else if (preview.contentType.equals("application/pdf") || preview.contentType.equals("application/x-pdf") ) {
                            preview.type = PreviewType.PDF;
                            return preview;
                        }
                    }

                    try (InputStream itemStream = enrichedInputStream.rawStream()) {
                        // The outer content type is passed as mimeType, so a successful decode
                        // leaves contentType unchanged.
                        ItemPreview previewAsText = previewAsText(preview.contentType, preview, itemSizeFromHandler, itemStream);
                        if (previewAsText != null) {
                            return previewAsText;
                        }
                    }

                    preview.type = PreviewType.BINARY;
                    return preview;
                } finally {
                    handler.close();
                }
            }
        };
    }

    /**
     * Returns null and leaves preview unchanged when no charset gives readable text. isText comes
     * from preview.contentType, the item's own type, not from mimeType.
     */
    private ItemPreview previewAsText(String mimeType, ItemPreview preview, long itemSizeFromHandler, InputStream itemStream) throws IOException {
        boolean isText = DKUtils.isTextLikeMimeType(preview.contentType);
        PreviewBuffer read = preparePreviewBuffer(itemStream, itemSizeFromHandler, maxPreviewLength);
        DecodedText decoded = tryDecodeWithCharsets(read.buffer(), maxPreviewLength, read.hasMoreBytes(), isText);
        if (decoded == null) {
            return null;
        }
        // The JSON test reads contentType before it is replaced below, so for a compressed item
        // the outer type decides.
        preview.type = "application/json".equals(preview.contentType) ? PreviewType.JSON : PreviewType.TEXT;
        preview.hasMore = read.hasMoreBytes();
        preview.charsetUsed = decoded.charset().name();
        preview.head = decoded.text();
        preview.contentType = mimeType;
        return preview;
    }

    /** The bytes read for a preview, and whether the item holds more than them. */
    public record PreviewBuffer(ByteBuffer buffer, boolean hasMoreBytes) {
        /**
         * Copies the bytes up to the limit from a duplicate, so the shared buffer's position is
         * not moved.
         */
        public byte[] asArray() {
            byte[] bytes = new byte[buffer.limit()];
            buffer.duplicate().rewind().get(bytes);
            return bytes;
        }
    }

    /**
     * The decoded preview text and the charset that produced it.
     */
    public record DecodedText(String text, Charset charset) {}

    /**
     * Reads at most maxLength bytes in a single read call. Example: for a 100000-byte item of
     * which 65536 bytes were read, hasMoreBytes is true. An empty read never reports more.
     */
    public static PreviewBuffer preparePreviewBuffer(InputStream itemStream, long itemSize, int maxLength) throws IOException {
        byte[] readBytes = new byte[maxLength];
        // A single read may return fewer bytes than the stream holds, so the head can be shorter
        // than maxLength. A read of -1 or 0 yields an empty buffer.
        int readFromStream = itemStream.read(readBytes);
        ByteBuffer buffer = readFromStream > 0 ? ByteBuffer.wrap(readBytes, 0, readFromStream) : ByteBuffer.allocate(0);
        return new PreviewBuffer(buffer, (readFromStream > 0) && (itemSize > readFromStream));
    }

    /**
     * Tries UTF-8 first, then ISO-8859-1, and returns null when neither gives readable text.
     * ISO-8859-1 maps every byte, so the second attempt fails only on control characters or long
     * lines.
     */
    public static DecodedText tryDecodeWithCharsets(ByteBuffer buffer, int maxLength, boolean hasMoreBytes, boolean isText) {
        Charset[] charsets = {StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1};
        for(Charset charset : charsets) {
            logger.info("Trying to get sample with charset " + charset.name());
            CharsetDecoder decoder = charset.newDecoder();
            // REPORT makes invalid bytes produce an error result instead of replacement
            // characters, which is what lets a failed UTF-8 attempt fall back to ISO-8859-1.
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            // Both charsets yield at most one char per input byte, so 2 * maxLength chars always
            // fits the decoded output.
            CharBuffer decoded = CharBuffer.allocate(maxLength * 2);
            // The same buffer serves both attempts, so the position advanced by the UTF-8 attempt
            // must be reset.
            buffer.rewind();
            // endOfInput is false when more bytes exist. A multibyte character cut off at the
            // buffer boundary is then left undecoded instead of being reported as malformed.
            CoderResult decoding = decoder.decode(buffer, decoded, !hasMoreBytes);
            // Only malformed or unmappable input counts as an error; underflow, including a
            // trailing partial character, still produces a preview.
            if(!decoding.isError()) {
                decoded.flip();
                String previewHead = decoded.toString();
                // Strange characters always reject a charset, while the long-line test is skipped
                // for text-like types. Example: one 4000-char line is accepted for a text type but
                // rejected for a non-text type.
                if(!hasStrangeCharacters(previewHead) && (isText || !hasLongLine(previewHead))) {
                    return new DecodedText(previewHead, charset);
                }
            }
        }
        return null;
    }

    /**
     * Only chars 0 to 8 count, so tab (9), newline (10) and carriage return (13) pass.
     */
    private static boolean hasStrangeCharacters(String s) {
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c <= 8) {
                return true;
            }
        }
        return false;
    }

    /**
     * A line is a run between '\n' characters, so "\r\n" files split the same way. More than 3072
     * chars on a line counts as long.
     */
    private static boolean hasLongLine(String s) {
        String[] lines = s.split("\n");
        for(String line : lines) {
            if(line.length() > 3 * 1024) {
                return true;
            }
        }
        return false;
    }


    /**
     * The provider is requested now, in the caller's phase, and its result is discarded. The
     * Callable closes the handler as soon as the raw stream is obtained, before the caller reads
     * from it.
     */
    public Callable<InputStream> createPreviewImageStream(String projectKey, String folderId, String itemPath, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = dao.getMandatoryUnsafe(projectKey, folderId);

        ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
        handler.getProvider();
        return () -> {
            try {
                return handler.getInputStream(itemPath).rawStream();
            } finally {
                handler.close();
            }
        };
    }

    public void handlePreviewImageRequest(HttpServletResponse resp, String contentType, Callable<InputStream> previewImage) throws Exception {
        try (InputStream picData = previewImage.call()){
            // The content type is set before any body bytes are copied; try-with-resources closes
            // the picture stream after the copy.
            resp.setContentType(contentType);
            IOUtils.copy(picData, resp.getOutputStream());
        }
    }

    public Callable<FSBrowsePath> handleBrowseRequest(String projectKey, String folderId, String rawPath, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = dao.getMandatoryUnsafe(projectKey, folderId);

        final String path;
        // An empty path browses the folder root "/" with no variable expansion; any other path is
        // expanded for the folder's project.
        if (rawPath.length() == 0) {
            path = "/";
        } else {
            VariablesContext vc = variablesService.getContext(mf.getProjectKey());
            vc.add("projectKey", mf.getProjectKey());
            vc.add("odbId", mf.getId());
            path = VariablesUtils.expand(mf.getProjectKey(), rawPath);
        }

        final ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx);
        handler.getProvider();

        logger.info("Browse " + path + " from " + projectKey + "." + folderId);

        return new Callable<FSBrowsePath>(){
            @Override
            public FSBrowsePath call() throws Exception {
                try {
                    // The handler is closed whether or not browsing succeeds.
                    return handler.browseDirectory(path);
                } finally {
                    handler.close();
                }
            }
        };
    }

    /*
     * The _NT forms are called with no transaction attached: the folder is read and its handler
     * built inside a short read transaction, and the file system work runs after it is closed.
     */
    public FSBrowsePath handleBrowseRequest_NT(String projectKey, String folderId, String rawPath, AuthCtx authCtx) throws Exception {
        Callable<FSBrowsePath> browse;
        try (Transaction t = transactionService.beginRead()) {
            browse = handleBrowseRequest(projectKey, folderId, rawPath, authCtx);
        }
        return browse.call();
    }

    public void handleCreateSubFolderRequest_NT(String projectKey, String odbId, String path, AuthCtx authCtx) throws Exception {
        Callable<Void> create;
        try (Transaction t = transactionService.beginRead()) {
            create = handleCreateSubFolderRequest(projectKey, odbId, path, authCtx);
        }
        // Runs after the read transaction has closed, doing the directory creation and closing the
        // handler.
        create.call();
    }

    public ItemPreview handlePreviewRequest_NT(String projectKey, String folderId, String itemPath, AuthCtx authCtx) throws Exception {
        Callable<ItemPreview> preview;
        try (Transaction t = transactionService.beginRead()) {
            preview = handlePreviewRequest(projectKey, folderId, itemPath, authCtx);
        }
        return preview.call();
    }

    public FSPathOrDirectory getItemInfo_NT(String projectKey, String folderId, String itemPath, AuthCtx authCtx) throws Exception {
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead()) {
            // Only the folder definition is read inside the transaction; the handler is built
            // after it closes.
            mf = dao.getMandatoryUnsafe(projectKey, folderId);
        }
        // As in getItemInfo, this closes the provider, not the handler.
        try (FSProvider provider = ((ManagedFolderHandler) mf.buildHandler(authCtx)).getProvider()) {
            return provider.stat(itemPath);
        }
    }

    public void handlePreviewImageRequest_NT(String projectKey, String folderId, String itemPath, AuthCtx authCtx, String contentType, HttpServletResponse resp) throws Exception {
        Callable<InputStream> previewImage;
        try (Transaction t = transactionService.beginRead()) {
            previewImage = createPreviewImageStream(projectKey, folderId, itemPath, authCtx);
        }
        // The response is written after the read transaction has closed.
        handlePreviewImageRequest(resp, contentType, previewImage);
    }

    /**
     * Returns null when no PDF is cached and convertIfMissing is false.
     */
    public ScreenshotterService.CachedPdfPreview handlePreviewDocumentAsPdfRequest_NT(String projectKey, String folderId, String itemPath, AuthCtx authCtx,
                                                                                      boolean convertIfMissing, boolean forceRefresh) throws Exception {
        // The document is referenced by folder id and path within the given project; the
        // screenshotter service looks up or converts the PDF.
        InputRefs.ManagedFolderDocumentRef documentRef = new InputRefs.ManagedFolderDocumentRef();
        documentRef.managedFolderRef = folderId;
        documentRef.filePath = itemPath;
        return screenshotterService.getOrCreatePdfPreviewFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, convertIfMissing, forceRefresh);
    }

    /**
     * These three methods delegate to the screenshotter service and open no transaction.
     */
    public boolean canConvertDocumentsToPdfPreview_NT() {
        return screenshotterService.canConvertManagedFolderDocumentsToPdfPreview();
    }

    public long getDocumentPreviewMaxInputSizeBytes_NT() {
        return screenshotterService.getDocumentPreviewMaxInputSizeBytes();
    }

    public Set<String> getDocumentPreviewConvertibleExtensions_NT() {
        return screenshotterService.getDocumentPreviewConvertibleExtensions();
    }

    /**
     * Folders with no connection pass unchecked. Otherwise the connection must be freely usable by
     * authCtx and must allow managed folders. The admin bypass flag lifts only the second
     * requirement, and a failure throws SecurityException, e.g. "You may not save a managed folder
     * on connection fs1".
     */
    private static void checkConnectionPermission(AbstractFSConfig params, AuthCtx authCtx, String action) throws IOException, DKUSecurityException {
        // authCtx must not be null; this check runs only when assertions are enabled.
        assert authCtx != null;

        String connection = params.getConnection();
        if (connection != null) {
            DSSConnection connectionObj = ConnectionsDAO.get().getMandatoryConnectionUnsafeUnexpanded(authCtx, connection);

            boolean allowManagedFolders = connectionObj.allowManagedFolders;

            if (!allowManagedFolders) {
                if (DKUApp.getParams().getBoolParam("dku.security.unsafe.securityBypasses.allowManagedFoldersDespiteConnectionRejectingThem", false)) {
                    logger.warn("UNSECURE: Disabling security check for 'allowManagedFolders' flag on connections (requested by admin)");
                    allowManagedFolders = true;
                }
            }

            if (!connectionObj.isFreelyUsableBy(authCtx)
                    || !allowManagedFolders) {
                throw new SecurityException("You may not " + action  + " connection " + connection);
            }
        }
    }

    /**
     * Static so that the static decoding helpers above can log as well.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.managedfolders");
}
