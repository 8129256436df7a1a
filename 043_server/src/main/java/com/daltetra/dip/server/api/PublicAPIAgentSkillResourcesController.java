/*
 * Serves the public REST endpoints that list, read, upload, rename, move, create folders in and
 * delete the resource files of an agent skill. Every handler opens a transaction, read-only for
 * GETs and writable for changes, then takes the caller's auth context from the request. It then
 * resolves the skill through one of two private resolvers that check access and existence before
 * anything is handed to AgentSkillResourcesService. Write handlers commit with a message naming
 * the affected path. Catch-all resource paths lose their leading slash before use.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.agents.skills.AgentSkillResourcesService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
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

    /**
     * Used only for the existence check at the end of each resolver; the looked-up object itself
     * is never used here.
     */
    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentSkillResourcesService agentSkillResourcesService;

    /**
     * Supplies the project-level READ_CONF and WRITE_CONF checks applied to the projectKey taken
     * from the URL.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @AuditedCall({
            "msgType", "agent-skill-list-resources",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
    })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents", method = RequestMethod.GET)
    public List<FolderContent> list(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId) throws Exception {
    // The service receives the project key and id from the resolved location, not the raw path
    // values, because a skill reference may resolve into another project.
    try(Transaction t = transactionService.beginRead()) {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
        return agentSkillResourcesService.list_T(skillLoc.getProjectKey(), skillLoc.getId());
    }
    }

    @AuditedCall({
            "msgType", "agent-skill-get-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
            "resourcePath", "${resourcePath}",
    })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/details/{*resourcePath}", method = RequestMethod.GET)
    public FolderContent getFileDetails(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId, @PathVariable String resourcePath) throws Exception {
    // The {*resourcePath} catch-all keeps the leading slash, so "/docs/a.md" becomes "docs/a.md"
    // before the service sees it.
    resourcePath = normalizeResourcePath(resourcePath);
    try(Transaction t = transactionService.beginRead()) {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
        return agentSkillResourcesService.getResourceDetails_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
    }
    }

    @AuditedCall({
            "msgType", "agent-skill-save-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
            "resourcePath", "${resourcePath}",
    })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents/{*resourcePath}", method = RequestMethod.PUT)
    public FolderContent putFile(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId,
                                 @PathVariable String resourcePath,
                                 @RequestParam("file") MultipartFile filePart) throws Exception {
        resourcePath = normalizeResourcePath(resourcePath);
        // The write transaction is opened before the auth and permission checks, so a rejected
        // caller fails inside it and nothing is committed.
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            FolderContent content = agentSkillResourcesService.putResource_T(skillLoc.getProjectKey(), skillLoc.getId(), filePart, resourcePath);
            // The commit message uses the path returned by the service rather than the raw request
            // value.
            t.commit("Saved agent skill resource " + content.path);
            return content;
        }
    }

    @AuditedCall({
            "msgType", "agent-skill-rename-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
    })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents-actions/rename", method = RequestMethod.POST)
    public String rename(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId) throws Exception {
        // The JSON body is parsed before the write transaction opens, so a malformed body fails
        // without ever beginning one. The audit entry has no resource path because both paths
        // travel in the body.
        RenameParameters renameParameters = getRequestBodyAs(req, RenameParameters.class);
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            FolderContent savedResource = agentSkillResourcesService.renameResource_T(skillLoc.getProjectKey(), skillLoc.getId(), renameParameters.oldPath, renameParameters.newName);
            t.commit("Renamed agent skill resource " + renameParameters.oldPath + " to " + savedResource.path);
            // Returns the resulting path as the plain response body so the client learns where the
            // resource now lives.
            return savedResource.path;
        }
    }

    @AuditedCall({
            "msgType", "agent-skill-move-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
    })
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents-actions/move", method = RequestMethod.POST)
    public String move(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId) throws Exception {
        // Unlike rename, which takes only a new name, move takes a full destination path in
        // newPath.
        MoveParameters moveParameters = getRequestBodyAs(req, MoveParameters.class);
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
            FolderContent movedResource = agentSkillResourcesService.move_T(skillLoc.getProjectKey(), skillLoc.getId(), moveParameters.oldPath, moveParameters.newPath);
            t.commit("Moved agent skill resource " + moveParameters.oldPath + " to " + movedResource.path);
            // Returns the path reported by the service after the move.
            return movedResource.path;
        }
    }

    @AuditedCall({
            "msgType", "agent-skill-create-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
            "resourcePath", "${resourcePath}",
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/folders/{*resourcePath}", method = RequestMethod.POST)
    public void createFolder(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId, @PathVariable String resourcePath) throws Exception {
    // Responds with 204 and no body, so the caller gets no details about the created folder.
    resourcePath = normalizeResourcePath(resourcePath);
    try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
        agentSkillResourcesService.createResourceFolder_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
        t.commit("Created agent skill resource folder " + resourcePath);
    }
    }

    @AuditedCall({
            "msgType", "agent-skill-get-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
            "resourcePath", "${resourcePath}",
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents/{*resourcePath}", method = RequestMethod.GET)
    public void getFile(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String projectKey, @PathVariable String skillId, @PathVariable String resourcePath) throws Exception {
    // Has no @ResponseBody because the service writes the file straight to resp. The URL is shared
    // with the PUT and DELETE handlers and only the HTTP method tells them apart.
    resourcePath = normalizeResourcePath(resourcePath);
    try(Transaction t = transactionService.beginRead()) {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, skillId);
        agentSkillResourcesService.getResource_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath, resp);
    }
    }

    @AuditedCall({
            "msgType", "agent-skill-delete-resource",
            "projectKey", "${projectKey}",
            "skillId", "${skillId}",
            "resourcePath", "${resourcePath}",
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/skills/{skillId}/resources/contents/{*resourcePath}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String skillId, @PathVariable String resourcePath) throws Exception {
    // After normalization, "/old/x.txt" is deleted as "old/x.txt"; the 204 status means nothing is
    // echoed back.
    resourcePath = normalizeResourcePath(resourcePath);
    try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        AnyLoc skillLoc = resolveWritableSkillLoc(authCtx, projectKey, skillId);
        agentSkillResourcesService.delete_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
        t.commit("Deleted agent skill resource " + resourcePath);
    }
    }

    /**
     * Checks run in this order: resolve the reference, require READ_CONF on the URL's project,
     * check taggable read or use access, then confirm the skill exists. The taggable check
     * receives both the resolved location and the URL project, which lets a skill resolved into
     * another project be read.
     */
    private AnyLoc resolveReadableSkillLoc(AuthCtx authCtx, String projectKey, String skillRef) throws Exception {
        AnyLoc skillLoc = AnyLoc.resolveSmart(projectKey, skillRef);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, TaggableType.AGENT_SKILL, skillLoc, projectKey);

        // The result is discarded; this call runs only after both access checks have passed.
        agentSkillsDAO.getMandatoryUnsafe(skillLoc.getProjectKey(), skillLoc.getId());
        return skillLoc;
    }

    /**
     * Strips at most one leading slash: "/a/b.txt" gives "a/b.txt", "a.txt" is unchanged, and
     * "//x" gives "/x". Callers always pass the Spring path variable, so null is not handled.
     */
    private static String normalizeResourcePath(String resourcePath) {
        return resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath;
    }

    /**
     * Used by every mutating endpoint. It requires WRITE_CONF on the URL's project before checking
     * which project owns the skill.
     */
    private AnyLoc resolveWritableSkillLoc(AuthCtx authCtx, String projectKey, String skillRef) throws Exception {
        AnyLoc skillLoc = AnyLoc.resolveSmart(projectKey, skillRef);
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

        // A reference that resolves outside the URL's project is rejected. For example, projectKey
        // "P1" with a skill that resolves into "P2" throws, even though the caller holds
        // WRITE_CONF on "P1".
        if (!projectKey.equals(skillLoc.getProjectKey())) {
            throw new DKUSecurityException("The skill " + skillRef + " is a shared skill and can only be modified from the original project.");
        }

        // As in the read path, the result is ignored; it is reached only after the ownership check
        // has passed.
        agentSkillsDAO.getMandatoryUnsafe(skillLoc.getProjectKey(), skillLoc.getId());
        return skillLoc;
    }

    /**
     * Request body for rename, filled by getRequestBodyAs. Absent JSON fields stay null and are
     * passed to the service as they are.
     */
    private static class RenameParameters {
        public String oldPath, newName;
    }

    /**
     * Request body for move. Both fields are full paths within the skill's resources, and they are
     * passed unnormalized, unlike the URL paths.
     */
    private static class MoveParameters {
        public String oldPath, newPath;
    }
}
