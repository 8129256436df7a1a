/*
 * Serves the public REST endpoints for agent management risk data: the risk exposure overview,
 * reading the risk taxonomy and its defaults, previewing and saving a taxonomy replacement, and
 * reading, saving, signing off and un-signing one agent's risk assessment, plus streaming its
 * evidence files. Each handler calls failIfNotAgentManagement first, does its lookups and
 * permission checks in a read transaction, and writes only inside a write transaction that commits
 * with a descriptive message. Saves are optimistic: a client-supplied revision (and, for the
 * taxonomy, an impact fingerprint) that no longer matches yields a 409 conflict body instead of a
 * write. Evidence file deletions are registered as post-commit hooks, and the agent endpoints that
 * write re-read the stored assessment in a fresh read transaction to build the response.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.MiraRiskOverviewService;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService;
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
import com.daltetra.dip.server.services.UserSettingsService;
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
public class PublicAPIMiraRiskController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    /**
     * Instance-level permissions, used only for the checkAdmin gate on the taxonomy defaults,
     * impact preview and taxonomy save.
     */
    @Autowired private IPermissionsService instancePermissionsService;
    /**
     * Per-agent permissions: checkAgentRead guards reads of an assessment or evidence, and
     * checkAgentManageRisk guards every assessment change.
     */
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraRiskOverviewService riskOverviewService;
    @Autowired private MiraRiskTaxonomyDAO riskTaxonomyDAO;
    @Autowired private MiraRiskTaxonomyValidator riskTaxonomyValidator;
    @Autowired private MiraRiskTaxonomyChangeService riskTaxonomyChangeService;
    @Autowired private MiraAgentRiskService agentRiskService;
    @Autowired private UserSettingsService userSettingsService;
    /**
     * Only used through message(), which builds the localized text of the 409 conflict bodies.
     */
    @Autowired private TranslationService translations;

    /**
     * Resolves the caller's language from the user settings by identifier. The result is passed to
     * taxonomy normalize/validate and to message, so one request uses one language throughout.
     */
    private String language(AuthCtx authCtx) {
        return userSettingsService.getLangForUser(authCtx.getIdentifier());
    }

    /**
     * Prefixes the key with "MIRA.RISK." and passes the English text alongside, e.g. key
     * "TAXONOMY_CHANGED" is looked up as "MIRA.RISK.TAXONOMY_CHANGED".
     */
    private String message(AuthCtx authCtx, String key, String english) {
        return translations.translateNoContext(language(authCtx), "MIRA.RISK." + key, english);
    }

    /**
     * Returns the risk exposure overview wrapped in a response object. The caller's AuthCtx goes
     * to the overview service, and no admin check is made here.
     */
    @AuditedCall({"msgType", "agent-management-risk-exposure-get"})
    @RequestMapping(value = "/publicapi/agent-management/risk-exposure", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentRiskService.RiskExposureResponse getRiskExposure(HttpServletRequest req) throws Exception {
        // Runs before any transaction or authentication, so the endpoint fails the same way for
        // every caller when agent management is off.
        AgentManagementUtils.failIfNotAgentManagement();
        // The transaction is only held open for its scope and closed by try-with-resources;
        // nothing in the block uses it directly.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            MiraAgentRiskService.RiskExposureResponse response = new MiraAgentRiskService.RiskExposureResponse();
            response.exposure = riskOverviewService.getRiskExposureOverview(authCtx);
            return response;
        }
    }

    /**
     * Any authenticated caller may read the stored taxonomy. It is normalized for the caller's
     * language before conversion to the public form.
     */
    @AuditedCall({"msgType", "agent-management-risk-taxonomy-get"})
    @RequestMapping(value = "/publicapi/agent-management/risk-taxonomy", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentRiskService.RiskTaxonomyResponse getRiskTaxonomy(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            return agentRiskService.toPublicRiskTaxonomy(riskTaxonomyValidator.normalize(riskTaxonomyDAO.get(), language(authCtx)));
        }
    }

    /**
     * Same shape as getRiskTaxonomy but returns the built-in defaults and requires instance admin.
     */
    @AuditedCall({"msgType", "agent-management-risk-taxonomy-default-get"})
    @RequestMapping(value = "/publicapi/agent-management/risk-taxonomy/default", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentRiskService.RiskTaxonomyResponse getDefaultRiskTaxonomy(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            instancePermissionsService.checkAdmin(authCtx);
            return agentRiskService.toPublicRiskTaxonomy(riskTaxonomyValidator.normalize(riskTaxonomyDAO.getDefaults(), language(authCtx)));
        }
    }

    /**
     * Dry run of a taxonomy replacement: nothing is written. The returned impact carries the
     * revisions and fingerprint the client must send back to saveRiskTaxonomy.
     */
    @AuditedCall({"msgType", "agent-management-risk-taxonomy-impact-compute"})
    @RequestMapping(value = "/publicapi/agent-management/risk-taxonomy/actions/compute-replacement-impact", method = RequestMethod.POST)
    @ResponseBody
    public MiraRiskTaxonomyChangeService.RiskTaxonomyImpact computeRiskTaxonomyImpact(
        HttpServletRequest req,
        @RequestBody MiraRiskTaxonomyChangeService.RiskTaxonomyUpdate update
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // A missing request body is rejected before authentication or any transaction is opened.
        if (update == null) {
            throw new IllegalArgumentException("Risk taxonomy replacement is required");
        }
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            instancePermissionsService.checkAdmin(authCtx);
            // Both sides are normalized with the same language so getImpact compares them on equal
            // terms. Only the replacement is validated; the stored taxonomy is taken as it is.
            MiraRiskTaxonomy current = riskTaxonomyValidator.normalize(riskTaxonomyDAO.get(), language(authCtx));
            MiraRiskTaxonomy replacement = riskTaxonomyValidator.normalize(update.taxonomy, language(authCtx));
            riskTaxonomyValidator.validate(replacement, language(authCtx));
            return riskTaxonomyChangeService.getImpact(current, replacement);
        }
    }

    /**
     * Returns Object because the body is either the saved taxonomy in public form or a Conflict
     * with status 409.
     */
    @AuditedCall({"msgType", "agent-management-risk-taxonomy-save"})
    @RequestMapping(value = "/publicapi/agent-management/risk-taxonomy", method = RequestMethod.PUT)
    @ResponseBody
    public Object saveRiskTaxonomy(
        HttpServletRequest req,
        HttpServletResponse resp,
        @RequestBody MiraRiskTaxonomyChangeService.RiskTaxonomyUpdate update
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        if (update == null) {
            throw new IllegalArgumentException("Risk taxonomy replacement is required");
        }
        MiraRiskTaxonomy saved;
        // The acting user comes from the write transaction rather than from a separate
        // authentication call, and the admin check runs inside the transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = t.getUser();
            instancePermissionsService.checkAdmin(authCtx);
            MiraRiskTaxonomy current = riskTaxonomyValidator.normalize(riskTaxonomyDAO.get(), language(authCtx));
            MiraRiskTaxonomy replacement = riskTaxonomyValidator.normalize(update.taxonomy, language(authCtx));
            riskTaxonomyValidator.validate(replacement, language(authCtx));
            // A blank or absent fetched revision becomes null and disables only the revision
            // check. The fingerprint check below always applies.
            String fetchedRevision = StringUtils.trimToNull(update.fetchedRevision);
            // The impact is recomputed against the taxonomy stored at write time, so the client's
            // fingerprint is compared with what would really change now.
            MiraRiskTaxonomyChangeService.RiskTaxonomyImpact currentImpact = riskTaxonomyChangeService.getImpact(current, replacement);
            // Conflict when the fetched revision differs from the current one, or when the echoed
            // fingerprint differs. Example: fetchedRevision "  " and a null
            // expectedImpactFingerprint against a non-null current fingerprint gives 409, because
            // StringUtils.equals(null, "x") is false.
            if (
                (fetchedRevision != null && !StringUtils.equals(fetchedRevision, currentImpact.currentRevision))
                || !StringUtils.equals(update.expectedImpactFingerprint, currentImpact.fingerprint)
            ) {
                // The status is set directly on the response and the Conflict object is returned
                // as the body. Its details repeat the fresh impact so the client can re-review and
                // resubmit.
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict<MiraRiskTaxonomyChangeService.RiskTaxonomyConflictDetails> conflict = new PublicMiraRequestUtils.Conflict<>();
                conflict.code = "RISK_TAXONOMY_CHANGED";
                conflict.message = message(authCtx, "TAXONOMY_CHANGED", "Risk taxonomy or its replacement impact changed since it was reviewed");
                conflict.currentRevision = currentImpact.currentRevision;
                conflict.details = new MiraRiskTaxonomyChangeService.RiskTaxonomyConflictDetails();
                conflict.details.impactFingerprint = currentImpact.fingerprint;
                conflict.details.replacementRevision = currentImpact.replacementRevision;
                conflict.details.affectedAgentCount = currentImpact.affectedAgentCount;
                conflict.details.affectedAssessmentCount = currentImpact.affectedAssessmentCount;
                return conflict;
            }
            // Runs before the taxonomy is saved, comparing current and replacement. It returns the
            // agents whose assessments it changed, each with infrastructure name, agent id and
            // resulting assessment, for the file cleanup below.
            List<MiraRiskTaxonomyChangeService.ChangedAgent> changedAgents =
                riskTaxonomyChangeService.removeDeletedRiskAssessmentItems(authCtx, current, replacement);
            riskTaxonomyDAO.save(replacement);
            // Cleanup is deferred to after the commit. Each agent is handled in its own try so one
            // failure is only logged and neither skips the remaining agents nor fails the request.
            t.onPostCommit(() -> {
                for (MiraRiskTaxonomyChangeService.ChangedAgent changedAgent : changedAgents) {
                    try {
                        agentRiskService.deleteUnreferencedRiskEvidenceDocuments(
                            changedAgent.infrastructureName,
                            changedAgent.agentId,
                            changedAgent.riskAssessment
                        );
                    } catch (Exception e) {
                        logger.errorV(
                            e,
                            "Failed to delete unreferenced Agent Management risk evidence documents for agent %s/%s",
                            changedAgent.infrastructureName,
                            changedAgent.agentId
                        );
                    }
                }
            });
            // Kept outside the try block so the response can be built after the transaction is
            // closed. It is the in-memory replacement, not a re-read.
            saved = replacement;
            t.commit("Save Agent Management risk taxonomy");
        }
        return agentRiskService.toPublicRiskTaxonomy(saved);
    }

    /**
     * Authentication uses the _NT variant outside any transaction. Both the platform and the agent
     * must exist, and checkAgentRead decides access.
     */
    @AuditedCall({"msgType", "agent-management-agent-risk-assessment-get", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/risk-assessment", method = RequestMethod.GET)
    @ResponseBody
    public MiraAgentRiskService.RiskAssessmentResponse getRiskAssessment(
        HttpServletRequest req,
        @PathVariable String platformId,
        @PathVariable String agentId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            return agentRiskService.toPublicRiskAssessment(agent.riskAssessment);
        }
    }

    /**
     * Multipart update: the assessment arrives as a string parameter, and documents are paired
     * with documentEvidenceIds by position.
     */
    @AuditedCall({"msgType", "agent-management-agent-risk-assessment-save", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/risk-assessment", method = RequestMethod.PUT)
    @ResponseBody
    public Object saveRiskAssessment(
        HttpServletRequest req,
        HttpServletResponse resp,
        @PathVariable String platformId,
        @PathVariable String agentId,
        @RequestParam String assessment,
        @RequestParam(required = false) String fetchedRevision,
        @RequestParam(value = "documentEvidenceIds", required = false) List<String> documentEvidenceIds,
        @RequestParam(value = "documents", required = false) List<MultipartFile> documents
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Parsing happens before authentication or any transaction, so malformed input is rejected
        // early.
        KnownAgent.AgentRiskAssessment parsed = agentRiskService.parseRiskAssessment(assessment);
        // Absent lists become empty, so a request without documents passes the size check with 0
        // == 0.
        List<String> evidenceIds = documentEvidenceIds == null ? List.of() : documentEvidenceIds;
        List<MultipartFile> evidenceDocuments = documents == null ? List.of() : documents;
        // Example: two evidence ids and one document gives 2 != 1 and the request is rejected.
        if (evidenceIds.size() != evidenceDocuments.size()) {
            throw new IllegalArgumentException("Each document must have an evidence id");
        }
        // LinkedHashMap keeps submission order. put returns the earlier file for a repeated id, so
        // ids ["a","a"] fail on the second entry. A blank id fails before put runs, because ||
        // short-circuits.
        Map<String, MultipartFile> documentsByEvidenceId = new LinkedHashMap<>();
        for (int i = 0; i < evidenceIds.size(); i++) {
            if (StringUtils.isBlank(evidenceIds.get(i))
                || documentsByEvidenceId.put(evidenceIds.get(i), evidenceDocuments.get(i)) != null) {
                throw new IllegalArgumentException("Document evidence ids must be non-empty and unique");
            }
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // First pass in a read transaction: checks that the platform and agent exist, the
        // permission and the stale revision before a write transaction is opened.
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            MiraAgentRiskService.RiskAssessmentResponse current = agentRiskService.toPublicRiskAssessment(agent.riskAssessment);
            String submittedRevision = StringUtils.trimToNull(fetchedRevision);
            if (submittedRevision != null && !StringUtils.equals(submittedRevision, current.fetchedRevision)) {
                resp.setStatus(409);
                PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict();
                conflict.code = "STALE_REVISION";
                conflict.message = message(authCtx, "ASSESSMENT_CHANGED", "Risk assessment changed since it was read");
                conflict.currentRevision = current.fetchedRevision;
                return conflict;
            }
        }

        // Declared outside the try so the catch below can remove documents the failed save had
        // already stored.
        MiraAgentRiskService.AgentRiskMutation mutation = null;
        try {
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                // The write-transaction user replaces the one authenticated earlier, and the
                // lookups here use getMandatory rather than getMandatoryUnsafe.
                authCtx = t.getUser();
                AbstractMiraInfra infra = infrasDAO.getMandatory(platformId);
                KnownAgent agent = agentsDAO.getMandatory(platformId, agentId);
                permissionsService.checkAgentManageRisk(authCtx, infra, agent);
                // The revision check is repeated here because the assessment can change between
                // the read transaction and this write transaction.
                MiraAgentRiskService.RiskAssessmentResponse current = agentRiskService.toPublicRiskAssessment(agent.riskAssessment);
                String submittedRevision = StringUtils.trimToNull(fetchedRevision);
                if (submittedRevision != null && !StringUtils.equals(submittedRevision, current.fetchedRevision)) {
                    resp.setStatus(409);
                    PublicMiraRequestUtils.Conflict conflict = new PublicMiraRequestUtils.Conflict();
                    conflict.code = "STALE_REVISION";
                    conflict.message = message(authCtx, "ASSESSMENT_CHANGED", "Risk assessment changed since it was read");
                    conflict.currentRevision = current.fetchedRevision;
                    // This conflict return leaves the try normally, so the catch block and its
                    // document cleanup do not run.
                    return conflict;
                }
                // The returned mutation is the handle for both later cleanups: removed documents
                // after a commit, new documents after a failure.
                mutation = agentRiskService.saveRiskAssessment(authCtx, infra, agent, parsed, documentsByEvidenceId);
                // The lambda needs an effectively final variable, and mutation is assigned more
                // than once.
                MiraAgentRiskService.AgentRiskMutation committedMutation = mutation;
                // Runs only after the commit. A failure to delete removed documents is logged and
                // not thrown, so the committed save still succeeds.
                t.onPostCommit(() -> {
                    try {
                        agentRiskService.deleteRemovedRiskEvidenceDocuments(committedMutation);
                    } catch (Exception e) {
                        logger.errorV(e, "Failed to delete removed Agent Management risk evidence documents");
                    }
                });
                t.commit("Save Agent Management risk assessment for " + platformId + "/" + agentId);
            }
        } catch (TransactionGitException e) {
            throw e;
        } catch (Exception e) {
            if (mutation != null) {
                agentRiskService.deleteNewRiskEvidenceDocuments(mutation);
            }
            throw e;
        }

        // Reads the assessment again in a new read transaction so the response reflects the
        // committed state.
        try (Transaction ignored = transactionService.beginRead()) {
            return agentRiskService.toPublicRiskAssessment(agentsDAO.getMandatoryUnsafe(platformId, agentId).riskAssessment);
        }
    }

    /**
     * Two-phase like saveRiskAssessment: a permission pre-check in a read transaction, then the
     * same check again inside the write transaction with the transaction's user.
     */
    @AuditedCall({"msgType", "agent-management-agent-risk-sign-off", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/risk-assessment/sign-off", method = RequestMethod.POST)
    @ResponseBody
    public MiraAgentRiskService.RiskAssessmentResponse signOffRiskAssessment(
        HttpServletRequest req,
        @PathVariable String platformId,
        @PathVariable String agentId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            // Pre-check before the write transaction is opened.
            permissionsService.checkAgentManageRisk(authCtx, infra, agentsDAO.getMandatoryUnsafe(platformId, agentId));
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatory(platformId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            // Sign-off is applied to the agent loaded in this write transaction, then committed.
            agentRiskService.signOffRiskAssessment(authCtx, agent);
            t.commit("Validate Agent Management risk assessment for " + platformId + "/" + agentId);
        }
        try (Transaction ignored = transactionService.beginRead()) {
            return agentRiskService.toPublicRiskAssessment(agentsDAO.getMandatoryUnsafe(platformId, agentId).riskAssessment);
        }
    }

    /**
     * Mirror of signOffRiskAssessment that removes the sign-off instead of adding it.
     */
    @AuditedCall({"msgType", "agent-management-agent-risk-remove-sign-off", "platformId", "${platformId}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/risk-assessment/sign-off", method = RequestMethod.DELETE)
    @ResponseBody
    public MiraAgentRiskService.RiskAssessmentResponse removeRiskSignOff(
        HttpServletRequest req,
        @PathVariable String platformId,
        @PathVariable String agentId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agentsDAO.getMandatoryUnsafe(platformId, agentId));
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = t.getUser();
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatory(platformId, agentId);
            permissionsService.checkAgentManageRisk(authCtx, infra, agent);
            agentRiskService.removeRiskSignOff(authCtx, agent);
            t.commit("Remove Agent Management risk validation for " + platformId + "/" + agentId);
        }
        try (Transaction ignored = transactionService.beginRead()) {
            return agentRiskService.toPublicRiskAssessment(agentsDAO.getMandatoryUnsafe(platformId, agentId).riskAssessment);
        }
    }

    @AuditedCall({"msgType", "agent-management-agent-risk-evidence-get", "platformId", "${platformId}", "agentId", "${agentId}", "evidenceId", "${evidenceId}"})
    @RequestMapping(value = "/publicapi/agent-management/platforms/{platformId}/agents/{agentId}/risk-assessment/evidences/{evidenceId}/content", method = RequestMethod.GET)
    public void getRiskEvidenceContent(
        HttpServletRequest req,
        HttpServletResponse resp,
        @PathVariable String platformId,
        @PathVariable String agentId,
        @PathVariable String evidenceId
    ) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        MiraAgentRiskService.RiskEvidenceDocument document;
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(platformId);
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(platformId, agentId);
            permissionsService.checkAgentRead(authCtx, infra, agent);
            // Only the document lookup and checks happen in the read transaction. The file itself
            // is read after the transaction is closed.
            document = agentRiskService.getRiskEvidenceDocument(authCtx, platformId, agentId, evidenceId);
        }
        // Example: a null or blank stored type becomes "application/octet-stream".
        String mimeType = StringUtils.defaultIfBlank(document.mimeType, "application/octet-stream");
        // Types that MimeTypesSecurity accepts keep their type and an inline disposition. Any
        // other type is sent as "application/octet-stream" with an attachment disposition.
        boolean safeForInlineDisplay = MimeTypesSecurity.isSafeForInlineContentDisposition(mimeType);
        resp.setContentType(safeForInlineDisplay ? mimeType : "application/octet-stream");
        // A blank stored file name falls back to "evidence".
        ServletUtils.setContentDispositionHeader(
            resp,
            safeForInlineDisplay ? ServletUtils.ContentDispositionType.INLINE : ServletUtils.ContentDispositionType.ATTACHMENT,
            StringUtils.defaultIfBlank(document.fileName, "evidence")
        );
        // Tells browsers not to guess a content type other than the one set above.
        resp.setHeader("X-Content-Type-Options", "nosniff");
        // Copies the file to the response. Only the file stream is closed here; the response
        // stream is left open.
        try (InputStream input = Files.newInputStream(document.file.toPath())) {
            input.transferTo(resp.getOutputStream());
        }
    }

    /**
     * Used by the post-commit hooks, whose failures are logged instead of thrown.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.publicapi.risk");
}
