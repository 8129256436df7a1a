/*
 * Runs a fine-tuning recipe that trains a new version of an output saved model from a base LLM, a
 * prompt/completion training dataset and an optional validation dataset. The job calls setPayload
 * and init, then run. run validates the payload and license, prepares the version folder, and
 * hands off to a remote or HuggingFace runner chosen by LLM type. It then saves the returned info
 * and may deploy the new version. finalCommit later activates the version and bumps the train
 * index, while notifyBeforeAborting undoes the in-flight work through the same shared fields.
 */
package com.daltetra.dip.recipes.nlp.finetuning;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SavedModelVersionValidator;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.RemoteFineTuningRunner;
import com.daltetra.dip.llm.online.huggingface.HuggingFaceFineTuningRunner;
import com.daltetra.dip.llm.savedmodels.SavedModelVersionDeploymentCRUDService;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * State is filled in stages: desc and llmRef by setPayload, authCtx by init, and sm, datasets,
 * mti, outputFMI, runner and remoteDeploymentID during run, so finalCommit and the abort hook
 * depend on run having reached the matching step.
 */
public class FineTuningRecipeRunner implements RecipeRunner, AbortableRecipeRunner, RecipeRunnerWithPayload, FinalCommitable {

    @Autowired private JobAuthCtxService authCtxService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private APITicketService ticketService;
    @Autowired private LicenseStatusService licenseStatusService;
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;
    @Autowired private SavedModelVersionDeploymentCRUDService smvDeploymentCRUDService;

    private FineTuningRecipePayloadParams desc ;
    private final JobActivity activity;
    private final FlowRecipe recipe;
    private Dataset trainingDataset;
    private Optional<Dataset> validationDataset;
    private FineTuningRunnerInterface runner;
    private SavedModel sm;
    private LLMStructuredRef llmRef;
    private FullModelId outputFMI;
    private ModelTrainInfo mti;
    private String remoteDeploymentID;
    private AuthCtx authCtx;
    private AutoDelete tmpDir;

    /**
     * Holds the eight types the recipe accepts; it equals the union of the two type lists that
     * getAbstractFineTuningRunner dispatches on, so a type passing this check always finds a
     * runner.
     */
    private Set<LLMStructuredRef.LLMType> FINETUNABLE_LLM_TYPES = Sets.newHashSet(
            LLMStructuredRef.LLMType.OPENAI,
            LLMStructuredRef.LLMType.AZURE_OPENAI_MODEL,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_OPENAI,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI,
            LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER,
            LLMStructuredRef.LLMType.BEDROCK,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_BEDROCK
    );

    /**
     * Only Azure OpenAI and Bedrock types, base or fine-tuned, get a deployment after training;
     * OpenAI and HuggingFace results are never deployed even when desc.deployFinetunedModel is
     * true.
     */
    private Set<LLMStructuredRef.LLMType> DEPLOYABLE_LLM_TYPES = Sets.newHashSet(
            LLMStructuredRef.LLMType.AZURE_OPENAI_MODEL,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI,
            LLMStructuredRef.LLMType.BEDROCK,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_BEDROCK
    );

    protected FineTuningRecipeRunner(JobActivity activity) {
        this.activity = activity;
        // The subgraph is cast to RecipeRunnableSubgraph, so constructing this runner for any
        // other activity kind fails with ClassCastException.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
    }

    @Override
    public void init() throws Exception {
        authCtx = authCtxService.getAuthCtx();
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, FineTuningRecipePayloadParams.class);
        // The decoded reference is kept in a field because baseLLMIsSavedModel and
        // getAbstractFineTuningRunner read it; setPayload must therefore run before either.
        llmRef = LLMStructuredRef.decodeId(desc.llmId);
    }

    /**
     * True when the base LLM is itself a fine-tuned saved-model version, in which case the root
     * LLM must be looked up through that saved model.
     */
    private boolean baseLLMIsSavedModel() {
        return Arrays.asList(
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_BEDROCK,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_OPENAI,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI,
            LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER
        ).contains(llmRef.type);
    }

    /**
     * Must only be called from run after sm, trainingDataset, validationDataset, mti and outputFMI
     * are set, since both runner constructors read them and the saved-model lookup uses
     * sm.projectKey.
     */
    private FineTuningRunnerInterface getAbstractFineTuningRunner() throws Exception {
        SavedModel inputSm = null;
        AnyLoc loc = null;
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        LLMStructuredRef inputLLMRef = LLMStructuredRef.decodeId(desc.llmId);
        String originalLLMId;
        // inputSm and loc are assigned only on this branch; the HuggingFace code below reads them
        // only for SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER, which is in the saved-model
        // list, so they are never null there.
        if (baseLLMIsSavedModel()) {
            // Need to get the original LLM
            try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                loc = AnyLoc.resolveSmart(sm.projectKey, inputLLMRef.savedModelSmartId);
                inputSm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
            }
            // For a fine-tuned input, the id passed on is the originalLLMId recorded in that
            // version's LLM info rather than the saved-model reference; for a plain LLM it is the
            // reference id itself.
            originalLLMId = new FullModelId(inputSm.projectKey, loc.getId(), inputLLMRef.savedModelVersionId).getLlmSavedModelInfo().originalLLMId;
        } else {
            originalLLMId = llmRef.id;
        }



        // If selected LLM is OpenAI, Azure OpenAI or bedrock, or a finetuned LLM of respectively OpenAI, Azure OpenAI or bedrock -> use Remote Fine-Tuner
        if (Arrays.asList(
                LLMStructuredRef.LLMType.OPENAI,
                LLMStructuredRef.LLMType.AZURE_OPENAI_MODEL,
                LLMStructuredRef.LLMType.BEDROCK,
                LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_BEDROCK,
                LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_OPENAI,
                LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_AZURE_OPENAI
        ).contains(llmRef.type)) {
            // Only the remote path creates tmpDir; run closes it in a finally block whether or not
            // fine-tuning succeeds.
            tmpDir = FlowJobUtils.getTmpFolder("finetuning", "tmp");
            return new RemoteFineTuningRunner(authCtx, trainingDataset, validationDataset, desc, llmRef, mti, outputFMI, sm, tmpDir, originalLLMId);

        // If selected LLM is an HuggingFace Transformer local, or a saved model with finetuned HuggingFace Transformer local -> use HuggingFace Runner
        } else if (Arrays.asList(
                LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL,
                LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER
        ).contains(llmRef.type)) {
            ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), desc.containerSelection);
            HuggingFaceLocalConnection hfConnection = (HuggingFaceLocalConnection) ConnectionsDAO.get().getMandatoryConnection(authCtx, llmRef.connection);
            // Fails early if the connection's CUDA Python code environment does not exist, before
            // any container work is started.
            codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, hfConnection.params.getCodeEnvName(HuggingFaceLocalConnection.Platform.CUDA));
            hfConnection.ensureDecrypted(authCtx);
            // case when base model is already a finetuned model
            HuggingFaceLocalConnection.HuggingFaceHandlingMode handlingMode = null;
            // The handling mode comes from the input version's snippet when the base is a
            // fine-tuned model, or from the connection's model entry when it is a plain local
            // model; one of the two branches always sets it here.
            if (llmRef.type.equals(LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER)) {
                // Picks the version whose id matches the input reference; an unknown version id
                // raises IllegalArgumentException instead of running on a missing model.
                LLMSMMgmtService.LLMSMVersionHeader vh = LLMSMMgmtService.getStatus_NT(inputSm).versions.stream()
                        .filter(v -> v.versionId.equals(inputLLMRef.savedModelVersionId))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("SMV not found"));
                HuggingFaceLocalConnection.HFLocalModel llmModelFromSMInfo = hfConnection.getLLMModelFromSMInfo(authCtx, ((LLMModelSnippetData) vh.snippet).llmSMInfo);
                handlingMode = llmModelFromSMInfo.handlingMode;
            }
            // case when base model is not a finetuned model
            HuggingFaceLocalConnection.HFLocalModel hfLocalModel = null;
            if (llmRef.type.equals(LLMStructuredRef.LLMType.HUGGINGFACE_TRANSFORMER_LOCAL)) {
                hfLocalModel = (HuggingFaceLocalConnection.HFLocalModel) hfConnection.getLLMModel(authCtx, llmRef).getModel();
                handlingMode = hfLocalModel.handlingMode;
            }
            // Exactly one of inputHuggingfaceModelId and inputSavedmodelAdaptFmi is present,
            // matching which of the two branches above ran.
            Optional<String> inputHuggingfaceModelId = Optional.ofNullable(hfLocalModel).map(m -> m.huggingFaceId);
            Optional<FullModelId> inputSavedmodelAdaptFmi = llmRef.type.equals(LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER) ? Optional.of(new FullModelId(inputSm.projectKey, loc.getId(), inputLLMRef.savedModelVersionId)) : Optional.empty();
            boolean originalLLMIsUnreferenced = llmRef.type.equals(LLMStructuredRef.LLMType.SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER) ? new FullModelId(inputSm.projectKey, loc.getId(), inputLLMRef.savedModelVersionId).getLlmSavedModelInfo().originalLLMIsUnreferenced : false;
            return new HuggingFaceFineTuningRunner(
                authCtx,
                llmRef,
                activity,
                desc,
                outputFMI.getModelFolder(),
                trainingDataset.getFullName(),
                validationDataset.map(Partitionable::getFullName),
                containerConfig,
                outputFMI,
                inputHuggingfaceModelId,
                inputSavedmodelAdaptFmi,
                originalLLMId,
                originalLLMIsUnreferenced,
                handlingMode
            );
        }
        // Only reachable when run's FINETUNABLE_LLM_TYPES check is bypassed, since that set covers
        // both branches.
        throw new IllegalArgumentException("Wrong LLM type. Fine-tuning not supported for " + llmRef.type);
    }

    @Override
    public void run() throws Exception {
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
		AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus lfs = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);
        // The license check comes before any payload validation or filesystem work, so an
        // unlicensed run changes nothing.
        if (!lfs.advancedLLMMeshAllowed) {
            throw new LicenseRestrictionException("Fine-tuning requires the \"Advanced LLM Mesh\" add-on");
        }
        // The version id is the current epoch milliseconds as text, e.g. 1234567890123 becomes
        // "1234567890123", so a later run gets a larger id.
        String newVersionId = "" + System.currentTimeMillis();
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph)activity.getSubgraph();
        // The first target is assumed to be the output saved model; its status receives the
        // version id so the job knows which version this run produces.
        FlowSavedModel fsm = (FlowSavedModel) subgraph.getTargets().get(0);
        activity.getTargetStatus(fsm.getFullId()).modelVersionId = newVersionId;

        logger.info("Fine-tuning recipe runner started");

        if (StringUtils.isBlank(desc.llmId)) {
            throw new IllegalArgumentException("No LLM was specified");
        }

        // Decoded again into a local that shadows the field with the same value; every later
        // llmRef use in run reads this local.
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(desc.llmId);
        if (!FINETUNABLE_LLM_TYPES.contains(llmRef.type)) {
            throw new IllegalArgumentException("Fine-tuning not supported. The fine-tuning recipe supports Azure Open AI, Open AI, " +
                    "Bedrock and Local HuggingFace models.");
        }

        if (StringUtils.isBlank(desc.promptColumn)) {
            throw new IllegalArgumentException("No prompt column was specified");
        }
        if (StringUtils.isBlank(desc.completionColumn)) {
            throw new IllegalArgumentException("No completion column was specified");
        }



        // A recipe without a "finetuned_model" output or a "main" input fails here with
        // IllegalArgumentException before anything is written.
        SerializedRecipe.RecipeOutput ro = recipe.getModel().getOutputsForRole("finetuned_model").stream().findFirst().orElseThrow(() -> new IllegalArgumentException("model output not found"));
        sm = savedModelsDAO.getMandatory(ro.getLoc(recipe.getProjectKey()));

        SerializedRecipe.RecipeInput recipeMainInput = recipe.getModel().getInputsForRole("main").stream().findFirst().orElseThrow(() -> new IllegalArgumentException("training dataset input not found"));
        trainingDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(recipeMainInput.getLoc(recipe.getProjectKey())));

        // The validation input is optional; when the role is absent, validationDataset stays empty
        // and runners receive Optional.empty().
        Optional<SerializedRecipe.RecipeInput> recipeValidationDSInput = recipe.getModel().getInputsForRole("validation_dataset").stream().findFirst();
        validationDataset = Optional.empty();
        if (recipeValidationDSInput.isPresent()) {
            validationDataset = Optional.of(Dataset.fromSerialized(datasetsDAO.getMandatory(recipeValidationDSInput.get().getLoc(recipe.getProjectKey()))));
        }

        mti = new ModelTrainInfo();
        mti.startTime = System.currentTimeMillis();
        outputFMI = new FullModelId(sm.projectKey, sm.id, newVersionId);
        // Creates the saved-model folder with restricted permissions, then the version folder, and
        // grants the user read access on the secured path and full access on the version folder
        // before the runner writes to it.
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
        DKUFileUtils.mkdirs(outputFMI.getModelFolder());
        FilesystemACLUtils.grantFSReadACLs(authCtx, sm.projectKey, outputFMI.getFolderEnsuringSecurity());
        FilesystemACLUtils.grantFSFullACLs(authCtx, sm.projectKey, new File[] { outputFMI.getModelFolder() });

        // The payload is written into the version folder before training starts, so it is on disk
        // even if fine-tuning later fails.
        JSON.prettyToFile(desc, new File(outputFMI.getModelFolder(), "desc.json"));

        LLMSavedModelInfo llmSavedModelInfo;
        try {
            runner = getAbstractFineTuningRunner();
            // The runner is built with new, so its injected dependencies are wired here before
            // ensureConnectionAllowsFinetuning or runFineTuning touch them.
            SpringUtils.getInstance().autowire(runner);
            runner.ensureConnectionAllowsFinetuning();
            llmSavedModelInfo = runner.runFineTuning();
        } finally {
            if (tmpDir != null) {
                tmpDir.close();
            }
        }

        // The restrictive mask is lifted only after fine-tuning returns; if the runner throws, the
        // exception propagates and this line is skipped.
        FilesystemACLUtils.removeACLRestrictiveMask(outputFMI.getModelFolder());

        // The runner's result is completed with data the runner does not set, such as the
        // connection, input LLM id, column names and dataset names, before being persisted with
        // the version.
        llmSavedModelInfo.connection = llmRef.connection;
        llmSavedModelInfo.inputLLMId = desc.llmId;
        llmSavedModelInfo.promptColumn = desc.promptColumn;
        llmSavedModelInfo.completionColumn = desc.completionColumn;
        llmSavedModelInfo.trainingDataset = trainingDataset.getName();
        llmSavedModelInfo.validationDataset = validationDataset.map(ds -> ds.getName()).orElse(null);
        outputFMI.saveLLMInfo(llmSavedModelInfo);

        mti.endTime = System.currentTimeMillis();
        // Wall-clock duration in milliseconds, e.g. start 1000 and end 61000 give 60000.
        mti.trainingTime = mti.endTime - mti.startTime;
        mti.state = ModelTrainInfo.ModelTrainState.DONE;
        outputFMI.saveModelTrainInfo(mti);

        ModelUserMeta mum = new ModelUserMeta();
        mum.name = llmRef.getFinetunedModelMetaName();
        // The displayed name ends with the saved model's current lastTrainIndex, e.g. index 3
        // gives "<name> - v3"; finalCommit increments the index afterwards.
        mum.name = mum.name + " - v" + sm.lastTrainIndex;
        outputFMI.saveUserMeta(mum);

        // Deploy and wait for the deployment to be available
        if (desc.deployFinetunedModel && DEPLOYABLE_LLM_TYPES.contains(llmRef.type)) {
            // The id is stored before waiting so that an abort during the wait can still delete
            // the deployment in notifyBeforeAborting.
            this.remoteDeploymentID = smvDeploymentCRUDService.deployFineTunedModel(authCtx, sm, outputFMI);
            smvDeploymentCRUDService.waitForDeploymentToBeAvailable(authCtx, sm, outputFMI, remoteDeploymentID);
        }

        // Delete the deployments of previous versions that are not in use
        if (desc.cleanInactiveSMVDeployments) {
            final Set<LLMSMMgmtService.LLMSMVersionHeader> versionsToDelete = new HashSet<>();
            final LLMSMMgmtService.LLMSMStatus status = LLMSMMgmtService.getStatus_NT(sm);
            for (LLMSMMgmtService.LLMSMVersionHeader versionHeader : status.versions) {
                // A version is skipped when it has no deployment, when it is the active one under
                // a MANUAL publish policy, or when it is the version just trained; every other
                // deployed version has its deployment removed.
                if ((((LLMModelSnippetData) versionHeader.snippet).deployment == null) ||
                        (versionHeader.active && (sm.publishPolicy == SavedModel.ModelPublishPolicy.MANUAL)) ||
                        (((LLMModelSnippetData) versionHeader.snippet).fullModelId.equals(outputFMI.toString()))) continue;
                versionsToDelete.add(versionHeader);
            }
            smvDeploymentCRUDService.deleteVersionsDeployments(authCtx, sm, versionsToDelete);
        }
    }


    protected void incrementSavedModelTrainIndex(TicketBasedIntercomAPIClient tClient) throws IOException {
        logger.info("Increment last train index");
        tClient.postFormToJSON("/dip/api/tintercom/savedmodels/increment-last-train", Void.class,
                "projectKey", recipe.getProjectKey(),
                "smId", sm.id, "jobId", JobContext.getCurrentJobContext().jobId);
        logger.info("Done Increment last train index");
    }

    /**
     * Runs after run completes and relies on sm and outputFMI set there.
     */
    @Override
    public void finalCommit() throws Exception {
        String secret = ticketService.getSingleTicket().getSecret();
        try (TicketBasedIntercomAPIClient tClient = TicketBasedIntercomAPIClient.forLocalHost(secret)) {
            // The new version becomes active when the policy is UNCONDITIONAL or the saved model
            // has no valid active version; otherwise the current active version is kept.
            if (sm.publishPolicy == SavedModel.ModelPublishPolicy.UNCONDITIONAL || !SavedModelVersionValidator.hasValidActiveVersion(sm)) {
                logger.info("Setting new version as active scoring version");
                String versionToActivate = outputFMI.getSavedModelVersionID();
                tClient.postFormToJSON("/dip/api/tintercom/savedmodels/set-active", Void.class,
                        "projectKey", recipe.getProjectKey(), "smId", sm.id,
                        "versionId", versionToActivate);
                // The in-memory saved model is updated and saved to match the activation just
                // posted through the intercom API.
                sm.activeVersion = versionToActivate;
                savedModelsDAO.save(sm);
            }
            // The train index is incremented whether or not the new version was activated.
            incrementSavedModelTrainIndex(tClient);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.finetuning");

    // Cancels the submitted fine-tuning if possible, and deletes the deployment created by this run
    @Override
    public void notifyBeforeAborting() {
        // runner is null when the abort happens before getAbstractFineTuningRunner returns, so
        // there is nothing to cancel yet.
        if (runner != null) {
            try {
                // The interface's default cancelFineTuning throws UnsupportedOperationException,
                // which is ignored; any other failure is rethrown unchecked.
                runner.cancelFineTuning();
            } catch (UnsupportedOperationException e) {
                // not cancelable, nothing to do
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Set only after deployFineTunedModel returns, so a deployment is deleted only if this run
        // created one.
        if (remoteDeploymentID != null) {
            try {
                smvDeploymentCRUDService.deleteDeployment(authCtx, sm.projectKey, sm, outputFMI);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
