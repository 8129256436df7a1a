/*
 * Manages remote deployments of LLM saved model versions, such as fine-tuned Azure OpenAI or
 * Bedrock models. Each operation reads the saved model's status, finds the version header by
 * version id and checks the deployment record in its snippet. A local deployment file for the
 * version marks the version as attached; remote work goes through the saved model deployer of an
 * LLM client built for the version. Create and attach share one path that writes the file before
 * the remote call and deletes it again if that call throws. deployFineTunedModel starts a
 * deployment under a fixed id and returns at once, and waitForDeploymentToBeAvailable then polls
 * the deployment until it reaches a final state.
 */
package com.daltetra.dip.llm.savedmodels;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeploymentWithStatus;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class SavedModelVersionDeploymentCRUDService {

    /**
     * Skips versions that have no deployment record and makes one remote status call for each
     * version that has one. Any exception ends the method, and no partial list is returned.
     */
    public List<LLMSavedModelVersionDeploymentWithStatus> listDeployments(AuthCtx authCtx, String projectKey, SavedModel sm) throws Exception {
        var status = LLMSMMgmtService.getStatus_NT(sm);
        List<LLMSavedModelVersionDeploymentWithStatus> deployments = new ArrayList<>();
        for (var versionHeader : status.versions) {
            // Every snippet is cast to LLMModelSnippetData, so a version whose snippet has another
            // type throws ClassCastException.
            if (((LLMModelSnippetData) versionHeader.snippet).deployment != null) {
                var llmStructuredRef = LLMStructuredRef.decodeId(((LLMModelSnippetData) versionHeader.snippet).llmSMInfo.originalLLMId);
                LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmStructuredRef);
                deployments.add(llmClient.newSavedModelDeployer(authCtx).getDeployment(((LLMModelSnippetData) versionHeader.snippet).deployment));
            }
        }
        return deployments;
    }

    /**
     * An empty Optional means the version has no deployment record. An unknown versionId does not
     * give an empty result: Optional.get throws NoSuchElementException.
     */
    public Optional<LLMSavedModelVersionDeploymentWithStatus> getDeployment(AuthCtx authCtx, String projectKey, SavedModel sm, String versionId) throws Exception {
        var status = LLMSMMgmtService.getStatus_NT(sm);
        LLMSMMgmtService.LLMSMVersionHeader versionHeader = status.versions.stream().filter(vh -> vh.versionId.equals(versionId)).findFirst().get();
        if (((LLMModelSnippetData) versionHeader.snippet).deployment == null) {
            return Optional.empty();
        }
        // The client is resolved from the version's original LLM id, while
        // createOrAttachDeployment builds its ref from the connection and LLM type.
        var llmStructuredRef = LLMStructuredRef.decodeId(((LLMModelSnippetData) versionHeader.snippet).llmSMInfo.originalLLMId);

        LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmStructuredRef);
        return Optional.of(llmClient.newSavedModelDeployer(authCtx).getDeployment(((LLMModelSnippetData) versionHeader.snippet).deployment));
    }

    /**
     * Throws IllegalArgumentException when no deployment record exists, and NoSuchElementException
     * when the version id matches no version. Returns what File.delete returns, so false means the
     * file was not removed.
     */
    public boolean detachDeployment(SavedModel sm, FullModelId fullModelId) {
        var status = LLMSMMgmtService.getStatus_NT(sm);
        LLMSMMgmtService.LLMSMVersionHeader versionHeader = status.versions.stream().filter(vh -> vh.versionId.equals(fullModelId.getSavedModelVersionID())).findFirst().get();
        if (((LLMModelSnippetData) versionHeader.snippet).deployment == null) {
            throw new IllegalArgumentException("No deployment found to detach");
        }

        // only remove the file, the remote deployment is left untouched
        var deletionStatus = fullModelId.getLLMDeploymentFile().delete();
        logger.info(String.format("Deployment %s (%s) detached successfully", ((LLMModelSnippetData) versionHeader.snippet).deployment.deploymentId, ((LLMModelSnippetData) versionHeader.snippet).deployment.deploymentType));
        return deletionStatus;
    }

    /**
     * Shared by attach and create. With attachOnly set, it only reads the remote status of the
     * existing deploymentId. Otherwise it asks the provider to create a deployment of the
     * version's remoteModelId. It refuses a missing version, or one that already has a record,
     * before anything is written.
     */
    private LLMSavedModelVersionDeploymentWithStatus createOrAttachDeployment(AuthCtx authCtx, String projectKey, SavedModel sm, FullModelId fullModelId, String deploymentId, boolean attachOnly) throws Exception {
        var status = LLMSMMgmtService.getStatus_NT(sm);
        Optional<LLMSMMgmtService.LLMSMVersionHeader> optVersionHeader = status.versions.stream().filter(vh -> vh.versionId.equals(fullModelId.getSavedModelVersionID())).findFirst();
        if (optVersionHeader.isEmpty()) {
            throw new IllegalArgumentException("Saved model version not found for id " + fullModelId);
        }
        var versionHeader = optVersionHeader.get();
        if (((LLMModelSnippetData) versionHeader.snippet).deployment != null) {
            throw new IllegalArgumentException("A deployment is already attached. Detach it before attaching a new one.");
        }

        var savedModelConnection = ((LLMModelSnippetData) versionHeader.snippet).llmSMInfo.connection;
        // The smart name is taken relative to the calling projectKey, so the saved model may
        // belong to a different project.
        var savedModelSmartId = new AnyLoc(sm.projectKey, sm.id).getSmartName(projectKey);

        // resolve the LLM ref and deployment type for the saved model version
        LLMStructuredRef llmStructuredRef; LLMSavedModelVersionDeployment.DeploymentType deploymentType;
        // Only the two fine-tuned types are supported. Any other type throws here, before the
        // deployment file is written.
        switch (((LLMModelSnippetData) versionHeader.snippet).llmSMInfo.llmType) {
            case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
                llmStructuredRef = LLMStructuredRef.forAzureOpenAIFineTunedSavedModelVersion(savedModelConnection, savedModelSmartId, versionHeader.versionId);
                deploymentType = LLMSavedModelVersionDeployment.DeploymentType.AZURE;
                break;
            case SAVED_MODEL_FINETUNED_BEDROCK:
                llmStructuredRef = LLMStructuredRef.forBedrockFineTunedSavedModelVersion(savedModelConnection, savedModelSmartId, versionHeader.versionId);
                deploymentType = LLMSavedModelVersionDeployment.DeploymentType.BEDROCK;
                break;
            default:
                throw new IllegalArgumentException("Unsupported llm type");
        }
        // The record keeps whether the deployment was created here or only attached.
        var creationMethod = attachOnly ? LLMSavedModelVersionDeployment.CreationMethod.ATTACHED : LLMSavedModelVersionDeployment.CreationMethod.DEPLOYED;
        // The record is stamped with the current time in milliseconds and the identifier of the
        // calling user.
        var newDeployment = new LLMSavedModelVersionDeployment(deploymentId, fullModelId.getSavedModelVersionID(), deploymentType, creationMethod,
                System.currentTimeMillis(),
                authCtx.getIdentifier());

        // The file is written before the remote call; if createDeployment or getDeployment
        // throws, the file is removed again so the version is not left attached.
        fullModelId.writeLLMSavedModelDeployment(newDeployment);
        LLMSavedModelVersionDeploymentWithStatus deploymentWithStatus;
        try {
            LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmStructuredRef);
            if (attachOnly) {
                deploymentWithStatus = llmClient.newSavedModelDeployer(authCtx).getDeployment(newDeployment);
                logger.info(String.format("Deployment %s (%s) attached successfully", newDeployment.deploymentId, newDeployment.deploymentType));
            } else {
                deploymentWithStatus = llmClient.newSavedModelDeployer(authCtx).createDeployment(newDeployment, ((LLMModelSnippetData) versionHeader.snippet).llmSMInfo.remoteModelId);
                logger.info(String.format("Deployment %s (%s) created successfully", newDeployment.deploymentId, newDeployment.deploymentType));
            }
        } catch (Exception e) {
            // The result of the rollback delete is ignored, and the exception from the remote call
            // is rethrown unchanged.
            fullModelId.getLLMDeploymentFile().delete();
            throw e;
        }
        return deploymentWithStatus;
    }

    /**
     * Links an already existing remote deployment to the version without creating anything
     * remotely.
     */
    public LLMSavedModelVersionDeploymentWithStatus attachDeployment(AuthCtx authCtx, String projectKey, SavedModel sm, FullModelId fullModelId,
            String deploymentId) throws Exception {
        return createOrAttachDeployment(authCtx, projectKey, sm, fullModelId, deploymentId, true);
    }

    /**
     * Creates a new remote deployment named deploymentId.
     */
    public LLMSavedModelVersionDeploymentWithStatus createDeployment(AuthCtx authCtx, String projectKey, SavedModel sm, FullModelId fullModelId,
            String deploymentId) throws Exception {
        return createOrAttachDeployment(authCtx, projectKey, sm, fullModelId, deploymentId, false);
    }

    /**
     * The remote deployment is deleted first and the local file only afterwards. If the remote
     * call throws, the file and its record remain, so the deletion can be attempted again. Returns
     * what File.delete returns.
     */
    public boolean deleteDeployment(AuthCtx authCtx, String projectKey, SavedModel sm, FullModelId fullModelId) throws Exception {
        var status = LLMSMMgmtService.getStatus_NT(sm);
        LLMSMMgmtService.LLMSMVersionHeader versionHeader = status.versions.stream().filter(vh -> vh.versionId.equals(fullModelId.getSavedModelVersionID())).findFirst().get();
        if (((LLMModelSnippetData) versionHeader.snippet).deployment == null) {
            throw new IllegalArgumentException("No deployment found to delete");
        }
        var llmStructuredRef = LLMStructuredRef.decodeId(((LLMModelSnippetData) versionHeader.snippet).llmSMInfo.originalLLMId);
        LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmStructuredRef);
        llmClient.newSavedModelDeployer(authCtx).deleteDeployment(((LLMModelSnippetData) versionHeader.snippet).deployment);

        logger.info(String.format("Deployment %s (%s) deleted successfully", ((LLMModelSnippetData) versionHeader.snippet).deployment.deploymentId, ((LLMModelSnippetData) versionHeader.snippet).deployment.deploymentType));
        // delete the deployment file
        return fullModelId.getLLMDeploymentFile().delete();
    }

    /**
     * The deployment id depends only on the project, saved model and version; project P, model m1
     * and version v2 give "dku-fted-P-m1-v2". A second call for the same version fails in
     * createOrAttachDeployment while the first record is still attached. The saved model's own
     * project is used as the calling project.
     */
    public String deployFineTunedModel(AuthCtx authCtx, SavedModel sm, FullModelId fullModelId) throws Exception {
        logger.info("Deploying fine-tuned model");
        // create new deployment
        var newDeploymentId = String.format("dku-fted-%s-%s-%s", sm.projectKey, fullModelId.getSavedModelID(), fullModelId.getSavedModelVersionID());
        createDeployment(authCtx, sm.projectKey, sm, fullModelId, newDeploymentId);
        logger.info("Model deployment started: " + newDeploymentId + ", waiting for it to be done");
        return newDeploymentId;
    }

    /**
     * Each round sleeps 5 s, checks the status and, if the state is not final, sleeps another 30
     * s, so checks come about 35 s apart. The loop has no round limit and ends only on AVAILABLE,
     * IN_ERROR, NOT_FOUND or an exception. The status is looked up by version id, and deploymentId
     * appears only in log and error messages.
     */
    public void waitForDeploymentToBeAvailable(AuthCtx authCtx, SavedModel sm, FullModelId fullModelId, String deploymentId) throws Exception {
        logger.info("Waiting for deployment to be available: " + deploymentId);
        while (true) {
            Thread.sleep(5000); // initial pause before checking the deployment status
            try {
                Optional<LLMSavedModelVersionDeploymentWithStatus> optDeploymentWithStatus = getDeployment(authCtx, sm.projectKey, sm, fullModelId.getSavedModelVersionID());
                // A missing deployment record counts as NOT_FOUND, which ends the wait with an
                // error instead of polling again.
                var status = optDeploymentWithStatus.isEmpty() ? LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.NOT_FOUND : optDeploymentWithStatus.get().status;
                logger.info("Deployment status: " + status);
                if (status == LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.AVAILABLE) {
                    logger.info("Model deployment completed");
                    break;
                } else if (status == LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.IN_ERROR) {
                    throw new Exception("Failed to deploy fine-tuned model: " + deploymentId);
                } else if (status == LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.NOT_FOUND) {
                    throw new Exception("Failed to find fine-tuned model deployment: " + deploymentId);
                }
            } catch (ExternalJSONAPIClient.JSONAPIClientException e) {
                throw e;
            } catch (IOException e) {
                // Only an IOException whose message contains "Connection reset" is retried: the
                // loop logs a warning, sleeps 30 s and polls again. Any other IOException,
                // including one with a null message, is rethrown.
                if (e.getMessage() != null && e.getMessage().contains("Connection reset")) {
                    logger.warn("Connection reset, retrying");
                } else {
                    throw e;
                }
            }
            // check status every 30 seconds
            Thread.sleep(30000);
        }
    }

    /**
     * The deployment record in each given header decides whether that version is deleted;
     * deleteDeployment then reads the status again itself. The first failure stops the loop, and
     * later versions keep their deployments.
     */
    public void deleteVersionsDeployments(AuthCtx authCtx, SavedModel sm, Set<LLMSMMgmtService.LLMSMVersionHeader> versions) throws Exception {
        for (var versionHeader: versions) {
            if (((LLMModelSnippetData) versionHeader.snippet).deployment != null) {
                logger.info("Deleting fine-tuned deployment: " + ((LLMModelSnippetData) versionHeader.snippet).deployment.deploymentId);
                // Builds the version's id from the saved model's own project key and id.
                var fmi = new FullModelId(sm.projectKey, sm.getId(), versionHeader.versionId);
                deleteDeployment(authCtx, sm.projectKey, sm, fmi);
            }
        }
    }

    /**
     * One logger shared by all instances; every log message of this service goes through it.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.savedmodels.deployment-crud");
}
