/*
 * Ties alert access to agent access for Agent Management controllers. searchAlerts limits an alert
 * search to the agents that the public agent search selects for the caller. The read and write
 * checks resolve the alert's infra and agent and then pass the decision to the permissions
 * service.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.alerting.AlertOccurrenceWithObservationStatus;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MiraAlertsControllerSupport {
    @Autowired private MiraAlertsService alertsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private PublicMiraAgentSearchService agentSearchService;

    /**
     * A null agentFilter is replaced by a default AgentFilter; the resulting set of (infraId,
     * agent id) refs is what alertsService.search gets to limit its results.
     */
    public MiraAlertsService.AlertSearchResponse searchAlerts(AuthCtx authCtx, MiraAlertsService.AlertSearchRequest request) throws Exception {
        final PublicMiraAgentSearchService.AgentFilter agentFilter = request.agentFilter == null ? new PublicMiraAgentSearchService.AgentFilter() : request.agentFilter;
        final Set<AgentRef> readableAgents = new HashSet<>();
        for (MiraAgentsService.AgentStatus status : agentSearchService.select(authCtx, agentFilter)) {
            readableAgents.add(new AgentRef(status.infraId, status.id));
        }
        return alertsService.search(request, readableAgents);
    }

    public void checkAlertReadPermission(AuthCtx authCtx, AlertOccurrenceWithObservationStatus alert) throws Exception {
        checkAlertPermission(authCtx, alert, false);
    }

    public void checkAlertWritePermission(AuthCtx authCtx, AlertOccurrenceWithObservationStatus alert) throws Exception {
        checkAlertPermission(authCtx, alert, true);
    }

    /**
     * An alert missing its agent id or infra name, or whose infra or agent is not found, is denied
     * with the same error as a refused permission, so neither check can pass for an alert that
     * cannot be resolved; otherwise permissionsService decides.
     */
    private void checkAlertPermission(AuthCtx authCtx, AlertOccurrenceWithObservationStatus alert, boolean writeRequired) throws Exception {
        final ResolvedAlertLoc loc = alert.occurrence().loc();
        if (loc.agentId == null || loc.infraName == null) {
            throw accessDenied(writeRequired);
        }
        final AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(loc.infraName);
        if (infra == null) {
            throw accessDenied(writeRequired);
        }
        final KnownAgent knownAgent = agentsDAO.getOrNullUnsafe(loc.infraName, loc.agentId);
        if (knownAgent == null) {
            throw accessDenied(writeRequired);
        }
        if (writeRequired) {
            permissionsService.checkAgentWrite(authCtx, infra, knownAgent);
        } else {
            permissionsService.checkAgentRead(authCtx, infra, knownAgent);
        }
    }

    /**
     * Builds the exception but does not throw it; callers throw it, and the message and code
     * follow the write flag.
     */
    private static UnauthorizedException accessDenied(boolean writeRequired) {
        return writeRequired
            ? new UnauthorizedException("You may not edit this Agent Management agent", "agent-management-agent-write-denied")
            : new UnauthorizedException("You may not read this Agent Management agent", "agent-management-agent-read-denied");
    }
}
