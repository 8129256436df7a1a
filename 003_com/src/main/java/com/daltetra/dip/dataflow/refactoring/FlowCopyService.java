/*
 * Copies a chosen part of a project flow into a target project: computables such as datasets and
 * folders, plus recipes, labeling tasks and flow zones. copySubflow runs the steps in a fixed
 * order: create the project and zone if asked, expose foreign computables, copy local computables,
 * then recipes, labeling tasks and zones. This order lets later steps find the new names and
 * created items that earlier steps recorded. getIdAfterCopy decides for each reference whether it
 * points at a renamed copy, stays as it is, becomes local or must be exposed. The
 * CopySubflowOptions instance carries the rename maps and generated ids that every step shares.
 * testCopySubflow_NT runs the same copy in a non-committable transaction to collect dataset name
 * warnings, while copyData_T and copyData_NT copy stored data inside and outside a transaction.
 */
package com.daltetra.dip.dataflow.refactoring;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelHandlingType;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.datasets.DatasetHandler.DatasetMeta;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets.FilesInFolderConfig;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSBrowsePath;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskInput;
import com.daltetra.dip.labeling.LabelingTask.LabelingTaskOutput;
import com.daltetra.dip.labeling.LabelingTasksCRUDService;
import com.daltetra.dip.labeling.LabelingTasksDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.MECPaths;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetRenameService;
import com.daltetra.dip.server.datasets.DatasetSaveService.DatasetCreationContext;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsSaveService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointMeta;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-copy state of its own: everything a copy run builds up lives in the
 * CopySubflowOptions and CopySubflowResponse handed through the methods, so one instance serves
 * concurrent callers as long as each brings its own options.
 */
@Service
public class FlowCopyService {

    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private LabelingTasksDAO labelingtasksDAO;
    @Autowired private ManagedFolderDAO managedFoldersDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private LabelingTasksCRUDService labelingTasksCRUDService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private TaggableObjectsSaveService taggableObjectsSaveService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSub;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private FlowGraphService graphService;
    @Autowired private OffloadRestorationService offloadRestorationService;
   
    /**
     * With NEW_PROJECT, copySubflow creates the target project first and testCopySubflow_NT builds
     * its dataset checks while its transaction is still open. copySubflow expects a value other
     * than CURRENT_PROJECT.
     */
    public enum TargetMode {
        CURRENT_PROJECT,
        EXISTING_PROJECT,
        NEW_PROJECT;
    }
    
    /**
     * Read only when copyToFlowZone is set. CREATE makes a new zone from zoneName and zoneColor
     * and stores its id in selectedZone. SELECT creates nothing and uses selectedZone as the
     * caller gave it.
     */
    public enum ZoneCreationMode {
        CREATE,
        SELECT;
    }
    
    /**
     * Collects the info messages merged from the dataset name-safety checks done by
     * testCopySubflow_NT.
     */
    public static class CopySubflowTestResponse extends InfoMessages {
    }
    
    /**
     * Pairs an object read from the source with the copy saved in the target. needsToMoveRef scans
     * these copies to decide which computables a copied zone may list. No equals is defined, so
     * each pair is its own entry in the response set.
     */
    public static class CopiedSublowItem {
        public TaggableObject original;
        public TaggableObject copy;
        
        public CopiedSublowItem(TaggableObject original, TaggableObject copy) {
            this.original = original;
            this.copy = copy;
        }
        
    }
    
    /**
     * Holds pairs for local computables and labeling tasks only. Recipes and flow zones are
     * created without being recorded here.
     */
    public static class CopySubflowResponse extends InfoMessages {
        public Set<CopiedSublowItem> createdItems = new HashSet<>();
    }
    
    static DKULogger logger = DKULogger.getLogger("dku.flow.subflowCopy");
    
    public CopySubflowTestResponse startCopySubflow(Set<TaggableObjectRef> topCopy, AuthCtx authCtx) {
        CopySubflowTestResponse results = new CopySubflowTestResponse();
        return results;
    }
    
    /**
     * Runs the whole copy as a trial to report name clashes for managed datasets and returns the
     * merged messages. datasetsToCheck starts as an empty map, so the finally block below always
     * has a collection to close.
     */
    public CopySubflowTestResponse testCopySubflow_NT(Set<TaggableObjectRef> toCopy, String originProjectKey, CopySubflowOptions options, AuthCtx authCtx) throws Exception {
        Map<Dataset, DatasetTestHandler> datasetsToCheck = Collections.emptyMap();
        CopySubflowResponse resp;
        // The transaction is opened as non-committable, and this method closes it without
        // committing, so the copy only serves to produce the dataset models checked below.
        try(Transaction t = transactionService.beginNonCommittableWriteAsLoggedInUser(authCtx)) {
            resp = copySubflow(toCopy, options, authCtx);
            // For a new project the test handlers are built while the transaction that created the
            // project is still open. For existing targets they are built after it closes, from the
            // same copied dataset models kept in resp.
            if (options.targetMode == TargetMode.NEW_PROJECT) {
                datasetsToCheck = getDatasetsToCheck(authCtx, resp);
            }
        }  
        if (options.targetMode != TargetMode.NEW_PROJECT) {
            datasetsToCheck = getDatasetsToCheck(authCtx, resp);
        }

        CopySubflowTestResponse results = new CopySubflowTestResponse();
        try {
            // Each remaining copied dataset is asked whether its name is safe for a managed
            // dataset, and all resulting messages are merged into one response. The finally block
            // closes every handler even when a check throws.
            for (Entry<Dataset, DatasetTestHandler> entry : datasetsToCheck.entrySet()) {
                SerializedDataset dsModel = entry.getKey().getModel();
                DatasetTestHandler testHandler = entry.getValue();
                logger.info(String.format("Checking name safety for dataset name: %s", dsModel.getFullId()));
                InfoMessages messages = testHandler.checkManagedDatasetNameSafety(dsModel.name);
                results.mergeFrom(messages);
            }
        } finally {
            closeDatasetTestHandlersNoFail(datasetsToCheck.values());
        }
        return results;
    }

    /**
     * Performs the copy inside the caller's transaction and returns the pairs of local computables
     * and labeling tasks it created.
     */
    public CopySubflowResponse copySubflow(Set<TaggableObjectRef> toCopy, CopySubflowOptions options, AuthCtx authCtx) throws Exception {
        // Callers must choose EXISTING_PROJECT or NEW_PROJECT. The assert checks this only when
        // assertions are enabled.
        assert(options.targetMode != TargetMode.CURRENT_PROJECT);
        
        // The new project must exist before any object or zone is saved into it, so it is created
        // first from the key, name and folder id in the options.
        if (options.targetMode == TargetMode.NEW_PROJECT) {
            logger.info("Create project for copy: " + options.targetProjectKey);
            projectsService.create(options.targetProjectKey, options.targetProjectName, options.targetProjectFolderId);
        }

        logger.info("Copy subflow with " + toCopy.size() +  " items. Mode: " + options.targetMode);
        CopySubflowResponse ret = new CopySubflowResponse();
        
        // partitioningBy always yields both the true and false keys, so both lists below are
        // non-null even when one side is empty.
        Map<Boolean, List<TaggableObjectRef>> refsByComputability = toCopy.stream()
                .collect(Collectors.partitioningBy(ref -> FlowComputable.FCType.isFlowComputable(ref.type)));

        List<TaggableObjectRef> computableRefs = refsByComputability.get(true);
        List<TaggableObjectRef> nonComputableRefs = refsByComputability.get(false);
        
        // A computable is local when its id resolves to the project it was listed under. An id
        // written with another project prefix, of the form OTHER.x, resolves elsewhere and is
        // foreign, so it is only exposed and never duplicated.
        Map<Boolean, List<TaggableObjectRef>> computableRefsByLocality = computableRefs.stream()
                .collect(Collectors.partitioningBy(ref -> ref.projectKey.equals(ref.getLoc().resolved().getProjectKey())));

        List<TaggableObjectRef> foreignComputableRefs = computableRefsByLocality.getOrDefault(false, Collections.emptyList());
        List<TaggableObjectRef> localComputableRefs = computableRefsByLocality.getOrDefault(true, Collections.emptyList());

        // Non-computables are grouped by type. Only recipes, labeling tasks and flow zones are
        // copied, and any other type makes the method throw at its end.
        Map<ITaggingService.TaggableType, List<TaggableObjectRef>> nonComputableRefsPerType = nonComputableRefs.stream().collect(Collectors.groupingBy(ref -> ref.type));
        List<TaggableObjectRef> recipeRefs = nonComputableRefsPerType.getOrDefault(ITaggingService.TaggableType.RECIPE, Collections.emptyList());
        List<TaggableObjectRef> labelingTaskRefs = nonComputableRefsPerType.getOrDefault(ITaggingService.TaggableType.LABELING_TASK, Collections.emptyList());
        List<TaggableObjectRef> flowRefs = nonComputableRefsPerType.getOrDefault(ITaggingService.TaggableType.FLOW_ZONE, Collections.emptyList());

        // No zone is created for an empty selection or when no creation mode is given. In SELECT
        // mode the switch does nothing and selectedZone is used as supplied.
        if ((toCopy.size() > 0) && options.copyToFlowZone && options.zoneCreationMode != null) {
            // create zone before object, so we can assign it to the zone on creation (to avoid moving it). Otherwise no need to create before.
            switch (options.zoneCreationMode) {
            case CREATE:
                Zone zone = new Zone(null, options.zoneName, options.zoneColor, options.targetProjectKey);
                flowZonesService.create(options.targetProjectKey, zone, authCtx);
                // Every later attach call reads selectedZone, so the new zone id must be stored
                // before any object is copied. The graph cache is invalidated because the target's
                // zone set has just changed.
                options.selectedZone = zone.getId();
                graphService.invalidateCache(options.targetProjectKey);
                break;
            }
        }
        
        
        // Foreign computables are not duplicated. copyForeignComputable only exposes them to the
        // target, and skips them when the target is the listing project or their own project.
        for (TaggableObjectRef nonLocalComputableRef : foreignComputableRefs) {
            copyForeignComputable(nonLocalComputableRef, options.targetProjectKey, authCtx);  
        }

        // Local computables are copied first, so recipes and labeling tasks copied later refer to
        // objects already saved in the target, and their copies sit in createdItems for
        // needsToMoveRef.
        for (TaggableObjectRef localComputableRef : localComputableRefs) {
            TaggableObject original = taggableObjectsReadService.getMandatoryUnsafe(localComputableRef.projectKey, localComputableRef.type, localComputableRef.id);
            TaggableObject copy = copyLocalComputable(localComputableRef, options, toCopy, authCtx);
            // With copyToFlowZone the copy goes into the chosen zone. Otherwise it is attached to
            // the zone id that holds the original in its source project. Example: a dataset in
            // zone z1 of project A copied to B is attached to zone id z1 in B.
            String zoneId = options.copyToFlowZone ? 
                    options.selectedZone :
                    flowZonesService.retrieveZone(localComputableRef.projectKey, original);
            flowZonesService.attachObjectToZone(zoneId, copy.getProjectKey(), copy, true);
            ret.createdItems.add(new CopiedSublowItem(original, copy));
            
            // Only inline dataset contents are copied here, inside the current transaction.
            // Folder, model and upload files are copied only by copyData_NT, which this method
            // does not call.
            copyData_T(original, copy, authCtx);
        }

        // Recipes are not added to createdItems. copyRecipe records their new names in recipeNames
        // when that map is set.
        for (TaggableObjectRef recipeRef : recipeRefs) {
            copyRecipe(recipeRef, options, toCopy, authCtx);
        }
        
        for (TaggableObjectRef labelingTaskRef : labelingTaskRefs) {
            TaggableObject original = taggableObjectsReadService.getMandatoryUnsafe(labelingTaskRef.projectKey, labelingTaskRef.type, labelingTaskRef.id);
            LabelingTask copy = copyLabelingTask(labelingTaskRef, options, toCopy, authCtx);
            ret.createdItems.add(new CopiedSublowItem(original, copy));
        }
        
        // Zones are copied last, so recipeNames, labelingTaskNames and createdItems already
        // describe everything copied. copyFlowZone needs this when it renames zone items and
        // filters them.
        copyFlowZones(toCopy, options, ret, flowRefs, authCtx);

        if (!flowRefs.isEmpty()) {
            // have to invalidate cache after copy/paste of zones cause
            // items for new zones cache has been force build when creating zones
            // and copy-paste of items after this creation lead to inconsistent cache
            graphService.invalidateCache(options.targetProjectKey);
        }

        // Any non-computable type besides the three handled ones makes the method throw here,
        // after the other copies have run.
        nonComputableRefsPerType.keySet().stream()
            .filter(refType -> !ITaggingService.TaggableType.RECIPE.equals(refType))
            .filter(refType -> !ITaggingService.TaggableType.FLOW_ZONE.equals(refType))
            .filter(refType -> !ITaggingService.TaggableType.LABELING_TASK.equals(refType))
            .findFirst()
            .ifPresent(refType -> {
                throw ErrorContext.iaef("Cannot copy type %s", refType);
            });

        return ret;
    }


    /**
     * Copies each selected zone. The default zone is handled after the others, because its item
     * list is built from the whole selection rather than read from the zone itself.
     */
    private void copyFlowZones(
            Set<TaggableObjectRef> toCopy,
            CopySubflowOptions options,
            CopySubflowResponse response,
            List<TaggableObjectRef> flowRefs,
            AuthCtx authCtx
    ) throws Exception {
        Zone defaultZone = null;

        Set<SmartObjectRef> objectsInNonDefaultZone = new HashSet<>();

        for (TaggableObjectRef flowZoneRef : flowRefs) {
            Zone originalZone = (Zone) taggableObjectsReadService.getMandatory(flowZoneRef);
            if (originalZone.isDefaultZone()) {
                defaultZone = originalZone;
                continue;
            }
            // A non-default zone passes its own stored items. With copyZoneContent those items are
            // also gathered, so the default zone copy leaves them out.
            copyFlowZone(originalZone, originalZone.getItems(), options,authCtx, response);
            if (options.copyZoneContent) {
                objectsInNonDefaultZone.addAll(originalZone.getItems());
            }
        }

        // The default zone copy takes every selected object that is not a zone, minus the items
        // gathered from the copied non-default zones. The refs are built with a null project key.
        // Without copyZoneContent it gets no items at all.
        if (defaultZone != null) {
            Set<SmartObjectRef> defaultZoneItems = !options.copyZoneContent ? Collections.emptySet() :
                toCopy
                    .stream()
                    .filter(tof -> tof.type != ITaggingService.TaggableType.FLOW_ZONE)
                    .map(tof -> new SmartObjectRef(null, tof.type, tof.id))
                    .collect(Collectors.toSet());
            defaultZoneItems.removeAll(objectsInNonDefaultZone);
            copyFlowZone(defaultZone, defaultZoneItems, options, authCtx, response);
        }

    }


    /**
     * Builds one test handler per copied dataset, keyed by its Dataset in insertion order. If
     * building any handler fails, the handlers already built are closed before the exception is
     * rethrown, so the caller never receives a partly built map.
     */
    private Map<Dataset, DatasetTestHandler> getDatasetsToCheck(AuthCtx authCtx, CopySubflowResponse resp) throws Exception {
        Map<Dataset, DatasetTestHandler> mapping = new LinkedHashMap<>();
        try {
            for (CopiedSublowItem to : resp.createdItems) {
                if (to.copy.getTaggableType() == ITaggingService.TaggableType.DATASET) {
                    SerializedDataset ds = (SerializedDataset) to.copy;
                    Dataset dataset = Dataset.fromSerialized(ds);
                    // Check if the dataset is in Files In Folder mode to avoid having side effects on the content of folders
                    if (BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(ds.type)) {
                        continue;
                    }
                    logger.info(String.format("Adding new dataset to check for name safety: %s", ds.getFullId()));
                    DatasetTestHandler dh = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, DatasetTestHandler.class);
                    mapping.put(dataset, dh);
                }
            }
            return mapping;
        } catch(Exception e) {
            closeDatasetTestHandlersNoFail(mapping.values());
            throw e;
        }

    }

    /**
     * Tries to close every handler even if some fail. Failures are only logged, so a close error
     * never replaces the caller's result or exception.
     */
    private void closeDatasetTestHandlersNoFail(Collection<DatasetTestHandler> testHandlers) {
        logger.info("Closing all dataset tests handlers");
        for (DatasetTestHandler testHandler : testHandlers) {
            try {
                testHandler.close();
            } catch (Exception e) {
                logger.error(String.format("Cannot close dataset test handler %s", testHandler.getClass().getSimpleName()), e);
            }
        }
    }

    /**
     * Example: a ref listed under project A with an id resolving to project OTHER, copied to
     * target B, makes OTHER's object exposed to B. With target A or OTHER nothing is done.
     */
    private void copyForeignComputable(TaggableObjectRef ref, String targetProjectKey, AuthCtx authCtx) throws IOException, LicenseLimitException, DKUSecurityException, CodedException {
        String contextProjectKey = ref.projectKey;
        String sourceProjectKey = ref.getLoc().resolved().getProjectKey();
        boolean copyToSameProject = targetProjectKey.equals(contextProjectKey);
        boolean becomesLocal = sourceProjectKey.equals(targetProjectKey);
        
        if (copyToSameProject) {
            logger.info("Skip copy foreign object to same project");
            return;
        }
        if (becomesLocal) {
            logger.info("Skip copy foreign object to its origin project");
            return;
        }
        expose(sourceProjectKey, targetProjectKey, ref, authCtx);
    }
    
    /**
     * Creates and saves the target copy of one local computable and returns it. The ref must be
     * local and of one of the six types listed below. The asserts check this only when assertions
     * are enabled, while the final else throws for any other type.
     */
    private TaggableObject copyLocalComputable(TaggableObjectRef ref, CopySubflowOptions options, Set<TaggableObjectRef> toCopy, AuthCtx authCtx) throws Exception {
        assert (ref.projectKey.equals(ref.getLoc().resolved().getProjectKey()));

        EnumSet<ITaggingService.TaggableType> computableTypes = EnumSet.of(
                ITaggingService.TaggableType.DATASET, 
                ITaggingService.TaggableType.MANAGED_FOLDER, 
                ITaggingService.TaggableType.STREAMING_ENDPOINT,
                ITaggingService.TaggableType.SAVED_MODEL, 
                ITaggingService.TaggableType.MODEL_EVALUATION_STORE,
                ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE);
        assert (computableTypes.contains(ref.type));
        
        // The copy starts as a deep JSON copy, so the edits below never change the original object
        // held here.
        TaggableObject original = taggableObjectsReadService.getMandatory(ref);
        TaggableObject copy = JSON.deepCopy(original);
        
        // The original is tagged and saved at once, before the copy is built, so it keeps the tag
        // even if a later step of this copy throws.
        if (StringUtils.isNotBlank(options.oldItemsTag)) {
            original.tags.add(options.oldItemsTag);
            taggableObjectsSaveService.save(original);
        }
        
        // This ref is itself in toCopy and local, so getIdAfterCopy returns the renamed id, a
        // memoized generated id, or the unchanged id when renaming is off.
        copy.setId(getIdAfterCopy(ref, options, toCopy, authCtx));
        copy.setProjectKey(options.targetProjectKey);
        
        // An object with the same type and id already in the target stops the copy. Without
        // renaming, copying a dataset into a project that already has that name fails here.
        if (taggableObjectsReadService.getOrNullUnsafe(copy.getProjectKey(), copy.getTaggableType(), copy.getId()) != null) {
            throw ErrorContext.iaef("%s already exists: %s", copy.getTaggableType().toHumanReadableString(), copy.getFullId());
        }
        TaggableObjectRef newRef = new TaggableObjectRef(copy);

        // The copy is stamped as newly created by the current user, and its version tag is set
        // equal to the creation tag.
        copy.creationTag = new VersionTag(authCtx.getAssociatedDSSUserOrIdentifier());
        copy.versionTag = copy.creationTag;

        // dontCopyTags drops the inherited tags. A null list is also replaced, so newItemsTag can
        // always be added.
        if (options.dontCopyTags || copy.tags == null) {
            copy.tags = new ArrayList<>();
        }

        if (StringUtils.isNotBlank(options.newItemsTag)) {
            copy.tags.add(options.newItemsTag);
        }
        
        if (ref.type == ITaggingService.TaggableType.DATASET) {
            SerializedDataset copySD = (SerializedDataset) copy;
            // The policy hook is told whether this is a plain creation in the same project or a
            // copy from another project, named by the original project key and id.
            DatasetCreationContext dsCtx = original.getProjectKey().equals(options.targetProjectKey) ? DatasetCreationContext.buildDefault() :
                DatasetCreationContext.buildCopyFromAnotherProject(original.getProjectKey(), original.getId());
            customPolicyHooksRegistry.onPreDatasetCreation(authCtx, copySD, dsCtx);

            String connectionName = copySD.getParams().getConnection();
            // Only managed datasets with a connection get their storage params refilled for the
            // copy. The connection is read unexpanded and must exist. Their explore file is copied
            // as well.
            if (copySD.managed && StringUtils.isNotBlank(connectionName)) {
                DSSConnection connection = connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, connectionName);
                if (connection == null) {
                    throw ErrorContext.iaef("Connection '%s' does not exist", connectionName);
                }
                Dataset ds = Dataset.fromSerializedUnsafe(copySD);
                DatasetMeta<?, ?> newMeta = DatasetHandlerFactory.getMeta(copySD.type);
                newMeta.fillManagedDatasetParams(ds, connection, null /* Schema handling */, true /* CopyPaste */);
                
                copyDatasetChartsAndExplore(original, copy, authCtx);
            }
            // A files-in-folder dataset points at a folder by smart id. That id is resolved
            // against the original project and remapped like any other reference, which may point
            // it at the copied folder or expose the source folder to the target.
            if (BuiltinFSDatasets.FILES_IN_FOLDER_META.getType().equals(copySD.type)) {
                FilesInFolderConfig params = copySD.getParamsAs(FilesInFolderConfig.class);
                AnyLoc loc = AnyLoc.resolveSmart(original.getProjectKey(), params.folderSmartId);
                TaggableObjectRef underlyingFolderRef = new TaggableObjectRef(
                    loc.getProjectKey(), ITaggingService.TaggableType.MANAGED_FOLDER, loc.getId());
                params.folderSmartId = getIdAfterCopy(underlyingFolderRef, options, toCopy, authCtx);
            } else if ("JobsDB".equals(copySD.type)) {
                JobsdbDatasetParams params = copySD.getParamsAs(JobsdbDatasetParams.class);
                if (params.scope == JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT) {
                    AnyLoc loc = AnyLoc.resolveSmart(original.getProjectKey(), params.smartName);
                    TaggableObjectRef underlyingComputableRef = new TaggableObjectRef(loc.getProjectKey(), ITaggingService.TaggableType.DATASET, loc.getId());
                    params.smartName = getIdAfterCopy(underlyingComputableRef, options, toCopy, authCtx);
                }
            }
            // Manual lineage is cleared instead of being carried to the copy.
            copySD.manualDataLineage = null;
            
        } else if (ref.type == ITaggingService.TaggableType.MANAGED_FOLDER) {
            ManagedFolder mf = (ManagedFolder) copy;
            String connectionName = mf.params.connection;
            if (StringUtils.isNotBlank(connectionName)) {
                DSSConnection connection = connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, connectionName);
                if (connection == null) {
                    throw ErrorContext.iaef("Connection '%s' does not exist", connectionName);
                }
                DatasetMeta<?, ?> newMeta = DatasetHandlerFactory.getMeta(mf.getType());
                newMeta.fillManagedFolderParams(mf, connection, true /* CopyPaste */);
            }
        } else if (ref.type == ITaggingService.TaggableType.STREAMING_ENDPOINT) {
            StreamingEndpoint se = (StreamingEndpoint) copy;
            StreamingEndpointMeta meta = StreamingEndpointsRegistry.getMeta(se.type);
            meta.fillCopyParams(se);
        } else if (ref.type == ITaggingService.TaggableType.SAVED_MODEL) {
            SavedModel sm = (SavedModel) copy;
            if (sm.savedModelType.savedModelHandlingType == SavedModelHandlingType.RETRIEVAL_AUGMENTED_LLM) {
                SavedModelInlineVersion version = sm.getActiveSaveModelInlineVersion();
                if (version.ragllmSettings != null) {
                    version.ragllmSettings.kbRef = getIdAfterCopy(getComputableRef(ref.projectKey, version.ragllmSettings.kbRef), options, toCopy, authCtx);
                }
            }
        } else if (ref.type == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
            // no special parameters to modify
        } else if (ref.type == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE) {
            // no special parameters to modify
        } else {
            throw new Error("Unreachable");
        }
        
        // Saving comes after all remapping, so the stored copy already holds its final references.
        taggableObjectsSaveService.save(copy);
        
        // A saved dataset copy is registered as never built when the cache service accepts it,
        // using the ref built before saving.
        if (ref.type == ITaggingService.TaggableType.DATASET) {
            SerializedDataset sds = (SerializedDataset) copy;
            Dataset ds = Dataset.fromSerializedUnsafe(sds);
            if (neverBuiltComputablesCacheService.canBeAdded(ds)) {
                neverBuiltComputablesCacheService.add(newRef);
            }
        }
        
        // DATASET_CREATE is the default, so both datasets and retrievable knowledge publish it.
        // The other four types map to their own action.
        ActionType actionType = ActionType.DATASET_CREATE;
        if(ref.type == ITaggingService.TaggableType.MANAGED_FOLDER) {
            actionType = ActionType.MANAGED_FOLDER_CREATE;
        } else if(ref.type == ITaggingService.TaggableType.SAVED_MODEL) {
            actionType = ActionType.SAVED_MODEL_CREATE;
        }else if(ref.type == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
            actionType = ActionType.MODEL_EVALUATION_STORE_CREATE;
        } else if(ref.type == ITaggingService.TaggableType.STREAMING_ENDPOINT) {
            actionType = ActionType.STREAMING_ENDPOINT_CREATE;
        }
        
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ref.type, copy.getProjectKey(), copy.getId(), authCtx, actionType));

        return copy;
        
    }

    /**
     * Creates one zone in the target and returns it. When neither content copy nor renaming is
     * asked for, the copy keeps the original items and shared lists. Otherwise both lists are
     * dropped and are rebuilt only when copyZoneContent is set.
     */
    private Zone copyFlowZone(Zone original, Set<SmartObjectRef> items, CopySubflowOptions options, AuthCtx authCtx, CopySubflowResponse response) throws Exception {

        Zone copy = !options.copyZoneContent && !options.renaming ? JSON.deepCopy(original) : (Zone )JSON.deepCopyExcept(original,"items", "shared");

        if (StringUtils.isNotBlank(options.oldItemsTag)) {
            original.tags.add(options.oldItemsTag);
            taggableObjectsSaveService.save(original);
        }

        // A null id lets flowZonesService.create assign one. copySubflow also relies on this when
        // it reads the id after creating a zone.
        copy.setId(null);
        copy.setProjectKey(options.targetProjectKey);
        copy.creationTag = new VersionTag(authCtx.getAssociatedDSSUser());
        copy.versionTag = copy.creationTag;

        // flowZoneNames is keyed by the original zone id. A zone without an entry keeps its name.
        if (options.renaming && options.flowZoneNames != null) {
            NameChange nameChange =  options.flowZoneNames.get(original.getId());
            if (nameChange != null) {
                copy.setName(nameChange.newName);
            }
        }

        // Each item is rewritten to the target project and its post-copy id, then kept only if
        // needsToMoveRef accepts it. It is first detached from the target zone copySubflow
        // attached it to, so it is not listed in two zones.
        if (options.copyZoneContent) {
            for (SmartObjectRef smRef : items) {
                SmartObjectRef clonedRef = createNewRefFromSubflowCopyOptions(smRef, options);
                // it's legal for a zone not to contain all objects. a user can go by edition to hide certain layers
                if (needsToMoveRef(clonedRef, response)) {
                    flowZonesService.detachObjectFromZone(copy.getProjectKey(), clonedRef);
                    copy.addItem(clonedRef);
                }
            }
            // shared objects
            for (SmartObjectRef smRef : original.getShared()) {
                SmartObjectRef clonedRef = createNewRefFromSubflowCopyOptions(smRef, options);
                copy.addZoneShared(clonedRef);
            }
        }


        if (options.dontCopyTags || copy.tags == null) {
            copy.tags = new ArrayList<>();
        }

        if (StringUtils.isNotBlank(options.newItemsTag)) {
            copy.tags.add(options.newItemsTag);
        }

        flowZonesService.create(copy.getProjectKey(), copy, authCtx);
        return copy;
    }

    /**
     * Builds the target-side ref for a zone item. The smart ref becomes a TaggableObjectRef
     * against the target project, then is resolved with the item's own project key as origin and
     * its id passed through applyRenaming.
     */
    private SmartObjectRef createNewRefFromSubflowCopyOptions(SmartObjectRef smRef, CopySubflowOptions options) {
        TaggableObjectRef tor = smRef.toTaggableObjectRef(options.targetProjectKey);
        return createNewRefFromSubflowCopyOptions(smRef.projectKey, tor, options);
    }

    private SmartObjectRef createNewRefFromSubflowCopyOptions(String originalObjectProjectKey, TaggableObjectRef taggableObjectRef, CopySubflowOptions options) {
        return SmartObjectRef.fromResolved(taggableObjectRef.type,
                originalObjectProjectKey,
                applyRenaming(taggableObjectRef, options),
                options.targetProjectKey);
    }

    /**
     * return true if the object should be added to the zone copy: always for recipes and labeling tasks,
     * and for computables only if they were copied.
     */
    private boolean needsToMoveRef(SmartObjectRef newRef, CopySubflowResponse response) {
        if (!FlowComputable.FCType.isFlowComputable(newRef.objectType)) {
            return (
                newRef.objectType == TaggableType.RECIPE ||
                    newRef.objectType == TaggableType.LABELING_TASK);
        }

        // Computables count only when a copy with the same type and id was recorded, found by a
        // linear scan. Example: a dataset ds1 renamed ds1_copy gives a zone ref carrying ds1_copy,
        // which matches the recorded copy, while an unselected input ds2 matches nothing.
        for (CopiedSublowItem createdItem : response.createdItems) {
            if ((createdItem.copy.getTaggableType() == newRef.objectType) &&
                 Objects.equals(createdItem.copy.getId(), newRef.objectId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies one recipe and its payload into the target, rewriting every input, output and
     * partition dependency to its post-copy id. Outputs must be part of the selection. Inputs may
     * be copied, exposed or left unchanged, as getIdAfterCopy decides.
     */
    private void copyRecipe(TaggableObjectRef ref, CopySubflowOptions options, Set<TaggableObjectRef> toCopy, AuthCtx authCtx) throws Exception {
        SerializedRecipe original = recipesDAO.getMandatory(ref.getLoc());
        SerializedRecipe copy = JSON.deepCopy(original);
        // The payload is read using the copy's project and name, which still equal the original's
        // at this point.
        String payload = recipesDAO.getPayloadOrNull(copy.projectKey, copy.name);

        if (StringUtils.isNotBlank(options.oldItemsTag)) {
            original.tags.add(options.oldItemsTag);
            // The tagged original is saved with its payload unchanged.
            recipeSaveService.save(authCtx, original.projectKey, original, payload);
        }

        String sourceProjectKey = original.projectKey;

        // The new name comes from smartRename, given the target project, the original name and the
        // dataset rename map.
        copy.name = recipeSaveService.smartRename(options.targetProjectKey, original.name, options.datasetNames);
        copy.projectKey = options.targetProjectKey;
        copy.creationTag = new VersionTag(authCtx.getAssociatedDSSUserOrIdentifier());
        copy.versionTag = copy.creationTag;

        // Every output must be in toCopy, otherwise the recipe is rejected, so a copied recipe
        // never keeps an output that was not copied.
        for (SerializedRecipe.RecipeOutput out : copy.getFlatOutputs()) {
            TaggableObjectRef computableRef = getComputableRef(sourceProjectKey, out.ref);
            if (!toCopy.contains(computableRef)) {
                throw ErrorContext.iae("Recipes must be copied with their outputs: " + copy.getId());
            }
            out.ref = getIdAfterCopy(computableRef, options, toCopy, authCtx);
            if (computableRef.type == ITaggingService.TaggableType.DATASET) {
                // Update the possible references to the dataset in the payload
                // Note: copy can have no params at this point, which is why we use the computableRef to get the initial loc
                //         and move on with the most recent computed value for the payload
                DatasetLoc newDatasetLoc = out.getLoc(options.targetProjectKey).toDatasetLoc();
                DatasetRenameService.performDatasetRenamingForRecipeInplace(
                        computableRef.getLoc().toDatasetLoc(),
                        newDatasetLoc,
                        copy,
                        sourceProjectKey,
                        true);
                // The payload is passed through each call, so every dataset rename builds on the
                // previous one. Outputs pass false as the sixth argument and inputs pass true.
                payload = DatasetRenameService.updateDatasetInRecipePayload(copy,
                        sourceProjectKey, payload, computableRef.getLoc().toDatasetLoc(),
                        newDatasetLoc,
                        false,
                        authCtx);
            }
        }

        // Inputs need not be selected. getIdAfterCopy may return a renamed copy, an exposed ref of
        // the form A.ds2, a now-local id or the unchanged id.
        for (SerializedRecipe.RecipeInput in : copy.getFlatInputs()) {
            TaggableObjectRef computableRef = getComputableRef(sourceProjectKey, in.ref);
            in.ref = getIdAfterCopy(computableRef, options, toCopy, authCtx);
            if (computableRef.type == ITaggingService.TaggableType.DATASET) {
                DatasetLoc newDatasetLoc = in.getLoc(options.targetProjectKey).toDatasetLoc();
                DatasetRenameService.performDatasetRenamingForRecipeInplace(
                        computableRef.getLoc().toDatasetLoc(),
                        newDatasetLoc,
                        copy,
                        sourceProjectKey,
                        true);
                payload = DatasetRenameService.updateDatasetInRecipePayload(copy,
                        sourceProjectKey, payload, computableRef.getLoc().toDatasetLoc(),
                        newDatasetLoc,
                        true,
                        authCtx);
            }
            // remark: we could do fancier things like remapping partition dependencies to copied computable refs if copied objects are stripped of partitions
            //         but it's fair enough to keep it simple
            if (in.deps != null) {
                // A partition dependency whose computable cannot be found is cleared to an empty
                // string with a warning instead of failing the copy. Other exceptions still
                // propagate.
                for (SerializedRecipe.SDep dep : in.deps) {
                    if (StringUtils.isNotBlank(dep.out)) {
                        try {
                            TaggableObjectRef outputRef = getComputableRef(sourceProjectKey, dep.out);
                            dep.out = getIdAfterCopy(outputRef, options, toCopy, authCtx);
                        } catch (NotFoundException e) {
                            logger.warn("Computable not found in partition dependency", e);
                            dep.out = "";
                        }
                    }
                }
            }
        }

        if (options.dontCopyTags || copy.tags == null) {
            copy.tags = new ArrayList<>();
        }

        if (StringUtils.isNotBlank(options.newItemsTag)) {
            copy.tags.add(options.newItemsTag);
        }

        // The name clash check runs after all remapping but before attaching and saving, so a
        // clash leaves no zone attachment and no saved recipe.
        if (recipesDAO.getOrNullUnsafe(copy.projectKey, copy.name) != null) {
            throw ErrorContext.iaef("Recipe already exists: %s", copy.getFullId());
        }
        // The zone follows the same rule as for computables, and is attached before the recipe is
        // saved.
        String zoneId = options.copyToFlowZone ? options.selectedZone : flowZonesService.retrieveZone(original.projectKey, original);
        flowZonesService.attachObjectToZone(zoneId, copy.projectKey, copy, true);
        recipeSaveService.save(authCtx, copy.projectKey, copy, payload);

        // Recording the original name against the new one lets applyRenaming map this recipe's
        // zone items to the copy in copyFlowZone.
        if (options.recipeNames != null) {
            options.recipeNames.put(original.name, copy.name);
        }
    }

    /**
     * Copies one labeling task and returns the saved copy with its generated id. Outputs must be
     * selected. Inputs are remapped through getIdAfterCopy like recipe inputs.
     */
    private LabelingTask copyLabelingTask(TaggableObjectRef ref, CopySubflowOptions options, Set<TaggableObjectRef> toCopy, AuthCtx authCtx) throws Exception {
        LabelingTask original = labelingtasksDAO.getMandatory(ref.getLoc());
        LabelingTask copy = JSON.deepCopy(original);

        if (StringUtils.isNotBlank(options.oldItemsTag)) {
            original.tags.add(options.oldItemsTag);
            taggableObjectsSaveService.save(original);
        }

        copy.projectKey = options.targetProjectKey;
        copy.creationTag = new VersionTag(authCtx.getAssociatedDSSUserOrIdentifier());
        copy.versionTag = copy.creationTag;

        for (LabelingTaskOutput out : copy.getFlatOutputs()) {
            TaggableObjectRef computableRef = getComputableRef(original.projectKey, out.ref);
            if (!toCopy.contains(computableRef)) {
                throw ErrorContext.iae("Labeling tasks must be copied with their outputs: " + copy.getId());
            }
            out.ref = getIdAfterCopy(computableRef, options, toCopy, authCtx);
        }

        for (LabelingTaskInput in : copy.getFlatInputs()) {
            in.ref = getIdAfterCopy(getComputableRef(original.projectKey, in.ref), options, toCopy, authCtx);
        }

        if (options.dontCopyTags || copy.tags == null) {
            copy.tags = new ArrayList<>();
        }

        if (StringUtils.isNotBlank(options.newItemsTag)) {
            copy.tags.add(options.newItemsTag);
        }

        String zoneId = options.copyToFlowZone ? options.selectedZone : flowZonesService.retrieveZone(original.projectKey, original);
        copy.id = null; // Saving with id=null triggers ID generation
        LabelingTask savedTask = labelingTasksCRUDService.upsertLabelingTask(copy, zoneId);

        // labelingTaskNames maps the original id to the generated one. copyFlowZone reaches it
        // through applyRenaming when renaming is on.
        if (options.labelingTaskNames != null) {
            options.labelingTaskNames.put(original.id, savedTask.id);
        }

        return savedTask;
    }

    /**
     * Finds the type of a computable id by probing each DAO in turn: dataset, managed folder,
     * streaming endpoint, saved model, model evaluation store, then retrievable knowledge. The
     * first hit wins. The returned ref keeps the given project key and the raw id, so a foreign id
     * stays foreign for getIdAfterCopy. NotFoundException is thrown when no DAO knows the id.
     */
    private TaggableObjectRef getComputableRef(String projectKey, String id) throws IOException {
        // First we try to find the loc using "resolveSmart" because we don't know the type of the computable associated to the id and then we query all the possible
        // computable DAO to fetch it and have its type
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
        if (datasetsDAO.getOrNullUnsafe(loc) != null) {
            return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.DATASET, id);
        }
        if (managedFoldersDAO.getOrNullUnsafe(loc) != null) {
            return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.MANAGED_FOLDER, id);
        }
        if (streamingEndpointsDAO.getOrNullUnsafe(loc) != null) {
            return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.STREAMING_ENDPOINT, id);
        }
        if (savedModelsDAO.getOrNullUnsafe(loc) != null) {
            return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.SAVED_MODEL, id);
        }
        if (modelEvaluationStoresDAO.getOrNullUnsafe(loc) != null) {
            return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.MODEL_EVALUATION_STORE, id);
        }
        if (retrievableKnowledgeDAO.getOrNullUnsafe(loc) != null) {
            return new TaggableObjectRef(projectKey, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, id);
        }
        throw new NotFoundException("Computable not found: " + projectKey + "." + id);
    }

    /**
     * Returns the id a reference should carry in the target, exposing the source object when the
     * target needs it. Example with target B and a ref listed under A: a selected local ds1 gets
     * its renamed id, and an unselected local ds1 is exposed and becomes A.ds1. A foreign id
     * resolving to OTHER is exposed and kept as is, unless B is OTHER, where it becomes the bare
     * resolved id.
     */
    private String getIdAfterCopy(TaggableObjectRef ref, CopySubflowOptions options, Set<TaggableObjectRef> toCopy, AuthCtx authCtx) throws Exception {
        String contextProjectKey = ref.projectKey;
        String sourceProjectKey = ref.getLoc().resolved().getProjectKey();
        boolean copyToSameProject = contextProjectKey.equals(options.targetProjectKey);
        boolean wasLocal = contextProjectKey.equals(sourceProjectKey);

        // Within the same project nothing is exposed. Only selected local refs are renamed, and
        // every other ref keeps its id.
        if (copyToSameProject) {
            logger.info(ref.toString() + " : copy to same project => don't expose");
            // copy to same project, only need to redirect copied refs
            if (!toCopy.contains(ref)) {
                return ref.id;
            }
            if (!wasLocal) {
                return ref.id;
            }

            return applyRenaming(ref, options);
        }
        
        if (toCopy.contains(ref) && wasLocal) {
            logger.info(ref.toString() + " : copied => don't expose");
            // object ref copied
            return applyRenaming(ref, options);
        }
                        
        if (wasLocal) {
            logger.info(ref.toString() + " : not local anymore => expose");
            // object was local, is not copied, needs to be exposed
            expose(sourceProjectKey, options.targetProjectKey, ref, authCtx);
            return contextProjectKey + "." + ref.id;
        }
        
        boolean becomesLocal = sourceProjectKey.equals(options.targetProjectKey);
        if (becomesLocal) {
            logger.info(ref.toString() + " : becomes local => don't expose");
            return ref.getLoc().resolved().getId();
        }
        
        logger.info(ref.toString() + " : still foreign => expose");
        // object is dependent and foreign, stays foreign and needs to be exposed to the target project
        expose(sourceProjectKey, options.targetProjectKey, ref, authCtx);
        return ref.id;
    }

    /**
     * Shares one object of the source project with the target project. If quick sharing is enabled
     * on the resolved object, the privilege check is skipped. Otherwise the user's
     * MANAGE_EXPOSED_ELEMENTS privilege on the source project is checked before the exposition is
     * added.
     */
    void expose(String sourceProjectKey, String targetProjectKey, TaggableObjectRef ref,
            AuthCtx authCtx) throws DKUSecurityException, IOException, LicenseLimitException, CodedException {
        AnyLoc loc = AnyLoc.resolveSmart(sourceProjectKey, ref.id);
        boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(loc.getProjectKey(), ref.type, loc.getId());
        logger.info(ref.toString() + " : not local anymore => expose");
        
        if (!isQuicklyShareable) {
            // we need the usual permission
            permissionsService.checkProjectPrivileges(authCtx, sourceProjectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
        }
        
        exposedObjectsService.addObjectsExpositions(sourceProjectKey, Lists.newArrayList(targetProjectKey), Lists.newArrayList(ref));
    }

    /**
     * Returns the new id for a copied object. Without renaming, or when a name map has no entry,
     * the id is unchanged. The dataset, recipe, labeling task and streaming endpoint maps must be
     * non-null whenever renaming is on and a ref of that type reaches this method.
     */
    private String applyRenaming(TaggableObjectRef ref, CopySubflowOptions options) {
        if (options.renaming) {
            if (ref.type == ITaggingService.TaggableType.DATASET && options.datasetNames.containsKey(ref.id)) {
                return options.datasetNames.get(ref.id);
            } else if (ref.type == ITaggingService.TaggableType.RECIPE && options.recipeNames.containsKey(ref.id)) {
                return options.recipeNames.get(ref.id);
            } else if (ref.type == ITaggingService.TaggableType.LABELING_TASK && options.labelingTaskNames.containsKey(ref.id)) {
                return options.labelingTaskNames.get(ref.id);
            } else if (ref.type == ITaggingService.TaggableType.STREAMING_ENDPOINT && options.streamingEndpointNames.containsKey(ref.id)) {
                return options.streamingEndpointNames.get(ref.id);
            } else if (ref.type == ITaggingService.TaggableType.SAVED_MODEL) {
                String newId = options.newModelIds.get(ref.id);
                if (newId == null) {
                    newId = SecretKeyGenerator.generate(8);
                    options.newModelIds.put(ref.id, newId);
                }
                return newId;
            } else if (ref.type == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
                String newId = options.newEvaluationStoreIds.get(ref.id);
                if (newId == null) {
                    newId = SecretKeyGenerator.generate(8);
                    options.newEvaluationStoreIds.put(ref.id, newId);
                }
                return newId;
            } else if (ref.type == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE) {
                String newId = options.newRetrievableKnowledgeIds.get(ref.id);
                if (newId == null) {
                    newId = SecretKeyGenerator.generate(8);
                    options.newRetrievableKnowledgeIds.put(ref.id, newId);
                }
                return newId;
            } else if (ref.type == ITaggingService.TaggableType.MANAGED_FOLDER) {
                String newId = options.newFolderIds.get(ref.id);
                if (newId == null) {
                    newId = SecretKeyGenerator.generate(8);
                    options.newFolderIds.put(ref.id, newId);
                }
                return newId;
            }
        }
        
        return ref.id;
    }

    /**
     * Only newName is read in this class, by copyFlowZone.
     */
    public static class NameChange {
        public String oldName;
        public String newName;
    }
    
    /**
     * Input for one copy run that is also changed during it. selectedZone, the recipe and labeling
     * task name maps and the generated id maps are filled as objects are copied, so one instance
     * belongs to a single run.
     */
    public static class CopySubflowOptions {
        public TargetMode targetMode;
        public String targetProjectKey;
        public String targetProjectName;
        public String targetProjectFolderId;
        
        /**
         * When renaming is set, applyRenaming reads the name maps below and copyFlowZone reads
         * flowZoneNames.
         */
        public boolean renaming;
        public Map<String, String> datasetNames; 
        public Map<String, String> recipeNames; 
        public Map<String, String> labelingTaskNames;
        public Map<String, NameChange> flowZoneNames;
        public Map<String, String> streamingEndpointNames;
        /**
         * newItemsTag is added to each copy and oldItemsTag to each original, each only when not
         * blank.
         */
        public String newItemsTag;
        public String oldItemsTag;
        public boolean dontCopyTags;
        
        /**
         * Generated ids per original id, filled lazily by applyRenaming.
         */
        public Map<String, String> newFolderIds = new HashMap<>();
        public Map<String, String> newModelIds = new HashMap<>();
        public Map<String, String> newEvaluationStoreIds = new HashMap<>();
        public Map<String, String> newRetrievableKnowledgeIds = new HashMap<>();
        public boolean copyData;
        /**
         * copyZoneContent makes zone copies list the copied items. copyToFlowZone puts each copied
         * computable, recipe and labeling task into selectedZone instead of the zone id taken from
         * the original.
         */
        public boolean copyZoneContent;
        public boolean copyToFlowZone;

        /**
         * Zone settings read by copySubflow when copyToFlowZone is set. selectedZone is
         * overwritten in CREATE mode.
         */
        public ZoneCreationMode zoneCreationMode;
        public String zoneName;
        public String zoneColor;
        public String selectedZone;
    }

    /**
     * Copies the explore file from projects/<source key>/explore/<original id>.json to the path
     * for the copy's project and name, inside the write transaction found in TransactionContext. A
     * missing source file is only logged.
     */
    private void copyDatasetChartsAndExplore(TaggableObject original, TaggableObject copy, AuthCtx authCtx) throws IOException {
        Dataset dataset = Dataset.fromSerialized((SerializedDataset) copy);
        RelFile fromData = new RelFile("projects",original.getProjectKey(),"explore",original.getId()+".json");
        RelFile toData = new RelFile("projects",dataset.getProjectKey(),"explore",dataset.getName()+".json");

        RWTransactionRef t = TransactionContext.retrieveWrite();
        if (t.exists(fromData))
            t.copyFile(fromData, toData);
        else
            logger.info("No explore data for the dataset");
    }

    // to support copy if external transaction
    public void copyData_T(TaggableObject original, TaggableObject copy, AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        // Only inline datasets carry data here. Their .data file under projects/<key>/datasets is
        // copied within the current write transaction. Every other type is left untouched.
        if (copy.getTaggableType() == ITaggingService.TaggableType.DATASET) {
            Dataset dataset = Dataset.fromSerialized((SerializedDataset) copy);
            if (InlineDatasetHandler.META.getType().equals(dataset.getType())) {
                RelFile fromData = new RelFile("projects", original.getProjectKey(), "datasets", original.getId() + ".data");
                RelFile toData = new RelFile("projects", dataset.getProjectKey(), "datasets", dataset.getName() + ".data");
                RWTransactionRef t = TransactionContext.retrieveWrite();
                t.copyFile(fromData, toData);
            }
        }
    }
    

    /**
     * Copies data stored on disk or held by other services, outside any transaction, once the copy
     * objects exist. What is copied depends on the type of the copy.
     */
    public void copyData_NT(final TaggableObject original, TaggableObject copy, AuthCtx authCtx) throws Exception {
        if (copy.getTaggableType() == ITaggingService.TaggableType.DATASET) {
            Dataset dataset = Dataset.fromSerialized((SerializedDataset) copy);
            // Uploaded-file datasets get their upload directory copied. Other datasets are marked
            // never built when the cache accepts them, and uploaded ones are not added to it here.
            if ("UploadedFiles".equals(dataset.getType())) {
                File fromFile = FileUploadService.localDatasetDir(original.getProjectKey(), original.getId());
                File toFile = FileUploadService.localDatasetDir(dataset.getProjectKey(), dataset.getName());
                DKUFileUtils.copyDirectory(fromFile, toFile);
            } else if (neverBuiltComputablesCacheService.canBeAdded(dataset)) {
                neverBuiltComputablesCacheService.add(new TaggableObjectRef(copy));
            }

        } else if (copy.getTaggableType() == ITaggingService.TaggableType.MANAGED_FOLDER) {
            ManagedFolder originalFolder = (ManagedFolder) original;
            // Only folders of type Filesystem are copied. Each top-level entry of the source root
            // is copied into the copy's resolved path, directories recursively and files one at a
            // time. Both handlers are closed by try-with-resources.
            if ("Filesystem".equals(originalFolder.getType())) {
                try (ManagedFolderHandler inputFolderHandler = (ManagedFolderHandler) originalFolder.buildHandler(authCtx)) {
                    FSBrowsePath root = inputFolderHandler.browse("");
                    try (ManagedFolderHandler handler = (ManagedFolderHandler) ((ManagedFolder) copy).buildHandler(authCtx)) {
                        for (FSBrowsePath child : root.children) {
                            File source = new File(inputFolderHandler.getAbsolutePath(child.fullPath));
                            if (child.directory) {
                                DKUFileUtils.copyDirectory(source, new File(handler.getResolvedPath(), source.getName()));
                            } else {
                                FileUtils.copyFileToDirectory(source, new File(handler.getResolvedPath()));
                            }
                        }
                    }
                }
            }
        } else if (copy.getTaggableType() == ITaggingService.TaggableType.SAVED_MODEL) {
            SavedModel sourceSavedModel = (SavedModel)original;
            // An offloaded model is restored first, so its base folder is present before it is
            // copied. The copy's folder then goes through restrictRwxToDSSIfImpersonationEnabled.
            offloadRestorationService.restoreIfNeeded(sourceSavedModel);
            File originalDir = MLPaths.savedModelBaseFolder(sourceSavedModel);
            File destinationDir = MLPaths.savedModelBaseFolder((SavedModel) copy);
            DKUFileUtils.copyDirectory(originalDir, destinationDir);
            FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(destinationDir);
        } else if (copy.getTaggableType() == ITaggingService.TaggableType.MODEL_EVALUATION_STORE) {
            // Evaluation store folders are copied whole and then get the store-specific folder
            // permissions.
            File originalDir = MECPaths.modelEvaluationStoreBaseFolder((ModelEvaluationStore) original);
            File destinationDir = MECPaths.modelEvaluationStoreBaseFolder((ModelEvaluationStore) copy);
            DKUFileUtils.copyDirectory(originalDir, destinationDir);
            MECPaths.restrictPermissionsMESFolder(destinationDir);
        } else if (copy.getTaggableType() == ITaggingService.TaggableType.LABELING_TASK) {
            // The CRUD service copies the labeling answers from the original task to the copy.
            labelingTasksCRUDService.copyLabelingAnswers(authCtx, (LabelingTask) original, (LabelingTask) copy);
        } else if (copy.getTaggableType() == ITaggingService.TaggableType.STREAMING_ENDPOINT) {
            // Nothing to do here
        } else if (copy.getTaggableType() == ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE) {
            // Retrievable knowledge data folders are located by project and id, so the copy's new
            // id selects its own folder.
            File originalDir = RetrievableKnowledgeUtils.getDataFolder(original.getProjectKey(), original.getId());
            File destinationDir = RetrievableKnowledgeUtils.getDataFolder(copy.getProjectKey(), copy.getId());
            DKUFileUtils.copyDirectory(originalDir, destinationDir);
            FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(destinationDir);
        }
    }
}
