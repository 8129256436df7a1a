package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.ModelComparisonSampleDataService;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.LLMModelEvaluation;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>A public API to manage model comparisons. </p>
 *
 * <p>In this API, one can:
 * <ul>
 * <li><b>LIST</b> model comparisons in project;</li>
 * <li><b>CREATE</b> a model comparison;</li>
 * <li><b>GET</b> the metadata of a model comparison;</li>
 * <li><b>UPDATE</b> the metadata of a model comparison;</li>
 * <li><b>DELETE</b> a model comparison.</li>
 * </ul>
 * </p>
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/modelcomparisons")
public class PublicAPIModelComparisonsController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ModelComparisonSampleDataService modelComparisonSampleDataService;

    /**
     * <p>This API enables users to list the metadata of all the model comparisons of a project.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/</p>
     * <p>HTTP method: GET</p>
     * <p>Request body (JSON only): None.</p>
     * <p>Response body (JSON_V1): A list of model comparison metadata objects.</p>
     */
    @AuditedCall({"msgType", "modelcomparisons-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value="/", method=RequestMethod.GET)
    public List<ModelComparison> list(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return modelComparisonsCRUDService.list(projectKey);
        }
    }

    /**
     * <p>This API enables users to create a model comparisons in a project.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/</p>
     * <p>HTTP method: POST</p>
     * <p>Request body (JSON only): Model comparison metadata.</p>
     * <p>Response body (JSON_V1): ID and commit message of newly created model comparison.</p>
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value="/", method=RequestMethod.POST)
    public ResponseMessageWithId add(HttpServletRequest req, @PathVariable String projectKey, @RequestBody ModelComparison modelComparison) throws Exception {
        // Check there are fields missing
        require(StringUtils.isNotBlank(modelComparison.displayName), "Required field 'displayName' is missing.");
        require(null != modelComparison.modelTaskType, "Required field 'modelTaskType' is missing or its value is not supported.");
        require(StringUtils.isNotBlank(modelComparison.projectKey), "Required field 'projectKey' is missing.");

        if(StringUtils.isNotBlank(modelComparison.projectKey)) {
            require(StringUtils.equals(modelComparison.projectKey, projectKey), "Model Comparison projectKey field does not match request param projectKey.");
        } else {
            modelComparison.projectKey = projectKey;
        }

        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        final ModelComparison created = new ModelComparison(projectKey);
        copyMECFields(modelComparison, created);
        final String commitMessage = "Created model comparison " + created.id + " (named " + created.displayName + ") in " + created.projectKey;

        try (Transaction t = transactionService.beginRead()) {
            // Check compared items exist and are valid for comparison before initiating a commit
            for(ModelComparison.ComparedModel cm : modelComparison.comparedModels) {
                final ModelLikeId mli = checkValidRefId(cm, modelComparison.projectKey);
                if(!mli.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Comparated item " + cm.refId + " not found.");
                }
                // Read access to model requires perm on its PF
                projectsService.failIfNoReadAccess(authCtx, mli.getUnderlyingStore(), projectKey);
                // Check we throw error when trying to compare models with different prediction/modeltasktypes. Check we don't add partitioned and ensemble models to model comparison
                checkPredictionTypesConsistency(modelComparison, cm, mli);
                checkNoPartitionedModel(cm, mli);
                checkNoEnsembledModel(cm, mli);
            }

            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            if (modelComparisonsCRUDService.getOrNull(created.projectKey, created.id) != null) {
                throw new IllegalArgumentException("The model comparator '" + created.id + "' already exists in project " + created.projectKey);
            }
        } catch(Exception e) {
            auditTrailService.failure("modelcomparisons-create", e).with("projectKey", modelComparison.projectKey).with("mcId",  created.id).with("displayName",  modelComparison.displayName).emit();
            throw e;
        }

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            modelComparisonsCRUDService.save(authCtx, created, true, false);
            t.commit(commitMessage);
            auditTrailService.generic("modelcomparisons-create").with("projectKey", modelComparison.projectKey).with("mcId",  created.id).with("displayName",  modelComparison.displayName).emit();
        } catch(Exception e) {
            auditTrailService.failure("modelcomparisons-create", e).with("projectKey", modelComparison.projectKey).with("mcId",  created.id).with("displayName",  modelComparison.displayName).emit();
            throw e;
        }

        return new ResponseMessageWithId(created.id, commitMessage);
    }

    private void checkPredictionTypesConsistency(ModelComparison modelComparison, ModelComparison.ComparedModel cm, ModelLikeId mli) {
        try {
            ModelComparison.ModelTaskType modelTaskType;
            boolean isLLM = mli instanceof FullModelEvaluationId && ((FullModelEvaluationId) mli).getModelEvaluation().isLLM();
            if (isLLM) {
                LLMModelEvaluation me = (LLMModelEvaluation) ((FullModelEvaluationId) mli).getModelEvaluation();
                modelTaskType = ModelComparison.ModelTaskType.from(me.llmTaskType);
            } else {
                modelTaskType = ModelComparison.ModelTaskType.from(mli.getPredictionType());
            }
            require(modelTaskType == modelComparison.modelTaskType, "Model Task types of the model comparator (" + modelComparison.modelTaskType + ") and item " + cm.refId
                    + " (" + modelTaskType + ") are not consistent.");
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not determine prediction type of item " + cm.refId);
        }
    }

    private void copyMECFields(ModelComparison source, ModelComparison target) {
        target.displayName = source.displayName;
        target.checklists = source.checklists;
        target.creationTag = source.creationTag;
        target.versionTag = source.versionTag;
        target.tags = source.tags;
        target.description = source.description;
        target.shortDesc = source.shortDesc;
        target.customFields = source.customFields;
        target.modelTaskType = source.modelTaskType;

        // We copy comparedModels carefully. We copy the new refs but keep the old display parameters
        Set<String> alreadySpecifiedRefs = new HashSet<>();
        List<ModelComparison.ComparedModel> previousModels = target.comparedModels;
        target.comparedModels = new ArrayList<>();
        source.comparedModels.forEach(cm -> {
            if (alreadySpecifiedRefs.contains(cm.refId)) {
                throw new IllegalArgumentException("The reference '" + cm.refId + "' is duplicated in model comparator configuration");
            }
            alreadySpecifiedRefs.add(cm.refId);

            ModelComparison.ComparedModel newCm = null;
            if(null != previousModels) {
                newCm = previousModels.stream().filter(cmOld -> StringUtils.equals(cmOld.refId, cm.refId)).findFirst().orElse(null);
            }
            if(null == newCm) {
                newCm = new ModelComparison.ComparedModel();
                newCm.refId = cm.refId;
            }

            target.comparedModels.add(newCm);
        });
    }

    /**
     * <p>This API enables users to retrieve the metadata of a given model comparison.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/${mcId}</p>
     * <p>HTTP method: GET</p>
     * <p>Request body (JSON only): None.</p>
     * <p>Response body (JSON_V1): Model comparison metadata.</p>
     */
    @AuditedCall({"msgType", "modelcomparisons-get", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value="/{mcId}", method=RequestMethod.GET)
    public ModelComparison get(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mcId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return modelComparisonsCRUDService.getMandatory(projectKey, mcId);
        }
    }

    /**
     * <p>This API enables users to update some or all of the metadata of a given model comparison.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/${mcId}</p>
     * <p>HTTP method: PUT</p>
     * <p>Request body (JSON only): Model comparison metadata.</p>
     * <p>Response: Commit message for this update.</p>
     */
    @AuditedCall({"msgType", "modelcomparisons-update", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value="/{mcId}", method=RequestMethod.PUT)
    public String update(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mcId) throws Exception {
        final ModelComparison modelComparison = getRequestBodyAs(req, ModelComparison.class);

        require(StringUtils.isNotBlank(modelComparison.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(modelComparison.displayName), "Required field 'displayName' is missing.");
        require(StringUtils.isNotBlank(modelComparison.id), "Required field 'id' is missing.");

        require(modelComparison.projectKey.equals(projectKey), "Model comparator projectKey does not match the requested URL.");
        require(modelComparison.id.equals(mcId), "Model comparator id does not match the requested URL.");

        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        ModelComparison existingMEC;
        try (Transaction t = transactionService.beginRead()) {
            // Check compared items exist and are valid for comparison before initiating a commit
            for(ModelComparison.ComparedModel cm : modelComparison.comparedModels) {
                final ModelLikeId mli = checkValidRefId(cm, modelComparison.projectKey);
                if(!mli.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Comparated item " + cm.refId + " not found.");
                }
                // Read access to model requires perm on its PF
                projectsService.failIfNoReadAccess(authCtx, mli.getUnderlyingStore(), projectKey);
                checkPredictionTypesConsistency(modelComparison, cm, mli);
                checkNoPartitionedModel(cm, mli);
                checkNoEnsembledModel(cm, mli);
            }
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            existingMEC = modelComparisonsCRUDService.getMandatory(modelComparison.projectKey, modelComparison.id);
        }

        copyMECFields(modelComparison, existingMEC);
        final String commitMessage = "Updated model comparison " + modelComparison.getFullId();

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            existingMEC.displayParams.rowByRowShakerScript = null;
            existingMEC.displayParams.rowByRowAdditionalColumns = null; // Reset row-by-row display settings
            modelComparisonsCRUDService.save(authCtx, existingMEC, false, false);
            t.commit(commitMessage);
        }

        return commitMessage;
    }

    private ModelLikeId checkValidRefId(ModelComparison.ComparedModel cm, String projectKey) {
        try {
            return ModelLikeId.parse(cm.refId, projectKey);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("A compared model has an invalid refId", iae);
        }
    }
    private void checkNoPartitionedModel(ModelComparison.ComparedModel cm, ModelLikeId mli) {
        switch(mli.getModelLikeType()) {
        case DOCTOR_MODEL:
            FullModelId fmi = (FullModelId) mli;
            if (fmi.isPartitionedBaseModel()) {
                throw new IllegalArgumentException("Model " + cm.refId + " is a partitioned model. Not supported by model comparator.");
            }
            return;
        case MODEL_EVALUATION:
            // Partitioned model evaluations are accepted
            return;
        default:
            throw new IllegalArgumentException("Model type  " + mli.getModelLikeType() + " of model " + cm.refId + " is not supported by model comparator.");
        }
    }

    private void checkNoEnsembledModel(ModelComparison.ComparedModel cm, ModelLikeId mli) {
        try {
            final String preTrainPredictionModelingParamsFileName = "rmodeling_params.json";
            switch(mli.getModelLikeType()) {
            case DOCTOR_MODEL: {
                FullModelId fmi = (FullModelId) mli;
                if(fmi.checkModelFileExists(preTrainPredictionModelingParamsFileName)) {
                    PreTrainPredictionModelingParams modeling = fmi.parseModelFile(preTrainPredictionModelingParamsFileName, PreTrainPredictionModelingParams.class);
                    if(null != modeling.ensemble_params) {
                        throw new IllegalArgumentException("Model " + cm.refId + " is an ensembled model. Not supported by model comparator.");
                    }
                }
                return;
            }
            case MODEL_EVALUATION: {
                FullModelEvaluationId fme = (FullModelEvaluationId) mli;
                if(fme.checkEvaluationFileExists(preTrainPredictionModelingParamsFileName)) {
                    PreTrainPredictionModelingParams modeling = ((FullModelEvaluationId) mli).parseEvaluationFile(preTrainPredictionModelingParamsFileName, PreTrainPredictionModelingParams.class);
                    if(null != modeling.ensemble_params) {
                        throw new IllegalArgumentException("Model evaluation " + cm.refId + " is an ensembled model evaluation. Not supported by model comparator.");
                    }
                }
                return;
            }
            default:
                throw new IllegalArgumentException("Model type  " + mli.getModelLikeType() + " of model " + cm.refId + " is not supported by model comparator.");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Error checking if " + cm.refId + " is an ensembled model", e);
        }
    }

    /**
     * <p>This API enables users to delete a model comparison.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/${mcId}</p>
     * <p>HTTP method: DELETE</p>
     * <p>Request body (JSON only): None.</p>
     * <p>Response body (JSON_V1): Commit message for this deletion.</p>
     */
    @AuditedCall({"msgType", "modelcomparisons-delete", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value="/{mcId}", method=RequestMethod.DELETE)
    public String delete(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mcId) throws Exception {
        final String commitMessage = "Deleted model comparator " + projectKey + "." + mcId;
        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            modelComparisonsCRUDService.delete(authCtx, projectKey, mcId);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    /**
     * <p>This API lists cached samples (with basic info) of your LLM model comparisons.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/llm/list-samples</p>
     * <p>HTTP method: GET</p>
     * <p>Request body (JSON only): None.</p>
     * <p>Use the ${allProjects} query argument (defaults to false) to list all samples across all projects. If true, you need to be admin.</p>
     * <p>Response body (JSON_V1): List of SampleBasicInfo (inner JSON of ModelComparisonSampleDataService)</p>
     */
    @AuditNotNeeded
    @RequestMapping(value="/llm/list-samples", method=RequestMethod.GET)
    @ResponseBody
    public List<ModelComparisonSampleDataService.SampleBasicInfo> listSamples(HttpServletRequest req, @PathVariable String projectKey, @RequestParam(defaultValue = "false", required = false) boolean allProjects) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (allProjects) {
                permissionsService.checkAdmin(authCtx, "You need to be admin to list model comparison samples from all projects.");
            } else {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        return modelComparisonSampleDataService.listSamples(projectKey, allProjects);
    }

    /**
     * <p>This API removes cached samples of your LLM model comparisons analyzed as too old.</p>
     *
     * <p>URL: /publicapi/projects/${projectKey}/modelcomparisons/llm/clean-sample-cache</p>
     * <p>HTTP method: DELETE</p>
     * <p>Request body (JSON only): None.</p>
     * <p>In the ${minDays} parameter, provide the minimum number of days after which we consider a cache file to be obsolete</p>
     * <p>Use the ${allProjects} query argument (defaults to false) to proceed on all projects. If true, you need to be admin.</p>
     * <p>Response body (JSON_V1): Number of removed samples (integer)</p>
     */
    @AuditNotNeeded
    @RequestMapping(value="/llm/clean-sample-cache", method=RequestMethod.DELETE)
    @ResponseBody
    public int deleteOldSamples(HttpServletRequest req, @PathVariable String projectKey, @RequestParam(defaultValue = "false", required = false)boolean allProjects, @RequestParam long minDays) throws Exception {
        try (Transaction t = transactionService.beginWriteForTicket(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (allProjects) {
                permissionsService.checkAdmin(authCtx, "You need to be admin to clear model comparison samples from all projects.");
            } else {
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }
        return modelComparisonSampleDataService.clearSamples(projectKey, minDays, allProjects);
    }
}
