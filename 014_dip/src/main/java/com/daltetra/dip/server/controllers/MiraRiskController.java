/*
 * Serves HTTP endpoints under /api/mira for agent risk: a risk-exposure overview, saving a risk
 * assessment with uploaded evidence documents, signing off or removing a sign-off, and downloading
 * an evidence document. Each mutating endpoint follows the same order: an agent-management check,
 * then a write transaction that resolves the user, infra and agent, requires the manageRisk
 * permission, applies the change and commits. The KnownAgentHead is then built outside the
 * transaction from the values captured inside it. Saving keeps evidence files in step with the
 * transaction: newly stored documents are deleted if the save fails, and documents removed by the
 * assessment are deleted only after a successful commit.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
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

    @AuditedCall({"msgType", "agent-management-risk-exposure-get"})
    @RequestMapping("/risk-exposure-overview/get")
    @ResponseBody
    public MiraRiskExposureOverview getRiskExposureOverview(HttpServletRequest req, @RequestParam(required = false) String scopeId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var t = transactionService.beginRead()) {
            // scopeId is null when the parameter is absent and is passed to the service as is,
            // together with the current user.
            return miraRiskOverviewService.getRiskExposureOverview(authService.getMandatoryUser(req), scopeId);
        }
    }

    @AuditedCall({"msgType", "agent-management-agent-risk-assessment-save", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/risk-assessment/save", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead saveAgentRiskAssessment(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentId,
            @RequestParam String riskAssessment,
            @RequestParam(value = "documentEvidenceIds", required = false) List<String> documentEvidenceIds,
            @RequestParam(value = "documents", required = false) List<MultipartFile> documents) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Both the assessment parsing and the pairing of documents with ids happen before the
        // write transaction opens, so bad input fails before anything is written.
        KnownAgent.AgentRiskAssessment parsedRiskAssessment = miraAgentRiskService.parseRiskAssessment(riskAssessment);
        Map<String, MultipartFile> documentsByEvidenceId = mapDocumentsByEvidenceId(documentEvidenceIds, documents);
        // mutation stays null until saveRiskAssessment returns, and the catch below uses that to
        // tell whether new evidence files exist to clean up.
        MiraAgentRiskService.AgentRiskMutation mutation = null;
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (var t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatory(infraName);
            agent = agentsDAO.getMandatory(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            // A missing manageRisk permission is rejected before any change is made.
            if (!permissions.manageRisk) {
                throw new UnauthorizedException("You may not manage this agent's risk assessment", "agent-management-agent-manage-risk-denied");
            }
            mutation = miraAgentRiskService.saveRiskAssessment(authCtx, infra, agent, parsedRiskAssessment, documentsByEvidenceId);
            // The lambda can only capture effectively final locals, and mutation is reassigned, so
            // a final copy is taken here.
            var savedMutation = mutation;
            // Removed documents are deleted only after a successful commit, so a failed commit
            // still leaves the files the old assessment points to.
            t.onPostCommit(() -> cleanupRemovedRiskEvidenceDocuments(savedMutation));
            t.commit("Saved risk assessment for Mira agent " + infraName + "/" + agentId);
        } catch (TransactionGitException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure after the mutation was created deletes the evidence files that
            // this save newly stored; failures before that point leave mutation null and nothing
            // to remove.
            if (mutation != null) {
                miraAgentRiskService.deleteNewRiskEvidenceDocuments(mutation);
            }
            throw e;
        }
        // infra, agent and permissions were assigned inside the transaction, so they are
        // guaranteed to be set here.
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-agent-risk-sign-off", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/risk-sign-off", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead signOffAgentRiskAssessment(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (var t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatory(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.manageRisk) {
                throw new UnauthorizedException("You may not manage this agent's risk assessment", "agent-management-agent-manage-risk-denied");
            }
            // This runs under the same permission check as saving, and the commit message records
            // the infra/agent pair.
            miraAgentRiskService.signOffRiskAssessment(authCtx, agent);
            t.commit("Validated risk assessment for Mira agent " + infraName + "/" + agentId);
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-agent-risk-remove-sign-off", "infraName", "${infraName}", "agentId", "${agentId}"})
    @RequestMapping(value = "/agents/risk-sign-off/remove", method = RequestMethod.POST)
    @ResponseBody
    public KnownAgentHead removeAgentRiskSignOff(
            HttpServletRequest req,
            @RequestParam String infraName,
            @RequestParam String agentId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx;
        AbstractMiraInfra infra;
        KnownAgent agent;
        KnownAgentPermissions permissions;
        try (var t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            infra = infrasDAO.getMandatoryUnsafe(infraName);
            agent = agentsDAO.getMandatory(infraName, agentId);
            permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.manageRisk) {
                throw new UnauthorizedException("You may not manage this agent's risk assessment", "agent-management-agent-manage-risk-denied");
            }
            // This mirrors sign-off, using the same lookups and the same manageRisk check before
            // the change is committed.
            miraAgentRiskService.removeRiskSignOff(authCtx, agent);
            t.commit("Removed risk validation for Mira agent " + infraName + "/" + agentId);
        }
        return knownAgentHeadService.get(authCtx, infra, agent, permissions);
    }

    @AuditedCall({"msgType", "agent-management-agent-risk-evidence-get", "infraName", "${infraName}", "agentId", "${agentId}", "evidenceId", "${evidenceId}"})
    @RequestMapping("/agents/risk-evidence/document/get")
    public void getAgentRiskDocumentEvidence(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String infraName,
            @RequestParam String agentId,
            @RequestParam String evidenceId) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var t = transactionService.beginRead()) {
            // The user is resolved through the NoXSRF variant, and the service receives it
            // together with the infra, agent and evidence ids.
            MiraAgentRiskService.RiskEvidenceDocument document = miraAgentRiskService.getRiskEvidenceDocument(authService.getMandatoryUserNoXSRF(req), infraName, agentId, evidenceId);
            // A blank stored MIME type falls back to application/octet-stream.
            String mimeType = StringUtils.defaultIfBlank(document.mimeType, "application/octet-stream");
            // Only types that MimeTypesSecurity approves are served inline under their own type;
            // all others go out as an octet-stream attachment. For example, a type it rejects is
            // downloaded instead of rendered.
            boolean safeForInlineDisplay = MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType);
            resp.setContentType(safeForInlineDisplay ? mimeType : "application/octet-stream");
            // A blank stored file name is sent as "evidence".
            ServletUtils.setContentDispositionHeader(resp,
                    safeForInlineDisplay ? ServletUtils.ContentDispositionType.INLINE : ServletUtils.ContentDispositionType.ATTACHMENT,
                    StringUtils.defaultIfBlank(document.fileName, "evidence"));
            // nosniff stops browsers from inferring a different type from the content, which would
            // undo the octet-stream choice above.
            resp.setHeader("X-Content-Type-Options", "nosniff");
            // The file is streamed straight to the response while the read transaction is still
            // open.
            try (InputStream input = Files.newInputStream(document.file.toPath())) {
                input.transferTo(resp.getOutputStream());
            }
        }
    }

    /**
     * Pairs ids with files by position, and a null list counts as empty. For example, ids [a, b]
     * with files [f1, f2] give {a=f1, b=f2}. Unequal sizes, a blank id, or a repeated id (put
     * returns the earlier file) are all rejected. LinkedHashMap keeps the upload order.
     */
    private static Map<String, MultipartFile> mapDocumentsByEvidenceId(List<String> documentEvidenceIds, List<MultipartFile> documents) {
        List<String> ids = documentEvidenceIds == null ? List.of() : documentEvidenceIds;
        List<MultipartFile> files = documents == null ? List.of() : documents;
        Preconditions.checkArgument(ids.size() == files.size(), "Each document must have an evidence id");
        Map<String, MultipartFile> documentsByEvidenceId = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            Preconditions.checkArgument(StringUtils.isNotBlank(ids.get(i)), "Document evidence id is required");
            Preconditions.checkArgument(documentsByEvidenceId.put(ids.get(i), files.get(i)) == null, "Document evidence ids must be unique");
        }
        return documentsByEvidenceId;
    }

    /**
     * This runs after the commit, so a failure here is logged rather than thrown; the request
     * still succeeds and the removed files may remain on disk.
     */
    private void cleanupRemovedRiskEvidenceDocuments(MiraAgentRiskService.AgentRiskMutation mutation) {
        try {
            miraAgentRiskService.deleteRemovedRiskEvidenceDocuments(mutation);
        } catch (Exception e) {
            logger.errorV(e, "Failed to delete removed MIRA risk evidence documents");
        }
    }
}
