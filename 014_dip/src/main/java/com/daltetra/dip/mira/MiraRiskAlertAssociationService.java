package com.daltetra.dip.mira;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.alerting.AlertConfigurationResolutionService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.AlertMetricCatalog;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertConfiguration.AssociatedMitigation;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskAssessment;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskAssociation;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskControlAssessment;
import com.daltetra.dip.mira.datamodel.KnownAgent.AgentRiskEvidence;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraRiskTaxonomy;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/** Server-internal worker that keeps risk-control evidences and alert associations coherent. */
@Service
public class MiraRiskAlertAssociationService {

    @Autowired private MiraSettingsDAO settingsDAO;
    @Autowired private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraAgentScopesDAO scopesDAO;
    @Autowired private MiraRiskTaxonomyDAO riskTaxonomyDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired @Lazy private AlertConfigurationResolutionService configurationResolutionService;
    @Autowired @Lazy private MiraAgentRiskService riskService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;

    @UIModel
    public static class VisibleMitigation {
        public String infraName;
        public String agentId;
        public String agentName;
        public String riskId;
        public String riskTitle;
        public String controlId;
        public String controlDescription;
    }

    public List<AssociatedMitigation> loadReadableAssociatedMitigations(AuthCtx authCtx, AlertConfiguration configuration) throws IOException {
        return loadReadableAssociatedMitigations(authCtx, configuration, new HashMap<>());
    }

    public List<AssociatedMitigation> loadReadableAssociatedMitigations(AuthCtx authCtx, AlertConfiguration configuration, Map<String, KnownAgent> readableAgents) throws IOException {
        List<AssociatedMitigation> visible = new ArrayList<>();
        if (configuration.associatedMitigations == null || configuration.associatedMitigations.isEmpty()) {
            return visible;
        }
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            for (AssociatedMitigation ref : configuration.associatedMitigations) {
                String key = agentKey(ref);
                if (!readableAgents.containsKey(key)) {
                    AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(ref.infraName);
                    KnownAgent agent = infra == null ? null : agentsDAO.getOrNullUnsafe(ref.infraName, ref.agentId);
                    if (agent != null) {
                        try { permissionsService.checkAgentRead(authCtx, infra, agent); } catch (UnauthorizedException denied) { agent = null; }
                    }
                    readableAgents.put(key, agent);
                }
                if (readableAgents.get(key) != null) {
                    visible.add(ref);
                }
            }
        }
        return visible;
    }

    public List<VisibleMitigation> listVisible(AuthCtx authCtx, AlertConfiguration configuration) throws Exception {
        MiraRiskTaxonomy taxonomy = riskTaxonomyDAO.getUnsafe();
        List<VisibleMitigation> result = new ArrayList<>();
        Map<String, KnownAgent> readableAgents = new HashMap<>();
        for (AssociatedMitigation ref : loadReadableAssociatedMitigations(authCtx, configuration, readableAgents)) {
            KnownAgent agent = readableAgents.get(agentKey(ref));
            VisibleMitigation row = new VisibleMitigation();
            row.infraName = ref.infraName;
            row.agentId = ref.agentId;
            row.agentName = agent.displayName;
            row.riskId = ref.riskId;
            row.controlId = ref.controlId;
            for (MiraRiskTaxonomy.MiraRiskCategory category : taxonomy.agentCategories) {
                for (MiraRiskTaxonomy.MiraRisk risk : category.risks) {
                    if (!Objects.equals(risk.id, ref.riskId)) continue;
                    row.riskTitle = risk.title;
                    for (MiraRiskTaxonomy.MiraRiskControl control : risk.controls) {
                        if (Objects.equals(control.id, ref.controlId)) row.controlDescription = control.description;
                    }
                }
            }
            result.add(row);
        }
        return result;
    }

    private static String agentKey(AssociatedMitigation ref) { return ref.infraName + "\u0000" + ref.agentId; }

    public void updateLinks(KnownAgent agent, AbstractMiraInfra infra,
                            AgentRiskAssessment previous, AgentRiskAssessment updated) throws Exception {
        boolean hasLinks = false;
        for (AgentRiskAssessment assessment : new AgentRiskAssessment[] { previous, updated }) {
            if (assessment == null || assessment.associatedRisks == null) continue;
            for (AgentRiskAssociation risk : assessment.associatedRisks) {
                if (risk == null || risk.controls == null) continue;
                for (AgentRiskControlAssessment control : risk.controls.values()) {
                    if (alertEvidence(control) != null) {
                        hasLinks = true;
                    }
                }
            }
        }
        if (!hasLinks) {
            return;
        }

        MiraSettings settings = settingsDAO.getUnsafe();
        MiraGlobalAlertingSettings globalAlertingSettings = globalAlertingSettingsDAO.get();
        List<MiraAgentScope> scopes = scopesDAO.list();
        Map<String, AlertConfiguration> configurations = new HashMap<>();
        for (AlertConfiguration configuration : globalAlertingSettings.alertConfigurations) configurations.put(configuration.id, configuration);
        for (AlertConfiguration configuration : infra.alertConfigurations) configurations.put(configuration.id, configuration);
        for (MiraAgentScope scope : scopes) for (AlertConfiguration configuration : scope.alertConfigurations) configurations.put(configuration.id, configuration);
        for (AlertConfiguration configuration : agent.alertConfigurations) configurations.put(configuration.id, configuration);
        Set<String> applicable = new HashSet<>();
        for (AlertConfigurationService.AlertConfigurationWithOrigin candidate : configurationResolutionService.findApplicableConfigurations(
                settings, globalAlertingSettings, infra, agent,
                configurationResolutionService.snapshotScopeAlertConfigurationsUnsafe_T())) {
            if (isValid(candidate.configuration(), settings, infra, agent)) {
                applicable.add(candidate.configuration().id);
            }
        }

        Map<String, String> before = new HashMap<>();
        if (previous != null && previous.associatedRisks != null) {
            for (AgentRiskAssociation risk : previous.associatedRisks) {
                if (risk == null || risk.controls == null) continue;
                for (Map.Entry<String, AgentRiskControlAssessment> entry : risk.controls.entrySet()) {
                    AgentRiskEvidence evidence = alertEvidence(entry.getValue());
                    if (evidence != null) {
                        before.put(risk.riskId + "\u0000" + entry.getKey(), evidence.alertConfigurationId);
                    }
                }
            }
        }

        Set<String> changedConfigurations = new HashSet<>();
        if (updated != null && updated.associatedRisks != null) {
            for (AgentRiskAssociation risk : updated.associatedRisks) {
                if (risk == null || risk.controls == null) continue;
                for (Map.Entry<String, AgentRiskControlAssessment> entry : risk.controls.entrySet()) {
                    AgentRiskControlAssessment control = entry.getValue();
                    if (control == null) continue;
                    String key = risk.riskId + "\u0000" + entry.getKey();
                    String oldId = before.remove(key);
                    AgentRiskEvidence evidence = alertEvidence(control);
                    String newId = evidence == null ? null : evidence.alertConfigurationId;
                    if (newId != null && !applicable.contains(newId)) {
                        if (!Objects.equals(oldId, newId)) {
                            throw new IllegalArgumentException("Alert configuration is not active, configured and applicable to this agent");
                        }
                        newId = null;
                        updated.signOff = null;
                    }
                    if (newId != null && !control.implemented && Objects.equals(oldId, newId)) {
                        newId = null;
                    }
                    if (newId == null && oldId != null) {
                        removeAlertEvidence(control, oldId);
                    }
                    if (newId != null) {
                        control.implemented = true;
                        AlertConfiguration target = configurations.get(newId);
                        if (target.associatedMitigations == null) target.associatedMitigations = new ArrayList<>();
                        boolean present = target.associatedMitigations.stream().anyMatch(mitigation ->
                                Objects.equals(mitigation.infraName, agent.infrastructureName)
                                && Objects.equals(mitigation.agentId, agent.id)
                                && Objects.equals(mitigation.riskId, risk.riskId)
                                && Objects.equals(mitigation.controlId, entry.getKey()));
                        if (!present) {
                            AssociatedMitigation ref = new AssociatedMitigation();
                            ref.infraName = agent.infrastructureName;
                            ref.agentId = agent.id;
                            ref.riskId = risk.riskId;
                            ref.controlId = entry.getKey();
                            target.associatedMitigations.add(ref);
                            changedConfigurations.add(newId);
                        }
                    }
                    if (oldId != null && !Objects.equals(oldId, newId)) {
                        AlertConfiguration old = configurations.get(oldId);
                        if (old != null && old.associatedMitigations != null) {
                            boolean changed = old.associatedMitigations.removeIf(mitigation ->
                                    Objects.equals(mitigation.infraName, agent.infrastructureName)
                                    && Objects.equals(mitigation.agentId, agent.id)
                                    && Objects.equals(mitigation.riskId, risk.riskId)
                                    && Objects.equals(mitigation.controlId, entry.getKey()));
                            if (changed) changedConfigurations.add(oldId);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, String> removed : before.entrySet()) {
            AlertConfiguration old = configurations.get(removed.getValue());
            if (old != null && old.associatedMitigations != null) {
                String[] ids = removed.getKey().split("\u0000", -1);
                boolean changed = old.associatedMitigations.removeIf(mitigation ->
                        Objects.equals(mitigation.infraName, agent.infrastructureName)
                        && Objects.equals(mitigation.agentId, agent.id)
                        && Objects.equals(mitigation.riskId, ids[0])
                        && Objects.equals(mitigation.controlId, ids[1]));
                if (changed) changedConfigurations.add(removed.getValue());
            }
        }

        for (AlertConfiguration configuration : globalAlertingSettings.alertConfigurations) {
            if (changedConfigurations.contains(configuration.id)) {
                globalAlertingSettingsDAO.save(globalAlertingSettings);
                break;
            }
        }
        for (AlertConfiguration configuration : infra.alertConfigurations) {
            if (changedConfigurations.contains(configuration.id)) {
                infrasDAO.save(infra);
                break;
            }
        }
        boolean scopesChanged = false;
        for (MiraAgentScope scope : scopes) {
            for (AlertConfiguration configuration : scope.alertConfigurations) {
                if (changedConfigurations.contains(configuration.id)) scopesChanged = true;
            }
        }
        if (scopesChanged) scopesDAO.save(scopes);
    }

    public void unlink(AuthCtx actor, AlertConfiguration configuration, KnownAgent ownerAgent, boolean onlyInvalid) throws Exception {
        if (configuration.associatedMitigations == null || configuration.associatedMitigations.isEmpty()) {
            return;
        }
        Map<String, KnownAgent> changedAgents = new HashMap<>();
        Map<String, KnownAgent> previousAgents = new HashMap<>();
        List<AssociatedMitigation> removed = new ArrayList<>();
        MiraSettings settings = onlyInvalid ? settingsDAO.getUnsafe() : null;
        MiraGlobalAlertingSettings globalAlertingSettings = onlyInvalid ? globalAlertingSettingsDAO.getUnsafe() : null;
        List<AlertConfigurationResolutionService.ScopeAlertConfigurations> scopeAlertConfigurations = onlyInvalid ? configurationResolutionService.snapshotScopeAlertConfigurationsUnsafe_T() : null;
        for (AssociatedMitigation ref : configuration.associatedMitigations) {
            String key = agentKey(ref);
            KnownAgent agent = changedAgents.get(key);
            if (agent == null) {
                agent = ownerAgent != null
                        && Objects.equals(ownerAgent.infrastructureName, ref.infraName)
                        && Objects.equals(ownerAgent.id, ref.agentId)
                        ? ownerAgent : agentsDAO.getOrNull(ref.infraName, ref.agentId);
                if (agent == null) {
                    removed.add(ref);
                    continue;
                }
                changedAgents.put(key, agent);
                previousAgents.put(key, JSON.deepCopy(agent));
            }
            if (onlyInvalid) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(ref.infraName);
                if (infra != null && isValid(configuration, settings, infra, agent)
                        && configurationResolutionService.findApplicableConfigurations(settings, globalAlertingSettings,
                                infra, agent, scopeAlertConfigurations).stream()
                                .anyMatch(candidate -> Objects.equals(candidate.configuration().id, configuration.id))) continue;
            }
            removed.add(ref);
            if (agent.riskAssessment != null && agent.riskAssessment.associatedRisks != null) {
                for (AgentRiskAssociation risk : agent.riskAssessment.associatedRisks) {
                    if (risk == null || !Objects.equals(risk.riskId, ref.riskId) || risk.controls == null) continue;
                    AgentRiskControlAssessment control = risk.controls.get(ref.controlId);
                    AgentRiskEvidence evidence = alertEvidence(control);
                    if (evidence != null && Objects.equals(evidence.alertConfigurationId, configuration.id)) {
                        removeAlertEvidence(control, configuration.id);
                        agent.riskAssessment.signOff = null;
                    }
                }
            }
        }
        configuration.associatedMitigations.removeAll(removed);
        AgentHistoryAppendService.Batch history = new AgentHistoryAppendService.Batch(AgentHistoryTrigger.EXPLICIT_REQUEST, actor == null ? null : actor.getIdentifier(), null);
        for (Map.Entry<String, KnownAgent> entry : changedAgents.entrySet()) {
            KnownAgent agent = entry.getValue();
            if (JSON.jsonEquals(previousAgents.get(entry.getKey()).riskAssessment, agent.riskAssessment)) {
                continue;
            }
            if (agent != ownerAgent) {
                agentsDAO.save(agent);
            }
            history.add(previousAgents.get(entry.getKey()), agent);
            TransactionContext.retrieveWrite().onPostCommit(() -> riskService.deleteUnreferencedRiskEvidenceDocuments(agent.infrastructureName, agent.id, agent.riskAssessment));
        }
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(history));
    }

    private static AgentRiskEvidence alertEvidence(AgentRiskControlAssessment control) {
        if (control == null || control.evidences == null) return null;
        return control.evidences.stream().filter(evidence -> evidence.type == AgentRiskEvidence.Type.ALERT).findFirst().orElse(null);
    }

    private static void removeAlertEvidence(AgentRiskControlAssessment control, String configurationId) {
        if (control.evidences != null) {
            control.evidences.removeIf(evidence -> evidence.type == AgentRiskEvidence.Type.ALERT
                    && Objects.equals(evidence.alertConfigurationId, configurationId));
        }
        control.implemented = control.evidences != null && !control.evidences.isEmpty();
    }

    public static boolean isValid(AlertConfiguration configuration, MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent) {
        if (configuration == null || !configuration.enabled
                || !(configuration.evaluationSettings instanceof AlertConfiguration.TimeBucketedMetricEvaluationSettings evaluationSettings)) {
            return false;
        }
        if (evaluationSettings.granularity == null) return false;
        try { evaluationSettings.validate(); } catch (IllegalArgumentException invalidSettings) { return false; }
        return AlertMetricCatalog.listMetricsForScope(settings, infra, agent).stream()
                .anyMatch(metric -> Objects.equals(metric.id(), configuration.subjectId)
                        && metric.supportedGranularities().contains(evaluationSettings.granularity));
    }
}
