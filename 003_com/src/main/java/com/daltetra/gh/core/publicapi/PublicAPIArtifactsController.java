/*
 * Serves artifact create, read, export, update, delete and search over HTTP under /publicapi. Each
 * handler resolves an AuthCtx from the request through the auth service and passes it to the
 * artifacts or export service, which does the work; the handler then returns the result or, for
 * export, streams it. Auditing is declared with @AuditedCall on every method except create, which
 * emits its own success and failure records because the new artifact id is known only after the
 * service call.
 */
package com.daltetra.gh.core.publicapi;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.gh.core.context.GovernAction;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.export.ExportFile;
import com.daltetra.gh.core.models.export.ExportType;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.export.IExportService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostPhaseException;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.security.auth.MetaAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIArtifactsController extends PublicAPIControllerBase {

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IArtifactsService artifactsService;

    @Autowired
    private IExportService exportService;

    @AuditInline
    @RequestMapping(value = "/publicapi/artifacts", method = RequestMethod.POST)
    @GovernAction(ActionType.ARTIFACT_CREATE)
    @ResponseBody
    public ArtifactDescription create(HttpServletRequest req) throws Exception {
        // Body parsing, the auth lookup and the create call all sit inside the try, so a failure
        // in any of them produces a failure audit record.
        try {
            Artifact inputArtifact = getRequestBodyAs(req, Artifact.class);
            AuthCtx authCtx = authService.getTicketOrKey_NT(req);
            ArtifactDescription artifactDescription = artifactsService.createArtifact(authCtx, inputArtifact);
            // The success record carries the id the service assigned, read from the returned
            // description.
            auditTrailService.generic("artifact-create").with("artifactId", artifactDescription.artifactId).emit();
            return artifactDescription;
        } catch (Exception e) {
            auditTrailService.failure("artifact-create", e).emit();
            // The same exception is rethrown after auditing, so the caller still sees the original
            // error.
            throw e;
        }
    }

    /**
     * The ${artifactId} placeholder refers to the path variable of the same name.
     */
    @AuditedCall({"msgType", "artifact-get", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}", method = RequestMethod.GET)
    @ResponseBody
    public UIArtifact get(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        return artifactsService.getArtifact(authCtx, artifactId);
    }

    /**
     * Spring converts the required exportType query parameter to the ExportType enum by constant
     * name, so a missing or unknown value fails before the method body runs.
     */
    @AuditedCall({"msgType", "artifact-export", "artifactId", "${artifactId}", "exportType", "${exportType}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}/export", method = RequestMethod.GET)
    public void export(HttpServletRequest req,
                       HttpServletResponse resp,
                       @PathVariable String artifactId,
                       @RequestParam ExportType exportType) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        ExportFile file = exportService.exportArtifact(authCtx, artifactId, exportType);
        // With no @ResponseBody, the file bytes, MIME type string and file name go straight into
        // the response through writeStream.
        writeStream(resp, file.data, file.mimeType.mimeType, file.fileName);
    }

    @AuditedCall({"msgType", "artifact-save", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}", method = RequestMethod.PUT)
    @GovernAction(ActionType.ARTIFACT_SAVE)
    @ResponseBody
    public UIArtifact save(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        Artifact inputArtifact = getRequestBodyAs(req, Artifact.class);
        // The id in the path must equal the body's id, and this is checked before authentication.
        // StringUtils.equals treats two nulls as equal but null against a value as different. For
        // path a1 and body a2 this throws ValidationException with the message "Artifact IDs do
        // not match: a1 , a2".
        if (!StringUtils.equals(artifactId, inputArtifact.id)) {
            throw new ValidationException("Artifact IDs do not match: " + artifactId + " , " + inputArtifact.id);
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        artifactsService.saveArtifact(authCtx, inputArtifact);
        // The save has already been applied when this re-read runs, so a failure here is wrapped
        // in PostPhaseException to keep it apart from a failed save.
        try {
            return artifactsService.getArtifact(authCtx, inputArtifact.id);
        } catch (Exception e) {
            throw new PostPhaseException("Failed retrieving artifact `" + inputArtifact.id + "` after save", e);
        }
    }

    @AuditedCall({"msgType", "artifact-delete", "artifactId", "${artifactId}"})
    @RequestMapping(value = "/publicapi/artifact/{artifactId}", method = RequestMethod.DELETE)
    @GovernAction(ActionType.ARTIFACT_DELETE)
    @ResponseBody
    public void delete(HttpServletRequest req, @PathVariable String artifactId) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        artifactsService.deleteArtifact(authCtx, artifactId);
    }

    @AuditedCall({"msgType", "artifacts-search"})
    @RequestMapping(value = "/publicapi/artifacts/search", method = RequestMethod.POST)
    @ResponseBody
    public UIArtifactSearchResults search(HttpServletRequest req) throws Exception {
        // Here the auth context is resolved before the body is read into an ArtifactSearchQuery,
        // the reverse of the order in create and save.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        ArtifactSearchQuery artifactSearchQuery = getRequestBodyAs(req, ArtifactSearchQuery.class);
        return artifactsService.search(authCtx, artifactSearchQuery);
    }
}
