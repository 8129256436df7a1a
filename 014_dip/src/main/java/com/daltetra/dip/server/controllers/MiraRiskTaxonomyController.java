/*
 * Serves HTTP endpoints that read, preview and save the MIRA risk taxonomy, and each one first
 * calls failIfNotAgentManagement. Every taxonomy that is returned or compared first goes through
 * the validator's normalize, so the stored and submitted versions are compared in the same form. A
 * save parses, normalizes and validates the submitted JSON before it opens a write transaction. It
 * then removes assessment items that the new taxonomy drops from agents, stores the taxonomy, and
 * queues the cleanup of evidence documents to run only after the commit.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService.ChangedAgent;
import com.daltetra.dip.mira.MiraRiskTaxonomyChangeService.RiskTaxonomyImpact;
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

@Controller
public class MiraRiskTaxonomyController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private MiraRiskTaxonomyDAO riskTaxonomyDAO;

    @Autowired
    private MiraAgentRiskService miraAgentRiskService;

    @Autowired
    private MiraRiskTaxonomyChangeService miraRiskTaxonomyChangeService;

    @Autowired
    private MiraRiskTaxonomyValidator miraRiskTaxonomyValidator;

    @AuditedCall({"msgType", "agent-management-risk-taxonomy-get"})
    @RequestMapping("/api/mira/risk-taxonomy/get")
    @ResponseBody
    public MiraRiskTaxonomy getRiskTaxonomy(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            // Only an authenticated user is required here, and the returned context is unused, so
            // unlike the other three endpoints there is no admin check.
            authService.getMandatoryUser(req);
            return miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.get());
        }
    }

    @AuditedCall({"msgType", "agent-management-risk-taxonomy-default-get"})
    @RequestMapping("/api/mira/risk-taxonomy/defaults")
    @ResponseBody
    public MiraRiskTaxonomy getDefaultRiskTaxonomy(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (Transaction t = transactionService.beginRead()) {
            // Reading the defaults requires an admin, the same as the impact and save endpoints.
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            return miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.getDefaults());
        }
    }

    @AuditedCall({"msgType", "agent-management-risk-taxonomy-impact-compute"})
    @RequestMapping(value = "/api/mira/risk-taxonomy/impact", method = RequestMethod.POST)
    @ResponseBody
    @UserLocaleAware
    public RiskTaxonomyImpact getRiskTaxonomyImpact(HttpServletRequest req, @RequestParam String taxonomy) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        // Parsing, normalizing and validating happen before any transaction is opened, so a
        // malformed or invalid taxonomy is rejected without reading storage.
        MiraRiskTaxonomy replacement = miraRiskTaxonomyValidator.normalize(JSON.parse(taxonomy, MiraRiskTaxonomy.class));
        miraRiskTaxonomyValidator.validate(replacement);
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkAdmin(authService.getMandatoryUser(req));
            // The stored taxonomy is normalized as well, so the diff compares like with like, and
            // the impact is computed inside a read transaction without changing anything.
            return miraRiskTaxonomyChangeService.getImpact(miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.get()), replacement);
        }
    }

    @AuditedCall({"msgType", "agent-management-risk-taxonomy-save"})
    @RequestMapping(value = "/api/mira/risk-taxonomy/save", method = RequestMethod.POST)
    @ResponseBody
    @UserLocaleAware
    public MiraRiskTaxonomy saveRiskTaxonomy(HttpServletRequest req, @RequestParam String taxonomy) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        MiraRiskTaxonomy parsed = JSON.parse(taxonomy, MiraRiskTaxonomy.class);
        // Normalizing comes before validating, so validation checks the same object that is later
        // saved and returned.
        MiraRiskTaxonomy normalized = miraRiskTaxonomyValidator.normalize(parsed);
        miraRiskTaxonomyValidator.validate(normalized);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(authCtx);
            // The stored taxonomy is read and passed here before save runs, so it is still the
            // previous version, and the returned list names the agents whose assessments lost
            // items.
            List<ChangedAgent> changedAgents = miraRiskTaxonomyChangeService.removeDeletedRiskAssessmentItems(authCtx,
                    miraRiskTaxonomyValidator.normalize(riskTaxonomyDAO.get()),
                    normalized);
            riskTaxonomyDAO.save(normalized);
            // The cleanup is deferred until a successful commit, so if the transaction does not
            // commit, no evidence documents are deleted for changes that never took effect.
            t.onPostCommit(() -> cleanupUnreferencedRiskEvidenceDocuments(changedAgents));
            t.commit("Save Mira risk taxonomy");
            // This returns the normalized form that was persisted, not the raw submitted JSON.
            return normalized;
        }
    }

    /**
     * Runs after commit; for each changed agent it asks the risk service to delete the evidence
     * documents that are no longer referenced, passing the agent's infrastructure name, id and
     * risk assessment.
     */
    private void cleanupUnreferencedRiskEvidenceDocuments(List<ChangedAgent> changedAgents) {
        for (ChangedAgent changedAgent : changedAgents) {
            try {
                miraAgentRiskService.deleteUnreferencedRiskEvidenceDocuments(
                        changedAgent.infrastructureName,
                        changedAgent.agentId,
                        changedAgent.riskAssessment);
            } catch (Exception e) {
                // A failure is logged and swallowed per agent, so one agent's error neither stops
                // the cleanup of later agents nor affects the taxonomy already committed.
                logger.errorV(e, "Failed to delete unreferenced MIRA risk evidence documents for agent %s/%s",
                        changedAgent.infrastructureName,
                        changedAgent.agentId);
            }
        }
    }
}
