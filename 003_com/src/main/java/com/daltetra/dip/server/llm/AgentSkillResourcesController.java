/*
 * Exposes HTTP endpoints to list, read, validate, create, edit, rename, move, upload and delete
 * the resource files of an agent skill, and hands storage to the skill resources service. Read
 * endpoints open a read transaction, require a logged-in user and go through
 * resolveReadableSkillLoc, so they act on the resolved location, which may lie in another project.
 * Write endpoints open a UI write transaction and take the user from it. They then call
 * checkWriteAccess on the given project key and skill id, make the change, and commit with a
 * message naming the resource and the skill. In every endpoint the service call comes after the
 * access check.
 */
package com.daltetra.dip.server.llm;

import com.daltetra.dip.agents.skills.AgentSkillResourcesService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class AgentSkillResourcesController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentSkillResourcesService agentSkillResourcesService;

    /**
     * The caller needs WRITE_CONF on projectKey, and the skill must exist. Permission is checked
     * first, so a caller without it gets the permission failure whether or not the skill exists.
     * Unlike the read path, the skill id is used as given and is not resolved as a smart
     * reference.
     */
    private void checkWriteAccess(AuthCtx authCtx, String projectKey, String agentSkillId) throws Exception {
        projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        checkSkillExists(projectKey, agentSkillId);
    }

    /**
     * Resolves skillRef against contextProjectKey, so a reference naming another project yields
     * that project's key. Read/use access on the skill is checked with the context project before
     * the existence check. Callers must use the returned location's project key and id rather than
     * their own parameters.
     */
    private AnyLoc resolveReadableSkillLoc(AuthCtx authCtx, String contextProjectKey, String skillRef) throws Exception {
        final AnyLoc skillLoc = AnyLoc.resolveSmart(contextProjectKey, skillRef);
        projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, skillLoc, contextProjectKey);
        checkSkillExists(skillLoc.getProjectKey(), skillLoc.getId());
        return skillLoc;
    }

    /**
     * Loads the skill and discards it, relying on the load to fail when no such skill exists.
     */
    private void checkSkillExists(String projectKey, String agentSkillId) throws IOException {
        agentSkillsDAO.getMandatoryUnsafe(projectKey, agentSkillId);
    }

    @AuditedCall({"msgType", "agent-skill-list-resources", "projectKey", "${projectKey}", "skillId", "${agentSkillId}"})
    @RequestMapping("/api/agent-skills/resources/list")
    @ResponseBody
    public List<FolderEditorService.FolderContent> list(HttpServletRequest req,
                                    @RequestParam String projectKey,
                                    @RequestParam String agentSkillId) throws Exception {
        // The user is fetched inside the read transaction, and the listing uses the location
        // returned by resolveReadableSkillLoc.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, agentSkillId);
            return agentSkillResourcesService.list_T(skillLoc.getProjectKey(), skillLoc.getId());
        }
    }

    @AuditedCall({"msgType", "agent-skill-get-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/get-content", method = RequestMethod.GET)
    @ResponseBody
    public FolderEditorService.FolderContent getContent(HttpServletRequest req,
                                    @RequestParam String projectKey,
                                    @RequestParam String agentSkillId,
                                    @RequestParam String resourcePath,
                                    @RequestParam(required = false, defaultValue = "false") boolean sendAnyway) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, agentSkillId);
            // sendAnyway defaults to false when absent and is passed unchanged to the service.
            return agentSkillResourcesService.getContent_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath, sendAnyway);
        }
    }

    @AuditedCall({"msgType", "agent-skill-save-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/set-content", method = RequestMethod.POST)
    @ResponseBody
    public void setContent(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String projectKey,
                           @RequestParam String agentSkillId,
                           @RequestParam String resourcePath,
                           @RequestParam String data) throws Exception {

        // Declared outside the try so that the normalized path returned by the service is written
        // only after the commit has run and the transaction has closed.
        final String normalizedResourcePath;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            normalizedResourcePath = agentSkillResourcesService.setContent_T(projectKey, agentSkillId, resourcePath, data);
            // The commit message uses resourcePath as sent, not the normalized path.
            t.commit("Saved agent skill resource " + resourcePath + " for " + projectKey + "." + agentSkillId);
        }
        writeJSON(resp, normalizedResourcePath);
    }

    @AuditedCall({"msgType", "agent-skill-save-resources", "projectKey", "${projectKey}", "skillId", "${agentSkillId}"})
    @RequestMapping(value = "/api/agent-skills/resources/set-content-multiple", method = RequestMethod.POST)
    @ResponseBody
    public void setContentMultiple(HttpServletRequest req,
                                   @RequestParam String projectKey,
                                   @RequestParam String agentSkillId,
                                   @RequestParam String contentMap) throws Exception {
        // The JSON text is parsed into a map of string keys to string values before the
        // transaction opens, so malformed input fails without starting a write.
        Map<String, String> parsedContentMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>() {});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            checkWriteAccess(t.getUser(), projectKey, agentSkillId);
            agentSkillResourcesService.setContentMultiple_T(projectKey, agentSkillId, parsedContentMap);
            t.commit("Saved Agent Skill files for " + projectKey + "." + agentSkillId);
        }
    }

    @AuditedCall({"msgType", "agent-skill-validate-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}"})
    @RequestMapping(value = "/api/agent-skills/resources/validate", method = RequestMethod.POST)
    @ResponseBody
    public InfoMessage.InfoMessages validate(HttpServletRequest req, 
                                 @RequestParam String projectKey,
                                 @RequestParam String agentSkillId,
                                 @RequestParam String contentMap) throws Exception {
        // Parsed before the read transaction opens, in the same way as setContentMultiple.
        Map<String, String> parsedContentMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>() {});
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, agentSkillId);
            // Validation takes the read path: read transaction, read/use access check, and the
            // resolved skill location. It returns the service's info messages as the response
            // body.
            return agentSkillResourcesService.validateSkillFile_T(skillLoc.getProjectKey(), skillLoc.getId(), parsedContentMap);
        }
    }

    @AuditedCall({"msgType", "agent-skill-create-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/create-content", method = RequestMethod.POST)
    public void createContent(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String projectKey,
                              @RequestParam String agentSkillId,
                              @RequestParam String resourcePath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            agentSkillResourcesService.createContent_T(projectKey, agentSkillId, resourcePath);
            t.commit("Created agent skill resource " + resourcePath + " for " + projectKey + "." + agentSkillId);
        }
    }

    @AuditedCall({"msgType", "agent-skill-create-resource-folder", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/create-folder", method = RequestMethod.POST)
    public void createFolder(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String projectKey,
                             @RequestParam String agentSkillId,
                             @RequestParam String resourcePath) throws Exception {
        // Same flow as createContent, but the service is asked to create a folder at resourcePath.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            agentSkillResourcesService.createResourceFolder_T(projectKey, agentSkillId, resourcePath);
            t.commit("Created agent skill resource folder " + resourcePath + " for " + projectKey + "." + agentSkillId);
        }
    }

    @AuditedCall({"msgType", "agent-skill-get-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/get-bytes", method = RequestMethod.GET)
    public void getResourceBytes(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam String projectKey,
                                                 @RequestParam String agentSkillId,
                                                 @RequestParam String resourcePath) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // This GET writes raw bytes straight to the response, and it looks up the user with
            // the variant that skips the XSRF check.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            AnyLoc skillLoc = resolveReadableSkillLoc(authCtx, projectKey, agentSkillId);
            // The content entry is loaded only to learn its MIME type. That type must pass the
            // image-or-PDF check before the preview bytes are fetched or anything is written.
            FolderEditorService.FolderContent resource = agentSkillResourcesService.getContent_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
            MimeTypesSecurity.failIfNotSafeImageOrPdfType(resource.mimeType);
            byte[] content = agentSkillResourcesService.getPreview_T(skillLoc.getProjectKey(), skillLoc.getId(), resourcePath);
            // The content type is set from the checked MIME type before the preview bytes are
            // written to the output stream.
            resp.setContentType(resource.mimeType);
            resp.getOutputStream().write(content);
        }
    }

    /**
     * Audited under the same message type as saving a resource, with newName added to the audit
     * fields.
     */
    @AuditedCall({"msgType", "agent-skill-save-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}", "newName", "${newName}"})
    @RequestMapping(value = "/api/agent-skills/resources/rename", method = RequestMethod.POST)
    @ResponseBody
    public FolderEditorService.FolderContent rename(HttpServletRequest req,
                                @RequestParam String projectKey,
                                @RequestParam String agentSkillId,
                                @RequestParam String resourcePath,
                                @RequestParam String newName) throws Exception {
        // Kept outside the try so that the renamed entry is returned only after the commit and the
        // transaction close.
        final FolderEditorService.FolderContent renamedContent;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            renamedContent = agentSkillResourcesService.renameResource_T(projectKey, agentSkillId, resourcePath, newName);
            t.commit("Renamed agent skill resource " + resourcePath + " to " + newName + " for " + projectKey + "." + agentSkillId);
        }
        return renamedContent;
    }

    @AuditedCall({"msgType", "agent-skill-move-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/move", method = RequestMethod.POST)
    @ResponseBody
    public FolderEditorService.FolderContent move(HttpServletRequest req,
                              @RequestParam String projectKey,
                              @RequestParam String agentSkillId,
                              @RequestParam String resourcePath,
                              @RequestParam String destinationPath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            checkWriteAccess(t.getUser(), projectKey, agentSkillId);
            FolderEditorService.FolderContent content = agentSkillResourcesService.move_T(projectKey, agentSkillId, resourcePath, destinationPath);
            t.commit("Moved agent skill resource " + resourcePath + " for " + projectKey + "." + agentSkillId);
            // Returning inside the try still runs the commit first, and the transaction closes
            // after this value is computed.
            return content;
        }
    }

    @AuditedCall({"msgType", "agent-skill-create-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}"})
    @RequestMapping(value = "/api/agent-skills/resources/upload", method = RequestMethod.POST)
    @ResponseBody
    public FolderEditorService.FolderContent upload(HttpServletRequest req,
                                @RequestParam String projectKey,
                                @RequestParam String agentSkillId,
                                @RequestParam(name = "file") MultipartFile filePart,
                                @RequestParam(value = "resourcePath", required = false) String resourcePath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            // resourcePath is optional and passed on as is, possibly null. The commit message
            // therefore uses the path of the entry the service returns.
            FolderEditorService.FolderContent content = agentSkillResourcesService.upload_T(projectKey, agentSkillId, filePart, resourcePath);
            t.commit("Uploaded agent skill resource " + content.path + " for " + projectKey + "." + agentSkillId);
            return content;
        }
    }

    /**
     * This endpoint has no audit annotation, unlike the others in this controller.
     */
    @RequestMapping(value = "/api/agent-skills/resources/check-upload", method = RequestMethod.POST)
    @ResponseBody
    public FolderEditorService.UploadFeasabilities checkUpload(HttpServletRequest req,
                                           @RequestParam String projectKey,
                                           @RequestParam String agentSkillId,
                                           @RequestParam(required = false) String resourcePath,
                                           @RequestParam String filePaths) throws Exception {
        // filePaths arrives as a JSON list of strings and is parsed before the transaction opens.
        List<String> parsedFilePaths = JSON.parse(filePaths, new TypeToken<List<String>>(){});
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Only a read transaction is opened, yet the write check applies here. It is made on
            // the raw projectKey and agentSkillId, as in upload.
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            return agentSkillResourcesService.checkUpload_T(projectKey, agentSkillId, resourcePath, parsedFilePaths);
        }
    }

    @AuditedCall({"msgType", "agent-skill-delete-resource", "projectKey", "${projectKey}", "skillId", "${agentSkillId}", "resourcePath", "${resourcePath}"})
    @RequestMapping(value = "/api/agent-skills/resources/delete", method = RequestMethod.POST)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @RequestParam String projectKey,
                       @RequestParam String agentSkillId,
                       @RequestParam String resourcePath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            checkWriteAccess(authCtx, projectKey, agentSkillId);
            // The deletion happens only after the write check passes, and the commit that follows
            // records it with the resource path and skill.
            agentSkillResourcesService.delete_T(projectKey, agentSkillId, resourcePath);
            t.commit("Deleted agent skill resource " + resourcePath + " for " + projectKey + "." + agentSkillId);
        }
    }
}
