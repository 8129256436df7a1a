/*
 * Builds the list of flow objects a user can pick when wiring a recipe: datasets, saved models,
 * managed folders, model evaluation stores, streaming endpoints and knowledge banks. Each object
 * gets a per-role input and output verdict, with a reason when it is not usable. A caller
 * constructs UsabilityComputer with the user, the context project's flow graph, the list settings
 * and a detail flag, then calls compute or computeUnsafe. Each listed object goes through a make
 * method that fills a UsableComputable: its identity and smart name, the recipe that already
 * writes it in the context flow, the role verdicts from the RecipeDesc of settings.forRecipeType,
 * and a "Not in this project" block on outputs for objects of other projects. compute loads the
 * connections map that makeDataset reads for its output checks.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta.EvaluationRecipeMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta.ScoringRecipeMeta;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.custom.UnavailablePluginItemInfo;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.pig.PigRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.exceptions.UnavailableDSSObjectException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.LLMRefEnricherService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.KernelsManagedFolderService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStore.ModelEvaluationStoreFlavor;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.naming.ASCIITransliterator;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeDesc.IORoleDef;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.ObjectUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the per-request context set by the constructor (user, context graph, settings, detail
 * flag, context project key), which every make method reads. The injected services are shared by
 * all of them.
 */
public class UsabilityComputer {

    /**
     * These injected services are filled by the autowire call at the end of the constructor, so
     * they are still null while the constructor body runs before that call.
     */
    @Autowired private GeneralSettingsService gsService;
    @Autowired private SavedModelsCRUDService savedModelsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private KernelsManagedFolderService foldersService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private PluginUsagesInspector pluginUsagesInspector;
    @Autowired private TranslationService translationService;
    @Autowired private LLMRefEnricherService llmRefEnricherService;
    
    /**
     * Used to list accessible projects, to check project privileges, and to test whether a dataset
     * is SQL-able or Hive-compatible.
     */
    private AuthCtx user;
    /**
     * When false, each make method swaps its content object for a shallow copy and clears the
     * heavy fields on it, such as schema, metrics and checks.
     */
    private boolean retrieveDetails;
    /**
     * Read only for objects of the context project, to find the recipe that already produces them.
     */
    private FlowGraph contextProjectGraph;
    private ListSettings settings;
    /**
     * An object is local when its projectKey equals this key. compute checks it for null, and with
     * a null key every object counts as foreign because equals on a non-null projectKey returns
     * false.
     */
    private String contextProjectKey;

    /**
     * Verdict for a single role. The reason is set only by no(), so a positive verdict carries a
     * null reason.
     */
    static class Usable {
        boolean usable;
        String reason;
        static Usable yes(){
            Usable u = new Usable();
            u.usable = true;
            return u;
        }
        
        static Usable no(String reason){
            Usable u = new Usable();
            u.usable = false;
            u.reason = reason;
            return u;
        }
    }
    
    /**
     * UI model describing one flow object. Its type says which content field further down is
     * filled, and its role maps say where the current recipe type may use it.
     */
    @UIModel
    public static class UsableComputable {
        public FCType type;
        public String projectKey;
        public String id;
        public String name;
        public String label;
        /**
         * True when the object belongs to the context project. This changes the smart name and
         * decides whether output roles get the "Not in this project" block.
         */
        public boolean localProject;
        /**
         * Bare name for local objects and the full id otherwise. For example, a saved model with
         * projectKey "B" and id "m1" gets id "B.m1" and smartName "m1" in context project B, but
         * "B.m1" in context project A.
         */
        public String smartName;
        
        /**
         * Filled only for datasets, from the serialized dataset's type.
         */
        public String datasetType;
        /**
         * Made by ASCIITransliterator from smartName for datasets and from label for folders,
         * endpoints, knowledge banks and evaluation stores; saved models leave it null.
         */
        public String variableName;

        /**
         * True only when a verdict exists for the role and that verdict is negative. A role with
         * no entry or with a positive verdict gives false.
         */
        boolean alreadyMarkedNotUsableAsInput(String role) {
            return usableAsInput.get(role) != null && !usableAsInput.get(role).usable;
        }

        boolean alreadyMarkedNotUsableAsOutput(String role) {
            return usableAsOutput.get(role) != null && !usableAsOutput.get(role).usable;
        }

        /**
         * Overwrites whatever verdict the role had, a negative one included, so a later positive
         * call replaces an earlier rejection.
         */
        void usableForInput(String role) {
            usableAsInput.put(role, Usable.yes());
        }

        /**
         * A positive verdict already stored is replaced, so a rejection always wins over an
         * earlier acceptance but never over an earlier rejection.
         */
        void notUsableForInput(String role, String reason) {
            // Keep the first reason if the role is already marked as not usable
            if(alreadyMarkedNotUsableAsInput(role)) return;
            usableAsInput.put(role, Usable.no(reason));
        }

        /**
         * Like usableForInput, this replaces any earlier output verdict, negative ones included.
         */
        void usableForOutput(String role) {
            usableAsOutput.put(role, Usable.yes());
        }

        void notUsableForOutput(String role, String reason) {
            // Keep the first reason if the role is already marked as not usable
            if (alreadyMarkedNotUsableAsOutput(role)) return;
            usableAsOutput.put(role, Usable.no(reason));
        }

        /**
         * Phrase used in the mismatch messages of checkPredictionSMInputCompatibilityForRecipes. A
         * null type stands for a model with no declared prediction type, and any enum constant not
         * listed throws IllegalArgumentException.
         */
        private static String getPredictionTypeDisplayName(@Nullable PredictionType predictionType) {
            if (predictionType == null) {
                return "an external model (no declared prediction type)";
            }
            return switch (predictionType) {
                case BINARY_CLASSIFICATION -> "a binary classification model";
                case MULTICLASS -> "a multiclass model";
                case REGRESSION -> "a regression model";
                case TIMESERIES_FORECAST -> "a time series forecasting model";
                case DEEP_HUB_IMAGE_OBJECT_DETECTION -> "an object detection model";
                case DEEP_HUB_IMAGE_CLASSIFICATION -> "an image classification model";
                case CAUSAL_BINARY_CLASSIFICATION -> "a causal binary classification model";
                case CAUSAL_REGRESSION -> "a causal regression model";
                case MULTI_TARGET_REGRESSION -> "a multi-target regression model";
                default -> throw new IllegalArgumentException("Unsupported prediction type: "+predictionType);
            };
        }

        /**
         * Rejects input roles when this saved model's prediction type or data-folder need differs
         * from the model the recipe was created with. Objects that are not saved models, models
         * without a miniTask and non-prediction models are left untouched. It only walks roles
         * that already have an entry in usableAsInput, so role verdicts must be filled first, for
         * example by validateRecipeRoles. With an empty map it does nothing.
         */
        public void checkPredictionSMInputCompatibilityForRecipes(boolean inputModelNeedsDataFolder,
                                                                  @Nullable PredictionType inputModelPredictionType) {
            if (model == null || !FCType.SAVED_MODEL.equals(type)) {
                // Not a SM
                return;
            }
            if (model.miniTask == null) {
                // No miniTask
                return;
            }
            if (!MLTaskType.PREDICTION.equals(model.miniTask.taskType)) {
                // Not a prediction SM
                return;
            }

            // The cast relies on a PREDICTION task type always being carried by a
            // PredictionMLTask.
            PredictionMLTask predictionMLTask = (PredictionMLTask) model.miniTask;
            PredictionType predictionType = predictionMLTask.predictionType;

            for (String roleName : usableAsInput.keySet()) {
                if (this.alreadyMarkedNotUsableAsInput(roleName)) {
                    continue;
                }

                // Types match when both are null or when both are non-null and equal. For example,
                // a recipe created with REGRESSION offered a MULTICLASS model gets "The recipe was
                // created with a regression model, this input cannot use a multiclass model". A
                // recipe type with a null model type also mismatches, because equals(null) returns
                // false.
                if ((inputModelPredictionType == null && predictionType != null) ||
                    (inputModelPredictionType != null && !inputModelPredictionType.equals(predictionType))) {
                    this.notUsableForInput(roleName, String.format
                            ("The recipe was created with %s, this input cannot use %s",
                            getPredictionTypeDisplayName(inputModelPredictionType),
                            getPredictionTypeDisplayName(predictionType)));
                }

                // Both checks can fire for the same role. Because notUsableForInput keeps the
                // first reason, the prediction type message is the one shown when both differ.
                if (inputModelNeedsDataFolder != model.needsInputDataFolder) {
                    this.notUsableForInput(roleName, String.format
                            ("The recipe was created with a model that requires %s data input, this input cannot use a model with different requirements",
                            inputModelNeedsDataFolder ? "a" : "no"));
                }
            }
        }

        /**
         * Keyed by role name from the recipe's RecipeDesc. Both maps stay empty when
         * settings.forRecipeType is null.
         */
        public Map<String, Usable> usableAsInput = new HashMap<>();
        public Map<String, Usable> usableAsOutput = new HashMap<>();
        /**
         * Name of the first predecessor of a local object in the context flow graph. For datasets
         * that predecessor must be a FlowRunnable; for the other types it must be a FlowRecipe.
         */
        public String alreadyUsedAsOutputOf;
        /**
         * Overall availability. Datasets and folders set it only when the plugin availability
         * check passes; the other types set it to true unconditionally.
         */
        public boolean usable;
        /**
         * Starts from DatasetInspector.isAppendableDataset and is forced to true for HDFS-capable
         * datasets when the recipe type is one of the code recipes listed in makeDataset.
         */
        public boolean noAppend;
        /**
         * Set only for HDFS-capable datasets whose recipe type is one of the visual recipe types
         * listed in makeDataset.
         */
        public boolean onlyAppendOnStreamOrSQLEngine;

        // Content of the computable
        public SerializedDataset dataset;
        /**
         * Only the content field matching type is filled. When retrieveDetails is false it holds a
         * shallow copy with its heavy fields cleared.
         */
        public SavedModel model;
        /**
         * Set only for LLM-type saved models that have an active version and for which the id
         * lookup does not throw.
         */
        public String llmId;
        public ManagedFolder box;
        public StreamingEndpoint streamingEndpoint;
        public ModelEvaluationStore mes;
        public RetrievableKnowledge retrievableKnowledge;
    }

    @UIModel
    public static class ListSettings {
        /**
         * When true, every type other than datasets is excluded, even if type names another one.
         * Datasets are still listed when type is null or DATASET.
         */
        public @Nullable boolean datasetsOnly;
        public @Nullable boolean hideUnusableInput;
        public @Nullable boolean hideUnusableOutput;
        /**
         * Recipe type whose RecipeDesc roles are checked. When null, no role verdicts are computed
         * and the foreign-output block is skipped.
         */
        public @Nullable String forRecipeType;
        /**
         * Restricts the listing to one computable type; null lists all of them.
         */
        public @Nullable FCType type;
    }

    /**
     * Read from the dku.flow.allowNonProjectLocalOutput parameter, defaulting to false. When true,
     * objects from other projects keep their computed output verdicts instead of being blocked
     * with "Not in this project".
     */
    private boolean allowNonProjectLocalOutput = false;

    public UsabilityComputer(AuthCtx user, FlowGraph contextProjectGraph, ListSettings settings, boolean retrieveDetails, String contextProjectKey){
        this.user = user;
        this.contextProjectGraph = contextProjectGraph;
        this.settings = settings;
        this.retrieveDetails = retrieveDetails;
        this.contextProjectKey = contextProjectKey;

        // The parameter is read before autowiring, and autowiring runs last, so the injected
        // services are only usable after construction has finished.
        allowNonProjectLocalOutput = ApplicationConfigurator.getParams().getBoolParam("dku.flow.allowNonProjectLocalOutput", false);
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Static so that callers outside this class can pass their own inspector. Returns normally
     * when the inspector reports nothing and throws UnavailableDSSObjectException built from the
     * reported item info otherwise.
     */
    public static void checkDatasetAvailable(PluginUsagesInspector pluginUsagesInspector, SerializedDataset sd) {
        UnavailablePluginItemInfo unavailablePluginItemInfo = pluginUsagesInspector.checkDataset(sd);
        if (null != unavailablePluginItemInfo) {
            throw UnavailableDSSObjectException.fromItemInfo(unavailablePluginItemInfo);
        }
    }

    /**
     * Same check as checkDatasetAvailable, for managed folders and using the injected inspector.
     */
    private void checkManagedFolderAvailable(ManagedFolder mf) {
        UnavailablePluginItemInfo unavailablePluginItemInfo = pluginUsagesInspector.checkManagedFolder(mf);
        if (null != unavailablePluginItemInfo) {
            throw UnavailableDSSObjectException.fromItemInfo(unavailablePluginItemInfo);
        }
    }

    /**
     * Builds the dataset entry in this order: identity and smart name, plugin availability, detail
     * stripping, the producing recipe, per-role verdicts for the recipe type, append flags, Hive
     * or Impala compatibility, and finally the foreign-output block. The later steps rely on
     * notUsableFor* keeping the first reason.
     */
    private UsableComputable makeDataset(SerializedDataset sd, String lang) {
        UsableComputable ret = new UsableComputable();

        ret.type = FCType.DATASET;
        ret.projectKey = sd.projectKey;
        ret.name = sd.name;
        ret.label = sd.name;
        ret.id = sd.getFullName();
        ret.localProject = sd.projectKey.equals(contextProjectKey);
        ret.smartName = ret.localProject ? ret.name : ret.id;
        String notUsableMsg = null;
        // Any exception marks the dataset unusable, not only an unavailable plugin. The message
        // with its causes is logged and reused in every role's reason.
        try {
            checkDatasetAvailable(pluginUsagesInspector, sd);
            ret.usable = true;
        } catch (Exception e) {
            ret.usable = false;
            notUsableMsg = ExceptionUtils.getMessageWithCauses(e);
            logger.errorV("Dataset %s is not usable: %s", ret.smartName, notUsableMsg);
        }
        ret.datasetType = sd.type;
        ret.dataset = sd;
        // This writes smartName on the listed SerializedDataset itself before any copy is made, so
        // the shallow copy below carries it too.
        ret.dataset.smartName = ret.smartName;
        if(!retrieveDetails){
            // Clearing schema, metrics and the rule set on the copy leaves the listed dataset's
            // own fields as they were.
            ret.dataset = ObjectUtils.shallowCopy(ret.dataset); // Work on a shallow copy so that clearing fields leaves the original object untouched
            ret.dataset.setSchema(null);
            ret.dataset.setMetrics(null);
            ret.dataset.setDataQualityRuleSet(null);
        }
        ret.variableName = ASCIITransliterator.transliterateToASCIIVariableName(ret.smartName, "dataset");

        if (ret.localProject) {
            FlowDataset fds = contextProjectGraph.datasets.get(ret.id);
            // The size check guards get(0). Only the first predecessor is considered.
            if(fds != null && fds.getPredecessors().size() > 0 && fds.getPredecessors().get(0) instanceof FlowRunnable){
                String name = ((FlowRunnable)fds.getPredecessors().get(0)).getName();
                ret.alreadyUsedAsOutputOf = name;
            }
        }

        if(settings.forRecipeType != null){
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            // One Dataset view is built from the full id and the serialized form, and all the SQL,
            // schema, append and Hive checks below run against it.
            Dataset dataset = Dataset.fromSerializedUnsafe(ret.id, sd);
            // The else-if chain stops at the first failing check, so the order decides the reason
            // shown. For example, a partitioned non-SQL dataset offered to a role with mustBeSQL
            // and mustNotBePartitioned only gets "This dataset is not a SQL table".
            for(IORoleDef roleDef : recipeDesc.inputRoles){
                if(!ret.usable){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_USABLE", "This dataset is not usable: " + notUsableMsg, "message", notUsableMsg));
                } else if(!roleDef.acceptsDataset){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_NOT_ACCEPT_DATASETS", "This input doesn't accept datasets"));
                } else if(roleDef.mustBeStrictlyType != null && !ret.dataset.type.equals(roleDef.mustBeStrictlyType)){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_OF_TYPE", "This dataset is not of type " + roleDef.mustBeStrictlyType, "type", roleDef.mustBeStrictlyType));
                } else if(roleDef.acceptedTypes != null && !roleDef.acceptedTypes.contains(ret.dataset.type)){
                    // The separator is itself translated. With acceptedTypes [A, B] and the
                    // English default, the message reads "This dataset is not of type A or B".
                    String types = Joiner.on(translationService.translateNoContext(lang, "GLOBAL.OR_SEPARATOR", " or ")).join(roleDef.acceptedTypes);
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_OF_TYPE", "This dataset is not of type " + types, "type", types));
                } else if(roleDef.mustBeSQL && !DatasetInspector.isSQLTable(dataset)){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_SQL_TABLE", "This dataset is not a SQL table"));
                } else if(roleDef.mustBeSQLAble && !DatasetInspector.isSQLAble(user, dataset)){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_SQL_TABLE_QUERY", "This dataset is not a SQL table or query"));
                } else if(roleDef.mustHaveSchema && !DatasetInspector.hasValidSchema(dataset)){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NO_VALID_SCHEMA", "This dataset has no valid schema"));
                }else if(roleDef.mustNotBePartitioned && sd.isPartitioned()){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_PARTITIONED", "This dataset is partitioned"));
                } else {
                    ret.usableForInput(roleDef.name);
                }
            }

            // Output roles run the same chain plus the connection write-permission and read-only
            // checks, which sit between the SQL-table check and the schema check.
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if(!ret.usable){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_USABLE", "This dataset is not usable: " + notUsableMsg, "message", notUsableMsg));
                } else if(!roleDef.acceptsDataset){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_NOT_ACCEPT_DATASETS", "This output doesn't accept datasets"));
                } else if(roleDef.mustBeStrictlyType != null && !ret.dataset.type.equals(roleDef.mustBeStrictlyType)){
                    String msg;
                    // When the required strict type is the inline dataset type, the user sees "not
                    // editable" instead of a type name.
                    if (roleDef.mustBeStrictlyType.equals(InlineDatasetHandler.META.getType())) {
                        msg = translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_EDITABLE", "This dataset is not editable");
                    } else {
                        msg = translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_OF_TYPE", "This dataset is not of type " + roleDef.mustBeStrictlyType, "type", roleDef.mustBeStrictlyType);
                    }
                    ret.notUsableForOutput(roleDef.name, msg);
                } else if(roleDef.acceptedTypes != null && !roleDef.acceptedTypes.contains(ret.dataset.type)){
                    String types = Joiner.on(translationService.translateNoContext(lang, "GLOBAL.OR_SEPARATOR", " or ")).join(roleDef.acceptedTypes);
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_OF_TYPE", "This dataset is not of type " + types, "type", types));
                } else if(roleDef.mustBeSQL && !DatasetInspector.isSQLTable(dataset)){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NOT_SQL_TABLE", "This dataset is not a SQL table"));
                } else if(!DatasetInspector.checkDatasetConnectionWritePermission(sd, connections)){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_READ_ONLY_CONNECTION", "This dataset is on a read-only connection"));
                } else if (DatasetUtils.isReadOnlySQL(dataset)){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.SQL_DATASET_READ_ONLY", "This SQL dataset is read-only"));
                } else if (DatasetUtils.isReadOnly(dataset)){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_READ_ONLY", "This dataset is read-only"));
                } else if(roleDef.mustHaveSchema && !DatasetInspector.hasValidSchema(dataset)){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_NO_VALID_SCHEMA", "This dataset has no valid schema"));
                } else if(roleDef.mustNotBePartitioned && sd.isPartitioned()){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.DATASET_PARTITIONED", "This dataset is partitioned"));
                } else {
                    ret.usableForOutput(roleDef.name);
                }
            }

            // The base value comes from the dataset itself. The HDFS branch below can only force
            // it to true, never back to false.
            ret.noAppend = DatasetInspector.isAppendableDataset(dataset).noAppend;
            // For HDFS-capable datasets, the code recipes in the first set force noAppend, and the
            // visual recipes in the second set only set onlyAppendOnStreamOrSQLEngine.
            if (DatasetInspector.canHDFS(dataset)) {
                Set<String> notAppendableRecipes = Sets.newHashSet();

                notAppendableRecipes.add(HiveRecipeMeta.META.getType());
                notAppendableRecipes.add(PigRecipeMeta.META.getType());
                notAppendableRecipes.add(ImpalaRecipeMeta.META.getType());
                notAppendableRecipes.add(PySparkRecipeMeta.META.getType());
                notAppendableRecipes.add(SparkSQLQueryRecipeMeta.META.getType());
                notAppendableRecipes.add(SparkRRecipeMeta.META.getType());
                notAppendableRecipes.add(SparkScalaRecipeMeta.META.getType());

                Set<String> engineDependentRecipes = Sets.newHashSet();

                engineDependentRecipes.add(GroupingRecipeMeta.META.getType());
                engineDependentRecipes.add(DistinctRecipeMeta.META.getType());
                engineDependentRecipes.add(TopNRecipeMeta.META.getType());
                engineDependentRecipes.add(SortRecipeMeta.META.getType());
                engineDependentRecipes.add(PivotRecipeMeta.META.getType());
                engineDependentRecipes.add(WindowRecipeMeta.META.getType());
                engineDependentRecipes.add(JoinRecipeMeta.META.getType());
                engineDependentRecipes.add(VStackRecipeMeta.META.getType());
                // This recipe type is given as a literal string, unlike the others, which come
                // from their META singletons.
                engineDependentRecipes.add("shaker");


                if (notAppendableRecipes.contains(meta.getType())) {
                    ret.noAppend = true;
                }

                if (engineDependentRecipes.contains(meta.getType())) {
                    ret.onlyAppendOnStreamOrSQLEngine = true;
                }
            }
            // Compared by identity with the META singletons. A Hive recipe rejects the "main"
            // input and output roles on an incompatible schema, while Impala rejects only the
            // "main" input. If an earlier check already rejected "main", the earlier reason is
            // kept.
            if(meta == HiveRecipeMeta.META){
                HiveSchemaHandler.HiveCompatibilityStatus hiveStatus = HiveSchemaHandler.isCompatible(user, dataset);
                if(!hiveStatus.compatible){
                    ret.notUsableForInput("main", hiveStatus.reason);
                    ret.notUsableForOutput("main", hiveStatus.reason);
                }
            }else if(meta == ImpalaRecipeMeta.META){
                HiveSchemaHandler.HiveCompatibilityStatus hiveStatus = HiveSchemaHandler.isCompatible(user, dataset);
                if(!hiveStatus.compatible){
                    ret.notUsableForInput("main", hiveStatus.reason);
                }
            }
        }

        // Runs after the role checks, so a foreign dataset that was accepted for an output role
        // has that verdict replaced by "Not in this project". A role already rejected keeps its
        // first reason.
        if (!ret.localProject && !allowNonProjectLocalOutput && settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (roleDef.acceptsDataset) {
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.NOT_IN_THIS_PROJECT", "Not in this project"));
                }
            }
        }
        return ret;
    }


    /**
     * Returns the reason a saved model cannot fill one role of the given recipe, or empty when it
     * can. ML models fail on roles without acceptsMLModel and on recipe and task mismatches.
     * LLM-type models pass only on promptable roles. Models that are neither ML nor LLM always
     * pass.
     */
    @VisibleForTesting
    public Optional<String> getNotUsableReason(
               SavedModel sm,
               RecipeMeta meta,
               boolean roleDefAcceptsMLModel,
               boolean roleDefAcceptsPromptableModel,
               boolean isInput,
               String lang) {
        // The messages built from this string are plain English and, unlike the translated ones,
        // ignore lang.
        String inputOutputStr = isInput ? "input" : "output";
        boolean isEvaluationRecipe = meta instanceof EvaluationRecipeMeta;
        boolean isPredictionScoring = meta instanceof ScoringRecipeMeta;
        boolean isClusteringScoring = meta instanceof ClusteringRecipesMeta.ClusteringScoringRecipeMeta;
        if (sm.savedModelType.isML()) {
            if (!roleDefAcceptsMLModel) {
                if (isInput) {
                    return Optional.of(translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_NO_ML_SAVED_MODELS", "This input doesn't accept classical ML models"));
                }
                return Optional.of(translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_NO_ML_SAVED_MODELS", "This output doesn't accept classical ML models"));
            }
            // Evaluation and prediction scoring recipes reject clustering models. Only evaluation
            // recipes also reject DEEP_HUB backends, and only clustering scoring rejects
            // prediction models.
            if ((isEvaluationRecipe || isPredictionScoring) && sm.miniTask.taskType == MLTaskType.CLUSTERING) {
                return Optional.of("This " + inputOutputStr + " doesn't accept clustering models");
            }
            if (isEvaluationRecipe && sm.miniTask.backendType == BackendType.DEEP_HUB) {
                return Optional.of("This " + inputOutputStr + " doesn't accept computer vision models");
            }
            if (isClusteringScoring && sm.miniTask.taskType == MLTaskType.PREDICTION) {
                return Optional.of("This " + inputOutputStr + " doesn't accept prediction models");
            }
        } else if (sm.savedModelType.isLLM()) {
            // A promptable role accepts any LLM-type model, whatever the recipe type.
            if (roleDefAcceptsPromptableModel) {
                return Optional.empty(); // Prompted recipe
            }
            // For example, an LLM saved model on a role that accepts ML models but not promptable
            // ones, in a scoring recipe, gets "LLMs are not usable in evaluation and scoring
            // recipes input.".
            if (roleDefAcceptsMLModel && (isEvaluationRecipe || isPredictionScoring || isClusteringScoring)) {
                String prefix;
                // Agent is tested before retrieval-augmented, so a type reporting both is labelled
                // "Agents".
                if (sm.savedModelType.isAgent()) {
                    prefix = "Agents";
                } else if (sm.savedModelType.isRetrievalAugmentedLlm()) {
                    prefix = "Retrieval Augmented LLMs";
                } else {
                    prefix = "LLMs";
                }
                return Optional.of(prefix + " are not usable in evaluation and scoring recipes " + inputOutputStr + ".");
            }
            if (isInput) {
                return Optional.of(translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_NO_LLM_SAVED_MODELS", "This input doesn't accept LLMs models"));
            }
            return Optional.of(translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_NO_LLM_SAVED_MODELS", "This output doesn't accept LLMs models"));
        }
        return Optional.empty();
    }

    /**
     * Mutates and returns the same UsableComputable. Each role gets exactly one call, so a
     * positive result overwrites any earlier verdict for that role, while a negative one keeps an
     * earlier rejection.
     */
    @VisibleForTesting
    public UsableComputable validateRecipeRoles(RecipeMeta meta, SavedModel sm, String lang, UsableComputable usableComputable) {
        RecipeDesc recipeDesc = meta.getRecipeDesc();
        for (IORoleDef roleDef : recipeDesc.inputRoles) {
            Optional<String> notUsableReason = getNotUsableReason(sm, meta, roleDef.acceptsMLModel, roleDef.acceptsPromptableModel, /*isInput=*/true, lang);
            if (notUsableReason.isPresent()) {
                usableComputable.notUsableForInput(roleDef.name, notUsableReason.get());
            } else {
                usableComputable.usableForInput(roleDef.name);
            }
        }
        for (IORoleDef roleDef : recipeDesc.outputRoles) {
            Optional<String> notUsableReason = getNotUsableReason(sm, meta, roleDef.acceptsMLModel, roleDef.acceptsPromptableModel, /*isInput=*/false, lang);
            if (notUsableReason.isPresent()) {
                usableComputable.notUsableForOutput(roleDef.name, notUsableReason.get());
            } else {
                usableComputable.usableForOutput(roleDef.name);
            }
        }
        return usableComputable;
    }

    /**
     * Saved models carry no availability check and are always marked usable. The name is the model
     * id and the label its display name.
     */
    private UsableComputable makeSavedModel(SavedModel sm, String lang) {
        UsableComputable ret = new UsableComputable();

        ret.type = FCType.SAVED_MODEL;
        ret.projectKey = sm.projectKey;
        ret.name = sm.id;
        ret.label = sm.name;
        ret.id = sm.projectKey+"."+sm.id;
        ret.localProject = sm.projectKey.equals(contextProjectKey);
        ret.smartName = ret.localProject ? ret.name : ret.id;
        ret.usable = true;
        ret.model = sm;

        // A failed lookup is only logged as a warning: llmId stays null and listing carries on.
        if (sm.savedModelType.isLLM() && sm.activeVersion != null) {
            try {
                ret.llmId = llmRefEnricherService.getLLMIdFromSM(sm, this.contextProjectKey);
            } catch (Exception e) {
                logger.warnV("Failed to get LLM id from saved model %s: %s", ret.smartName, e);
            }
        }

        if(ret.localProject){
            // Looked up through getComputable by id, and only a FlowRecipe predecessor counts
            // here.
            FlowComputable fc = contextProjectGraph.getComputable(ret.id);
            if(fc != null && fc.getPredecessors().size() > 0 && (fc.getPredecessors().get(0) instanceof FlowRecipe)){
                String name = ((FlowRecipe)fc.getPredecessors().get(0)).getName();
                ret.alreadyUsedAsOutputOf = name;
            }
        }

        if(settings.forRecipeType != null){
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            // The role verdicts from validateRecipeRoles must be in place before the foreign block
            // below. Otherwise a later positive verdict would overwrite "Not in this project".
            ret = validateRecipeRoles(meta, sm, lang, ret);
        }

        if (!ret.localProject && !allowNonProjectLocalOutput && settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                // Only output roles that accept ML models are blocked. A role already rejected
                // keeps its first reason.
                if (roleDef.acceptsMLModel) {
                    ret.notUsableForOutput(roleDef.name, "Not in this project");
                }
            }
        }


        // The metrics and metric checks are cleared on a copy, so the listed SavedModel keeps its
        // own values.
        if(!retrieveDetails){
            ret.model = ObjectUtils.shallowCopy(ret.model);
            ret.model.metrics = null;
            ret.model.metricsChecks = null;
        }

        return ret;
    }


    /**
     * When the availability check throws, usable keeps its default of false, and every role is
     * rejected with the logged message.
     */
    private UsableComputable makeManagedFolder(ManagedFolder mf, String lang) {
        UsableComputable ret = new UsableComputable();

        ret.type = FCType.MANAGED_FOLDER;
        ret.projectKey = mf.projectKey;
        ret.name = mf.id;
        ret.label = mf.name;
        ret.id = mf.projectKey+"."+mf.id;
        ret.localProject = mf.projectKey.equals(contextProjectKey);
        ret.smartName = ret.localProject ? ret.name : ret.id;
        String notUsableMsg = null;
        try {
            checkManagedFolderAvailable(mf);
            ret.usable = true;
        } catch (Exception e) {
            notUsableMsg = ExceptionUtils.getMessageWithCauses(e);
            logger.errorV("Managed folder %s unavailable: %s", ret.smartName, notUsableMsg);
        }
        ret.box = mf;
        // Built from the display label, not from the smart name.
        ret.variableName = ASCIITransliterator.transliterateToASCIIVariableName(ret.label, "folder");

        if(ret.localProject){
            FlowComputable fc = contextProjectGraph.getComputable(ret.id);
            if(fc != null && fc.getPredecessors().size() > 0 && (fc.getPredecessors().get(0) instanceof FlowRecipe)){
                String name = ((FlowRecipe)fc.getPredecessors().get(0)).getName();
                ret.alreadyUsedAsOutputOf = name;
            }
        }

        if(settings.forRecipeType != null){
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.inputRoles){
                if(!ret.usable) {
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.MANAGED_FOLDER_NOT_USABLE", "This managed folded is not usable: " + notUsableMsg, "message", notUsableMsg));
                } else if(!roleDef.acceptsManagedFolder){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_NO_MANAGED_FOLDERS", "This input doesn't accept managed folders"));
                } else if(roleDef.mustBeSharepointFolder && !"SharePointOnline".equals(mf.getType())){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_MUST_BE_SHAREPOINT_FOLDER", "This input isn't a SharePoint folder"));
                } else if(roleDef.mustNotBePartitioned && mf.isPartitioned()){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.MANAGED_FOLDER_PARTITIONED", "This managed folder is partitioned"));
                } else {
                    ret.usableForInput(roleDef.name);
                }
            }

            // The SharePoint requirement is applied to inputs only, not to outputs.
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if(!ret.usable) {
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.MANAGED_FOLDER_NOT_USABLE", "This managed folded is not usable: " + notUsableMsg, "message", notUsableMsg));
                } else if(!roleDef.acceptsManagedFolder){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_NO_MANAGED_FOLDERS", "This output doesn't accept managed folders"));
                } else if(roleDef.mustNotBePartitioned && mf.isPartitioned()){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.MANAGED_FOLDER_PARTITIONED", "This managed folder is partitioned"));
                } else {
                    ret.usableForOutput(roleDef.name);
                }
            }
        }

        if (!ret.localProject && !allowNonProjectLocalOutput && settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (roleDef.acceptsManagedFolder) {
                    ret.notUsableForOutput(roleDef.name, "Not in this project");
                }
            }
        }

        // The metrics and checks are cleared on a copy, leaving the listed folder's fields as they
        // were.
        if(!retrieveDetails){
            ret.box = ObjectUtils.shallowCopy(ret.box);
            ret.box.metrics = null;
            ret.box.checks = null;
        }

        return ret;
    }

    /**
     * Streaming endpoints have no availability check and are always usable. The id also serves as
     * the label.
     */
    private UsableComputable makeStreamingEndpoint(StreamingEndpoint sm, String lang) {
        UsableComputable ret = new UsableComputable();

        ret.type = FCType.STREAMING_ENDPOINT;
        ret.projectKey = sm.projectKey;
        ret.name = sm.id;
        ret.label = sm.id;
        ret.id = sm.projectKey+"."+sm.id;
        ret.localProject = sm.projectKey.equals(contextProjectKey);
        ret.smartName = ret.localProject ? ret.name : ret.id;
        ret.usable = true;
        ret.streamingEndpoint = sm;
        ret.variableName = ASCIITransliterator.transliterateToASCIIVariableName(ret.label, "endpoint");

        if(ret.localProject){
            FlowComputable fc = contextProjectGraph.getComputable(ret.id);
            if(fc != null && fc.getPredecessors().size() > 0 && (fc.getPredecessors().get(0) instanceof FlowRecipe)){
                String name = ((FlowRecipe)fc.getPredecessors().get(0)).getName();
                ret.alreadyUsedAsOutputOf = name;
            }
        }

        if(settings.forRecipeType != null){
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.inputRoles){
                if(!roleDef.acceptsStreamingEndpoint){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_NO_STREAMING", "This input doesn't accept streaming endpoints"));
                } else if(roleDef.mustBeStrictlyType != null && !roleDef.mustBeStrictlyType.equals(sm.type)){
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.STREAMING_NOT_OF_TYPE", "This streaming endpoint is not of type " + roleDef.mustBeStrictlyType, "type", roleDef.mustBeStrictlyType));
                } else if(roleDef.acceptedTypes != null && !roleDef.acceptedTypes.contains(sm.type)){
                    String acceptedTypesConcatenated = Joiner.on(translationService.translateNoContext(lang, "GLOBAL.OR_SEPARATOR", " or ")).join(roleDef.acceptedTypes);
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.STREAMING_NOT_OF_TYPE", "This streaming endpoint is not of type " + acceptedTypesConcatenated, "type", acceptedTypesConcatenated));
                } else {
                    ret.usableForInput(roleDef.name);
                }
            }

            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if(!roleDef.acceptsStreamingEndpoint){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_NO_STREAMING", "This output doesn't accept streaming enpdoints"));
                } else if(roleDef.mustBeStrictlyType != null && !roleDef.mustBeStrictlyType.equals(sm.type)){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.STREAMING_NOT_OF_TYPE", "This streaming endpoint is not of type " + roleDef.mustBeStrictlyType, "type", roleDef.mustBeStrictlyType));
                } else if(roleDef.acceptedTypes != null && !roleDef.acceptedTypes.contains(sm.type)){
                    String acceptedTypesConcatenated = Joiner.on(translationService.translateNoContext(lang, "GLOBAL.OR_SEPARATOR", " or ")).join(roleDef.acceptedTypes);
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.STREAMING_NOT_OF_TYPE", "This streaming endpoint is not of type " + acceptedTypesConcatenated, "type", acceptedTypesConcatenated));
                } else {
                    ret.usableForOutput(roleDef.name);
                }
            }
        }

        if (!ret.localProject && !allowNonProjectLocalOutput && settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (roleDef.acceptsStreamingEndpoint) {
                    ret.notUsableForOutput(roleDef.name, "Not in this project");
                }
            }
        }

        // Only the schema is cleared, and only on the copy.
        if(!retrieveDetails){
            ret.streamingEndpoint = ObjectUtils.shallowCopy(ret.streamingEndpoint);
            ret.streamingEndpoint.schema = null;
        }

        return ret;
    }

    /**
     * Knowledge banks have no availability check, and no detail stripping is done for them.
     */
    private UsableComputable makeRetrievableKnowledge(RetrievableKnowledge rk, String lang) {
        UsableComputable ret = new UsableComputable();

        ret.type = FCType.RETRIEVABLE_KNOWLEDGE;
        ret.projectKey = rk.projectKey;
        ret.name = rk.id;
        ret.label = rk.name;
        ret.id = rk.projectKey + "." + rk.id;
        ret.localProject = rk.projectKey.equals(contextProjectKey);
        ret.smartName = ret.localProject ? ret.name : ret.id;
        ret.usable = true;
        ret.retrievableKnowledge = rk;
        ret.variableName = ASCIITransliterator.transliterateToASCIIVariableName(ret.label, "rk");

        if (ret.localProject) {
            FlowComputable fc = contextProjectGraph.getComputable(ret.id);
            if(fc != null && fc.getPredecessors().size() > 0 && (fc.getPredecessors().get(0) instanceof FlowRecipe)){
                String name = ((FlowRecipe)fc.getPredecessors().get(0)).getName();
                ret.alreadyUsedAsOutputOf = name;
            }
        }

        if (settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.inputRoles){
                if (!roleDef.acceptsRetrievableKnowledge) {
                    ret.notUsableForInput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.INPUT_NO_KNOWLEDGE_BANK", "This input doesn't accept knowledge bank"));
                } else {
                    ret.usableForInput(roleDef.name);
                }
            }
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (!roleDef.acceptsRetrievableKnowledge) {
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_NO_KNOWLEDGE_BANK", "This output doesn't accept knowledge bank"));
                } else if (!rk.managed){
                    ret.notUsableForOutput(roleDef.name, translationService.translateNoContext(lang, "USABILITY_COMPUTER.OUTPUT_MANAGED_KNOWLEDGE_BANK_ONLY", "This output only accepts managed knowledge banks"));
                } else {
                    ret.usableForOutput(roleDef.name);
                }
            }
        }

        if (!ret.localProject && !allowNonProjectLocalOutput && settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (roleDef.acceptsRetrievableKnowledge) {
                    ret.notUsableForOutput(roleDef.name, "Not in this project");
                }
            }
        }


        return ret;
    }


    /**
     * Takes no language, so all reasons here are untranslated English.
     */
    private UsableComputable makeModelEvaluationStore(ModelEvaluationStore mes) {
        UsableComputable ret = new UsableComputable();

        ret.type = FCType.MODEL_EVALUATION_STORE;
        ret.projectKey = mes.projectKey;
        ret.name = mes.id;
        ret.label = mes.name;
        ret.id = mes.projectKey + "." + mes.id;
        ret.localProject = mes.projectKey.equals(contextProjectKey);
        ret.smartName = ret.localProject ? ret.name : ret.id;
        ret.usable = true;
        ret.mes = mes;
        ret.variableName = ASCIITransliterator.transliterateToASCIIVariableName(ret.label, "evaluation_store");

        if (ret.localProject) {
            FlowComputable fc = contextProjectGraph.getComputable(ret.id);
            if(fc != null && fc.getPredecessors().size() > 0 && (fc.getPredecessors().get(0) instanceof FlowRecipe)){
                String name = ((FlowRecipe)fc.getPredecessors().get(0)).getName();
                ret.alreadyUsedAsOutputOf = name;
            }
        }

        if (settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();

            for(IORoleDef roleDef : recipeDesc.inputRoles){
                // A null flavor rejects every role. A TABULAR store needs
                // acceptsModelEvaluationStore, LLM needs acceptsLLMEvaluationStore and AGENT needs
                // acceptsAgentEvaluationStore. A flavor other than these three is accepted by
                // every role.
                if (mes.mesFlavor == null ||
                        (mes.mesFlavor.equals(ModelEvaluationStoreFlavor.TABULAR) && !roleDef.acceptsModelEvaluationStore)) {
                    ret.notUsableForInput(roleDef.name, "This input doesn't accept Model Evaluation Stores");
                } else if (mes.mesFlavor.equals(ModelEvaluationStoreFlavor.LLM) && !roleDef.acceptsLLMEvaluationStore) {
                    ret.notUsableForInput(roleDef.name, "This input doesn't accept LLM Evaluation Stores");
                } else if (mes.mesFlavor.equals(ModelEvaluationStoreFlavor.AGENT) && !roleDef.acceptsAgentEvaluationStore) {
                    ret.notUsableForInput(roleDef.name, "This input doesn't accept Agent Evaluation Stores");
                } else {
                    ret.usableForInput(roleDef.name);
                }
            }

            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (mes.mesFlavor == null ||
                        (mes.mesFlavor.equals(ModelEvaluationStoreFlavor.TABULAR) && !roleDef.acceptsModelEvaluationStore)) {
                    ret.notUsableForOutput(roleDef.name, "This output doesn't accept Model Evaluation Stores");
                } else if (mes.mesFlavor.equals(ModelEvaluationStoreFlavor.LLM) && !roleDef.acceptsLLMEvaluationStore) {
                    ret.notUsableForOutput(roleDef.name, "This output doesn't accept LLM Evaluation Stores");
                } else if (mes.mesFlavor.equals(ModelEvaluationStoreFlavor.AGENT) && !roleDef.acceptsAgentEvaluationStore) {
                    ret.notUsableForOutput(roleDef.name, "This output doesn't accept Agent Evaluation Stores");
                } else {
                    ret.usableForOutput(roleDef.name);
                }
            }
        }

        if (!ret.localProject && !allowNonProjectLocalOutput && settings.forRecipeType != null) {
            RecipeMeta meta = RecipeRegistry.getMeta(settings.forRecipeType);
            RecipeDesc recipeDesc = meta.getRecipeDesc();
            for(IORoleDef roleDef : recipeDesc.outputRoles){
                if (roleDef.acceptsEvaluationStore()) {
                    ret.notUsableForOutput(roleDef.name, "Not in this project");
                }
            }
        }


        return ret;

    }

    /**
     * Stays null until compute loads it, and is read by makeDataset's write-permission check.
     */
    private Map<String, DSSConnection> connections = null;

    /**
     * Collects entries in a fixed order: by project, then by type, following the if-blocks. What
     * is listed depends on the general settings' availability mode and the user's READ_CONF
     * privilege.
     */
    public List<UsableComputable> compute(String lang) throws Exception {
        List<UsableComputable> out = new ArrayList<>();
        GeneralSettings gs = gsService.read();
        // Loaded before any make call, since dataset output checks read it.
        connections = ConnectionsDAO.get().listUnsafe();

        // Each flag is true when settings.type is null or names that type. All except datasets are
        // also cleared by datasetsOnly.
        boolean withDatasets = settings.type == null || settings.type == FCType.DATASET;
        boolean withModels = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.SAVED_MODEL);
        boolean withFolders = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.MANAGED_FOLDER);
        boolean withEvaluationStores = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.MODEL_EVALUATION_STORE);
        boolean withStreamingEndpoints = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.STREAMING_ENDPOINT);
        boolean withRetrievableKnowledges = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.RETRIEVABLE_KNOWLEDGE);

        // Only two modes are handled, and any other value yields an empty list.
        switch(gs.computablesAvailabilityMode){
            case ALL_ACCESSIBLE_AVAILABLE:
                // Every accessible project on which the user holds READ_CONF contributes all its
                // objects of the selected types. This can include the context project.
                for(ProjectsService.UIProject psum : projectsService.listAccessibleUnsafe(user)) {
                    if (permissionsService.hasProjectPrivilege(user, psum.projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
                        if(withDatasets){
                            for (SerializedDataset sd : datasetsDAO.listUnsafe(psum.projectKey)) {
                                out.add(makeDataset(sd, lang));
                            }
                        }
                        if(withModels){
                            for (SavedModel sm : savedModelsService.listUnsafe(psum.projectKey)) {
                                out.add(makeSavedModel(sm, lang));
                            }
                        }
                        if(withFolders){
                            for (ManagedFolder sm : foldersService.list(psum.projectKey)) {
                                out.add(makeManagedFolder(sm, lang));
                            }
                        }
                        if(withEvaluationStores){
                            for (ModelEvaluationStore mes : modelEvaluationStoresCRUDService.list(psum.projectKey)) {
                                out.add(makeModelEvaluationStore(mes));
                            }
                        }
                        if(withStreamingEndpoints){
                            for (StreamingEndpoint sm : streamingEndpointsDAO.listUnsafe(psum.projectKey)) {
                                out.add(makeStreamingEndpoint(sm, lang));
                            }
                        }
                        if(withRetrievableKnowledges){
                            for(RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(psum.projectKey)){
                                out.add(makeRetrievableKnowledge(rk, lang));
                            }
                        }
                    }
                }
                break;
            case EXPOSED_ONLY:
                // The context project's own objects require READ_CONF on it. The exposed objects
                // below are added whenever a context project key is set, without that privilege
                // check.
                if(contextProjectKey != null && permissionsService.hasProjectPrivilege(user, contextProjectKey, ProjectLevelPrivilegeType.READ_CONF)){
                    if(withDatasets){
                        for (SerializedDataset sd : datasetsDAO.listUnsafe(contextProjectKey)) {
                            out.add(makeDataset(sd, lang));
                        }
                    }
                    if(withModels){
                        for (SavedModel sm : savedModelsService.listUnsafe(contextProjectKey)) {
                            out.add(makeSavedModel(sm, lang));
                        }
                    }
                    if(withFolders){
                        for (ManagedFolder sm : foldersService.list(contextProjectKey)) {
                            out.add(makeManagedFolder(sm, lang));
                        }
                    }
                    if(withEvaluationStores){
                        for (ModelEvaluationStore mes : modelEvaluationStoresCRUDService.list(contextProjectKey)) {
                            out.add(makeModelEvaluationStore(mes));
                        }
                    }
                    if(withStreamingEndpoints){
                        for (StreamingEndpoint sm : streamingEndpointsDAO.listUnsafe(contextProjectKey)) {
                            out.add(makeStreamingEndpoint(sm, lang));
                        }
                    }
                    if(withRetrievableKnowledges){
                        for(RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(contextProjectKey)){
                            out.add(makeRetrievableKnowledge(rk, lang));
                        }
                    }
                }
                if(contextProjectKey != null) {
                    if(withDatasets){
                        for(DatasetLoc exposedLoc : projectsService.getExposedDatasets(contextProjectKey)) {
                            SerializedDataset sd = datasetsDAO.getOrNullUnsafe(exposedLoc);
                            if(sd != null) {
                                out.add(makeDataset(sd, lang));
                            }
                        }
                    }
                    if(withModels){
                        for(DatasetLoc exposedLoc : projectsService.getExposedSavedModels(contextProjectKey)) {
                            // The location's name is used as the saved model id for the lookup.
                            // Missing objects return null and are skipped.
                            SavedModel sm = savedModelsService.getOrNullUnsafe(exposedLoc.getProjectKey(), exposedLoc.getName());
                            if(sm != null) {
                                out.add(makeSavedModel(sm, lang));
                            }
                        }
                    }
                    if(withFolders) {
                        for(DatasetLoc exposedLoc : projectsService.getExposedManagedFolders(contextProjectKey)) {
                            ManagedFolder odb = foldersService.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                            if(odb != null) {
                                out.add(makeManagedFolder(odb, lang));
                            }
                        }
                    }
                    if(withEvaluationStores) {
                        for(DatasetLoc exposedLoc : projectsService.getExposedModelEvaluationStores(contextProjectKey)) {
                            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                            if(mes != null) {
                                out.add(makeModelEvaluationStore(mes));
                            }
                        }
                    }
                    if(withRetrievableKnowledges){
                        for(DatasetLoc exposedLoc : projectsService.getExposedRetrievableKnowledges(contextProjectKey)){
                            RetrievableKnowledge rk = retrievableKnowledgeDAO.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                            if(rk != null){
                                out.add(makeRetrievableKnowledge(rk, lang));
                            }
                        }
                    }
                    if(withStreamingEndpoints) {
                        for(DatasetLoc exposedLoc : projectsService.getExposedStreamingEndpoints(contextProjectKey)) {
                            StreamingEndpoint se = streamingEndpointsDAO.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                            if(se != null) {
                                out.add(makeStreamingEndpoint(se, lang));
                            }
                        }
                    }
                }
                break;
        }
        return out;
    }

    /**
     * Lists the context project's datasets, saved models, folders, evaluation stores and knowledge
     * banks, then its exposed objects. It does not read the general settings, does not check
     * privileges and does not load the connections map. Exposed models, folders, stores and
     * knowledge banks are gated only by datasetsOnly, so with type DATASET and datasetsOnly false
     * they are still appended.
     */
    public List<UsableComputable> computeUnsafe(String lang) throws Exception {
        List<UsableComputable> out = new ArrayList<>();

        boolean withDatasets = settings.type == null || settings.type == FCType.DATASET;
        boolean withModels = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.SAVED_MODEL);
        boolean withFolders = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.MANAGED_FOLDER);
        boolean withEvaluationStores = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.MODEL_EVALUATION_STORE);
        boolean withRetrievableKnowledges = !settings.datasetsOnly && (settings.type == null || settings.type == FCType.RETRIEVABLE_KNOWLEDGE);
        if(withDatasets){
            for (SerializedDataset sd : datasetsDAO.list(contextProjectKey)) {
                out.add(makeDataset(sd, lang));
            }
        }
        if(withModels){
            for (SavedModel sm : savedModelsService.list(contextProjectKey)) {
                out.add(makeSavedModel(sm, lang));
            }
        }
        if(withFolders){
            for (ManagedFolder sm : foldersService.list(contextProjectKey)) {
                out.add(makeManagedFolder(sm, lang));
            }
        }
        if(withEvaluationStores){
            for (ModelEvaluationStore mes : modelEvaluationStoresCRUDService.list(contextProjectKey)) {
                out.add(makeModelEvaluationStore(mes));
            }
        }
        if(withRetrievableKnowledges){
            for(RetrievableKnowledge rk : retrievableKnowledgeDAO.list(contextProjectKey)){
                out.add(makeRetrievableKnowledge(rk, lang));
            }
        }
        // The context project's own objects are listed above without this null check, and only the
        // exposed objects are guarded by it.
        if(contextProjectKey != null) {
            if(withDatasets) {
                for (DatasetLoc exposedLoc : projectsService.getExposedDatasets(contextProjectKey)) {
                    SerializedDataset sd = datasetsDAO.getOrNullUnsafe(exposedLoc);
                    if(sd != null) {
                        out.add(makeDataset(sd, lang));
                    }
                }
            }
            if(!settings.datasetsOnly) {
                for(DatasetLoc exposedLoc : projectsService.getExposedSavedModels(contextProjectKey)) {
                    SavedModel sm = savedModelsService.getOrNullUnsafe(exposedLoc.getProjectKey(), exposedLoc.getName());
                    if(sm != null) {
                        out.add(makeSavedModel(sm, lang));
                    }
                }
                for(DatasetLoc exposedLoc : projectsService.getExposedManagedFolders(contextProjectKey)) {
                    ManagedFolder odb = foldersService.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                    if(odb != null) {
                        out.add(makeManagedFolder(odb, lang));
                    }
                }
                for(DatasetLoc exposedLoc : projectsService.getExposedModelEvaluationStores(contextProjectKey)) {
                    ModelEvaluationStore mes = modelEvaluationStoresCRUDService.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                    if(mes != null) {
                        out.add(makeModelEvaluationStore(mes));
                    }
                }
                for(DatasetLoc exposedLoc : projectsService.getExposedRetrievableKnowledges(contextProjectKey)){
                    RetrievableKnowledge rk = retrievableKnowledgeDAO.getOrNull(exposedLoc.getProjectKey(), exposedLoc.getName());
                    if(rk != null){
                        out.add(makeRetrievableKnowledge(rk, lang));
                    }
                }
            }
        }

        return out;
    }


    /**
     * One shared logger under the usability category, used for unavailable datasets and folders
     * and for failed LLM id lookups.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.usability");

}
