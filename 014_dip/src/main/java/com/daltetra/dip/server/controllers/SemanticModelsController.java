/*
 * Exposes HTTP endpoints that list, read, create and save semantic models within projects. Each
 * read endpoint opens a read transaction, resolves the mandatory user, checks a project-level
 * privilege or object access, and then queries the DAO or the navigator service. The list
 * endpoints wrap each model in a list item that carries edition info taken from tags. The write
 * endpoints run in a UI write transaction and commit with a message. They emit a success audit
 * event, or emit a failure audit event and rethrow. Some enrichment runs after the transaction
 * closes, using the user captured inside it.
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

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private UIAuthService authService;    
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private SemanticModelsDAO semanticModelsDAO;
    @Autowired
    private SemanticModelsCRUDService semanticModelsCRUDService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired private InterestsService interestsService;

    @Autowired private NavigatorService navigatorService;

    @AuditedCall({"msgType", "semantic-models-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/semantic-models/list")
    @ResponseBody
    public List<SemanticModel> list(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        // Requires READ_CONF on the project and returns the full SemanticModel objects, not list
        // items.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return semanticModelsDAO.listUnsafe(projectKey);
        }
    }

    @AuditedCall({"msgType", "semantic-models-list-all-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/semantic-models/list-all-heads", method = RequestMethod.GET)
    @ResponseBody
    public List<SemanticModel.SemanticModelListItem> list(HttpServletRequest req) throws Exception {

        // Collects items across all projects, and stays empty when the user can read no project.
        List<SemanticModel.SemanticModelListItem> heads = new ArrayList<SemanticModel.SemanticModelListItem>();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            for (String pKey : projectsService.listProjectKeys()) {

                // todo: filter by projectkey as well
                if (projectsService.hasPerm(authCtx, pKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)) {
                    // A project where the user lacks READ_DASHBOARDS is skipped silently rather
                    // than failing the request. For a permitted project, every model becomes a
                    // list item.
                    List<SemanticModel> list = semanticModelsDAO.listUnsafe(pKey);
                    for (SemanticModel semanticModel : list) {
                        SemanticModel.SemanticModelListItem item = new SemanticModel.SemanticModelListItem(semanticModel);
                        // Copies edition info derived from the model's tags onto the item, so the
                        // list can show it without loading each model again.
                        taggableObjectsService.setEditionInfoFromTags(semanticModel, item);
                        heads.add(item);
                    }
                }
            }
        }
        return heads;
    }

    @AuditedCall({"msgType", "semantic-models-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/semantic-models/list-heads")
    @ResponseBody
    public List<SemanticModel.SemanticModelListItem> listHeads(HttpServletRequest req, @RequestParam String projectKey) throws Exception {
        List<SemanticModel.SemanticModelListItem> heads = new ArrayList<>();
        // Declared outside the transaction so the interests enrichment after the block can use the
        // resolved user.
        AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // This check is passed the request itself, unlike the other endpoints, which pass the
            // resolved AuthCtx.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
            List<SemanticModel> list = semanticModelsDAO.listUnsafe(projectKey);
            for (SemanticModel semanticModel : list) {
                SemanticModel.SemanticModelListItem item = new SemanticModel.SemanticModelListItem(semanticModel);
                taggableObjectsService.setEditionInfoFromTags(semanticModel, item);
                heads.add(item);
            }
        }
        // Runs after the read transaction has closed. It enriches the already-built items for the
        // DSS user associated with the caller.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }
    
    @AuditedCall({"msgType", "semantic-model-get", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value = "/api/semantic-models/get", method = RequestMethod.GET)
    @ResponseBody
    public SemanticModel get(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws IOException, DKUSecurityException, CodedException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // READ_CONF is required here, the same privilege as the full list, not the
            // READ_DASHBOARDS used by the head listings.
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return semanticModelsDAO.getMandatory(projectKey, id);   
        }
    }

    @AuditedCall({"msgType", "semantic-model-get-metadata", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping("/api/semantic-models/get-full-info")
    @ResponseBody
    public NavigatorService.SemanticModelFullInfo getFullInfo(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String id) throws Exception {
        // Both are declared outside the transaction because addInfo_NT is called after the
        // transaction closes.
        AuthCtx u;
        NavigatorService.SemanticModelFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            // The project key and id are resolved into a location, and the access check and the
            // full-info lookup both use that same location.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            // Access is checked for the model as a taggable object of type SEMANTIC_MODEL, not
            // through a project privilege check.
            projectsService.failIfNoTaggableObjectReadUseAccess(u, ITaggingService.TaggableType.SEMANTIC_MODEL, loc, projectKey);
            info = navigatorService.getSemanticModelFullInfo(loc, u);
        }
        // Adds further info to the already-loaded result outside any transaction.
        navigatorService.addInfo_NT(info, u);
        return info;
    }
    
    @RequestMapping(value = "/api/semantic-models/create", method = RequestMethod.POST)
    @ResponseBody
    @AuditInline
    public Id create(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String name) throws Exception {
        // The outer try catches failures from the permission check, creation, commit or audit. It
        // emits a failure audit event carrying only the project key, then rethrows the original
        // exception unchanged.
        try {
            Id newId;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx user = authService.getMandatoryUser(req);
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

                // The commit message embeds project, name and new id, for example "Created
                // semantic model P1.sales (id: abc)". The success audit event is emitted only
                // after the commit returns.
                newId = new Id(semanticModelsCRUDService.create(user, projectKey, name));
                t.commit("Created semantic model " + projectKey + "." + name + " (id: " + newId.id + ")");
                auditTrailService.generic("semantic-model-create").with("projectKey", projectKey).with("semanticModelId", newId.id).emit();
            }
            // Returned after the transaction block has closed.
            return newId;
        } catch (Exception e) {
            auditTrailService.failure("semantic-model-create", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @RequestMapping(value = "/api/semantic-models/save", method = RequestMethod.POST)
    @ResponseBody
    @AuditInline
    public SemanticModel save(HttpServletRequest req,
                              @RequestParam SemanticModel semanticModel,
                              @RequestParam(required = false) String commitMessage,
                              @RequestParam(required = false) String saveInfo)
        throws Exception
    {
        // Parsed before the try block, so a failure here is not audited.
        TaggableObjectsService.TaggableObjectSaveInfo si = TaggableObjectsService.TaggableObjectSaveInfo.parse(saveInfo);
        try {
            SemanticModel savedSemanticModel;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                // The privilege is checked against the project key taken from the submitted model,
                // for the user bound to the transaction.
                permissionsService.checkProjectPrivileges(t.getUser(), semanticModel.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                savedSemanticModel = semanticModelsCRUDService.save(semanticModel, si.summaryOnly);
                // When only the summary is saved, the commit passes 60*1000 (60000) and the
                // IF_NOT_ALL_EXPLICIT git commit policy along with a generated message.
                if (si.summaryOnly) {
                    t.commit("Updated summary for semantic model " + savedSemanticModel.projectKey + "." + savedSemanticModel.name + " (id: " + savedSemanticModel.id + ")",
                            60*1000, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
                } else if (StringUtils.isNotBlank(commitMessage)) {
                    // A caller-supplied message is used verbatim. A null, empty or whitespace-only
                    // message falls through to the generated one below.
                    t.commit(commitMessage);
                } else {
                    t.commit("Saved semantic model " + savedSemanticModel.projectKey + "." + savedSemanticModel.name + " (id: " + savedSemanticModel.id + ")");
                }
                auditTrailService.generic("semantic-model-save").with("projectKey", savedSemanticModel.projectKey).with("semanticModelId", savedSemanticModel.id).emit();
            }
            return savedSemanticModel;
        } catch (Exception e) {
            // The failure event uses the project key and id from the submitted model, because no
            // saved model may exist when the failure occurs.
            auditTrailService.failure("semantic-model-save", e).with("projectKey", semanticModel.projectKey).with("semanticModelId", semanticModel.id).emit();
            throw e;
        }
    }
}
