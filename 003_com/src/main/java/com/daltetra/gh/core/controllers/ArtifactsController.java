/*
 * Serves artifact operations over HTTP under /api/artifacts: get, export, list by ids, create,
 * save, delete, search and prepare a save. Every handler works in the same order. It opens a read
 * transaction, resolves the caller's AuthCtx from the request, and lets try-with-resources close
 * the transaction. Only then does it call IArtifactsService or IExportService with that AuthCtx
 * and the request parameters. Save and create emit their own AuditTrailService events, most other
 * handlers are audited by an @AuditedCall template, and save, create and delete also carry a
 * @GovernAction type.
 */
package com.daltetra.gh.core.controllers;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.models.ui.UIGetArtifactsResult;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.export.IExportService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostPhaseException;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ArtifactsController extends DIPInternalControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Supplies the short read transactions that each handler opens around the user lookup.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IArtifactsService artifactsService;
    @Autowired
    private IExportService exportService;

    /**
     * Key and value pairs for the audit record. Each ${...} value matches the name of a request
     * parameter of this method, so renaming the parameter means updating the template too.
     */
    @AuditedCall({"msgType", "artifact-get",
            "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/artifacts/get", method = RequestMethod.GET)
    public @ResponseBody UIArtifact get(HttpServletRequest req,
                                        @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        // Only the user lookup runs inside this read transaction. It is closed before the service
        // call, so getArtifact runs outside it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        return artifactsService.getArtifact(authCtx, artifactId);
    }

    @AuditedCall({"msgType", "artifact-export",
            "artifactId", "${artifactId}",
            "exportType", "${exportType}"})
    @RequestMapping(value = "/api/artifacts/export", method = RequestMethod.GET)
    public void export(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String artifactId, @RequestParam ExportType exportType) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            // Uses the NoXSRF variant of the user lookup; every other handler in this controller
            // calls getMandatoryUser.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }

        ExportFile file = exportService.exportArtifact(authCtx, artifactId, exportType);
        // Writes the exported bytes straight into the response through the inherited writeStream,
        // using the file's MIME type and file name, so the handler returns nothing.
        writeStream(resp, file.data, file.mimeType.mimeType, file.fileName);
    }

    @AuditedCall({"msgType", "artifact-list-by-artifact-ids",
            "artifactIds", "${artifactIds}"})
    @RequestMapping(value = "/api/artifacts/list-by-artifact-ids", method = RequestMethod.POST)
    public @ResponseBody UIGetArtifactsResult listByArtifactIds(HttpServletRequest req,
                                                                @RequestParam List<String> artifactIds) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Whatever getArtifactsOrExceptions returns for the requested ids, with null as its third
        // argument, is wrapped by UIGetArtifactsResult.build into the response.
        return UIGetArtifactsResult.build(artifactsService.getArtifactsOrExceptions(authCtx, artifactIds, null));
    }

    /**
     * Audited inline. The outer try emits artifact-save once the save completes, and it emits a
     * failure event on any exception before rethrowing it unchanged. That exception can also come
     * from resolving the user, since the lookup sits inside the try.
     */
    @AuditInline
    @RequestMapping(value = "/api/artifacts/save", method = RequestMethod.PUT)
    @GovernAction(ActionType.ARTIFACT_SAVE)
    public @ResponseBody UIArtifact save(HttpServletRequest req,
                                         @RequestParam Artifact artifact) throws Exception {
        AuthCtx authCtx;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            artifactsService.saveArtifact(authCtx, artifact);
            // Emitted only after saveArtifact returns, so the success event stands for a completed
            // save.
            auditTrailService.generic(
                    "artifact-save")
                    .with("artifactId", artifact.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure(
                    "artifact-save", e)
                    .emit();
            throw e;
        }

        // Reading the saved artifact back sits outside the audited block, because the save and its
        // success event are already done. A failure here is wrapped in PostPhaseException with the
        // artifact id instead of being reported as a failed save.
        try {
            return artifactsService.getArtifact(authCtx, artifact.id);
        } catch (Exception ex) {
            throw new PostPhaseException("Failed retrieving artifact `" + artifact.id + "` after save", ex);
        }
    }

    /**
     * Audited inline like save, with the user lookup also inside the audited try. The success
     * event records the artifactId from the ArtifactDescription returned by createArtifact rather
     * than a field of the submitted artifact. There is no read-back phase after creation.
     */
    @AuditInline
    @RequestMapping(value = "/api/artifacts/create", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_CREATE)
    public @ResponseBody ArtifactDescription create(HttpServletRequest req,
                                                    @RequestParam Artifact artifact) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            ArtifactDescription artifactDescription = artifactsService.createArtifact(authCtx, artifact);
            auditTrailService.generic(
                    "artifact-create")
                    .with("artifactId", artifactDescription.artifactId)
                    .emit();

            return artifactDescription;
        } catch (Exception e) {
            auditTrailService.failure(
                    "artifact-create", e)
                    .emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "artifact-delete",
            "artifactId", "${artifactId}"})
    @RequestMapping(value = "/api/artifacts/delete", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ARTIFACT_DELETE)
    public @ResponseBody void delete(HttpServletRequest req,
                                                    @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Runs after the read transaction has closed, and the handler returns no body.
        artifactsService.deleteArtifact(authCtx, artifactId);
    }

    @AuditedCall({"msgType", "artifact-search"})
    @RequestMapping(value = "/api/artifacts/search", method = RequestMethod.POST)
    public @ResponseBody UIArtifactSearchResults.UIFullArtifactSearchResults search(HttpServletRequest req,
                                                @RequestParam ArtifactSearchQuery artifactSearchQuery) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Returns full search results. searchWithProjection below takes the same query type but
        // returns projected results instead.
        return artifactsService.search(authCtx, artifactSearchQuery);
    }

    @AuditedCall({"msgType", "artifact-search-with-projection"})
    @RequestMapping(value = "/api/artifacts/search-with-projection", method = RequestMethod.POST)
    public @ResponseBody UIArtifactSearchResults.UIProjectedArtifactSearchResults searchWithProjection(HttpServletRequest req,
                                                                               @RequestParam ArtifactSearchQuery artifactSearchQuery) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactsService.searchWithProjection(authCtx, artifactSearchQuery);
    }

    @RequestMapping(value = "/api/artifacts/save/prepare", method = RequestMethod.POST)
    @ResponseBody
    public UIArtifact prepareSave(HttpServletRequest req,
                                  @RequestParam Artifact artifact) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        return artifactsService.prepareSaveArtifact(authCtx, artifact);
    }
}
