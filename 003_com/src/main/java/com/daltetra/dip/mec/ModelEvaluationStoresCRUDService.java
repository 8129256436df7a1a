/*
 * Creates, saves, renames, lists and deletes model evaluation stores, and reads the evaluation
 * runs kept as subfolders of each store's base folder. Changes to a store go through save or
 * rename: each runs the custom policy pre-save hook, writes through ModelEvaluationStoresDAO and
 * publishes change events after the surrounding write transaction. Deletion first builds a
 * DeletionImpact from the flow graphs, then deletes the local datasets and recipes it lists, and
 * removes the store last. Reading a run starts from its evaluation.json, whose type (tabular, LLM
 * or agent) picks a fill method for list headers and a builder for full details. For tabular runs,
 * the builder also loads training files from the backing saved model version while that version
 * still exists.
 */
package com.daltetra.dip.mec;

import static com.daltetra.dip.mec.ModelEvaluationCodes.WARN_COULD_NOT_LOAD_MODEL_EVALUATION;
import static com.daltetra.dip.mec.ModelEvaluationCodes.WARN_TRUNCATED_MODEL_EVALUATION_LIST;
import static com.daltetra.dip.mec.ModelEvaluationStore.ModelEvaluationStoreFlavor.AGENT;
import static com.daltetra.dip.mec.ModelEvaluationStore.ModelEvaluationStoreFlavor.LLM;
import static com.daltetra.dip.mec.ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.EvaluationMetrics;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo.ModelTrainState;
import com.daltetra.dip.analysis.model.PreprocessingReport;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.AgentPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.LLMModelPerf;
import com.daltetra.dip.analysis.model.prediction.MetricParams.CostMatrixWeights;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsAbsoluteImportance;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowImplicitRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore.ModelEvaluationStoreFlavor;
import com.daltetra.dip.mec.TabularModelEvaluation.EvaluatedExternalModel;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.MesChecksDeletedEvent;
import com.daltetra.dip.server.notifications.backend.MesRenamedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectDiffService.TaggableObjectsDiff;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionImpact;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedDataset;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.ImpactedRecipe;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TaggingService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelEvaluationStoresCRUDService {

    /**
     * Logger for skipped runs, deletion problems and backing-model lookups.
     */
    private final DKULogger logger = DKULogger.getLogger("dku.services.modelEvaluationStoresCRUD");

    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private FlowGraphService graphService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private RecipeSaveService recipeSaveService;
    @Autowired private PubSubService pubSub;
    /**
     * Computes collaborative-metadata diffs between the stored and the new version on plain edits
     * in save, and publishes them after the transaction.
     */
    @Autowired private TaggableObjectDiffService colaborativeMetadataDiffService;
    @Autowired private TaggingService taggingService;
    @Autowired private CustomFieldsService customFieldsService;
    @Autowired private DatasetDeletionService datasetDeletionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    /**
     * Used for the READ_CONF checks that decide which foreign recipes and which exposure target
     * projects the deletion impact may include.
     */
    @Autowired protected PermissionsService permissionsService;
    /**
     * Supplies the projects a store is exposed to, so the deletion impact can look at their flow
     * graphs too.
     */
    @Autowired protected ProjectsService projectsService;
    @Autowired private DatasetSaveService datasetSaveService;

    /**
     * Options for create. partitioningOptionId is either a plain option such as the default "NP",
     * which copies no partitioning, or a "copy:dataset:", "copy:folder:" or bare "copy:" prefix
     * followed by the object whose partitioning is reused. zone names the flow zone the new store
     * is attached to.
     */
    public static class ModelEvaluationStoreCreationSettings {
        public String partitioningOptionId = "NP";
        public String zone = "default";
        public @NonNull ModelEvaluationStoreFlavor mesFlavor;

        /**
         * The no-argument form falls back to the TABULAR flavor, so mesFlavor is never left null.
         */
        public ModelEvaluationStoreCreationSettings() {
            this.mesFlavor = ModelEvaluationStoreFlavor.TABULAR;
        }

        public ModelEvaluationStoreCreationSettings(@NonNull ModelEvaluationStoreFlavor mesFlavor) {
            this.mesFlavor = mesFlavor;
        }
    }

    /**
     * Thin pass-throughs: each getter calls the DAO method of the same name with the same
     * arguments.
     */
    public ModelEvaluationStore getOrNull(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getOrNull(projectKey, id);
    }

    public ModelEvaluationStore getOrNullUnsafe(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, id);
    }

    public ModelEvaluationStore getMandatory(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getMandatory(projectKey, id);
    }

    public ModelEvaluationStore getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, id);
    }

    /** String can be id or name, and we look for ID first */
    public ModelEvaluationStore lookupMandatoryUnsafe(String projectKey, String lookup) throws IOException {
        // A direct id hit returns at once, so a store whose name equals another store's id can't
        // be reached by that name.
        ModelEvaluationStore ret = modelEvaluationStoresDAO.getOrNullUnsafe(projectKey, lookup);
        if (ret != null) return ret;

        // The name match uses exact String.equals, so it is case-sensitive and untrimmed; when
        // several stores share a name, the first one in the DAO's list order wins.
        for (ModelEvaluationStore mes : modelEvaluationStoresDAO.listUnsafe(projectKey)) {
            if (mes.name.equals(lookup)) return mes;
        }
        // Neither an id nor a name matched; the message gives both the lookup string and the
        // project.
        throw new NotFoundException("Model evaluation store with id/name '" + lookup + "' does not exist in project " + projectKey);
    }
    
    public ModelEvaluationStore create(String projectKey, String name, ModelEvaluationStoreCreationSettings settings) throws Exception {
        // Stays null unless the option asks for a copy; otherwise it holds the dataset or managed
        // folder whose partitioning schema is reused.
        Partitionable copyPartitioningFrom = null;
        // The specific prefixes are tested before bare "copy:", since both start with it. For
        // example, "copy:folder:PROJ.f1" resolves "PROJ.f1" as a managed folder, while
        // "copy:PROJ.orders" falls through to a dataset lookup of "PROJ.orders".
        if (settings.partitioningOptionId != null && settings.partitioningOptionId.startsWith("copy:dataset:")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, settings.partitioningOptionId.replace("copy:dataset:", ""));
            // The source is read before the store is built, so a failing lookup stops creation
            // with nothing saved.
            copyPartitioningFrom = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(loc));
        } else if (settings.partitioningOptionId != null && settings.partitioningOptionId.startsWith("copy:folder:")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, settings.partitioningOptionId.replace("copy:folder:", ""));
            copyPartitioningFrom = managedFolderDAO.getMandatoryUnsafe(loc);
        } else if (settings.partitioningOptionId != null && settings.partitioningOptionId.startsWith("copy:")) {
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, settings.partitioningOptionId.replace("copy:", ""));
            copyPartitioningFrom = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(loc));
        }

        // The store is built in memory with the requested flavor and name; nothing is written
        // until save.
        ModelEvaluationStore mes = new ModelEvaluationStore(projectKey, settings.mesFlavor);
        mes.name = name;

        // The store is attached to settings.zone before it is saved for the first time.
        flowZonesService.attachObjectToZone(settings.zone, projectKey, mes);

        // A source without a partitioning schema leaves the store's own partitioning. Otherwise
        // the schema is converted with copyToFSLikePartitioning rather than assigned as is.
        if (copyPartitioningFrom != null && copyPartitioningFrom.getPartitioningSchema() != null) {
            mes.partitioning = ManagedDatasetsHelper.copyToFSLikePartitioning(copyPartitioningFrom.getPartitioningSchema());
        }

        // creation=true makes save stamp the creation tag and add default custom fields and
        // default metrics; summaryOnly=false makes it publish the full changed event.
        save(mes, true, false);
        
        return mes;
    }

    /**
     * Replaces the store's probes and checks with fresh sets showing the NP partition, with the
     * build-duration reporting metric as the only displayed metric and no checks. save calls this
     * only on creation, so metrics put on a new store before saving are discarded.
     */
    protected void addDefaultMetricsStuff(ModelEvaluationStore mes) {

        mes.metrics = new ProbesSet();
        mes.metrics.displayedState.partition = "NP";
        mes.metrics.displayedState.metrics.add("reporting:BUILD_DURATION");

        mes.metricsChecks = new ChecksSet();
        mes.metricsChecks.displayedState.partition = "NP";
    }

    /**
     * Writes a store and emits the matching notifications. creation selects CREATE; otherwise a
     * changed non-null name selects RENAME and anything else selects EDIT. With summaryOnly, no
     * TaggableObjectChangedEvent is sent, and only a rename still sends a MesRenamedEvent.
     */
    public ModelEvaluationStore save(ModelEvaluationStore mes, boolean creation, boolean summaryOnly) throws Exception {
        // Both keys are required because the previous version is looked up by them before anything
        // else.
        Preconditions.checkNotNull(mes.projectKey);
        Preconditions.checkNotNull(mes.id);
        
        // The write transaction supplies the acting user for the creation tag, the diff, the
        // policy hook and the events.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Read before the new version is written, so it is the baseline for rename detection, the
        // metadata diff and check-deletion detection; it is null for a new store.
        ModelEvaluationStore preExisting = modelEvaluationStoresDAO.getOrNullUnsafe(mes.projectKey, mes.id);
        taggableObjectsService.handleUpdate(mes, preExisting);

        // Replaced only on the EDIT path; creations and renames keep this freshly built diff.
        TaggableObjectsDiff diff = new TaggableObjectsDiff();
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", mes.name);
        details.addProperty("mesFlavor", mes.mesFlavor.toString());
        ActionType action;
        // Creation adds custom field defaults first, then resets metrics and checks through
        // addDefaultMetricsStuff.
        if (creation) {
            mes.creationTag = new VersionTag(t.getUser().getIdentifier());
            action = ActionType.MODEL_EVALUATION_STORE_CREATE;
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(mes);
            addDefaultMetricsStuff(mes);
        } else {
            // A rename needs a non-null new name, an existing previous version and a different
            // name. "drift" to "Drift" counts, since equals is case-sensitive. A null name or a
            // missing previous version falls through to EDIT.
            if (mes.name != null && preExisting != null && !mes.name.equals(preExisting.name)) {
                action = ActionType.MODEL_EVALUATION_STORE_RENAME;
                details.addProperty("newName", mes.name);
                details.addProperty("oldName", preExisting.name);
            } else {
                action = ActionType.MODEL_EVALUATION_STORE_EDIT;
                // Only edits get a collaborative diff; preExisting may be null here when no stored
                // version was found.
                diff = colaborativeMetadataDiffService.diff(preExisting, mes, t.getUser().getIdentifier());
            }
        }
        // The hook receives the version currently stored, read again through the DAO's getOrNull,
        // and the new version. It runs before the write, so an exception from it stops the save.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), modelEvaluationStoresDAO.getOrNull(mes.projectKey, mes.id), mes);
        modelEvaluationStoresDAO.save(mes);
        
        // Check-deletion notifications are limited to edits of an existing store: creations have
        // nothing to compare, and renames skip the comparison.
        if (preExisting != null && action == ActionType.MODEL_EVALUATION_STORE_EDIT) {
            handleCheckDeletionNotification(preExisting, mes);
        }

        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }

        // In summary mode, a rename still tells listeners the new name through MesRenamedEvent,
        // while creations and edits send no event at all.
        if (!summaryOnly) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.MODEL_EVALUATION_STORE, mes.projectKey, mes.id, t.getUser(), action).withDetails(details));
        } else if (ActionType.MODEL_EVALUATION_STORE_RENAME.equals(action)) {
            pubSub.publishAfterTransaction(new MesRenamedEvent(mes.id, mes.name));
        }
        // Tags are reported on every save, whatever the action.
        taggingService.onObjectSaved(mes.projectKey, mes.tags);
        // Only a rename drops the cached flow graph.
        if (action == ActionType.MODEL_EVALUATION_STORE_RENAME) {
            graphService.invalidateCache();
        }
        
        return mes;
    }

    /**
     * Renames a store by writing a modified copy. Unlike save, it always publishes a full RENAME
     * event and invalidates the graph cache once a change is actually made.
     */
    public void rename(final String projectKey, final String modelEvaluationStoreId, final String newName) throws Exception {
        // Blank or whitespace-only names are rejected before any lookup.
        Preconditions.checkArgument(StringUtils.isNotBlank(newName), "Model evaluation store name cannot be blank");

        ModelEvaluationStore modelEvaluationStore = modelEvaluationStoresDAO.getMandatory(projectKey, modelEvaluationStoreId);

        // The comparison uses the trimmed name, so "  Drift " on a store already named "Drift"
        // returns without saving or publishing.
        String newNameTrimmed = newName.trim();
        if (newNameTrimmed.equals(modelEvaluationStore.name)) {
            return;
        }

        // Loaded a second time so the first object stays unmodified. It then serves as the
        // previous version for handleUpdate, the policy hook and the oldName detail.
        ModelEvaluationStore renamedModelEvaluationStore = modelEvaluationStoresDAO.getMandatory(projectKey, modelEvaluationStoreId);
        renamedModelEvaluationStore.name = newNameTrimmed;
        taggableObjectsService.handleUpdate(renamedModelEvaluationStore, modelEvaluationStore);

        // The hook runs before the write; an exception from it leaves the stored name unchanged.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), modelEvaluationStore, renamedModelEvaluationStore);
        modelEvaluationStoresDAO.save(renamedModelEvaluationStore);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", renamedModelEvaluationStore.name);
        details.addProperty("oldName", modelEvaluationStore.name);
        details.addProperty("newName", renamedModelEvaluationStore.name);
        // The flavor comes from the original store; renaming does not change it.
        details.addProperty("mesFlavor", modelEvaluationStore.mesFlavor.toString());
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.MODEL_EVALUATION_STORE, renamedModelEvaluationStore.projectKey, renamedModelEvaluationStore.id, t.getUser(), ActionType.MODEL_EVALUATION_STORE_RENAME).withDetails(details));

        // Invalidate graph cache
        graphService.invalidateCache();
    }

    /**
     * Removes run folders by id under the store's base folder, skipping ids that have no folder;
     * the store definition itself is left untouched. A failing delete throws and leaves the later
     * ids in the list unprocessed.
     */
    public void deleteEvaluations(ModelEvaluationStore mes, List<String> evaluations) throws IOException {
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(mes.projectKey, mes.id);
        for (String evaluationId : evaluations) {
            File runFolder = DKUFileUtils.getWithin(storeFolder, evaluationId);
            if (runFolder.exists()) {
                DKUFileUtils.forceDelete(runFolder);
            }
        }
    }

    /**
     * A null or empty flavor list means no filter. Otherwise only stores whose flavor is in the
     * list are kept; for example, [LLM, AGENT] drops TABULAR stores.
     */
    public List<ModelEvaluationStore> list(String projectKey, List<ModelEvaluationStoreFlavor> mesFlavors) throws IOException {
        List<ModelEvaluationStore> modelEvaluationStores = modelEvaluationStoresDAO.list(projectKey);
        if (CollectionUtils.isEmpty(mesFlavors)) {
            return modelEvaluationStores;
        }
        return modelEvaluationStores.stream().filter(m -> mesFlavors.contains(m.mesFlavor)).collect(Collectors.toList());
    }

    /**
     * Same filtering as list, applied to the DAO's listUnsafe result.
     */
    public List<ModelEvaluationStore> listUnsafe(String projectKey, List<ModelEvaluationStoreFlavor> mesFlavors) throws IOException {
        List<ModelEvaluationStore> modelEvaluationStores = modelEvaluationStoresDAO.listUnsafe(projectKey);
        if (CollectionUtils.isEmpty(mesFlavors)) {
            return modelEvaluationStores;
        }
        return modelEvaluationStores.stream().filter(m -> mesFlavors.contains(m.mesFlavor)).collect(Collectors.toList());
    }

    public List<ModelEvaluationStore> list(String projectKey) throws IOException {
        return list(projectKey, null);
    }

    public List<ModelEvaluationStore> listUnsafe(String projectKey) throws IOException {
        return listUnsafe(projectKey, null);
    }

    /**
     * Generative AI stores are those of the LLM and AGENT flavors.
     */
    public List<ModelEvaluationStore> listGenAi(String projectKey) throws IOException {
        return list(projectKey, List.of(LLM, AGENT));
    }

    public List<ModelEvaluationStore> listTabular(String projectKey) throws IOException {
        return list(projectKey, List.of(TABULAR));
    }
    
    /**
     * Deletes a store and what its deletion impact marks as deleted. The order is: policy hook,
     * impact, datasets, recipes, zone cleanup, exposure removal, event, then the store itself. The
     * impact is therefore computed while the store and its flow links still exist.
     */
    public void performDeletion(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectRef> ignored) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        ModelEvaluationStore mes = null;
        try {
            // A CodedException from the lookup or the pre-delete hook aborts the whole deletion.
            // Any other failure is only logged, and deletion goes on with mes possibly still null.
            mes = modelEvaluationStoresDAO.getOrNull(projectKey, id);
            customPolicyHooksRegistry.onPreObjectDelete(authCtx, mes);
        } catch (CodedException e) {
            throw e;
        } catch(Exception e) {
            logger.warn("Error when getting MES", e);
        }
        // Objects in ignored are left out of the recipe impact and are passed on to the recursive
        // dataset impacts.
        DeletionImpact di = computeDeletionImpact(authCtx, projectKey, id, ignored);

        // Datasets are deleted before recipes, each in the order the impact lists them. Only
        // recipes of this project are in deletedRecipes; foreign ones are reported in the impact
        // but not deleted here.
        for (ImpactedDataset deletedDataset : di.deletedDatasets) {
            datasetSaveService.delete(deletedDataset.projectKey, deletedDataset.name);
        }
        for (ImpactedRecipe recipe : di.deletedRecipes) {
            recipeSaveService.delete(authCtx, recipe.projectKey, recipe.name);
        }

        JsonObject details = new JsonObject();
        try {
            // When mes is null, zone cleanup is skipped and the event carries no display name or
            // flavor. Any exception in this block is caught, and deletion proceeds.
            if (mes != null) {
                flowZonesService.cleanupObjectFromZones(projectKey, mes);
                details.addProperty("objectDisplayName", mes.name);
                details.addProperty("mesFlavor", mes.mesFlavor.toString());
            }
        } catch(Exception e) {
        }

        try {
            // A failure to remove the exposure is logged and does not stop the deletion.
            exposedObjectsService.removeExposedObject(authCtx, projectKey, TaggableType.MODEL_EVALUATION_STORE, id);
        } catch(Exception e) {
            logger.warnV(e, "Unable to remove objet sharing for %s(%s) on project %s.", TaggableType.MODEL_EVALUATION_STORE, id, projectKey);
        }

        // The event is built from details gathered while the store still existed, before the DAO
        // delete.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.MODEL_EVALUATION_STORE, projectKey, id, t.getUser(), ActionType.MODEL_EVALUATION_STORE_DELETE).withDetails(details));

        // This is the last step, so every earlier step can still read the store.
        modelEvaluationStoresDAO.delete(projectKey, id);
    }

    /**
     * Shorthand for the case where the deletion is viewed from the store's own project.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, String projectKey, String mesId, Set<TaggableObjectRef> ignored) throws Exception {
        return computeDeletionImpact(authCtx, projectKey, projectKey, mesId, ignored);
    }

    /**
     * Gathers what deleting the store would affect, as seen from contextProjectKey; nothing is
     * deleted here. Recipes of that project go to deletedRecipes, and readable recipes elsewhere
     * go to foreignReadableRecipes. Datasets output by implicit recipes after the store go to
     * deletedDatasets, with their own impacts merged. Such datasets in exposure target projects go
     * to foreignReadableDatasets.
     */
    public DeletionImpact computeDeletionImpact(AuthCtx authCtx, @NonNull String contextProjectKey, String projectKey, String mesId, Set<TaggableObjectRef> ignored) throws Exception {
        DeletionImpact di = new DeletionImpact();
        AnyLoc mesLoc = new AnyLoc(projectKey, mesId);

        // Take all recipes that take the object as input or output
        List<SerializedRecipe> connectedRecipes = graphService.getSuccessorAndPredecessorRecipesAcrossProjectsUnsafe(mesLoc);
        for (SerializedRecipe sr : connectedRecipes) {
            addRecipeToDeletionImpact(authCtx, sr, di, contextProjectKey, ignored);
        }

        // If in a foreign project, look for any recipe that could either:
        // - input this object
        // - output to this object
        if (!contextProjectKey.equals(projectKey)) {
            // A recipe in a context project other than the store's own is matched by resolving
            // each of its input and output references relative to the context project and
            // comparing the result with the store's location.
            for (SerializedRecipe sr : recipesDAO.listUnsafe(contextProjectKey)) {
                if (sr.getFlatInputs().stream().map(input -> input.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(mesLoc))
                    || sr.getFlatOutputs().stream().map(output -> output.getLoc(contextProjectKey)).anyMatch(loc -> loc.equals(mesLoc))) {
                    addRecipeToDeletionImpact(authCtx, sr, di, contextProjectKey, ignored);
                }
            }
        }

        // Take all implicit datasets that appear in the successors of the object
        FlowGraph graphUnsafe = graphService.getProjectGraphUnsafe(projectKey);
        // Computables are keyed by project key and id joined with a dot: project PROJ and store
        // abc give "PROJ.abc". A null result means the store is not in the graph, and no implicit
        // datasets are added.
        FlowComputable fdsUnsafe = graphUnsafe.getComputable(projectKey + "." + mesId);
        if (fdsUnsafe != null) {
            addImplicitRecipesToDeletionImpact(authCtx, fdsUnsafe.getSuccessors(), di, ignored);
        }

        // Same thing, in the projects the object is exposed to
        var smExpositionTargetProjects = projectsService.getObjectExpositionTargetProjects(mesLoc.getProjectKey(), mesLoc.getId());
        for (var targetProject : smExpositionTargetProjects) {
            // Exposure targets where the user lacks READ_CONF are skipped entirely.
            if (!permissionsService.hasProjectPrivilege(authCtx, targetProject, READ_CONF)) continue;
            FlowGraph foreignGraphUnsafe = graphService.getProjectGraphUnsafe(targetProject);
            // The foreign graph is searched with the same key, built from the store's owning
            // project and its id.
            FlowComputable foreignFcUnsafe = foreignGraphUnsafe.getComputable(projectKey + "." + mesId);
            if (foreignFcUnsafe != null) {
                // Foreign datasets are only reported; their own deletion impact is not computed.
                addForeignImplicitRecipesToDeletionImpact(foreignFcUnsafe.getSuccessors(), di, ignored);
            }
        }

        return di;
    }

    /**
     * Adds one recipe unless it is listed in ignored; a null set ignores nothing. Recipes of the
     * context project count as deleted. Foreign recipes are listed only when the user has
     * READ_CONF on their project, and are otherwise left out of the impact.
     */
    private void addRecipeToDeletionImpact(AuthCtx authCtx, SerializedRecipe sr, DeletionImpact di, @NonNull String contextProjectKey, Set<TaggableObjectRef> ignored) throws DKUSecurityException {
        String recipeProjectKey = sr.getProjectKey();
        if (ignored == null || !ignored.contains(new TaggableObjectRef(sr.getProjectKey(), TaggableType.RECIPE, sr.name))) {
            ImpactedRecipe impactedRecipe = new ImpactedRecipe(recipeProjectKey, sr.name, sr.type);
            if (contextProjectKey.equals(recipeProjectKey)) {
                di.deletedRecipes.add(impactedRecipe);
            } else {
                if (permissionsService.hasProjectPrivilege(authCtx, recipeProjectKey, READ_CONF)) {
                    di.foreignReadableRecipes.add(impactedRecipe);
                }
            }
        }
    }

    /**
     * Walks the store's successors looking for implicit recipes. Each dataset those recipes output
     * is recorded as deleted, and that dataset's own deletion impact is merged in. Nodes of other
     * kinds are ignored.
     */
    private void addImplicitRecipesToDeletionImpact(AuthCtx authCtx, List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        for(GraphNode s : nodes) {
            // Each node has its own try. A failing dataset read or impact computation is logged at
            // info and the loop continues, keeping whatever that node added before the failure.
            try {
                if (s instanceof FlowImplicitRecipe) {
                    for(GraphNode ss : s.getSuccessors()) {
                        if (ss instanceof FlowDataset) {
                            FlowDataset fd = (FlowDataset) ss;
                            SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                            di.deletedDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                            di.merge(datasetDeletionService.computeDeletionImpact(authCtx, Dataset.fromSerialized(sds), ignored));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get MES info: ", e);
            }
        }
    }

    /**
     * Same walk as addImplicitRecipesToDeletionImpact, except that the datasets go to
     * foreignReadableDatasets and their own impact is not computed.
     */
    private void addForeignImplicitRecipesToDeletionImpact(List<? extends GraphNode> nodes, DeletionImpact di, Set<TaggableObjectRef> ignored) {
        for(GraphNode s : nodes) {
            try {
                if (s instanceof FlowImplicitRecipe) {
                    for(GraphNode ss : s.getSuccessors()) {
                        if (ss instanceof FlowDataset) {
                            FlowDataset fd = (FlowDataset) ss;
                            SerializedDataset sds = fd.getSerializedMandatoryUnsafe(datasetsDAO);
                            di.foreignReadableDatasets.add(new ImpactedDataset(sds.projectKey, sds.name, sds.type));
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get MES info: ", e);
            }
        }
    }

    /**
     * Summary of one evaluation run for lists: the parsed evaluation, the metrics built from its
     * performance files, and its diagnostics. Every type test returns false when evaluation is
     * null.
     */
    @UIModel
    public static class ModelEvaluationHeader {
        public AbstractModelEvaluation evaluation;
        public EvaluationMetrics metrics;
        public MLDiagnostics mlDiagnostics;

        public boolean isTabular() {
            return evaluation != null && evaluation.isTabular();
        }

        public boolean isTimeseries() {
            // A time series run is a tabular evaluation whose predictionType is
            // TIMESERIES_FORECAST.
            if (!isTabular()) return false;
            TabularModelEvaluation tabularModelEvaluation = (TabularModelEvaluation) evaluation;
            return PredictionMLTask.PredictionType.TIMESERIES_FORECAST.equals(tabularModelEvaluation.predictionType);
        }

        public boolean isLLM() {
            return evaluation != null && evaluation.isLLM();
        }

        public boolean isAgent() {
            return evaluation != null && evaluation.isAgent();
        }
    }

    /**
     * Adds the state of the evaluated dataset: whether it was deleted, or its type when it still
     * exists.
     */
    public static class AbstractModelEvaluationDetails extends ModelEvaluationHeader {
        public boolean evaluatedDatasetDeleted;
        public String evaluatedDatasetType;
    }

    /**
     * Tabular details also report whether the backing saved model or only its evaluated version is
     * gone, and whether drift reference data exists.
     */
    public static class TabularModelEvaluationDetails extends AbstractModelEvaluationDetails {
        public PredictionModelDetails details;
        public boolean backingModelDeleted;
        public boolean hasReferenceDataset;
        public boolean backingModelVersionDeleted;

        /**
         * The cast holds when the header was filled by fillTabularEvaluationInfo, which parses the
         * run as TabularModelEvaluation.
         */
        public TabularModelEvaluation getModelEvaluation() {
            return (TabularModelEvaluation) evaluation;
        }
    }

    public static class LLMModelEvaluationDetails extends AbstractModelEvaluationDetails {
        public LLMModelPerf perf;
    }

    public static class AgentEvaluationDetails extends AbstractModelEvaluationDetails {
        public AgentPerf perf;
    }

    /**
     * Dispatches on the type read from the run's evaluation.json; the chosen fill method then
     * parses the file again into its own type. An unknown type throws IllegalArgumentException,
     * which listEvaluations turns into a skipped run.
     */
    private void fillEvaluationInfo(ModelEvaluationHeader evaluationHeader, File runFolder, ModelEvaluationStore mes) throws IOException {
        AbstractModelEvaluation evaluation = JSON.parseFile(new File(runFolder, "evaluation.json"), AbstractModelEvaluation.class);
        if (evaluation.isTabular()) {
            fillTabularEvaluationInfo(evaluationHeader, runFolder, mes);
        } else if (evaluation.isLLM()) {
            fillLLMEvaluationInfo(evaluationHeader, runFolder, mes);
        } else if (evaluation.isAgent()) {
            fillAgentEvaluationInfo(evaluationHeader, runFolder, mes);
        } else {
            throw new IllegalArgumentException("Illegal evaluation type");
        }
    }

    /**
     * Fills a header for a tabular run with its evaluation, its reference and one
     * PredictionModelPerformanceMetrics. Time series runs use the forecasting perf, and other runs
     * use the classical perf when present. Drift metrics are added in every case, so a run without
     * performance still gets its drift values.
     */
    private void fillTabularEvaluationInfo(ModelEvaluationHeader evaluation, File runFolder, ModelEvaluationStore mes) throws IOException {
        evaluation.evaluation = JSON.parseFile(new File(runFolder, "evaluation.json"), TabularModelEvaluation.class);
        // The run folder name serves as the evaluation id: folder ab12 in store S of project P
        // gives the reference P, S, ab12.
        evaluation.evaluation.setTransientReference(new FullModelEvaluationId(mes.projectKey, mes.id, runFolder.getName()));
        PredictionModelPerformanceMetrics metrics = new PredictionModelPerformanceMetrics();
        if (evaluation.evaluation.ref.getPredictionType() == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            TimeseriesForecastingModelPerf perf = evaluation.evaluation.ref.getTimeseriesForecastingPerf(false);
            PredictionResultsReader.fillTimeseriesPerformanceMetrics(metrics, perf);
        } else if (evaluation.evaluation.ref.hasTabularPerformance()) {
            TabularModelEvaluation tabularMe = (TabularModelEvaluation) evaluation.evaluation;
            PredictionModelPerf perf = evaluation.evaluation.ref.getTabularPerformance();
            // Classical metrics depend on settings stored with the evaluation: prediction type,
            // cost matrix weights and the other metric params, the active classifier threshold and
            // the weights variable.
            PredictionResultsReader.fillClassicalPerformanceMetrics(metrics, tabularMe.predictionType, tabularMe.metricParams.costMatrixWeights, perf,
                    tabularMe.metricParams, tabularMe.activeClassifierThreshold, tabularMe.weightsVariable);
        }
        PredictionResultsReader.fillDriftMetrics(evaluation.evaluation.ref.getDataEvaluationMetrics(), metrics);
        evaluation.metrics = metrics;
        evaluation.mlDiagnostics = evaluation.evaluation.ref.getMLDiagnostics();
    }

    /**
     * Fills a header for an LLM run by copying each metric from the LLM performance into
     * LLMEvaluationMetrics. With no LLM performance, the metrics object stays empty but is still
     * set.
     */
    private void fillLLMEvaluationInfo(ModelEvaluationHeader evaluation, File runFolder, ModelEvaluationStore mes) throws IOException {
        evaluation.evaluation = JSON.parseFile(new File(runFolder, "evaluation.json"), AbstractModelEvaluation.class);
        evaluation.evaluation.setTransientReference(new FullModelEvaluationId(mes.projectKey, mes.id, runFolder.getName()));
        LLMEvaluationMetrics metrics = new LLMEvaluationMetrics();

        if (evaluation.evaluation.ref.hasLLMPerformance()) {
            LLMModelPerf perf = evaluation.evaluation.ref.getLLMPerformance();
            metrics.faithfulness = perf.metrics.faithfulness;
            metrics.multimodalFaithfulness = perf.metrics.multimodalFaithfulness;
            metrics.answerRelevancy = perf.metrics.answerRelevancy;
            metrics.multimodalRelevancy = perf.metrics.multimodalRelevancy;
            metrics.answerCorrectness = perf.metrics.answerCorrectness;
            metrics.answerSimilarity = perf.metrics.answerSimilarity;
            metrics.contextPrecision = perf.metrics.contextPrecision;
            metrics.contextRecall = perf.metrics.contextRecall;
            metrics.bertScorePrecision = perf.metrics.bertScorePrecision;
            metrics.bertScoreRecall = perf.metrics.bertScoreRecall;
            metrics.bertScoreF1 = perf.metrics.bertScoreF1;
            metrics.bleu = perf.metrics.bleu;
            metrics.rouge1Precision = perf.metrics.rouge1Precision;
            metrics.rouge1Recall = perf.metrics.rouge1Recall;
            metrics.rouge1F1 = perf.metrics.rouge1F1;
            metrics.rouge2Precision = perf.metrics.rouge2Precision;
            metrics.rouge2Recall = perf.metrics.rouge2Recall;
            metrics.rouge2F1 = perf.metrics.rouge2F1;
            metrics.rougeLPrecision = perf.metrics.rougeLPrecision;
            metrics.rougeLRecall = perf.metrics.rougeLRecall;
            metrics.rougeLF1 = perf.metrics.rougeLF1;
            metrics.inputTokensPerRow = perf.metrics.inputTokensPerRow;
            metrics.outputTokensPerRow = perf.metrics.outputTokensPerRow;
            metrics.customMetricsResults = perf.metrics.customMetricsResults;
            metrics.sampleRowCount = perf.metrics.sampleRowCount;
        }
        evaluation.metrics = metrics;
        evaluation.mlDiagnostics = evaluation.evaluation.ref.getMLDiagnostics();
    }

    /**
     * Same pattern as the LLM fill, copying agent metrics into AgentEvaluationMetrics; without
     * agent performance, an empty metrics object is set.
     */
    private void fillAgentEvaluationInfo(ModelEvaluationHeader evaluation, File runFolder, ModelEvaluationStore mes) throws IOException {
        evaluation.evaluation = JSON.parseFile(new File(runFolder, "evaluation.json"), AbstractModelEvaluation.class);
        evaluation.evaluation.setTransientReference(new FullModelEvaluationId(mes.projectKey, mes.id, runFolder.getName()));
        AgentEvaluationMetrics metrics = new AgentEvaluationMetrics();
        if (evaluation.evaluation.ref.hasAgentPerformance()) {
            AgentPerf perf = evaluation.evaluation.ref.getAgentPerformance();
            metrics.averageToolExecutionTimeSecondsPerRow = perf.metrics.averageToolExecutionTimeSecondsPerRow;
            metrics.averageToolExecutionsPerRow = perf.metrics.averageToolExecutionsPerRow;
            metrics.averageFailedToolExecutionsPerRow = perf.metrics.averageFailedToolExecutionsPerRow;
            metrics.rateAcceptedOrEditedToolExecutions = perf.metrics.rateAcceptedOrEditedToolExecutions;
            metrics.rateRejectedToolExecutions = perf.metrics.rateRejectedToolExecutions;
            metrics.p95TotalAgentCallExecutionTimeSecondsPerRow = perf.metrics.p95TotalAgentCallExecutionTimeSecondsPerRow;
            metrics.sampleRowCount = perf.metrics.sampleRowCount;
            metrics.customMetricsResults = perf.metrics.customMetricsResults;
            metrics.toolCallExactMatch = perf.metrics.toolCallExactMatch;
            metrics.toolCallPartialMatch = perf.metrics.toolCallPartialMatch;
            metrics.toolCallPrecision = perf.metrics.toolCallPrecision;
            metrics.toolCallRecall = perf.metrics.toolCallRecall;
            metrics.toolCallF1 = perf.metrics.toolCallF1;
            metrics.agentGoalAccuracyWithReference = perf.metrics.agentGoalAccuracyWithReference;
            metrics.agentGoalAccuracyWithoutReference = perf.metrics.agentGoalAccuracyWithoutReference;
            metrics.averageTotalTokensPerRow = perf.metrics.averageTotalTokensPerRow;
            metrics.averageEstimatedCostDollarsPerRow = perf.metrics.averageEstimatedCostDollarsPerRow;
            metrics.sumTotalTokensPerRow = perf.metrics.sumTotalTokensPerRow;
            metrics.sumEstimatedCostDollarsPerRow = perf.metrics.sumEstimatedCostDollarsPerRow;
            metrics.answerSimilarity = perf.metrics.answerSimilarity;
            metrics.answerCorrectness = perf.metrics.answerCorrectness;
            metrics.bertScorePrecision = perf.metrics.bertScorePrecision;
            metrics.bertScoreRecall = perf.metrics.bertScoreRecall;
            metrics.bertScoreF1 = perf.metrics.bertScoreF1;
            metrics.averageTurnCountPerConversation = perf.metrics.averageTurnCountPerConversation;
            metrics.averageConversationDurationSeconds = perf.metrics.averageConversationDurationSeconds;
        }
        evaluation.metrics = metrics;
        evaluation.mlDiagnostics = evaluation.evaluation.ref.getMLDiagnostics();
    }

    /**
     * Returns the names of subfolders of the store's base folder that contain an evaluation.json
     * file, in listFiles order. A maxRuns of zero or less means no limit; otherwise collection
     * stops once maxRuns ids are taken, so maxRuns 2 over runs a, b, c returns [a, b]. Stray files
     * and folders without evaluation.json are neither returned nor counted. A missing base folder
     * gives an empty list.
     */
    public List<String> listRunIds(ModelEvaluationStore mes, int maxRuns) throws IOException {
        List<String> list = Lists.newArrayList();
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(mes.projectKey, mes.id);
        if (storeFolder != null && storeFolder.exists()) {
            int currentRun = 0;
            for (File runFolder : storeFolder.listFiles()) {
                // The limit is checked before each entry, so only counted runs use it up.
                if (maxRuns > 0 && currentRun >= maxRuns) {
                    return list;
                }
                if (runFolder.isDirectory()) {
                    File evaluationFile = new File(runFolder, "evaluation.json");
                    if (evaluationFile.exists() && evaluationFile.isFile()) {
                        currentRun++;
                        list.add(runFolder.getName());
                    }
                }
            }
            return list;
        } else {
            return list;
        }
    }

    /**
     * Zero means no limit.
     */
    public List<String> listRunIds(ModelEvaluationStore mes) throws IOException {
        return listRunIds(mes, 0);
    }

    /**
     * Applies no creation-time filter.
     */
    public List<ModelEvaluationHeader> listEvaluations(ModelEvaluationStore mes, @Nullable InfoMessages messages, int maxEvaluations) throws IOException {
        return listEvaluations(mes, messages, maxEvaluations, null);
    }

    /**
     * Builds headers for the store's runs. When maxEvaluations is above zero and there are more
     * runs, a warning is added and only the last maxEvaluations ids in listRunIds order are kept:
     * 12 runs with a limit of 10 keep positions 3 to 12. createdAfter then drops some runs, and
     * runs that fail to load are skipped with a warning, so the result can be shorter than the
     * limit.
     */
    public List<ModelEvaluationHeader> listEvaluations(ModelEvaluationStore mes, @Nullable InfoMessages messages, int maxEvaluations, @Nullable Long createdAfter) throws IOException {
        List<ModelEvaluationHeader> list = Lists.newArrayList();
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(mes.projectKey, mes.id);
        if (storeFolder != null && storeFolder.exists()) {
            List<String> runIds = listRunIds(mes);
            if (maxEvaluations > 0 && runIds.size() > maxEvaluations) {
                if (null != messages) {
                    messages.withWarningV(WARN_TRUNCATED_MODEL_EVALUATION_LIST, "Too many Model Evaluations (%d) found. Truncating list to %d elements.", runIds.size(), maxEvaluations);
                }
                runIds = runIds.subList(runIds.size() - maxEvaluations, runIds.size());
            }
            for (String evaluationId : runIds) {
                File runFolder = DKUFileUtils.getWithin(storeFolder, evaluationId);
                try {
                    ModelEvaluationHeader info = new ModelEvaluationHeader();
                    fillEvaluationInfo(info, runFolder, mes);
                    if (createdAfter != null) {
                        Long created = (info.evaluation != null) ? info.evaluation.created : null;
                        // A run created exactly at createdAfter is kept; only strictly earlier or
                        // unknown creation times are dropped.
                        if (created == null || created < createdAfter) continue;
                    }
                    list.add(info);
                } catch (Exception e) {
                    logger.warn("Unable to read evaluation, skipping", e);
                    if (null != messages) {
                        messages.withWarning(WARN_COULD_NOT_LOAD_MODEL_EVALUATION, "Could not read model evaluation with id: " + evaluationId);
                    }
                }
            }
        }
        // summarize runs whether or not a warning was added and whether or not the folder exists.
        if (null != messages) {
            messages.summarize();
        }

        return list;
    }

    /**
     * Full details for one run, chosen by the type in its evaluation.json, which is parsed here
     * only to dispatch; the builders parse it again. evaluationId is resolved under the store's
     * base folder with DKUFileUtils.getWithin.
     */
    public AbstractModelEvaluationDetails getEvaluationDetails(ModelEvaluationStore mes, String evaluationId) throws IOException {
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(mes.projectKey, mes.id);
        File evaluationFolder = DKUFileUtils.getWithin(storeFolder, evaluationId);

        AbstractModelEvaluation me = JSON.parseFile(new File(evaluationFolder, "evaluation.json"), AbstractModelEvaluation.class);
        if (me.isTabular()) {
            return getTabularEvaluationDetails(mes, evaluationFolder);
        } else if (me.isLLM()) {
            return getLLMEvaluationDetails(mes, evaluationFolder);
        } else if (me.isAgent()) {
            return getAgentEvaluationDetails(mes, evaluationFolder);
        } else {
            throw new IllegalArgumentException("Unrecognized me type");
        }
    }

    /**
     * Builds tabular details in three shapes: time series forecasting, multi-target regression,
     * and classical prediction for the rest, where modelType picks a saved-model or an
     * external-model path. Parameters come from the evaluation folder. When the backing saved
     * model version still exists, it adds training artifacts such as actual params, preprocessing
     * report, script and split data.
     */
    public TabularModelEvaluationDetails getTabularEvaluationDetails(ModelEvaluationStore mes, File evaluationFolder) throws IOException {
        TabularModelEvaluationDetails ret = new TabularModelEvaluationDetails();
        fillTabularEvaluationInfo(ret, evaluationFolder, mes);

        TabularModelEvaluation evaluation = ret.getModelEvaluation();

        FullModelEvaluationId fme = evaluation.ref;

        // Time series runs resolve the backing model inline, with the same rules as
        // resolveBackingSavedModelFmi. A missing saved model sets both deleted flags, while a
        // missing version sets only the version flag. Either case leaves fmi null with an empty
        // train info.
        if (evaluation.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            TabularModelEvaluation.EvaluatedDSSModel modelParams = evaluation.getModelParamsAs(TabularModelEvaluation.EvaluatedDSSModel.class);
            SavedModel sm = savedModelsDAO.getOrNullUnsafe(DatasetLocUtils.DatasetLoc.resolveSmart(mes.projectKey, modelParams.ref));
            FullModelId fmi = null;
            final TimeseriesForecastingModelDetails details = new TimeseriesForecastingModelDetails();
            if (sm == null) {
                ret.backingModelDeleted = true;
                ret.backingModelVersionDeleted = true;
                details.trainInfo = new ModelTrainInfo();
            } else {
                fmi = new FullModelId(sm.projectKey, sm.id, modelParams.versionId);
                if (!fmi.exists()) {
                    fmi = null;
                    ret.backingModelVersionDeleted = true;
                    details.trainInfo = new ModelTrainInfo();
                }
            }

            details.fullModelId = evaluation.modelRef.toString();

            if (null != fmi) {
                // A non-blank partitionName switches to that partition of the model version before
                // train info, user meta and diagnostics are read.
                if (StringUtils.isNotBlank(modelParams.partitionName)) fmi = fmi.getModelPartition(modelParams.partitionName);
                logger.info("Get details for " + fmi);

                ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(fmi, details);
            }

            if (evaluation.ref.hasTabularPerformance()) {
                details.perf = FullModelId.getTimeseriesForecastingPerf(evaluationFolder);
            }

            if (evaluation.ref.hasIPerformance()) {
                details.iperf = FullModelId.getTimeseriesForecastingIPerf(evaluationFolder);
            }

            // An MLflow import marker in the evaluation folder makes this branch throw
            // UnsupportedOperationException instead of returning details.
            if (fme.getEvaluationFile("mlflow_imported_model.json").exists()) {
                throw new UnsupportedOperationException("MLflow time series forecasting models are not supported yet.");
            } else {
                ResolvedTimeseriesForecastingCoreParams fcp = (ResolvedTimeseriesForecastingCoreParams) fme.getResolvedCoreParams();
                details.coreParams = fcp;

                details.preprocessing = fme.parseEvaluationFile("rpreprocessing_params.json", ResolvedTimeseriesForecastingPreprocessingParams.class);

                details.modeling = fme.parseEvaluationFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
                details.backendType = details.modeling.algorithm.backendType;

                // The train info parsed from the evaluation folder replaces any train info set
                // earlier in this branch, whether read from the backing model or the empty
                // placeholder.
                details.trainInfo = fme.parseEvaluationFile("train_info.json", ModelTrainInfo.class);

                if (fme.getEvaluationFile("train_diagnostics.json").exists()) {
                    details.mlDiagnostics = fme.parseEvaluationFile("train_diagnostics.json", MLDiagnostics.class);
                } else {
                    details.mlDiagnostics = null;
                }

                // Model artifacts need an existing version with a readable rmodeling_params.json.
                // For a partitioned model, actual params and preprocessing report are read only
                // when fmi points to a partition.
                if (null != fmi && fmi.hasReadableModelFile("rmodeling_params.json")) {
                    if (!fcp.partitionedModel.isEnabled() || fmi.isModelPartition()) {
                        details.actualParams = fmi.parseModelFile("actual_params.json", ActualModelParameters.class);
                        details.preprocessingReport = fmi.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
                        File featureSelectionFile = fmi.getPreprocessingFile("feature_selection.json");
                        if (featureSelectionFile.isFile() && featureSelectionFile.canRead()) {
                            // Feature selection is attached only when its file is a readable
                            // regular file.
                            details.preprocessingReport.featureSelection = fmi.parsePreprocessingFile("feature_selection.json", JsonObject.class);
                        }

                    }

                    details.trainedWithScript = fmi.parseSessionFile("script.json", SerializedShakerScript.class);

                    details.apiNodeScoreCompatibility = details.resolveApiNodeScoreCompatibility();

                    ResultsReaderBase.readSplitData(fmi, details);
                }
            }

            // User meta is rebuilt from the evaluated model parameters, replacing any user meta
            // set earlier in this branch.
            details.userMeta = new ModelUserMeta();
            details.userMeta.name = modelParams.name;
            details.userMeta.description = modelParams.description;

            ret.details = details;
        } else if (evaluation.predictionType == PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
            TabularModelEvaluation.EvaluatedDSSModel modelParams = evaluation.getModelParamsAs(TabularModelEvaluation.EvaluatedDSSModel.class);
            MultiTargetRegressionModelDetails details = new MultiTargetRegressionModelDetails();

            FullModelId fmi = resolveBackingSavedModelFmi(ret, mes, evaluation, modelParams, details);

            if (evaluation.ref.hasTabularPerformance()) {
                details.perf = FullModelId.getMultiTargetPredictionPerf(evaluationFolder);
            }

            if (evaluation.ref.hasIPerformance()) {
                details.iperf = FullModelId.getMultiTargetPredictionIntrinsicPerf(evaluationFolder);
            }

            if (fme.hasPredictionStatisticsFile()) {
                PredictionResultsReader.readMultiTargetRegressionModelPredictions(evaluationFolder, details, evaluation.predictionType);
            }
            if (fme.hasReferencePredictionStatisticsFile()) {
                PredictionResultsReader.readReferenceMultiTargetRegressionModelPredictions(evaluationFolder, details, evaluation.predictionType);
            }

            // Global explanations are optional; an absent value leaves the field null.
            details.globalExplanationsAbsoluteImportance = (PredictionGlobalExplanationsAbsoluteImportance) fme.getGlobalExplanationsAbsoluteImportance().orElse(null);

            details.coreParams = fme.parseEvaluationFile("core_params.json", ResolvedMultiTargetRegressionPredictionCoreParams.class);

            details.preprocessing = fme.parseEvaluationFile("rpreprocessing_params.json", ResolvedMultiTargetPredictionPreprocessingParams.class);

            details.modeling = fme.parseEvaluationFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
            details.backendType = details.modeling.algorithm.backendType;

            details.trainInfo = fme.parseEvaluationFile("train_info.json", ModelTrainInfo.class);
            if (fme.getEvaluationFile("train_diagnostics.json").exists()) {
                details.mlDiagnostics = fme.parseEvaluationFile("train_diagnostics.json", MLDiagnostics.class);
            } else {
                details.mlDiagnostics = null;
            }

            // Model artifacts are read unless the model is partitioned and fmi is not a partition.
            // A partitioned model evaluated with a blank partitionName therefore gets only the
            // script and split data.
            readCommonModelTrainingArtifacts(fmi, details, !details.coreParams.isPartitioned() || (fmi != null && fmi.isModelPartition()));

            // Only Python export and Python API node scoring are marked as supported for this
            // task; the API node compatibility is then computed after them.
            details.javaScoreCompatibility = CompatibilityWithReason.nok("Multi-target regression Java scoring not supported");
            details.javaExportCompatibility = CompatibilityWithReason.nok("Multi-target regression Java export not supported");
            details.sqlCompatibility = CompatibilityWithReason.nok("Multi-target regression SQL scoring not supported");
            details.pmmlCompatibility = CompatibilityWithReason.nok("Multi-target regression PMML export not supported");
            details.pythonCompatibility = CompatibilityWithReason.ok();
            details.pythonApiNodeScoreCompatibility = CompatibilityWithReason.ok();
            details.apiNodeScoreCompatibility = details.resolveApiNodeScoreCompatibility();

            details.userMeta = new ModelUserMeta();
            details.userMeta.name = modelParams.name;
            details.userMeta.description = modelParams.description;
            details.userMeta.activeClassifierThreshold = evaluation.activeClassifierThreshold;

            // Assertions come from the evaluation folder and are null when rassertions.json is
            // missing.
            details.assertionsParams = readAssertionsParamsOrNull(evaluationFolder);

            details.dataEvaluationMetrics = evaluation.ref.getDataEvaluationMetrics();
            // A reference dataset is reported only when both the drift reference file and its
            // schema file exist.
            ret.hasReferenceDataset = fme.getDriftReferenceFile().exists() && fme.getDriftReferenceSchemaFile().exists();

            // Train info is made to describe the evaluation: its test row count becomes the number
            // of evaluated rows, and its state becomes DONE.
            if (details.trainInfo != null) {
                details.trainInfo.testRows = evaluation.nbEvaluationRows;
                details.trainInfo.state = ModelTrainState.DONE;
            }

            fillEvaluatedDatasetStatus(ret, evaluation, mes);

            ret.details = details;
        } else {
            // Classical tasks. SAVED_MODEL reads parameters from the evaluation folder and
            // artifacts from the backing model. EXTERNAL builds details from the evaluation alone.
            // Any other model type throws NotImplementedException.
            ClassicalPredictionModelDetails details;
            switch (evaluation.modelType) {
            case SAVED_MODEL:
                TabularModelEvaluation.EvaluatedDSSModel modelParams = evaluation.getModelParamsAs(TabularModelEvaluation.EvaluatedDSSModel.class);
                details = new ClassicalPredictionModelDetails();

                FullModelId fmi = resolveBackingSavedModelFmi(ret, mes, evaluation, modelParams, details);

                details.globalExplanationsAbsoluteImportance = (PredictionGlobalExplanationsAbsoluteImportance) fme.getGlobalExplanationsAbsoluteImportance().orElse(null);

                if (fme.hasPredictionStatisticsFile()) {
                    PredictionResultsReader.readClassicalModelPredictions(evaluationFolder, details, evaluation.predictionType);
                }
                if (evaluation.ref.hasTabularPerformance()) {
                    PredictionResultsReader.readClassicalModelPerf(evaluationFolder, details, evaluation.predictionType);
                }
                if (evaluation.ref.hasIPerformance()) {
                    PredictionResultsReader.readClassicalModelIPerf(evaluationFolder, details, evaluation.predictionType);
                }

                // When an MLflow import marker is present, the parameter files are replaced by the
                // minimal params filled from the import info. Proxy, format, import date and
                // Python version data are also copied, along with the MLmodel file text when that
                // file exists.
                if (fme.getEvaluationFile("mlflow_imported_model.json").exists()) {
                    MLFlowModelVersionInfo mmvi = fme.parseEvaluationFile("mlflow_imported_model.json", MLFlowModelVersionInfo.class);
                    details.trainInfo.state = ModelTrainState.DONE;

                    mmvi.fillMinimalCoreParamsOfPredictionDetails(details);
                    mmvi.fillMinimalPreprocessingParamsOfPredictionDetails(details);
                    mmvi.fillMinimalModelingParamsOfPredictionDetails(details);
                    if (mmvi.isProxyModel()) {
                        details.proxyModelConfiguration = mmvi.proxyModelVersionConfiguration.proxyModelConfiguration;
                    }
                    details.proxyModelEndpointInfo = mmvi.proxyModelEndpointInfo;
                    details.inputFormat = mmvi.inputFormat;
                    details.outputFormat = mmvi.outputFormat;
                    details.importedOn = mmvi.importedOn;
                    details.trainInfo.pythonVersion = mmvi.pythonVersion;

                    if (fme.getEvaluationFile("MLModel").exists()) {
                        details.mlflowMLModelFileContent = DKUFileUtils.readFileToStringUTF8(fme.getEvaluationFile("MLModel"));
                    }
                } else if (null != evaluation.predictionType) {
                    ResolvedClassicalPredictionCoreParams pcp = (ResolvedClassicalPredictionCoreParams) fme.getResolvedCoreParams();
                    details.coreParams = pcp;

                    details.preprocessing = fme.parseEvaluationFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class);

                    details.modeling = fme.parseEvaluationFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
                    details.backendType = details.modeling.algorithm.backendType;

                    details.trainInfo = fme.parseEvaluationFile("train_info.json", ModelTrainInfo.class);
                    if (fme.getEvaluationFile("train_diagnostics.json").exists()) {
                        details.mlDiagnostics = fme.parseEvaluationFile("train_diagnostics.json", MLDiagnostics.class);
                    } else {
                        details.mlDiagnostics = null;
                    }

                    readCommonModelTrainingArtifacts(fmi, details, !pcp.partitionedModel.isEnabled() || (fmi != null && fmi.isModelPartition()));

                    if (null != fmi && fmi.hasReadableModelFile("rmodeling_params.json")) {

                        // Overrides from the backing model are set here, but later in this method
                        // overridesParams is set again from roverrides.json in the evaluation
                        // folder, and becomes null when that file is absent.
                        if (fmi.getOverridesFile().isFile()) {
                            details.overridesParams = fmi.getOverridesParams();
                        }

                        // Compatibilities are computed only when the backing model files are
                        // readable; otherwise this method leaves them unset.
                        details.javaScoreCompatibility = details.getJavaScoreCompatibility();
                        details.javaExportCompatibility = details.getJavaExportCompatibility();
                        details.sqlCompatibility = details.getSQLCompatibility();
                        details.pmmlCompatibility = details.getPMMLCompatibility();
                        details.pythonCompatibility = details.getPythonExportCompatibility();
                        details.pythonApiNodeScoreCompatibility = details.getPythonApiNodeScoreCompatibility();
                        details.apiNodeScoreCompatibility = details.resolveApiNodeScoreCompatibility();
                    }
                }

                details.userMeta = new ModelUserMeta();
                details.userMeta.name = modelParams.name;
                details.userMeta.description = modelParams.description;
                break;

            case EXTERNAL:
                // External models have no backing saved model, so no deleted flags are set.
                details = buildStandaloneDetails(evaluation);

                // As for multi-target regression, a reference dataset needs both drift files.
                ret.hasReferenceDataset = fme.getDriftReferenceFile().exists() && fme.getDriftReferenceSchemaFile().exists();
                if (fme.hasPredictionStatisticsFile()) {
                    PredictionResultsReader.readClassicalModelPredictions(evaluationFolder, details, evaluation.predictionType);
                }
                if (fme.hasReferencePredictionStatisticsFile()) {
                    PredictionResultsReader.readReferenceClassicalModelPredictions(evaluationFolder, details, evaluation.predictionType);
                }
                break;

            default:
                throw new NotImplementedException("Unknown model type in evaluation : " + evaluation.modelType);
            }

            // Defaults for both branches: an empty cost matrix, replaced by the evaluation's
            // weights when it has them, and a generic user meta name when none was set.
            if (details.headTaskCMW == null) {
                details.headTaskCMW = new CostMatrixWeights();
            }

            if (details.userMeta == null) {
                details.userMeta = new ModelUserMeta();
                details.userMeta.name = "Model evaluation";
            }
            if (evaluation.metricParams.costMatrixWeights != null) {
                details.headTaskCMW = evaluation.metricParams.costMatrixWeights;
            }
            // The evaluation's threshold replaces any threshold in the user meta built above.
            details.userMeta.activeClassifierThreshold = evaluation.activeClassifierThreshold;

            details.assertionsParams = readAssertionsParamsOrNull(evaluationFolder);
            details.overridesParams = readOverridesParamsOrNull(evaluationFolder);
            details.dataEvaluationMetrics = evaluation.ref.getDataEvaluationMetrics();

            if (details != null && details.trainInfo != null) {
                details.trainInfo.testRows = evaluation.nbEvaluationRows;
                details.trainInfo.state = ModelTrainState.DONE;
            }

            // Only DATASET evaluations are checked against the datasets DAO.
            fillEvaluatedDatasetStatus(ret, evaluation, mes);

            ret.details = details;
        }

        return ret;
    }

    /**
     * Finds the saved model version the evaluation refers to and returns its FullModelId, switched
     * to the named partition if any, after reading its train info, user meta and diagnostics into
     * details. Returns null with an empty train info when the saved model is gone (both flags set)
     * or only the version is gone (version flag set). fullModelId is taken from the evaluation's
     * modelRef in every case.
     */
    private FullModelId resolveBackingSavedModelFmi(TabularModelEvaluationDetails ret, ModelEvaluationStore mes, TabularModelEvaluation evaluation,
                                                  TabularModelEvaluation.EvaluatedDSSModel modelParams, PredictionModelDetails details) throws IOException {
        SavedModel sm = savedModelsDAO.getOrNullUnsafe(DatasetLocUtils.DatasetLoc.resolveSmart(mes.projectKey, modelParams.ref));
        if (sm == null) {
            ret.backingModelDeleted = true;
            ret.backingModelVersionDeleted = true;
            details.trainInfo = new ModelTrainInfo();
            details.fullModelId = evaluation.modelRef.toString();
            return null;
        }
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, modelParams.versionId);
        if (!fmi.exists()) {
            ret.backingModelVersionDeleted = true;
            details.trainInfo = new ModelTrainInfo();
            details.fullModelId = evaluation.modelRef.toString();
            return null;
        }

        details.fullModelId = evaluation.modelRef.toString();
        if (StringUtils.isNotBlank(modelParams.partitionName)) fmi = fmi.getModelPartition(modelParams.partitionName);
        logger.info("Get details for " + fmi);

        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(fmi, details);
        return fmi;
    }

    /**
     * Reads artifacts from the backing model version, and does nothing when fmi is null or lacks a
     * readable rmodeling_params.json. readModelArtifacts gates actual params, preprocessing report
     * and feature selection. The training script and split data are read whenever the early return
     * is passed.
     */
    private void readCommonModelTrainingArtifacts(FullModelId fmi, PredictionModelDetails details, boolean readModelArtifacts) throws IOException {
        if (fmi == null || !fmi.hasReadableModelFile("rmodeling_params.json")) return;

        if (readModelArtifacts) {
            details.actualParams = fmi.parseModelFile("actual_params.json", ActualModelParameters.class);
            details.preprocessingReport = fmi.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
            File featureSelectionFile = fmi.getPreprocessingFile("feature_selection.json");
            if (featureSelectionFile.isFile() && featureSelectionFile.canRead()) {
                details.preprocessingReport.featureSelection = fmi.parsePreprocessingFile("feature_selection.json", JsonObject.class);
            }
        }

        details.trainedWithScript = fmi.parseSessionFile("script.json", SerializedShakerScript.class);

        ResultsReaderBase.readSplitData(fmi, details);
    }

    /**
     * For DATASET evaluations, looks up the dataset referenced by the data params relative to the
     * store's project. An absent dataset sets evaluatedDatasetDeleted; a present one records its
     * type. Other data types leave both fields untouched.
     */
    private void fillEvaluatedDatasetStatus(AbstractModelEvaluationDetails ret, TabularModelEvaluation evaluation, ModelEvaluationStore mes) throws IOException {
        switch (evaluation.dataType) {
            case DATASET:
                AbstractModelEvaluation.EvaluatedDataset dataParams = evaluation.getDataParamsAs(AbstractModelEvaluation.EvaluatedDataset.class);
                SerializedDataset sd = datasetsDAO.getOrNullUnsafe(DatasetLocUtils.DatasetLoc.resolveSmart(mes.projectKey, dataParams.ref));
                if (sd == null) {
                    ret.evaluatedDatasetDeleted = true;
                    break;
                }
                ret.evaluatedDatasetType = sd.type;
                break;
            default:
                // Nothing to check for other data types
                break;
        }
    }

    /**
     * LLM details are the header plus the evaluated dataset status. The check is written inline
     * because fillEvaluatedDatasetStatus takes a TabularModelEvaluation.
     */
    public LLMModelEvaluationDetails getLLMEvaluationDetails(ModelEvaluationStore mes, File evaluationFolder) throws IOException {
        LLMModelEvaluationDetails ret = new LLMModelEvaluationDetails();
        fillLLMEvaluationInfo(ret, evaluationFolder, mes);

        switch (ret.evaluation.dataType) {
        case DATASET:
            AbstractModelEvaluation.EvaluatedDataset dataParams = ret.evaluation.getDataParamsAs(AbstractModelEvaluation.EvaluatedDataset.class);
            SerializedDataset sd = datasetsDAO.getOrNullUnsafe(DatasetLocUtils.DatasetLoc.resolveSmart(mes.projectKey, dataParams.ref));
            if (sd == null) {
                ret.evaluatedDatasetDeleted = true;
                break;
            }
            ret.evaluatedDatasetType = sd.type;
            break;
        default:
            // Nothing to check for other data types
            break;
        }
        return ret;
    }

    /**
     * Agent details follow the same steps as the LLM ones, using the agent metric fill.
     */
    public AgentEvaluationDetails getAgentEvaluationDetails(ModelEvaluationStore mes, File evaluationFolder) throws IOException {
        AgentEvaluationDetails ret = new AgentEvaluationDetails();
        fillAgentEvaluationInfo(ret, evaluationFolder, mes);

        switch (ret.evaluation.dataType) {
        case DATASET:
            AbstractModelEvaluation.EvaluatedDataset dataParams = ret.evaluation.getDataParamsAs(AbstractModelEvaluation.EvaluatedDataset.class);
            SerializedDataset sd = datasetsDAO.getOrNullUnsafe(DatasetLocUtils.DatasetLoc.resolveSmart(mes.projectKey, dataParams.ref));
            if (sd == null) {
                ret.evaluatedDatasetDeleted = true;
                break;
            }
            ret.evaluatedDatasetType = sd.type;
            break;
        default:
            // Nothing to check for other data types
            break;
        }
        return ret;
    }

    /**
     * Returns the name of the run folder with the greatest created value among folders holding an
     * evaluation.json, or null when there is none or the base folder is missing. Starting from -1
     * lets any non-negative time win. The strict comparison keeps the first folder seen on ties:
     * created 5, 9, 9 picks the first 9. Unlike listEvaluations, a parsing failure here is not
     * caught.
     */
    public String getLatestEvaluationId(String projectKey, String mesId) throws IOException {
        String ret = null;
        long retCreation = -1;
        File storeFolder = MECPaths.modelEvaluationStoreBaseFolder(projectKey, mesId);
        if (storeFolder != null && storeFolder.exists()) {
            for(File evaluationFolder: storeFolder.listFiles()) {
                if (evaluationFolder.isDirectory()) {
                    File evaluationFile = new File(evaluationFolder, "evaluation.json");
                    if (evaluationFolder.isDirectory() && evaluationFile.exists() && evaluationFile.isFile()) {
                        AbstractModelEvaluation evaluation = JSON.parseFile(new File(evaluationFolder, "evaluation.json"), AbstractModelEvaluation.class);
                        if (retCreation < evaluation.created) {
                            retCreation = evaluation.created;
                            ret = evaluationFolder.getName();
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Null when the store has no runs; otherwise the full details of the newest run.
     */
    public AbstractModelEvaluationDetails getLatestModelEvaluation(String projectKey, ModelEvaluationStore mes) throws IOException {
        String evaluationId = getLatestEvaluationId(projectKey, mes.id);

        if (evaluationId == null) return null;

        return getEvaluationDetails(mes, evaluationId);

    }

    /**
     * Builds classical details for an external model from the evaluation folder only. It takes
     * performance and intrinsic performance when present, logging a missing performance. Core
     * params and modeling params are new objects that carry the evaluation's prediction type and
     * metric params, and train info is a new object. Preprocessing comes from
     * rpreprocessing_params.json when it exists. The name and description come from the evaluated
     * external model, with the name defaulting to "Model evaluation" when blank.
     */
    private ClassicalPredictionModelDetails buildStandaloneDetails(TabularModelEvaluation evaluation) throws IOException {
        FullModelEvaluationId fme = evaluation.ref;

        ClassicalPredictionModelDetails details = new ClassicalPredictionModelDetails();
        if (fme.hasTabularPerformance()) {
            details.perf = fme.getTabularPerformance();
        } else {
            logger.warn("No perf in " + evaluation.ref.getMainFolder());
        }

        details.coreParams = new ResolvedClassicalPredictionCoreParams();

        details.modeling = new PreTrainPredictionModelingParams();
        details.modeling.metrics = evaluation.metricParams;

        details.trainInfo = new ModelTrainInfo();

        details.userMeta = new ModelUserMeta();

        details.coreParams.prediction_type = evaluation.predictionType;

        details.preprocessing = new ResolvedClassicalPredictionPreprocessingParams();
        if (fme.getEvaluationFile("rpreprocessing_params.json").exists()) {
            details.preprocessing = fme.parseEvaluationFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class);
        }

        if (fme.hasIPerformance()) {
            details.iperf = fme.getIPerformance();
        }

        EvaluatedExternalModel modelParams = evaluation.getModelParamsAs(EvaluatedExternalModel.class);
        details.userMeta.name = StringUtils.defaultIfBlank(modelParams.name, "Model evaluation");
        details.userMeta.description = modelParams.description;

        return details;
    }

    /**
     * Null when the run has no rassertions.json; otherwise its parsed content.
     */
    private MLAssertionsParams readAssertionsParamsOrNull(File runFolder) throws IOException {
        File assertionsParamsFile = DKUFileUtils.getWithin(runFolder, "rassertions.json");
        if (assertionsParamsFile.exists()) {
            return JSON.parseFile(assertionsParamsFile, MLAssertionsParams.class);
        } else {
            return null;
        }
    }

    /**
     * Same pattern as the assertions reader, for roverrides.json.
     */
    private MLOverridesParams readOverridesParamsOrNull(File runFolder) throws IOException {
        File overridesParamsFile = DKUFileUtils.getWithin(runFolder, "roverrides.json");
        if (overridesParamsFile.exists()) {
            return JSON.parseFile(overridesParamsFile, MLOverridesParams.class);
        } else {
            return null;
        }
    }

    /**
     * Publishes a MesChecksDeletedEvent listing the labels of checks present before the edit but
     * absent after. Before [A, B, unlabeled] and after [A] gives [B]; unlabeled previous checks
     * are never reported. It calls pubSub.publish, not publishAfterTransaction. Both stores need
     * non-null metricsChecks.
     */
    private void handleCheckDeletionNotification(ModelEvaluationStore previousMes, ModelEvaluationStore currentMes) {
        List<String> currentMesChecks = currentMes.metricsChecks.checks.stream().map(check -> check.meta.label).collect(Collectors.toList());
        List<String> deletedMesChecks = previousMes.metricsChecks.checks.stream()
                .filter(check -> check.meta.label != null)
                .map(check -> check.meta.label)
                .filter(check -> !currentMesChecks.contains(check)).collect(Collectors.toList());
        if (!deletedMesChecks.isEmpty()) {
            MesChecksDeletedEvent mesChecksDeletedEvent = new MesChecksDeletedEvent(currentMes.projectKey, currentMes.id, deletedMesChecks);
            pubSub.publish(mesChecksDeletedEvent);
        }
    }

    /**
     * Seeds a StringTransmogrifier with the name of every store in the project, ignoring any name
     * it fails to add. It then transmogrifies the requested name against that set.
     */
    public String transmogrifyName(String projectKey, @NonNull String name) throws IOException {
        StringTransmogrifier st = new StringTransmogrifier();
        for (ModelEvaluationStore mes : modelEvaluationStoresDAO.listUnsafe(projectKey)) {
            try {
                st.addAlreadyTransmogrified(mes.name);
            } catch(Exception e) {}
        }
        return st.transmogrify(name);
    }
}
