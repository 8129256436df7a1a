/*
 * Decides whether AI alerts or AI facts apply to an agent, and which extra instructions go with
 * them. alerts and facts share resolve, which differs only in which settings and scope fields it
 * reads. The boolean methods return just the enabled part. Every scope whose flag for the feature
 * is on and whose criteria match the agent turns the feature on and adds its instructions.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAIAnalysisSelectionService {
    @Autowired private MiraAgentScopeMatcher matcher;
    @Autowired private MiraAgentScopesService scopes;
    @Autowired private TransactionService transactions;

    public record Effective(boolean enabled, String instructions) {}

    public boolean alertsEnabled(
            MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
        return alerts(settings, infra, agent).enabled();
    }

    public boolean factsEnabled(
            MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
        return facts(settings, infra, agent).enabled();
    }

    public Effective alerts(MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
        return resolve(settings, infra, agent, true);
    }

    public Effective facts(MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent) throws Exception {
        return resolve(settings, infra, agent, false);
    }

    private Effective resolve(
            MiraSettings settings, AbstractMiraInfra infra, KnownAgent agent, boolean alerts) throws Exception {
        // If the feature's global switch is off or the agent is not MANAGED, the result is
        // disabled with empty instructions and no scopes are read.
        if (!(alerts ? settings.aiAlertsEnabled : settings.aiFactsEnabled) ||
                agent.state != KnownAgent.State.MANAGED) return new Effective(false, "");
        boolean enabled = alerts ? settings.aiAlertsEnabledForAllAgents : settings.aiFactsEnabledForAllAgents;
        boolean restrictAdvanced = alerts ? settings.aiAlertsRestrictToAdvancedMonitoring : settings.aiFactsRestrictToAdvancedMonitoring;
        // When the restriction is set, the for-all-agents flag counts only at ADVANCED_MONITORED
        // level; a matching scope below still enables the feature at any level.
        enabled = enabled && (!restrictAdvanced || MiraCreditsManagementService.getMonitoringLevelIgnoringAIAlerts(agent)
                == MiraCreditsManagementService.MonitoringLevel.ADVANCED_MONITORED);
        List<String> instructions = new ArrayList<>();
        addInstructions(instructions, alerts ? settings.aiAlertsAdditionalInstructions : settings.aiFactsAdditionalInstructions);
        List<MiraAgentScope> scopeList;
        // Only the listing happens inside this transaction; the criteria are compiled and matched
        // after it closes.
        try(Transaction tx = transactions.retrieveOrBeginRead()) {
            scopeList = scopes.listUnsafe();
        }
        for (MiraAgentScope scope : scopeList) {
            if (!(alerts ? scope.aiAlertsEnabled : scope.aiFactsEnabled)) continue;
            if (matcher.compile(scope.criteria, settings).test(new MiraAgentScopeMatcher.AgentContext(infra, agent))) {
                enabled = true;
                addInstructions(instructions, alerts ? scope.aiAlertsAdditionalInstructions : scope.aiFactsAdditionalInstructions);
            }
        }
        // Global instructions come first, then those of each matching scope in list order, with
        // blank ones skipped: a global "A" with scopes giving "B" and "  " yields "A", a blank
        // line, then "B".
        return new Effective(enabled, String.join("\n\n", instructions));
    }

    /**
     * Combines the global and scope facts instructions for the given scope without checking any
     * enabled flag or matching its criteria.
     */
    public static String scopeFactsInstructions(MiraSettings settings, MiraAgentScope scope) {
        List<String> instructions = new ArrayList<>();
        addInstructions(instructions, settings.aiFactsAdditionalInstructions);
        addInstructions(instructions, scope.aiFactsAdditionalInstructions);
        return String.join("\n\n", instructions);
    }

    private static void addInstructions(List<String> instructions, String value) {
        if (value != null && !value.isBlank()) instructions.add(value);
    }
}
