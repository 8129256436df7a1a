/*
 * Serves HTTP endpoints under /api/uploaded-files to describe, download, upload and delete stored
 * files through IUploadedFilesService. Each handler first resolves the caller's AuthCtx inside a
 * short read transaction, then passes that context to the service after the transaction has
 * closed. Results go back as JSON, except the download, which streams the raw bytes. The upload
 * handler emits its own success and failure audit events, while the other handlers use
 * @AuditedCall with the uploadedFileId request parameter substituted into the message.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.uploaded_files.UploadedFile;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.uploaded_files.IUploadedFilesService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartResolver;

@Controller
@RequestMapping(value= {"/api/uploaded-files"})
public class UploadedFilesController extends DIPInternalControllerBase {

	@Autowired
	private AuditTrailService auditTrailService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private UIAuthService authService;

	@Autowired
	private MultipartResolver resolver;

	@Autowired
	private IUploadedFilesService uploadedFilesService;

	// Big file uploads (no size limit, buffered on disk under tmp/upload-multipart once they exceed
	// 1MB) are set by the multipart config of the dispatcher servlet in GHBackendInitializer.

	@AuditedCall({"msgType", "uploaded-file-get-desc", "uploadedFileId", "${uploadedFileId}"})
	@RequestMapping(value= {"/get-desc"}, method=RequestMethod.GET)
	public void getFileDesc(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadedFileId) throws Exception {
		AuthCtx authCtx;
		// The try-with-resources closes the read transaction as soon as the user is resolved;
		// authCtx is declared outside the block so it stays usable for the service call.
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		writeJSON(resp, uploadedFilesService.getUploadedFileDesc(authCtx, uploadedFileId));
	}

	@AuditedCall({"msgType", "uploaded-file-get", "uploadedFileId", "${uploadedFileId}"})
	@RequestMapping(value= {"/get"}, method=RequestMethod.GET)
	public void getFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadedFileId) throws Exception {
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			// Only this handler uses the NoXSRF variant of the user lookup; the other three call
			// getMandatoryUser.
			authCtx = authService.getMandatoryUserNoXSRF(req);
		}

		UploadedFile file = uploadedFilesService.getUploadedFile(authCtx, uploadedFileId);
		// The stored descriptor supplies the content type and file name for the response, and
		// file.data is written as the body.
		writeStream(resp, file.data, file.desc.type, file.desc.name);
	}

	@AuditInline
	@RequestMapping(value= {"/upload"}, method=RequestMethod.POST)
	@GovernAction(ActionType.UPLOADED_FILE_UPLOAD)
	public void uploadFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam MultipartFile file) throws Exception {
		// The try wraps the whole flow, including the user lookup, so any failure produces a
		// failure audit event before it propagates.
		try {
			AuthCtx authCtx;
			try(Transaction t = transactionService.beginRead()) {
				authCtx = authService.getMandatoryUser(req);
			}
			// The client's original filename and the part's reported size are passed with the
			// stream.
			UploadedFileDesc uploadedFileDesc = uploadedFilesService.uploadFile(authCtx, file.getOriginalFilename(), file.getInputStream(), file.getSize());

			// The success event is emitted only after the service returns, so it can carry the new
			// file's id.
			auditTrailService.generic("uploaded-file-upload")
				.with("uploadedFileId", uploadedFileDesc.id)
				.emit();

			writeJSON(resp, uploadedFileDesc);
		} catch (Exception e) {
			auditTrailService.failure("uploaded-file-upload", e).emit();
			// Rethrowing keeps the original exception for the framework's error handling after it
			// has been audited.
			throw e;
		}
	}

	@AuditedCall({"msgType", "uploaded-file-delete", "uploadedFileId", "${uploadedFileId}"})
	@RequestMapping(value= {"/delete"}, method=RequestMethod.DELETE)
	@GovernAction(ActionType.UPLOADED_FILE_DELETE)
	public void deleteFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String uploadedFileId) throws Exception {
		AuthCtx authCtx;
		try(Transaction t = transactionService.beginRead()) {
			authCtx = authService.getMandatoryUser(req);
		}
		uploadedFilesService.deleteUploadedFile(authCtx, uploadedFileId);
		// An empty JSON object marks success, since deletion returns no data.
		writeEmptyJSONObj(resp);
	}

}
