/*
 * Exposes the files under a project's library root, GlobalCodeZone.LIB.getPath(projectKey),
 * through the public API. The operations are listing, reading a file, writing a file, creating a
 * folder, renaming, moving, deleting, and starting a pull of a git reference. Read endpoints
 * authenticate inside a read transaction and need READ_CONF. Write endpoints open a transaction
 * with beginWriteForAPI(req), check WRITE_CONF against that transaction's user, and commit with a
 * message naming the path. Every file and folder endpoint also calls failIfNoSafeCode, while the
 * git pull needs ADMIN and skips that call. Wildcard routes take the item path from
 * extractPathFromRequest, and rename and move read their arguments from a JSON body.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIProjectLibrariesController extends PublicAPIControllerBase {

    /**
     * JSON body of the rename endpoint. newName must be a bare name, because a '/' in it is
     * rejected before any transaction opens.
     */
    private static class RenameParameters {
        public String oldPath;
        public String newName;
    }

    /**
     * JSON body of the move endpoint. Unlike RenameParameters, newPath is a path and may contain
     * '/'. Both values are passed through unchanged apart from the emptiness checks.
     */
    private static class MoveParameters {
        public String oldPath;
        public String newPath;
    }

    @Autowired private MetaAuthService                   authService;
    @Autowired private IPermissionsService               permissionsService;
    @Autowired private TransactionService                transactionService;
    @Autowired private ProjectLibrariesEditionService    projectLibrariesEditionService;
    @Autowired private FolderEditorService               folderEditorService;
    @Autowired private GitReferencesService              gitRefService;

    /**
     * Lists the whole library tree. The two checks run in the opposite order from getFileContent,
     * but both must pass in either endpoint before anything is read.
     */
    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value={"/publicapi/projects/{projectKey}/libraries/contents"}, method=RequestMethod.GET)
    @ResponseBody
    public List<FolderEditorService.FolderContent> listProjectLibrariesContents(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        List<FolderEditorService.FolderContent> ret;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            ret = folderEditorService.getFolderContent(GlobalCodeZone.LIB.getPath(projectKey), t);
        }
        // The listing is built inside the transaction and then handed, with the caller's auth
        // context, to the edition service after the transaction closes. Whatever that call returns
        // becomes the response body.
        return projectLibrariesEditionService.autocompleteProjectLibrariesContent_NT(authCtx, projectKey, ret);
    }

    /**
     * The ** wildcard lets the file path follow /contents/ in the URL. dataEncoding is optional
     * and is forwarded unchanged to getFolderContent.
     */
    @AuditedCall({"msgType", "project-libraries-read", "projectKey", "${projectKey}"})
    @RequestMapping(value={"/publicapi/projects/{projectKey}/libraries/contents/**"}, method=RequestMethod.GET)
    @ResponseBody
    public FolderEditorService.FolderContent getFileContent (HttpServletRequest req,
                                @PathVariable String projectKey,
                                @RequestParam(required=false, defaultValue="") String dataEncoding) throws Exception {
        // The path is taken from the request before any transaction opens. This endpoint does not
        // reject an empty path, unlike the write and folder-creation endpoints.
        String itemPath = extractPathFromRequest(req);

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            authCtx.failIfNoSafeCode("edit the contents of the project's libraries");
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Returning from inside the try means the result is computed while the read
            // transaction is still open, and the transaction is closed on the way out.
            return folderEditorService.getFolderContent(GlobalCodeZone.LIB.getPath(projectKey), itemPath, true, dataEncoding, t);
        }
    }

    /**
     * Stores the raw request body as the content of the file at the wildcard path, whether that
     * file already exists or not. An empty path is rejected before the body is read.
     */
    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.POST)
    public void writeFileContent(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String projectKey) throws Exception {
        String itemPath = extractPathFromRequest(req);
        if (Strings.isNullOrEmpty(itemPath)) {
            throw new IllegalArgumentException("No file path retrieved from request");
        }
        // The whole body is read into memory before the write transaction opens, so the
        // transaction is not held open while the body streams in.
        byte[] requestBodyAsByteArray = IOUtils.toByteArray(req.getInputStream());
        // The bytes are decoded as UTF-8. With this String constructor, malformed byte sequences
        // become replacement characters rather than causing an error.
        String data = new String(requestBodyAsByteArray, StandardCharsets.UTF_8);

        // The user comes from the write transaction rather than from authService. The privilege
        // check, the safe-code check and the write all happen before commit, so an exception from
        // any of them means commit is never reached.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.setOrAddFolderContent(GlobalCodeZone.LIB.getPath(projectKey), itemPath, data, t);
            t.commit("Edit project libraries file: " + itemPath);
        }
    }

    /**
     * Creates a folder at the wildcard path. An empty path is rejected before the write
     * transaction opens.
     */
    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/folders/**", method = RequestMethod.POST)
    public void createFolder(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey) throws Exception {
        String folderPath = extractPathFromRequest(req);
        if (Strings.isNullOrEmpty(folderPath)) {
            throw new IllegalArgumentException("No folder path retrieved from request");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.addFolderContent(GlobalCodeZone.LIB.getPath(projectKey), folderPath, true, t);
            t.commit("Add new folder : " + folderPath);
        }
    }

    @AuditedCall({"msgType", "project-libraries-rename", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents-actions/rename", method = RequestMethod.POST)
    public void renameFolderContent(HttpServletRequest req, HttpServletResponse resp,
                                    @PathVariable String projectKey) throws Exception {
        // The body is parsed and checked before any transaction opens, so invalid input never
        // starts a write.
        RenameParameters renameParameters = (RenameParameters)getRequestBodyAs(req, RenameParameters.class);

        if (Strings.isNullOrEmpty(renameParameters.oldPath)) {
            throw new IllegalArgumentException("Old path should not be empty");
        }
        if (Strings.isNullOrEmpty(renameParameters.newName)) {
            throw new IllegalArgumentException("New name should not be empty");
        }
        // For example, a newName of "b.py" is accepted and "sub/b.py" is rejected, so only a
        // single name segment can be given.
        if (renameParameters.newName.contains("/")) {
            throw new IllegalArgumentException("Invalid character '/' in " + renameParameters.newName);
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.renameFolderContent(GlobalCodeZone.LIB.getPath(projectKey), renameParameters.oldPath, renameParameters.newName, t);
            t.commit("Rename " + renameParameters.oldPath + " to " + renameParameters.newName);
        }
    }

    @AuditedCall({"msgType", "project-libraries-move", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents-actions/move", method = RequestMethod.POST)
    public void moveFolderContent(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String projectKey) throws Exception {
        // Only emptiness is checked here. Both paths go to moveFolderContent as written.
        MoveParameters moveParameters = (MoveParameters)getRequestBodyAs(req, MoveParameters.class);

        if (Strings.isNullOrEmpty(moveParameters.oldPath)) {
            throw new IllegalArgumentException("Old path should not be empty");
        }
        if (Strings.isNullOrEmpty(moveParameters.newPath)) {
            throw new IllegalArgumentException("New path should not be empty");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.moveFolderContent(GlobalCodeZone.LIB.getPath(projectKey), moveParameters.oldPath, moveParameters.newPath, t);
            t.commit("Move " + moveParameters.oldPath + " to " + moveParameters.newPath);
        }
    }

    /**
     * Deletes whatever lies at the wildcard path. The path is forwarded to removeFolderContent
     * without an emptiness check here.
     */
    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value = "publicapi/projects/{projectKey}/libraries/contents/**", method = RequestMethod.DELETE)
    public void deletePath(HttpServletRequest req, HttpServletResponse resp,
                           @PathVariable String projectKey) throws Exception {

        String itemPath = extractPathFromRequest(req);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(t.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            t.getUser().failIfNoSafeCode("edit the contents of the project's libraries");
            folderEditorService.removeFolderContent(GlobalCodeZone.LIB.getPath(projectKey), itemPath, t);
            // The commit message records which path was deleted.
            t.commit("Delete project libraries path: " + itemPath);
        }
    }

    /**
     * Starts a pull of the git reference at the wildcard path and returns its FutureResponse. This
     * needs ADMIN on the project and does not call failIfNoSafeCode.
     */
    @AuditedCall({"msgType", "project-libraries-write", "projectKey", "${projectKey}"})
    @RequestMapping(value="publicapi/projects/{projectKey}/libraries/git-references/actions/pull/**", method=RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> pullGitReference(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        String gitRefPath = extractPathFromRequest(req);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Only the caller and the privilege are resolved inside the transaction. The pull is
            // started after the transaction has closed.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }

        return gitRefService.startPullProjectGitRef_NT(projectKey, gitRefPath, authCtx);
    }
}
