package com.daltetra.dip.resourceusage;

import com.daltetra.dip.dataflow.JobTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Function;

public class ComputeResourceUsageTicketUtils {

    /**
     * Determines the ComputeResourceUsageContext from the ticket carried by the AuthCtxUsage and from the request.
     * In case there's an attached context into the ticket, then it'll be used. If the ticket is a job ticket, it will be
     * based on the job activity id request header. Otherwise, returns null.
     */
    public static ComputeResourceUsageContext buildCRUContextFromAuthCtxUsage(HttpServletRequest req, AuthCtxUsage authCtxUsage) {
        // The instanceof test is already false for a null payload. Anything other than an API
        // ticket yields no context, so the fallback may still apply.
        if (authCtxUsage.getPayload() == null || !(authCtxUsage.getPayload() instanceof APITicketService.Ticket)) {
            // no ticket
            return null;
        }
        APITicketService.Ticket ticket = (APITicketService.Ticket) authCtxUsage.getPayload();
        // The header is read before the branch so it can be traced. It is only used for a job
        // ticket that carries no attached context.
        String activityId = req.getHeader("X-DKU-JobActivityId");
        logger.trace(() -> String.format("Ticket has cruContext: %s isJobTicket: %s activityId: %s", ticket.cruContext != null, JobTicketUtils.isJobTicket(ticket), activityId));
        // A context attached to the ticket takes precedence over the job activity header, even
        // when both are present.
        if (ticket.cruContext != null) {
            logger.info("Ticket has a CRU context attached: " + JSON.log(ticket.cruContext));
            return ticket.cruContext;
        } else if (JobTicketUtils.isJobTicket(ticket) && activityId != null) {
            logger.info("Building job activity CRU context from ticket metadata: " + JSON.log(ticket.metadata) + " and activity " + activityId);
            // A job ticket without the activity header falls through to null rather than getting a
            // partial job context.
            ComputeResourceUsageContext cruContext = JobTicketUtils.makeJobActivityCRUContextFromTicket(authCtxUsage.getAuthCtx(), ticket, activityId);
            return cruContext;
        } else {
            return null;
        }
    }
    
    /**
     * Sets in current thread the CRU context extracted from the AuthCtxUsage, or leaves it as is if nothing is extracted
     */
    public static void setCRUContextInThreadFromAuthCtxUsage(HttpServletRequest req, AuthCtxUsage authCtxUsage) {
        setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage, null);
    }
    
    
    /**
     * Sets in current thread the CRU context extracted from the AuthCtxUsage. If none could be extracted, then uses the fallback function to produce one
     * from the created AuthCtx if not null. If there's still no CRU context, nothing is set in the current thread.
     */
    public static void setCRUContextInThreadFromAuthCtxUsageWithFallback(HttpServletRequest req, AuthCtxUsage authCtxUsage, Function<AuthCtx, ComputeResourceUsageContext> fallback) {
        ComputeResourceUsageContext cruContext = buildCRUContextFromAuthCtxUsage(req, authCtxUsage);
        // The fallback only runs when the ticket produced nothing, and it may itself return null.
        if (cruContext == null && fallback != null) {
            cruContext = fallback.apply(authCtxUsage.getAuthCtx());
        }
        // A null result never clears the thread, so whatever context was already set there stays
        // in place.
        if (cruContext != null) {
            CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.cru.ticket");
}
