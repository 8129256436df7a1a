/*
 * Exposes three POST endpoints under a project's document-extractors path that hand a document to
 * DocExtractionService for VLM text extraction, structured extraction or page screenshots. Each
 * endpoint first parses its request: a JSON body for VLM, and a "json" form field plus an optional
 * "file" multipart part for the other two. It then calls authAndCheckAccessAndSetCRUContext to
 * authenticate, check project access and set the thread's CRU context before the service call. The
 * structured and screenshot endpoints choose the service method from the concrete InputRefs type
 * of the input document. Outcomes go to the audit trail, and exceptions raised inside the try
 * blocks are returned as error objects in the response body instead of propagating.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.docextraction.DocExtractionService;
import com.daltetra.dip.docextraction.Screenshotter.ScreenshotterRequest;
import com.daltetra.dip.docextraction.Screenshotter.ScreenshotterResponseOrError;
import com.daltetra.dip.docextraction.StructuredExtractor.StructuredExtractionResponseOrError;
import com.daltetra.dip.docextraction.StructuredExtractor.StructuredExtractorRequest;
import com.daltetra.dip.docextraction.VLMExtractor.VLMExtractorRequest;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.TextChunk;
import com.daltetra.dip.docextraction.common.TextExtractionResponseOrError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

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
    
    /**
     * Reads the body as a VLMExtractorRequest and fills in a default prompt when none is given.
     * Returns the service's text chunks wrapped as a success, or the caught exception wrapped as
     * an error.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value ="/publicapi/projects/{projectKey}/document-extractors/vlm", method = RequestMethod.POST)
    public TextExtractionResponseOrError runVLMExtractor(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey)
            throws Exception {
        
        VLMExtractorRequest request = getRequestBodyAs(req, VLMExtractorRequest.class);
        
        // Only a null prompt is replaced by this fixed summarisation prompt; an empty string is
        // not null and is kept as sent.
        if(request.settings.llmPrompt == null) {
            request.settings.llmPrompt = 
                    "Generate a concise summary, up to 500 words, derived from the screenshot(s) of document page(s) provided. \n"
                    + "Begin with a brief overview and highlight crucial words, facts, or concepts to enhance both semantic and keyword searchability.\n"
                    + "Omit any references to the original source.\n";
        }
        
        // Checked outside the try block, so anything require raises here is not caught below, is
        // not audited as a failure, and is not wrapped as an error response.
        require(request.settings.llmId != null, "LLM ID is required to run VLM extraction");
        try {
            // false means only project access is checked here, not WRITE_CONF.
            final AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, false);
            
            List<TextChunk> textChunks = docExtractionService.runVLMextractor(authCtx, projectKey, request);
            
            // The success audit records the LLM ID and the window size and overlap settings; the
            // failure audit below also adds the project key.
            auditTrailService.generic("docextract-extract-vlm")
                    .with("llmId", request.settings.llmId)
                    .with("windowSize", request.settings.windowSize)
                    .with("windowOverlap", request.settings.windowOverlap)
                    .emit();
            
            return TextExtractionResponseOrError.fromSuccess(textChunks);
        } catch(Exception e) {
            // Any exception from authentication, the permission checks or extraction lands here.
            // It is audited with the same settings and goes back to the caller as an error object
            // rather than as an HTTP error.
            auditTrailService.failure("docextract-extract-vlm", e)
                    .with("projectKey", projectKey)
                    .with("llmId", request.settings.llmId)
                    .with("windowSize", request.settings.windowSize)
                    .with("windowOverlap", request.settings.windowOverlap)
                    .emit();
            return TextExtractionResponseOrError.fromError(e);
        }
        
    }
    
    /**
     * Multipart endpoint: the "json" part carries a StructuredExtractorRequest and the optional
     * "file" part carries the document bytes.
     */
    @AuditInline
    @ResponseBody
    @RequestMapping(value ="/publicapi/projects/{projectKey}/document-extractors/structured", method = RequestMethod.POST)
    public StructuredExtractionResponseOrError runStructuredExtractor(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(value="file", required=false) MultipartFile filePart,
            @RequestParam("json") String structuredExtractorRequestStr)
            throws Exception {
        
        // Parsed before the try, so any exception from parsing escapes the method unaudited. This
        // also lets the catch below read structuredExtractorRequest.settings.
        StructuredExtractorRequest structuredExtractorRequest = JSON.parse(structuredExtractorRequestStr, StructuredExtractorRequest.class);
        try {
            final AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, false);
            // Validated after the access check and inside the try, so a null document ends up as
            // an audited error response.
            require(structuredExtractorRequest.inputs.document != null, "Input document should not be null");
            StructuredExtractionResponseOrError res;
            // An uploaded file takes precedence over any ref, and the ref must then be a
            // LocalFileDocumentRef. Only the file's stream and original filename are passed on
            // with the settings, not the ref itself.
            if(filePart != null) {
                if(!(structuredExtractorRequest.inputs.document instanceof InputRefs.LocalFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document ref should be LocalFileDocumentRef and not: " + structuredExtractorRequest.inputs.document.getClass().getName());
                }
                res = docExtractionService.runStructuredExtractorFromInputStream(authCtx, projectKey, filePart.getInputStream(), filePart.getOriginalFilename(), structuredExtractorRequest.settings);
            } else if(structuredExtractorRequest.inputs.document instanceof InputRefs.ManagedFolderDocumentRef) {
                res = docExtractionService.runStructuredExtractorFromManagedFolderDocumentRef(authCtx, projectKey, (InputRefs.ManagedFolderDocumentRef)structuredExtractorRequest.inputs.document, structuredExtractorRequest.settings);
            } else {
                throw new IllegalArgumentException("Document ref: " + structuredExtractorRequest.inputs.document.getClass().getName() + " is not supported");
            }
            // Of the settings, only maxSectionDepth is audited, on both success and failure.
            auditTrailService.generic("docextract-extract-structured")
                    .with("projectKey", projectKey)
                    .with("maxSectionDepth", structuredExtractorRequest.settings.maxSectionDepth)
                    .emit();
            return res;
        } catch(Exception e) {
            auditTrailService.failure("docextract-extract-structured", e)
                    .with("projectKey", projectKey)
                    .with("maxSectionDepth", structuredExtractorRequest.settings.maxSectionDepth)
                    .emit();
            return StructuredExtractionResponseOrError.fromError(e);
        }
    }
    
    @AuditInline
    @ResponseBody
    @RequestMapping(value ="/publicapi/projects/{projectKey}/document-extractors/screenshotter", method = RequestMethod.POST)
    public ScreenshotterResponseOrError runScreenshotter(
            HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @RequestParam(value="file", required=false) MultipartFile filePart,
            @RequestParam("json") String screenshotterRequestStr) throws Exception {
        // Parsed outside the try as in the structured endpoint, so the catch below can rely on
        // screenshotterRequest being set.
        ScreenshotterRequest screenshotterRequest = JSON.parse(screenshotterRequestStr, ScreenshotterRequest.class);
        try {
            // WRITE_CONF is demanded only when the settings name an output managed folder. With
            // outputManagedFolderId null, project access alone is enough.
            final AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, screenshotterRequest.settings.outputManagedFolderId != null);
            ScreenshotterResponseOrError res;
            // The uploaded file is attached to the LocalFileDocumentRef taken from the JSON, so
            // the service receives the ref and the file together.
            if(filePart != null) {
                if(!(screenshotterRequest.inputs.document instanceof InputRefs.LocalFileDocumentRef)) {
                    throw new IllegalArgumentException("If the request contains a multipart file, the input document Ref should be LocalFileDocumentRef");
                }
                ((InputRefs.LocalFileDocumentRef)screenshotterRequest.inputs.document).multipartFile = filePart;
                res = docExtractionService.extractScreenshotsFromLocalFileDocumentRef(authCtx, projectKey, (InputRefs.LocalFileDocumentRef)screenshotterRequest.inputs.document, screenshotterRequest.settings);
            } else if(screenshotterRequest.inputs.document instanceof InputRefs.ManagedFolderDocumentRef) {
                res = docExtractionService.extractScreenshotsFromManagedFolderDocumentRef(authCtx, projectKey, (InputRefs.ManagedFolderDocumentRef)screenshotterRequest.inputs.document, screenshotterRequest.settings);
            } else if(screenshotterRequest.inputs.document instanceof InputRefs.TmpDocumentRef) {
                // Besides local and managed-folder refs, this endpoint also accepts a
                // TmpDocumentRef, which the structured endpoint rejects as unsupported.
                res = docExtractionService.extractScreenshotsFromTmpDocumentRef(authCtx, projectKey, (InputRefs.TmpDocumentRef)screenshotterRequest.inputs.document, screenshotterRequest.settings);
            } else {
                throw new IllegalArgumentException("Document ref is not supported");
            }
            
            // The service can report failure inside its own response, so res.ok chooses the audit.
            // Success records the paging fields lastResultIndex, hasMoreResults and totalResults,
            // and failure uses res.throwable. Either way res is returned unchanged.
            if(res.ok) {
                auditTrailService.generic("docextract-screenshot")
                        .with("lastResultIndex", res.lastResultIndex)
                        .with("hasMoreResults", res.hasMoreResults.booleanValue())
                        .with("totalResults", res.totalResults)
                        .emit();
            } else {
                auditTrailService.failure("docextract-screenshot", res.throwable)
                        .with("projectKey", projectKey)
                        .emit();
            }
            return res;
        } catch(Exception e) {
            // Exceptions that are thrown rather than reported in res, including access failures,
            // are audited here and wrapped as an error response.
            auditTrailService.failure("docextract-screenshot", e)
                    .with("projectKey", projectKey)
                    .emit();
            return ScreenshotterResponseOrError.fromError(e);
        }
    }

    /**
     * Shared by all three endpoints. Within one read transaction it resolves the caller's ticket
     * or key, requires some access to the project, optionally requires WRITE_CONF, and only then
     * stores the CRU context on the current thread. A failed check throws before the context is
     * set. Try-with-resources closes the transaction on both the return path and the throw path.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey, boolean areWritePermissionsNeeded) throws DKUSecurityException {
        try (final Transaction t = this.transactionService.beginRead()) {
            final AuthCtxUsage authCtxUsage = this.authService.getTicketOrKeyAndContext(req);
            final AuthCtx authCtx = authCtxUsage.getAuthCtx();
            this.permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            if(areWritePermissionsNeeded) {
                if (!this.permissionsService.hasProjectPrivilege(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF)) {
                    throw new DKUSecurityException("Insufficient rights to write in project");
                }
            }
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            return authCtx;
        }
    }
}
