/*
 * Exposes HTTP endpoints under /api/dss that let a signed-in user govern an artifact, change
 * whether it is hidden, and read its related projects and sources. Every handler first resolves
 * the caller's AuthCtx inside a short read transaction that is closed before any service call. It
 * then passes that context and the artifactId to the govern service and writes the result as JSON.
 * The two POST handlers change state and return the artifact as re-read through the artifacts
 * service. They also emit their own success or failure audit entries, while the GET handlers list
 * their audit fields in an annotation.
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
import com.daltetra.gh.core.models.dss.GovernSettings;
import com.daltetra.gh.core.models.history.ActionType;
import com.daltetra.gh.core.services.artifacts.IArtifactsService;
import com.daltetra.gh.core.services.dss.govern.IDSSIntegrationGovernService;
import com.daltetra.gh.core.services.dss.search_artifacts.IDSSIntegrationSearchArtifactsService;
import com.daltetra.gh.security.auth.UIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/dss")
public class DSSIntegrationController extends DIPInternalControllerBase {
    /**
     * Used only by the two state-changing handlers, which build their audit entries by hand.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired 
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IDSSIntegrationGovernService dssIntegrationGovernService;
    @Autowired
    private IDSSIntegrationSearchArtifactsService dssIntegrationSearchArtifactsService;
    /**
     * Re-reads the artifact after a govern or visibility change, so the response shows its updated
     * state.
     */
    @Autowired
    private IArtifactsService artifactsService;
	
    @AuditInline
    @RequestMapping(value="/govern", method=RequestMethod.POST)
    @GovernAction(ActionType.GOVERN_ARTIFACT)
    public void govern(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String artifactId, @RequestParam GovernSettings governSettings) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction spans only the user lookup, and try-with-resources closes it
            // before governArtifact runs, so the govern call is not inside it.
            try(Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
            }
            dssIntegrationGovernService.governArtifact(authCtx, artifactId, governSettings);
            // Fetching after governing, with the same AuthCtx, returns the artifact as the caller
            // now sees it rather than echoing the request.
            writeJSON(resp, artifactsService.getArtifact(authCtx, artifactId));
            // The success entry is emitted only after the response has been written. If
            // getArtifact or writeJSON throws, the catch below records a failure instead.
            auditTrailService.generic("dss-govern")
            		.with("artifactId", artifactId)
            		.emit();
        } catch (Exception e) {
        	auditTrailService.failure("dss-govern", e)
    			.emit();
        	// Rethrowing after the failure audit passes the original exception on to the caller
        	// rather than answering as if the call had succeeded.
        	throw e;
        }
    }
    
    @AuditInline
    @RequestMapping(value="/set-visibility", method=RequestMethod.POST)
    @GovernAction(ActionType.GOVERN_VISIBILITY_UPDATE)
    public void setVisibility(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String artifactId, @RequestParam Boolean hidden) throws Exception {
        try {
        	AuthCtx authCtx;
        	try(Transaction t = transactionService.beginRead()) {
        		authCtx = authService.getMandatoryUser(req);
        	}
            // Same order as govern: resolve the user, change state, then return the re-read
            // artifact.
            dssIntegrationGovernService.setArtifactVisibility(authCtx, artifactId, hidden);
            writeJSON(resp, artifactsService.getArtifact(authCtx, artifactId));
            // The audit entry records the requested hidden flag alongside the artifactId.
            auditTrailService.generic("dss-set-visibility")
					.with("artifactId", artifactId)
					.with("hidden", hidden)
					.emit();
        } catch (Exception e) {
        	auditTrailService.failure("dss-set-visibility", e)
    			.emit();
        	throw e;
        }
    }

    /**
     * Read-only handler: unlike the POST endpoints it emits no audit entry in its body, and its
     * audit fields are listed in the annotation instead.
     */
    @AuditedCall({"msgType", "list-related-projects", "artifactId", "${artifactId}"})
    @RequestMapping(value="/list-related-projects", method=RequestMethod.GET)
    public void listRelatedProjects(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // The related projects come straight from the govern service, with no re-read through the
        // artifacts service.
        writeJSON(resp, dssIntegrationGovernService.listRelatedProjects(authCtx, artifactId));
    }

    @AuditedCall({"msgType", "get-daltetra-sources", "artifactId", "${artifactId}"})
    @RequestMapping(value="/get-daltetra-sources", method=RequestMethod.GET)
    public void getDaltetraSources(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Same pattern as listRelatedProjects: resolve the user, then write the govern service's
        // result for this artifactId.
        writeJSON(resp, dssIntegrationGovernService.getDaltetraSources(authCtx, artifactId));
    }

    @AuditedCall({"msgType", "get-daltetra-deployment-sources", "artifactId", "${artifactId}"})
    @RequestMapping(value="/get-daltetra-deployment-sources", method=RequestMethod.GET)
    public void getDaltetraDeploymentSources(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam String artifactId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Same pattern again, returning the deployment sources for the artifact.
        writeJSON(resp, dssIntegrationGovernService.getDaltetraDeploymentSources(authCtx, artifactId));
    }
}
