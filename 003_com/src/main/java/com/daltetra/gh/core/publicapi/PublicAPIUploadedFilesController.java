/*
 * Serves uploaded files through the public API: read a file's descriptor, download its content,
 * upload a new file from a multipart request and delete one by id. Each handler resolves an
 * AuthCtx and delegates to IUploadedFilesService. Upload differs from the rest: it carries
 * @AuditInline and emits its own audit records through AuditTrailService, with the new file id on
 * success and with the exception on failure.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIUploadedFilesController extends PublicAPIControllerBase {
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private MetaAuthService authService;
    @Autowired private IUploadedFilesService uploadedFilesService;

    @AuditedCall({"msgType", "uploaded-file-get-desc", "uploadedFileId", "${uploadedFileId}"})
    @RequestMapping(value = "/uploaded-file/{uploadedFileId}", method = RequestMethod.GET)
    public void getFileDesc(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String uploadedFileId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // Returns only the descriptor as JSON; the content itself is served by the download
        // endpoint below.
        writeJSON(resp, uploadedFilesService.getUploadedFileDesc(authCtx, uploadedFileId));
    }
    @AuditedCall({"msgType", "uploaded-file-get", "uploadedFileId", "${uploadedFileId}"})
    @RequestMapping(value = "/uploaded-file/{uploadedFileId}/download", method = RequestMethod.GET)
    public void getFile(HttpServletRequest req, HttpServletResponse resp,
                        @PathVariable String uploadedFileId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        UploadedFile file = uploadedFilesService.getUploadedFile(authCtx, uploadedFileId);
        // Streams the stored data with the descriptor's type and name instead of writing JSON.
        writeStream(resp, file.data, file.desc.type, file.desc.name);
    }

    /**
     * file is a required multipart part; its original filename, input stream and size are passed
     * straight to the service.
     */
    @AuditInline
    @RequestMapping(value = "/uploaded-files", method = RequestMethod.POST)
    @GovernAction(ActionType.UPLOADED_FILE_UPLOAD)
    public void uploadFile(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam MultipartFile file
    ) throws Exception {
        try {
            // Auth resolution sits inside the try, so a request whose credentials fail is also
            // recorded as an upload failure.
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);

            UploadedFileDesc uploadedFileDesc = uploadedFilesService.uploadFile(authCtx, file.getOriginalFilename(), file.getInputStream(), file.getSize());
            // The success record is emitted only after the service returns, so it carries the id
            // the service assigned.
            auditTrailService.generic("uploaded-file-upload")
                    .with("uploadedFileId", uploadedFileDesc.id)
                    .emit();

            writeJSON(resp, uploadedFileDesc);
        }
        catch (Exception e) {
            auditTrailService.failure("uploaded-file-upload", e).emit();
            // Rethrowing after the failure record lets the caller still see the error.
            throw e;
        }
    }

    @AuditedCall({"msgType", "uploaded-file-delete", "uploadedFileId", "${uploadedFileId}"})
    @RequestMapping(value = "/uploaded-file/{uploadedFileId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.UPLOADED_FILE_DELETE)
    public void deleteFile(HttpServletRequest req, HttpServletResponse resp,
                           @PathVariable String uploadedFileId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        uploadedFilesService.deleteUploadedFile(authCtx, uploadedFileId);
        // Delete answers with an empty JSON object rather than the removed descriptor.
        writeEmptyJSONObj(resp);
    }
}
