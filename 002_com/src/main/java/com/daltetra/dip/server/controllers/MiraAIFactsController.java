/*
 * Serves the agent-management endpoints for AI facts: listing the facts visible to the caller,
 * dismissing one fact, and starting an AI facts run. Each endpoint first goes through auth(),
 * which checks agent-management mode and resolves the caller. The listing and dismissal endpoints
 * turn their level and optional infra, agent and scope parameters into an AIFact.Target and pass
 * it, with the caller, to AIFactsService. Running is limited to administrators and hands off to
 * the scheduler.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.facts.AIFact;
import com.daltetra.dip.mira.facts.AIFactsService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/mira/ai-facts")
public class MiraAIFactsController extends DIPInternalControllerBase {
    @Autowired private AIFactsService facts;
    @Autowired private MiraAgentScopesService scopes;
    @Autowired private MiraSchedulerService scheduler;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactions;

    /**
     * Checks agent-management mode first, then resolves the mandatory user inside a short read
     * transaction that closes before returning. The cast assumes that UIAuthService returns a
     * DSSAuthCtx here.
     */
    private DSSAuthCtx auth(HttpServletRequest req) throws Exception {
        AgentManagementUtils.failIfNotAgentManagement();
        try (var read = transactions.beginRead()) {
            return (DSSAuthCtx) authService.getMandatoryUser(req);
        }
    }

    /**
     * Optional parameters left out of the request reach the Target as null, so only the level is
     * always set. Omitting the topic passes a null topic to listVisible.
     */
    @RequestMapping("/list")
    @ResponseBody
    public AIFactsService.FactPage list(
        HttpServletRequest req,
        @RequestParam AIFact.Level level,
        @RequestParam(required = false) String infraName,
        @RequestParam(required = false) String agentId,
        @RequestParam(required = false) String scopeId,
        @RequestParam(required = false) AIFact.Topic topic
    ) throws Exception {
        return facts.listVisible(auth(req), new AIFact.Target(level, infraName, agentId, scopeId), topic);
    }

    /**
     * The fact is chosen by the target together with its id, so the same id under a different
     * level or scope names a different place.
     */
    @AuditedCall({"msgType", "agent-management-ai-fact-dismiss"})
    @RequestMapping(value = "/dismiss", method = RequestMethod.POST)
    @ResponseBody
    public void dismiss(
        HttpServletRequest req,
        @RequestParam String id,
        @RequestParam AIFact.Level level,
        @RequestParam(required = false) String infraName,
        @RequestParam(required = false) String agentId,
        @RequestParam(required = false) String scopeId
    ) throws Exception {
        facts.dismiss(auth(req), new AIFact.Target(level, infraName, agentId, scopeId), id);
    }

    @AuditedCall({"msgType", "agent-management-ai-facts-run"})
    @RequestMapping(value = "/run", method = RequestMethod.POST)
    @ResponseBody
    public void run(HttpServletRequest req, @RequestParam(required = false) String scopeId) throws Exception {
        var auth = auth(req);
        if (!auth.isAdmin()) {
            throw new UnauthorizedException("Only administrators can run AI facts", "agent-management-admin-required");
        }

        // Blank input is turned into null, so a parameter such as "   " skips the lookup below.
        scopeId = StringUtils.trimToNull(scopeId);
        if (scopeId != null) {
            try (var read = transactions.beginRead()) {
                // The result is discarded, so the lookup only runs the scope resolution before the
                // trigger. triggerAIFacts takes no scope argument.
                scopes.getUnsafe(scopeId);
            }
        }

        scheduler.triggerAIFacts();
    }
}
