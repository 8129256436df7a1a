/*
 * Public API endpoints that list, read, write, create folders in, rename, move and delete the
 * files of a project's library code zone, and that start a git pull of a library reference. Every
 * file handler resolves the zone root with GlobalCodeZone.LIB.getPath(projectKey) and passes it to
 * FolderEditorService, together with a relative path from extractPathFromRequest or from the JSON
 * body. Read handlers authenticate inside a read transaction and check READ_CONF and safe code.
 * Write handlers open an API write transaction, check WRITE_CONF and safe code on its user, then
 * commit with a message naming the path.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.admin.AdminEditionController.GlobalCodeZone;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.amazonaws.util.IOUtils;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;

import java.nio.charset.StandardCharsets;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIProjectLibrariesController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectLibrariesEditionService projectLibrariesEditionService;

    @Autowired
    private FolderEditorService folderEditorService;

    @Autowired
    private GitReferencesService gitRefService;

    /**
     * JSON body of the rename action, bound by getRequestBodyAs; oldPath is relative to the
     * library root, while newName must be a single name without '/'.
     */
    private static class RenameParameters {
        public String oldPath;
        public String newName;
    }
    /**
     * JSON body of the move action; both oldPath and newPath are paths relative to the library
     * root, so unlike newName they may contain '/'.
     */
    private static class MoveParameters {
        public String oldPath;
        public String newPath;
    }

    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/libraries/contents", method = RequestMethod.GET)
    public @ResponseBody List<FolderContent> listProjectLibrariesContents(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        List<FolderContent> ret;
        // Declared outside the try block so that the authenticated context is still usable after
        // the read transaction has closed.
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            // Both checks complete before any folder content is read, so an unauthorized caller
            // never reaches getFolderContent.
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            ret = folderEditorService.getFolderContent(GlobalCodeZone.LIB.getPath(projectKey), t);
        }
        // Runs after the try-with-resources block, so the read transaction t is already closed
        // when the listing is handed to this service with the same authCtx.
        return projectLibrariesEditionService.autocompleteProjectLibrariesContent_NT(authCtx, projectKey, ret);
    }

    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.GET)
    public @ResponseBody FolderContent getFileContent(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The item path is taken from the request before any transaction is opened; it is relative
        // to the library root resolved below.
        String itemPath = extractPathFromRequest(req);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Same checks as the listing endpoint, in the opposite order; both run before the
            // content is fetched.
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return folderEditorService.getFolderContent(GlobalCodeZone.LIB.getPath(projectKey), itemPath, true, t);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.POST)
    public void writeFileContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey)
            throws Exception {
        String itemPath = extractPathFromRequest(req);
        // A POST to the bare contents URL yields no item path and is rejected here, before the
        // body is read or a write transaction is opened.
        if (Strings.isNullOrEmpty(itemPath)) {
            throw new IllegalArgumentException("No file path retrieved from request");
        }
        // The whole body is read into memory and decoded as UTF-8; the String constructor replaces
        // malformed byte sequences with U+FFFD instead of failing.
        byte[] dataBytes = IOUtils.toByteArray(req.getInputStream());
        String data = new String(dataBytes, StandardCharsets.UTF_8);
        // The write transaction is opened only after the body has been read, and the acting user
        // comes from t.getUser() rather than from a separate authentication call.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.setOrAddFolderContent(GlobalCodeZone.LIB.getPath(projectKey), itemPath, data, t);
            // The commit message embeds the relative path, for example "Edit project libraries
            // file: utils/helpers.py" for that item path.
            t.commit("Edit project libraries file: " + itemPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/folders/**", method = RequestMethod.POST)
    public void createFolder(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        String folderPath = extractPathFromRequest(req);
        // An empty folder path would address the library root itself, so it is rejected before the
        // write transaction starts.
        if (Strings.isNullOrEmpty(folderPath)) {
            throw new IllegalArgumentException("No folder path retrieved from request");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.addFolderContent(GlobalCodeZone.LIB.getPath(projectKey), folderPath, true, t);
            t.commit("Add new folder : " + folderPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-rename", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents-actions/rename", method = RequestMethod.POST)
    public void renameFolderContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed before any check, so a missing oldPath or newName is reported as
        // IllegalArgumentException by the checks that follow.
        RenameParameters renameParameters = getRequestBodyAs(req, RenameParameters.class);
        if (Strings.isNullOrEmpty(renameParameters.oldPath)) {
            throw new IllegalArgumentException("Old path should not be empty");
        }
        if (Strings.isNullOrEmpty(renameParameters.newName)) {
            throw new IllegalArgumentException("New name should not be empty");
        }
        // newName is a single path segment; for example "sub/x.py" is rejected here, and
        // relocating an item to another folder goes through the move action instead.
        if (renameParameters.newName.contains("/")) {
            throw new IllegalArgumentException("Invalid character '/' in " + renameParameters.newName);
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");            
            folderEditorService.renameFolderContent(GlobalCodeZone.LIB.getPath(projectKey), renameParameters.oldPath, renameParameters.newName, t);
            t.commit("Rename " + renameParameters.oldPath + " to " + renameParameters.newName);
        }
    }

    @AuditedCall({"msgType", "project-libraries-move", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents-actions/move", method = RequestMethod.POST)
    public void moveFolderContent(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Unlike rename, no '/' check applies, because newPath is a full relative path and may
        // name a different folder.
        MoveParameters moveParameters = getRequestBodyAs(req, MoveParameters.class);
        if (Strings.isNullOrEmpty(moveParameters.oldPath)) {
            throw new IllegalArgumentException("Old path should not be empty");
        }
        if (Strings.isNullOrEmpty(moveParameters.newPath)) {
            throw new IllegalArgumentException("New path should not be empty");
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.moveFolderContent(GlobalCodeZone.LIB.getPath(projectKey), moveParameters.oldPath, moveParameters.newPath, t);
            // The commit message records both paths, for example "Move a/x.py to b/x.py".
            t.commit("Move " + moveParameters.oldPath + " to " + moveParameters.newPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.DELETE)
    public void deletePath(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The item to delete is addressed by the trailing URL path, the same way as the read and
        // write endpoints on the contents route.
        String itemPath = extractPathFromRequest(req);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.removeFolderContent(GlobalCodeZone.LIB.getPath(projectKey), itemPath, t);
            t.commit("Delete project libraries path: " + itemPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/git-references/actions/pull/**", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<InfoMessages> pullGitReference(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        String gitRefPath = extractPathFromRequest(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Pulling a git reference requires the ADMIN project privilege, unlike the file
            // endpoints, which require READ_CONF or WRITE_CONF.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.ADMIN);
        }
        // The read transaction is used only for authentication and the privilege check; the pull
        // is started after it closes and is returned as a FutureResponse for the caller to track.
        return gitRefService.startPullProjectGitRef_NT(projectKey, gitRefPath, authCtx);
    }
}
