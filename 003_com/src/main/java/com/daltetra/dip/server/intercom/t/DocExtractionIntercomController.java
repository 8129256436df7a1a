/*
 * Exposes three internal HTTP endpoints that run document extraction for a job activity and return
 * the outcome as a response-or-error object instead of throwing. Each handler consumes the
 * mandatory ticket from the request and reads its auth context. It checks project access inside a
 * short read transaction, then tags the current thread with job logging and compute-resource-usage
 * contexts before delegating to DocExtractionService. Those thread contexts are cleared in a
 * finally block on every exit path, so a later request on the same thread does not inherit them.
 * The text-first endpoint also parses its settings JSON and validates the output managed folder
 * before extraction.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.docextraction.DocExtractionService;
import com.daltetra.dip.docextraction.FieldsExtractor;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.docextraction.common.chunks.VlmExtractionChunk;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DocExtractionIntercomController extends DIPInternalControllerBase {
    @Autowired
    private DocExtractionService docExtractionService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private TicketAuthService authService;

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/tintercom/docextraction/vlm")
    public ContentExtractor.ResponseOrError.VLM runVLM(HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam String projectKey,
                                                       @RequestParam ContentExtractor.Request.VLM vlmRequest,
                                                       @RequestParam String jobId, @RequestParam String activity) throws Exception {
        // The ticket usage stays open for the whole handler, extraction included, and
        // try-with-resources closes it even when an exception escapes.
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            final AuthCtx authCtx;
            // The transaction spans only reading the auth context and the access check, and it is
            // closed before extraction starts. A failed access check is not caught here, so it
            // propagates to the caller instead of becoming an error response.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = tu.getAuthCtx();
                permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            }
            try {
                // The logging context must be set before the service call so that its log lines
                // are attributed to this job and activity.
                JobBackendLoggingContext.setJobContext(JobBackendLoggingContext.Topic.LLM, jobId, projectKey, activity);
                // The lambda ignores its argument and builds a job-activity usage context from the
                // already checked auth context, which is why authCtx is a final local declared
                // outside the transaction.
                ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, tu, u ->
                        ComputeResourceUsageContext.forJobActivity(authCtx, projectKey, jobId, activity));
                // The chunks are wrapped as a success response, and an empty list still counts as
                // a success.
                List<? extends VlmExtractionChunk> textChunks = docExtractionService.runVLMextractor(authCtx, projectKey, vlmRequest);
                return ContentExtractor.ResponseOrError.VLM.fromSuccess(textChunks);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return ContentExtractor.ResponseOrError.VLM.fromError(e);
            } finally {
                // Clearing both thread-local contexts here covers successful returns, error
                // returns and unexpected throws alike.
                CurrentComputeResourceUsageContext.clear();
                JobBackendLoggingContext.resetJobContext();
            }
        }
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/tintercom/docextraction/fields/vlm")
    public FieldsExtractor.ResponseOrError.VLM runFieldsVLM(HttpServletRequest req, HttpServletResponse resp,
                                                            @RequestParam String projectKey,
                                                            @RequestParam FieldsExtractor.Request.VLM fieldsRequest,
                                                            @RequestParam String jobId, @RequestParam String activity) throws Exception {
        // This follows the same ticket, access and context sequence as runVLM; only the request
        // type and the service call differ.
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            final AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = tu.getAuthCtx();
                permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            }
            try {
                JobBackendLoggingContext.setJobContext(JobBackendLoggingContext.Topic.LLM, jobId, projectKey, activity);
                ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, tu, u ->
                        ComputeResourceUsageContext.forJobActivity(authCtx, projectKey, jobId, activity));
                // The service already builds the response-or-error object, so it is returned as
                // is.
                return docExtractionService.runFieldsVLMExtractor(authCtx, projectKey, fieldsRequest);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return FieldsExtractor.ResponseOrError.VLM.fromError(e);
            } finally {
                CurrentComputeResourceUsageContext.clear();
                JobBackendLoggingContext.resetJobContext();
            }
        }
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/tintercom/docextraction/text-first")
    public ContentExtractor.ResponseOrError.Flat runTextFirst(HttpServletRequest req, HttpServletResponse resp,
                                             @RequestParam String projectKey,
                                             @RequestParam String settings,
                                             @RequestParam InputRefs.ManagedFolderDocumentRef documentRef,
                                             @RequestParam boolean useSeparatedChunksForImages,
                                             @RequestParam boolean structured,
                                             @RequestParam String jobId, @RequestParam String activity) throws Exception {
        // Settings arrive as a JSON string, and the structured flag picks the concrete settings
        // class it is parsed into.
        ContentExtractor.Settings extractorSettings;
        try {
            if (structured) {
                extractorSettings = JSON.parse(settings, ContentExtractor.Settings.Structured.class);
            } else {
                extractorSettings = JSON.parse(settings, ContentExtractor.Settings.TextFirst.class);
            }
        } catch (Exception e) {
            // A malformed settings string is reported as an error response, and this happens
            // before the ticket is read.
            return ContentExtractor.ResponseOrError.Flat.fromError(e);
        }
        try (APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            final AuthCtx authCtx;
            // Unlike in the VLM endpoints, this transaction also covers the output folder
            // validation. Any failure inside it, the access check included, becomes an error
            // response.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = tu.getAuthCtx();
                permissionsService.checkAnyProjectAccess(authCtx, projectKey);

                // The folder id and the asset flag start empty, so settings of neither subtype
                // skip the folder checks below.
                String outputManagedFolderId = null;
                boolean anyAssetsStored = false;

                if (extractorSettings instanceof ContentExtractor.Settings.Structured) {
                    var structuredSettings = ((ContentExtractor.Settings.Structured) extractorSettings);
                    // Structured settings can store images and tables, while text-first settings
                    // can store only images.
                    anyAssetsStored = structuredSettings.shouldSaveImages() || structuredSettings.shouldSaveTables();
                    outputManagedFolderId = structuredSettings.outputManagedFolderId;
                } else if (extractorSettings instanceof ContentExtractor.Settings.TextFirst) {
                    var rawSettings = ((ContentExtractor.Settings.TextFirst) extractorSettings);
                    anyAssetsStored = rawSettings.shouldSaveImages();
                    outputManagedFolderId = rawSettings.outputManagedFolderId;
                }

                // A folder is checked only when assets will be written and a folder id is given.
                // Without an id the request proceeds with no folder check.
                if (anyAssetsStored && outputManagedFolderId != null) {
                    SmartObjectRef outputManagedFolder = SmartObjectRef
                        .fromSmartName(ITaggingService.TaggableType.MANAGED_FOLDER, outputManagedFolderId);
                    // The request project key is passed as the default, so an id without its own
                    // project resolves to the requested project.
                    var folderProjectKey = outputManagedFolder.getProjectKey(projectKey);
                    // The comparison ignores case: a folder resolving to proj passes for request
                    // project PROJ, while a folder in any other project is rejected.
                    if (!projectKey.equalsIgnoreCase(folderProjectKey)) {
                        throw new IllegalArgumentException(
                            "outputManagedFolderRef must point to a managed folder in the requested project, not a shared managed folder");
                    }
                    // Update the SO ref to always have a resolved project key
                    if (extractorSettings instanceof ContentExtractor.Settings.Structured) {
                        ((ContentExtractor.Settings.Structured) extractorSettings).outputManagedFolderId = outputManagedFolder.objectId;
                    } else if (extractorSettings instanceof ContentExtractor.Settings.TextFirst) {
                        ((ContentExtractor.Settings.TextFirst) extractorSettings).outputManagedFolderId = outputManagedFolder.objectId;
                    }
                    // Writing assets needs WRITE_CONF on the folder's project, which at this point
                    // equals the request project.
                    permissionsService.checkProjectPrivileges(
                        authCtx, folderProjectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF
                    );
                }
            } catch (Exception e) {
                return ContentExtractor.ResponseOrError.Flat.fromError(e);
            }
            // From here the flow matches the VLM endpoints, and the possibly rewritten settings
            // object is what the service receives.
            try {
                JobBackendLoggingContext.setJobContext(JobBackendLoggingContext.Topic.LLM, jobId, projectKey, activity);
                ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, tu, u ->
                    ComputeResourceUsageContext.forJobActivity(authCtx, projectKey, jobId, activity));
                return docExtractionService.runExtractorFromManagedFolderAndFlattenToTextChunks(
                    authCtx,
                    projectKey,
                    documentRef,
                    structured,
                    extractorSettings,
                    useSeparatedChunksForImages);
            } catch (Exception e) {
                // Unlike in the VLM endpoints, extraction failures here are returned without being
                // logged.
                return ContentExtractor.ResponseOrError.Flat.fromError(e);
            } finally {
                CurrentComputeResourceUsageContext.clear();
                JobBackendLoggingContext.resetJobContext();
            }
        }
    }

}
