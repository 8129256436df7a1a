/*
 * Manages saved models of LLM and agent kinds. It lists their usable versions, builds a status
 * with one header and snippet per version, switches the active version of generic LLM models, and
 * deletes a generic LLM version. Agent and retrieval-augmented kinds keep their versions inline in
 * SavedModel.inlineVersions, so listing and snippets come straight from there. LLM_GENERIC
 * versions are folders on disk, filtered by FullModelId.isModelUsable and read through
 * LLMModelReader. Deletion removes a deployment, then a remotely fine-tuned model, then the local
 * files, and finally publishes a ModelVersionDeletedEvent.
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
import com.daltetra.dip.transactions.TransactionContext;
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

@Service
public class LLMSMMgmtService extends SMMgmtService {

    /**
     * Version header that adds saved model origin info; getStatus_NT does not fill smOrigin.
     */
    public static class LLMSMVersionHeader extends SMVersionHeader<LLMModelSnippetData> {
        public SavedModelOriginInfo smOrigin;
    }

    /**
     * Status type exported to the UI through UIModel, whose versions are LLMSMVersionHeader
     * entries.
     */
    @UIModel
    public static class LLMSMStatus extends SMStatus<LLMSMVersionHeader> {}

    @Autowired
    private ISavedModelsCRUDService crudService;

    @Autowired
    private SavedModelVersionDeploymentCRUDService smvDeploymentCRUDService;

    @Autowired
    private PubSubService pubSub;

    @Override
    public List<FullModelId> listUsableVersions(SavedModel sm) {
        return staticListUsableVersions(sm);
    }

    /**
     * Static so that the static getStatus_NT can reuse it. INTERNAL and EXTERNAL_MLFLOW throw
     * IllegalArgumentException, and any other unlisted handling type yields an empty list.
     */
    private static List<FullModelId> staticListUsableVersions(SavedModel sm) {
        switch (sm.savedModelType.savedModelHandlingType) {
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
            case EXTERNAL_AGENT:
            case RETRIEVAL_AUGMENTED_LLM:
                // Inline versions are returned in inlineVersions order, with no usability check.
                return sm.inlineVersions.stream().map(v -> new FullModelId(sm.projectKey, sm.id, v.versionId)).toList();
            case LLM_GENERIC:
                // Each version folder name is used as the version id, and folders whose
                // FullModelId is not usable are dropped.
                return listVersionFolders(sm).stream()
                        .map(f -> new FullModelId(sm.projectKey, sm.getId(), f.getName()))
                        .filter(FullModelId::isModelUsable)
                        .toList();
            case INTERNAL:
            case EXTERNAL_MLFLOW:
                throw new IllegalArgumentException("unreachable");
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Switches on the handling type, while PYTHON_AGENT below is compared against
     * sm.savedModelType. A version is active when its id equals sm.activeVersion. Handling types
     * with no case here leave versions empty, and INTERNAL or EXTERNAL_MLFLOW throw
     * IllegalArgumentException.
     */
    public static LLMSMStatus getStatus_NT(SavedModel sm) {
        LLMSMStatus ret = new LLMSMStatus();
        ret.activeVersionId = sm.activeVersion;

        switch (sm.savedModelType.savedModelHandlingType) {

            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case EXTERNAL_AGENT:
                
                // Plain agent kinds get a basic LLMModelSnippetData whose train state is always
                // DONE and whose display name is the version id.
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
                    // Only a PYTHON_AGENT saved model with non-null settings gets
                    // pythonAgentSettings, wrapped in a new PythonAgentSettings built from the
                    // version's settings.
                    if (sm.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT && version.pythonAgentSettings != null) {
                        vh.snippet.pythonAgentSettings = new SavedModel.PythonAgentSettings(version.pythonAgentSettings);
                    }
                    ret.versions.add(vh);
                }

                break;

            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:

                for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
                    LLMSMVersionHeader vh = new LLMSMVersionHeader();
                    vh.versionId = version.versionId;
                    vh.active = version.versionId.equals(sm.activeVersion);
                    // Tool-using and structured agents use ToolsUsingAgentSnippetData so their
                    // settings ride on the snippet. The shared fields are then set through
                    // vh.snippet after the assignment.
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

            case RETRIEVAL_AUGMENTED_LLM:
                for (SavedModel.SavedModelInlineVersion version : sm.inlineVersions) {
                    LLMSMVersionHeader vh = new LLMSMVersionHeader();
                    vh.versionId = version.versionId;
                    vh.active = version.versionId.equals(sm.activeVersion);
                    // Retrieval-augmented LLMs follow the same pattern with
                    // RetrievalAugmentedLLMSnippetData carrying ragllmSettings.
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

            case LLM_GENERIC:

                // Only usable version folders reach this loop. A folder whose snippet cannot be
                // read is logged and skipped, so the other versions still appear. sessionDate is
                // the training end time, or 0 when there is no train info.
                for (FullModelId fmi : staticListUsableVersions(sm)) {
                    try {
                        LLMSMVersionHeader vh = new LLMSMVersionHeader();
                        vh.versionId = fmi.getSavedModelVersionID();
                        vh.active = vh.versionId.equals(ret.activeVersionId);
                        vh.snippet = LLMModelReader.makeSnippet(fmi);
                        vh.snippet.sessionDate = vh.snippet.trainInfo == null ? 0 : vh.snippet.trainInfo.endTime;
                        vh.snippet.savedModelType = SavedModel.SavedModelType.LLM_GENERIC;
                        ret.versions.add(vh);
                    } catch (Exception e) {
                        logger.warn("Failed to create model snippet", e);
                    }
                }

                break;

            // These handling types have no status here and throw IllegalArgumentException instead
            // of returning an empty status.
            case INTERNAL:
            case EXTERNAL_MLFLOW:
                throw new IllegalArgumentException("unreachable");
        }

        return ret;
    }

    /** @throws Exception exception if the version id is invalid */
    public void setLLMGenericVersionActive(SavedModel sm, String versionId) throws Exception {
        // Nothing happens when versionId already equals the active version; StringUtils.equals
        // treats two nulls as equal. Otherwise usability is checked before sm is changed, so an
        // invalid id leaves sm.activeVersion and storage untouched. Only then is the change saved
        // through crudService.
        boolean changed = !StringUtils.equals(sm.activeVersion, versionId);
        if (changed) {

            FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, versionId);
            if (!newFMI.isModelUsable()) {
                throw ErrorContext.iaef("The new active version to set (%s) is not valid", versionId);
            }
            sm.activeVersion = versionId;
            crudService.save(sm, false, false);

        }
    }

    /**
     * Requires that no transaction is attached to the current thread, which is asserted first.
     * Deleting the active version is refused unless allowDeleteActive is set, and a version whose
     * folder is not a directory is rejected. Any exception stops the sequence, so later cleanup
     * steps and the event are skipped.
     */
    public void deleteLLMGenericModelVersion_NT(AuthCtx authCtx, SavedModel sm, String version, boolean allowDeleteActive) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        // A Java assert, checked only when assertions are enabled; otherwise a saved model of
        // another type continues past this line.
        assert sm.savedModelType == SavedModel.SavedModelType.LLM_GENERIC;
        if (StringUtils.equals(sm.activeVersion, version) && !allowDeleteActive)
            throw new IllegalArgumentException("Cannot delete the active version");
        File versionFolder = MLPaths.savedModelVersionFolder(sm, version);
        if (!versionFolder.isDirectory())
            throw new IllegalArgumentException("Can't find model version: " + version);

        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, version);
        // The model details are loaded before the folder is deleted because they hold the
        // deployment and remote fine-tuning ids that the next steps need.
        LLMModelDetails llmModelDetails = LLMModelDetails.fromFullModelId(fmi, false);

        // Delete deployment
        if (llmModelDetails.deployment != null && llmModelDetails.deployment.deploymentId != null) {
            // Runs only when the details record a deployment with a non-null id.
            smvDeploymentCRUDService.deleteDeployment(authCtx, sm.projectKey, sm, fmi);
        }

        // Delete model from LLM mesh
        if (llmModelDetails.llmSMInfo.remoteModelId != null && llmModelDetails.llmSMInfo.remoteJobId != null) {

            // Remote deletion needs both the remote model id and the job id. The client is
            // resolved from the LLM type and connection stored in the version's details.
            LLMStructuredRef llmRef = LLMStructuredRef.forFinetunedSavedModelVersion(llmModelDetails.llmSMInfo.llmType, llmModelDetails.llmSMInfo.connection, sm.id, version);
            LLMClient client = LLMClientFactory.get(authCtx, sm.projectKey, llmRef);
            RemoteFineTuningClient ftClient = client.newFineTuningClient();
            ftClient.deleteFinetunedModel(llmModelDetails.llmSMInfo.remoteModelId, llmModelDetails.llmSMInfo.remoteJobId);
        }

        // Delete local model files
        DKUFileUtils.forceDelete(versionFolder);
        // Published only after every earlier deletion step has succeeded, keyed by the FullModelId
        // string.
        pubSub.publish(new ModelVersionDeletedEvent(fmi.toString()));

    }

    /**
     * Shared logger under dku.models.llm, used here when a generic LLM snippet fails to build.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.models.llm");
}
