/*
 * Serves the public REST API for semantic models kept per project: it lists, reads, creates, saves
 * and deletes models, writes a single version, and reads or refreshes distinct values for a model
 * version. The CRUD handlers resolve the caller's AuthCtx and open a read or write transaction.
 * They then check a project-level privilege through ProjectsService, READ_CONF for reads and
 * WRITE_CONF for changes, and delegate to SemanticModelsDAO or SemanticModelsCRUDService. Write
 * handlers finish with commitV. The distinct-values handlers instead authenticate and check the
 * privilege inside a short read transaction, close it, and only then call DistinctValuesService
 * with a SemanticModelLoc built from the path.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelLoc;
import com.daltetra.dip.semanticmodels.SemanticModelsCRUDService;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.semanticmodels.values.DistinctValuesService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * To maintain semantic models
 */
@Controller
public class PublicAPISemanticModelsController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SemanticModelsCRUDService semanticModelsCRUDService;
    /**
     * The DAO serves every direct read here, and the CRUD service performs create, save and
     * delete.
     */
    @Autowired private SemanticModelsDAO semanticModelsDAO;
    @Autowired private DistinctValuesService distinctValuesService;

    @AuditedCall({"msgType", "semantic-models-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/", method = RequestMethod.GET)
    public List<SemanticModel> list(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The permission check runs inside the read transaction and before the list is fetched, so
        // a failed check returns nothing.
        try (Transaction noTrans = transactionService.beginRead()) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return semanticModelsDAO.listUnsafe(projectKey);
        }
    }

    @AuditedCall({"msgType", "semantic-model-get", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}", method = RequestMethod.GET)
    public SemanticModel get(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String semanticModelId) throws DKUSecurityException, CodedException, IOException {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction noTrans = transactionService.beginRead()) {
            // READ_CONF is checked first, and only then is the model fetched by project key and
            // id.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return semanticModelsDAO.getMandatoryUnsafe(projectKey, semanticModelId);
        }
    }

    /**
     * WRITE_CONF is required, and it is checked inside the write transaction before anything is
     * created.
     */
    @AuditedCall({"msgType", "semantic-models-create", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/", method = RequestMethod.POST)
    public SemanticModel create(HttpServletRequest req, @PathVariable String projectKey, @RequestParam String name) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The CRUD service returns only the new id, so the model is read back to give the
            // commit message and response the stored name and id.
            String id = semanticModelsCRUDService.create(authCtx, projectKey, name);
            SemanticModel created = semanticModelsDAO.getMandatory(projectKey, id);
            t.commitV("Created semantic model %s (%s)", created.name, created.id);
            return created;
        }
    }

    /**
     * Returns the model as the save call returns it, not the request body as sent.
     */
    @AuditedCall({"msgType", "semantic-models-save", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}", method = RequestMethod.PUT)
    public SemanticModel save(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String semanticModelId,
            @RequestBody SemanticModel semanticModel
    ) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The path values overwrite projectKey and id in the body, so the model saved is
            // always the one the URL names, whatever the body says.
            semanticModel.projectKey = projectKey;
            semanticModel.id = semanticModelId;
            SemanticModel saved = semanticModelsCRUDService.save(semanticModel, false);
            t.commitV("Saved semantic model %s (%s)", saved.name, saved.id);
            return saved;
        }
    }

    @AuditedCall({"msgType", "semantic-models-delete", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String semanticModelId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The model is loaded before deletion so that its name is still available for the
            // commit message.
            SemanticModel semanticModel = semanticModelsDAO.getMandatory(projectKey, semanticModelId);
            // An empty immutable set is passed as the last argument to the delete call.
            semanticModelsCRUDService.delete(authCtx, projectKey, semanticModelId, Set.of());
            t.commitV("Deleted semantic model %s (%s)", semanticModel.name, semanticModel.id);
        }
    }

    /**
     * Writes one version into an existing model, and the whole model is then saved in the same
     * write transaction.
     */
    @AuditedCall({"msgType", "semantic-model-save", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}/versions/{versionId}", method = RequestMethod.PUT)
    public void saveVersion(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String semanticModelId,
            @PathVariable String versionId,
            @RequestBody SemanticModelVersion version
    ) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SemanticModel sm = semanticModelsDAO.getMandatory(projectKey, semanticModelId);

            // Only the first version whose id equals versionId is replaced. For example, with
            // version ids [a, b, c] and versionId b, index 1 is replaced and the loop stops; with
            // versionId d nothing matches, and the body is appended as a fourth version.
            boolean found = false;
            for (int i = 0; i < sm.versions.size(); i++) {
                SemanticModelVersion v = sm.versions.get(i);
                if (v.id.equals(versionId)) {
                    sm.versions.set(i, version);
                    found = true;
                    break;
                }
            }
            if (!found) {
                sm.versions.add(version);
            }

            // The full model is saved rather than the single version, and the returned model is
            // not used.
            semanticModelsCRUDService.save(sm, false);

            t.commitV("Saved semantic model %s version %s (%s)", sm.name, versionId, sm.id);
        }
    }

    /**
     * maxValues defaults to 1000 when the query parameter is omitted.
     */
    @AuditedCall({"msgType", "semantic-model-get-index-basic-attribute", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}/versions/{versionId}/distinct-values/forAttribute", method = RequestMethod.GET)
    public DistinctValuesService.BasicDistinctValuesResult getBasicDistinctValuesForAttribute(HttpServletRequest req,
                                                                                              @PathVariable String projectKey,
                                                                                              @PathVariable String semanticModelId,
                                                                                              @PathVariable String versionId,
                                                                                              @RequestParam String entity,
                                                                                              @RequestParam String attribute,
                                                                                              @RequestParam(required = false, defaultValue = "1000") long maxValues) throws Exception {
        // Authentication here uses getTicketOrKey inside the read transaction, and the transaction
        // closes before the values are computed, so the distinct-values call runs with no
        // transaction opened by this method.
        try (Transaction noTrans = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The location combines project key, model id and version id exactly as given in the path.
        SemanticModelLoc loc = new SemanticModelLoc(projectKey, semanticModelId, versionId);
        return distinctValuesService.getBasicForAttribute_NT(loc, entity, attribute, maxValues);
    }

    @AuditedCall({"msgType", "semantic-model-get-index-basic", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}/versions/{versionId}/distinct-values/global", method = RequestMethod.GET)
    public DistinctValuesService.BasicDistinctValuesForSemanticModelResult getBasicDistinctValuesForSemanticModel(HttpServletRequest req,
                                                                                                                  @PathVariable String projectKey,
                                                                                                                  @PathVariable String semanticModelId,
                                                                                                                  @PathVariable String versionId,
                                                                                                                  @RequestParam(required = false, defaultValue = "1000") long maxValues) throws Exception {
        // Same pattern as the per-attribute endpoint: the check runs in its own read transaction,
        // and the work runs after it closes.
        try (Transaction noTrans = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        SemanticModelLoc loc = new SemanticModelLoc(projectKey, semanticModelId, versionId);
        return distinctValuesService.getBasicForSemanticModel_NT(loc, maxValues);
    }

    @AuditedCall({"msgType", "semantic-model-update-index", "projectKey", "${projectKey}", "semanticModelId", "${semanticModelId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/semantic-models/{semanticModelId}/versions/{versionId}/distinct-values/actions/startUpdate", method = RequestMethod.POST)
    public FutureResponse<Void> startUpdateDistinctValues(HttpServletRequest req,
                                                            @PathVariable String projectKey,
                                                            @PathVariable String semanticModelId,
                                                            @PathVariable String versionId
    ) throws Exception {
        // authCtx is declared outside the try block so it stays in scope for the refresh call
        // after the transaction closes. If getTicketOrKey or checkPerm throws, the refresh is
        // never started.
        AuthCtx authCtx = null;
        try (Transaction noTrans = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Starting a refresh needs WRITE_CONF, while reading distinct values needs only
            // READ_CONF.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The caller's auth context is passed to the refresh, and the service returns a
        // FutureResponse rather than the refreshed values.
        return distinctValuesService.startRefreshDistinctValues_NT(authCtx, new SemanticModelLoc(projectKey, semanticModelId, versionId));
    }
}
