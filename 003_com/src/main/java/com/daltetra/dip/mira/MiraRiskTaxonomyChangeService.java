/*
 * Works out how replacing the agent risk taxonomy affects the risk assessments already stored on
 * agents, and applies that change. A risk id, or a control id under a kept risk, that is in the
 * current taxonomy but not in the replacement counts as removed. getImpact only counts affected
 * agents and associations and returns revision hashes and a fingerprint of that result.
 * removeDeletedRiskAssessmentItems strips the removed items from the stored agents, clears their
 * sign-off, saves them and records history. Both methods rebuild RemovedTaxonomyItems from the
 * same two taxonomies, so the same inputs give the same set of affected agents.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraRiskTaxonomyChangeService {
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;

    @PartOfPublicAPI
    public static class RiskTaxonomyUpdate {
        public String expectedRevision;
        public String expectedImpactFingerprint;
        public MiraRiskTaxonomy taxonomy = new MiraRiskTaxonomy();
    }

    @PartOfPublicAPI
    public static class RiskTaxonomyImpact {
        public String currentRevision;
        public String replacementRevision;
        public String fingerprint;
        public int affectedAgentCount;
        public int affectedAssessmentCount;
        /**
         * Kept out of the public fields and only fed into the fingerprint, so the fingerprint
         * changes when any affected agent's assessment changes even if the counts stay the same.
         */
        private final transient List<String> affectedAssessmentStates = new ArrayList<>();

        /**
         * Uses a LinkedHashMap so the keys always serialize in the same order, and sorts the
         * states so the agent listing order does not change the hash.
         */
        private Map<String, Object> getFingerprintInput() {
            var fingerprintInput = new LinkedHashMap<String, Object>();
            fingerprintInput.put("currentRevision", currentRevision);
            fingerprintInput.put("replacementRevision", replacementRevision);
            fingerprintInput.put("affectedAgentCount", affectedAgentCount);
            fingerprintInput.put("affectedAssessmentCount", affectedAssessmentCount);
            fingerprintInput.put("affectedAssessmentStates", affectedAssessmentStates.stream().sorted().toList());
            return fingerprintInput;
        }
    }

    @PartOfPublicAPI
    public static class RiskTaxonomyConflictDetails {
        public String impactFingerprint;
        public String replacementRevision;
        public int affectedAgentCount;
        public int affectedAssessmentCount;
    }

    /**
     * Describes one agent after cleanup, with the assessment object as it was saved.
     */
    public static class ChangedAgent {
        public final String infrastructureName;
        public final String agentId;
        public final KnownAgent.AgentRiskAssessment riskAssessment;

        private ChangedAgent(String infrastructureName, String agentId, KnownAgent.AgentRiskAssessment riskAssessment) {
            this.infrastructureName = infrastructureName;
            this.agentId = agentId;
            this.riskAssessment = riskAssessment;
        }
    }

    /**
     * Scans agents only when something was removed; the revisions and fingerprint are computed in
     * both cases, so an update that only adds items still gets hashes to compare.
     */
    public RiskTaxonomyImpact getImpact(MiraRiskTaxonomy current, MiraRiskTaxonomy replacement) throws Exception {
        RemovedTaxonomyItems removedItems = RemovedTaxonomyItems.from(current, replacement);
        RiskTaxonomyImpact impact = new RiskTaxonomyImpact();
        if (!removedItems.isEmpty()) {
            for (var infra : infrasDAO.listUnsafe()) {
                if (infra == null || infra.name == null) continue;
                for (var agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    int affectedAssociations = countAffectedAssociations(agent, removedItems);
                    if (affectedAssociations > 0) {
                        impact.affectedAgentCount++;
                        impact.affectedAssessmentCount += affectedAssociations;
                        // Each affected agent's state is the JSON of its infrastructure name,
                        // agent id and full risk assessment.
                        impact.affectedAssessmentStates.add(JSON.json(new Object[] {infra.name, agent.id, agent.riskAssessment}));
                    }
                }
            }
        }
        // Revisions are SHA-256 hex hashes of each taxonomy's JSON, so any edit to a taxonomy, not
        // only a deletion, changes its revision.
        impact.currentRevision = DigestUtils.sha256Hex(JSON.json(current));
        impact.replacementRevision = DigestUtils.sha256Hex(JSON.json(replacement));
        impact.fingerprint = DigestUtils.sha256Hex(JSON.json(impact.getFingerprintInput()));
        return impact;
    }

    /**
     * Changes stored agents in place and returns one entry for each agent that was saved; when
     * nothing was removed, it returns an empty list without opening a history batch.
     */
    public List<ChangedAgent> removeDeletedRiskAssessmentItems(AuthCtx authCtx, MiraRiskTaxonomy current,
            MiraRiskTaxonomy replacement) throws Exception {
        RemovedTaxonomyItems removedItems = RemovedTaxonomyItems.from(current, replacement);
        List<ChangedAgent> changedAgents = new ArrayList<>();
        if (removedItems.isEmpty()) {
            return changedAgents;
        }
        // One history batch, created with the EXPLICIT_REQUEST trigger, collects the before and
        // after state of every agent changed in this call.
        var historyBatch = agentHistoryAppendService.newBatchAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx);
        for (var infra : infrasDAO.listUnsafe()) {
            if (infra == null || infra.name == null) continue;
            for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                // The cheap check runs first, so agents that are not affected are neither copied
                // nor saved.
                if (countAffectedAssociations(agent, removedItems) == 0) continue;
                // Takes a deep copy before removeDeletedItems mutates the agent, so the history
                // batch gets the previous state.
                var previousAgent = (KnownAgent) JSON.deepCopy(agent);
                if (removeDeletedItems(agent, removedItems)) {
                    // A sign-off no longer matches an assessment whose associations changed, so it
                    // is cleared before the agent is saved.
                    agent.riskAssessment.signOff = null;
                    agentsDAO.save(agent);
                    historyBatch.add(previousAgent, agent);
                    changedAgents.add(new ChangedAgent(infra.name, agent.id, agent.riskAssessment));
                }
            }
        }
        return changedAgents;
    }

    /**
     * Counts associations on removed risks or holding at least one removed control; an association
     * with both still counts once.
     */
    private static int countAffectedAssociations(KnownAgent agent, RemovedTaxonomyItems removedItems) {
        if (agent == null || agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null) return 0;
        int count = 0;
        for (var association : agent.riskAssessment.associatedRisks) {
            if (isAssociationAffected(association, removedItems)) count++;
        }
        return count;
    }

    private static boolean removeDeletedItems(KnownAgent agent, RemovedTaxonomyItems removedItems) {
        if (agent == null || agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null) return false;
        // Associations on deleted risks are dropped first, so the control pass only looks at
        // associations that are kept; removeIf needs the associated risk list to be mutable.
        boolean changed = agent.riskAssessment.associatedRisks
                .removeIf(riskAssociation -> riskAssociation != null && removedItems.deletedRiskIds.contains(riskAssociation.riskId));
        for (var association : agent.riskAssessment.associatedRisks) {
            if (association == null || association.controls == null) continue;
            // Removing from keySet deletes the matching control assessments from the association's
            // map.
            if (association.controls.keySet().removeIf(controlId -> removedItems.isControlDeleted(association.riskId, controlId)))
                changed = true;
        }
        return changed;
    }

    private static boolean isAssociationAffected(KnownAgent.AgentRiskAssociation association,
            RemovedTaxonomyItems removedItems) {
        if (association == null) return false;
        if (removedItems.deletedRiskIds.contains(association.riskId)) return true;
        if (association.controls == null) return false;
        for (String controlId : association.controls.keySet()) {
            if (removedItems.isControlDeleted(association.riskId, controlId)) return true;
        }
        return false;
    }

    /**
     * Holds only what disappeared between two taxonomies; additions and edits to titles or
     * descriptions are not recorded.
     */
    private static class RemovedTaxonomyItems {
        private final Set<String> deletedRiskIds = new HashSet<>();
        private final Map<String, Set<String>> deletedControlIdsByRiskId = new HashMap<>();

        /**
         * Example: current R1 has controls C1 and C2 and R2 exists; the replacement has R1 with C2
         * and C3 and no R2. The result is R2 as a deleted risk and R1 mapped to C1 as a deleted
         * control.
         */
        private static RemovedTaxonomyItems from(MiraRiskTaxonomy current, MiraRiskTaxonomy replacement) {
            var currentRisksById = risksById(current);
            var replacementRisksById = risksById(replacement);
            var removedItems = new RemovedTaxonomyItems();
            for (var currentRisk : currentRisksById.entrySet()) {
                var replacementRisk = replacementRisksById.get(currentRisk.getKey());
                if (replacementRisk == null) {
                    removedItems.deletedRiskIds.add(currentRisk.getKey());
                    continue;
                }
                var replacementControlIds = controlIds(replacementRisk);
                // Starts from the current control ids and removes those still in the replacement,
                // leaving only the deleted ones.
                var deletedControlIds = controlIds(currentRisk.getValue());
                deletedControlIds.removeAll(replacementControlIds);
                if (!deletedControlIds.isEmpty()) {
                    removedItems.deletedControlIdsByRiskId.put(currentRisk.getKey(), deletedControlIds);
                }
            }
            return removedItems;
        }

        private boolean isEmpty() {
            return deletedRiskIds.isEmpty() && deletedControlIdsByRiskId.isEmpty();
        }

        private boolean isControlDeleted(String riskId, String controlId) {
            var deletedControlIds = deletedControlIdsByRiskId.get(riskId);
            return deletedControlIds != null && deletedControlIds.contains(controlId);
        }

        /**
         * Only agentCategories are read and ids are matched across categories, so a risk moved to
         * another category is not treated as deleted.
         */
        private static Map<String, MiraRiskTaxonomy.MiraRisk> risksById(MiraRiskTaxonomy taxonomy) {
            Map<String, MiraRiskTaxonomy.MiraRisk> risksById = new HashMap<>();
            for (var category : taxonomy.agentCategories) {
                for (var risk : category.risks) {
                    risksById.put(risk.id, risk);
                }
            }
            return risksById;
        }

        /**
         * Expects risk.controls to be non-null; a duplicate control id collapses to one entry.
         */
        private static Set<String> controlIds(MiraRiskTaxonomy.MiraRisk risk) {
            Set<String> controlIds = new HashSet<>();
            risk.controls.forEach(control -> controlIds.add(control.id));
            return controlIds;
        }
    }
}
