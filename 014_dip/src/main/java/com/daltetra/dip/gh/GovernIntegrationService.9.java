package com.daltetra.dip.gh;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.deployer.apideployer.deployments.EmbeddedModelVersionIdentifier;
import com.daltetra.dip.deployer.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.projectdeployer.deployments.PublishedProjectBundleInfoForGovernIdentification;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipePayloadParams;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class GovernIntegrationService {

    /**
     * Per-project tally of LLM and embedding references, split into locally running and hosted
     * models, plus flags and counts passed in by the caller.
     */
    private static class LLMUsage {

        private long locallyRunningLLMReferenceCount;
        private long hostedLLMReferenceCount = 0;
        private long locallyRunningEmbeddingReferenceCount = 0;
        private long hostedEmbeddingReferenceCount = 0;
        private boolean hasPromptStudioUsage = false;
        private boolean hasAgentReviewUsage = false;
        private long answersWebAppsCount = 0;

        private LLMUsage(List<Pair<SerializedRecipe, String>> llmRecipesAndPayloads, List<RetrievableKnowledge> retrievableKnowledgesWithEmbeddingLLMId,
                         List<SavedModel> augmentedSavedModels,
                         boolean hasPromptStudioUsage, boolean hasAgentReviewUsage, long answersWebAppsCount) {
            // Counts references per llmId. The same LLM used by several recipes is counted once
            // per recipe.
            Map<String, Long> llmCountMap = new HashMap<>();
            llmRecipesAndPayloads.forEach(recipeAndPayload -> {
                String payload = recipeAndPayload.getRight();
                switch(recipeAndPayload.getLeft().getType()) {
                    case "nlp_llm_user_provided_classification":
                        // Recipes without a payload contribute nothing.
                        if (payload != null) {
                            NLPLLMUserProvidedClassificationRecipePayloadParams nlpUserProvidedClassificationParams = JSON.parse(payload, NLPLLMUserProvidedClassificationRecipePayloadParams.class);
                            llmCountMap.merge(nlpUserProvidedClassificationParams.llmId, 1L, Long::sum);
                        }
                        break;
                    case "nlp_llm_model_provided_classification":
                        if (payload != null) {
                            NLPLLMModelProvidedClassificationRecipePayloadParams nlpModelProvidedClassificationParams = JSON.parse(payload, NLPLLMModelProvidedClassificationRecipePayloadParams.class);
                            llmCountMap.merge(nlpModelProvidedClassificationParams.llmId, 1L, Long::sum);
                        }
                        break;
                    case "prompt":
                        if (payload != null) {
                            PromptRecipePayloadParams promptParam = JSON.parse(payload, PromptRecipePayloadParams.class);
                            llmCountMap.merge(promptParam.llmId, 1L, Long::sum);
                        }
                        break;
                    case "nlp_llm_summarization":
                        if (payload != null) {
                            SummarizationRecipePayloadParams summarizationParams = JSON.parse(payload, SummarizationRecipePayloadParams.class);
                            llmCountMap.merge(summarizationParams.llmId, 1L, Long::sum);
                        }
                        break;
                    case "nlp_llm_finetuning":
                        if (payload != null) {
                            FineTuningRecipePayloadParams fineTuningRecipe = JSON.parse(payload, FineTuningRecipePayloadParams.class);
                            llmCountMap.merge(fineTuningRecipe.llmId, 1L, Long::sum);
                        }
                        break;
                    // RAG embedding recipes are not counted here; embedding usage comes only from
                    // the retrievable knowledges below.
                    case "nlp_llm_rag_embedding":
                    default: // Not counted
                        break;
                }
            });
            Map<String, Long> embeddingCountMap = new HashMap<>();
            retrievableKnowledgesWithEmbeddingLLMId.forEach(retrievableKnowledge -> {
                // Knowledges with a blank embedding LLM id are not counted.
                if (StringUtils.isNotBlank(retrievableKnowledge.embeddingLLMId)) {
                    embeddingCountMap.merge(retrievableKnowledge.embeddingLLMId, 1L, Long::sum);
                }
            });
            Map<Boolean, Long> llmLocalHosted = unwrapRetrievalAugmentedUsagesAndSumByLocalHosted(llmCountMap, augmentedSavedModels);
            Map<Boolean, Long> embeddingLocalHosted = unwrapRetrievalAugmentedUsagesAndSumByLocalHosted(embeddingCountMap, augmentedSavedModels);

            // Named booleans for the keys of the local/hosted maps built above.
            boolean local = true;
            boolean hosted = false;

            if (llmLocalHosted != null) {
                // groupingBy only creates keys that occurred, so a side with no references is
                // missing and defaults to 0. Example: local counts 2, hosted 1 and 3 give {true:2,
                // false:4}.
                this.locallyRunningLLMReferenceCount = Objects.requireNonNullElse(llmLocalHosted.get(local), 0L);
                this.hostedLLMReferenceCount = Objects.requireNonNullElse(llmLocalHosted.get(hosted), 0L);
            }
            if (embeddingLocalHosted != null) {
                this.locallyRunningEmbeddingReferenceCount = Objects.requireNonNullElse(embeddingLocalHosted.get(local), 0L);
                this.hostedEmbeddingReferenceCount = Objects.requireNonNullElse(embeddingLocalHosted.get(hosted), 0L);
            }
            this.hasPromptStudioUsage = hasPromptStudioUsage;
            this.hasAgentReviewUsage = hasAgentReviewUsage;
            this.answersWebAppsCount = answersWebAppsCount;
        }

        // Replaces retrieval-augmented LLM refs by their underlying LLM, then sums counts keyed by
        // whether the LLM runs locally (true) or is hosted (false)
        private static Map<Boolean, Long> unwrapRetrievalAugmentedUsagesAndSumByLocalHosted(Map<String, Long> refMap, List<SavedModel> augmentedSavedModels) {
            return refMap.entrySet().stream()
                    .filter(entry -> entry.getKey() != null)
                    .map(entry -> Pair.of(LLMStructuredRef.decodeId(entry.getKey()), entry.getValue()))
                    .map(p -> {
                        LLMStructuredRef llmStructuredRef = p.getKey();
                        // A retrieval-augmented ref is counted under the LLM its saved model
                        // version points to, never under itself. If the saved model is absent from
                        // augmentedSavedModels, or no inline version matches, the ref becomes null
                        // and the filter below drops its count.
                        if (llmStructuredRef.type == LLMStructuredRef.LLMType.RETRIEVAL_AUGMENTED) {
                            LLMStructuredRef nestedLLM = augmentedSavedModels.stream()
                                    .filter(sm -> Objects.equals(sm.id, llmStructuredRef.savedModelSmartId))
                                    .findAny()
                                    .flatMap(sm -> sm.inlineVersions.stream().filter(iv ->
                                                    Objects.equals(iv.versionId, llmStructuredRef.savedModelVersionId)
                                                            || StringUtils.isBlank(llmStructuredRef.savedModelVersionId) && Objects.equals(iv.versionId,
                                                            sm.activeVersion))
                                            .findAny())
                                    .map(iv -> iv.ragllmSettings.llmId)
                                    .map(LLMStructuredRef::decodeId)
                                    .orElse(null);
                            return Pair.of(nestedLLM, p.getValue());
                        } else {
                            return p;
                        }
                    })
                    .filter(p -> p.getKey() != null)
                    .collect(Collectors.groupingBy(p -> p.getKey().type == LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL, Collectors.summingLong(Pair::getValue)));
        }
    }

    /**
     * Returns null, after logging a warning, when AppsService rejects the app id with
     * IllegalArgumentException; other exceptions propagate.
     */
    private static @Nullable String getOriginTemplateProjectKeyOrNull(String generatingAppId) {
        String originTemplateProjectKey = null;
        try {
            originTemplateProjectKey = AppsService.getProjectKey(generatingAppId);
        } catch (IllegalArgumentException e) {
            logger.warn("Cannot retrieve original project key: " + ExceptionUtils.getMessageWithCauses(e));

        }
        return originTemplateProjectKey;
    }


    /**
     * Builds one identifier per embedded model version. All of them take the package's original
     * node id, and an empty embedded list gives an empty result.
     */
    public static List<DSSSavedModelVersionIdentifier> buildDSSSavedModelVersionIdentifierList(PublishedApiServicePackageInfoForGovernIdentification publishedApiServicePackageInfoForGovernIdentification) {
        ArrayList<DSSSavedModelVersionIdentifier> savedModelVersionIdentifiers = new ArrayList<>();
        for (EmbeddedModelVersionIdentifier embeddedModelVersionIdentifier : publishedApiServicePackageInfoForGovernIdentification.embeddedModelVersionIdentifiers) {
            DSSSavedModelVersionIdentifier modelVersionIdentifier = new DSSSavedModelVersionIdentifier();
            modelVersionIdentifier.nodeId = publishedApiServicePackageInfoForGovernIdentification.originalNodeId;
            modelVersionIdentifier.projectKey = embeddedModelVersionIdentifier.originalProjectKey;
            modelVersionIdentifier.savedModelId = embeddedModelVersionIdentifier.originalSavedModelId;
            modelVersionIdentifier.fullModelVersionId = embeddedModelVersionIdentifier.originalFullModelId;
            savedModelVersionIdentifiers.add(modelVersionIdentifier);
        }
        return savedModelVersionIdentifiers;
    }

    public static DSSBundleIdentifier buildDSSBundleIdentifier(PublishedProjectBundleInfoForGovernIdentification publishedProjectBundleInfoForGovernIdentification) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = publishedProjectBundleInfoForGovernIdentification.originalNodeId;
        dssBundleIdentifier.projectKey = publishedProjectBundleInfoForGovernIdentification.originalProjectKey;
        dssBundleIdentifier.bundleId = publishedProjectBundleInfoForGovernIdentification.originalBundleId;
        return dssBundleIdentifier;
    }

    /**
     * A null project is never ignored. A null isTemporaryAppInstance counts as false, so only the
     * test-instance check can then apply.
     */
    private static boolean shouldIgnoreProjectForSync(SerializedProject project) {
        return project != null && ((project.isTemporaryAppInstance != null && project.isTemporaryAppInstance) || AppsService.isTestAppInstance(project));
    }

    /**
     * Falls back to "temporary" whenever the project is not a test instance, so it only reads
     * right for projects that shouldIgnoreProjectForSync accepted.
     */
    private static String buildIgnoreMessageForSync(SerializedProject project) {
        String testOrTemporaryLabel = AppsService.isTestAppInstance(project) ? "test" : "temporary";
        return String.format("Project %s is a %s application instance, ignoring it", project.projectKey, testOrTemporaryLabel);
    }

    public static class GovernSyncReport {
        public long failedProjects = 0;
        public long syncedProjects = 0;
        public long syncedDatasets = 0;
        public long syncedBundles = 0;
        public long syncedSavedModels = 0;
        public long syncedRetrievableKnowledges = 0;
        public long syncedSavedModelVersions = 0;

        /**
         * Private so reports are only created through buildEmpty or build.
         */
        private GovernSyncReport() {

        }
        /**
         * Adds each counter of other into this report; other is left unchanged.
         */
        public void mergeWith(GovernSyncReport other) {
            failedProjects += other.failedProjects;
            syncedProjects += other.syncedProjects;
            syncedDatasets += other.syncedDatasets;
            syncedBundles += other.syncedBundles;
            syncedSavedModels += other.syncedSavedModels;
            syncedRetrievableKnowledges += other.syncedRetrievableKnowledges;
            syncedSavedModelVersions += other.syncedSavedModelVersions;
        }

        public static GovernSyncReport buildEmpty() {
            return new GovernSyncReport();
        }

        /**
         * Counts exactly one synced project. Versions are summed over all saved models, e.g.
         * models with 3 and 1 versions give 4.
         */
        public static GovernSyncReport build(DSSProject dssProject) {
            GovernSyncReport result = new GovernSyncReport();
            result.syncedProjects = 1;
            result.syncedDatasets = dssProject.datasets.size();
            result.syncedBundles = dssProject.bundles.size();
            result.syncedSavedModels = dssProject.savedModels.size();
            result.syncedRetrievableKnowledges = dssProject.retrievableKnowledges.size();
            result.syncedSavedModelVersions = dssProject.savedModels.stream().mapToLong(sm -> sm.savedModelVersions.size()).sum();
            return result;
        }
    }

    public static class GovernDeployerSyncReport {
        public long syncedAPIDeployerInfra = 0;
        public long syncedProjectDeployerInfra = 0;
        public long syncedAPIDeployerDeployment = 0;
        public long syncedProjectDeployerDeployment = 0;

        /**
         * Private so reports are only created through buildEmpty or build.
         */
        private GovernDeployerSyncReport() {

        }

        public static GovernDeployerSyncReport buildEmpty() {
            return new GovernDeployerSyncReport();
        }

        /**
         * Each counter is the size of the matching list in deployerItems.
         */
        public static GovernDeployerSyncReport build(DSSDeployerItems deployerItems) {
            GovernDeployerSyncReport result = new GovernDeployerSyncReport();
            result.syncedAPIDeployerInfra = deployerItems.apiInfras.size();
            result.syncedProjectDeployerInfra = deployerItems.projectInfras.size();
            result.syncedAPIDeployerDeployment = deployerItems.apiDeployments.size();
            result.syncedProjectDeployerDeployment = deployerItems.projectDeployments.size();
            return result;
        }
    }

    /**
     * Throws an unchecked RuntimeException, unlike checkNodeIdProperlyConfigured, which raises a
     * CodedException.
     */
    private static String getNodeIdMandatory() {
        String nodeId = DKUApp.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            throw new RuntimeException("This instance's nodeid must be set");
        }
        return nodeId;
    }

    private static boolean isGovernIntegrationEnabled(GeneralSettingsDAO.NodeRef governRef) {
        return governRef.enabled;
    }

    private static void checkGovernIntegrationEnabled(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        if (!isGovernIntegrationEnabled(governRef)) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_DISABLED, "Daltetra Govern integration is disabled");
        }
    }

    private static boolean isNodeIdProperlyConfigured() {
        return StringUtils.isNotBlank(DKUApp.getNodeId());
    }

    private static void checkNodeIdProperlyConfigured() throws CodedException {
        if (!isNodeIdProperlyConfigured()) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_NODEID_UNSET, "This instance's nodeid must be set, ask your administrator to setup this instance's nodeid.");
        }
    }

    private static boolean isApiKeyProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) {
        return StringUtils.isNotBlank(governRef.apiKey);
    }

    private static void checkApiKeyProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        if (!isApiKeyProperlyConfigured(governRef)) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_APIKEY_UNSET, "The Govern admin API key must be set, ask your administrator to fix the Govern integration settings.");
        }
    }

    private static boolean isHostProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) {
        return StringUtils.isNotBlank(governRef.nodeUrl);
    }

    private static void checkHostProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        if (!isHostProperlyConfigured(governRef)) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_HOST_UNSET, "The Govern URL must be set, ask your administrator to fix the Govern integration settings.");
        }
    }

    /**
     * The checks run in this order, so only the first failure is reported: disabled, then node id,
     * then URL, then API key.
     */
    public static void checkGovernIntegrationIsEnabledAndProperlyConfigured(GeneralSettingsDAO.NodeRef governRef) throws CodedException {
        checkGovernIntegrationEnabled(governRef);
        checkNodeIdProperlyConfigured();
        checkHostProperlyConfigured(governRef);
        checkApiKeyProperlyConfigured(governRef);
    }

    private static void checkGovernIntegrationIsEnabledAndProperlyConfigured() throws CodedException {
        // Reads the current general settings on every call.
        checkGovernIntegrationIsEnabledAndProperlyConfigured(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef());
    }

    /**
     * Looks only at the enabled flag; a misconfigured integration still returns true.
     */
    public static boolean enabledNoChecks() {
        return isGovernIntegrationEnabled(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef());
    }

    /**
     * Returns false without any checks when disabled. When enabled it throws a CodedException for
     * the first missing setting and otherwise returns true.
     */
    public static boolean enabledWithSanityChecksIfEnabled() throws CodedException {
        GeneralSettingsDAO.NodeRef governRef = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        boolean enabled = isGovernIntegrationEnabled(governRef);
        if (enabled) {
            checkGovernIntegrationIsEnabledAndProperlyConfigured(governRef);
        }
        return enabled;
    }

    /**
     * When enabled, nodeExternalUrl is returned as is, without any blank check.
     */
    public static @Nullable String getNodeExternalUrlOrNullIfDisabled() {
        GeneralSettingsDAO.NodeRef governRef = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings.getRef();
        boolean enabled = isGovernIntegrationEnabled(governRef);
        if (enabled) {
            return governRef.nodeExternalUrl;
        } else {
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

}
