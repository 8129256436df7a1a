/*
 * Serves the risk taxonomy endpoints: reading the current taxonomy, reading the defaults,
 * previewing the impact of a replacement, and saving a replacement. Every taxonomy passes through
 * normalize before it is returned, compared or stored. Incoming JSON is parsed, normalized and
 * validated before any transaction opens. Reading the defaults, previewing impact and saving all
 * require admin, while a plain read needs only a logged-in user. Saving strips the assessment
 * items that the new taxonomy deletes from agents, stores the taxonomy, and after commit deletes
 * evidence documents those agents no longer reference.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.MiraFeatureFlag;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService;
import com.daltetra.dip.mira.MiraRiskTaxonomyDAO;
import com.daltetra.dip.mira.MiraRiskTaxonomyValidator;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Has no class-level mapping, so each handler carries its full /api/mira path.
 */
@Controller
public class MiraRiskTaxonomyController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private MiraRiskTaxonomyDAO riskTaxonomyDAO;
    @Autowired private MiraAgentRiskService miraAgentRiskService;
    @Autowired private MiraRiskTaxonomyChangeService miraRiskTaxonomyChangeService;
    @Autowired private MiraRiskTaxonomyValidator miraRiskTaxonomyValidator;

    @AuditedCall({"msgType", "mira-risk-taxonomy-get"})
    @RequestMapping("/api/mira/risk-taxonomy/get")
    @ResponseBody
    public MiraRiskTaxonomy getRiskTaxonomy(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            // The returned user is discarded; the call only requires an authenticated caller.
            authService.getMandatoryUser(req);
            return miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.get());
        }
    }

    @AuditedCall({"msgType", "mira-risk-taxonomy-defaults-get"})
    @RequestMapping("/api/mira/risk-taxonomy/defaults")
    @ResponseBody
    public MiraRiskTaxonomy getDefaultRiskTaxonomy(HttpServletRequest req) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            return miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.getDefaults());
        }
    }

    @AuditedCall({"msgType", "mira-risk-taxonomy-impact-get"})
    @RequestMapping(value = "/api/mira/risk-taxonomy/impact", method = RequestMethod.POST)
    @ResponseBody
    public MiraRiskTaxonomyChangeService.RiskTaxonomyImpact getRiskTaxonomyImpact(
            HttpServletRequest req,
            @RequestParam String taxonomy) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Normalizing before validating means validation and the impact comparison both see the
        // normalized form.
        MiraRiskTaxonomy replacement = miraRiskTaxonomyValidator.normalize(
                JSON.parse(taxonomy, MiraRiskTaxonomy.class));
        miraRiskTaxonomyValidator.validate(replacement);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            // The stored taxonomy is normalized too, so getImpact compares two taxonomies in the
            // same form.
            MiraRiskTaxonomy existing = miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.get());
            return miraRiskTaxonomyChangeService.getImpact(existing, replacement);
        }
    }

    @AuditedCall({"msgType", "mira-risk-taxonomy-save"})
    @RequestMapping(value = "/api/mira/risk-taxonomy/save", method = RequestMethod.POST)
    @ResponseBody
    public MiraRiskTaxonomy saveRiskTaxonomy(
            HttpServletRequest req,
            @RequestParam String taxonomy) throws Exception {
        MiraFeatureFlag.failIfDisabled();
        // Parsing, normalizing and validating all happen before the write transaction opens, so
        // invalid input never starts a write.
        MiraRiskTaxonomy parsed = JSON.parse(taxonomy, MiraRiskTaxonomy.class);
        MiraRiskTaxonomy normalized = miraRiskTaxonomyValidator.normalize(parsed);
        miraRiskTaxonomyValidator.validate(normalized);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            // Normalized the same way as the incoming taxonomy, so deleted items are found by
            // comparing like with like.
            MiraRiskTaxonomy previous = miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.get());
            // Agents are edited in the same transaction as the taxonomy save; the returned list is
            // what the post-commit cleanup works through.
            List<MiraRiskTaxonomyChangeService.ChangedAgent> changedAgents =
                    miraRiskTaxonomyChangeService.removeDeletedRiskAssessmentItems(authCtx, previous, normalized);
            riskTaxonomyDAO.save(normalized);
            // Evidence files are deleted only after a successful commit, so a failed commit does
            // not lose documents that the old assessments still reference.
            t.onPostCommit(() -> cleanupUnreferencedRiskEvidenceDocuments(changedAgents));
            t.commit("Save Mira risk taxonomy");
            // Returns the normalized form that was stored, not the raw request JSON.
            return normalized;
        }
    }

    /**
     * Each agent gets its own try block, so one failing deletion is logged and the remaining
     * agents are still cleaned; an empty list does nothing.
     */
    private void cleanupUnreferencedRiskEvidenceDocuments(List<MiraRiskTaxonomyChangeService.ChangedAgent> changedAgents) {
        for (MiraRiskTaxonomyChangeService.ChangedAgent changedAgent : changedAgents) {
            try {
                miraAgentRiskService.deleteUnreferencedRiskEvidenceDocuments(
                        changedAgent.infrastructureName,
                        changedAgent.agentId,
                        changedAgent.riskAssessment);
            } catch (Exception e) {
                logger.errorV(e,
                        "Failed to delete unreferenced MIRA risk evidence documents for agent %s/%s",
                        changedAgent.infrastructureName,
                        changedAgent.agentId);
            }
        }
    }
}
