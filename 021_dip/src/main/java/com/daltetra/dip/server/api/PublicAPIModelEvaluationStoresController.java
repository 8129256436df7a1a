/*
 * Serves a project's model evaluation stores over the public REST API under
 * /publicapi/projects/{projectKey}/modelevaluationstores. It covers create, read, update and
 * delete for stores, and also for the evaluation runs inside a store and the files inside a run.
 * Each handler resolves the caller's auth context and checks a project-level privilege inside a
 * transaction before delegating to the kernels or CRUD store service. Reads need READ_CONF and
 * changes need WRITE_CONF. Store creation, update and deletion run in a write transaction opened
 * as the logged-in user and committed with a readable message. The file-content handlers only
 * obtain a callable inside the transaction and invoke it after the transaction has closed,
 * emitting their own audit event just before.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.DataTypeAndParams;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.EvaluationModelInfo;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService.ModelTypeAndParams;
import com.daltetra.dip.mec.ModelEvaluation;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = {"/publicapi/projects/{projectKey}/modelevaluationstores"})
public class PublicAPIModelEvaluationStoresController extends PublicAPIControllerBase {
    
    static DKULogger logger = DKULogger.getLogger("dip.api.modelevaluationstores");
    
    // Collaborators injected by Spring. The kernels service resolves stores and runs and sets up
    // run folders. The CRUD service saves, deletes and looks up stores and evaluations. The audit,
    // permission and auth services guard and record each call.
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private FlowGraphService flowGraphService;
    
    // The declarative audit annotation records a "modelevaluationstores-list" event with the
    // project key taken from the path variable, so this handler emits nothing itself.
    @AuditedCall({"msgType", "modelevaluationstores-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The read transaction is held while the privilege check and the listing run, and is
        // closed by try-with-resources even when the check throws.
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            List<ModelEvaluationStore> ret = kernelsModelEvaluationStoresService.list(projectKey);

            writeJSON(resp, ret);
        }
    }
    
    // AuditInline handlers emit their own audit event through auditTrailService instead of relying
    // on the annotation's message template. Here that happens only after a successful commit.
    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void add(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is read as a raw JsonObject, not a typed store, so the projectKey property can
        // be checked or filled in before the typed parse.
        JsonObject mesObject = getRequestBodyAs(req, JsonObject.class);
        
        // A present, non-blank name is required. A body such as {"name":"  "} is rejected here
        // before any transaction is opened.
        require(mesObject.has("name") && StringUtils.isNotBlank(mesObject.get("name").getAsString()), "Required field 'name' is missing.");
        
        // A non-null, non-empty projectKey in the body must equal the one in the URL. If it is
        // absent, JSON null or empty, the URL value is written into the body, so the parsed store
        // always carries the URL project.
        if(mesObject.has("projectKey") && !mesObject.get("projectKey").isJsonNull() && mesObject.get("projectKey").getAsString().length() > 0) {
            require(mesObject.get("projectKey").getAsString().equals(projectKey), "Model evaluation store projectKey does not match the requested URL");
        } else {
            mesObject.addProperty("projectKey", projectKey);
        }
        
        // The auth context is resolved outside any transaction because the write transaction below
        // is opened on behalf of this caller.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        
        ModelEvaluationStore mes = JSON.parse(mesObject, ModelEvaluationStore.class);
        
        // A fresh store is built with the URL project key, and only the fields copied below are
        // taken from the request. Any other property in the body is dropped. A blank or missing id
        // is replaced by SecretKeyGenerator.generate(8); a supplied id is kept as given.
        ModelEvaluationStore created = new ModelEvaluationStore(projectKey, StringUtils.isBlank(mes.id) ? SecretKeyGenerator.generate(8) : mes.id);
        created.name = mes.name;
        created.checklists = mes.checklists;
        created.creationTag = mes.creationTag;
        created.versionTag = mes.versionTag;
        created.tags = mes.tags;
        created.description = mes.description;
        created.shortDesc = mes.shortDesc;
        created.flowOptions = mes.flowOptions;
        created.rebuildBehavior = mes.rebuildBehavior;
        created.customFields = mes.customFields;
        created.partitioning = mes.partitioning;
        
        // The message is built once and used both as the commit message and in the response body.
        String commitMessage = "Created model evaluation store " + created.id + " (named " + created.name + ") in " + created.projectKey;
        
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // WRITE_CONF is checked inside the write transaction, so a caller without it gets an
            // exception and nothing is saved or committed.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Duplicates are refused before saving. A POST with an id that already exists in the
            // project fails with IllegalArgumentException and leaves the existing store untouched.
            if (modelEvaluationStoresCRUDService.getOrNull(created.projectKey, created.id) != null) {
                throw new IllegalArgumentException("The model evaluation store '" + created.id + "' already exists in project " + created.projectKey);
            }

            // The first flag is true here and false in update's save call; the other flag is false
            // in both.
            modelEvaluationStoresCRUDService.save(created, true, false);
            t.commit(commitMessage);
        }
        
        // Reached only when save and commit did not throw, so failed creations produce no
        // "modelevaluationstore-create" event.
        auditTrailService.generic("modelevaluationstore-create")
            .with("projectKey", created.projectKey).with("mesId", created.id).with("name", created.name)
            .emit();
        
        
        // Returns the final id, generated or supplied, together with the commit message, using the
        // response shape defined by the managed folders controller.
        writeJSON(resp, new PublicAPIManagedFoldersController.ResponseMessageWithId(created.id, commitMessage));
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-get", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId:.+}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            // The stored definition is written as JSON. The lookup is named getMandatory, in
            // contrast with the getOrNull used during creation.
            writeJSON(resp, kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId));
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-save", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId:.+}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        // Unlike add, the body is parsed straight into a ModelEvaluationStore. It is saved as
        // received, so every field the caller omits is saved as whatever the parse leaves in it.
        ModelEvaluationStore mes = getRequestBodyAs(req, ModelEvaluationStore.class);
        
        // The body must repeat projectKey, name and id, and the last two checks tie projectKey and
        // id to the URL. A PUT to /x/.../stores/m1 with "id":"m2" is rejected before any
        // transaction starts.
        require(StringUtils.isNotBlank(mes.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(mes.name), "Required field 'name' is missing.");
        require(StringUtils.isNotBlank(mes.id), "Required field 'id' is missing.");
        require(mes.projectKey.equals(projectKey), "Model evaluation store projectKey does not match the requested URL");
        require(mes.id.equals(mesId), "Model evaluation store id does not match the requested URL");
        
        String commitMessage = "Updated model evaluation store " + mes.projectKey + "." + mes.id;
        
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The returned store is not used; the lookup is made inside the write transaction
            // before save is called.
            modelEvaluationStoresCRUDService.getMandatory(mes.projectKey, mes.id);
            modelEvaluationStoresCRUDService.save(mes, false, false);
            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-delete", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId:.+}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        // Built from the path variables alone, since delete takes no request body.
        String commitMessage = "Deleted model evaluation store " + projectKey  + "." + mesId;
        
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // Deletion is delegated with the caller's auth context and a null last argument. The
            // project's flow graph cache is then invalidated before commit, so it is not served
            // from the state before the deletion.
            modelEvaluationStoresCRUDService.performDeletion(authCtx, projectKey, mesId, null);
            flowGraphService.invalidateCache(projectKey);
            t.commit(commitMessage);
        }
        
        writeMessage(resp, commitMessage);
    }
    
    // Run listing reuses the "modelevaluationstore-get" message type, with only the project and
    // store keys recorded.
    @AuditedCall({"msgType", "modelevaluationstore-get", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId}/runs/", method = RequestMethod.GET)
    public void listRuns(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            // The store is resolved first so that listRuns receives the store object rather than
            // raw keys.
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            
            writeJSON(resp, kernelsModelEvaluationStoresService.listRuns(mes));
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-get", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId}/runs/{runId:.+}", method = RequestMethod.GET)
    public void getRun(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId) throws Exception {
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            
            // Unlike getRunSettings, which returns the stored ModelEvaluation, this returns
            // whatever getEvaluationFullInfo builds for the run id.
            writeJSON(resp, modelEvaluationStoresCRUDService.getEvaluationFullInfo(mes, runId));
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-get", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId}/runs/", method = RequestMethod.DELETE)
    public void deleteRuns(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        try(Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            
            // The body is a JSON array of evaluation ids, such as ["r1","r2"]. It is parsed with a
            // TypeToken so the element type survives generics erasure, and the same list is echoed
            // back as the response.
            List<String> evaluations = getRequestBodyAs(req, new TypeToken<List<String>>(){});
            
            modelEvaluationStoresCRUDService.deleteEvaluations(mes, evaluations);
            
            writeJSON(resp, evaluations);
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-add-evaluation", "projectKey", "${projectKey}", "mesId", "${mesId}"})
    @RequestMapping(value = "/{mesId}/runs/", method = RequestMethod.POST)
    public void addEvaluation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId) throws Exception {
        // The body is a ModelEvaluation whose fields are split below into the separate inputs that
        // setupRun takes.
        ModelEvaluation obj = getRequestBodyAs(req, ModelEvaluation.class);
        
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(Transaction t = transactionService.beginRead()){
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
            
            // The model, evaluation data and training data each become a type/params pair.
            ModelTypeAndParams modelTypeAndParams = new ModelTypeAndParams();
            modelTypeAndParams.type = obj.modelType;
            modelTypeAndParams.params = obj.modelParams;
            
            DataTypeAndParams dataTypeAndParams = new DataTypeAndParams();
            dataTypeAndParams.type = obj.dataType;
            dataTypeAndParams.params = obj.dataParams;
            
            DataTypeAndParams trainDataTypeAndParams = new DataTypeAndParams();
            trainDataTypeAndParams.type = obj.trainDataType;
            trainDataTypeAndParams.params = obj.trainDataParams;
            
            EvaluationModelInfo evaluationInfo = new EvaluationModelInfo();
            // A missing ref gives a null runId; otherwise the run id comes from ref.runId.
            evaluationInfo.runId = obj.ref == null ? null : obj.ref.runId;
            evaluationInfo.activeClassifierThreshold = obj.activeClassifierThreshold;
            evaluationInfo.metricParams = obj.metricParams;
            evaluationInfo.predictionType = obj.predictionType;
            evaluationInfo.predictionVariable = obj.predictionVariable;
            evaluationInfo.targetVariable = obj.targetVariable;
            evaluationInfo.weightsVariable = obj.weightsVariable;
            evaluationInfo.probaColumns = obj.probaColumns;
            evaluationInfo.labels = obj.labels;
            
            // setupRun returns the run's folder, and its name is reported to the caller as the new
            // evaluation's id.
            File folder = kernelsModelEvaluationStoresService.setupRun(authCtx, mes, modelTypeAndParams, dataTypeAndParams, trainDataTypeAndParams, evaluationInfo);
            
            writeJSON(resp, new PublicAPIManagedFoldersController.ResponseMessageWithId(folder.getName(), "Created model evaluation"));
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-run-get", "projectKey", "${projectKey}", "mesId", "${mesId}", "runId", "${runId}"})
    @RequestMapping(value = "/{mesId}/runs/{runId}/settings", method = RequestMethod.GET)
    public void getRunSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            // Resolves the store through getMandatoryUnsafe, as do all the run-settings and
            // run-contents handlers, rather than through getMandatory.
            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            ModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, runId);
            writeJSON(resp, me);
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-run-get", "projectKey", "${projectKey}", "mesId", "${mesId}", "runId", "${runId}"})
    @RequestMapping(value = "/{mesId}/runs/{runId}/settings", method = RequestMethod.PUT)
    public void setRunSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId) throws Exception {
        // The body is parsed before the transaction and is returned unchanged after
        // saveEvaluation.
        ModelEvaluation update = getRequestBodyAs(req, ModelEvaluation.class);
        
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            kernelsModelEvaluationStoresService.saveEvaluation(mes, runId, update);
            writeJSON(resp, update);
        }
    }
    
    @AuditedCall({"msgType", "modelevaluationstore-run-list-content", "projectKey", "${projectKey}", "mesId", "${mesId}", "runId", "${runId}"})
    @RequestMapping(value = "/{mesId}/runs/{runId}/contents", method = RequestMethod.GET)
    public void listItems(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId) throws Exception {
        // Declared outside the try block so the callable obtained inside the transaction can be
        // invoked after the transaction has closed.
        Callable<List<FSPathOrDirectory>> callableListHandler = null;

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            ModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, runId);
            callableListHandler = kernelsModelEvaluationStoresService.handleListRequest(me);
        }

        // The directory listing itself runs here, after the read transaction is released, and its
        // result is written as JSON.
        writeJSON(resp, callableListHandler.call());
    }
    
    @AuditInline
    @RequestMapping(value = "/{mesId}/runs/{runId}/contents/**", method = RequestMethod.GET)
    public void getItem(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId) throws Exception {
        Callable<Void> callableDownloadHandler = null;

        String itemPath = extractPathFromRequest(req);

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            ModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, runId);
            // The handler is given the response, so the callable writes the file's bytes to it
            // directly. This method writes nothing itself.
            callableDownloadHandler = kernelsModelEvaluationStoresService.handleDownloadRequest(me, itemPath, resp);
        }

        // The download is audited before the callable runs, so an event with the item path is
        // emitted even if streaming then fails.
        auditTrailService.generic("modelevaluationstore-run-download")
            .with("projectKey", projectKey).with("mesId", mesId).with("runId", runId).with("itemPath", itemPath)
            .emit();
        callableDownloadHandler.call();
    }
    
    @AuditInline
    @RequestMapping(value = "/{mesId}/runs/{runId}/contents/**", method = RequestMethod.POST)
    public void putItem(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId, @RequestParam("file") MultipartFile filePart) throws Exception {
        String itemPath = extractPathFromRequest(req);
        // An empty item path falls back to the uploaded file's original name, and a leading slash
        // is always added. Uploading "a.csv" to .../contents/ gives "/a.csv"; an item path of
        // "sub/x.csv" gives "/sub/x.csv".
        String path = "/" + (itemPath.isEmpty() ? filePart.getOriginalFilename() : itemPath);
        
        // evaluation.json is only editable through the settings endpoints
        if (Pattern.compile("/?evaluation\\.json").matcher(path).matches()) {
            throw new IllegalArgumentException("use [GET|PUT] /{mesId}/runs/{runId} to access evaluation.json");
        }
        
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        Callable<Void> callableUploadHandler = null;
        
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            ModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, runId);
            // The upload stream is handed over inside the write transaction, but the data is
            // copied only when the callable runs after commit. The final argument is true for this
            // call.
            callableUploadHandler = kernelsModelEvaluationStoresService.handleUploadRequest(me, filePart.getInputStream(), path, true);
        }

        auditTrailService.generic("modelevaluationstore-run-upload")
            .with("projectKey", projectKey).with("mesId", mesId).with("runId", runId).with("itemPath", itemPath)
            .emit();
        // The audit event records itemPath, which can be empty, rather than the derived path that
        // includes the fallback filename.
        callableUploadHandler.call();
    }
    
    @AuditInline
    @RequestMapping(value = "/{mesId}/runs/{runId}/contents/**", method = RequestMethod.DELETE)
    public void deleteItem(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String mesId, @PathVariable String runId) throws Exception {
        String itemPath = extractPathFromRequest(req);
        // No slash is added before this check, so both "evaluation.json" and "/evaluation.json"
        // are refused as whole-string matches, while nested files of that name can be deleted.
        if (Pattern.compile("/?evaluation\\.json").matcher(itemPath).matches()) {
            throw new IllegalArgumentException("Can't delete the model evaluation settings");
        }
        Callable<Void> callableDeleteHandler = null;

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            ModelEvaluationStore mes = kernelsModelEvaluationStoresService.getMandatoryUnsafe(projectKey, mesId);
            ModelEvaluation me = kernelsModelEvaluationStoresService.getEvaluation(mes, runId);
            // The deletion is prepared inside the read transaction but is carried out only when
            // the callable runs below, after the audit event has been emitted.
            callableDeleteHandler = kernelsModelEvaluationStoresService.handleDeleteRequest(me, itemPath);
        }
        
        auditTrailService.generic("modelevaluationstore-run-delete-item")
            .with("projectKey", projectKey).with("mesId", mesId).with("runId", runId).with("itemPath", itemPath)
            .emit();
        callableDeleteHandler.call();
    }
}
