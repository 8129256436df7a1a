/*
 * Works out how replacing the risk taxonomy affects stored agent risk assessments, and applies
 * that effect. RemovedTaxonomyItems.from compares the two taxonomies by risk id and control id and
 * records only what was removed. getImpact uses that difference to count affected agents and
 * associations and to hash the revisions and a fingerprint. removeDeletedRiskAssessmentItems uses
 * the same difference to strip deleted risks and controls from agents, clear their sign-off, save
 * them and queue history entries. It needs a current write transaction, because it registers the
 * history append as a post-commit hook.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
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
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;

    @PartOfPublicAPI
    public static class RiskTaxonomyUpdate {
        public String fetchedRevision;
        public String expectedImpactFingerprint;
        /**
         * Starts as an empty taxonomy rather than null.
         */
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
         * Holds one JSON string per affected agent. Only getFingerprintInput reads it, and being
         * transient it is skipped by Java serialization.
         */
        private final transient List<String> affectedAssessmentStates = new ArrayList<>();

        /**
         * The LinkedHashMap fixes the key order and the states are sorted, so the same data always
         * produces the same JSON and hash, whatever order infrastructures and agents are listed
         * in. Because the states contain the full assessments, any edit to an affected agent's
         * assessment changes the fingerprint even when the counts stay the same.
         */
        private Map<String, Object> getFingerprintInput() {
            Map<String, Object> fingerprintInput = new LinkedHashMap<>();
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
     * A snapshot of an agent after cleanup. The private constructor means only this service
     * creates these objects.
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

    public RiskTaxonomyImpact getImpact(
            MiraRiskTaxonomy current,
            MiraRiskTaxonomy replacement
    ) throws Exception {
        RemovedTaxonomyItems removedItems = RemovedTaxonomyItems.from(current, replacement);
        RiskTaxonomyImpact impact = new RiskTaxonomyImpact();
        // When nothing was removed, the counts stay 0 and the state list stays empty, but the
        // revisions and fingerprint are still computed.
        if (!removedItems.isEmpty()) {
            for (AbstractMiraInfra infra : infrasDAO.listUnsafe()) {
                if (infra == null || infra.name == null) continue;
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    // A null agent yields 0 from countAffectedAssociations, so it is never
                    // dereferenced below.
                    int affectedAssociations = countAffectedAssociations(agent, removedItems);
                    if (affectedAssociations > 0) {
                        impact.affectedAgentCount++;
                        impact.affectedAssessmentCount += affectedAssociations;
                        impact.affectedAssessmentStates.add(JSON.json(new Object[]{
                                infra.name,
                                agent.id,
                                agent.riskAssessment
                        }));
                    }
                }
            }
        }
        // Each revision is the SHA-256 hex of the whole taxonomy's JSON, so it changes with any
        // edit, including additions and reordering, not only with removals.
        impact.currentRevision = DigestUtils.sha256Hex(JSON.json(current));
        impact.replacementRevision = DigestUtils.sha256Hex(JSON.json(replacement));
        impact.fingerprint = DigestUtils.sha256Hex(JSON.json(impact.getFingerprintInput()));
        return impact;
    }

    public List<ChangedAgent> removeDeletedRiskAssessmentItems(
            AuthCtx authCtx,
            MiraRiskTaxonomy current,
            MiraRiskTaxonomy replacement
    ) throws Exception {
        RemovedTaxonomyItems removedItems = RemovedTaxonomyItems.from(current, replacement);
        List<ChangedAgent> changedAgents = new ArrayList<>();
        // With nothing removed, the method returns before touching the transaction or creating any
        // history.
        if (removedItems.isEmpty()) {
            return changedAgents;
        }
        // All history entries in this run share one trigger and actor; a null authCtx gives a null
        // actor.
        AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(),
                null
        );
        // The hook is registered before the loop, but it runs only after commit, so it sees every
        // entry that the loop adds to the batch.
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
        for (AbstractMiraInfra infra : infrasDAO.list()) {
            if (infra == null || infra.name == null) continue;
            for (KnownAgent previousAgent : agentsDAO.listForInfraUnsafe(infra.name)) {
                // This check runs on the listed agent so that only affected agents are loaded
                // through getMandatory.
                if (countAffectedAssociations(previousAgent, removedItems) == 0) {
                    continue;
                }
                // previousAgent serves as the before state, and the loaded agent as the after
                // state, for both alert links and history.
                KnownAgent agent = agentsDAO.getMandatory(infra.name, previousAgent.id);
                if (removeDeletedItems(agent, removedItems)) {
                    riskAlertAssociationService.updateLinks(agent, infra, previousAgent.riskAssessment, agent.riskAssessment);
                    // Any removal invalidates the sign-off, so the agent must be signed off again.
                    // riskAssessment cannot be null here, because removeDeletedItems returns true
                    // only when it exists.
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
     * An association counts once if its risk was deleted or if it holds at least one deleted
     * control, however many of its controls were deleted.
     */
    private static int countAffectedAssociations(KnownAgent agent, RemovedTaxonomyItems removedItems) {
        if (agent == null || agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null) {
            return 0;
        }
        int count = 0;
        for (KnownAgent.AgentRiskAssociation association : agent.riskAssessment.associatedRisks) {
            if (isAssociationAffected(association, removedItems)) {
                count++;
            }
        }
        return count;
    }

    private static boolean removeDeletedItems(KnownAgent agent, RemovedTaxonomyItems removedItems) {
        if (agent == null || agent.riskAssessment == null || agent.riskAssessment.associatedRisks == null) {
            return false;
        }
        // Whole associations on deleted risks are removed first, and the remaining associations
        // then lose their deleted control entries. changed becomes true if either step removed
        // anything.
        boolean changed = agent.riskAssessment.associatedRisks.removeIf(association -> association != null
                && removedItems.deletedRiskIds.contains(association.riskId));
        for (KnownAgent.AgentRiskAssociation association : agent.riskAssessment.associatedRisks) {
            if (association == null || association.controls == null) continue;
            // Removing keys through keySet removes the matching map entries.
            if (association.controls.keySet().removeIf(controlId -> removedItems.isControlDeleted(association.riskId, controlId))) {
                changed = true;
            }
        }
        return changed;
    }

    private static boolean isAssociationAffected(
            KnownAgent.AgentRiskAssociation association,
            RemovedTaxonomyItems removedItems
    ) {
        if (association == null) return false;
        if (removedItems.deletedRiskIds.contains(association.riskId)) return true;
        if (association.controls == null) return false;
        for (String controlId : association.controls.keySet()) {
            if (removedItems.isControlDeleted(association.riskId, controlId)) return true;
        }
        return false;
    }

    private static class RemovedTaxonomyItems {
        private final Set<String> deletedRiskIds = new HashSet<>();
        private final Map<String, Set<String>> deletedControlIdsByRiskId = new HashMap<>();

        /**
         * Risks are matched by id across all categories, so moving a risk to another category is
         * not a deletion. For example, current R1{C1,C2}, R2{C3} and replacement R1{C1} give
         * deletedRiskIds {R2} and deleted controls {R1: {C2}}.
         */
        private static RemovedTaxonomyItems from(MiraRiskTaxonomy current, MiraRiskTaxonomy replacement) {
            Map<String, MiraRiskTaxonomy.MiraRisk> currentRisksById = risksById(current);
            Map<String, MiraRiskTaxonomy.MiraRisk> replacementRisksById = risksById(replacement);
            RemovedTaxonomyItems removedItems = new RemovedTaxonomyItems();
            for (Map.Entry<String, MiraRiskTaxonomy.MiraRisk> currentRisk : currentRisksById.entrySet()) {
                MiraRiskTaxonomy.MiraRisk replacementRisk = replacementRisksById.get(currentRisk.getKey());
                if (replacementRisk == null) {
                    removedItems.deletedRiskIds.add(currentRisk.getKey());
                    continue;
                }
                Set<String> replacementControlIds = controlIds(replacementRisk);
                Set<String> deletedControlIds = controlIds(currentRisk.getValue());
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
            Set<String> deletedControlIds = deletedControlIdsByRiskId.get(riskId);
            return deletedControlIds != null && deletedControlIds.contains(controlId);
        }

        /**
         * Only agent categories are read. A null category list, risk list or control list throws a
         * NullPointerException here or in controlIds, so both taxonomies must already be
         * normalized.
         */
        private static Map<String, MiraRiskTaxonomy.MiraRisk> risksById(MiraRiskTaxonomy taxonomy) {
            Map<String, MiraRiskTaxonomy.MiraRisk> risksById = new HashMap<>();
            for (MiraRiskTaxonomy.MiraRiskCategory category : taxonomy.agentCategories) {
                for (MiraRiskTaxonomy.MiraRisk risk : category.risks) {
                    risksById.put(risk.id, risk);
                }
            }
            return risksById;
        }

        private static Set<String> controlIds(MiraRiskTaxonomy.MiraRisk risk) {
            Set<String> controlIds = new HashSet<>();
            risk.controls.forEach(control -> controlIds.add(control.id));
            return controlIds;
        }
    }
}
