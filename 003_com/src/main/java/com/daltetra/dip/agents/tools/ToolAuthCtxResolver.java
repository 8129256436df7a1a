package com.daltetra.dip.agents.tools;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import java.io.IOException;

/**
 * Resolves the auth ctx used to call agent tools at runtime.
 */
public final class ToolAuthCtxResolver {

    /**
     * Tool interaction user controls which identity is used to access tools from within an agent.
     */
    public enum InteractionUserMode {
        // Default behavior: run as the tool runner user
        AS_TOOL_RUNNER,
        // If a ticket is provided use it, otherwise fallback to the tool runner user
        AS_CALLER_IF_AVAILABLE,
        // Only run as the caller of the agent tool
        AS_CALLER,
    }

    /**
     * Context key holding the agent caller's API ticket.
     */
    public static final String DKU_CALLER_TICKET_CONTEXT_KEY = "dkuCallerTicket";

    private ToolAuthCtxResolver() {
        // Utility class
    }

    /**
     * Picks the identity a tool runs as. A null mode is treated as AS_TOOL_RUNNER.
     */
    public static AuthCtx resolveToolAuthCtx(AgentToolRunner runner,
                                             AgentToolRunner.AgentToolInput input,
                                             InteractionUserMode userMode,
                                             AuthCtx toolRunnerAuthCtx,
                                             APITicketService apiTicketService) throws IOException, DKUSecurityException {
        InteractionUserMode effectiveMode = userMode == null ? InteractionUserMode.AS_TOOL_RUNNER : userMode;
        switch (effectiveMode) {
            case AS_TOOL_RUNNER:
                return toolRunnerAuthCtx;
            case AS_CALLER_IF_AVAILABLE:
                // Falls back to the runner identity when there is no context or no ticket. A
                // ticket that is present but rejected still throws and never falls back.
                if (input.context == null) {
                    return toolRunnerAuthCtx;
                }
                String dkuCallerTicket = runner.safeReadStringContextKeyOrNull(input, DKU_CALLER_TICKET_CONTEXT_KEY);
                if (dkuCallerTicket == null) {
                    return toolRunnerAuthCtx;
                }
                return authCtxFromTicket(apiTicketService, dkuCallerTicket);
            case AS_CALLER:
                // Uses the strict reader rather than the OrNull variant, so this mode never falls
                // back to the runner identity.
                dkuCallerTicket = runner.safeReadStringContextKey(input, DKU_CALLER_TICKET_CONTEXT_KEY);
                return authCtxFromTicket(apiTicketService, dkuCallerTicket);
            default:
                throw new IllegalArgumentException("Unsupported tool interaction user mode: " + effectiveMode);
        }
    }

    private static AuthCtx authCtxFromTicket(APITicketService apiTicketService, String ticket) throws IOException, DKUSecurityException {
        AuthCtx callerAuthCtx = apiTicketService.getTicketAuthCtx(ticket);
        // A ticket the service cannot map to an identity is reported as unauthorized with code
        // "invalid-ticket".
        if (callerAuthCtx == null) {
            throw new UnauthorizedException("Invalid caller ticket", "invalid-ticket");
        }
        return callerAuthCtx;
    }
}
