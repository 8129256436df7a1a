/*
 * Serves HTTP endpoints for browsing and editing two kinds of file trees: the folders of a Code
 * Studio object inside a project, and the resources folder of a Code Studio template. Each object
 * endpoint first authorizes the caller and loads the object inside a read transaction of
 * TransactionService. It then opens a second transaction chosen by the requested sync zone and
 * passes a root RelFile plus the request's path arguments to FolderEditorService. Template
 * endpoints check the UPDATE template privilege and work on the template's resources RelFile
 * within a single TransactionService transaction. Every write ends with a commit whose message
 * names the operation, and setupGit must have run before any resources-zone request.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones.SyncZone;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.plugins.dev.FolderEditorService.UploadFeasabilities;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges.CodeStudioTemplatePrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class CodeStudioContentsEditionController extends DIPInternalControllerBase {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private FolderEditorService folderEditorService;
    @Autowired
    private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired
    private PermissionsService permissionsService;

    /**
     * Transaction provider rooted at the directory ApplicationConfigurator resolves for lib and
     * code_studio; it backs every resources-zone read and write. It is assigned only in setupGit
     * and is null until that hook has run.
     */
    private TransactionProvider libCodeStudioTransactionProvider;

    @PostConstruct
    public void setupGit() throws IOException {
        logger.debug("Init codestudioedit service");
        File libCodeStudio = ApplicationConfigurator.getFile("lib", "code_studio");
        DKUFileUtils.mkdirs(libCodeStudio);
        // The settings take four flags, passed here as false, true, false, true. Changing them
        // changes how every resources-zone transaction behaves.
        libCodeStudioTransactionProvider = new TransactionProvider(libCodeStudio, new DSSTransactionProviderSettings(false, true, false, true));
        logger.debug("Done init codestudioedit service");
    }

    /**
     * Authorization gate for the object endpoints other than previewImage and downloadContent. In
     * order, it obtains the mandatory user, checks READ_CONF on the project, calls
     * failIfNoSafeCode and then checks full access to the given Code Studio object. Callers run it
     * inside a read transaction and keep the returned AuthCtx for rootRelFile and for opening zone
     * write transactions.
     */
    private AuthCtx getAndCheckUser(HttpServletRequest req, String projectKey, String codeStudioObjectId) throws IOException, DKUSecurityException {
        AuthCtx user = authService.getMandatoryUser(req);
        // The project-level check comes before the object-level one, so a caller without READ_CONF
        // is rejected before the object is consulted.
        projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        user.failIfNoSafeCode("Code Studio");

        // hasFullAccess is the only object-level check, so READ_CONF on the project alone does not
        // reach any folder operation, the writes included. A false result ends the request with
        // UnauthorizedException.
        boolean owner = codeStudioObjectsService.hasFullAccess(user, projectKey, codeStudioObjectId);
        if (!owner) {
            throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
        }
        return user;
    }

    /**
     * Same sequence of checks as getAndCheckUser, except that the user comes from
     * getMandatoryUserNoXSRF. It is used only by the GET endpoints previewImage and
     * downloadContent; keep both helpers in step when changing the checks.
     */
    private AuthCtx getAndCheckUserNoXSRF(HttpServletRequest req, String projectKey, String codeStudioObjectId) throws IOException, DKUSecurityException {
        AuthCtx user = authService.getMandatoryUserNoXSRF(req);
        projectsService.checkPerm(user, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        user.failIfNoSafeCode("Code Studio");

        boolean owner = codeStudioObjectsService.hasFullAccess(user, projectKey, codeStudioObjectId);
        if (!owner) {
            throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
        }
        return user;
    }

    /**
     * Chooses where a zone's files are read from. A CodeStudioVersionedZone goes through
     * transactionService and a CodeStudioResourcesZone goes through
     * libCodeStudioTransactionProvider. Any other SyncZone subtype throws IllegalArgumentException
     * naming the zone, so a new zone type needs a branch here and in beginZoneWrite.
     */
    private Transaction beginZoneRead(CodeStudioSyncZones.SyncZone syncZone) {
        if (syncZone instanceof CodeStudioSyncZones.CodeStudioVersionedZone) {
            return transactionService.beginRead();
        } else if (syncZone instanceof CodeStudioSyncZones.CodeStudioResourcesZone) {
            return libCodeStudioTransactionProvider.beginRead();
        } else {
            throw new IllegalArgumentException("Unexpected file zone " + syncZone.codeStudioName());
        }
    }
    /**
     * Write counterpart of beginZoneRead with the same dispatch. The versioned zone opens a write
     * as the logged-in user from authCtx, and the resources zone passes authCtx to the lib
     * provider. Callers commit explicitly inside their try block.
     */
    private RWTransaction beginZoneWrite(AuthCtx authCtx, CodeStudioSyncZones.SyncZone syncZone) {
        if (syncZone instanceof CodeStudioSyncZones.CodeStudioVersionedZone) {
            return transactionService.beginWriteAsLoggedInUser(authCtx);
        } else if (syncZone instanceof CodeStudioSyncZones.CodeStudioResourcesZone) {
            return libCodeStudioTransactionProvider.beginWrite(authCtx);
        } else {
            throw new IllegalArgumentException("Unexpected file zone " + syncZone.codeStudioName());
        }
    }

    /**
     * Returns the folder tree of one zone of a Code Studio object as JSON. The user and object are
     * checked and loaded in one read transaction, then the tree is read in a second, zone-specific
     * one.
     */
    @AuditedCall({"msgType", "code-studio-folder-edit-list", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}"})
    @RequestMapping("/api/code-studio-objects/folder-edition/list-contents")
    public void listContents(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type) throws Exception {
        // The zone is resolved from type before any authorization. The SyncZone decides both the
        // transaction source, through beginZoneRead or beginZoneWrite, and the root, through
        // rootRelFile.
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        // This transaction covers only authorization and loading the object. It is closed before
        // the zone transaction opens, so the two never overlap, even when both come from
        // transactionService.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            // getMandatoryUnsafe runs only after getAndCheckUser has returned, so the object is
            // loaded only for callers who passed every check.
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (Transaction t = beginZoneRead(syncZone)) {
            // rootRelFile takes both the caller's AuthCtx and the object, so the listed root
            // depends on both. The tree is read from that root inside the zone transaction.
            writeJSON(resp, folderEditorService.getFolderContent(syncZone.rootRelFile(authCtx, cs), t));
        }
    }

    /**
     * Returns one file's content under the zone root as JSON, using the same two-transaction
     * sequence as listContents. The path is given to FolderEditorService relative to the zone
     * root, and sendAnyway is forwarded unchanged.
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/get-content")
    @AuditedCall({"msgType", "code-studio-folder-edit-get", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public void getContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam boolean sendAnyway) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (Transaction t = beginZoneRead(syncZone)) {
            // The fourth argument of getFolderContent is passed as null here, as in the template
            // variant.
            writeJSON(resp, folderEditorService.getFolderContent(syncZone.rootRelFile(authCtx, cs), path, sendAnyway, null, t));
        }
    }

    /**
     * Writes raw image bytes for a file in a zone, with the response Content-Type set to the
     * caller-supplied contentType. The user comes from getAndCheckUserNoXSRF rather than
     * getAndCheckUser.
     */
    @RequestMapping(value = "/api/code-studio-objects/folder-edition/preview-image", method = RequestMethod.GET)
    @AuditedCall({"msgType", "code-studio-folder-edit-preview-image", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "path", "${path}", "contentType", "${contentType}"})
    public void previewImage(HttpServletRequest req, HttpServletResponse resp,
                @RequestParam String projectKey,
                @RequestParam String codeStudioObjectId,
                @RequestParam String type,
                @RequestParam String path,
                @RequestParam String contentType) throws Exception {
        // contentType is checked before the zone lookup and before authorization, since it is
        // echoed back as the response Content-Type below.
        MimeTypesSecurity.failIfNotSafeImageType(contentType);

        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUserNoXSRF(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        byte[] picData;
        // The whole file is read into a byte array inside the zone transaction. The response is
        // written only after that transaction closes, so the image is held fully in memory in
        // between.
        try (Transaction t = beginZoneRead(syncZone)) {
            picData = folderEditorService.previewImageStream(syncZone.rootRelFile(authCtx, cs), path, t);
        }

        // The content type is set before the first byte reaches the output stream; once the
        // response is committed, headers can no longer change.
        resp.setContentType(contentType);

        resp.getOutputStream().write(picData);
    }

    /**
     * Overwrites one file's text with data inside a zone write transaction and commits it as "edit
     * file". If setFolderContent throws, the commit is never reached.
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/set-content")
    @AuditedCall({"msgType", "code-studio-folder-edit-save", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public void setContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam String data) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        // The write transaction is opened with the AuthCtx captured above, after the authorization
        // transaction has already closed.
        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.setFolderContent(syncZone.rootRelFile(authCtx, cs), path, data, t);
            t.commit("edit file");
        }
    }

    /**
     * Writes several files in one zone write transaction, so all of them go into a single "edit
     * files" commit.
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/set-content-multiple")
    @AuditedCall({"msgType", "code-studio-folder-edit-save", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}"})
    public void setContentMultiple(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String contentMap) throws Exception {
        // contentMap is parsed as a JSON object of string keys to string values before any
        // authorization, so malformed JSON fails the request before the user is checked. For
        // example, {"a.py": "x = 1"} yields a one-entry map.
        Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>(){});
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        // The whole map is handed to setFolderContentList in one call, and the commit follows only
        // if that call returns.
        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.setFolderContentList(syncZone.rootRelFile(authCtx, cs), fileMap, t);
            t.commit("edit files");
        }
    }

    /**
     * Creates an empty file at path under the zone root, or a folder when isFolder is true. Either
     * case is committed as "create file".
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/create-content")
    @AuditedCall({"msgType", "code-studio-folder-edit-create", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public void createContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam boolean isFolder) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.addFolderContent(syncZone.rootRelFile(authCtx, cs), path, isFolder, t);
            t.commit("create file");
        }
    }

    /**
     * Removes the file or folder at path under the zone root and commits the change as "edit
     * file/folder".
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/delete-content")
    @AuditedCall({"msgType", "code-studio-folder-edit-delete", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public void deleteContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.removeFolderContent(syncZone.rootRelFile(authCtx, cs), path, t);
            t.commit("edit file/folder");
        }
    }

    /**
     * Asks FolderEditorService to decompress the file at path under the zone root, all within one
     * write transaction committed as "decompress file".
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/decompress-content")
    @AuditedCall({"msgType", "code-studio-folder-edit-save", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public void decompressContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.decompressFolderContent(syncZone.rootRelFile(authCtx, cs), path, t);
            t.commit("decompress file");
        }
    }

    @RequestMapping("/api/code-studio-objects/folder-edition/rename-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-folder-edit-save", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public FolderContent renameContent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam String newName) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            FolderContent newContent = folderEditorService.renameFolderContent(syncZone.rootRelFile(authCtx, cs), path, newName, t);
            t.commit("rename file/folder");
            // Returning inside try-with-resources closes the transaction after the commit and
            // before Spring writes the body.
            return newContent;
        }
    }

    /**
     * Moves the entry at path to toPath within the same zone root. Both paths are handed to
     * FolderEditorService relative to that root, and the returned FolderContent becomes the
     * response body.
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/move-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-folder-edit-save", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public FolderContent moveContent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam String toPath) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            FolderContent newContent = folderEditorService.moveFolderContent(syncZone.rootRelFile(authCtx, cs), path, toPath, t);
            t.commit("move file/folder");
            return newContent;
        }
    }

    /**
     * Copies the entry at path within the zone root. Only the source path is passed, so
     * FolderEditorService chooses the copy's name and reports it in the returned FolderContent.
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/copy-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-folder-edit-save", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public FolderContent copyContent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            FolderContent newContent = folderEditorService.copyFolderContent(syncZone.rootRelFile(authCtx, cs), path, t);
            t.commit("copy file/folder");
            return newContent;
        }
    }

    /**
     * Read-only check before an upload: for a target path and the filePaths list from the request,
     * it returns the UploadFeasabilities computed by FolderEditorService. It is not audited and
     * runs in a zone read transaction, so it writes nothing.
     */
    @AuditNotNeeded
    @RequestMapping("/api/code-studio-objects/folder-edition/check-upload-content")
    @ResponseBody
    public UploadFeasabilities checkUploadContent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam List<String> filePaths) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (Transaction t = beginZoneRead(syncZone)) {
            return folderEditorService.checkUploadContent(syncZone.rootRelFile(authCtx, cs), path, filePaths, t);
        }
    }

    /**
     * Stores one uploaded multipart file under path in the zone and returns the resulting
     * FolderContent. The file's original name and input stream are passed to FolderEditorService.
     */
    @RequestMapping("/api/code-studio-objects/folder-edition/upload-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-folder-edit-upload", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "folderType", "${type}", "path", "${path}"})
    public FolderContent uploadContent(HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path,
            @RequestParam("file") MultipartFile filePart) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // uploadContent returns a Callable that is invoked right away on the request thread,
            // inside the same write transaction and before the commit.
            Callable<FolderContent> callableUploadHandler = folderEditorService.uploadContent(syncZone.rootRelFile(authCtx, cs), path, filePart.getInputStream(), filePart.getOriginalFilename(), t);
            FolderContent newContent = callableUploadHandler.call();
            // The commit comes after call(), so an upload that throws never reaches it.
            t.commit("upload file");
            return newContent;
        }
    }

    /**
     * Streams a zone file to the response. streamContent receives the HttpServletResponse
     * directly, so the zone read transaction stays open for the whole transfer. Like previewImage,
     * it uses the NoXSRF user check.
     */
    @RequestMapping(value = "/api/code-studio-objects/folder-edition/download-content", method = RequestMethod.GET)
    @AuditedCall({"msgType", "code-studio-folder-edit-download", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}", "path", "${path}"})
    public void downloadContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String codeStudioObjectId,
            @RequestParam String type,
            @RequestParam String path) throws Exception {
        SyncZone syncZone = CodeStudioSyncZones.lookup(type);
        AuthCtx authCtx;
        CodeStudioObject cs;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUserNoXSRF(req, projectKey, codeStudioObjectId);
            cs = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
        }

        try (Transaction t = beginZoneRead(syncZone)) {
            folderEditorService.streamContent(syncZone.rootRelFile(authCtx, cs), path, resp, t);
        }
    }

    /**
     * The template group starts here. These endpoints take no project or object id; each
     * authenticates, requires the UPDATE privilege on the template even for reads, and works in a
     * single transactionService transaction. This one lists the template's resources folder as
     * JSON.
     */
    @RequestMapping("/api/code-studio-templates/resources/list-contents")
    @AuditedCall({"msgType", "code-studio-template-resources-list", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    public void templateResourcesListContents(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // A missing privilege throws DKUSecurityException naming the template id, and no file
            // is touched before this check.
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            // The second argument of getTemplateResourcesRelFile is true in list, set,
            // set-multiple, create, delete, decompress, copy and upload. It is false in get,
            // preview, rename, move, check-upload and download. Keep each endpoint's value when
            // editing it, because its effect is defined in CodeStudioTemplatesService.
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);
            writeJSON(resp, folderEditorService.getFolderContent(resourcesRelFile, t));
        }
    }

    /**
     * Returns one resource file's content as JSON. sendAnyway is forwarded and the fourth argument
     * is null, matching getContent for objects.
     */
    @RequestMapping("/api/code-studio-templates/resources/get-content")
    @AuditedCall({"msgType", "code-studio-template-resources-get", "codeStudioObjectTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public void templateResourcesGetContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam boolean sendAnyway) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, false);
            writeJSON(resp, folderEditorService.getFolderContent(resourcesRelFile, path, sendAnyway, null, t));
        }
    }

    /**
     * Image preview for a template resource. contentType is validated before authentication and
     * echoed as the Content-Type, and the user comes from getMandatoryUserNoXSRF.
     */
    @RequestMapping(value = "/api/code-studio-templates/resources/preview-image", method = RequestMethod.GET)
    @AuditedCall({"msgType", "code-studio-templates-resources-preview-image", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}", "contentType", "${contentType}"})
    public void templateResourcesPreviewImage(HttpServletRequest req, HttpServletResponse resp,
             @RequestParam String codeStudioTemplateId,
             @RequestParam String path,
             @RequestParam String contentType) throws Exception {
        MimeTypesSecurity.failIfNotSafeImageType(contentType);
        byte[] picData;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, false);
            picData = folderEditorService.previewImageStream(resourcesRelFile, path, t);
        }
        // The bytes were copied out while the transaction was open; the response is written after
        // it has closed.
        resp.setContentType(contentType);
        resp.getOutputStream().write(picData);
    }

    /**
     * Template write endpoints open the write transaction with beginWriteForUI(req) first and run
     * the privilege check inside it, so a failed check throws before the commit is reached. This
     * one replaces one file's text with data and commits it as "edit file".
     */
    @RequestMapping("/api/code-studio-templates/resources/set-content")
    @AuditedCall({"msgType", "code-studio-templates-resources-save", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public void templateResourcesSetContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam String data) throws Exception {
        // The write is opened from the request itself, unlike object writes, which open it from an
        // AuthCtx obtained earlier.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);

            folderEditorService.setFolderContent(resourcesRelFile, path, data, t);
            t.commit("edit file");
        }
    }

    /**
     * Writes every entry of contentMap into the template resources in one "edit files" commit.
     */
    @RequestMapping("/api/code-studio-templates/resources/set-content-multiple")
    @AuditedCall({"msgType", "code-studio-templates-resources-save", "codeStudioTemplateId", "${codeStudioTemplateId}", "folderType", "${type}"})
    public void templateResourcesSetContentMultiple(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String contentMap) throws Exception {
        // The JSON is parsed before the transaction opens and before authentication, so a parse
        // error ends the request without opening a write.
        Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>(){});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);

            folderEditorService.setFolderContentList(resourcesRelFile, fileMap, t);
            t.commit("edit files");
        }
    }

    /**
     * Creates a file at path in the template resources, or a folder when isFolder is true, and
     * commits it as "create file".
     */
    @RequestMapping("/api/code-studio-templates/resources/create-content")
    @AuditedCall({"msgType", "code-studio-templates-resources-create", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public void templateResourcesCreateContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam boolean isFolder) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);

            folderEditorService.addFolderContent(resourcesRelFile, path, isFolder, t);
            t.commit("create file");
        }
    }

    /**
     * Removes the entry at path from the template resources and commits the change as "edit
     * file/folder".
     */
    @RequestMapping("/api/code-studio-templates/resources/delete-content")
    @AuditedCall({"msgType", "code-studio-templates-resources-delete", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public void templateResourcesDeleteContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);

            folderEditorService.removeFolderContent(resourcesRelFile, path, t);
            t.commit("edit file/folder");
        }
    }

    /**
     * Decompresses the file at path within the template resources and commits the result as
     * "decompress file".
     */
    @RequestMapping("/api/code-studio-templates/resources/decompress-content")
    @AuditedCall({"msgType", "code-studio-templates-resources-save", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public void templateResourcesDecompressContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }

            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);
            folderEditorService.decompressFolderContent(resourcesRelFile, path, t);
            t.commit("decompress file");
        }
    }

    /**
     * Renames a template resource entry to newName and returns the new FolderContent after
     * committing "rename file/folder".
     */
    @RequestMapping("/api/code-studio-templates/resources/rename-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-templates-resources-rename", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public FolderContent templateResourcesRenameContent(HttpServletRequest req,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam String newName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, false);

            FolderContent newContent = folderEditorService.renameFolderContent(resourcesRelFile, path, newName, t);
            t.commit("rename file/folder");
            return newContent;
        }
    }

    /**
     * Moves a template resource entry from path to toPath and returns the resulting FolderContent,
     * committed as "move file/folder".
     */
    @RequestMapping("/api/code-studio-templates/resources/move-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-templates-resources-save", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public FolderContent templateResourcesMoveContent(HttpServletRequest req,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam String toPath) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, false);

            FolderContent newContent = folderEditorService.moveFolderContent(resourcesRelFile, path, toPath, t);
            t.commit("move file/folder");
            return newContent;
        }
    }

    /**
     * Copies a template resource entry. The copy's name comes from FolderEditorService and is
     * reported in the returned FolderContent after the "copy file/folder" commit.
     */
    @RequestMapping("/api/code-studio-templates/resources/copy-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-templates-resources-save", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public FolderContent templateResourcesCopyContent(HttpServletRequest req,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);

            FolderContent newContent = folderEditorService.copyFolderContent(resourcesRelFile, path, t);
            t.commit("copy file/folder");
            return newContent;
        }
    }

    /**
     * Upload pre-check for template resources. It is read-only and not audited, and it requires
     * the same UPDATE privilege as the other template endpoints.
     */
    @AuditNotNeeded
    @RequestMapping("/api/code-studio-templates/resources/check-upload-content")
    @ResponseBody
    public UploadFeasabilities templateResourcesCheckUploadContent(HttpServletRequest req,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam List<String> filePaths) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, false);
            return folderEditorService.checkUploadContent(resourcesRelFile, path, filePaths, t);
        }
    }

    /**
     * Uploads one multipart file into the template resources. The Callable from uploadContent is
     * called before the "upload file" commit, all within the beginWriteForUI transaction.
     */
    @RequestMapping("/api/code-studio-templates/resources/upload-content")
    @ResponseBody
    @AuditedCall({"msgType", "code-studio-templates-resources-upload", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public FolderContent templateResourcesUploadContent(HttpServletRequest req,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path,
            @RequestParam("file") MultipartFile filePart) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, true);
            // The input stream and original file name come straight from the multipart part;
            // FolderEditorService decides where the file lands under path.
            Callable<FolderContent> callableUploadHandler = folderEditorService.uploadContent(resourcesRelFile, path, filePart.getInputStream(), filePart.getOriginalFilename(), t);
            FolderContent newContent = callableUploadHandler.call();
            t.commit("upload file");
            return newContent;
        }
    }

    /**
     * Streams a template resource file directly to the response while the read transaction is
     * open. Like the template preview endpoint, it authenticates through getMandatoryUserNoXSRF.
     */
    @RequestMapping(value = "/api/code-studio-templates/resources/download-content", method = RequestMethod.GET)
    @AuditedCall({"msgType", "code-studio-templates-resources-download", "codeStudioTemplateId", "${codeStudioTemplateId}", "path", "${path}"})
    public void templateResourcesDownloadContent(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String codeStudioTemplateId,
            @RequestParam String path) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            RelFile resourcesRelFile = CodeStudioTemplatesService.getTemplateResourcesRelFile(codeStudioTemplateId, false);

            folderEditorService.streamContent(resourcesRelFile, path, resp, t);
        }
    }

    /**
     * Declared last but static, so it is initialized with the class and is ready for setupGit. Its
     * messages go to the dku.codestudio.editfolder category.
     */
    private static final Logger logger = Logger.getLogger("dku.codestudio.editfolder");
}
