/*
 * Serves the HTTP endpoints that list, fetch, create and save a project's semantic models. Read
 * endpoints open a read transaction, resolve the mandatory user from the request and check access
 * before calling the DAO or the navigator service. Write endpoints open a UI write transaction,
 * check WRITE_CONF, call the CRUD service, commit with a message and emit a success audit event;
 * on any exception they emit a failure event and rethrow. Enrichment of list items and full info
 * runs after the read transaction has closed, using the user context captured inside it.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelsCRUDService;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class SemanticModelsController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SemanticModelsDAO semanticModelsDAO;
    @Autowired private SemanticModelsCRUDService semanticModelsCRUDService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private TaggableObjectsService taggableObjectsService;
    @Autowired private InterestsService interestsService;
    @Autowired private NavigatorService navigatorService;

    /**
     * Requires READ_CONF on the project, and the check must run before listUnsafe because this
     * method does no filtering of its own on the returned models.
     */
    @AuditedCall(value = {"msgType", "semantic-models-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/semantic-models/list")
    public @ResponseBody List<SemanticModel> list(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return semanticModelsDAO.listUnsafe(projectKey);
        }
    }

    /**
     * Shares the audit message type with list, but gates on READ_DASHBOARDS instead of READ_CONF
     * and checks it through the request rather than the resolved context.
     */
    @AuditedCall(value = {"msgType", "semantic-models-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/semantic-models/list-heads")
    public @ResponseBody List<SemanticModel.SemanticModelListItem> listHeads(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        List<SemanticModel.SemanticModelListItem> heads = new ArrayList<>();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            List<SemanticModel> list = semanticModelsDAO.listUnsafe(projectKey);
            for (SemanticModel semanticModel : list) {
                SemanticModel.SemanticModelListItem item = new SemanticModel.SemanticModelListItem(semanticModel);
                // Each list item is built from its model and then given edition info derived from
                // the model's tags, one item per model in DAO order.
                taggableObjectsService.setEditionInfoFromTags(semanticModel, item);
                heads.add(item);
            }
        }
        // Runs after the transaction has closed, which is why authCtx is declared outside it;
        // heads is returned as passed, so any enrichment lands on the list items themselves.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }

    @AuditedCall(value = {"msgType", "semantic-model-get", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value = "/api/semantic-models/get", method = RequestMethod.GET)
    public @ResponseBody SemanticModel get(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws IOException, DKUSecurityException, CodedException {
        // Requires READ_CONF on the project; the model is looked up by project key and id
        // together.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return semanticModelsDAO.getMandatory(projectKey, id);
        }
    }

    @AuditedCall(value = {"msgType", "semantic-model-get-metadata", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping("/api/semantic-models/get-full-info")
    public @ResponseBody NavigatorService.SemanticModelFullInfo getFullInfo(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        AuthCtx u;
        NavigatorService.SemanticModelFullInfo info;
        // Access here is checked per object (read or use access on the semantic model) rather than
        // through a project-level privilege.
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // The location is resolved from the id together with the project key, and the same
            // location is used both for the access check and for building the info.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoTaggableObjectReadUseAccess(u, ITaggingService.TaggableType.SEMANTIC_MODEL, loc, projectKey);
            info = navigatorService.getSemanticModelFullInfo(loc, u);
        }
        // Extra info is added outside the transaction, using the user captured inside it.
        navigatorService.addInfo_NT(info, u);
        return info;
    }

    @AuditInline
    @RequestMapping(value = "/api/semantic-models/create", method = RequestMethod.POST)
    public @ResponseBody Id create(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String name) throws Exception {
        try {
            Id newId;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx user = authService.getMandatoryUser(req);
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                // The CRUD service's return value is wrapped in an Id, and the commit message
                // below reuses that id.
                newId = new Id(semanticModelsCRUDService.create(user, projectKey, name));
                t.commit("Created semantic model " + projectKey + "." + name + " (id: " + newId.id + ")");
                // Emitted only after a successful commit; if the commit throws, the catch below
                // emits a failure event instead.
                auditTrailService.generic("semantic-model-create").with("projectKey", projectKey).with("semanticModelId", newId.id).emit();
            }
            return newId;
        } catch (Exception e) {
            // The failure is audited and then rethrown, so the caller still receives the original
            // exception.
            auditTrailService.failure("semantic-model-create", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/api/semantic-models/save", method = RequestMethod.POST)
    public @ResponseBody SemanticModel save(HttpServletRequest req, @RequestParam SemanticModel semanticModel, @RequestParam(required = false) String commitMessage, @RequestParam(required = false) String saveInfo) throws Exception {
        // Parsed before the try block, so a malformed saveInfo fails without a failure audit
        // event.
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        try {
            SemanticModel savedSemanticModel;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                // Permission is checked for the transaction's user against the project key carried
                // in the submitted model, not a separate request parameter.
                permissionsService.checkProjectPrivileges(t.getUser(), semanticModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                savedSemanticModel = semanticModelsCRUDService.save(semanticModel, si.summaryOnly);

                // Summary-only saves commit with a generated message, an extra numeric argument
                // and the IF_NOT_ALL_EXPLICIT git commit policy; otherwise a non-blank
                // commitMessage is used verbatim, falling back to a generated message.
                if (si.summaryOnly) {
                    t.commit("Updated summary for semantic model " + savedSemanticModel.projectKey + "." + savedSemanticModel.name + " (id: " + savedSemanticModel.id + ")",
                            60000L,
                            MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else if (StringUtils.isNotBlank(commitMessage)) {
                    t.commit(commitMessage);
                } else {
                    t.commit("Saved semantic model " + savedSemanticModel.projectKey + "." + savedSemanticModel.name + " (id: " + savedSemanticModel.id + ")");
                }
                auditTrailService.generic("semantic-model-save").with("projectKey", savedSemanticModel.projectKey).with("semanticModelId", savedSemanticModel.id).emit();
            }
            return savedSemanticModel;
        } catch (Exception e) {
            // Uses the submitted model's project key and id because the saved model may not exist
            // when the failure happened.
            auditTrailService.failure("semantic-model-save", e).with("projectKey", semanticModel.projectKey).with("semanticModelId", semanticModel.id).emit();
            throw e;
        }
    }
}
