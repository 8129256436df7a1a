/*
 * Builds a risk-exposure summary across the infrastructures and agents that the caller may read,
 * optionally narrowed to one scope. getRiskExposureOverview indexes the agent categories of the
 * taxonomy by risk id and then walks every infrastructure. For each one,
 * appendReadableInfraRiskExposure keeps only agents that pass both the read-permission check and
 * the compiled scope predicate. appendAgentRiskExposure then adds one agent row, plus one exposure
 * row per risk association, and raises the overview counters. A single overview object and a set
 * of mapped risk ids are passed through all these calls, and the set is read only after every
 * infrastructure has been processed.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraRiskExposureOverview;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraRiskOverviewService {
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraRiskTaxonomyDAO riskTaxonomyDAO;
    @Autowired private MiraAgentScopesService scopesService;

    /**
     * Delegates with a null scope id; which agents a null scope matches is decided by
     * compileMatcher in the scope service.
     */
    public MiraRiskExposureOverview getRiskExposureOverview(AuthCtx authCtx) throws Exception {
        return getRiskExposureOverview(authCtx, null);
    }

    public MiraRiskExposureOverview getRiskExposureOverview(AuthCtx authCtx, String scopeId) throws Exception {
        // The predicate is compiled once here and reused for every agent of every infrastructure.
        Predicate<MiraAgentScopeMatcher.AgentContext> scopeMatcher = scopesService.compileMatcher(scopeId);
        MiraRiskTaxonomy taxonomy = riskTaxonomyDAO.getUnsafe();
        // Only agent categories are indexed. An association whose risk id is not found here gets
        // an empty category id and title, and its own risk id as its title. If the same risk id
        // appears in two categories, the later category wins in both maps.
        Map<String, MiraRiskTaxonomy.MiraRiskCategory> categoriesByRiskId = new HashMap<>();
        Map<String, MiraRiskTaxonomy.MiraRisk> risksById = new HashMap<>();
        for (MiraRiskTaxonomy.MiraRiskCategory category : taxonomy.agentCategories) {
            for (MiraRiskTaxonomy.MiraRisk risk : category.risks) {
                categoriesByRiskId.put(risk.id, category);
                risksById.put(risk.id, risk);
            }
        }
        MiraRiskExposureOverview overview = new MiraRiskExposureOverview();
        // Collects distinct risk ids across all agents, so mappedRiskCount counts each risk once.
        // For example, two agents that both map R1 add 1, not 2.
        Set<String> mappedRiskIds = new HashSet<>();

        for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
            appendReadableInfraRiskExposure(overview, authCtx, infra, scopeMatcher, categoriesByRiskId, risksById, mappedRiskIds);
        }
        overview.mappedRiskCount = mappedRiskIds.size();
        return overview;
    }

    private void appendReadableInfraRiskExposure(
            MiraRiskExposureOverview overview,
            AuthCtx authCtx,
            AbstractMiraInfra infra,
            Predicate<MiraAgentScopeMatcher.AgentContext> scopeMatcher,
            Map<String, MiraRiskTaxonomy.MiraRiskCategory> categoriesByRiskId,
            Map<String, MiraRiskTaxonomy.MiraRisk> risksById,
            Set<String> mappedRiskIds
    ) throws Exception {
        // The infrastructure name is the key used to list its agents, so unnamed infrastructures
        // contribute nothing.
        if (infra == null || infra.name == null) return;

        // Becomes true only when at least one agent passes both checks, so infrastructureCount
        // counts infrastructures that add rows, not every listed infrastructure.
        boolean hasReadableAgent = false;

        for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
            if (agent == null) continue;
            KnownAgentPermissions permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            if (!permissions.read) continue;
            if (!scopeMatcher.test(new MiraAgentScopeMatcher.AgentContext(infra, agent))) continue;
            hasReadableAgent = true;
            appendAgentRiskExposure(overview, infra, agent, permissions, categoriesByRiskId, risksById, mappedRiskIds);
        }

        if (hasReadableAgent) {
            overview.infrastructureCount++;
        }
    }

    private void appendAgentRiskExposure(
            MiraRiskExposureOverview overview,
            AbstractMiraInfra infra,
            KnownAgent agent,
            KnownAgentPermissions permissions,
            Map<String, MiraRiskTaxonomy.MiraRiskCategory> categoriesByRiskId,
            Map<String, MiraRiskTaxonomy.MiraRisk> risksById,
            Set<String> mappedRiskIds
    ) {
        // Every agent that reaches this point counts toward the total, including agents with no
        // associations.
        overview.totalAgentCount++;
        KnownAgent.AgentRiskSignOff signOff = agent.riskAssessment == null ? null : agent.riskAssessment.signOff;
        if (signOff != null) {
            overview.signedOffAgentCount++;
        }

        // A missing assessment or association list is treated as empty, so the agent still gets a
        // row, with riskAssessed false.
        List<KnownAgent.AgentRiskAssociation> associations = agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null
                ? List.of()
                : agent.riskAssessment.associatedRisks;
        MiraRiskExposureOverview.Agent overviewAgent = new MiraRiskExposureOverview.Agent();
        overviewAgent.infrastructureName = infra.name;
        overviewAgent.infrastructureDisplayName = infra.getDisplayName();
        overviewAgent.infrastructureType = miraPermissionsService.getInfraType(infra);
        overviewAgent.id = agent.id;
        overviewAgent.displayName = agent.displayName;
        overviewAgent.state = agent.state;
        overviewAgent.tags = agent.tags;
        // This is true when any association entry exists, even a null or unscored one.
        // assessedAgentCount further down requires at least one scored association.
        overviewAgent.riskAssessed = !associations.isEmpty();
        // Exposure rows point back to their agent through this key, for example "prod:a1".
        overviewAgent.key = riskExposureAgentKey(infra.name, agent.id);
        overviewAgent.canManageRisk = permissions.manageRisk;
        overviewAgent.signedOff = signOff != null;
        if (signOff != null) {
            overviewAgent.signedOffAt = signOff.signedOffAt;
            overviewAgent.signedOffBy = signOff.signedOffBy;
        }

        boolean hasHighExposure = false;
        boolean hasScoredRisk = false;
        for (KnownAgent.AgentRiskAssociation association : associations) {
            // Null entries and entries without a risk id are skipped entirely and affect no
            // counter.
            if (association == null || association.riskId == null) continue;
            hasScoredRisk |= isScored(association);
            MiraRiskTaxonomy.MiraRiskCategory category = categoriesByRiskId.get(association.riskId);
            MiraRiskTaxonomy.MiraRisk risk = risksById.get(association.riskId);
            int totalControls = requiredRiskControlCount(risk);
            int implementedControls = countImplementedRiskControls(risk, association);
            // The score is computed even when the association is unscored. For example, likelihood
            // 0 and impact 4 give 0, while 3 × 5 gives 15.
            int score = association.likelihood * association.impact;

            MiraRiskExposureOverview.RiskExposure exposure = new MiraRiskExposureOverview.RiskExposure();
            exposure.agentKey = overviewAgent.key;
            exposure.categoryId = category == null ? "" : category.id;
            exposure.categoryTitle = category == null ? "" : category.title;
            exposure.riskId = association.riskId;
            exposure.riskTitle = risk == null ? association.riskId : risk.title;
            exposure.likelihood = association.likelihood;
            exposure.impact = association.impact;
            exposure.score = score;
            exposure.totalControlCount = totalControls;
            exposure.implementedControlCount = implementedControls;

            overview.riskExposures.add(exposure);
            mappedRiskIds.add(association.riskId);
            overview.riskAssociationCount++;
            overview.totalControlCount += totalControls;
            overview.implementedControlCount += implementedControls;
            // A score of 15 or more marks the agent as high exposure. For example, 3 × 5 = 15 and
            // 4 × 4 = 16 qualify, but 4 × 3 = 12 does not.
            hasHighExposure |= score >= 15;
        }

        overview.agents.add(overviewAgent);
        if (hasScoredRisk) {
            overview.assessedAgentCount++;
        }
        if (hasHighExposure) {
            overview.highExposureAgentCount++;
        }
    }

    /**
     * Both likelihood and impact must lie in 1..5 inclusive. A likelihood of 0, for instance,
     * leaves the association unscored.
     */
    private boolean isScored(KnownAgent.AgentRiskAssociation association) {
        return association.likelihood >= 1 && association.likelihood <= 5
                && association.impact >= 1 && association.impact <= 5;
    }

    /**
     * Looks up each taxonomy control id in the association's control map, so entries whose id is
     * not in the taxonomy are ignored. When the risk does not require all controls, any
     * implemented control collapses to 1, matching requiredRiskControlCount. For example, with 3
     * controls and 2 implemented, the result is 2 of 3 if all are required, and 1 of 1 otherwise.
     */
    private int countImplementedRiskControls(MiraRiskTaxonomy.MiraRisk risk, KnownAgent.AgentRiskAssociation association) {
        if (risk == null || risk.controls == null || association.controls == null) return 0;
        int implementedControlCount = (int) risk.controls.stream()
                .map(control -> association.controls.get(control.id))
                .filter(controlAssessment -> controlAssessment != null && controlAssessment.implemented)
                .count();
        return !risk.requiresAllControls && implementedControlCount > 0 ? 1 : implementedControlCount;
    }

    /**
     * Returns the full control count when all controls are required, and 1 otherwise. An empty
     * control list gives 0 in both cases.
     */
    private int requiredRiskControlCount(MiraRiskTaxonomy.MiraRisk risk) {
        if (risk == null || risk.controls == null) return 0;
        return !risk.requiresAllControls && !risk.controls.isEmpty() ? 1 : risk.controls.size();
    }

    private String riskExposureAgentKey(String infraName, String agentId) {
        return infraName + ":" + agentId;
    }
}
