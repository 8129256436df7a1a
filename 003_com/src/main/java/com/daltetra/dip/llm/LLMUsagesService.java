/*
 * Finds every object that references a given LLM id, project by project, and can hide the identity
 * of objects in projects the caller cannot read. For each project, listUsages_AT first collects
 * direct references from recipes, knowledge banks, prompt studios, agent reviews and agent tools
 * inside one read transaction. It also lists the analyses, saved models and evaluation stores
 * there, then inspects their ML tasks, trained versions and evaluations after that transaction
 * closes. Each reference becomes an LlmUsage tagged with a scope, and filterUsages keeps only the
 * requested LLM and drops duplicates. listUsagesAnonymize_NT then rewrites, in place, the usages
 * whose project fails the READ_CONF check.
 */
package com.daltetra.dip.llm;

import com.daltetra.common.stereotype.TransactionStronglyDiscouraged;
import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.llm.promptstudio.PromptStudioDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService.ModelEvaluationHeader;
import com.daltetra.dip.projects.importexport.AgentReviewConnectionsUtils;
import com.daltetra.dip.projects.importexport.AgentToolsConnectionUtils;
import com.daltetra.dip.projects.importexport.PromptStudioConnectionsUtils;
import com.daltetra.dip.projects.importexport.RetrievableKnowledgeConnectionsUtils;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.code.CodeEnvUsagesService.emptyOnError;
import static com.daltetra.dip.code.CodeEnvUsagesService.skipOnError;
import static com.daltetra.dip.code.CodeEnvUsagesService.skipOnThrow;

@Service
public class LLMUsagesService {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.usages");

    /**
     * Both formats take the object kind and then the project key, for example ("recipe",
     * projectKey) or ("saved models", projectKey).
     */
    private static final String FAILED_TO_CHECK_OBJECT = "Failed to check usages for %s in project %s. Skipping.";
    private static final String FAILED_TO_LIST = "Failed to list %s in project %s. Skipping.";

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private PromptStudioDAO promptStudioDAO;

    @Autowired
    private AgentReviewsDAO agentReviewsDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private MLBaseService mLBaseService;

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    @Autowired
    private LLMSMMgmtService llmSMMgmtService;

    /**
     * The scope is part of the deduplication key, so the same object using the same LLM in two
     * scopes is reported twice.
     */
    public enum LlmUsageScope {
        EDITABLE_CONFIGURATION, // Uses its own configuration of the LLM
        TRAINED_ARTIFACT, // Uses the trained artifact of a model, only at runtime
        HISTORY // Doesn't use the LLM anymore, only in its historical computations
    }

    /**
     * One reference from one object to one LLM. The fields are public and mutable, and
     * listUsagesAnonymize_NT overwrites projectKey, objectId and objectName on the same instances
     * it returns.
     */
    @UIModel
    public static class LlmUsage {
        public String llmId;
        public ITaggingService.TaggableType objectType;
        public String objectId;
        public String objectName;
        public String projectKey;
        public SavedModelType savedModelType;
        /**
         * Starts true and only notAccessible sets it to false, which happens when the project
         * failed the privilege check.
         */
        public Boolean accessible = true;
        // Use EnumSet to guarantee a stable iteration order
        private final Set<LlmUsageScope> scopes = EnumSet.noneOf(LlmUsageScope.class);

        /**
         * Convenience form for objects that are not saved models: no saved-model type and the
         * EDITABLE_CONFIGURATION scope.
         */
        public LlmUsage(ITaggingService.TaggableType objectType, String llmId, String projectKey, String objectId, String objectName) {
            this(objectType, llmId, projectKey, objectId, objectName, null, LlmUsageScope.EDITABLE_CONFIGURATION);
        }

        public LlmUsage(ITaggingService.TaggableType objectType, String llmId, String projectKey, String objectId, String objectName,
                        SavedModelType savedModelType) {
            this(objectType, llmId, projectKey, objectId, objectName, savedModelType, LlmUsageScope.EDITABLE_CONFIGURATION);
        }

        public LlmUsage(ITaggingService.TaggableType objectType, String llmId, String projectKey, String objectId, String objectName, LlmUsageScope scope) {
            this(objectType, llmId, projectKey, objectId, objectName, null, scope);
        }

        /**
         * Only this constructor adds to scopes and no other shown method changes the set, so every
         * usage carries exactly the one scope given here.
         */
        public LlmUsage(ITaggingService.TaggableType objectType, String llmId, String projectKey, String objectId, String objectName,
                        SavedModelType savedModelType,
                        LlmUsageScope scope) {
            super();
            this.llmId = llmId;
            this.objectType = objectType;
            this.objectId = objectId;
            this.objectName = objectName;
            this.projectKey = projectKey;
            this.savedModelType = savedModelType;
            this.scopes.add(scope);
        }

        public void notAccessible() {
            this.accessible = false;
        }

        public boolean hasScope(LlmUsageScope scope) {
            return scopes.contains(scope);
        }

        /**
         * The key leaves out objectName and accessible. Two usages that differ only in display
         * name therefore count as duplicates, and filterUsages keeps the first. Set.copyOf gives
         * the key its own immutable set.
         */
        private LlmUsageKey deduplicationKey() {
            return new LlmUsageKey(llmId, objectType, projectKey, objectId, savedModelType, Set.copyOf(scopes));
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            LlmUsage llmUsage = (LlmUsage) o;
            // Unlike the deduplication key, equality also compares objectName and accessible, so
            // two usages can be unequal yet still share a key.
            return Objects.equals(llmId, llmUsage.llmId) && objectType == llmUsage.objectType && Objects.equals(objectId, llmUsage.objectId) && Objects.equals(objectName, llmUsage.objectName) && Objects.equals(
                projectKey,
                llmUsage.projectKey) && savedModelType == llmUsage.savedModelType && Objects.equals(accessible, llmUsage.accessible) && Objects.equals(
                scopes,
                llmUsage.scopes);
        }

        @Override public int hashCode() {
            return Objects.hash(llmId, objectType, objectId, objectName, projectKey, savedModelType, accessible, scopes);
        }
    }

    /**
     * As a record, it gets component-wise equals and hashCode, which is what lets it serve as the
     * LinkedHashMap key in filterUsages.
     */
    private record LlmUsageKey(String llmId, ITaggingService.TaggableType objectType, String projectKey, String objectId, SavedModelType savedModelType,
                               Set<LlmUsageScope> scopes) {
    }

    /**
     * Lists all the usages of a LLM Id in a Daltetra instance. The various usages of a LLM are anonymized if the current user does not have enough rights to view the
     * underlying objects.
     *
     * @param authCtx current AuthCtx
     * @param llmId   the LLM id
     * @return The list of object usages flattened in one deduplicated list. The same object can appear multiple time if used differently by a LLM. Identical pairs
     * of
     * (object, llmId) are deduplicated.
     * @throws IOException if the list of dependencies cannot be obtained.
     */
    @TransactionStronglyDiscouraged
    public List<LlmUsage> listUsagesAnonymize_NT(AuthCtx authCtx, String llmId) throws IOException {
        // The usages are gathered before any transaction opens here, because listUsages_AT opens
        // its own read transaction per project and runs the slow per-model work outside any
        // transaction.
        List<LlmUsage> llmUsages = listUsages_AT(llmId);
        Set<String> projectsHavingPrivileges;
        // All privilege checks share a single read transaction that is closed before the usages
        // are rewritten.
        try (Transaction t = transactionService.beginRead()) {
            // distinct() checks each project once even when it has many usages. A check that
            // throws is logged and counted as no privilege, so that project's usages get
            // anonymized rather than failing the whole call.
            projectsHavingPrivileges = llmUsages.stream().map(c -> c.projectKey).distinct().filter(p -> {
                try {
                    return permissionsService.hasProjectPrivilege(authCtx, p, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                } catch (Exception e) {
                    logger.warnV(e, "Couldn't get project privilege for project '%s'", p);
                    return false;
                }
            }).collect(Collectors.toSet());
        }
        return llmUsages.stream().map(c -> {
            if (projectsHavingPrivileges.contains(c.projectKey)) {
                return c;
            } else {
                // The key is replaced by a prefix plus its String hashCode. Usages from the same
                // hidden project keep the same placeholder, so they can still be grouped without
                // the key being shown.
                c.projectKey = "PROJECT_NOT_ACCESSIBLE_" + c.projectKey.hashCode();
                c.objectId = "OBJECT_NOT_ACCESSIBLE";
                c.objectName = "OBJECT_NOT_ACCESSIBLE";
                // This mutates the instance built by listUsages_AT, so the returned list holds the
                // same objects, now with accessible set to false.
                c.notAccessible();
                return c;
            }
        }).collect(Collectors.toList());
    }

    @TransactionStronglyDiscouraged
    private List<LlmUsage> listUsages_AT(String llmId) throws IOException {
        // Usages from different projects are appended one after another. Each project's list is
        // already filtered and deduplicated, and the key includes projectKey, so no cross-project
        // deduplication is needed.
        final List<String> allProjectKeys = Lists.newArrayList(projectsService.listKeys());
        final List<LlmUsage> usages = Lists.newArrayList();
        for (String projectKey : allProjectKeys) {
            usages.addAll(listUsages_AT(llmId, projectKey));
        }
        return usages;
    }

    @TransactionStronglyDiscouraged
    private List<LlmUsage> listUsages_AT(String llmId, String projectKey) {
        // The guard on the next line is a Java assert, so it is only checked when assertions are
        // enabled.
        PerfUtils.markSlowCode();
        assert StringUtils.isNotBlank(projectKey);

        final List<LlmUsage> usages = Lists.newArrayList();

        final List<AnalysisCoreParams> analysisCoreParamsList;
        final List<SavedModel> savedModelList;
        final List<ModelEvaluationStore> evaluationStoreList;

        // First: Get all the TaggableObject usages of LLM in the project.
        // Builds the list of the ML Tasks and the list of the Saved Models that need to be processed (so that
        // we can release the transaction ASAP).
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            // The whole listing and each individual object are wrapped separately. A listing
            // failure reports FAILED_TO_LIST for the object kind, while a failure on one object
            // reports FAILED_TO_CHECK_OBJECT for that object alone.
            skipOnThrow(() -> {
                for (SerializedRecipe recipe : recipesDAO.listUnsafe(projectKey)) {
                    skipOnThrow(() -> usages.addAll(listDirectUsages_T(recipe)), FAILED_TO_CHECK_OBJECT, "recipe", projectKey);
                }
            }, FAILED_TO_LIST, "recipes", projectKey);

            skipOnError(() -> {
                for (RetrievableKnowledge knowledge : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                    skipOnError(() -> usages.addAll(listDirectUsages_T(knowledge)), FAILED_TO_CHECK_OBJECT, "knowledge bank", projectKey);
                }
            }, FAILED_TO_LIST, "knowledge banks", projectKey);

            skipOnError(() -> {
                for (PromptStudio promptStudio : promptStudioDAO.listUnsafe(projectKey)) {
                    skipOnError(() -> usages.addAll(listDirectUsages_T(promptStudio)), FAILED_TO_CHECK_OBJECT, "prompt studio", projectKey);
                }
            }, FAILED_TO_LIST, "prompt studios", projectKey);

            skipOnError(() -> {
                for (AgentReview review : agentReviewsDAO.listUnsafe(projectKey)) {
                    skipOnError(() -> usages.addAll(listDirectUsages_T(review)), FAILED_TO_CHECK_OBJECT, "agent review", projectKey);
                }
            }, FAILED_TO_LIST, "agent reviews", projectKey);

            skipOnError(() -> {
                for (AgentTool tool : agentToolsDAO.listUnsafe(projectKey)) {
                    skipOnError(() -> usages.addAll(listDirectUsages_T(tool)), FAILED_TO_CHECK_OBJECT, "agent tool", projectKey);
                }
            }, FAILED_TO_LIST, "agent tools", projectKey);

            // The analyses, saved models and evaluation stores are only listed inside the
            // transaction. Inspecting their tasks, versions and evaluations happens in the loops
            // after the try block.
            analysisCoreParamsList = emptyOnError(() -> analysisCRUDService.listCoreUnsafe(projectKey, null),
                FAILED_TO_LIST,
                "analyses",
                projectKey);

            savedModelList = emptyOnError(() -> savedModelsDAO.listUnsafe(projectKey), FAILED_TO_LIST, "saved models", projectKey);
            evaluationStoreList = emptyOnError(() -> modelEvaluationStoresCRUDService.list(projectKey), FAILED_TO_LIST, "evaluation stores", projectKey);
        }

        // Then process the analyses, saved models and evaluation stores outside of the transaction

        for (AnalysisCoreParams acp : analysisCoreParamsList) {
            // listNestedUsages_NT opens its own short transaction to read the ML tasks, so it must
            // run after the read transaction above has closed.
            skipOnError(() -> usages.addAll(listNestedUsages_NT(acp)), FAILED_TO_CHECK_OBJECT, "analysis", projectKey);
        }

        // A saved model is inspected twice, in separately wrapped calls: its configured LLM ids
        // give EDITABLE_CONFIGURATION usages, and its versions give TRAINED_ARTIFACT usages. A
        // failure in one call does not drop the results of the other.
        for (SavedModel sm : savedModelList) {
            skipOnError(() -> usages.addAll(listDirectUsages_T(sm)), FAILED_TO_CHECK_OBJECT, "saved model", projectKey);
            skipOnError(() -> usages.addAll(listNestedUsages_NT(sm)), FAILED_TO_CHECK_OBJECT, "saved model", projectKey);
        }

        for (ModelEvaluationStore store : evaluationStoreList) {
            skipOnError(() -> usages.addAll(listNestedUsages_NT(store)), FAILED_TO_CHECK_OBJECT, "evaluation store", projectKey);
        }

        // Every LLM id found in the project was collected up to this point, and only here is the
        // list narrowed to llmId and deduplicated.
        return filterUsages(llmId, usages);
    }

    @TransactionStronglyDiscouraged
    public List<LlmUsage> listProjectUsages_NT(String llmId, String projectKey) {
        // Single-project entry point. Unlike listUsagesAnonymize_NT, it applies no privilege check
        // and no anonymization.
        return listUsages_AT(llmId, projectKey);
    }

    /**
     * Chooses the extraction by runtime type. A type not matched below yields an empty list. Every
     * usage produced here gets the EDITABLE_CONFIGURATION scope.
     */
    private List<LlmUsage> listDirectUsages_T(TaggableObject object) throws IOException {
        final String projectKey = object.getProjectKey();
        List<LlmUsage> usages = Lists.newArrayList();
        if (object instanceof SerializedRecipe recipe) {
            // The payload may be null and is passed as-is to the recipe type's meta, which derives
            // the LLM ids from the recipe and its payload.
            String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            Collection<String> llmIds = RecipeRegistry.getMeta(recipe).underlyingLLMIds(recipe, payload);
            for (String llmId : llmIds) {
                usages.add(new LlmUsage(ITaggingService.TaggableType.RECIPE, llmId, projectKey, recipe.getId(), recipe.getDisplayName()));
            }
        } else if (object instanceof RetrievableKnowledge) {
            Collection<String> llmIds = RetrievableKnowledgeConnectionsUtils.listLLMIds((RetrievableKnowledge) object);
            for (String llmId : llmIds) {
                usages.add(new LlmUsage(ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, llmId, projectKey, object.getId(), object.getDisplayName()));
            }
        } else if (object instanceof PromptStudio) {
            Collection<String> llmIds = PromptStudioConnectionsUtils.listLLMIds((PromptStudio) object);
            for (String llmId : llmIds) {
                usages.add(new LlmUsage(ITaggingService.TaggableType.PROMPT_STUDIO, llmId, projectKey, object.getId(), object.getDisplayName()));
            }
        } else if (object instanceof AgentReview) {
            Collection<String> llmIds = AgentReviewConnectionsUtils.listLLMIds((AgentReview) object);
            for (String llmId : llmIds) {
                usages.add(new LlmUsage(ITaggingService.TaggableType.AGENT_REVIEW, llmId, projectKey, object.getId(), object.getDisplayName()));
            }
        } else if (object instanceof AgentTool) {
            Collection<String> llmIds = AgentToolsConnectionUtils.listLLMIds((AgentTool) object);
            for (String llmId : llmIds) {
                usages.add(new LlmUsage(ITaggingService.TaggableType.AGENT_TOOL, llmId, projectKey, object.getId(), object.getDisplayName()));
            }
        } else if (object instanceof SavedModel savedModel) {
            // Saved models also record their savedModelType, so two saved models of different
            // types never share a deduplication key.
            for (String llmId : savedModel.getLlmIds()) {
                usages.add(new LlmUsage(ITaggingService.TaggableType.SAVED_MODEL,
                    llmId,
                    projectKey,
                    savedModel.getId(),
                    savedModel.getDisplayName(),
                    savedModel.savedModelType));
            }
        }
        return usages;
    }

    @TransactionStronglyDiscouraged
    private List<LlmUsage> listNestedUsages_NT(TaggableObject object) throws IOException {
        PerfUtils.markSlowCode();
        final List<LlmUsage> usages = Lists.newArrayList();
        if (object instanceof AnalysisCoreParams acp) {
            // The raw ML tasks are read inside a short transaction. The loop over them, and the
            // model listing that follows, run outside it.
            for (MLTask mlTask : transactionService.runInTransaction(() -> analysisCRUDService.listRawMLTasks(acp.projectKey, acp.id))) {

                skipOnError(() -> {
                    for (String llmId : mlTask.getUsedLLMIds()) {
                        // Usages are attributed to the analysis, not the ML task. For example, two
                        // tasks in one analysis that both use LLM "x" give two usages with equal
                        // keys, which filterUsages collapses into one.
                        usages.add(new LlmUsage(ITaggingService.TaggableType.ANALYSIS, llmId, acp.projectKey, acp.id, acp.getDisplayName()));
                    }
                }, FAILED_TO_CHECK_OBJECT, "ML task", acp.projectKey);

                // Completed trained models are listed per task location and yield TRAINED_ARTIFACT
                // usages, separate from the task's own configuration.
                MLTaskLoc loc = new MLTaskLoc(acp.projectKey, acp.id, mlTask.id);
                skipOnError(() -> {
                    for (FullModelId fmi : mLBaseService.listCompletedModelIds(loc)) {
                        skipOnError(() -> {
                                for (String llmId : fmi.getUsedLLMIds()) {
                                    usages.add(new LlmUsage(ITaggingService.TaggableType.ANALYSIS, llmId, acp.projectKey, acp.id, acp.getDisplayName(),
                                        LlmUsageScope.TRAINED_ARTIFACT));
                                }
                            }, FAILED_TO_CHECK_OBJECT, "analysis model", acp.projectKey);
                    }
                }, FAILED_TO_LIST, "analysis models", acp.projectKey);
            }

        } else if (object instanceof SavedModel sm) {
            // Returning here means agent and retrieval-augmented saved models never reach the type
            // switch in listFmisInSavedModel.
            if (sm.savedModelType.isAgentOrRetrievalAugmentedLlm() ) {
                return usages; // only TRAINED_ARTIFACTS need to be tracked in this scope! The other usages are self-contained in created version params.
            }
            // Only versions returned as usable by the management service for the model's type are
            // inspected.
            final List<FullModelId> fmis = listFmisInSavedModel(sm);
            for (FullModelId fmi : fmis) {
                skipOnError(() -> {
                    for (String llmId : fmi.getUsedLLMIds()) {
                        usages.add(new LlmUsage(ITaggingService.TaggableType.SAVED_MODEL,
                            llmId,
                            sm.getProjectKey(),
                            sm.getId(),
                            sm.getDisplayName(),
                            sm.savedModelType,
                            LlmUsageScope.TRAINED_ARTIFACT));
                    }
                }, FAILED_TO_CHECK_OBJECT, "saved model version", sm.getProjectKey());
            }
        } else if (object instanceof ModelEvaluationStore store) {
            // Headers whose evaluation or evaluation ref is null are skipped. The others yield
            // HISTORY usages attributed to the store, not to the individual evaluation.
            for (ModelEvaluationHeader header : modelEvaluationStoresCRUDService.listEvaluations(store, null, -1)) {
                if (header.evaluation != null && header.evaluation.ref != null) {
                    skipOnError(() -> {
                        for (String llmId : header.evaluation.ref.getUsedLLMIds()) {
                            usages.add(new LlmUsage(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, llmId, store.getProjectKey(), store.getId(),
                                store.getDisplayName(), LlmUsageScope.HISTORY));
                        }
                    }, FAILED_TO_CHECK_OBJECT, "model evaluation", store.getProjectKey());
                }
            }
        }
        return usages;
    }

    private List<FullModelId> listFmisInSavedModel(SavedModel sm) {
        PerfUtils.markSlowCode();
        List<FullModelId> fmis;
        // Types not listed throw an Error rather than returning an empty list, so a new
        // saved-model type must be added here or filtered out earlier, as agent and
        // retrieval-augmented types are.
        switch (sm.getType()) {
            case PREDICTION -> fmis = predictionSMMgmtService.listUsableVersions(sm);
            case CLUSTERING -> fmis = clusteringSMMgmtService.listUsableVersions(sm);
            case LLM_GENERIC_RAW, LLM_GENERIC_PROMPTABLE_COMPLETION, LLM_CLASSIFICATION -> fmis = llmSMMgmtService.listUsableVersions(sm);
            default -> throw new IncompatibleClassChangeError();
        }
        return fmis;
    }

    /**
     * Deduplicates usages and filters based on the target.
     */
    private List<LlmUsage> filterUsages(@Nullable String llmId, @NonNull List<LlmUsage> usages) {
        // Use a LinkedHashMap to guarantee a stable iteration order.
        Map<LlmUsageKey, LlmUsage> distinctUsages = new LinkedHashMap<>();
        // A null llmId keeps every usage. putIfAbsent keeps the first usage seen for each key, so
        // its objectName and accessible values win over those of later duplicates.
        usages.stream()
                .filter(usage -> (llmId == null || usage.llmId.equals(llmId)))
                .forEach(usage -> distinctUsages.putIfAbsent(usage.deduplicationKey(), usage));
        // The values come back in first-insertion order, because the map is a LinkedHashMap.
        return new ArrayList<>(distinctUsages.values());
    }

}
