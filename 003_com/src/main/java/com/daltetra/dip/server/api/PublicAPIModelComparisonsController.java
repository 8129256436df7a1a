/*
 * Serves a REST API, scoped to one project in the URL, to list, read, create, update and delete
 * model comparisons. Create and update share a flow: check the request fields, then in a read
 * transaction resolve each compared item's refId and check that it exists, is readable by the
 * caller, has a matching prediction type and is neither partitioned nor ensembled, then check
 * write privileges; only after that does a write transaction save and commit. copyMECFields builds
 * the stored compared-model list from the request's refIds. Reads require READ_CONF and writes
 * require WRITE_CONF.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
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
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/modelcomparisons")
public class PublicAPIModelComparisonsController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ProjectsService projectsService;


    /**
     * The auth context is resolved and READ_CONF checked inside the read transaction, so the check
     * and the listing run in the same transaction.
     */
    @AuditedCall({"msgType", "modelcomparisons-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value={"/"}, method=RequestMethod.GET)
    public List<ModelComparison> list(HttpServletRequest req, final @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            return modelComparisonsCRUDService.list(projectKey);
        }
    }

    /**
     * Unlike the other endpoints, this one emits its own success and failure audit events, so
     * validation failures and save failures are both recorded with the comparison id and name.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value={"/"}, method=RequestMethod.POST)
    public ResponseMessageWithId add(HttpServletRequest req, final @PathVariable String projectKey, final @RequestBody ModelComparison modelComparison) throws Exception {
        require(StringUtils.isNotBlank(modelComparison.displayName), "Required field 'displayName' is missing.");
        require(null != modelComparison.predictionType, "Required field 'predictionType' is missing.");
        require(StringUtils.isNotBlank(modelComparison.projectKey), "Required field 'projectKey' is missing.");
        // Only these four prediction types are accepted; any other type is rejected with a message
        // that names it.
        require(EnumSet.of(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, PredictionMLTask.PredictionType.MULTICLASS, PredictionMLTask.PredictionType.REGRESSION, PredictionMLTask.PredictionType.TIMESERIES_FORECAST).contains(modelComparison.predictionType), "Comparison of models with prediction type " + modelComparison.predictionType + " is not supported.");
        // A body projectKey that differs from the URL's is rejected, so a comparison cannot be
        // created in one project through another project's URL.
        if (StringUtils.isNotBlank(modelComparison.projectKey)) {
            require(StringUtils.equals(modelComparison.projectKey, projectKey), "Model Comparison projectKey field does not match request param projectKey.");
        } else {
            modelComparison.projectKey = projectKey;
        }

        // This auth lookup happens outside any transaction, unlike list and get, which resolve the
        // caller inside a read transaction.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // The stored object is built fresh from the URL's projectKey, and its id comes from this
        // constructor, not from the request body. Only the fields copied below are taken from the
        // request.
        final ModelComparison created=new ModelComparison(projectKey);
        // A duplicated refId in the request throws here, before the audited block, so that failure
        // emits no audit event.
        copyMECFields(modelComparison, created);

        // The same message is used for the commit and returned to the caller, so it is built once
        // from the new object's id, name and project.
        String commitMessage = "Created model comparison "+ created.id + " (named " + created.displayName +") in "+created.projectKey;
        // Validation loops over the request's compared models; copyMECFields has already rejected
        // duplicates, so each refId is checked once.
        try (Transaction t = transactionService.beginRead()) {
            for (ModelComparison.ComparedModel cm : modelComparison.comparedModels) {
                // refIds are parsed relative to the project key, so a malformed refId fails here
                // with a generic message that keeps the parse error as its cause.
                ModelLikeId mli = checkValidRefId(cm, modelComparison.projectKey);
                if (!mli.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Comparated item " + cm.refId + " not found.");
                }
                // The caller must be able to read the store that holds the compared item, checked
                // against this project, not just have rights on the comparison's project.
                projectsService.failIfNoReadAccess(authCtx, mli.getUnderlyingStore(), projectKey);
                checkPredictionTypesConsistency(modelComparison, cm, mli);
                // Besides partitioned models, this also rejects any item type other than
                // DOCTOR_MODEL and MODEL_EVALUATION, so checkNoEnsembledModel only sees those two.
                checkNoPartitionedModel(cm, mli);
                checkNoEnsembledModel(cm, mli);
            }
            // Write privilege is checked after all items are validated, so a caller without
            // WRITE_CONF may first see item errors.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // If a comparison already exists under the generated id, creation is refused rather
            // than overwriting it.
            if (modelComparisonsCRUDService.getOrNull(created.projectKey, created.id) != null) {
                throw new IllegalArgumentException("The model comparator '" + created.id + "' already exists in project " + created.projectKey);
            }
        }catch (Exception e) {
            auditTrailService.failure("modelcomparisons-create", e)
                    .with("projectKey", modelComparison.projectKey)
                    .with("mcId", created.id)
                    .with("displayName", modelComparison.displayName)
                    .emit();
            throw e;
        }

        // The first save flag is true here and false in update; both calls pass false as the
        // second flag.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            modelComparisonsCRUDService.save(created, true, false);
            // The commit comes before the success audit, so a failed commit yields only the
            // failure event from the catch below.
            t.commit(commitMessage);
            auditTrailService.generic("modelcomparisons-create")
                    .with("projectKey", modelComparison.projectKey)
                    .with("mcId", created.id)
                    .with("displayName", modelComparison.displayName)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("modelcomparisons-create", e)
                    .with("projectKey", modelComparison.projectKey)
                    .with("mcId", created.id)
                    .with("displayName", modelComparison.displayName)
                    .emit();
            throw e;
        }
        return new ResponseMessageWithId(created.id, commitMessage);
    }

    /**
     * Compares the item's own prediction type with the request's; an IOException while reading the
     * item's type is turned into an IllegalArgumentException naming the refId.
     */
    private void checkPredictionTypesConsistency(ModelComparison modelComparison, ModelComparison.ComparedModel cm, ModelLikeId mli) {
        try {
            require(mli.getPredictionType() == modelComparison.predictionType, "Prediction types of the model comparator ("
                    + modelComparison.predictionType + ") and item " + cm.refId + " (" + mli.getPredictionType() + ") are not consistent.");
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not determine prediction type of item " + cm.refId);
        }
    }

    /**
     * Assignments share the source's objects, such as the tag and checklist collections, rather
     * than copying them. Only refId is taken from each request entry; any other fields of the
     * entries are ignored.
     */
    private void copyMECFields(ModelComparison source, ModelComparison target) {
        target.displayName = source.displayName;
        target.checklists = source.checklists;
        target.creationTag = source.creationTag;
        target.versionTag = source.versionTag;
        target.tags = source.tags;
        target.description = source.description;
        target.shortDesc = source.shortDesc;
        target.customFields = source.customFields;
        target.predictionType = source.predictionType;

        // Also avoid duplicated refIds
        Set<String> alreadySpecifiedRefs = new HashSet<>();
        // keep track of the old list of compared models
        List<ModelComparison.ComparedModel> previousModels = target.comparedModels;
        // The old list is kept in previousModels so entries with a matching refId can be reused.
        // Example: target [A, B], source [B, C] gives [old B, new C]; A is dropped and C starts
        // with only its refId.
        target.comparedModels = new ArrayList<>();
        source.comparedModels.forEach(cm -> {
            // For source [A, A] the second A throws. By then the scalar fields are copied and
            // target.comparedModels holds a partial list, so the target must not be saved after
            // this exception.
            if (alreadySpecifiedRefs.contains(cm.refId)) {
                throw new IllegalArgumentException("The reference '" + cm.refId + "' is duplicated in model comparator configuration");
            }
            alreadySpecifiedRefs.add(cm.refId);

            // reuse the previous entry with the same refId, if any
            ModelComparison.ComparedModel newCm = null;
            // previousModels is null-checked; a null list means every compared entry is created
            // fresh.
            if (null != previousModels) {
                newCm = previousModels.stream()
                        .filter(cmOld -> StringUtils.equals(cmOld.refId, cm.refId))
                        .findFirst().orElse(null);
            }
            if (null == newCm) {
                newCm = new ModelComparison.ComparedModel();
                newCm.refId = cm.refId;
            }
            target.comparedModels.add(newCm);
        });
    }

    /**
     * getMandatory is used here, while add uses getOrNull to test existence.
     */
    @AuditedCall({"msgType", "modelcomparisons-get", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value={"/{mcId}"}, method=RequestMethod.GET)
    public ModelComparison get(HttpServletRequest req, final @PathVariable String projectKey, final @PathVariable String mcId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF );

            return modelComparisonsCRUDService.getMandatory(projectKey, mcId);
        }
    }

    @AuditedCall ({"msgType", "modelcomparisons-update", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value={"/{mcId}"}, method=RequestMethod.PUT)
    public String update(HttpServletRequest req, final @PathVariable String projectKey, final @PathVariable String mcId) throws Exception {
        // The body is read from the request by this helper rather than through a @RequestBody
        // parameter.
        ModelComparison modelComparison = getRequestBodyAs(req, ModelComparison.class);
        require(StringUtils.isNotBlank(modelComparison.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(modelComparison.displayName), "Required field 'displayName' is missing.");
        require(StringUtils.isNotBlank(modelComparison.id), "Required field 'id' is missing.");
        // Both equals calls follow the non-blank checks, so neither field is null here; the body's
        // project and id must match the URL exactly.
        require(modelComparison.projectKey.equals(projectKey), "Model comparator projectKey does not match the requested URL.");
        require(modelComparison.id.equals(mcId), "Model comparator id does not match the requested URL.");

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        ModelComparison existingMEC = null;
        try (Transaction t = transactionService.beginRead()) {
            for (ModelComparison.ComparedModel cm : modelComparison.comparedModels) {
                ModelLikeId mli = checkValidRefId(cm, modelComparison.projectKey);
                if (!mli.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Comparated item " + cm.refId + " not found.");
                }
                projectsService.failIfNoReadAccess(authCtx, mli.getUnderlyingStore(), projectKey);
                checkPredictionTypesConsistency(modelComparison, cm, mli);
                checkNoPartitionedModel(cm, mli);
                checkNoEnsembledModel(cm, mli);
            }
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The stored comparison is loaded after the WRITE_CONF check, inside the same read
            // transaction as the item checks.
            existingMEC = modelComparisonsCRUDService.getMandatory(modelComparison.projectKey, modelComparison.id);
        }

        // The merge runs after the read transaction has closed and changes the loaded object in
        // memory; a duplicate-refId exception here stops the update before any write.
        copyMECFields(modelComparison, existingMEC);
        // The message uses the full id of the request body, which the checks above have tied to
        // the URL's project and id.
        String commitMessage = "Updated model comparison " + modelComparison.getFullId();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The merged stored object is saved, not the request body, so entries kept from the
            // old list keep their stored fields.
            modelComparisonsCRUDService.save(existingMEC, false, false);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    /**
     * Any IllegalArgumentException from parsing becomes one with a generic message; the original
     * stays attached as the cause.
     */
    private ModelLikeId checkValidRefId(ModelComparison.ComparedModel cm, String projectKey) {
        try {
            return ModelLikeId.parse(cm.refId, projectKey);
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("A compared model has an invalid refId", iae);
        }
    }

    /**
     * Only DOCTOR_MODEL and MODEL_EVALUATION pass; a DOCTOR_MODEL id is cast to FullModelId and
     * rejected if it is a partitioned base model.
     */
    private void checkNoPartitionedModel(ModelComparison.ComparedModel cm, ModelLikeId mli) {
        switch (mli.getModelLikeType()) {
            case DOCTOR_MODEL:
                // The cast relies on DOCTOR_MODEL ids being FullModelId instances; any other id
                // class would throw ClassCastException.
                FullModelId fmi =  (FullModelId) mli;
                if (fmi.isPartitionedBaseModel()) {
                    throw new IllegalArgumentException("Model "+cm.refId +" is a partitioned model. Not supported by model comparator.");
                }
                break;
            case MODEL_EVALUATION:
                break;
            default:
                throw new IllegalArgumentException("Model type  "+mli.getModelLikeType()+ " of model "+cm.refId +" is not supported by model comparator.");
        }
    }

    private void checkNoEnsembledModel(ModelComparison.ComparedModel cm, ModelLikeId mli) {
        try {
            // Both model and evaluation folders are checked for this params file; if it is
            // missing, the item is treated as not ensembled.
            String preTrainPredictionModelingParamsFileName = "rmodeling_params.json";
            switch (mli.getModelLikeType()) {
                case DOCTOR_MODEL:
                    FullModelId fmi =  (FullModelId) mli;
                    if (fmi.checkModelFileExists(preTrainPredictionModelingParamsFileName)) {
                        PreTrainPredictionModelingParams modeling = fmi.parseModelFile(preTrainPredictionModelingParamsFileName, PreTrainPredictionModelingParams.class);
                        // The model counts as ensembled whenever the parsed params carry any
                        // ensemble_params value.
                        if (null != modeling.ensemble_params) {
                          throw new IllegalArgumentException("Model "+cm.refId +" is an ensembled model. Not supported by model comparator.");
                        }
                    }
                    break;
                case MODEL_EVALUATION:
                    FullModelEvaluationId fme =  (FullModelEvaluationId) mli;
                    // Same test as for models, but the file is looked up among the evaluation's
                    // files.
                    if (fme.checkEvaluationFileExists(preTrainPredictionModelingParamsFileName)) {
                        PreTrainPredictionModelingParams modeling = ((FullModelEvaluationId) mli).parseEvaluationFile(preTrainPredictionModelingParamsFileName, PreTrainPredictionModelingParams.class);
                        if (null != modeling.ensemble_params) {
                            throw new IllegalArgumentException("Model evaluation "+cm.refId +" is an ensembled model evaluation. Not supported by model comparator.");
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Model type  "+mli.getModelLikeType()+ " of model "+cm.refId +" is not supported by model comparator.");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Error checking if " + cm.refId + " is an ensembled model", e);
        }

    }

    @AuditedCall({"msgType", "modelcomparisons-delete", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value={"/{mcId}"}, method=RequestMethod.DELETE)
    public String delete(HttpServletRequest req, final @PathVariable String projectKey, final @PathVariable String mcId) throws Exception {
        // The message is built from the URL values alone, since delete takes no body.
        String commitMessage = "Deleted model comparator "+projectKey+"." +mcId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // Unlike add and update, the WRITE_CONF check runs inside the write transaction, just
            // before deletion, and the caller's auth context is passed on to the delete call.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            modelComparisonsCRUDService.delete(authCtx, projectKey, mcId);
            // The commit is reached only if the privilege check and the delete both succeed; an
            // exception leaves the transaction uncommitted.
            t.commit(commitMessage);
        }
        return commitMessage;
    }
}
