/*
 * Serves HTTP endpoints that let a user with the edit-lib-folders privilege list, read, preview,
 * create, edit, rename, move, copy, delete, decompress, upload and download files in a global code
 * zone chosen by the type parameter. Every endpoint checks the user inside a short read
 * transaction from the main TransactionService and closes it before it touches the zone. It then
 * opens a second transaction on the zone's own TransactionProvider. Reads use beginRead; changes
 * use beginWrite with the caller's AuthCtx and end with a commit message. Every
 * FolderEditorService call is rooted at RelFile.root(), and client paths are passed through as
 * given.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.code.GlobalCodeTransactionProviderService;
import com.daltetra.dip.code.GlobalCodeZone;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Admin controller for editing global code folders
 */
@Controller
public class AdminEditionController extends DIPInternalControllerBase {

    /**
     * Supplies the read transaction used only around the authentication and permission check, kept
     * separate from the zone's own transactions.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private FolderEditorService folderEditorService;
    @Autowired private IPermissionsService permissionsService;
    /**
     * Maps a GlobalCodeZone to the TransactionProvider whose transactions each folder operation
     * runs in.
     */
    @Autowired private GlobalCodeTransactionProviderService globalCodeTransactionProviderService;

    /**
     * Wraps getAndCheckEditorUser in its own read transaction from the main TransactionService and
     * closes it before returning, so the caller holds no transaction when it opens the zone's. If
     * the request has no user or the user lacks the privilege, the exception propagates and the
     * endpoint stops before reading the zone.
     */
    private AuthCtx getAndCheckEditorUser_NT(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            return getAndCheckEditorUser(req);
        }
    }

    /**
     * Expects a transaction to be open already. The user lookup comes first because the privilege
     * check needs the AuthCtx it returns.
     */
    private AuthCtx getAndCheckEditorUser(HttpServletRequest req) throws Exception {
        AuthCtx authCtx = authService.getMandatoryUser(req);
        permissionsService.checkEditLibFoldersPrivilege(authCtx);
        return authCtx;
    }

    private TransactionProvider getTransactionProvider(GlobalCodeZone zone) {
        return globalCodeTransactionProviderService.getTransactionProvider(zone);
    }

    /**
     * The ${...} entries in each audit annotation name request parameters of the same names.
     */
    @AuditedCall(value={"msgType", "admin-folder-edit-list", "folderType", "${type}"})
    @RequestMapping("/api/admin/folder-edition/list-contents")
    public void listContents(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type) throws Exception {
        getAndCheckEditorUser_NT(req);
        // The zone is looked up by name from the raw type parameter, and only after the permission
        // check has passed.
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (Transaction t = getTransactionProvider(zone).beginRead()) {
            // Returns the content listing from the zone root as JSON.
            writeJSON(resp, folderEditorService.getFolderContent(RelFile.root(), t));
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-get", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/get-content")
    public void getContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam boolean sendAnyway) throws Exception {
        getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (Transaction t = getTransactionProvider(zone).beginRead()) {
            // Reads the entry at path. sendAnyway is forwarded unchanged, and the fourth argument
            // is passed as null.
            writeJSON(resp, folderEditorService.getFolderContent(RelFile.root(), path, sendAnyway, null, t));
        }
    }

    /**
     * Unlike most endpoints here, this GET endpoint and downloadContent use getMandatoryUserNoXSRF
     * and write raw bytes rather than JSON.
     */
    @AuditedCall(value={"msgType", "admin-folder-edit-preview-image", "folderType", "${type}", "path", "${path}", "contentType", "${contentType}"})
    @RequestMapping(value = "/api/admin/folder-edition/preview-image", method= RequestMethod.GET)
    public void previewImage(HttpServletRequest req, HttpServletResponse resp,
                @RequestParam String type,
                @RequestParam String path,
                @RequestParam String contentType) throws Exception {

        // Runs before authentication. The same client-supplied string is echoed below as the
        // response Content-Type, so a value this check rejects never reaches the response.
        MimeTypesSecurity.failIfNotSafeImageType(contentType);

        // Inline form of getAndCheckEditorUser_NT that uses the NoXSRF user lookup instead.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkEditLibFoldersPrivilege(authCtx);
        }

        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        byte[] picData = null;

        // The image bytes are read fully into memory inside the zone transaction, and that
        // transaction is closed before anything is written to the response.
        try (Transaction t = getTransactionProvider(zone).beginRead()) {
            picData = folderEditorService.previewImageStream(RelFile.root(), path, t);
        }

        resp.setContentType(contentType);
        resp.getOutputStream().write(picData);
    }


    @AuditedCall(value={"msgType", "admin-folder-edit-save", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/set-content")
    public void setContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam String data) throws Exception {
        // Only the write endpoints keep the returned AuthCtx, because beginWrite needs it.
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            folderEditorService.setFolderContent(RelFile.root(), path, data, t);
            // The commit is reached only if setFolderContent returns without throwing. The
            // try-with-resources block closes the transaction in either case.
            t.commit("edit file");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-save", "folderType", "${type}"})
    @RequestMapping("/api/admin/folder-edition/set-content-multiple")
    public void setContentMultiple(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String contentMap) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        // contentMap is a JSON object from path to new file text. For example, an object mapping
        // a.py to x=1 and b/c.txt to hi gives two entries, written in one transaction under one
        // commit.
        Map<String, String> fileMap = JSON.parse(contentMap, new TypeToken<Map<String, String>>() {} );
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            folderEditorService.setFolderContentList(RelFile.root(), fileMap, t);
            t.commit("edit files");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-create", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/create-content")
    public void createContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam boolean isFolder) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            // isFolder decides whether path is created as a folder or as a file.
            folderEditorService.addFolderContent(RelFile.root(), path, isFolder, t);
            t.commit("create file");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-delete", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/delete-content")
    public void deleteContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            folderEditorService.removeFolderContent(RelFile.root(), path, t);
            t.commit("edit file/folder");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-save", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/decompress-content")
    public void decompressContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            folderEditorService.decompressFolderContent(RelFile.root(), path, t);
            t.commit("decompress file");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-save", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/rename-content")
    public void renameContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam String newName) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            // The service returns the updated content, which is written as JSON before commit is
            // called. Move and copy below follow the same order.
            Object newContent = folderEditorService.renameFolderContent(RelFile.root(), path, newName, t);
            writeJSON(resp, newContent);
            t.commit("rename file/folder");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-save", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/move-content")
    public void moveContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path, @RequestParam String toPath) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            // toPath is the destination and is passed to the service together with the source
            // path.
            Object newContent = folderEditorService.moveFolderContent(RelFile.root(), path, toPath, t);
            writeJSON(resp, newContent);
            t.commit("move file/folder");
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-save", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/copy-content")
    public void copyContent(HttpServletRequest req, HttpServletResponse resp, @RequestParam String type, @RequestParam String path) throws Exception {
        AuthCtx authCtx = getAndCheckEditorUser_NT(req);
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            // Copy takes only the source path.
            Object newContent = folderEditorService.copyFolderContent(RelFile.root(), path, t);
            writeJSON(resp, newContent);
            t.commit("copy file/folder");
        }
    }

    /**
     * Not audited. filePaths is a JSON array of path strings, such as x/a.txt and b.png. The
     * service's answer is computed in a read transaction with no commit and returned as JSON.
     */
    @AuditNotNeeded
    @RequestMapping("/api/admin/folder-edition/check-upload-content")
    public void checkUploadContent(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String type, @RequestParam String path, @RequestParam("filePaths") String filePathsData) throws Exception {
        getAndCheckEditorUser_NT(req);
        List<String> filePaths = JSON.parse(filePathsData, new TypeToken<List<String>>() { });
        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (Transaction t = getTransactionProvider(zone).beginRead()) {
            writeJSON(resp, folderEditorService.checkUploadContent(RelFile.root(), path, filePaths, t));
        }
    }

    @AuditedCall(value={"msgType", "admin-folder-edit-upload", "folderType", "${type}", "path", "${path}"})
    @RequestMapping("/api/admin/folder-edition/upload-content")
    public void uploadContent(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String type, @RequestParam String path, @RequestParam("file") MultipartFile filePart) throws Exception {

        // These are declared outside the try so the values set during the auth transaction survive
        // its closing. Because the zone is also resolved there, an unknown type fails before any
        // write transaction opens.
        AuthCtx authCtx;
        GlobalCodeZone zone;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkEditLibFoldersPrivilege(authCtx);
            zone = GlobalCodeZone.valueOf(type);
        }

        try (RWTransaction t = getTransactionProvider(zone).beginWrite(authCtx)) {
            // The service returns a Callable instead of doing the work at once. The multipart
            // stream and the original file name come straight from the uploaded part.
            Callable<FolderEditorService.FolderContent> callableUploadHandler = folderEditorService.uploadContent(RelFile.root(), path, filePart.getInputStream(), filePart.getOriginalFilename(), t);
            // Calling the Callable here makes the upload run while the write transaction is still
            // open.
            FolderEditorService.FolderContent newContent = callableUploadHandler.call();
            // Here the commit comes before the JSON result is written.
            t.commit("upload file");
            writeJSON(resp, newContent);
        }
    }


    @AuditedCall(value={"msgType", "admin-folder-edit-download", "folderType", "${type}", "path", "${path}"})
    @RequestMapping(value = "/api/admin/folder-edition/download-content", method = RequestMethod.GET)
    public void downloadContent(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String type, @RequestParam String path) throws Exception {

        // Same NoXSRF user lookup and privilege check as previewImage.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkEditLibFoldersPrivilege(authCtx);
        }

        GlobalCodeZone zone = GlobalCodeZone.valueOf(type);
        try (Transaction t = getTransactionProvider(zone).beginRead()) {
            // The service writes the file to the response itself while the zone's read transaction
            // is still open.
            folderEditorService.streamContent(RelFile.root(), path, resp, t);
        }
    }
}
