/*
 * Serves public REST endpoints under /publicapi/projects/{projectKey}/agents/skills to list,
 * create, read, read the content of, save and delete agent skills. Each handler opens a read or
 * write transaction first, resolves the caller, checks a project-level privilege on the URL
 * project (READ_CONF for reads, WRITE_CONF for writes) and only then calls the DAO or CRUD
 * service. Skill ids go through AnyLoc.resolveSmart and may point at a skill owned by another
 * project. Reads accept such a skill after a shared-access check, while save and delete reject it.
 * Create and save emit their own success and failure audit events; the other handlers are declared
 * with @AuditedCall.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillContent;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.agents.skills.AgentSkillsCRUDService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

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

@Controller
public class PublicAPIAgentSkillsController extends PublicAPIControllerBase {

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentSkillsCRUDService agentSkillsCRUDService;

    @Autowired
    private AgentSkillContentService agentSkillContentService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AccessibleObjectsService accessibleObjectsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @AuditedCall({
        "msgType", "agent-skills-list", 
        "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agents/skills", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentSkill.AgentSkillListItem> listAgentSkills(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestParam(required = false, defaultValue = "false") boolean foreign
    ) throws DKUSecurityException, IOException {
        // The try-with-resources block closes the read transaction on every exit, including when
        // the permission check below throws.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // READ_CONF on the URL project is required in both modes, even when the listed skills
            // live in other projects.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<AgentSkill> skills = new ArrayList<>();
            // The two modes are exclusive: the default returns only skills stored in projectKey,
            // and foreign=true returns only skills from other projects, so one response never
            // mixes them.
            if (!foreign) {
                skills.addAll(agentSkillsDAO.list(projectKey));
            } else {
                // Skills shared into this project from other projects
                List<AccessibleObjectsService.AccessibleObject> objects = accessibleObjectsService.listAccessibleObjectsUnsafe(
                    authCtx,
                    projectKey,
                    ITaggingService.TaggableType.AGENT_SKILL,
                    SerializedProject.ReaderAuthorization.Mode.READ);
                for (AccessibleObjectsService.AccessibleObject object : objects) {
                    // Each skill is loaded from its owning project, object.projectKey, not from
                    // the URL project. Because getMandatoryUnsafe fails for a missing skill, one
                    // unresolvable accessible object aborts the whole listing.
                    skills.add(agentSkillsDAO.getMandatoryUnsafe(object.projectKey, object.id));
                }
            }
            // Full skills are converted to list items, so the response carries the list form
            // rather than the complete skill bodies.
            List<AgentSkill.AgentSkillListItem> items = new ArrayList<>();
            for (AgentSkill skill : skills) {
                items.add(new AgentSkill.AgentSkillListItem(skill));
            }
            return items;
        }
    }

    @AuditInline
    @RequestMapping(value="/publicapi/projects/{projectKey}/agents/skills", method = RequestMethod.POST)
    @ResponseBody
    public Id createAgentSkill(
        HttpServletRequest req,
        @PathVariable String projectKey,
        @RequestParam(required = false) String id,
        @RequestParam String name
    ) throws Exception {
        // The catch below also covers failures in opening the transaction, resolving the caller
        // and checking WRITE_CONF, so each of those produces a failure audit event.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // id is optional and may be passed as null. The id actually used is read back from the
            // returned skill rather than taken from the request.
            AgentSkill agentSkill = agentSkillsCRUDService.create(authCtx, projectKey, id, name);
            Id newId = new Id(agentSkill.id);
            // Committing before emitting the success event means the event is only sent once the
            // commit has returned. A commit that throws lands in the catch and produces a failure
            // event instead.
            t.commit("Created agent skill " + newId.id);
            auditTrailService.generic("agent-skill-create")
                .with("projectKey", projectKey)
                .with("skillId", newId.id)
                .emit();
            return newId;
        } catch (Exception e) {
            // The failure event records the requested name instead of a skill id, because no id
            // may exist when creation fails.
            auditTrailService.failure("agent-skill-create", e)
                .with("projectKey", projectKey)
                .with("name", name)
                .emit();
            // The original exception is rethrown after auditing, so the HTTP error the client sees
            // is unchanged.
            throw e;
        }
    }

    @AuditedCall({
        "msgType", "agent-skill-get",
        "projectKey","${projectKey}",
        "skillId","${skillId}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agents/skills/{skillId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentSkill getAgentSkill(
        HttpServletRequest req,
        @PathVariable String projectKey,
        @PathVariable String skillId
    ) throws DKUSecurityException, IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // loc may name a project other than projectKey when skillId refers to a skill shared
            // from elsewhere. The later calls use loc's project and id rather than the raw path
            // values.
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, skillId);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The project privilege only covers the URL project. This second check confirms the
            // caller may read or use the skill at loc, which matters when loc lies in another
            // project.
            projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, loc, projectKey);
            // The skill is read from loc's project, so a shared skill is returned from its owning
            // project.
            return agentSkillsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
        }
    }

    @AuditedCall({
        "msgType", "agent-skill-get-content",
        "projectKey","${projectKey}",
        "skillId","${skillId}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agents/skills/{skillId}/content", method = RequestMethod.GET)
    @ResponseBody
    public AgentSkillContent getAgentSkillContent(
        HttpServletRequest req,
        @PathVariable String projectKey,
        @PathVariable String skillId
    ) throws DKUSecurityException, IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, skillId);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, loc, projectKey);
            // Fails if the skill does not exist
            agentSkillsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            // Content is kept apart from the skill definition and is read by location once the
            // existence check above has passed.
            return agentSkillContentService.read(loc.getProjectKey(), loc.getId());
        }
    }

    @AuditInline
    @RequestMapping(value="/publicapi/projects/{projectKey}/agents/skills/{skillId}", method = RequestMethod.PUT)
    public void saveAgentSkill(
        HttpServletRequest req,
        @PathVariable String projectKey,
        @PathVariable String skillId,
        @RequestBody AgentSkill agentSkill
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, skillId);
            // This handler takes the user from the write transaction via t.getUser(), rather than
            // resolving it from the request as the other handlers do.
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // If skillId resolves to a skill owned by a project other than projectKey, the save is
            // refused with a security exception before the body is examined.
            if (!projectKey.equals(loc.getProjectKey())) {
                throw new DKUSecurityException("The skill " + skillId +" is a shared skill and can only be modified from the original project.");
            }
            // Null projectKey or id in the body is accepted and filled from the URL below. A
            // non-null mismatch is rejected: for example, URL id a with body id b throws
            // IllegalArgumentException.
            if (agentSkill.projectKey != null && !Objects.equals(loc.getProjectKey(), agentSkill.projectKey)) {
                throw new IllegalArgumentException("Project key in URL and in body must be the same");
            }
            if (agentSkill.id != null && !Objects.equals(loc.getId(), agentSkill.id)) {
                throw new IllegalArgumentException("Skill id in URL and in body must be the same");
            }
            // Overwriting both fields pins the save to the location named in the URL, whatever the
            // body carried.
            agentSkill.projectKey = loc.getProjectKey();
            agentSkill.id = loc.getId();
            agentSkillsCRUDService.save(agentSkill);
            t.commit("Saved agent skill %s in project %s".formatted(skillId, projectKey));
            auditTrailService.generic("agent-skill-save")
                .with("projectKey", projectKey)
                .with("skillId", loc.getId())
                .emit();
        } catch (Exception e) {
            // The failure event uses the raw skillId, because the failure may have happened before
            // loc was resolved.
            auditTrailService.failure("agent-skill-save", e)
                .with("projectKey", projectKey)
                .with("skillId", skillId)
                .emit();
            throw e;
        }
    }

    @AuditedCall({
        "msgType", "agent-skill-delete",
        "projectKey","${projectKey}",
        "skillId","${skillId}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agents/skills/{skillId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteAgentSkill(
        HttpServletRequest req,
        @PathVariable String projectKey,
        @PathVariable String skillId
    ) throws Exception {
        // There is no catch here, so failures propagate unchanged and auditing is left to the
        // @AuditedCall declaration on this method.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, skillId);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Deletion of a shared skill is refused in the same way as saving: only the owning
            // project may delete it.
            if (!projectKey.equals(loc.getProjectKey())) {
                throw new DKUSecurityException("The skill " + skillId +" is a shared skill and can only be deleted from the original project.");
            }
            // Fails if the skill does not exist
            agentSkillsDAO.getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
            // The delete receives the caller's auth context and loc's project and id. Those equal
            // projectKey and the resolved id, given the ownership check above.
            agentSkillsCRUDService.delete(authCtx, loc.getProjectKey(), loc.getId());
            t.commit("Deleted agent skill %s in project %s".formatted(skillId, projectKey));
        }
    }
}
