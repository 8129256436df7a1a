/*
 * Serves the MIRA risk endpoints under /api/mira. These cover reading the risk exposure overview,
 * saving an agent's risk assessment with uploaded evidence documents, adding or removing a risk
 * sign-off, and streaming a stored evidence document back. Every handler first checks the feature
 * flag, then works inside a read transaction or a UI write transaction. The three write handlers
 * share one sequence: resolve the user, infrastructure and agent, require the manageRisk
 * permission, call MiraAgentRiskService, and commit. Only after the transaction block closes do
 * they build the KnownAgentHead they return. Saving also pairs uploaded files with evidence ids
 * and deletes evidence files both after a successful commit and after a failure.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.KnownAgentHead;
import com.daltetra.dip.mira.KnownAgentHeadService;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraRiskOverviewService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraRiskExposureOverview;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no mutable state of its own; every field is an injected service shared by the handlers.
 */
@Controller
@RequestMapping("/api/mira")
public class MiraRiskController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private MiraRiskOverviewService miraRiskOverviewService;
    @Autowired private MiraAgentRiskService miraAgentRiskService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private KnownAgentHeadService knownAgentHeadService;

    @AuditedCall({"msgType", "mira-risk-exposure-overview-get"})
    @RequestMapping("/risk-exposure-overview/get")
    @ResponseBody
    public MiraRiskExposureOverview getRiskExposureOverview(HttpServletRequest req) throws Exception {
        // Runs before any transaction is opened or user is resolved, so a disabled feature rejects
        // the request first.
        MiraFeatureFlag.failIfDisabled();
        // The transaction is never referenced, but holding it open scopes the service's reads to
        // one consistent view.
        try (Transaction t = transactionService.beginRead()) {
            return miraRiskOverviewService.getRiskExposureOverview(authService.getMandatoryUser(req));
        }
    }

    @AuditedCall(
            {"msgType", "mira-agent-risk-assessment-save", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/risk-assessment/save", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead saveAgentRiskAssessment(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentId,
            @RequestParam String riskAssessment,
            @RequestParam(value = "documentEvidenceIds", required = false) List<String> documentEvidenceIds,
            @RequestParam(value = "documents", required = false) List<MultipartFile> documents) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Parsing the assessment and pairing the documents happen before the write transaction
        // opens, so malformed input fails without starting a write.
        KnownAgent.AgentRiskAssessment parsedRiskAssessment =
                miraAgentRiskService.parseRiskAssessment(riskAssessment);
        Map<String, MultipartFile> documentsByEvidenceId = mapDocumentsByEvidenceId(documentEvidenceIds, documents);
        // Declared outside the try block so they are still in scope to build the response after
        // the transaction has closed.
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        // Stays null until saveRiskAssessment returns, which lets the catch block tell whether any
        // new documents were stored; failures in auth, lookup or the permission check leave
        // nothing to delete.
        MiraAgentRiskService.AgentRiskMutation mutation = null;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            // Same gate as the sign-off handlers: a user without manageRisk gets
            // UnauthorizedException before anything is written.
            if (!permissions.manageRisk) {
                throw new UnauthorizedException(
                        "You may not manage this agent's risk assessment",
                        "mira-agent-manage-risk-denied");
            }
            mutation = miraAgentRiskService.saveRiskAssessment(
                    authCtx, infra, agent, parsedRiskAssessment, documentsByEvidenceId);
            // The lambda below needs an effectively final variable, and mutation is reassigned, so
            // it captures this copy instead.
            MiraAgentRiskService.AgentRiskMutation savedMutation = mutation;
            // Registered before commit and run only after it succeeds, so documents the new
            // assessment dropped are deleted only once the change is durable; a failed commit
            // leaves them in place.
            t.onPostCommit(() -> cleanupRemovedRiskEvidenceDocuments(savedMutation));
            t.commit("Saved risk assessment for Mira agent " + infraName + "/" + agentId);
        } catch (TransactionGitException e) {
            // Rethrown as-is, which skips the deletion of newly stored documents that the next
            // catch performs for every other failure.
            throw e;
        } catch (Exception e) {
            // Covers any failure after the save returned, including a failed commit, by removing
            // the documents this save had newly stored before rethrowing.
            if (mutation != null) {
                miraAgentRiskService.deleteNewRiskEvidenceDocuments(mutation);
            }
            throw e;
        }
        // Built from the objects loaded inside the transaction after it has closed, so the
        // returned head reflects the committed save.
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall(
            {"msgType", "mira-agent-risk-sign-off", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/risk-sign-off", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead signOffAgentRiskAssessment(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.manageRisk) {
                throw new UnauthorizedException(
                        "You may not manage this agent's risk assessment",
                        "mira-agent-manage-risk-denied");
            }
            // Runs only after the manageRisk check above; the sign-off and its commit message
            // share the one write transaction.
            miraAgentRiskService.signOffRiskAssessment(authCtx, agent);
            t.commit("Signed off risk assessment for Mira agent " + infraName + "/" + agentId);
        }
        // As with the save handler, the head is assembled after the transaction block exits.
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall(
            {"msgType", "mira-agent-risk-sign-off-remove", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/risk-sign-off/remove", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead removeAgentRiskSignOff(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.manageRisk) {
                throw new UnauthorizedException(
                        "You may not manage this agent's risk assessment",
                        "mira-agent-manage-risk-denied");
            }
            // Same permission gate and transaction shape as signing off; only the service call and
            // commit message differ.
            miraAgentRiskService.removeRiskSignOff(authCtx, agent);
            t.commit("Removed risk sign-off for Mira agent " + infraName + "/" + agentId);
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "mira-agent-risk-evidence-document-get",
            "infraName", "${infraName}",
            "agentId", "${agentId}",
            "evidenceId", "${evidenceId}"})
    @RequestMapping("/agents/risk-evidence/document/get")
    public void getAgentRiskDocumentEvidence(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String infraName,
            @RequestParam String agentId,
            @RequestParam String evidenceId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            // The handler does no permission check of its own beyond resolving the user; it passes
            // that user, with the raw ids, to getRiskEvidenceDocument.
            MiraAgentRiskService.RiskEvidenceDocument document = miraAgentRiskService.getRiskEvidenceDocument(
                    authService.getMandatoryUserNoXSRF(req), infraName, agentId, evidenceId);
            // A null or blank stored type falls back to application/octet-stream.
            String mimeType = StringUtils.defaultIfBlank(document.mimeType, "application/octet-stream");
            // Any type that isSafeForInlineContentDisposition rejects is sent as octet-stream with
            // an attachment disposition, so the browser downloads it instead of rendering it;
            // accepted types keep their type and display inline.
            boolean safeForInlineDisplay = MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType);
            resp.setContentType(safeForInlineDisplay ? mimeType : "application/octet-stream");
            ServletUtils.ContentDispositionType disposition = safeForInlineDisplay
                    ? ServletUtils.ContentDispositionType.INLINE
                    : ServletUtils.ContentDispositionType.ATTACHMENT;
            // A blank stored file name falls back to "evidence".
            ServletUtils.setContentDispositionHeader(resp, disposition,
                    StringUtils.defaultIfBlank(document.fileName, "evidence"));
            // Tells browsers not to infer a different content type from the bytes, keeping the
            // type chosen above.
            resp.setHeader("X-Content-Type-Options", "nosniff");
            // The file is copied while the read transaction is still open, and try-with-resources
            // closes the stream even if the copy fails.
            try (InputStream input = Files.newInputStream(document.file.toPath())) {
                input.transferTo(resp.getOutputStream());
            }
        }
    }

    /**
     * Pairs ids with files by position, treating a null list as empty. For example, ids [a, b]
     * with files [f1, f2] gives {a=f1, b=f2} in upload order. Any broken rule throws
     * IllegalArgumentException through Preconditions before the write transaction starts.
     */
    private static Map<String, MultipartFile> mapDocumentsByEvidenceId(
            List<String> documentEvidenceIds, List<MultipartFile> documents) {
        List<String> ids = documentEvidenceIds == null ? List.of() : documentEvidenceIds;
        List<MultipartFile> files = documents == null ? List.of() : documents;
        // Two ids with one file fail here, before any pairing is attempted.
        Preconditions.checkArgument(ids.size() == files.size(), "Each document must have an evidence id");
        Map<String, MultipartFile> documentsByEvidenceId = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            // An id of null, empty or whitespace is rejected.
            Preconditions.checkArgument(StringUtils.isNotBlank(ids.get(i)), "Document evidence id is required");
            // put returns the file previously stored under the same id, so ids [a, a] fail on the
            // second put because it returns f1.
            Preconditions.checkArgument(
                    documentsByEvidenceId.put(ids.get(i), files.get(i)) == null,
                    "Document evidence ids must be unique");
        }
        return documentsByEvidenceId;
    }

    /**
     * Runs from the post-commit hook; failures are logged and swallowed, so a save that already
     * committed still returns its result.
     */
    private void cleanupRemovedRiskEvidenceDocuments(MiraAgentRiskService.AgentRiskMutation mutation) {
        try {
            miraAgentRiskService.deleteRemovedRiskEvidenceDocuments(mutation);
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete removed MIRA risk evidence documents");
        }
    }
}
