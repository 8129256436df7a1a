/*
 * Spring controller exposing public document-extraction endpoints under
 * /publicapi/projects/{projectKey}/document-extractors, which run VLM text and field extraction,
 * text and structured extraction, PDF conversion and screenshot extraction by delegating to
 * DocExtractionService. Each handler reads a JSON request (from the body for the VLM endpoints,
 * from a form parameter otherwise), fills defaults and validates it, then calls a shared
 * authorization helper before the service call. That helper checks project access, folder read
 * access and write privileges, and sets the compute resource usage context on the thread. Every
 * handler emits an audit event on both success and failure, and all but the PDF download turn
 * exceptions into error response objects. An uploaded multipart file is attached to a
 * LocalFileDocumentRef input before the service reads it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.DocExtractionService;
import com.daltetra.dip.docextraction.FieldsExtractor;
import com.daltetra.dip.docextraction.PdfConverter;
import com.daltetra.dip.docextraction.Screenshotter;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.TextExtractionResponseOrError;
import com.daltetra.dip.docextraction.common.chunks.TextChunk;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class PublicAPIDocExtractorController extends PublicAPIControllerBase {

	/**
	 * Injected collaborators: authService resolves the caller from the request, permissionsService
	 * and projectsService perform access checks, and transactionService provides the read
	 * transaction those checks run in.
	 */
	@Autowired private MetaAuthService authService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired ProjectsService projectsService;
	@Autowired private TransactionService transactionService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private DocExtractionService docExtractionService;

	@AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/vlm", method = RequestMethod.POST)
	public TextExtractionResponseOrError runVLMExtractor (
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey) throws Exception {
		
		// Declared outside the try so the catch block can audit whatever was parsed; it stays null
		// when body parsing itself fails, hence the null guards in the failure audit.
		ContentExtractor.Request.VLM request = null;
		try {
			request = getRequestBodyAs(req, ContentExtractor.Request.VLM.class);
			
			// A missing prompt is replaced by the summary extraction prompt, so the service always
			// receives a prompt; the LLM id has no such default.
			if (request.settings.llmPrompt == null) {
				request.settings.llmPrompt = ContentExtractor.getSummaryExtractionPrompt(null); 
			}
			
			require(request.settings.llmId != null, "LLM ID is required to run VLM extraction");

			// Uses the ImagesRef overload, which adds a folder read check only for managed-folder
			// images and never asks for a write check, since this endpoint writes no output
			// folder.
			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.imagesRef);
			
			// The service returns VLM chunks whose promptOutput holds the model text; below each
			// one becomes a TextChunk built with a null second argument.
			final List<? extends VlmExtractionChunk> vlmChunks = docExtractionService.runVLMextractor(authCtx, projectKey, request);

			// convert the VLM chunks to plain TextChunks for the returned object
			final List<TextChunk> textChunks = vlmChunks.stream()
					.map(vlmChunk -> TextChunk.build(vlmChunk.promptOutput, null))
					.toList();
			
			auditTrailService.generic("docextract-extract-vlm")
				.with("llmId", request.settings.llmId)
				.with("windowSize", request.settings.windowSize)
				.with("windowOverlap", request.settings.windowOverlap)
				.with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
				.emit();

			return TextExtractionResponseOrError.fromSuccess(textChunks);
			
		} catch (Exception e) {
			// Every request field is guarded because the exception may come from parsing, before
			// request was assigned.
			auditTrailService
				.failure("docextract-extract-vlm", e)
				.with("projectKey", projectKey)
				.with("llmId", request != null ? request.settings.llmId : null)
				.with("windowSize", request != null ? request.settings.windowSize : null)
				.with("windowOverlap", request != null ? request.settings.windowOverlap : null)
				.with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
				.emit();

			// The exception is wrapped in an error response rather than propagated, so the caller
			// receives an error body from this handler.
			return TextExtractionResponseOrError.fromError(e);
		}
	}

	@AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/fields/vlm", method = RequestMethod.POST)
	public FieldsExtractor.ResponseOrError.VLM runFieldsVLMExtractor (
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey) throws Exception {
		// Same shape as the VLM text endpoint, except that the service itself returns a
		// response-or-error object that is inspected rather than only relying on exceptions.
		FieldsExtractor.Request.VLM request = null;
		try {
			request = getRequestBodyAs(req, FieldsExtractor.Request.VLM.class);

			if (request.settings.llmPrompt == null) {
				// Default user prompt constant for field extraction, applied only when the client
				// sent none.
				request.settings.llmPrompt = FieldsExtractor.DEFAULT_FIELDS_EXTRACTION_USER_PROMPT;
			}

			require(request.settings.llmId != null, "LLM ID is required to run fields extraction");

			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.imagesRef);

			FieldsExtractor.ResponseOrError.VLM extractionResponse = docExtractionService.runFieldsVLMExtractor(authCtx, projectKey, request);
			// A not-ok response is audited as a failure with a synthetic Exception carrying
			// errorMessage, but it is still returned to the caller unchanged on the next branch.
			if (!extractionResponse.isNok()) {
				auditTrailService.generic("docextract-extract-fields-vlm")
					.with("projectKey", projectKey)
					.with("llmId", request.settings.llmId)
					.with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
					.emit();
			} else {
				auditTrailService.failure("docextract-extract-fields-vlm", new Exception(extractionResponse.errorMessage))
					.with("projectKey", projectKey)
					.with("llmId", request.settings.llmId)
					.with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
					.emit();
			}
			// Returned in both the ok and not-ok case; only thrown exceptions reach the catch
			// block below.
			return extractionResponse;
		} catch (Exception e) {
			auditTrailService
				.failure("docextract-extract-fields-vlm", e)
				.with("projectKey", projectKey)
				.with("llmId", request != null ? request.settings.llmId : null)
				.with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
				.emit();

			// Exceptions from parsing, validation, authorization or the service become an error
			// response of the same type.
			return FieldsExtractor.ResponseOrError.VLM.fromError(e);
		}
	}

	@AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/text", method = RequestMethod.POST)
	public ContentExtractor.ResponseOrError.TextFirstResponseDTO runTextExtractor (
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@RequestParam(value = "file", required=false) MultipartFile filePart) 
			throws Exception {
			
		ContentExtractor.Request.RawText request = null;
		try {
			// The request is read from the "extractionRequest" form parameter, or from "json" when
			// that one is absent, which lets it travel alongside the multipart file.
			request = parseRequest(
					req, 
					"extractionRequest", 
					ContentExtractor.Request.RawText.class);
			
			require(request.inputs.document != null, "Input document should not be null");
			// Null output folder means no write privilege check; only a managed-folder input
			// document adds a read check.
			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.document, null);
			
			final ContentExtractor.ResponseOrError.Tree res;
			
			if (filePart != null) {
				// Here, either the input document is a LocalFileDocument ref and we inject the uploaded file into it
				if (request.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef) {
					// The uploaded file is stored on the ref so the service reads the uploaded
					// bytes from it.
					localFileDocumentRef.multipartFile = filePart;
					// invoke the Local One
					res = docExtractionService.runExtractorFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, false, request.settings);
				} else {
					// An upload paired with any other ref type is rejected, and the exception is
					// audited and returned as an error below.
					throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + request.inputs.document.getClass().getName());
				}
			} else {
				// or, it is a ManagedFolderDocRef and we dispatch on the available type of input document ref
				if (request.inputs.document instanceof InputRefs.ManagedFolderDocumentRef documentRef) {
					// Without an upload, only managed-folder document refs are accepted by this
					// endpoint.
					res = docExtractionService.runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, false, request.settings);
				} else {
					throw new IllegalArgumentException("Document ref: " + request.inputs.document.getClass().getName() + " is not supported");
				}
			}
			
			auditTrailService.generic("docextract-extract-text")
				.with("projectKey", projectKey)
				.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
				.emit();
			// The extraction tree is converted to the text-first DTO with a false flag, the same
			// call used for the error path below.
			return res.toDTO(false);
			
			} catch (Exception e) {
				auditTrailService.failure("docextract-extract-text", e)
					.with("projectKey", projectKey)
					.with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
					.emit();
				// Errors go through Tree.fromError so failures and successes share the same DTO
				// shape.
				return ContentExtractor.ResponseOrError.Tree.fromError(e).toDTO(false);
			}
	}
	
	@AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/structured", method = RequestMethod.POST)
	public ContentExtractor.ResponseOrError.TextFirstResponseDTO runStructuredExtractor (
			HttpServletRequest req,
			HttpServletResponse resp,
			@PathVariable String projectKey,
			@RequestParam(value = "file", required=false) MultipartFile filePart) 
			throws Exception {
			
		ContentExtractor.Request.Structured request = null;
		try {
			request = parseRequest(
					req, 
					"extractionRequest", 
					ContentExtractor.Request.Structured.class);
			
			require(request.inputs.document != null, "Input document should not be null");
			// Normalized before authorization so the check and the service both see the bare
			// folder id, and a folder from another project is rejected here.
			request.settings.outputManagedFolderId = normalizeOutputManagedFolderId(projectKey, request.settings.outputManagedFolderId);
			// Passing a non-null output folder makes the helper require WRITE_CONF on the project.
			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.document, request.settings.outputManagedFolderId);
			
			final ContentExtractor.ResponseOrError.Tree res;
			
			if (filePart != null) {
				// Here, either the input document is a LocalFileDocument ref and we inject the uploaded file into it
				if (request.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef) {
					localFileDocumentRef.multipartFile = filePart;
					// invoke the Local One
					res = docExtractionService.runExtractorFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, true, request.settings);
				} else {
					throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + request.inputs.document.getClass().getName());
				}
			} else {
				// or, it is a ManagedFolderDocRef and we dispatch on the available type of input document ref
				if (request.inputs.document instanceof InputRefs.ManagedFolderDocumentRef documentRef) {
					res = docExtractionService.runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, true, request.settings);
				} else {
					throw new IllegalArgumentException("Document ref: " + request.inputs.document.getClass().getName() + " is not supported");
				}
			}
			
			// The success audit also records maxSectionDepth, the structured-only setting.
			auditTrailService.generic("docextract-extract-structured")
				.with("projectKey", projectKey)
				.with("maxSectionDepth", request.settings.maxSectionDepth)
				.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
				.emit();
			return res.toDTO(false);
			
			} catch (Exception e) {
				auditTrailService.failure("docextract-extract-structured", e)
					.with("projectKey", projectKey)
					.with("maxSectionDepth", request != null ? request.settings.maxSectionDepth : null)
					.with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
					.emit();
				return ContentExtractor.ResponseOrError.Tree.fromError(e).toDTO(false);
			}
	}

	@AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/convert/to-pdf/download", method = RequestMethod.POST)
	public void runPDFConverterAndDownload(
			HttpServletRequest req, 
			HttpServletResponse resp, 
			@PathVariable String projectKey,
			@RequestParam(value = "file", required=false) MultipartFile filePart) throws Exception {

		PdfConverter.PDFConverterRequest request = null;
		// Kept outside the try so the failure audit can report the file name once it has been
		// resolved.
		String fileName = null;
		try {
			request = parseRequest(
					req,
					"conversionRequest",
					PdfConverter.PDFConverterRequest.class);
			
			require(request.inputs.document != null, "Input document should not be null");
					
			// The uploaded file's original name wins; without an upload the document ref's file
			// path is used, or null.
			fileName = (filePart != null ? filePart.getOriginalFilename() : Optional.ofNullable(request.inputs)
					.map(i -> i.document)
					.map(InputRefs.DocumentRef::getFilePath)
					.orElse(null));
					
			// Null output folder: this endpoint streams the PDF back, so no write privilege is
			// checked even if outputManagedFolderRef is set.
			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.document, null);

			// The service converts to a PDF file; the upload, if any, is passed alongside the
			// request rather than attached to the ref.
			File file = docExtractionService.runPDFConversionFromDocumentRef(authCtx, projectKey, filePart,request);

			// The file is read with automatic decompression and streamed with the PDF mime type
			// and the produced file's name.
			writeStream(resp, DKUFileUtils.readWithAutoDecompress(file), MimeTypeUtils.fromExtension("pdf").mimeType, file.getName());
			
			auditTrailService.generic("docextract-to-pdf-download")
				.with("projectKey", projectKey)
				.with("fileName", fileName)
				.with("outputManagedFolderId", request.outputManagedFolderRef)
				.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
				.emit();
		} catch (Exception e) {
			auditTrailService.failure("docextract-to-pdf-download", e)
				.with("projectKey", projectKey)
				.with("fileName", fileName)
				.with("outputManagedFolderId", request != null ? request.outputManagedFolderRef : null)
				.with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
				.emit();
			// Unlike the other handlers, the exception is rethrown after auditing, because this
			// void handler has no response object to carry an error.
			throw e;
		}
	}

    @AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/convert/to-pdf", method = RequestMethod.POST)
	public PdfConverter.PDFConverterResponseOrError runPDFConverter(
			HttpServletRequest req, 
			HttpServletResponse resp, 
			@PathVariable String projectKey,
			@RequestParam(value = "file", required=false) MultipartFile filePart) throws Exception {

		PdfConverter.PDFConverterRequest request = null;
		String fileName = null;
		try {
			request = parseRequest(
					req,
					"conversionRequest",
					PdfConverter.PDFConverterRequest.class);
			
			require(request.inputs.document != null, "Input document should not be null");
			// This variant must write to a managed folder, so a blank outputManagedFolderRef is
			// rejected here; the download endpoint covers the no-folder case.
			require(
					StringUtils.isNotBlank(request.outputManagedFolderRef),
					"outputManagedFolderRef is required when writing the output file to a managed folder, use convert/to-pdf/download endpoint to download directly");
					
			fileName = (filePart != null ? filePart.getOriginalFilename() : Optional.ofNullable(request.inputs)
					.map(i -> i.document)
					.map(InputRefs.DocumentRef::getFilePath)
					.orElse(null));
			
			// Normalization replaces the ref with the bare folder id and rejects folders of other
			// projects; it happens before authorization so the write check applies.
			request.outputManagedFolderRef = normalizeOutputManagedFolderId(projectKey, request.outputManagedFolderRef);
			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.document, request.outputManagedFolderRef);

			// The service returns an ok flag and a throwable rather than throwing, so the result
			// is audited on both branches below.
			PdfConverter.PDFConverterResponseOrError res = docExtractionService.runPDFConversionFromDocumentRefAndWriteOutputFileToManagedFolder(authCtx, projectKey, request.inputs.document, filePart, request);

			if (res.ok) {
				auditTrailService.generic("docextract-to-pdf")
					.with("projectKey", projectKey)
					.with("fileName", fileName)
					.with("outputManagedFolderId", request.outputManagedFolderRef)
					.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
					.emit();
			} else {
				// A not-ok result is audited with the service's throwable and still returned as
				// is.
				auditTrailService.failure("docextract-to-pdf", res.throwable)
					.with("projectKey", projectKey)
					.with("fileName", fileName)
					.with("outputManagedFolderId", request.outputManagedFolderRef)
					.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
					.emit();
			}
			return res;
		} catch (Exception e) {
			auditTrailService.failure("docextract-to-pdf", e)
				.with("projectKey", projectKey)
				.with("fileName", fileName)
				.with("outputManagedFolderId", request != null ? request.outputManagedFolderRef : null)
				.with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
				.emit();
			return PdfConverter.PDFConverterResponseOrError.fromError(e);
		}
	}


	@AuditInline
	@ResponseBody
	@RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/screenshotter", method = RequestMethod.POST)
	public Screenshotter.ScreenshotterResponseOrError runScreenshotter(
			HttpServletRequest req, 
			HttpServletResponse resp, 
			@PathVariable String projectKey,
			@RequestParam(value = "file", required=false) MultipartFile filePart) throws Exception {
		
		Screenshotter.ScreenshotterRequest request = null;
		try {
			request = parseRequest(
					req,
					"screenshotRequest",
					Screenshotter.ScreenshotterRequest.class);

			require(request.inputs.document != null, "Input document should not be null");
			// Normalized before authorization, as in the structured and PDF endpoints, so a
			// non-null output folder triggers the write privilege check.
			request.settings.outputManagedFolderRef = normalizeOutputManagedFolderId(projectKey, request.settings.outputManagedFolderRef);
			AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, request.inputs.document, request.settings.outputManagedFolderRef);

			Screenshotter.ScreenshotterResponseOrError res;

			// Dispatch order: an upload requires a local-file ref; otherwise managed-folder and
			// temporary refs each have their own service call, and anything else is rejected.
			if (filePart != null) {
				// the uploaded file is injected into the LocalFileDocumentRef
				if (!(request.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
					throw new IllegalArgumentException("If the request contains a multipart file, the input document Ref should be LocalFileDocumentRef");
				}
				localFileDocumentRef.multipartFile = filePart;

				// invoke the Local One
				res = docExtractionService.extractScreenshotsFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, request.settings);

			} else if (request.inputs.document instanceof InputRefs.ManagedFolderDocumentRef managedFolderDocumentRef) {
				res = docExtractionService.extractScreenshotsFromManagedFolderDocumentRef(authCtx, projectKey, managedFolderDocumentRef, request.settings);

			} else if (request.inputs.document instanceof InputRefs.TmpDocumentRef tmpDocumentRef) {
				// Temporary document refs are accepted only by this endpoint among those shown.
				res = docExtractionService.extractScreenshotsFromTmpDocumentRef(authCtx, projectKey, tmpDocumentRef, request.settings);

			} else {
				throw new IllegalArgumentException("Document ref is not supported");
			}
			
			// The success audit records the paging fields lastResultIndex, hasMoreResults and
			// totalResults returned by the service.
			if (res.ok) { 
				auditTrailService.generic("docextract-screenshot")
					.with("lastResultIndex", res.lastResultIndex)
					.with("hasMoreResults", res.hasMoreResults)
					.with("totalResults", res.totalResults)
					.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
					.emit();
			} else {
				auditTrailService.failure("docextract-screenshot", res.throwable)
					.with("projectKey", projectKey)
					.with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
					.emit();
			}
			return res;
		} catch (Exception e) {
			auditTrailService.failure("docextract-screenshot", e)
				.with("projectKey", projectKey)
				.with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
				.emit();
			return Screenshotter.ScreenshotterResponseOrError.fromError(e);
		}
	}
	
	/**
	 * Resolves the input folder from a document ref: only ManagedFolderDocumentRef inputs need a
	 * folder read check, while local and temporary refs need only project access.
	 */
	private AuthCtx authAndCheckAccessAndSetCRUContext(
			HttpServletRequest req, 
			String projectKey,
			InputRefs.DocumentRef inputDocument,
			@Nullable String outputManagedFolderRef)
			throws DKUSecurityException, IOException {

		final String inputManagedFolderRef;

		if (inputDocument instanceof InputRefs.ManagedFolderDocumentRef inputManagedFolderImagesRef) {
			inputManagedFolderRef = inputManagedFolderImagesRef.managedFolderRef;
		} else {
			inputManagedFolderRef = null;
		}

		return authAndCheckAccessAndSetCRUContextFromFolders(req, projectKey, inputManagedFolderRef, outputManagedFolderRef);
	}
	
	/**
	 * ImagesRef variant: only ManagedFolderImagesRef inputs add a read check, and no output folder
	 * is ever checked for write.
	 */
	private AuthCtx authAndCheckAccessAndSetCRUContext(
			HttpServletRequest req, 
			String projectKey,
			InputRefs.ImagesRef inputImages) 
			throws DKUSecurityException, IOException {

		final String inputManagedFolderRef;
		if (inputImages instanceof InputRefs.ManagedFolderImagesRef inputManagedFolderImagesRef) {
			inputManagedFolderRef = inputManagedFolderImagesRef.managedFolderRef;
		} else {
			inputManagedFolderRef = null;
		}

		return authAndCheckAccessAndSetCRUContextFromFolders(req, projectKey, inputManagedFolderRef, null);
	}

	/**
	 * Shared authorization path for all endpoints; the checks run inside a read transaction that
	 * try-with-resources closes on return or on exception.
	 */
	private AuthCtx authAndCheckAccessAndSetCRUContextFromFolders(HttpServletRequest req, String projectKey,
			@Nullable String inputManagedFolderRef,
			@Nullable String outputManagedFolderId) throws DKUSecurityException, IOException {
		
		try (Transaction t = transactionService.beginRead()) {
			// Resolves the caller's ticket or API key; the usage object is kept for the resource
			// usage context set at the end.
			AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
			AuthCtx authCtx = authCtxUsage.getAuthCtx();

			// Check project access
			permissionsService.checkAnyProjectAccess(authCtx, projectKey);

			boolean areReadPermissionsNeeded = inputManagedFolderRef != null;
			if (areReadPermissionsNeeded) {
				// The folder ref is resolved relative to projectKey before the read-and-use check
				// on that location.
				AnyLoc loc = AnyLoc.resolveSmart(projectKey, inputManagedFolderRef);
				projectsService.failIfNoManagedFolderReadUseAccess(authCtx, loc, projectKey);
			}

			boolean areWritePermissionsNeeded = outputManagedFolderId != null;
			if (areWritePermissionsNeeded) {
				// Write access is checked as the project-level WRITE_CONF privilege, not per
				// folder; the folder itself was already restricted to this project by
				// normalization.
				permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
			}

			// Track compute resource usage for this thread
			ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
			return authCtx;	
		}
	}

	/**
	 * Turns an output folder smart name into a bare folder id; null passes through as null, which
	 * later means no write check.
	 */
	@Nullable
	private String normalizeOutputManagedFolderId(String projectKey, @Nullable String outputManagedFolderRef) {
		if (outputManagedFolderRef == null) {
			return null;
		}
		SmartObjectRef outputManagedFolder = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, outputManagedFolderRef);

		// managed folders shared from other projects are not supported
		String folderProjectKey = outputManagedFolder.getProjectKey(projectKey);
		require(
			projectKey.equalsIgnoreCase(folderProjectKey),
			"outputManagedFolderRef must point to a managed folder in the requested project, not a shared managed folder");

		// Only the object id is returned, so callers work with the folder id of the requested
		// project.
		return outputManagedFolder.objectId;
	}

	/**
	 * Parses a JSON request from a named request parameter, falling back to "json", and uses only
	 * the first value when several are sent.
	 */
	private <T> T parseRequest(HttpServletRequest req, String parameterName, Class<T> clazz) {
		// falls back to the "json" parameter when the named parameter is absent
		String[] parameterValues = req.getParameterValues(parameterName);
		if (parameterValues == null || parameterValues.length == 0) {
			parameterValues = req.getParameterValues("json");
		}
		
		try {
			// If neither parameter exists, parameterValues is null and indexing it throws inside
			// the try, so the caller gets an IllegalArgumentException naming the expected
			// parameter.
			final T request = JSON.parse(parameterValues[0], clazz);
			return request;
		} catch (Exception e) {
			throw new IllegalArgumentException("Expected parameter: " + parameterName, e);
		}
	}

	/**
	 * Builds the audit string for an image input; for example a folder ref "imgs" with paths
	 * ["a.png", null] gives "managedFolder:imgs:[a.png, null]", with blank refs and null lists
	 * also printed as "null".
	 */
	private static String logImagesRefForAudit(@Nullable InputRefs.ImagesRef images) {
		if (images == null) {
			return "null";
		}
		if (images instanceof InputRefs.ManagedFolderImagesRef managedFolderImagesRef) {
			return "managedFolder:"
					+ StringUtils.defaultIfBlank(managedFolderImagesRef.managedFolderRef, "null")
					+ ":["
					+ (managedFolderImagesRef.imagesPaths == null
							? "null"
							: managedFolderImagesRef.imagesPaths.stream()
									.map(path -> path == null ? "null" : path)
									.collect(Collectors.joining(", ")))
					+ "]";
		}
		// Any image ref that is not a managed-folder ref is logged only as "inline:images",
		// without its content.
		return "inline:images";
	}

	/**
	 * Builds the audit string for a document input, taking the upload's original name first and
	 * the ref's file path otherwise.
	 */
	private static String logDocRefForAudit(@Nullable InputRefs.DocumentRef document, @Nullable MultipartFile filePart) {
		String fileName = filePart != null
			? filePart.getOriginalFilename()
			: Optional.ofNullable(document)
				.map(InputRefs.DocumentRef::getFilePath)
				.orElse(null);
		// With no resolvable name the result is "null" even when a document ref is present.
		if (fileName == null) {
			return "null";
		}
		if (document instanceof InputRefs.ManagedFolderDocumentRef managedFolderDocumentRef) {
			return "managedFolder:" + StringUtils.defaultIfBlank(managedFolderDocumentRef.managedFolderRef, "null") + ":" + fileName;
		}
		// Every non-managed-folder ref, including temporary refs, is labelled localFile; for
		// example an upload named report.docx gives "localFile:report.docx".
		return "localFile:" + fileName;
	}
}
