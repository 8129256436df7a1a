/*
 * Serves the HTTP endpoints that list, read, trace usage of, create, import and save agent skills
 * in a project. Each handler opens a read or write transaction, resolves the calling user, checks
 * a project privilege or per-object access, and then hands off to the skills DAO or to a CRUD,
 * import or navigator service. Extra work that needs no transaction (interest enrichment, extra
 * navigator info, usage matching) runs after the transaction has closed. Write handlers commit
 * with a readable message and emit an audit event; any exception emits a failure audit event and
 * is rethrown.
 */
package com.daltetra.dip.server.llm;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillArchiveImportService;
import com.daltetra.dip.agents.skills.AgentSkillCodes;
import com.daltetra.dip.agents.skills.AgentSkillUsage;
import com.daltetra.dip.agents.skills.AgentSkillsCRUDService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.Id;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AgentSkillsController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    /**
     * Reads skills by project key and id; the list and get calls are made only after a permission
     * or access check in the same handler.
     */
    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentSkillsCRUDService agentSkillsCRUDService;

    @Autowired
    private AgentSkillArchiveImportService agentSkillArchiveImportService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private InterestsService interestsService;

    @Autowired
    private NavigatorService navigatorService;

    /**
     * Needs READ_CONF and returns full skill objects: the project's own skills plus skills from
     * other projects that the user can read.
     */
    @AuditedCall({"msgType", "agent-skills-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/agent-skills/list"})
    @ResponseBody
    public List<AgentSkill> list(
            HttpServletRequest req,
            @RequestParam String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, READ_CONF);
            // The returned list follows the order of the accessible-objects listing, with one DAO
            // load per entry.
            return listAgentSkillsWithForeign(authCtx, projectKey);
        }
    }

    /**
     * Returns lightweight list items; by default only the project's own skills, or also readable
     * skills from other projects when withForeign is true.
     */
    @AuditedCall({"msgType", "agent-skills-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/agent-skills/list-heads"})
    @ResponseBody
    public List<AgentSkill.AgentSkillListItem> listHeads(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam(required = false, defaultValue = "false") boolean withForeign
    ) throws Exception {
        // Declared outside the transaction block so the user is still available for interest
        // enrichment after the transaction closes.
        AuthCtx authCtx;
        List<AgentSkill.AgentSkillListItem> heads;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Checks READ_DASHBOARDS using the request itself rather than the resolved auth
            // context, and needs a lower privilege than list, which requires READ_CONF.
            projectsService.checkPerm(req, projectKey, READ_DASHBOARDS);
            heads = listAgentSkillListItems(authCtx, projectKey, withForeign);
        }
        // Enrichment edits the same item objects in place after the read transaction has ended, so
        // the returned list carries the enriched fields.
        interestsService.enrichListItems(authCtx.getAssociatedDSSUser(), projectKey, heads);
        return heads;
    }

    /**
     * Same as list-heads with foreign skills always included, and without interest enrichment.
     */
    @AuditedCall({"msgType", "agent-skills-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = {"/api/agent-skills/list-available"})
    @ResponseBody
    public List<AgentSkill.AgentSkillListItem> listAvailable(
            HttpServletRequest req,
            @RequestParam String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, READ_DASHBOARDS);
            return listAgentSkillListItems(authCtx, projectKey, true);
        }
    }

    /**
     * Access is checked on the single skill object through the taggable-object rules rather than
     * through a project privilege.
     */
    @AuditedCall({"msgType", "agent-skill-get", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value = {"/api/agent-skills/get"}, method = RequestMethod.GET)
    @ResponseBody
    public AgentSkill getAgentSkill(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String id
    ) throws IOException, DKUSecurityException, CodedException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The DAO lookup below uses the project key and id carried by loc, not the raw request
            // values, so the object checked for access is the same object that is loaded.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, loc, projectKey);
            return agentSkillsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
        }
    }

    /**
     * Wraps each skill in a list item and copies edition info from its tags; output order matches
     * the source list, and an empty source gives an empty result.
     */
    private List<AgentSkill.AgentSkillListItem> listAgentSkillListItems(AuthCtx authCtx, String projectKey, boolean withForeign) throws IOException, DKUSecurityException {
        List<AgentSkill> list;
        if (withForeign) {
            list = listAgentSkillsWithForeign(authCtx, projectKey);
        } else {
            // Only the skills stored in projectKey itself; no cross-project lookup is done on this
            // branch.
            list = agentSkillsDAO.listUnsafe(projectKey);
        }
        List<AgentSkill.AgentSkillListItem> heads = new ArrayList<>();
        for (AgentSkill agentSkill : list) {
            AgentSkill.AgentSkillListItem item = new AgentSkill.AgentSkillListItem(agentSkill);
            taggableObjectsService.setEditionInfoFromTags(agentSkill, item);
            heads.add(item);
        }
        return heads;
    }

    /**
     * Asks the accessible-objects service for every agent skill the user may read from projectKey,
     * then loads each one by its own project key and id, so entries may come from several
     * projects.
     */
    private List<AgentSkill> listAgentSkillsWithForeign(AuthCtx authCtx,
                                                        String projectKey) throws IOException, DKUSecurityException {
        List<AccessibleObjectsService.AccessibleObject> objects = accessibleObjectsService.listAccessibleObjectsUnsafe(
                authCtx,
                projectKey,
                ITaggingService.TaggableType.AGENT_SKILL,
                SerializedProject.ReaderAuthorization.Mode.READ
        );
        List<AgentSkill> skills = new ArrayList<>();
        for (AccessibleObjectsService.AccessibleObject object : objects) {
            skills.add(agentSkillsDAO.getMandatoryUnsafe(object.projectKey, object.id));
        }
        return skills;
    }

    /**
     * Builds navigator info in the read transaction, then adds the rest outside it through the _NT
     * call.
     */
    @AuditedCall({"msgType", "agent-skill-get-full-info", "projectKey", "${projectKey}", "id", "${id}"})
    @RequestMapping(value = {"/api/agent-skills/get-full-info"})
    @ResponseBody
    public NavigatorService.AgentSkillFullInfo getFullInfo(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String id
    ) throws Exception {
        AuthCtx u;
        NavigatorService.AgentSkillFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, id);
            // The access check runs before any info is built, so a user without read/use access
            // gets an error and no partial data.
            projectsService.failIfNoTaggableObjectReadUseAccess(u, ITaggingService.TaggableType.AGENT_SKILL, loc, projectKey);
            info = navigatorService.getAgentSkillFullInfo(loc, u);
        }
        navigatorService.addInfo_NT(info, u);
        return info;
    }

    /**
     * Finds the visual agents in projectKey whose active version references the given skill;
     * agents in other projects are not scanned.
     */
    @AuditedCall({"msgType", "agent-skill-get-usage", "projectKey", "${projectKey}", "agentSkillId", "${id}"})
    @RequestMapping(value = {"/api/agent-skills/get-usage"})
    @ResponseBody
    public AgentSkillUsage getUsage(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String id
    ) throws Exception {
        AgentSkillUsage usage = new AgentSkillUsage();
        List<com.daltetra.dip.dao.SavedModel> visualAgents;
        // Resolved before the transaction because skillLoc is used both for the access check and
        // for the smart-name matching after the transaction.
        AnyLoc skillLoc = AnyLoc.resolveSmart(projectKey, id);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Needs both READ_CONF on the project and read/use access on the skill itself.
            projectsService.checkPerm(authCtx, projectKey, READ_CONF);
            projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, skillLoc, projectKey);
            // Only the list of models is read inside the transaction; the reference matching below
            // works on these in-memory objects.
            visualAgents = savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter(sm1 -> sm1.savedModelType.isVisualAgent())
                    .toList();
        }
        // After this point, we don't have a transaction anymore.

        String skillSmartId = skillLoc.getSmartName(projectKey);
        // Each agent is added at most once: a tools-using match continues to the next model, and a
        // structured match breaks out of the block loop. For example, a structured agent with two
        // core-loop blocks both naming the skill appears once.
        usage.agents = new ArrayList<>();
        for (com.daltetra.dip.dao.SavedModel sm : visualAgents) {
            com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion activeVersion = sm.getActiveSaveModelInlineVersion();
            // Models with no active version are skipped, so references held only in inactive
            // versions are not reported.
            if (activeVersion == null) {
                continue;
            }
            // Tools-using agents reference skills through a list on their settings; the comparison
            // is an exact string match against the skill's smart name relative to projectKey.
            if (sm.savedModelType == com.daltetra.dip.dao.SavedModel.SavedModelType.TOOLS_USING_AGENT
                    && activeVersion.toolsUsingAgentSettings != null
                    && activeVersion.toolsUsingAgentSettings.skillRefs != null
                    && activeVersion.toolsUsingAgentSettings.skillRefs.stream().anyMatch(skillSmartId::equals)) {
                usage.agents.add(sm);
                continue;
            }
            // Structured agents reference skills per block, and only core-loop blocks are
            // inspected; saved model types other than these two are never added.
            if (sm.savedModelType == com.daltetra.dip.dao.SavedModel.SavedModelType.STRUCTURED_AGENT
                    && activeVersion.structuredAgentSettings != null
                    && activeVersion.structuredAgentSettings.blocks != null) {
                for (com.daltetra.dip.dao.SavedModel.BlocksGraphBlock block : activeVersion.structuredAgentSettings.blocks) {
                    if (block instanceof com.daltetra.dip.dao.SavedModel.CoreLoopBlock coreLoopBlock
                            && coreLoopBlock.skillRefs != null
                            && coreLoopBlock.skillRefs.stream().anyMatch(skillSmartId::equals)) {
                        usage.agents.add(sm);
                        break;
                    }
                }
            }
        }
        return usage;
    }

    /**
     * Creates an empty skill; id is optional and is passed as given, possibly null, to the CRUD
     * service, and the id actually used is read back from the created skill.
     */
    @AuditInline
    @RequestMapping(value = {"/api/agent-skills/create"}, method = RequestMethod.POST)
    @ResponseBody
    public Id create(HttpServletRequest req,
                     @RequestParam String projectKey,
                     @RequestParam(required = false) String id,
                     @RequestParam String name
    ) throws Exception {
        try {
            Id newId;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx user = authService.getMandatoryUser(req);
                // Failures here and in creation land in the outer catch, so a refused permission
                // also produces a failure audit event.
                projectsService.checkPerm(user, projectKey, WRITE_CONF);

                AgentSkill agentSkill = agentSkillsCRUDService.create(user, projectKey, id, name);
                newId = new Id(agentSkill.id);

                // The message uses the name and id from the created skill, not the request values.
                t.commit("Created agent skill " + projectKey + "." + agentSkill.name + " (id: " + newId.id + ")");
                auditTrailService.generic("agent-skill-create").with("projectKey", projectKey).with("agentSkillId", newId.id).emit();
            }
            return newId;
        } catch (Exception e) {
            auditTrailService.failure("agent-skill-create", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Imports a zip upload of skills. The privilege is checked twice: once in a short read
     * transaction before the upload is touched, and again inside the write transaction that
     * performs the import.
     */
    @AuditInline
    @RequestMapping(value = {"/api/agent-skills/import-archive"}, method = RequestMethod.POST)
    @ResponseBody
    public AgentSkillArchiveImportService.ImportResult importArchive(HttpServletRequest req,
                                                                     @RequestParam String projectKey,
                                                                     @RequestParam("file") MultipartFile filePart
    ) throws Exception {
        try {
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getMandatoryUser(req);
                projectsService.checkPerm(user, projectKey, WRITE_CONF);
            }

            // A missing or zero-length upload is reported as an invalid archive before any size
            // check or temporary file is created.
            if (filePart == null || filePart.isEmpty()) {
                throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_ARCHIVE, "No agent skill archive was provided");
            }
            // Validates the size reported by the multipart part, before anything is copied to
            // disk.
            agentSkillArchiveImportService.validateArchiveSize(filePart.getSize());

            // The temporary folder is removed when this block exits, after the write transaction
            // has closed and whether the import succeeds or throws.
            try (AutoDelete workDirectory = DSSTempUtils.getTempFolder("agent-skill-import")) {
                File archiveFile = new File(workDirectory, "skills.zip");
                FileUtils.copyInputStreamToFile(filePart.getInputStream(), archiveFile);
                // Archive preparation runs outside any write transaction, so the write transaction
                // below covers only the import itself.
                AgentSkillArchiveImportService.PreparedArchive archive = agentSkillArchiveImportService.prepare(archiveFile, workDirectory);

                try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                    // Rechecked with the transaction's own user so the write is authorized within
                    // the same transaction that commits it.
                    projectsService.checkPerm(t.getUser(), projectKey, WRITE_CONF);

                    AgentSkillArchiveImportService.ImportResult result = agentSkillArchiveImportService.import_T(t.getUser(), projectKey, archive);
                    // When no skill was imported, the transaction closes without a commit.
                    if (!result.importedSkillIds.isEmpty()) {
                        t.commit("Imported " + result.importedSkillIds.size() + " agent skill(s) into project " + projectKey);
                    }
                    // The audit event is emitted even when nothing was imported; failedSkillCount
                    // records the number of messages in the result.
                    auditTrailService.generic("agent-skill-import-archive")
                            .with("projectKey", projectKey)
                            .with("agentSkillIds", String.join(",", result.importedSkillIds))
                            .with("failedSkillCount", Integer.valueOf(result.messages.messages.size()))
                            .emit();
                    return result;
                }
            }
        } catch (Exception e) {
            auditTrailService.failure("agent-skill-import-archive", e).with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Saves a skill sent as a request parameter; the privilege check uses the project key carried
     * by the submitted skill, not a separate request parameter.
     */
    @AuditInline
    @RequestMapping(value = {"/api/agent-skills/save"}, method = RequestMethod.POST)
    @ResponseBody
    public AgentSkill save(HttpServletRequest req, @RequestParam AgentSkill agentSkill) throws Exception {
        try {
            AgentSkill savedAgentSkill;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                permissionsService.checkProjectPrivileges(t.getUser(), agentSkill.projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{WRITE_CONF});
                // The commit message and audit event use the values returned by the CRUD service,
                // which may differ from the submitted object.
                savedAgentSkill = agentSkillsCRUDService.save(agentSkill);
                t.commit("Saved agent skill " + savedAgentSkill.projectKey + "." + savedAgentSkill.name + " (id: " + savedAgentSkill.id + ")");
                auditTrailService.generic("agent-skill-save").with("projectKey", savedAgentSkill.projectKey).with("agentSkillId", savedAgentSkill.id).emit();
            }
            return savedAgentSkill;
        } catch (Exception e) {
            // The failure event uses the submitted object's project key and id, because no saved
            // version exists when saving fails.
            auditTrailService.failure("agent-skill-save", e).with("projectKey", agentSkill.projectKey).with("agentSkillId", agentSkill.id).emit();
            throw e;
        }
    }
}
