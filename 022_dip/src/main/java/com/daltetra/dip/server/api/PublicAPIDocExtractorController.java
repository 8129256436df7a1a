/*
 * Exposes project-scoped public API endpoints for document extraction: VLM text extraction and VLM
 * field extraction from images, text and structured extraction from documents, PDF conversion
 * (streamed back or written to a managed folder) and page screenshots. Each endpoint follows the
 * same path. It parses the request from the body or a form parameter, checks it, authenticates and
 * checks project access inside a read transaction, hands the work to the document extraction
 * service, then emits a success or failure audit event. Exceptions become error response objects,
 * except in the PDF download endpoint, which rethrows them. When a multipart file is sent, it is
 * attached to the parsed local-file reference before the service call.
 */
package com.daltetra.dip.server.api;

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
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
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

/**
 * The only fields are the injected services, so the endpoints share no mutable per-request state
 * through this controller.
 */
@Controller
public class PublicAPIDocExtractorController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private DocExtractionService docExtractionService;


    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/vlm", method = RequestMethod.POST)
    public TextExtractionResponseOrError runVLMExtractor(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Declared outside the try so the catch block can audit whatever was parsed. It stays null
        // when reading the body fails, which is why every field read in the catch is null-guarded.
        ContentExtractor.Request.VLM request = null;
        try {

            request = getRequestBodyAs(req, ContentExtractor.Request.VLM.class);
            // A missing prompt is filled with the default summary prompt before the LLM ID check,
            // so only the LLM ID is mandatory in the settings.
            if (request.settings.llmPrompt == null) {
                request.settings.llmPrompt = ContentExtractor.getSummaryExtractionPrompt(null);
            }
            require(request.settings.llmId != null, "LLM ID is required to run VLM extraction");

            // Running a VLM over images reads project data only, so project access without the
            // write privilege is enough here.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ false);

            List<? extends VlmExtractionChunk> vlmChunks = docExtractionService.runVLMextractor(authCtx, projectKey, request);
            // Each VLM chunk becomes one text chunk holding only its prompt output. The second
            // argument is null and order is preserved, so N VLM chunks give N text chunks in the
            // same order.
            List<TextChunk> textChunks = vlmChunks.stream()
                    .map(vlmChunk -> TextChunk.build(vlmChunk.promptOutput, null))
                    .toList();

            // The success event is emitted only after the service call returns without throwing.
            // If emitting it throws, the catch below records a failure instead.
            auditTrailService.generic("docextract-extract-vlm")
                    .with("llmId", request.settings.llmId)
                    .with("windowSize", request.settings.windowSize)
                    .with("windowOverlap", request.settings.windowOverlap)
                    .with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
                    .emit();

            return TextExtractionResponseOrError.fromSuccess(textChunks);

        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-vlm", e)
                    .with("projectKey", projectKey)
                    .with("llmId", (request != null) ? request.settings.llmId : null)
                    .with("windowSize", (request != null) ? request.settings.windowSize : null)
                    .with("windowOverlap", (request != null) ? request.settings.windowOverlap : null)
                    .with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
                    .emit();
            // Errors are returned as a normal response body instead of propagating, so API clients
            // always get a TextExtractionResponseOrError.
            return TextExtractionResponseOrError.fromError(e);
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/fields/vlm", method = RequestMethod.POST)
    public FieldsExtractor.ResponseOrError.VLM runFieldsVLMExtractor(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        FieldsExtractor.Request.VLM request = null;
        try {

            request = getRequestBodyAs(req, FieldsExtractor.Request.VLM.class);
            // Fields extraction falls back to its own fixed default user prompt, unlike the text
            // VLM endpoint, which asks ContentExtractor for one.
            if (request.settings.llmPrompt == null) {
                request.settings.llmPrompt = FieldsExtractor.DEFAULT_FIELDS_EXTRACTION_USER_PROMPT;
            }
            require(request.settings.llmId != null, "LLM ID is required to run fields extraction");

            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ false);

            FieldsExtractor.ResponseOrError.VLM extractionResponse = docExtractionService.runFieldsVLMExtractor(authCtx, projectKey, request);

            // The service can report failure in its result without throwing. In that case the
            // failure is audited with an exception built from errorMessage, and the result is
            // still returned to the caller unchanged.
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

            return extractionResponse;

        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-fields-vlm", e)
                    .with("projectKey", projectKey)
                    .with("llmId", (request != null) ? request.settings.llmId : null)
                    .with("imagesRef", logImagesRefForAudit(request != null ? request.inputs.imagesRef : null))
                    .emit();
            // Reached only when something threw, such as parsing, validation, auth or the service
            // call. A NOK result from the service never lands here.
            return FieldsExtractor.ResponseOrError.VLM.fromError(e);
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/text", method = RequestMethod.POST)
    public ContentExtractor.ResponseOrError.TextFirstResponseDTO runTextExtractor(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(value="file", required = false) MultipartFile filePart) throws Exception {
        ContentExtractor.Request.RawText request = null;
        try {

            // The request arrives as a form parameter, not as the body, because the body may be
            // multipart carrying the file. parseRequest falls back to a parameter named "json"
            // when "extractionRequest" is absent.
            request = this.parseRequest(req, "extractionRequest", ContentExtractor.Request.RawText.class);
            // Parsing happens before authentication, so a malformed request fails first. The catch
            // still audits it, with a null document ref.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ false);

            require(request.inputs.document != null, "Input document should not be null");
            ContentExtractor.ResponseOrError.Tree res;

            // Routing rule: with an uploaded file, the ref must be a LocalFileDocumentRef. Without
            // one, only a ManagedFolderDocumentRef is accepted here. Any other combination throws
            // IllegalArgumentException, which the catch turns into an error response.
            if(filePart != null) {
                if (!(request.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + request.inputs.document.getClass().getName());
                }
                // The parsed ref is changed in place so that the service reads the upload through
                // it. The JSON request alone cannot carry the file contents.
                localFileDocumentRef.multipartFile = filePart;
                // The text endpoint passes false as the fourth argument. The structured endpoint
                // is the same call with true.
                res = docExtractionService.runExtractorFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, false, request.settings);
            } else {
                if (request.inputs.document instanceof InputRefs.ManagedFolderDocumentRef documentRef) {
                    res = docExtractionService.runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, false, request.settings);
                } else {
                    throw new IllegalArgumentException("Document ref: " + request.inputs.document.getClass().getName() + " is not supported");
                }
            }

            auditTrailService.generic("docextract-extract-text")
                    .with("projectKey", projectKey)
                    .with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
                    .emit();

            // Success and error paths both convert with the same toDTO(false) flag, so callers get
            // one response shape either way.
            return res.toDTO(false);
        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-text", e)
                    .with("projectKey", projectKey)
                    .with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
                    .emit();
            return ContentExtractor.ResponseOrError.Tree.fromError(e).toDTO(false);
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/structured", method = RequestMethod.POST)
    public ContentExtractor.ResponseOrError.TextFirstResponseDTO runStructuredExtractor(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(value="file", required = false) MultipartFile filePart) throws Exception {
        ContentExtractor.Request.Structured request = null;
        try {
            // Same parsing, auth and routing as the text endpoint. It differs only in the request
            // type, the true flag passed to the service and maxSectionDepth in the audit.
            request = this.parseRequest(req, "extractionRequest", ContentExtractor.Request.Structured.class);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ false);

            require(request.inputs.document != null, "Input document should not be null");
            ContentExtractor.ResponseOrError.Tree res ;
            if(filePart != null) {
                if (!(request.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + request.inputs.document.getClass().getName());
                }
                localFileDocumentRef.multipartFile = filePart;
                // true here is the single argument that sets this call apart from the one in
                // runTextExtractor.
                res = docExtractionService.runExtractorFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, true, request.settings);
            } else {
                if (request.inputs.document instanceof InputRefs.ManagedFolderDocumentRef documentRef) {
                    res = docExtractionService.runExtractorFromManagedFolderDocumentRef(authCtx, projectKey, documentRef, true, request.settings);
                } else {
                    throw new IllegalArgumentException("Document ref: " + request.inputs.document.getClass().getName() + " is not supported");
                }
            }

            // maxSectionDepth is audited as given in the request settings, including null when it
            // was not set.
            auditTrailService.generic("docextract-extract-structured")
                    .with("projectKey", projectKey)
                    .with("maxSectionDepth", request.settings.maxSectionDepth)
                    .with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
                    .emit();

            return res.toDTO(false);
        } catch (Exception e) {
            auditTrailService.failure("docextract-extract-structured", e)
                    .with("projectKey", projectKey)
                    .with("maxSectionDepth", (request != null) ? request.settings.maxSectionDepth : null)
                    .with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
                    .emit();
            return ContentExtractor.ResponseOrError.Tree.fromError(e).toDTO(false);
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/convert/to-pdf/download", method = RequestMethod.POST)
    public void runPDFConverterAndDownload(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(value="file", required = false) MultipartFile filePart) throws Exception {
        PdfConverter.PDFConverterRequest request = null;
        String fileName = null;
        try {

            // The conversion request uses its own form parameter name, "conversionRequest", with
            // the same "json" fallback.
            request = this.parseRequest(req, "conversionRequest", PdfConverter.PDFConverterRequest.class);
            require(request.inputs.document != null, "Input document should not be null");
            // The uploaded file's original name takes precedence over the ref's file path. It is
            // computed before authentication so that failure audits can still name the file.
            fileName = (filePart != null) ? filePart.getOriginalFilename() : Optional.ofNullable(request.inputs).map(i -> i.document).map(d -> d.getFilePath()).orElse(null);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ false);
            // Unlike the extraction endpoints, no ref-type dispatch happens here. The whole
            // request and the possibly-null upload go to the service, which decides how to read
            // the input.
            File file =  docExtractionService.runPDFConversionFromDocumentRef(authCtx, projectKey, filePart, request);
            // The converted file is streamed as the response body with the PDF MIME type. Its
            // download name comes from the produced file, not from the input name.
            writeStream(resp, DKUFileUtils.readWithAutoDecompress(file), MimeTypeUtils.fromExtension("pdf").mimeType, file.getName());

            // The success event is emitted only after the whole file has been written to the
            // response.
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
                    .with("outputManagedFolderId", (request != null) ? request.outputManagedFolderRef : null)
                    .with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
                    .emit();
            // This method returns nothing, so no error object can carry the failure. After
            // auditing, the exception propagates to the framework.
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/convert/to-pdf", method = RequestMethod.POST)
    public PdfConverter.PDFConverterResponseOrError runPDFConverter(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(value="file", required = false) MultipartFile filePart) throws Exception {
        PdfConverter.PDFConverterRequest request = null;
        String fileName = null;
        try {
            request = this.parseRequest(req, "conversionRequest", PdfConverter.PDFConverterRequest.class);
            require(request.inputs.document != null, "Input document should not be null");
            // This variant writes its output into a managed folder, so a blank folder ref is
            // rejected and callers are pointed at the download endpoint.
            require(StringUtils.isNotBlank(request.outputManagedFolderRef), "outputManagedFolderRef is required when writing the output file to a managed folder, use convert/to-pdf/download endpoint to download directly");
            fileName = (filePart != null) ? filePart.getOriginalFilename() : Optional.ofNullable(request.inputs).map(i -> i.document).map(d -> d.getFilePath()).orElse(null);
            // Writing into a managed folder changes project content, so WRITE_CONF on the project
            // is required on top of basic access.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ true);
            PdfConverter.PDFConverterResponseOrError res = docExtractionService.runPDFConversionFromDocumentRefAndWriteOutputFileToManagedFolder(authCtx, projectKey, request.inputs.document, filePart, request);

            // As with fields extraction, the service can fail without throwing. res.throwable is
            // then used as the audited cause, and res is still returned.
            if (res.ok) {
                auditTrailService.generic("docextract-to-pdf")
                        .with("projectKey", projectKey)
                        .with("fileName", fileName)
                        .with("outputManagedFolderId", request.outputManagedFolderRef)
                        .with("documentRef", logDocRefForAudit(request.inputs.document, filePart))
                        .emit();
            } else {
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
                    .with("outputManagedFolderId", (request != null) ? request.outputManagedFolderRef : null)
                    .with("documentRef", logDocRefForAudit(request != null ? request.inputs.document : null, filePart))
                    .emit();
            // Thrown failures, including the blank-folder check and a missing write privilege,
            // become a PDFConverterResponseOrError rather than an HTTP error.
            return PdfConverter.PDFConverterResponseOrError.fromError(e);
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/document-extractors/screenshotter", method = RequestMethod.POST)
    public Screenshotter.ScreenshotterResponseOrError runScreenshotter(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(value="file", required = false) MultipartFile filePart) throws Exception {
        Screenshotter.ScreenshotterRequest request = null;
        try {
            request = this.parseRequest(req, "screenshotRequest", Screenshotter.ScreenshotterRequest.class);
            // The write check depends on the settings. A null outputManagedFolderRef means
            // screenshots are only returned, so read access is enough. Any non-null value requires
            // WRITE_CONF.
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, /* need write permission */ request.settings.outputManagedFolderRef != null);

            Screenshotter.ScreenshotterResponseOrError res;
            if(filePart != null) {
                // As in the extractors, an uploaded file is accepted only together with a
                // LocalFileDocumentRef, which receives the upload in place.
                if(request.inputs.document instanceof InputRefs.LocalFileDocumentRef localFileDocumentRef) {
                    localFileDocumentRef.multipartFile = filePart;
                    res = docExtractionService.extractScreenshotsFromLocalFileDocumentRef(authCtx, projectKey, localFileDocumentRef, request.settings);
                } else {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document Ref should be LocalFileDocumentRef");
                }
            } else {
                if (request.inputs.document instanceof InputRefs.ManagedFolderDocumentRef managedFolderDocumentRef) {
                    res = docExtractionService.extractScreenshotsFromManagedFolderDocumentRef(authCtx, projectKey, managedFolderDocumentRef, request.settings);
                } else if (request.inputs.document instanceof InputRefs.TmpDocumentRef tmpDocumentRef){
                    res = docExtractionService.extractScreenshotsFromTmpDocumentRef(authCtx, projectKey, tmpDocumentRef, request.settings);

                } else {
                    throw new IllegalArgumentException("Document ref is not supported");
                }
            }

            // The success audit records the paging fields of the result (lastResultIndex,
            // hasMoreResults, totalResults) but not the project key.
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

    // ---- utils ----

    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey, boolean areWritePermissionsNeeded) throws DKUSecurityException {
        // The read transaction covers only the authentication and permission lookups.
        // Try-with-resources closes it on return or on any thrown check, before the extraction
        // work starts.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            // The return value is not used. Access is enforced only through what this call throws.
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            if(areWritePermissionsNeeded) {
                if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                    // This throws java.lang.SecurityException, not the declared
                    // DKUSecurityException. Every endpoint catches Exception, so both end up as
                    // audited failures.
                    throw new SecurityException("Write permission is required on project " + projectKey);
                }
            }
            // The compute resource usage context is bound to the current thread only after all
            // checks pass. The service call that follows on the same request thread then runs with
            // it.
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            return authCtx;
        }
    }

    private <T> T parseRequest(HttpServletRequest req, String parameterName, Class<T> clazz) {
        // Multipart requests carry the JSON as a form field under an endpoint-specific name. The
        // generic "json" field is tried only when that name is missing or has no values.
        String[] parameterValues =  req.getParameterValues(parameterName);
        if(parameterValues == null || parameterValues.length == 0) {
            parameterValues =  req.getParameterValues("json");
        }
        try {
            // Only the first value is parsed. If neither parameter exists, the array is null or
            // empty and the access throws inside this try, so the caller gets the same
            // IllegalArgumentException as for invalid JSON.
            T request = (T) JSON.parse(parameterValues[0], clazz);
            return request;
        } catch (Exception e) {
            throw new IllegalArgumentException("Expected parameter: " + parameterName, e);
        }
    }

    /**
     * Builds a short audit string. For example, folder "abc" with paths ["a.png", null] gives
     * "managedFolder:abc:[a.png, null]". A blank folder ref prints as "null". Any other image ref
     * type gives "inline:images" without listing contents.
     */
    private static String logImagesRefForAudit(@Nullable InputRefs.ImagesRef images) {
        if (images == null) return "null";
        if (images instanceof InputRefs.ManagedFolderImagesRef managedFolderImagesRef) {
            return "managedFolder:"
                    + StringUtils.defaultIfBlank(managedFolderImagesRef.managedFolderRef, "null")
                    + ":["
                    + (managedFolderImagesRef.imagesPaths == null ? "null" :
                            managedFolderImagesRef.imagesPaths.stream()
                                    .map(path -> path == null ? "null" : path)
                                    .collect(Collectors.joining(", ")))
                    + "]";
        } else {
            // inline
            return "inline:images";
        }
    }

    private static String logDocRefForAudit(@Nullable InputRefs.DocumentRef document, @Nullable MultipartFile filePart) {
        // The upload's original name wins over the ref's file path, matching how the PDF endpoints
        // pick fileName.
        String fileName = (filePart != null)
                ? filePart.getOriginalFilename()
                : Optional.ofNullable(document).map(InputRefs.DocumentRef::getFilePath).orElse(null);
        // With no resolvable file name the result is the text "null", even when a document ref was
        // given.
        if (fileName == null) {
            return "null";
        }
        if (document != null && document instanceof InputRefs.ManagedFolderDocumentRef managedFolderDocumentRef) {
            return "managedFolder:"
                    + StringUtils.defaultIfBlank(managedFolderDocumentRef.managedFolderRef, "null")
                    + ":" + fileName;
        } else {
            // Every ref that is not a managed-folder ref, including temporary refs, is labelled
            // localFile. For example, an upload named "report.docx" gives "localFile:report.docx".
            return "localFile:" + fileName;
        }
    }
}
