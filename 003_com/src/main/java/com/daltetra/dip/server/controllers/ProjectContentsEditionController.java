/*
 * Serves HTTP endpoints that list, read, preview, write, create, delete, decompress, rename, move,
 * copy, check, upload and download files in a project's code zones, with all file work done by
 * FolderEditorService. The "/folder-edition/" endpoints run that work inside a transaction from
 * TransactionService, rooted at zone.getPath(projectKey). The "/resources-folder-edition/"
 * endpoints check the caller inside a short read transaction from that service, close it, then
 * work in a second transaction from libProjectsTransactionProvider, rooted at
 * zone.getProjectSubPath(projectKey). Writes commit only after the folder service returns, with a
 * message built by getCommitMessage. setupGit must run before any resource endpoint, and
 * checkAccess answers whether a logged-in user may read a project.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.code.ProjectLibrariesEditionService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.plugins.dev.FolderEditorService.FileType;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.plugins.dev.FolderEditorService.UploadFeasabilities;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class ProjectContentsEditionController extends DIPInternalControllerBase {

    /**
     * Logger under the fixed category "dku.project.editfolder"; in this class only setupGit and
     * checkAccess write to it.
     */
    private static final Logger logger = Logger.getLogger("dku.project.editfolder");

    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;

    /**
     * Does every file operation here; each call receives a zone root path and an open transaction
     * from one of the two transaction sources.
     */
    @Autowired private FolderEditorService folderEditorService;
    @Autowired private ProjectLibrariesEditionService projectLibrariesEditionService;
    /**
     * Called only by the LIB-zone branches of delete, rename and move in the "/folder-edition/"
     * family; the resource family never updates these references.
     */
    @Autowired private GitReferencesService gitReferencesService;
    /**
     * Used only by checkAccess, which needs a yes/no privilege answer so that it can set a reason
     * header before throwing, instead of the exception thrown by projectsService.checkPerm.
     */
    @Autowired private IPermissionsService permissionsService;

    /**
     * Assigned once by setupGit and then shared by all requests; it stays null until that runs, so
     * every resource endpoint depends on post-construction having completed.
     */
    private TransactionProvider libProjectsTransactionProvider;

    /**
     * Runs once after injection; an IOException here propagates out of bean initialisation instead
     * of leaving a half-built provider.
     */
    @PostConstruct
    public void setupGit() throws IOException {
        logger.debug("Init projectedit service");
        File libProjects = ApplicationConfigurator.getFile("lib", "projects");
        // The directory is created before the provider is built so that the provider gets an
        // existing root, even on a first start with no lib/projects folder yet.
        DKUFileUtils.mkdirs(libProjects);
        // The four boolean settings are passed as they stand; only this provider is built with
        // them, and both resource and lib-root work go through it.
        libProjectsTransactionProvider = new TransactionProvider(libProjects, new DSSTransactionProviderSettings(false, true, false, true));
        logger.debug("Done init projectedit service");
    }

    /**
     * Runs three checks in order: resolve the user from the request, require the given project
     * privilege, then require safe code for any level other than READ_CONF and READ_DASHBOARDS.
     * For example, listContents passes READ_CONF and gets only the first two checks, while the
     * two-argument overload passes WRITE_CONF and gets all three. Any failing check throws, so
     * callers that reach the next line hold a checked user.
     */
    private AuthCtx getAndCheckUser(HttpServletRequest req, String projectKey, ProjectLevelPrivilegeType permissionLevel) throws IOException, DKUSecurityException {
        AuthCtx user = authService.getMandatoryUser(req);
        projectsService.checkPerm(user, projectKey, permissionLevel);
        // Read-only levels skip the safe-code check, so a viewer without safe code can still list
        // and read the "/folder-edition/" contents.
        if (permissionLevel != ProjectLevelPrivilegeType.READ_CONF && permissionLevel != ProjectLevelPrivilegeType.READ_DASHBOARDS) {
            user.failIfNoSafeCode("edit the contents of the project's libraries");
        }
        return user;
    }

    /**
     * Defaults to WRITE_CONF, so callers also get the safe-code check; the resource family uses it
     * even for list and get, so reading resources needs write permission there.
     */
    private AuthCtx getAndCheckUser(HttpServletRequest req, String projectKey) throws IOException, DKUSecurityException {
        return getAndCheckUser(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
    }

    /**
     * Same checks as the WRITE_CONF path but resolves the user with getMandatoryUserNoXSRF; used
     * by the GET-mapped resource preview and download endpoints.
     */
    private AuthCtx getAndCheckUserNoXSRF(HttpServletRequest req, String projectKey) throws IOException, DKUSecurityException {
        AuthCtx user = authService.getMandatoryUserNoXSRF(req);
        projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        user.failIfNoSafeCode("edit the contents of the project's libraries");
        return user;
    }

    @AuditedCall({"msgType", "project-folder-edit-list", "projectKey", "${projectKey}", "folderType", "${type}"})
    @RequestMapping("/api/projects/folder-edition/list-contents")
    public @ResponseBody List<FolderContent> listContents(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type) throws Exception {
        AuthCtx authCtx = null;
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        List<FolderContent> ret;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ret = folderEditorService.getFolderContent(zone.getPath(projectKey), t);
        }
        // Runs outside the read transaction, matching the _NT suffix; it receives the raw listing
        // and the project key and returns the list sent to the client.
        return projectLibrariesEditionService.autocompleteProjectLibrariesContent_NT(authCtx, projectKey, ret);
    }

    @AuditedCall({"msgType", "project-folder-edit-get", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/get-content")
    public @ResponseBody FolderContent getContent(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam boolean sendAnyway) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            getAndCheckUser(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            return folderEditorService.getFolderContent(zone.getPath(projectKey), path, sendAnyway, null, t);
        }

    }

    @AuditedCall({"msgType", "project-folder-edit-preview-image", "projectKey", "${projectKey}", "path", "${path}", "contentType", "${contentType}"})
    @RequestMapping(value = "/api/projects/folder-edition/preview-image", method = RequestMethod.GET)
    public void previewImage(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String contentType) throws Exception {
        // The caller-supplied content type is checked before any login or transaction, so a
        // rejected type never reaches storage and is never echoed back.
        MimeTypesSecurity.failIfNotSafeImageType(contentType);
        byte[] picData;
        try (Transaction t = transactionService.beginRead()) {
            // Resolves the user with the NoXSRF variant and checks WRITE_CONF directly rather than
            // through getAndCheckUserNoXSRF, so failIfNoSafeCode is not called on this path.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            // The whole image is buffered into memory inside the transaction, so the transaction
            // can close before the bytes are written out.
            picData = folderEditorService.previewImageStream(zone.getPath(projectKey), path, t);
        }
        // Sends the type the client asked for, which has already passed the image-type check
        // above.
        resp.setContentType(contentType);
        resp.getOutputStream().write(picData);
    }

    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/set-content")
    public void setContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String data) throws Exception {
        // The write transaction opens before the permission check, so a rejected user closes it
        // without any commit.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

            // A commit happens only when the service returns true; on false the transaction closes
            // uncommitted and the request still ends without error.
            if (folderEditorService.setFolderContent(zone.getPath(projectKey), path, data, t, true)) {
                t.commit(getCommitMessage("Edited", zone, path));
            }
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}"})
    @RequestMapping("/api/projects/folder-edition/set-content-multiple")
    public void setContentMultiple(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String contentMap) throws Exception {
        // Parsed before any transaction opens, so malformed JSON fails early. Keys are paths and
        // values are contents; for example {"a.py":"x","b.py":"y"} in the LIB zone commits as
        // "Edited multiple Library files", with no paths named.
        Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>(){});

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

            // The commit happens only when the service returns true, and then the message reflects
            // the number of keys in the map.
            if (folderEditorService.setFolderContentList(zone.getPath(projectKey), fileMap, t, true)) {
                t.commit(getCommitMessage("Edited", zone, fileMap.keySet()));
            }
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-create", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/create-content")
    public void createContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam boolean isFolder) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            // Nothing checks a return value here: if addFolderContent throws, the commit is
            // skipped, and otherwise the commit always follows.
            folderEditorService.addFolderContent(zone.getPath(projectKey), path, isFolder, t);
            // For example, path "src/new" with isFolder true in the LIB zone commits "Created
            // Library folder \"src/new\"".
            t.commit(getCommitMessage("Created", zone, path, isFolder));
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-delete", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/delete-content")
    public void deleteContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // authCtx is kept because the LIB-zone reference cleanup below needs the checked user.
            AuthCtx authCtx = getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            // The returned FileType is the only source of the folder flag for the commit message,
            // because the item no longer exists afterwards.
            FileType fileType = folderEditorService.removeFolderContent(zone.getPath(projectKey), path, t);
            // Only the LIB zone has git references tied to paths; they are cleaned up with the
            // original path, after the removal and before the commit.
            if (zone == GlobalCodeZone.LIB) {
                gitReferencesService.removeGitReferencesAfterPathDeletion(authCtx, projectKey, path);
            }

            boolean isFolder = fileType == FileType.FOLDER;
            t.commit(getCommitMessage("Deleted", zone, path, isFolder));
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/decompress-content")
    public void decompressContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getAndCheckUser(req, projectKey);
            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            // The commit follows unconditionally once decompression returns; the message names the
            // archive path, not the extracted files.
            folderEditorService.decompressFolderContent(zone.getPath(projectKey), path, t);
            t.commit(getCommitMessage("Decompressed", zone, path));
        }
    }

    /**
     * Renames and returns the new file or folder
     */
    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/rename-content")
    public @ResponseBody FolderContent renameContent(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String newName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // authCtx is kept for the LIB-zone git reference update after the rename.
            AuthCtx authCtx = getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            FolderContent newContent = folderEditorService.renameFolderContent(zone.getPath(projectKey), path, newName, t);
            // References are moved from the old path to newContent.path, the location reported by
            // the service, rather than to a path built here from newName.
            if (zone == GlobalCodeZone.LIB) {
                gitReferencesService.updateGitReferencesAfterPathUpdate(authCtx, projectKey, path, newContent.path);
            }

            // A null mimeType is the folder marker. For example, renaming folder "src/a" to "b" in
            // the LIB zone commits "Renamed Library folder \"src/a\" to \"b\"".
            boolean isFolder = newContent.mimeType == null;
            t.commit(getCommitMessage("Renamed", zone, path, isFolder) + " to \"" + newName + "\"");
            return newContent;
        }
    }

    /**
     * Moves and returns the new file or folder
     */
    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/move-content")
    public @ResponseBody FolderContent moveContent(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String toPath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // authCtx is kept for the LIB-zone git reference update after the move.
            AuthCtx authCtx = getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            FolderContent newContent = folderEditorService.moveFolderContent(zone.getPath(projectKey), path, toPath, t);
            if (zone == GlobalCodeZone.LIB) {
                // As in rename, the new path comes from the returned content, so references follow
                // wherever the service actually placed the item.
                gitReferencesService.updateGitReferencesAfterPathUpdate(authCtx, projectKey, path, newContent.path);
            }

            // The commit message names the source path and appends the raw toPath; for example,
            // "Moved Library file \"a.py\" to \"lib\"".
            boolean isFolder = newContent.mimeType == null;
            t.commit(getCommitMessage("Moved", zone, path, isFolder) + " to \"" + toPath + "\"");
            return newContent;
        }
    }

    /**
     * Copies and returns the new file or folder
     */
    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/copy-content")
    public @ResponseBody Object copyContent(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            FolderContent newContent = folderEditorService.copyFolderContent(zone.getPath(projectKey), path, t);

            boolean isFolder = newContent.mimeType == null;
            // The message names only the source path, because the service chooses the copy's
            // location and the message does not read it back from newContent.
            t.commit(getCommitMessage("Copied", zone, path,  isFolder));
            return newContent;
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/projects/folder-edition/check-upload-content")
    public @ResponseBody UploadFeasabilities checkUploadContent(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam(value ="filePaths") String filePathsData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            getAndCheckUser(req, projectKey);
            // filePaths arrives as one JSON array string, for example ["a.py","dir/b.py"], and is
            // parsed after the permission check.
            List<String> filePaths = JSON.parse(filePathsData, new TypeToken<List<String>>(){});
            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
            return folderEditorService.checkUploadContent(zone.getPath(projectKey), path, filePaths, t);
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-upload", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/folder-edition/upload-content")
    public @ResponseBody FolderContent uploadContent(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam(value ="file") MultipartFile filePart) throws Exception {
        // The write transaction is opened with an extra false argument; the permission check
        // follows inside it, as in the other write endpoints.
        try (RWTransaction t = transactionService.beginWriteForUI(req, false)) {
            getAndCheckUser(req, projectKey);

            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

            String filename = filePart.getOriginalFilename();

            // The service returns a Callable instead of a result, and nothing is written until
            // call() runs below, while the transaction is still open.
            Callable<FolderContent> callableUploadHandler = folderEditorService.uploadContent(zone.getPath(projectKey), path, filePart.getInputStream(), filename, t);

            // Any exception from the upload propagates out of call() and skips the commit.
            FolderContent newContent = callableUploadHandler.call();
            // The committed path joins the target folder and the client's file name; for example,
            // path "src" and filename "a.py" give "Uploaded Library file \"src/a.py\"".
            t.commit(getCommitMessage("Uploaded", zone, path + "/" + filename));
            return newContent;
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-download", "projectKey", "${projectKey}", "path", "${path}"})
    @RequestMapping(value = "/api/projects/folder-edition/download-content", method = RequestMethod.GET)
    public void downloadContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // Checks WRITE_CONF with the NoXSRF user directly, as previewImage does, so no
            // failIfNoSafeCode call is made here.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

            // Streams straight into the response while the read transaction is still open, so that
            // transaction stays open for the whole transfer.
            folderEditorService.streamContent(zone.getPath(projectKey), path, resp, t);
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-list", "projectKey", "${projectKey}", "folderType", "${type}"})
    @RequestMapping("/api/projects/resources-folder-edition/list-contents")
    public @ResponseBody List<FolderContent> listContentsResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type) throws Exception {
        // The resource family resolves the zone first, then checks the user in a main read
        // transaction, closes it, and only then opens the lib-projects transaction.
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

        try (Transaction t = transactionService.beginRead()) {
            // This transaction exists only to scope the permission check; nothing is read from it,
            // and the check is not repeated in the second transaction.
            getAndCheckUser(req, projectKey);
        }

        try (Transaction t = libProjectsTransactionProvider.beginRead()) {
            // Reads from the lib-projects tree under the project's sub-path, not from the
            // project's own storage used by the "/folder-edition/" endpoints.
            return folderEditorService.getFolderContent(zone.getProjectSubPath(projectKey), t);
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-get", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/get-content")
    public @ResponseBody FolderContent getContentResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam boolean sendAnyway) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

        try (Transaction t = transactionService.beginRead()) {
            getAndCheckUser(req, projectKey);
        }

        try (Transaction t = libProjectsTransactionProvider.beginRead()) {
            // Same lookup as getContent, but against the lib-projects tree and only after the
            // WRITE_CONF and safe-code check.
            return folderEditorService.getFolderContent(zone.getProjectSubPath(projectKey), path, sendAnyway, null, t);
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-preview-image", "projectKey", "${projectKey}", "path", "${path}", "contentType", "${contentType}"})
    @RequestMapping(value = "/api/projects/resources-folder-edition/preview-image", method = RequestMethod.GET)
    public void previewImageResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String contentType) throws Exception {
        MimeTypesSecurity.failIfNotSafeImageType(contentType);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);

        try (Transaction t = transactionService.beginRead()) {
            // Unlike previewImage, this goes through getAndCheckUserNoXSRF, so the safe-code check
            // also applies to resource previews.
            getAndCheckUserNoXSRF(req, projectKey);
        }
        byte[] picData;
        try (Transaction t = libProjectsTransactionProvider.beginRead()) {
            // Bytes are fully read before the transaction closes, then written out afterwards, as
            // in previewImage.
            picData = folderEditorService.previewImageStream(zone.getProjectSubPath(projectKey), path, t);
        }
        resp.setContentType(contentType);
        resp.getOutputStream().write(picData);
    }

    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/set-content")
    public void setContentResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String data) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // authCtx must survive the closed read transaction because the lib-projects write
            // transaction is opened with it directly, rather than from the request as
            // beginWriteForUI does.
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // A commit happens only on a true result, matching setContent; on false the
            // lib-projects transaction closes with nothing committed.
            if (folderEditorService.setFolderContent(zone.getProjectSubPath(projectKey), path, data, t, true)) {
                t.commit(getCommitMessage("Edited", zone, path));
            }
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}"})
    @RequestMapping("/api/projects/resources-folder-edition/set-content-multiple")
    public void setContentMultipleResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String contentMap) throws Exception {
        // Parsed before any transaction, so bad JSON fails without opening either transaction
        // source.
        Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>(){});
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // Each map key is a path under the project's lib-projects sub-path; the commit happens
            // only on a true result.
            if (folderEditorService.setFolderContentList(zone.getProjectSubPath(projectKey), fileMap, t, true)) {
                t.commit(getCommitMessage("Edited", zone, fileMap.keySet()));
            }
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-create", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/create-content")
    public void createContentResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam boolean isFolder) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // Commits unconditionally once the service returns, as createContent does, but in the
            // lib-projects repository.
            folderEditorService.addFolderContent(zone.getProjectSubPath(projectKey), path, isFolder, t);
            t.commit(getCommitMessage("Created", zone, path, isFolder));
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-delete", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/delete-content")
    public void deleteContentResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // There is no git reference cleanup in this family, even for the LIB zone; only the
            // file removal is committed.
            FileType fileType = folderEditorService.removeFolderContent(zone.getProjectSubPath(projectKey), path, t);
            boolean isFolder = fileType == FileType.FOLDER;
            t.commit(getCommitMessage("Deleted", zone, path, isFolder));
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/decompress-content")
    public void decompressContentResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            folderEditorService.decompressFolderContent(zone.getProjectSubPath(projectKey), path, t);
            // The message names the archive path; an exception from decompression skips the
            // commit.
            t.commit(getCommitMessage("Decompressed", zone, path));
        }
    }

    /**
     * Renames and returns the new file or folder
     */
    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/rename-content")
    public @ResponseBody FolderContent renameContentResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String newName) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // Unlike renameContent, no git references are updated here, whatever the zone.
            FolderContent newContent = folderEditorService.renameFolderContent(zone.getProjectSubPath(projectKey), path, newName, t);
            boolean isFolder = newContent.mimeType == null;
            t.commit(getCommitMessage("Renamed", zone, path, isFolder) + " to \"" + newName + "\"");
            return newContent;
        }
    }

    /**
     * Moves and returns the new file or folder
     */
    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/move-content")
    public @ResponseBody FolderContent moveContentResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam String toPath) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            FolderContent newContent = folderEditorService.moveFolderContent(zone.getProjectSubPath(projectKey), path, toPath, t);
            // The folder flag again comes from a null mimeType on the returned content.
            boolean isFolder = newContent.mimeType == null;
            t.commit(getCommitMessage("Moved", zone, path,  isFolder) + " to \"" + toPath + "\"");
            return newContent;
        }
    }

    /**
     * Copies and returns the new file or folder
     */
    @AuditedCall({"msgType", "project-folder-edit-save", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/copy-content")
    public @ResponseBody FolderContent copyContentResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // The copy is committed with the source path only, as in copyContent.
            FolderContent newContent = folderEditorService.copyFolderContent(zone.getProjectSubPath(projectKey), path, t);
            boolean isFolder = newContent.mimeType == null;
            t.commit(getCommitMessage("Copied", zone, path, isFolder));
            return newContent;
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/projects/resources-folder-edition/check-upload-content")
    public @ResponseBody UploadFeasabilities checkUploadContentResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam List<String> filePaths) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (Transaction t = transactionService.beginRead()) {
            getAndCheckUser(req, projectKey);
        }
        // The feasibility check reads the lib-projects tree; nothing is committed.
        try (Transaction t = libProjectsTransactionProvider.beginRead()) {
            return folderEditorService.checkUploadContent(zone.getProjectSubPath(projectKey), path, filePaths, t);
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-upload", "projectKey", "${projectKey}", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/projects/resources-folder-edition/upload-content")
    public @ResponseBody FolderContent uploadContentResources(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path, @RequestParam(value ="file") MultipartFile filePart) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey);
        }
        try (RWTransaction t = libProjectsTransactionProvider.beginWrite(authCtx)) {
            // The Callable is built with the input stream and the client's file name, and it
            // performs the write only when called on the next line.
            Callable<FolderContent> callableUploadHandler = folderEditorService.uploadContent(zone.getProjectSubPath(projectKey), path, filePart.getInputStream(), filePart.getOriginalFilename(), t);
            FolderContent newContent = callableUploadHandler.call();
            // Uses a fixed message instead of getCommitMessage, so these commits do not name the
            // zone or the file.
            t.commit("upload file");
            return newContent;
        }
    }

    @AuditedCall({"msgType", "project-folder-edit-download", "projectKey", "${projectKey}", "path", "${path}"})
    @RequestMapping(value = "/api/projects/resources-folder-edition/download-content", method = RequestMethod.GET)
    public void downloadContentResources(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String type, @RequestParam String path) throws Exception {
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The check goes through getAndCheckUserNoXSRF, so this GET download also needs
            // WRITE_CONF and safe code.
            authCtx = getAndCheckUserNoXSRF(req, projectKey);
        }
        try (Transaction t = libProjectsTransactionProvider.beginRead()) {
            // Streams while the lib-projects read transaction is open; the main transaction has
            // already closed.
            folderEditorService.streamContent(zone.getProjectSubPath(projectKey), path, resp, t);
        }
    }

    /*   /api/projects/{projectKey}/check-access
     * Checks that the user is still allowed to view the project static resources
     */
    @AuditedCall({"msgType", "project-protected-lib"})
    @RequestMapping("/api/projects/{projectKey}/check-access")
    public void checkAccess(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            resp.setHeader("X-DKU-studioUrl", RemoteRunNetworkingUtils.getStudioExternalURL());
            authCtx = authService.getUserNoXSRF(req);
            // getUserNoXSRF is used here instead of the mandatory variant, so the reason header
            // can be set before the exception is thrown.
            if (authCtx == null) {
                resp.setHeader("X-DKU-accessForbiddenReason", "The project static resources cannot be accessed without being logged into <a href=\"" + RemoteRunNetworkingUtils.getStudioExternalURL() + "\">DSS</a>.");
                throw new NotLoggedInException("Not logged in DSS");
            }

            // Only READ_CONF is needed here, and no safe-code check is made, unlike the resource
            // editing endpoints.
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF)) {
                resp.setHeader("X-DKU-accessForbiddenReason", "The project static resources cannot be accessed with the current credentials. Use a different login <a href=\"" + RemoteRunNetworkingUtils.getStudioExternalURL() + "\">DSS</a>");
                throw new UnauthorizedException("Access to project rejected", "project-access-failed");
            }
        }
        // Runs after the read transaction has closed; reaching it means both checks passed.
        logger.info("Accept for " + authCtx  + " on " + projectKey);
        resp.setStatus(HttpServletResponse.SC_OK);
    }


    /**
     * Wraps the single path and defaults the folder flag to false, so the message reads "file".
     */
    private static String getCommitMessage(String verb, GlobalCodeZone zone, String path) {
        return getCommitMessage(verb, zone, Collections.singleton(path), false);
    }

    private static String getCommitMessage(String verb, GlobalCodeZone zone, String path, boolean isFolder) {
        return getCommitMessage(verb, zone, Collections.singleton(path), isFolder);
    }

    /**
     * Defaults isFolder to false; used by the multiple-content endpoints, whose messages therefore
     * always say "files".
     */
    private static String getCommitMessage(String verb, GlobalCodeZone zone, Collection<String> itemPaths) {
        return getCommitMessage(verb, zone, itemPaths, false);
    }

    /**
     * Builds the verb, then "multiple" when there is more than one item, then a zone label, then
     * either a plural noun or a singular noun with the quoted path. For example: "Edited", LIB,
     * three paths gives "Edited multiple Library files", and "Deleted", LOCAL_STATIC, ["x.css"]
     * gives "Deleted Local file \"x.css\"". An empty collection gives just "Edited Library".
     */
    private static String getCommitMessage(String verb, GlobalCodeZone zone, Collection<String> itemPaths, boolean isFolder) {
        StringBuilder out = new StringBuilder(verb);
        int itemCount = itemPaths.size();
        if (itemCount > 1) out.append(" multiple");
        // Only LOCAL_STATIC is labelled "Local"; every other zone, LIB included, is labelled
        // "Library".
        out.append(" ").append(GlobalCodeZone.LOCAL_STATIC == zone ? "Local" : "Library");
        // With several items no path is listed, only the plural noun.
        if (itemCount > 1) out.append(" ").append(isFolder ? "folders" : "files");
        else if (itemCount == 1) {
            out.append(" ").append(isFolder ? "folder" : "file");
            out.append(" \"");
            out.append(itemPaths.iterator().next());
            out.append("\"");
        }
        return out.toString();
    }
}
