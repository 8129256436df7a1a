/*
 * Serves a signed-in user's per-user folder editor over HTTP: listing, reading, previewing,
 * writing, creating, deleting, unpacking, renaming, moving, copying, uploading and downloading
 * files. Each endpoint resolves the type parameter to a sync zone and authenticates the caller
 * inside a short read transaction on the main transaction service. It then opens a second
 * transaction on the store behind that zone and delegates to FolderEditorService with that user's
 * zone root. Versioned zones use the main transaction service; resource zones use a separate
 * provider rooted at lib/user-data, which setupGit builds once at startup. Mutating endpoints
 * commit with a fixed message after the service call returns.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.plugins.dev.FolderEditorService.FolderContent;
import com.daltetra.dip.plugins.dev.FolderEditorService.UploadFeasabilities;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.UIAuthService;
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
public class UserContentsEditionController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private FolderEditorService folderEditorService;

    /**
     * Store for resource zones; it stays null until setupGit runs, so beginZoneRead and
     * beginZoneWrite rely on Spring having called setupGit before any request arrives.
     */
    private TransactionProvider libUserDataTransactionProvider;

    /**
     * Runs once after injection: it creates the lib/user-data directory if needed before building
     * the provider over it, then keeps the provider in libUserDataTransactionProvider.
     */
    @PostConstruct
    public void setupGit() throws IOException {
        logger.debug("Init userdataedit service");
        File libUserData = ApplicationConfigurator.getFile("lib", "user-data");
        DKUFileUtils.mkdirs(libUserData);
        libUserDataTransactionProvider = new TransactionProvider(libUserData, new DSSTransactionProviderSettings(false, true, false, true));
        logger.debug("Done init userdataedit service");
    }

    /**
     * Authenticates the request through the auth service, which declares DKUSecurityException;
     * every caller wraps it in a read transaction on the main store.
     */
    private AuthCtx getAndCheckUser(HttpServletRequest req) throws IOException, DKUSecurityException {
        final AuthCtx user = authService.getMandatoryUser(req);
        return user;
    }

    /**
     * Variant without the XSRF check, used only by previewImage and downloadContent, the two GET
     * endpoints that write raw bytes to the response.
     */
    private AuthCtx getAndCheckUserNoXSRF(HttpServletRequest req) throws IOException, DKUSecurityException {
        final AuthCtx user = authService.getMandatoryUserNoXSRF(req);
        return user;
    }

    /**
     * Chooses the read store by the zone's runtime class: UserVersionedZone reads the main store
     * and UserResourcesZone reads the lib/user-data provider. Any other zone class fails with
     * IllegalArgumentException naming the zone.
     */
    private Transaction beginZoneRead(CodeStudioSyncZones.SyncZone syncZone) {
        if (syncZone instanceof CodeStudioSyncZones.UserVersionedZone) {
            return transactionService.beginRead();
        } else if (syncZone instanceof CodeStudioSyncZones.UserResourcesZone) {
            return libUserDataTransactionProvider.beginRead();
        } else {
            throw new IllegalArgumentException("Unexpected file zone " + syncZone.codeStudioName());
        }
    }

    /**
     * Write counterpart of beginZoneRead with the same routing and the same failure for other zone
     * classes; both branches pass authCtx when opening the write.
     */
    private RWTransaction beginZoneWrite(AuthCtx authCtx, CodeStudioSyncZones.SyncZone syncZone) {
        if (syncZone instanceof CodeStudioSyncZones.UserVersionedZone) {
            return transactionService.beginWriteAsLoggedInUser(authCtx);
        } else if (syncZone instanceof CodeStudioSyncZones.UserResourcesZone) {
            return libUserDataTransactionProvider.beginWrite(authCtx);
        } else {
            throw new IllegalArgumentException("Unexpected file zone " + syncZone.codeStudioName());
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-list", "folderType", "${type}" })
    @RequestMapping("/api/myprofile/folder-edition/list-contents")
    @ResponseBody
    public List<FolderContent> listContents(HttpServletRequest req, @RequestParam String type) throws Exception {
        // In every endpoint, zone resolution comes before authentication.
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        // The authentication transaction closes before the zone transaction opens, so the two
        // never overlap, even when both use the main store.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }

        try(Transaction t = beginZoneRead(syncZone)) {
            // rootRelFile gives this user's root for the zone, and the whole listing is computed
            // inside the zone read transaction.
            return folderEditorService.getFolderContent(syncZone.rootRelFile(authCtx, null), t);
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-get", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/get-content")
    @ResponseBody
    public FolderContent getContent(HttpServletRequest req, @RequestParam String type, @RequestParam String path, @RequestParam boolean sendAnyway) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }

        try(Transaction t = beginZoneRead(syncZone)) {
            // path and sendAnyway are forwarded unchanged, together with the zone root and a null
            // fourth argument.
            return folderEditorService.getFolderContent(syncZone.rootRelFile(authCtx, null), path, sendAnyway, null, t);
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-preview-image", "path", "${path}", "contentType", "${contentType}" })
    @RequestMapping(value = "/api/myprofile/folder-edition/preview-image", method = RequestMethod.GET)
    public void previewImage(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam String contentType) throws Exception {
        // The content type is validated before the zone lookup and authentication, because it is
        // echoed back unchanged as the response Content-Type.
        MimeTypesSecurity.failIfNotSafeImageType(contentType);
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUserNoXSRF(req);
        }
        // The image is buffered fully in memory inside the transaction and written only after the
        // transaction closes, unlike downloadContent, which streams while its transaction is still
        // open.
        byte[] picData;
        try(Transaction t = beginZoneRead(syncZone)) {
            picData = folderEditorService.previewImageStream(syncZone.rootRelFile(authCtx, null), path, t);
        }
        // The header has to be set before the body bytes go to the output stream.
        resp.setContentType(contentType);
        resp.getOutputStream().write(picData);
    }

    @AuditedCall({ "msgType", "user-folder-edit-save", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/set-content")
    public void setContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam String data) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.setFolderContent(syncZone.rootRelFile(authCtx, null), path, data, t);
            // commit is reached only when setFolderContent returns normally; an exception skips it
            // and leaves the transaction to be closed by try-with-resources.
            t.commit("edit file");
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-save", "folderType", "${type}" })
    @RequestMapping("/api/myprofile/folder-edition/set-content-multiple")
    public void setContentMultiple(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type,
            @RequestParam String contentMap) throws Exception {
        // The JSON map is parsed before the zone lookup and authentication, so malformed input
        // fails first; for example, {"a.py":"x=1","b.py":""} yields two entries.
        Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>() {
        });
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        // Every entry of fileMap is written in this single write transaction and recorded by the
        // one commit below.
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.setFolderContentList(syncZone.rootRelFile(authCtx, null), fileMap, t);
            t.commit("edit files");
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-create", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/create-content")
    public void createContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam boolean isFolder) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // isFolder is forwarded as is to decide between creating a folder and creating a file
            // at path.
            folderEditorService.addFolderContent(syncZone.rootRelFile(authCtx, null), path, isFolder, t);
            t.commit("create file");
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-delete", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/delete-content")
    public void deleteContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            folderEditorService.removeFolderContent(syncZone.rootRelFile(authCtx, null), path, t);
            t.commit("edit file/folder");
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-save", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/decompress-content")
    public void decompressContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // The unpacking runs inside the write transaction and is recorded by the single commit
            // that follows.
            folderEditorService.decompressFolderContent(syncZone.rootRelFile(authCtx, null), path, t);
            t.commit("decompress file");
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-save", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/rename-content")
    @ResponseBody
    public FolderContent renameContent(HttpServletRequest req, @RequestParam String type, @RequestParam String path, @RequestParam String newName) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        FolderContent newContent;
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // The service result is captured before commit and returned only after the commit
            // succeeds, because the return statement follows t.commit.
            newContent = folderEditorService.renameFolderContent(syncZone.rootRelFile(authCtx, null), path, newName, t);
            t.commit("rename file/folder");
            return newContent;
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-save", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/move-content")
    @ResponseBody
    public FolderContent moveContent(HttpServletRequest req, @RequestParam String type, @RequestParam String path, @RequestParam String toPath) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        FolderContent newContent;
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // toPath is forwarded as the destination, with the same capture-then-commit order as
            // renameContent.
            newContent = folderEditorService.moveFolderContent(syncZone.rootRelFile(authCtx, null), path, toPath, t);
            t.commit("move file/folder");
            return newContent;
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-save", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/copy-content")
    @ResponseBody
    public FolderContent copyContent(HttpServletRequest req, @RequestParam String type, @RequestParam String path) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        FolderContent newContent;
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // No destination parameter is given, so the service decides where the copy goes and
            // reports it in the returned FolderContent.
            newContent = folderEditorService.copyFolderContent(syncZone.rootRelFile(authCtx, null), path, t);
            t.commit("copy file/folder");
            return newContent;
        }
    }

    /**
     * Read-only, unaudited pre-check that asks the service whether filePaths can be uploaded into
     * path; it opens only read transactions and changes nothing.
     */
    @AuditNotNeeded
    @RequestMapping("/api/myprofile/folder-edition/check-upload-content")
    @ResponseBody
    public UploadFeasabilities checkUploadContent(HttpServletRequest req, @RequestParam String type, @RequestParam String path, @RequestParam List<String> filePaths) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        try(Transaction t = beginZoneRead(syncZone)) {
            return folderEditorService.checkUploadContent(syncZone.rootRelFile(authCtx, null), path, filePaths, t);
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-upload", "folderType", "${type}", "path", "${path}" })
    @RequestMapping("/api/myprofile/folder-edition/upload-content")
    @ResponseBody
    public FolderContent uploadContent(HttpServletRequest req, @RequestParam String type, @RequestParam String path, @RequestParam("file") MultipartFile filePart)
            throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUser(req);
        }
        try(RWTransaction t = beginZoneWrite(authCtx, syncZone)) {
            // The service returns a Callable instead of doing the work itself; calling it here,
            // before commit, keeps the upload inside the write transaction. The multipart part
            // supplies both the input stream and the client's original file name.
            Callable<FolderContent> callableUploadHandler = folderEditorService.uploadContent(syncZone.rootRelFile(authCtx, null), path, filePart.getInputStream(),
                    filePart.getOriginalFilename(), t);
            FolderContent newContent = callableUploadHandler.call();
            t.commit("upload file");
            return newContent;
        }
    }

    @AuditedCall({ "msgType", "user-folder-edit-download", "path", "${path}" })
    @RequestMapping(value = "/api/myprofile/folder-edition/download-content", method = RequestMethod.GET)
    public void downloadContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path) throws Exception {
        CodeStudioSyncZones.SyncZone syncZone = CodeStudioSyncZones.lookup(type);

        // check authz
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = getAndCheckUserNoXSRF(req);
        }
        try(Transaction t = beginZoneRead(syncZone)) {
            // The service writes directly to the response while the zone read transaction stays
            // open.
            folderEditorService.streamContent(syncZone.rootRelFile(authCtx, null), path, resp, t);
        }
    }

    /**
     * Static, so it is initialized when the class loads and is ready when setupGit logs.
     */
    private static final Logger logger = Logger.getLogger("dku.user.editfolder");
}
