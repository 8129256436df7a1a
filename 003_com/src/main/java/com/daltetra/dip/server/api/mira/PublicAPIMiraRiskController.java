/*
 * Serves a public HTTP API for DAM risk data: the instance-wide risk exposure, the risk taxonomy
 * with its default and replacement-impact preview, and per-agent risk assessments with sign-off
 * and evidence document downloads. Each handler first checks the feature flag, reads inside a read
 * transaction, and writes only inside a write transaction opened for the API request. Writes use
 * optimistic concurrency: the client sends back the revision it read (and, for the taxonomy, the
 * impact fingerprint it reviewed), and any mismatch returns HTTP 409 with a Conflict body instead
 * of writing. Evidence file deletion is deferred to post-commit callbacks, so files are removed
 * only after the new state is committed.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentRiskService.AgentRiskMutation;
import com.daltetra.dip.mira.MiraAgentRiskService.RiskAssessmentResponse;
import com.daltetra.dip.mira.MiraAgentRiskService.RiskEvidenceDocument;
import com.daltetra.dip.mira.MiraAgentRiskService.RiskExposureResponse;
import com.daltetra.dip.mira.MiraAgentRiskService.RiskTaxonomyResponse;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraRiskOverviewService;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService.ChangedAgent;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService.RiskTaxonomyConflictDetails;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService.RiskTaxonomyImpact;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService.RiskTaxonomyUpdate;
import com.daltetra.dip.mira.MiraRiskTaxonomyDAO;
import com.daltetra.dip.mira.MiraRiskTaxonomyValidator;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;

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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIMiraRiskController extends PublicAPIControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    /**
     * Instance-level permissions: used only for the admin check that guards the default taxonomy,
     * the impact preview and the taxonomy save.
     */
    @Autowired private IPermissionsService instancePermissionsService;
    /**
     * Per-agent permissions: checkAgentRead guards the read endpoints and checkAgentManageRisk
     * guards every assessment write.
     */
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraRiskOverviewService riskOverviewService;
    @Autowired private MiraRiskTaxonomyDAO riskTaxonomyDAO;
    @Autowired private MiraRiskTaxonomyValidator riskTaxonomyValidator;
    @Autowired private MiraRiskTaxonomyChangeService riskTaxonomyChangeService;
    @Autowired private MiraAgentRiskService agentRiskService;

    @AuditedCall(value = {"msgType", "publicapi-dam-risk-exposure-get"})
    @RequestMapping(value="/dam/risk-exposure", method=RequestMethod.GET)
    @ResponseBody
    public RiskExposureResponse getRiskExposure(HttpServletRequest req) throws Exception {
        // Fails before any authentication or transaction work when the feature is disabled; every
        // handler here starts the same way.
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The caller's auth context is passed to the overview service, so the exposure is
            // computed for that caller before it is converted to the public response shape.
            return agentRiskService.toPublicRiskExposure(riskOverviewService.getRiskExposureOverview(authCtx));
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-risk-taxonomy-get"})
    @RequestMapping(value="/dam/risk-taxonomy", method=RequestMethod.GET)
    @ResponseBody
    public RiskTaxonomyResponse getRiskTaxonomy(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            // The returned auth context is not used and no permission check follows, unlike the
            // default-taxonomy endpoint, which also requires admin.
            authService.getTicketOrKey(req);
            // The stored taxonomy is normalized before conversion, so readers see the same form
            // that validation and impact computation work on.
            return agentRiskService.toPublicRiskTaxonomy(riskTaxonomyValidator.normalize(riskTaxonomyDAO.get()));
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-risk-taxonomy-default-get"})
    @RequestMapping(value="/dam/risk-taxonomy/default", method=RequestMethod.GET)
    @ResponseBody
    public RiskTaxonomyResponse getDefaultRiskTaxonomy(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Reading the built-in defaults requires instance admin, checked after the caller is
            // resolved.
            instancePermissionsService.checkAdmin(authCtx);
            return agentRiskService.toPublicRiskTaxonomy(riskTaxonomyValidator.normalize(riskTaxonomyDAO.getDefaults()));
        }
    }

    /**
     * Read-only preview of a taxonomy replacement; the currentRevision and fingerprint in the
     * returned impact are what the client must echo back to saveRiskTaxonomy.
     */
    @AuditedCall(value = {"msgType", "publicapi-dam-risk-taxonomy-impact-compute"})
    @RequestMapping(value="/dam/risk-taxonomy/actions/compute-replacement-impact", method=RequestMethod.POST)
    @ResponseBody
    public RiskTaxonomyImpact computeRiskTaxonomyImpact(HttpServletRequest req, @RequestBody RiskTaxonomyUpdate update) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // A missing body is rejected before any transaction is opened.
        if (update == null) throw new IllegalArgumentException("Risk taxonomy replacement is required");
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            instancePermissionsService.checkAdmin(authCtx);
            // Both sides are normalized so the impact compares like with like; only the
            // replacement is validated, since it is the one a client supplied.
            MiraRiskTaxonomy current = riskTaxonomyValidator.normalize(riskTaxonomyDAO.get());
            MiraRiskTaxonomy replacement = riskTaxonomyValidator.normalize(update.taxonomy);
            riskTaxonomyValidator.validate(replacement);
            return riskTaxonomyChangeService.getImpact(current, replacement);
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-risk-taxonomy-save"})
    @RequestMapping(value="/dam/risk-taxonomy", method=RequestMethod.PUT)
    @ResponseBody
    public Object saveRiskTaxonomy(HttpServletRequest req, HttpServletResponse resp, @RequestBody RiskTaxonomyUpdate update) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        if (update == null) throw new IllegalArgumentException("Risk taxonomy replacement is required");
        MiraRiskTaxonomy saved;
        // The write transaction authenticates from the request, and its user is the identity used
        // for the admin check and the item removal below.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            instancePermissionsService.checkAdmin(authCtx);
            MiraRiskTaxonomy current = riskTaxonomyValidator.normalize(riskTaxonomyDAO.get());
            MiraRiskTaxonomy replacement = riskTaxonomyValidator.normalize(update.taxonomy);
            riskTaxonomyValidator.validate(replacement);
            // The expected revision is resolved from the request together with the value in the
            // body.
            String expectedRevision = PublicMiraRequestUtils.getExpectedRevision(req, update.expectedRevision);
            // The impact is recomputed inside the write transaction, so the comparison below is
            // made against the state this save would actually change.
            RiskTaxonomyImpact currentImpact = riskTaxonomyChangeService.getImpact(current, replacement);
            // Both values must match what the client reviewed. Example: a client previewed
            // revision r1 with fingerprint f1; if another save moved the taxonomy to r2 in
            // between, the revisions differ and the client gets the new revision and fingerprint
            // to review again.
            if (!StringUtils.equals(expectedRevision, currentImpact.currentRevision) ||
                    !StringUtils.equals(update.expectedImpactFingerprint, currentImpact.fingerprint)) {
                // Returning here skips both the assessment item removal and the save, and commit
                // is never called.
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict<RiskTaxonomyConflictDetails> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "RISK_TAXONOMY_CHANGED";
                conflict.message = "Risk taxonomy or its replacement impact changed since it was reviewed";
                conflict.currentRevision = currentImpact.currentRevision;
                conflict.details = new RiskTaxonomyConflictDetails();
                conflict.details.impactFingerprint = currentImpact.fingerprint;
                conflict.details.replacementRevision = currentImpact.replacementRevision;
                conflict.details.affectedAgentCount = currentImpact.affectedAgentCount;
                conflict.details.affectedAssessmentCount = currentImpact.affectedAssessmentCount;
                return conflict;
            }
            // Assessment items that refer to risks absent from the replacement are removed before
            // the new taxonomy is saved; the agents touched are collected for the file cleanup
            // below.
            List<ChangedAgent> changedAgents = riskTaxonomyChangeService.removeDeletedRiskAssessmentItems(authCtx, current, replacement);
            riskTaxonomyDAO.save(replacement);
            // Unreferenced evidence files are deleted only once the commit has succeeded; each
            // agent is handled in its own try, so one failure is logged and the remaining agents
            // are still processed.
            t.onPostCommit(() -> {
                for (ChangedAgent changedAgent : changedAgents) {
                    try {
                        agentRiskService.deleteUnreferencedRiskEvidenceDocuments(changedAgent.infrastructureName, changedAgent.agentId, changedAgent.riskAssessment);
                    } catch (Exception e) {
                        logger.errorV(e, "Failed to delete unreferenced DAM risk evidence documents for agent %s/%s", changedAgent.infrastructureName, changedAgent.agentId);
                    }
                }
            });
            // Kept outside the try so the response is built after the transaction has been closed.
            saved = replacement;
            t.commit("Save DAM risk taxonomy");
        }
        return agentRiskService.toPublicRiskTaxonomy(saved);
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-agent-risk-assessment-get", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value="/dam/infras/{infraId}/agents/{agentId}/risk-assessment", method=RequestMethod.GET)
    @ResponseBody
    public RiskAssessmentResponse getRiskAssessment(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // The caller is resolved before the read transaction opens; the agent is then loaded with
        // getMandatoryUnsafe and checkAgentRead decides access.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            return agentRiskService.toPublicRiskAssessment(agent.riskAssessment);
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-agent-risk-assessment-save", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value="/dam/infras/{infraId}/agents/{agentId}/risk-assessment", method=RequestMethod.PUT)
    @ResponseBody
    public Object saveRiskAssessment(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId, @PathVariable String agentId,
                                     @RequestParam String assessment,
                                     @RequestParam(required = false) String expectedRevision,
                                     @RequestParam(value = "documentEvidenceIds", required = false) List<String> documentEvidenceIds,
                                     @RequestParam(value = "documents", required = false) List<MultipartFile> documents) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // The assessment is parsed before any transaction, so a malformed payload fails early.
        KnownAgent.AgentRiskAssessment parsed = agentRiskService.parseRiskAssessment(assessment);
        // Evidence ids and uploaded files are paired by position, and an absent list counts as
        // empty. Example: ids [e1, e2] with one file fails the size check; no ids and no files
        // pass with an empty map.
        List<String> evidenceIds = documentEvidenceIds == null ? List.of() : documentEvidenceIds;
        List<MultipartFile> evidenceDocuments = documents == null ? List.of() : documents;
        if (evidenceIds.size() != evidenceDocuments.size()) throw new IllegalArgumentException("Each document must have an evidence id");
        Map<String, MultipartFile> documentsByEvidenceId = new LinkedHashMap<>();
        for (int i = 0; i < evidenceIds.size(); i++) {
            // Map.put returns the file already stored under that id, so a non-null result means a
            // duplicate. Example: ids [e1, e1] pass the first put, and the second returns the
            // first file and is rejected. LinkedHashMap keeps the submission order.
            if (StringUtils.isBlank(evidenceIds.get(i)) || documentsByEvidenceId.put(evidenceIds.get(i), evidenceDocuments.get(i)) != null) {
                throw new IllegalArgumentException("Document evidence ids must be non-empty and unique");
            }
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // A preliminary check in a read transaction rejects stale or unauthorized requests before
        // a write transaction is opened.
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            RiskAssessmentResponse current = agentRiskService.toPublicRiskAssessment(agent.riskAssessment);
            String submittedRevision = PublicMiraRequestUtils.getExpectedRevision(req, expectedRevision);
            // Both revisions go through StringUtils.equals, so two nulls count as equal and a null
            // against a non-null value is a conflict.
            if (!StringUtils.equals(submittedRevision, current.revision)) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM risk assessment changed since it was read";
                conflict.currentRevision = current.revision;
                return conflict;
            }
        }
        AgentRiskMutation mutation = null;
        // Infra, agent, permission and revision are all read and checked again inside the write
        // transaction, because the agent can change between the preliminary check and this point.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // From here on the transaction's user replaces the identity resolved from the request.
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            RiskAssessmentResponse current = agentRiskService.toPublicRiskAssessment(agent.riskAssessment);
            String submittedRevision = PublicMiraRequestUtils.getExpectedRevision(req, expectedRevision);
            if (!StringUtils.equals(submittedRevision, current.revision)) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict();
                conflict.code = "STALE_REVISION";
                conflict.message = "DAM risk assessment changed since it was read";
                conflict.currentRevision = current.revision;
                return conflict;
            }
            // The returned mutation is used twice: after commit to delete evidence files the
            // assessment no longer uses, and on failure to delete files this save has just stored.
            mutation = agentRiskService.saveRiskAssessment(authCtx, infra, agent, parsed, documentsByEvidenceId);
            // An effectively final copy, required for the lambda, since mutation itself is
            // reassigned.
            AgentRiskMutation committedMutation = mutation;
            t.onPostCommit(() -> {
                try {
                    agentRiskService.deleteRemovedRiskEvidenceDocuments(committedMutation);
                } catch (Exception e1) {
                    logger.errorV(e1, "Failed to delete removed DAM risk evidence documents");
                }
            });
            t.commit("Save DAM risk assessment for " + infraId + "/" + agentId);
        } catch (TransactionGitException e) {
            throw e;
        } catch (Exception e) {
            // mutation is still null if the failure happened before saveRiskAssessment returned,
            // in which case there are no new files to delete.
            if (mutation != null) agentRiskService.deleteNewRiskEvidenceDocuments(mutation);
            throw e;
        }
        // The response is read in a fresh read transaction after the commit, so it carries the
        // stored assessment and its new revision.
        try (Transaction t = transactionService.beginRead()) {
            return agentRiskService.toPublicRiskAssessment(agentsDAO.getMandatoryUnsafe(infraId, agentId).riskAssessment);
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-agent-risk-sign-off", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value="/dam/infras/{infraId}/agents/{agentId}/risk-assessment/sign-off", method=RequestMethod.POST)
    @ResponseBody
    public RiskAssessmentResponse signOffRiskAssessment(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Sign-off follows the same two-step pattern: a permission check in a read transaction,
        // then the same check repeated inside the write transaction before the change.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agentsDAO.getMandatoryUnsafe(infraId, agentId));
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            // The transaction's user is passed as the identity recorded for the sign-off.
            agentRiskService.signOffRiskAssessment(authCtx, agent);
            t.commit("Sign off DAM risk assessment for " + infraId + "/" + agentId);
        }
        try (Transaction t = transactionService.beginRead()) {
            return agentRiskService.toPublicRiskAssessment(agentsDAO.getMandatoryUnsafe(infraId, agentId).riskAssessment);
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-agent-risk-sign-off-remove", "infraId", "${infraId}", "agentId", "${agentId}"})
    @RequestMapping(value="/dam/infras/{infraId}/agents/{agentId}/risk-assessment/sign-off", method=RequestMethod.DELETE)
    @ResponseBody
    public RiskAssessmentResponse removeRiskSignOff(HttpServletRequest req, @PathVariable String infraId, @PathVariable String agentId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Mirrors signOffRiskAssessment, with the same checks before and inside the write
        // transaction.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agentsDAO.getMandatoryUnsafe(infraId, agentId));
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            agentRiskService.removeRiskSignOff(authCtx, agent);
            t.commit("Remove DAM risk sign-off for " + infraId + "/" + agentId);
        }
        // The agent is reloaded after commit so the response reflects the assessment without the
        // sign-off.
        try (Transaction t = transactionService.beginRead()) {
            return agentRiskService.toPublicRiskAssessment(agentsDAO.getMandatoryUnsafe(infraId, agentId).riskAssessment);
        }
    }

    @AuditedCall(value = {"msgType", "publicapi-dam-agent-risk-evidence-get", "infraId", "${infraId}", "agentId", "${agentId}", "evidenceId", "${evidenceId}"})
    @RequestMapping(value="/dam/infras/{infraId}/agents/{agentId}/risk-assessment/evidences/{evidenceId}/content", method=RequestMethod.GET)
    public void getRiskEvidenceContent(HttpServletRequest req, HttpServletResponse resp,
                                       @PathVariable String infraId, @PathVariable String agentId, @PathVariable String evidenceId) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        RiskEvidenceDocument document;
        try (Transaction t = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            // The document is looked up inside the transaction after the read check; its file is
            // streamed only after the transaction has closed.
            document = agentRiskService.getRiskEvidenceDocument(authCtx, infraId, agentId, evidenceId);
        }
        // A blank stored type falls back to application/octet-stream, and a blank file name falls
        // back to "evidence".
        String mimeType = StringUtils.defaultIfBlank(document.mimeType, "application/octet-stream");
        // A type the check rejects is sent as application/octet-stream with attachment
        // disposition, so the browser downloads it instead of rendering it; only accepted types
        // are served inline with their own type.
        boolean safeForInlineDisplay = MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType);
        resp.setContentType(safeForInlineDisplay ? mimeType : "application/octet-stream");
        ServletUtils.setContentDispositionHeader(resp,
                safeForInlineDisplay ? ServletUtils.ContentDispositionType.INLINE : ServletUtils.ContentDispositionType.ATTACHMENT,
                StringUtils.defaultIfBlank(document.fileName, "evidence"));
        // nosniff tells the browser not to guess a different content type from the bytes.
        resp.setHeader("X-Content-Type-Options", "nosniff");
        // The file is copied in a stream rather than loaded into memory; the try closes the input
        // stream but leaves the servlet output stream open.
        try (InputStream input = Files.newInputStream(document.file.toPath())) {
            input.transferTo(resp.getOutputStream());
        }
    }

    /**
     * Used by the post-commit callbacks, where cleanup failures are logged instead of being thrown
     * to the client.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.publicapi.risk");
}
