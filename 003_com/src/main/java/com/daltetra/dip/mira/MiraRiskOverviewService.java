/*
 * Builds a risk exposure summary of all agents the caller may read, across every infrastructure.
 * The agent risk taxonomy is first indexed by risk id, then each infrastructure's agents are
 * filtered by read permission and folded into one shared MiraRiskExposureOverview. Counters,
 * per-agent rows and per-risk rows are added to that object as the loops run. Risks are scored as
 * likelihood times impact, and control counts depend on whether a risk requires all of its
 * controls.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraRiskOverviewService {
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService miraPermissionsService;
    @Autowired private MiraRiskTaxonomyDAO riskTaxonomyDAO;

    /**
     * Reads the taxonomy once and passes both lookup maps and a shared set of risk ids down to
     * every infrastructure, so each agent's associations are resolved without reloading the
     * taxonomy.
     */
    public MiraRiskExposureOverview getRiskExposureOverview(AuthCtx authCtx) throws Exception {
        var taxonomy = riskTaxonomyDAO.get();
        // Only agentCategories are indexed, so associations that point at portfolio risks get the
        // blank category and title fallbacks further down; if a risk id appears twice, the later
        // category wins.
        Map<String, MiraRiskTaxonomy.MiraRiskCategory> categoriesByRiskId = new HashMap<>();
        Map<String, MiraRiskTaxonomy.MiraRisk> risksById = new HashMap<>();
        for (var category : taxonomy.agentCategories) {
            for (var risk : category.risks) {
                categoriesByRiskId.put(risk.id, category);
                risksById.put(risk.id, risk);
            }
        }

        var overview = new MiraRiskExposureOverview();
        // Collects distinct risk ids over all agents, so mappedRiskCount counts risks rather than
        // associations: two agents both linked to R1 give a count of 1.
        Set<String> mappedRiskIds = new HashSet<>();
        for (var infra : infrasDAO.listUnsafe()) {
            appendReadableInfraRiskExposure(overview, authCtx, infra, categoriesByRiskId, risksById, mappedRiskIds);
        }
        overview.mappedRiskCount = mappedRiskIds.size();
        return overview;
    }

    private void appendReadableInfraRiskExposure(
            MiraRiskExposureOverview overview,
            AuthCtx authCtx,
            AbstractMiraInfra infra,
            Map<String, MiraRiskTaxonomy.MiraRiskCategory> categoriesByRiskId,
            Map<String, MiraRiskTaxonomy.MiraRisk> risksById,
            Set<String> mappedRiskIds
    ) throws Exception {
        // Entries without a name are skipped, because the name is needed both to list the agents
        // and to build their keys.
        if (infra == null || infra.name == null) return;

        boolean hasReadableAgent = false;
        for (var agent : agentsDAO.listForInfraUnsafe(infra.name)) {
            if (agent == null) continue;
            var permissions = miraPermissionsService.getAgentPermissions(authCtx, infra, agent);
            // Agents the caller cannot read are left out of every counter, not only out of the
            // agent list.
            if (!permissions.read) continue;
            hasReadableAgent = true;
            appendAgentRiskExposure(overview, infra, agent, permissions, categoriesByRiskId, risksById, mappedRiskIds);
        }
        // An infrastructure counts only when at least one of its agents was readable, so
        // infrastructures whose agents are all hidden do not show up in infrastructureCount.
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
        overview.totalAgentCount++;
        // A missing risk assessment is treated the same as an assessment without a sign-off.
        var signOff = agent.riskAssessment == null ? null : agent.riskAssessment.signOff;
        if (signOff != null) {
            overview.signedOffAgentCount++;
        }
        // A missing assessment or association list becomes an empty list, so the agent is still
        // listed with no risk rows.
        var associations = agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null
                ? List.<KnownAgent.AgentRiskAssociation>of()
                : agent.riskAssessment.associatedRisks;

        var overviewAgent = new MiraRiskExposureOverview.Agent();
        overviewAgent.infrastructureName = infra.name;
        overviewAgent.infrastructureDisplayName = infra.getDisplayName();
        overviewAgent.infrastructureType = miraPermissionsService.getInfraType(infra);
        overviewAgent.id = agent.id;
        overviewAgent.displayName = agent.displayName;
        // The key joins the infrastructure name and agent id with a colon, for example "prod:a1",
        // and each RiskExposure row carries it to link back to its agent.
        overviewAgent.key = riskExposureAgentKey(infra.name, agent.id);
        overviewAgent.canManageRisk = permissions.manageRisk;
        overviewAgent.signedOff = signOff != null;
        if (signOff != null) {
            overviewAgent.signedOffAt = signOff.signedOffAt;
            overviewAgent.signedOffBy = signOff.signedOffBy;
        }

        boolean hasHighExposure = false;
        boolean hasScoredRisk = false;
        for (var association : associations) {
            // Null associations and associations without a risk id add no row and do not count as
            // mapped.
            if (association == null || association.riskId == null) continue;
            // Only associations with both likelihood and impact in 1 to 5 mark the agent as
            // assessed; the score below is still computed for any values.
            hasScoredRisk |= isScored(association);
            var category = categoriesByRiskId.get(association.riskId);
            var risk = risksById.get(association.riskId);
            // For a risk id not in the taxonomy, risk is null and both control counts are 0.
            int totalControls = requiredRiskControlCount(risk);
            int implementedControls = countImplementedRiskControls(risk, association);
            int score = association.likelihood * association.impact;

            var exposure = new MiraRiskExposureOverview.RiskExposure();
            exposure.agentKey = overviewAgent.key;
            // An unknown risk id gives blank category fields and, below, uses the id itself as the
            // title.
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
            // A score of at least 15 marks the agent as high exposure, for example likelihood 3
            // and impact 5; 4 and 3 give 12 and do not.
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
     * Both factors must lie in the inclusive range 1 to 5.
     */
    private boolean isScored(KnownAgent.AgentRiskAssociation association) {
        return association.likelihood >= 1 && association.likelihood <= 5 && association.impact >= 1 && association.impact <= 5;
    }

    /**
     * Counts the taxonomy controls that this association marks as implemented; controls recorded
     * on the association but not in the taxonomy are ignored.
     */
    private int countImplementedRiskControls(MiraRiskTaxonomy.MiraRisk risk, KnownAgent.AgentRiskAssociation association) {
        if (risk == null || risk.controls == null || association.controls == null) return 0;
        var implementedControlCount = (int) risk.controls.stream()
                .map(control -> association.controls.get(control.id))
                .filter(controlAssessment -> controlAssessment != null && controlAssessment.implemented)
                .count();
        // When any one control is enough, the result is capped at 1: with 3 controls and 2
        // implemented, it returns 1 out of 1 instead of 2 out of 3.
        return !risk.requiresAllControls && implementedControlCount > 0 ? 1 : implementedControlCount;
    }

    private int requiredRiskControlCount(MiraRiskTaxonomy.MiraRisk risk) {
        if (risk == null || risk.controls == null) return 0;
        // Mirrors the cap in countImplementedRiskControls: a risk that does not require all
        // controls needs 1, or 0 when it has no controls.
        return !risk.requiresAllControls && !risk.controls.isEmpty() ? 1 : risk.controls.size();
    }

    private String riskExposureAgentKey(String infraName, String agentId) {
        return infraName + ":" + agentId;
    }
}
