/*
 * Manages saved models whose versions are LLMs or agents: it lists usable versions, builds the
 * per-version status headers for a saved model, switches the active version and deletes versions.
 * Agent and retrieval-augmented types keep their versions inline in the saved model, so their ids
 * and snippets come straight from sm.inlineVersions. The LLM_GENERIC type keeps each version in
 * its own folder, so listing reads those folders and status reads each snippet from disk. Deleting
 * an LLM_GENERIC version runs guard checks, then removes the remote deployment and fine-tuned
 * model, then the local folder. One variant publishes the deletion event after the surrounding
 * transaction; the no-transaction variant publishes it once the folder is gone.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.llm.LLMModelDetails;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.analysis.model.llm.RetrievalAugmentedLLMSnippetData;
import com.daltetra.dip.analysis.model.llm.ToolsUsingAgentSnippetData;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.llm.savedmodels.SavedModelVersionDeploymentCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import com.daltetra.dip.transactions.TransactionContext;

@Service
public class LLMSMMgmtService extends SMMgmtService {
    /**
     * Used only to persist the saved model when its active version changes.
     */
    @Autowired
    private ISavedModelsCRUDService crudService;

    /**
     * Removes a version's recorded cloud deployment before that version's folder is deleted.
     */
    @Autowired
    private SavedModelVersionDeploymentCRUDService smvDeploymentCRUDService;

    /**
     * Sends ModelVersionDeletedEvent, keyed by the full model id string, to listeners once a
     * version is deleted.
     */
    @Autowired
    private PubSubService pubSub;

    /**
     * Version header whose snippet is LLMModelSnippetData or one of its subclasses; getStatus_NT
     * does not fill smOrigin.
     */
    public static class LLMSMVersionHeader extends SMVersionHeader<LLMModelSnippetData> {
        public SavedModelOriginInfo smOrigin;
    }

    /**
     * Status payload for the UI: the active version id plus one LLMSMVersionHeader per listed
     * version.
     */
    @UIModel
    public static class LLMSMStatus extends SMStatus<LLMSMVersionHeader> {
    }

    /**
     * Delegates to the static helper so that getStatus_NT, which has no service instance, uses the
     * same listing.
     */
    @Override
    public List<FullModelId> listUsableVersions(SavedModel sm) {
        return staticListUsableVersions(sm);
    }

    /**
     * Inline agent and RAG types list every inline version without a usability check. LLM_GENERIC
     * lists version folders on disk and keeps only those whose FullModelId reports a usable model.
     * INTERNAL and EXTERNAL_MLFLOW throw. Any handling type not named in the switch falls through
     * to an empty list.
     */
    private static List<FullModelId> staticListUsableVersions(SavedModel sm) {
        switch (sm.savedModelType.savedModelHandlingType) {
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
            case EXTERNAL_AGENT:
            case RETRIEVAL_AUGMENTED_LLM:
                return sm.inlineVersions.stream().map(v -> new FullModelId(sm.projectKey, sm.id, v.versionId)).toList();
            case LLM_GENERIC:
                return listVersionFolders(sm).stream()
                        .map(f -> new FullModelId(sm.projectKey, sm.getId(), f.getName()))
                        .filter(FullModelId::isModelUsable)
                        .toList();
            case INTERNAL:
            case EXTERNAL_MLFLOW: throw new IllegalArgumentException("unreachable");
        }
        return Collections.emptyList();
    }

    /**
     * Builds the status without needing a service instance. activeVersionId is copied first so
     * that each header can be flagged active by comparing ids. Versions appear in the order of
     * sm.inlineVersions or of the usable folder listing.
     */
    public static LLMSMStatus getStatus_NT(SavedModel sm) {
        LLMSMStatus ret = new LLMSMStatus();
        ret.activeVersionId = sm.activeVersion;

        switch (sm.savedModelType.savedModelHandlingType) {
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case EXTERNAL_AGENT: {
                // An inline version has no training run, so its train state is fixed to DONE and
                // its display name is its version id; version.versionId must be non-null for the
                // active check.
                for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
                    LLMSMVersionHeader vh = new LLMSMVersionHeader();
                    vh.versionId = version.versionId;
                    vh.active = version.versionId.equals(sm.activeVersion);

                    vh.snippet = new LLMModelSnippetData();
                    vh.snippet.fullModelId = new FullModelId(sm.projectKey, sm.id, version.versionId).toString();
                    vh.snippet.creationTag = version.creationTag;
                    vh.snippet.versionTag = version.versionTag;
                    vh.snippet.description = version.description;
                    vh.snippet.trainInfo = new ModelTrainInfo();
                    vh.snippet.trainInfo.state = ModelTrainInfo.ModelTrainState.DONE;
                    vh.snippet.userMeta = new ModelUserMeta();
                    vh.snippet.userMeta.name = version.versionId;
                    vh.snippet.savedModelType = sm.savedModelType;
                    // The check is on savedModelType rather than the handling type. Settings are
                    // copied through the PythonAgentSettings copy constructor instead of being
                    // shared with the stored version.
                    if (sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT && version.pythonAgentSettings != null) {
                        vh.snippet.pythonAgentSettings = new SavedModel.PythonAgentSettings(version.pythonAgentSettings);
                    }

                    ret.versions.add(vh);
                }
                break;
            }
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT: {
                for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
                    LLMSMVersionHeader vh = new LLMSMVersionHeader();
                    vh.versionId = version.versionId;
                    vh.active = version.versionId.equals(sm.activeVersion);

                    // The tools-using subclass lets the UI receive the agent settings alongside
                    // the common snippet fields; those settings are assigned by reference, not
                    // copied.
                    ToolsUsingAgentSnippetData snippet = new ToolsUsingAgentSnippetData();
                    snippet.fullModelId = new FullModelId(sm.projectKey, sm.id, version.versionId).toString();
                    snippet.creationTag = version.creationTag;
                    snippet.versionTag = version.versionTag;
                    snippet.description = version.description;
                    snippet.toolsUsingAgentSettings = version.toolsUsingAgentSettings;
                    vh.snippet = snippet;

                    vh.snippet.trainInfo = new ModelTrainInfo();
                    vh.snippet.trainInfo.state = ModelTrainInfo.ModelTrainState.DONE;
                    vh.snippet.userMeta = new ModelUserMeta();
                    vh.snippet.userMeta.name = version.versionId;
                    vh.snippet.savedModelType = sm.savedModelType;

                    ret.versions.add(vh);
                }
                break;
            }
            case RETRIEVAL_AUGMENTED_LLM: {
                for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
                    LLMSMVersionHeader vh = new LLMSMVersionHeader();
                    vh.versionId = version.versionId;
                    vh.active = version.versionId.equals(sm.activeVersion);

                    // Same layout as the tools agent branch, but the RAG subclass carries
                    // ragllmSettings.
                    RetrievalAugmentedLLMSnippetData snippet = new RetrievalAugmentedLLMSnippetData();
                    snippet.fullModelId = new FullModelId(sm.projectKey, sm.id, version.versionId).toString();
                    snippet.creationTag = version.creationTag;
                    snippet.versionTag = version.versionTag;
                    snippet.description = version.description;
                    snippet.ragllmSettings = version.ragllmSettings;
                    vh.snippet = snippet;

                    vh.snippet.trainInfo = new ModelTrainInfo();
                    vh.snippet.trainInfo.state = ModelTrainInfo.ModelTrainState.DONE;
                    vh.snippet.userMeta = new ModelUserMeta();
                    vh.snippet.userMeta.name = version.versionId;
                    vh.snippet.savedModelType = sm.savedModelType;

                    ret.versions.add(vh);
                }
                break;
            }
            case LLM_GENERIC: {
                // Reuses the usable-folder listing, so folders that fail the usability check never
                // reach makeSnippet.
                for (FullModelId fmi : staticListUsableVersions(sm)) {
                    try {
                        LLMSMVersionHeader vh = new LLMSMVersionHeader();
                        vh.versionId = fmi.getSavedModelVersionID();
                        vh.active = vh.versionId.equals(ret.activeVersionId);
                        vh.snippet = LLMModelReader.makeSnippet(fmi);
                        // A stored snippet without training info gets sessionDate 0 instead of
                        // failing on a null trainInfo.
                        vh.snippet.sessionDate = vh.snippet.trainInfo == null ? 0 : vh.snippet.trainInfo.endTime;
                        vh.snippet.savedModelType = SavedModel.SavedModelType.LLM_GENERIC;

                        ret.versions.add(vh);
                    } catch (Exception e) {
                        logger.warn("Failed to create model snippet", e);
                    }
                }
                break;
            }
            case INTERNAL:
            case EXTERNAL_MLFLOW: throw new IllegalArgumentException("unreachable");
        }

        return ret;
    }

    /**
     * Setting the id that is already active returns without saving. StringUtils.equals treats two
     * nulls as equal, so a null id when no version is active is also a no-op.
     */
    public void setLLMGenericVersionActive(final SavedModel sm, String versionId) throws Exception {
        // Question: should we allow to set the same active version again, or add a save_nocheck param to trigger events
        // and recreate scorer nodes?
        boolean changed = !StringUtils.equals(sm.activeVersion, versionId);
        if (changed) {
            FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, versionId);
            // Validated before sm is mutated, so a rejected id leaves the in-memory saved model
            // unchanged.
            if (!newFMI.isModelUsable()) {
                throw ErrorContext.iaef("The new active version to set (%s) is not valid", versionId);
            }
            sm.activeVersion = versionId;
            this.crudService.save(sm, false /* trackChange*/, false /* rebuild scorer nodes*/);
        }
    }

    /**
     * Passes allowDeleteActive true, so the active version is deleted too. Only versions returned
     * by listUsableVersions are deleted, so folders that fail the usability check stay on disk. An
     * exception on one version ends the loop and leaves the later versions in place.
     */
    public void deleteAllLLMGenericModelVersions(AuthCtx authCtx, SavedModel sm) throws Exception {
        // Only checked when Java assertions are enabled; otherwise another model type goes on to
        // the listing unchecked.
        assert sm.savedModelType == SavedModel.SavedModelType.LLM_GENERIC;
        List<FullModelId> versions = listUsableVersions(sm);
        for (FullModelId version: versions) {
            deleteLLMGenericModelVersion(authCtx, sm, version.getSavedModelVersionID(), true);
        }
    }

    /**
     * Transactional variant: the deletion event is queued to fire after the surrounding
     * transaction, while the folder is removed at once. allowDeleteActive is unboxed only when
     * version is the active one, so null is accepted for other versions but throws
     * NullPointerException for the active one.
     */
    public void deleteLLMGenericModelVersion(AuthCtx authCtx, SavedModel sm, final String version, final Boolean allowDeleteActive) throws Exception {
        assert sm.savedModelType == SavedModel.SavedModelType.LLM_GENERIC;

        if (StringUtils.equals(sm.activeVersion, version) && !allowDeleteActive) {
            throw new IllegalArgumentException("Cannot delete the active version");
        }
        // The existence check comes before the details are read, so an unknown version fails with
        // a clear message.
        File versionFolder = MLPaths.savedModelVersionFolder(sm, version);
        if (!versionFolder.isDirectory()) {
            throw new IllegalArgumentException("Can't find model version: " + version);
        }
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, version);
        // Details are loaded before anything is removed, because they hold the deployment and
        // remote fine-tuning ids that the steps below need.
        LLMModelDetails llmModelDetails = LLMModelDetails.fromFullModelId(fmi, false);
        if (llmModelDetails.deployment != null && llmModelDetails.deployment.deploymentId != null) {
            this.smvDeploymentCRUDService.deleteDeployment(authCtx, sm.projectKey, sm, fmi);
        }
        // Both remote ids are required; a version lacking either one skips the remote call. If
        // this call throws, no event is queued and the folder stays on disk.
        if ((llmModelDetails.llmSMInfo.remoteModelId != null) && (llmModelDetails.llmSMInfo.remoteJobId != null)) {
            var llmRef = LLMStructuredRef.forFinetunedSavedModelVersion(llmModelDetails.llmSMInfo.llmType, llmModelDetails.llmSMInfo.connection, sm.id, version);
            LLMClient client = LLMClientFactory.get(authCtx, sm.projectKey, llmRef);
            RemoteFineTuningClient ftClient = client.newFineTuningClient();
            ftClient.deleteFinetunedModel(llmModelDetails.llmSMInfo.remoteModelId, llmModelDetails.llmSMInfo.remoteJobId);
        }

        // notify everyone on the PubSub bus that we delete the version
        this.pubSub.publishAfterTransaction(new ModelVersionDeletedEvent(new FullModelId(sm.getProjectKey(), sm.getId(), version).toString()));

        // delete the folder
        DKUFileUtils.forceDelete(versionFolder);
    }

    /**
     * Static because the static getStatus_NT also logs through it.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.models.llm");

    /**
     * Non-transactional variant: it asserts that no transaction is attached, so the event is
     * published directly. Publishing happens only after the local folder is removed, so a failure
     * at any earlier step publishes nothing. The guards and removal steps match
     * deleteLLMGenericModelVersion.
     */
    public void deleteLLMGenericModelVersion_NT(AuthCtx authCtx, SavedModel sm, String version, boolean allowDeleteActive) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        assert sm.savedModelType == SavedModel.SavedModelType.LLM_GENERIC;
        if (StringUtils.equals(sm.activeVersion, version) && !allowDeleteActive)
            throw new IllegalArgumentException("Cannot delete the active version");
        File versionFolder = MLPaths.savedModelVersionFolder(sm, version);
        if (!versionFolder.isDirectory())
            throw new IllegalArgumentException("Can't find model version: " + version);

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, version);
        LLMModelDetails llmModelDetails = LLMModelDetails.fromFullModelId(fmi, false);

        // Delete deployment
        if (llmModelDetails.deployment != null && llmModelDetails.deployment.deploymentId != null) {
            smvDeploymentCRUDService.deleteDeployment(authCtx, sm.projectKey, sm, fmi);
        }

        // Delete model from LLM mesh
        if (llmModelDetails.llmSMInfo.remoteModelId != null && llmModelDetails.llmSMInfo.remoteJobId != null) {

            LLMStructuredRef llmRef = LLMStructuredRef.forFinetunedSavedModelVersion(llmModelDetails.llmSMInfo.llmType, llmModelDetails.llmSMInfo.connection, sm.id, version);
            LLMClient client = LLMClientFactory.get(authCtx, sm.projectKey, llmRef);
            RemoteFineTuningClient ftClient = client.newFineTuningClient();
            ftClient.deleteFinetunedModel(llmModelDetails.llmSMInfo.remoteModelId, llmModelDetails.llmSMInfo.remoteJobId);
        }

        // Delete local model files
        DKUFileUtils.forceDelete(versionFolder);
        // Reuses fmi for the event id; it is the same string that the transactional variant
        // builds.
        pubSub.publish(new ModelVersionDeletedEvent(fmi.toString()));

    }
}
