/*
 * Serves the public API endpoints that list, read, upload, rename, move, create folders in and
 * delete the resource files of an agent skill. Each handler opens a read or write transaction,
 * gets the caller's auth context from the request, and resolves the skill through one of two
 * checks: reads need READ_CONF on the path project plus read access to the skill, writes need
 * WRITE_CONF and a skill whose resolved project is the path project. Work is then handed to the
 * skill resource service, and each write commits with a message naming the changed path. Catch-all
 * path variables are stripped of their leading slash before use.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.agents.skills.AgentSkillResourcesService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PublicAPIAgentSkillResourcesController extends PublicAPIControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AgentSkillsDAO agentSkillsDAO;
    @Autowired
    private AgentSkillResourcesService agentSkillResourcesService;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Lists contents for the resolved skill's own project and id, which can differ from the path
     * projectKey when skillId resolves to a skill in another project.
     */
    @AuditedCall({"msgType", "agent-skill-list-resources", "projectKey", "${projectKey}", "skillId", "${skillId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents",
            method = RequestMethod.GET)
    @ResponseBody
    public List<FolderEditorService.FolderContent> list(HttpServletRequest req,
                                                        @PathVariable String projectKey,
                                                        @PathVariable String skillId) throws Exception {
        // The read transaction opens before authentication and the permission checks, so every
        // lookup runs inside it; try-with-resources closes it on return or on exception.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
            return agentSkillResourcesService.list_T(skillLoc.getProjectKey(), skillLoc.getId());
        }
    }

    /**
     * Same access checks as list, but returns the summaries from listForSkillLoad_T rather than
     * folder contents; both endpoints share the audit message type.
     */
    @AuditedCall({"msgType", "agent-skill-list-resources", "projectKey", "${projectKey}", "skillId", "${skillId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/manifest",
            method = RequestMethod.GET)
    @ResponseBody
    public List<AgentSkillResourcesService.AgentSkillResourceSummary> getResourceManifest(HttpServletRequest req,
                                                                                          @PathVariable String projectKey,
                                                                                          @PathVariable String skillId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
            return agentSkillResourcesService.listForSkillLoad_T(skillLoc.getProjectKey(), skillLoc.getId());
        }
    }

    /**
     * The {*resourcePath} pattern captures the rest of the URL including slashes, e.g.
     * /scripts/a.py, which normalization turns into scripts/a.py.
     */
    @AuditedCall({"msgType", "agent-skill-get-resource", "projectKey", "${projectKey}", "skillId", "${skillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/details/{*resourcePath}",
            method = RequestMethod.GET)
    @ResponseBody
    public FolderEditorService.FolderContent getFileDetails(HttpServletRequest req,
                                                            @PathVariable String projectKey,
                                                            @PathVariable String skillId,
                                                            @PathVariable String resourcePath) throws Exception {
        resourcePath = normalizeResourcePath(resourcePath);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
            return agentSkillResourcesService.getResourceDetails_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
        }
    }

    /**
     * Uploads the multipart field named "file" to the given path; the commit message uses the path
     * the service reports back rather than the request path.
     */
    @AuditedCall({"msgType", "agent-skill-save-resource", "projectKey", "${projectKey}", "skillId", "${skillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents/{*resourcePath}",
            method = RequestMethod.PUT)
    @ResponseBody
    public FolderEditorService.FolderContent putFile(HttpServletRequest req,
                                                     @PathVariable String projectKey,
                                                     @PathVariable String skillId,
                                                     @PathVariable String resourcePath,
                                                     @RequestParam("file") MultipartFile filePart) throws Exception {
        resourcePath = normalizeResourcePath(resourcePath);
        // The write transaction takes the request; commit is reached only when the access checks
        // and the service call all succeed.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            FolderEditorService.FolderContent content = agentSkillResourcesService.putResource_T(
                    skillLoc.getProjectKey(),
                    skillLoc.getId(),
                    filePart,
                    resourcePath);
            t.commit("Saved agent skill resource " + content.path);
            return content;
        }
    }

    /**
     * The JSON body is read as RenameParameters before the write transaction begins; oldPath and
     * newName go to the service as given, so unlike path variables a leading slash is not
     * stripped. Returns the resource's new path as reported by the service.
     */
    @AuditedCall({"msgType", "agent-skill-rename-resource", "projectKey", "${projectKey}", "skillId", "${skillId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents-actions/rename",
            method = RequestMethod.POST)
    @ResponseBody
    public String rename(HttpServletRequest req,
                         @PathVariable String projectKey,
                         @PathVariable String skillId) throws Exception {
        RenameParameters renameParameters = getRequestBodyAs(req, RenameParameters.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            FolderEditorService.FolderContent savedResource = agentSkillResourcesService.renameResource_T(
                    skillLoc.getProjectKey(),
                    skillLoc.getId(),
                    renameParameters.oldPath,
                    renameParameters.newName);
            t.commit("Renamed agent skill resource " + renameParameters.oldPath + " to " + savedResource.path);
            return savedResource.path;
        }
    }

    /**
     * Like rename, but takes a full destination path in newPath; returns the path of the resource
     * after the move as reported by the service.
     */
    @AuditedCall({"msgType", "agent-skill-move-resource", "projectKey", "${projectKey}", "skillId", "${skillId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents-actions/move",
            method = RequestMethod.POST)
    @ResponseBody
    public String move(HttpServletRequest req,
                       @PathVariable String projectKey,
                       @PathVariable String skillId) throws Exception {
        MoveParameters moveParameters = getRequestBodyAs(req, MoveParameters.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            FolderEditorService.FolderContent movedResource = agentSkillResourcesService.move_T(
                    skillLoc.getProjectKey(),
                    skillLoc.getId(),
                    moveParameters.oldPath,
                    moveParameters.newPath);
            t.commit("Moved agent skill resource " + moveParameters.oldPath + " to " + movedResource.path);
            return movedResource.path;
        }
    }

    /**
     * Answers 204 with no body; the commit message uses the normalized request path.
     */
    @AuditedCall({"msgType", "agent-skill-create-resource", "projectKey", "${projectKey}", "skillId", "${skillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/folders/{*resourcePath}",
            method = RequestMethod.POST)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void createFolder(HttpServletRequest req,
                             @PathVariable String projectKey,
                             @PathVariable String skillId,
                             @PathVariable String resourcePath) throws Exception {
        resourcePath = normalizeResourcePath(resourcePath);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            agentSkillResourcesService.createResourceFolder_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
            t.commit("Created agent skill resource folder " + resourcePath);
        }
    }

    /**
     * Shares its URL with putFile and delete, told apart by HTTP method; the service writes the
     * file straight into resp, so nothing is returned from here.
     */
    @AuditedCall({"msgType", "agent-skill-get-resource", "projectKey", "${projectKey}", "skillId", "${skillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents/{*resourcePath}",
            method = RequestMethod.GET)
    public void getFile(HttpServletRequest req,
                        HttpServletResponse resp,
                        @PathVariable String projectKey,
                        @PathVariable String skillId,
                        @PathVariable String resourcePath) throws Exception {
        resourcePath = normalizeResourcePath(resourcePath);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
            agentSkillResourcesService.getResource_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath, resp);
        }
    }

    /**
     * Answers 204 with no body once the deletion is committed.
     */
    @AuditedCall({"msgType", "agent-skill-delete-resource", "projectKey", "${projectKey}", "skillId", "${skillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents/{*resourcePath}",
            method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void delete(HttpServletRequest req,
                       @PathVariable String projectKey,
                       @PathVariable String skillId,
                       @PathVariable String resourcePath) throws Exception {
        resourcePath = normalizeResourcePath(resourcePath);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            agentSkillResourcesService.delete_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
            t.commit("Deleted agent skill resource " + resourcePath);
        }
    }

    /**
     * Resolves skillRef against projectKey, then checks READ_CONF and read access to the skill as
     * a taggable object, both made against the path projectKey while the returned location may
     * name another project. The skill is then loaded only for its check, its result unused, so an
     * unknown skill fails here before the service is called.
     */
    private AnyLoc resolveReadableSkillLoc(AuthCtx authCtx, String projectKey, String skillRef) throws Exception {
        AnyLoc skillLoc = AnyLoc.resolveSmart(projectKey, skillRef);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
        projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, skillLoc, projectKey);
        agentSkillsDAO.getMandatoryUnsafe(skillLoc.getProjectKey(), skillLoc.getId());
        return skillLoc;
    }

    private static String normalizeResourcePath(String path) {
        // Strips only one leading slash: "//a" becomes "/a", and a path without one is returned
        // unchanged.
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Requires WRITE_CONF on projectKey and rejects a skill that resolves to another project, so
     * such a skill can be read through this project but not changed; unlike the read path, no
     * tagging-service check is made.
     */
    private AnyLoc resolveWritableSkillLoc(AuthCtx authCtx, String projectKey, String skillRef) throws Exception {
        AnyLoc skillLoc = AnyLoc.resolveSmart(projectKey, skillRef);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
        if (!projectKey.equals(skillLoc.getProjectKey())) {
            throw new DKUSecurityException("The skill " + skillRef + " is a shared skill and can only be modified from the original project.");
        }
        agentSkillsDAO.getMandatoryUnsafe(skillLoc.getProjectKey(), skillLoc.getId());
        return skillLoc;
    }

    /**
     * Body of the rename request; both fields are passed to renameResource_T as read, without path
     * normalization.
     */
    private static class RenameParameters {
        public String oldPath;
        public String newName;
    }

    /**
     * Body of the move request; both fields are passed to move_T as read, without path
     * normalization.
     */
    private static class MoveParameters {
        public String oldPath;
        public String newPath;
    }
}
